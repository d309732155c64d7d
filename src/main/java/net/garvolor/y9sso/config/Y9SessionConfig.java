/*
 * Enables Spring Session stored in the Mongo collection "y9sessions", with a 36000-second
 * (10-hour) inactivity timeout. It also registers Y9Context, through which Y9SessionMappingStorage
 * looks up beans, and Y9SessionMongoConverter.
 */
package net.garvolor.y9sso.config;

import net.garvolor.y9.Y9Context;
import net.garvolor.y9sso.mongo.Y9SessionMongoConverter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.session.data.mongo.config.annotation.web.http.EnableMongoHttpSession;

@Configuration
@EnableMongoHttpSession(maxInactiveIntervalInSeconds = 36000, collectionName = "y9sessions")
public class Y9SessionConfig {
    
    @Bean
    public Y9Context y9Context() {
        return new Y9Context();
    }
    
    @Bean
    public Y9SessionMongoConverter y9SessionMongoConverter() {
        return new Y9SessionMongoConverter();
    }
}
