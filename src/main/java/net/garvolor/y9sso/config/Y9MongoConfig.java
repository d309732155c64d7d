/*
 * Spring configuration for Spring Data MongoDB that reads application.properties in its
 * constructor and supplies the database name and a MongoClient. The AbstractMongoConfiguration
 * superclass builds its template beans from these two methods. Construction throws
 * IllegalStateException when the file is absent or has no entries, so every getter reads
 * already-loaded properties.
 */
package net.garvolor.y9sso.config;

import com.mongodb.Mongo;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.config.AbstractMongoConfiguration;

@Configuration
public class Y9MongoConfig extends AbstractMongoConfiguration {
    
    private Properties properties = new Properties();
    
    public Y9MongoConfig() {
        InputStream inputStream = Y9MongoConfig.class.getClassLoader().getResourceAsStream("application.properties");
        if (inputStream != null) {
            try {
                properties.load(inputStream);
                inputStream.close();
            } catch (IOException e) {
            }
        }
        if (properties.isEmpty()) {
            System.out.println("not found application.properties!");
            throw new IllegalStateException("not found application.properties!");
        }
    }

    @Override
    public String getDatabaseName() {
        // Falls back to "y9database" when the key is missing.
        return properties.getProperty("spring.data.mongodb.database", "y9database");
    }
    
    @Override
    @Bean
    public Mongo mongo() throws Exception {
        // The credential is checked against the authentication database, "admin" by default, not
        // the data database.
        String auth = properties.getProperty("spring.data.mongodb.authenticationDatabase", "admin");
        String username = properties.getProperty("spring.data.mongodb.username", "mongo_user");
        String password = properties.getProperty("spring.data.mongodb.password", "YOUR_MONGODB_PASSWORD");
        String host = properties.getProperty("spring.data.mongodb.host", "203.0.113.10");
        String port = properties.getProperty("spring.data.mongodb.port", "27017");
        MongoCredential mongoCredential = MongoCredential.createCredential(username, auth, password.toCharArray());
        // Integer.valueOf throws NumberFormatException for a non-numeric port, which fails
        // creation of this bean.
        ServerAddress serverAddress = new ServerAddress(host, Integer.valueOf(port));
        List<MongoCredential> mongoCredentialList = new ArrayList<>();
        mongoCredentialList.add(mongoCredential);
        List<ServerAddress> serverAddressList = new ArrayList<>();
        serverAddressList.add(serverAddress);
        // Connects to exactly one server with exactly one credential, each built from the
        // properties above.
        return new MongoClient(serverAddressList, mongoCredentialList);
    }

}
