/*
 * Stores CAS single sign-out mappings from service ticket to HTTP session id as MongoDB documents,
 * and on logout deletes the newest mapped session from the Spring Session Mongo repository. The
 * Mongo template and the session repository are looked up through Y9Context on first use and
 * cached in fields. Every overridden method is synchronized, so the lazy lookups and the
 * read-then-remove sequence run one thread at a time per instance. addSessionById writes the
 * ticket pairs that removeSessionByMappingId later reads back and deletes.
 */
package net.garvolor.y9session;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpSession;

import net.garvolor.y9.Y9Context;
import net.garvolor.y9.Y9ThreadLocalHolder;
import net.garvolor.y9sso.filter.Y9SessionTicketPair;

import org.jasig.cas.client.session.SessionMappingStorage;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.session.FindByIndexNameSessionRepository;
import org.springframework.session.data.mongo.MongoExpiringSession;
import org.springframework.session.data.mongo.MongoOperationsSessionRepository;

public class Y9SessionMappingStorage implements SessionMappingStorage {

    private MongoTemplate mongoTemplate;
    private FindByIndexNameSessionRepository<MongoExpiringSession> sessionsRepository;

    /**
     * Looks up the bean named "mongoTemplate" only while the field is null, so a null result is
     * retried on the next call.
     */
    private MongoTemplate getMongoTemplate() {
        if (mongoTemplate == null) {
            mongoTemplate = (MongoTemplate) Y9Context.getBean("mongoTemplate");
        }
        return mongoTemplate;
    }

    private FindByIndexNameSessionRepository<MongoExpiringSession> getSessionRepository() {
        if (sessionsRepository == null) {
            sessionsRepository = Y9Context.getBean(MongoOperationsSessionRepository.class);
        }
        return sessionsRepository;
    }

    @Override
    public synchronized void addSessionById(final String mappingId, final HttpSession session) {
        // When no template is available, nothing is saved and the ticket cannot later end this
        // session.
        mongoTemplate = getMongoTemplate();
        if (mongoTemplate != null) {
            Y9SessionTicketPair doc = new Y9SessionTicketPair();
            doc.setTicket(mappingId);
            doc.setSessionId(session.getId());
            doc.setCreateTime(new Date());
            mongoTemplate.save(doc);
        }
        // Resolves the repository here too, so a later removal finds it already cached.
        sessionsRepository = getSessionRepository();
    }

    @Override
    public synchronized void removeBySessionById(final String sessionId) {
    }

    @Override
    public synchronized HttpSession removeSessionByMappingId(final String mappingId) {
        mongoTemplate = getMongoTemplate();
        if (mongoTemplate != null) {
            // A ticket can own several pair documents if it was saved more than once.
            Query q = new Query(Criteria.where("ticket").is(mappingId));
            // 按创建时间倒序，第一条为最新的会话
            q = q.with(new Sort(Sort.Direction.DESC, "createTime"));
            List<Y9SessionTicketPair> list = mongoTemplate.find(q, Y9SessionTicketPair.class);
            if (list.size() > 0) {
                Y9SessionTicketPair entity = list.get(0);
                String sessionId = entity.getSessionId();
                sessionsRepository = getSessionRepository();
                // Only the newest session is deleted from the repository, but every pair for the
                // ticket is removed. For example, with three pairs, the latest session id is
                // deleted and all three documents go.
                sessionsRepository.delete(sessionId);
                for (Y9SessionTicketPair doc : list) {
                    mongoTemplate.remove(doc);
                }
            }
        }
        // Returns null whatever happened, so callers never receive an HttpSession object. The
        // session ends only through the repository delete above.
        Y9ThreadLocalHolder.clear();
        return null;
    }
}
