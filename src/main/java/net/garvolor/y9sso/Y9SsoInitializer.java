/*
 * Servlet-container initializer that, once the superclass has registered Spring Session's
 * repository filter, registers the CAS client chain. The chain is a single sign-out listener and
 * filter backed by Y9SessionMappingStorage, then authentication, CAS 3.0 ticket validation,
 * request wrapping, assertion thread-local and Y9CommonFilter. Settings are read from the
 * classpath application.properties in the constructor, each key with its own default. Construction
 * fails if the file is missing or empty. Every filter shares the same URL pattern and dispatcher
 * types, so registration order decides the order in which they run.
 */
package net.garvolor.y9sso;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;

import net.garvolor.y9session.Y9SessionMappingStorage;
import net.garvolor.y9sso.filter.Y9CommonFilter;

import org.jasig.cas.client.authentication.AuthenticationFilter;
import org.jasig.cas.client.session.SingleSignOutFilter;
import org.jasig.cas.client.session.SingleSignOutHttpSessionListener;
import org.jasig.cas.client.util.AssertionThreadLocalFilter;
import org.jasig.cas.client.util.HttpServletRequestWrapperFilter;
import org.jasig.cas.client.validation.Cas30ProxyReceivingTicketValidationFilter;
import org.springframework.session.web.context.AbstractHttpSessionApplicationInitializer;

public class Y9SsoInitializer extends AbstractHttpSessionApplicationInitializer {
    
    private Properties properties = new Properties();
	
    private String systemName = null;
    private String serverName = null;
    private String casServerUrlPrefix = null;
    private String casServerUrlPrefixForValidation = null;
    private String ignorePattern = null;
    private String casFilterUrlPatterns = null;
    private String redirectAfterValidation = null;
    
    /**
     * One storage instance, created with the initializer and handed to the single sign-out filter.
     */
    private Y9SessionMappingStorage sessionMappingStorage = null;
    
    public Y9SsoInitializer() {
        super();
        // 从classpath中的application.properties读取配置
        loadY9SsoConfigProperties();
        
        // Defaults apply per missing key only; a file with no entries at all never gets here
        // because loading throws.
        systemName = properties.getProperty("systemName", "ssoClient");
        serverName = properties.getProperty("y9.feature.sso.serverName", "http://localhost:7055");
        casServerUrlPrefix = properties.getProperty("y9.feature.sso.casServerUrlPrefix", "http://localhost:7055/sso");
        casServerUrlPrefixForValidation = properties.getProperty("y9.feature.sso.casServerUrlPrefixForValidation", "http://localhost:7055/sso");
        ignorePattern = properties.getProperty("y9.feature.sso.ignorePattern", "/static,/services,/mobile,/engine,/ssoProxyCallback,/scheduled");
        casFilterUrlPatterns = properties.getProperty("y9.feature.sso.casFilterUrlPatterns", "/*");
        redirectAfterValidation = properties.getProperty("y9.feature.sso.redirectAfterValidation", "true");
        
        sessionMappingStorage = new Y9SessionMappingStorage();
    }

    @Override
    protected void afterSessionRepositoryFilter(ServletContext servletContext) {
        SingleSignOutHttpSessionListener listener = new SingleSignOutHttpSessionListener();
        servletContext.addListener(listener);
        
        SingleSignOutFilter singleSignOutFilter = new SingleSignOutFilter();
        singleSignOutFilter.setSessionMappingStorage(sessionMappingStorage);
        // Filter names must be distinct within the servlet context; these six are numbered in
        // chain order.
        FilterRegistration.Dynamic singleSignOutRegistration = servletContext.addFilter("filter01", singleSignOutFilter);
        singleSignOutRegistration.setAsyncSupported(false);
        singleSignOutRegistration.setInitParameter("casServerUrlPrefix", casServerUrlPrefix);
        // ASYNC and ERROR dispatches are left out, consistent with each filter declaring no async
        // support.
        EnumSet<DispatcherType> dispatcherTypes = EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD, DispatcherType.INCLUDE);
        // The configured value is passed as one pattern string, so a comma-separated list would
        // not be split. "true" places these mappings after any declared in the deployment
        // descriptor.
        singleSignOutRegistration.addMappingForUrlPatterns(dispatcherTypes, true, casFilterUrlPatterns);
        
        AuthenticationFilter authenticationFilter = new AuthenticationFilter();
        FilterRegistration.Dynamic authenticationRegistration = servletContext.addFilter("filter02", authenticationFilter);
        authenticationRegistration.setAsyncSupported(false);
        authenticationRegistration.setInitParameter("casServerUrlPrefix", casServerUrlPrefix);
        authenticationRegistration.setInitParameter("serverName", serverName);
        authenticationRegistration.setInitParameter("casServerLoginUrl",  casServerUrlPrefix + "/login?systemName=" + systemName);
        authenticationRegistration.setInitParameter("ignorePattern", ignorePattern);
        // Hands ignorePattern to Y9SsoContainMatcher by class name. With the default list, any
        // path containing "/static", such as "/app/static/x.js", skips authentication.
        authenticationRegistration.setInitParameter("ignoreUrlPatternType", "net.garvolor.y9session.Y9SsoContainMatcher");
        authenticationRegistration.addMappingForUrlPatterns(dispatcherTypes, true, casFilterUrlPatterns);
        
        Filter ticketValidationFilter = new Cas30ProxyReceivingTicketValidationFilter();
        FilterRegistration.Dynamic ticketValidationRegistration = servletContext.addFilter("filter03", ticketValidationFilter);
        ticketValidationRegistration.setAsyncSupported(false);
        // Validation has its own prefix, so the server-side ticket check can use a different
        // address from the browser login redirect.
        ticketValidationRegistration.setInitParameter("casServerUrlPrefix", casServerUrlPrefixForValidation);
        ticketValidationRegistration.setInitParameter("serverName", serverName);
        // Passed as a string; the default "true" comes from the constructor when the key is
        // absent.
        ticketValidationRegistration.setInitParameter("redirectAfterValidation", redirectAfterValidation);
        ticketValidationRegistration.setInitParameter("encoding", "UTF-8");
        ticketValidationRegistration.addMappingForUrlPatterns(dispatcherTypes, true, casFilterUrlPatterns);
        
        Filter requestWrapperFilter = new HttpServletRequestWrapperFilter();
        FilterRegistration.Dynamic requestWrapperRegistration = servletContext.addFilter("filter04", requestWrapperFilter);
        requestWrapperRegistration.setAsyncSupported(false);
        requestWrapperRegistration.addMappingForUrlPatterns(dispatcherTypes, true, casFilterUrlPatterns);
        
        Filter assertionFilter = new AssertionThreadLocalFilter();
        FilterRegistration.Dynamic assertionRegistration = servletContext.addFilter("filter05", assertionFilter);
        assertionRegistration.setAsyncSupported(false);
        assertionRegistration.addMappingForUrlPatterns(dispatcherTypes, true, casFilterUrlPatterns);
        
        Filter commonFilter = new Y9CommonFilter();
        FilterRegistration.Dynamic commonRegistration = servletContext.addFilter("filter06", commonFilter);
        commonRegistration.setAsyncSupported(false);
        // Y9CommonFilter receives the same systemName used in the login URL.
        commonRegistration.setInitParameter("systemName", systemName);
        commonRegistration.addMappingForUrlPatterns(dispatcherTypes, true, casFilterUrlPatterns);
    }
    
    
    /**
     * Reads application.properties from the class's class loader into the shared properties
     * object.
     */
    private void loadY9SsoConfigProperties() {
        InputStream inputStream = Y9SsoInitializer.class.getClassLoader().getResourceAsStream("application.properties");
        if (inputStream != null) {
            try {
                properties.load(inputStream);
                // An IOException is swallowed, leaving whatever entries loaded before the failure.
                inputStream.close();
            } catch (IOException e) {
            }
        }
        // An absent file and an empty one both end here, so either aborts construction of the
        // initializer.
        if (properties.isEmpty()) {
            System.out.println("not found application.properties!");
            throw new IllegalStateException("not found application.properties!");
        }
    }

}
