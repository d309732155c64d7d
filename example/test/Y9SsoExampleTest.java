/* The jobs end to end: the example in embedded Jetty, which finds Y9SsoInitializer itself, and the stand-ins. */

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Scanner;

import net.garvolor.y9.Y9Context;
import net.garvolor.y9session.Y9SessionMappingStorage;
import net.garvolor.y9sso.filter.Y9SessionTicketPair;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.session.data.mongo.MongoExpiringSession;
import org.springframework.session.data.mongo.MongoOperationsSessionRepository;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class Y9SsoExampleTest {

    private static final String PAGE = "http://localhost:8080/index.jsp";
    /**
     * Compared as a whole string with the filter's redirect, so the order and URL encoding of
     * systemName and service must match exactly; service is PAGE, encoded.
     */
    private static final String LOGIN = "http://localhost:8081/sso/login?systemName=y9example&service=http%3A%2F%2Flocalhost%3A8080%2Findex.jsp";
    private static WebAppContext webapp;
    private static MongoTemplate mongo;

    /** This test's browser; get() follows no redirect, so each step is seen. */
    private final CookieManager cookies = new CookieManager();

    @BeforeClass
    public static void start() throws Exception {
        CasServerStub.main(new String[0]);
        Server jetty = new Server(8080);
        // Adds Jetty's annotation scanning ahead of jetty-web.xml handling; without it, Jetty runs
        // no servlet container initializer found on the class path.
        Configuration.ClassList.setServerDefault(jetty).addBefore(JettyWebXmlConfiguration.class.getName(),
            AnnotationConfiguration.class.getName());
        webapp = new WebAppContext("example/webapp", "/");
        // The test's class path wins, so the webapp and this test share one Y9Context class and
        // its static context, which the getBean call below reads.
        webapp.setParentLoaderPriority(true);
        // Limits the scan of the container class path to class folders and the spring-web and
        // spring-session jars; a jar that does not match is not searched for initializers.
        webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
            ".*/classes/.*|.*/spring-web-[^/]*\\.jar$|.*/spring-session-[^/]*\\.jar$");
        jetty.setHandler(webapp);
        jetty.start();
        // Works only after jetty.start, once Spring has handed its context to Y9Context.
        mongo = (MongoTemplate) Y9Context.getBean("mongoTemplate");
    }

    /**
     * Sends one GET with the cookies stored for the URI and returns the connection with its
     * response already read.
     */
    private HttpURLConnection get(String url) throws IOException {
        URI uri = URI.create(url);
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        cookies.get(uri, connection.getRequestProperties()).forEach((name, values) -> values.forEach(value -> connection.addRequestProperty(name, value)));
        // getHeaderFields sends the request, so the cookies must be added before it; the
        // Set-Cookie values in the response are kept for later calls.
        cookies.put(uri, connection.getHeaderFields());
        return connection;
    }

    private static String body(HttpURLConnection connection) throws IOException {
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    private static Query ticket(String ticket) {
        return new Query(Criteria.where("ticket").is(ticket));
    }

    /** Signs in at the CAS stand-in where the page sends the browser; returns the session's mapping. */
    private Y9SessionTicketPair signIn(String attributes) throws IOException {
        String back = get(get(PAGE).getHeaderField("Location") + "&username=alice" + attributes).getHeaderField("Location");
        // Following back, the filter validates the ticket and redirects to PAGE without it.
        assertEquals(PAGE, get(back).getHeaderField("Location"));
        // Seven is the length of "ticket=", so the rest of the string is the ticket; the result is
        // the mapping stored for it, or null.
        return mongo.findOne(ticket(back.substring(back.indexOf("ticket=") + 7)), Y9SessionTicketPair.class);
    }

    @Test
    public void protectedUrlIsRedirectedToCasLogin() throws IOException {
        assertEquals(LOGIN, get(PAGE).getHeaderField("Location"));
    }

    @Test
    public void withoutApplicationPropertiesStartUpFailsAndTheJvmGoesOn() throws Exception {
        // Works only while the resource is a plain file, as it is in the test output folder, and
        // not inside a jar.
        File properties = new File(getClass().getResource("/application.properties").toURI());
        File away = new File(properties + ".away");
        properties.renameTo(away);
        try {
            assertThrows(IllegalStateException.class, net.garvolor.y9sso.Y9SsoInitializer::new);
            assertThrows(IllegalStateException.class, net.garvolor.y9sso.config.Y9MongoConfig::new);
        } finally {
            // Restored in finally so the other tests, which share the running webapp, still find
            // the file.
            away.renameTo(properties);
        }
    }

    @Test
    public void ignoredUrlIsServedWithoutSignIn() throws IOException {
        assertTrue(body(get("http://localhost:8080/static/hello.txt?v=1")).startsWith("Served without sign-in"));
    }

    @Test
    public void signInValidatesTheTicketAndPutsUserAndTenantInPlace() throws IOException {
        Y9SessionTicketPair mapped = signIn("&tenantID=t1&tenantName=One&tenantLoginName=t1admin&personID=p1");

        // Cut at the marker text so that each assertion below checks only what was printed on its
        // own side of it.
        String[] page = body(get(PAGE)).split("Y9ThreadLocalHolder");
        assertTrue(page[0], page[0].contains("Signed in as alice") && page[0].contains("tenantId: t1")
            && page[0].contains("tenantName: One") && page[0].contains("id p1, tenantID t1"));
        assertTrue(page[1], page[1].contains("tenantId: t1") && page[1].contains("tenantName: One")
            && page[1].contains("tenantLoginName: t1admin") && page[1].contains("person: alice"));
        assertTrue(mongo.exists(new Query(Criteria.where("_id").is(mapped.getSessionId())), "y9sessions"));
    }

    @Test
    public void casLogoutEndsTheSessionAndTheNextRequestSignsInAgain() throws IOException {
        Y9SessionTicketPair mapped = signIn("");

        assertEquals(200, get("http://localhost:8081/sso/logout").getResponseCode());

        assertFalse(mongo.exists(new Query(Criteria.where("_id").is(mapped.getSessionId())), "y9sessions"));
        assertFalse(mongo.exists(ticket(mapped.getTicket()), Y9SessionTicketPair.class));
        // The old session cookie is still sent, but with its session gone the filter redirects to
        // LOGIN again.
        assertEquals(LOGIN, get(PAGE).getHeaderField("Location"));
    }

    @Test
    public void theNewestMappedSessionIsDeletedAndEveryMappingOfTheTicketGoes() throws InterruptedException {
        MongoOperationsSessionRepository sessions = Y9Context.getBean(MongoOperationsSessionRepository.class);
        MongoExpiringSession older = sessions.createSession();
        MongoExpiringSession newer = sessions.createSession();
        sessions.save(older);
        sessions.save(newer);
        Y9SessionMappingStorage storage = new Y9SessionMappingStorage();
        storage.addSessionById("ST-twice", new MockHttpSession(null, older.getId()));
        // Gives the two mappings different creation times, so the one added second is the newer
        // one.
        Thread.sleep(10);
        storage.addSessionById("ST-twice", new MockHttpSession(null, newer.getId()));

        storage.removeSessionByMappingId("ST-twice");

        assertEquals(null, sessions.getSession(newer.getId()));
        assertEquals(older.getId(), sessions.getSession(older.getId()).getId());
        assertFalse(mongo.exists(ticket("ST-twice"), Y9SessionTicketPair.class));
    }

    @Test
    public void startingTheRootContextPrintsTheStartLine() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ((ConfigurableApplicationContext) WebApplicationContextUtils.getWebApplicationContext(webapp.getServletContext())).start();
        } finally {
            // Restored in finally so that a failing start() leaves no later output going into the
            // buffer.
            System.setOut(out);
        }
        // start() publishes a ContextStartedEvent, and a listener in the webapp's context prints
        // the line.
        assertTrue(printed.toString().contains("Received spring ContextStartedEvent - "));
    }
}
