// Stand-in for the app's server: the onboarding's phone confirmation (a code sent by text message).
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * The onboarding's sheets post their payloads as JSON bodies: the confirm-phone sheet a JSON string
 * (the number), the code sheet a JSON string (the 4 digits). Form fields or a JSON object serve too.
 * Login and create profile go to AccountsHandler: POST /account/login {"email", "password"} and
 * POST /account/register {"first-name", "last-name", "email", "password"}.
 *
 * POST /onboarding/phone   the number (or sms) -> {"status": "success", "sms": its 10 digits}; a new
 *     4-digit code for that number, and the text message {to, body} is logged under "sms"
 *     (GET /stub/log/sms). A number that is not 10 digits (11 with a leading 1) is an error.
 * POST /onboarding/verify  the code (or code), and sms (else the number a code was last sent to)
 *     -> {"status": "success", "sms"} when it is that number's code, which is then used up;
 *     otherwise an error.
 * Errors answer {"status": "error", "error", "errorTitle"}, as AccountsHandler does.
 */
public class OnBoardingHandler {
    private final Store store;
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile String lastPhone;

    public OnBoardingHandler(Store store) {
        this.store = store;
    }

    public void register(HttpServer server) {
        Http.route(server, "/onboarding/phone", (ex, p) -> {
            String phone = value(p, "sms").replaceAll("\\D", "").replaceFirst("^1(\\d{10})$", "$1");
            if (phone.length() != 10) {
                Http.json(ex, 200, error("That phone number is not valid."));
                return;
            }
            String code = String.format("%04d", random.nextInt(10000));
            codes.put(phone, code);
            lastPhone = phone;
            JsonObject sms = new JsonObject();
            sms.addProperty("to", phone);
            sms.addProperty("body", "Your code is " + code + ".");
            store.log("sms", sms);
            Http.json(ex, 200, success(phone));
        });
        Http.route(server, "/onboarding/verify", (ex, p) -> {
            String phone = p.has("sms") ? p.get("sms").replaceAll("\\D", "") : lastPhone;
            String code = value(p, "code").trim();
            if (phone == null || !code.equals(codes.get(phone))) {
                Http.json(ex, 200, error("That code is not correct. Please check it and try again."));
            } else {
                codes.remove(phone);
                Http.json(ex, 200, success(phone));
            }
        });
    }

    /** The body when it is a JSON string, else the named field. */
    private static String value(Http.Params p, String key) {
        String body = new String(p.body, Http.UTF_8).trim();
        if (body.startsWith("\"")) {
            return JsonParser.parseString(body).getAsString();
        }
        return p.has(key) ? p.get(key) : "";
    }

    private static JsonObject success(String phone) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "success");
        answer.addProperty("sms", phone);
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "error");
        answer.addProperty("error", message);
        answer.addProperty("errorTitle", "Oh no!");
        return answer;
    }
}
