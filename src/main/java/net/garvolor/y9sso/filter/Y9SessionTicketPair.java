/*
 * Maps one CAS service ticket to the id of the web session it signed in, stored as a document that
 * the tests look up by its ticket field. createTime tells apart several mappings of the same
 * ticket.
 */
package net.garvolor.y9sso.filter;

import java.util.Date;

import org.springframework.data.annotation.Id;

public class Y9SessionTicketPair {

    @Id
    private String id;
    private String ticket;
    private String sessionId;
    private Date createTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
