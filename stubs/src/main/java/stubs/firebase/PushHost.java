// Stand-in for Firebase Cloud Messaging: device tokens and delivery of data messages to them.
package stubs.firebase;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class PushHost {
    private static final Map<String, Consumer<Map<String, String>>> devices = new ConcurrentHashMap<>();

    /** A new token whose data messages reach the receiver. */
    public static String register(Consumer<Map<String, String>> receiver) {
        String token = UUID.randomUUID().toString();
        devices.put(token, receiver);
        return token;
    }

    public static void deliver(String token, Map<String, String> data) {
        Consumer<Map<String, String>> receiver = devices.get(token);
        if (receiver != null) {
            receiver.accept(data);
        }
    }
}
