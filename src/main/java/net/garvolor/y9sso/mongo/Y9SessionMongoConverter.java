/*
 * Stores session attributes with Spring Session's Java-serialization converter, unchanged.
 */
package net.garvolor.y9sso.mongo;

import org.springframework.session.data.mongo.JdkMongoSessionConverter;

public class Y9SessionMongoConverter extends JdkMongoSessionConverter {
}
