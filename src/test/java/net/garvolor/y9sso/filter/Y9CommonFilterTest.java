/*
 * Runs Y9CommonFilter on mock requests that share one session, each with a CAS assertion placed in
 * AssertionHolder. The chain lambdas check Y9ThreadLocalHolder while the request is inside the
 * filter. The checks after each call show that the holder has been emptied and what the session
 * kept.
 */
package net.garvolor.y9sso.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Collections;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;

import net.garvolor.y9.Y9ThreadLocalHolder;
import net.garvolor.y9sso.model.Person;

import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.jasig.cas.client.util.AssertionHolder;
import org.jasig.cas.client.validation.AssertionImpl;
import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class Y9CommonFilterTest {

    /**
     * Shared by all the requests of one test, so the cached loginPerson carries over between them.
     */
    private final MockHttpSession session = new MockHttpSession();

    @After
    public void clearAssertion() {
        AssertionHolder.clear();
    }

    private void request(String loginName, String tenantID, FilterChain chain) throws Exception {
        AssertionHolder.setAssertion(new AssertionImpl(new AttributePrincipalImpl(loginName,
            Collections.<String, Object>singletonMap("tenantID", tenantID))));
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setSession(session);
        new Y9CommonFilter().doFilter(request, new MockHttpServletResponse(), chain);
    }

    @Test
    public void keepsTheCachedPersonForTheSameUserAndRebuildsItForAnother() throws Exception {
        request("alice", "t1", (req, res) -> { });
        Person alice = (Person) session.getAttribute("loginPerson");

        // The same login name with another tenant still reuses the cached Person; only a different
        // name rebuilds it.
        request("alice", "t2", (req, res) -> assertSame(alice, Y9ThreadLocalHolder.getPerson()));
        assertSame(alice, session.getAttribute("loginPerson"));

        request("bob", "t2", (req, res) -> assertEquals("t2", Y9ThreadLocalHolder.getPerson().getTenantID()));
        assertNotSame(alice, session.getAttribute("loginPerson"));
        assertEquals("t2", session.getAttribute("tenantId"));
        // The holder is empty once doFilter returns.
        assertNull(Y9ThreadLocalHolder.getPerson());
    }

    @Test(expected = ServletException.class)
    public void clearsTheHolderWhenTheChainThrows() throws Exception {
        try {
            request("alice", "t1", (req, res) -> {
                throw new ServletException("page failed");
            });
        } finally {
            // Runs before JUnit sees the expected ServletException, so the holder must already be
            // cleared even though the chain threw.
            assertNull(Y9ThreadLocalHolder.getTenantId());
            assertNull(Y9ThreadLocalHolder.getPerson());
        }
    }
}
