/*
 * Checks that the matcher trims and splits its comma list and drops blank entries. It also checks
 * that the entries are tested against the URL path only, with the query string and ;parameters
 * removed.
 */
package net.garvolor.y9session;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Y9SsoContainMatcherTest {

    @Test
    public void matchesAPathWithoutQueryOrParametersThatContainsAnEntryOfTheList() {
        Y9SsoContainMatcher matcher = new Y9SsoContainMatcher();
        matcher.setPattern(" /static , ,jsessionid");

        // Matches through /static even though the path carries ;v=1 and a query.
        assertTrue(matcher.matches("http://localhost:8080/app;v=1/static/site.css?x=1"));
        // the blank entry is dropped, else it would match every URL
        assertFalse(matcher.matches("http://localhost:8080/app/index.jsp"));
        assertFalse(matcher.matches("http://localhost:8080/app/index.jsp?next=/static/site.css"));
        assertFalse(matcher.matches("http://localhost:8080/app/index.jsp;jsessionid=42"));
    }
}
