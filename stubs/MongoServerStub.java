/*
 * Stand-in for MongoDB, which cannot be installed here. Storage is handed to mongo-java-server's
 * in-memory backend; this class adds only the SCRAM-SHA-1 sign-in that the driver performs for the
 * credential that Y9MongoConfig always gives, for one user and password.
 */

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

public class MongoServerStub extends MemoryBackend {

    private final byte[] salt = new byte[16];
    private final byte[] saltedPassword;
    /** Per connection: the auth message so far, or "" once the client's proof was checked. */
    private final Map<Channel, String> conversations = new ConcurrentHashMap<>();

    public MongoServerStub(String user, String password) throws GeneralSecurityException {
        new SecureRandom().nextBytes(salt);
        // MongoDB's SCRAM-SHA-1 password is the hex MD5 of user:mongo:password
        byte[] md5 = MessageDigest.getInstance("MD5").digest((user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8));
        PBEKeySpec spec = new PBEKeySpec(String.format("%032x", new BigInteger(1, md5)).toCharArray(), salt, 4096, 160);
        saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
    }

    public static void start(String user, String password, int port) throws GeneralSecurityException {
        new MongoServer(new MongoServerStub(user, password)).bind("127.0.0.1", port);
    }

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        if (!command.startsWith("sasl")) {
            return super.handleCommand(channel, databaseName, command, query);
        }
        String payload = new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
        try {
            // The mechanism field is ignored, so a SCRAM-SHA-256 request still gets SHA-1 answers,
            // whereas MongoDB itself serves the mechanism the client names.
            if (command.equals("saslStart")) {
                // "n,,n=user,r=nonce": the first two fields are the GS2 header
                String clientFirstBare = payload.substring(payload.indexOf(',', payload.indexOf(',') + 1) + 1);
                // The user name in the client's first message is never compared. Only one account
                // exists, so a wrong name shows up only as a failed proof.
                String nonce = clientFirstBare.substring(clientFirstBare.indexOf(",r=") + 3) + new BigInteger(96, new SecureRandom()).toString(36);
                String serverFirst = "r=" + nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=4096";
                conversations.put(channel, clientFirstBare + "," + serverFirst);
                return reply(false, serverFirst);
            }
            String conversation = conversations.remove(channel);
            if ("".equals(conversation)) {
                return reply(true, "");
            }
            if (conversation == null) {
                throw authenticationFailed();
            }
            // the proof covers the nonce that this server gave
            String authMessage = conversation + ",c=biws,r=" + conversation.substring(conversation.lastIndexOf(",r=") + 3, conversation.indexOf(",s="));
            byte[] clientKey = Base64.getDecoder().decode(payload.substring(payload.lastIndexOf(",p=") + 3));
            byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(hmac(saltedPassword, "Client Key"));
            byte[] clientSignature = hmac(storedKey, authMessage);
            for (int i = 0; i < clientKey.length && i < clientSignature.length; i++) {
                clientKey[i] ^= clientSignature[i];
            }
            if (!Arrays.equals(storedKey, MessageDigest.getInstance("SHA-1").digest(clientKey))) {
                throw authenticationFailed();
            }
            conversations.put(channel, "");
            return reply(false, "v=" + Base64.getEncoder().encodeToString(hmac(hmac(saltedPassword, "Server Key"), authMessage)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String text) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Document reply(boolean done, String payload) {
        return new Document("conversationId", 1).append("done", done)
            .append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8))).append("ok", 1.0);
    }

    private static MongoServerError authenticationFailed() {
        return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
    }
}
