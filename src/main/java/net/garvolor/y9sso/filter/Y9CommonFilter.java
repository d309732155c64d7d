/*
 * Copies the CAS-authenticated user's identity into the HTTP session and a per-thread holder on
 * each request, then passes the request down the chain. doFilter reads the current thread's
 * assertion and hands its principal to saveToSession. After the chain returns, even on an
 * exception, it clears the thread holder so these values do not carry into the next request served
 * on the same pooled thread. A Person is cached under "loginPerson" and rebuilt only when it is
 * absent or its login name differs from the principal's.
 */
package net.garvolor.y9sso.filter;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.garvolor.y9.Y9ThreadLocalHolder;
import net.garvolor.y9sso.model.Person;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.util.AssertionHolder;
import org.jasig.cas.client.validation.Assertion;

public class Y9CommonFilter implements Filter {

    @Override
    public void destroy() {

    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
        throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest)servletRequest;
        // getSession() with no argument creates a session when none exists, so each request
        // reaching this point gets one.
        HttpSession session = request.getSession();
        // The CAS client keeps the validated assertion per thread; it is null when no earlier
        // filter stored one, and then nothing is saved.
        Assertion assertion = AssertionHolder.getAssertion();

        try {
            if (session != null && assertion != null) {
                AttributePrincipal ap = assertion.getPrincipal();
                this.saveToSession(ap, session);
            }
            filterChain.doFilter(servletRequest, servletResponse);
        } finally {
            // Runs only after downstream code has finished, so the tenant and person values stay
            // available for the whole chain.
            Y9ThreadLocalHolder.clear();
        }
    }

    private void saveToSession(AttributePrincipal ap, HttpSession session) {

        String loginName = ap.getName();
        session.setAttribute("loginName", loginName);

        Map<String, Object> attrs = ap.getAttributes();
        // Each attribute must be a String or absent; any other type throws ClassCastException
        // here, outside the try below.
        String tenantID = (String)attrs.get("tenantID");
        String tenantName = (String)attrs.get("tenantName");
        String tenantLoginName = (String)attrs.get("tenantLoginName");
        String personID = (String)attrs.get("personID");
        String CAID = (String)attrs.get("CAID");
        String email = (String)attrs.get("email");
        String mobile = (String)attrs.get("mobile");
        String guidPath = (String)attrs.get("guidPath");

        // Set on every request because the thread holder was cleared at the end of the previous
        // one.
        Y9ThreadLocalHolder.setTenantId(tenantID);
        Y9ThreadLocalHolder.setTenantName(tenantName);
        Y9ThreadLocalHolder.setTenantLoginName(tenantLoginName);
        boolean updateSession = false;

        // Rebuild the cached person when none is stored or a different user has logged in
        Person loginPerson = (Person)session.getAttribute("loginPerson");
        if (loginPerson == null) {
            updateSession = true;
        } else {
            Y9ThreadLocalHolder.setPerson(loginPerson);
            if (!loginName.equals(loginPerson.getLoginName())) {
                updateSession = true;
            }
        }

        if (updateSession) {
            try {
                Person person = new Person();
                person.setId(personID);
                person.setTenantID(tenantID);
                person.setCAID(CAID);
                person.setEmail(email);
                person.setGuidPath(guidPath);
                person.setLoginName(loginName);
                person.setMobile(mobile);
                // Tenant name and id reach the session only on a rebuild, so a returning user with
                // the same login name keeps the earlier values.
                session.setAttribute("tenantName", tenantName);
                session.setAttribute("loginName", loginName);
                session.setAttribute("tenantId", tenantID);
                session.setAttribute("loginPerson", person);
                Y9ThreadLocalHolder.setPerson(person);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
