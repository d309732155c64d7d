/*
 * Decides whether a request URL is exempt from CAS authentication by checking whether its path
 * contains any comma-separated fragment given to setPattern. The query string and ;-path
 * parameters are removed first, and the first match ends the scan.
 */
package net.garvolor.y9session;

import java.util.ArrayList;
import java.util.List;

import org.jasig.cas.client.authentication.UrlPatternMatcherStrategy;

public class Y9SsoContainMatcher implements UrlPatternMatcherStrategy {
	
	private List<String> patternList = new ArrayList<String>();

	@Override
	public boolean matches(String url) {
		boolean contain = false;
		String path = stripQueryAndPathParameters(url);
        for (String pattern : patternList) {
            if (path.contains(pattern)) {
            	contain = true;
                break;
            }
        }
		return contain;
	}

	private static String stripQueryAndPathParameters(String url) {
		int queryIndex = url.indexOf('?');
		String path = queryIndex >= 0 ? url.substring(0, queryIndex) : url;
		// The regex drops each ';' and everything up to the next '/', so
		// "/app/static;jsessionid=X/a.js?x=1" becomes "/app/static/a.js".
		return path.replaceAll(";[^/]*", "");
	}

	@Override
	public void setPattern(String pattern) {
		// Appends rather than replaces, and trims entries while skipping blank ones: " /static,
		// ,/mobile" adds "/static" and "/mobile".
		String[] ss = pattern.split(",");
		for(String s :ss){
			if(s != null && s.trim().length() > 0){
				patternList.add(s.trim());
			}
		}
	}

}
