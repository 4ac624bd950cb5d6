// Stand-in for the app's server: the chat-style onboarding flow, a small state machine per device.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * POST /chat/onboarding  device, action (the JSON of the action asked about; its "name" is the
 *     request), value (the answer, JSON) -> {"action": the next actions}; a refused answer is 400
 *     with "error". Actions are {"type": MESSAGE|BUTTON|ACTION_SHEET|USER_INPUT|REQUEST|TERMINATOR|
 *     WAIT_FOR_FIRST_LAUNCH_DETAILS|STACKED_BUTTONS|CHOOSE_AUTH_TYPE, ...} with "text", "buttons"
 *     [{text, action}], "sheetType", "inputType", "validation", "hint", "skippable", "delaySeconds",
 *     "key" (the answer goes on as {key: answer}), "name" and "next"; an answer's "value" is the
 *     next sheet's settings.
 * Requests, each allowed in its state of the device's flow:
 *   start           (any state) a wait for the first launch's details (1 s), a greeting, then
 *                   buttons: create an account (sheet CREATE_ACCOUNT, then create-account), log in
 *                   (sheet LOGIN, then login) or an agent's sign-in (CHOOSE_AUTH_TYPE, then auth-type)
 *   auth-type       {auth}: mls -> sheet MLS_CREDENTIALS, then mls-login; email -> sheet LOGIN
 *   mls-login       {mls: {agent, auth}}: refused unless they are an agent's mlsAgentId and password;
 *                   the auth is then a login token of the agent's account -> stacked buttons:
 *                   register the brokerage (sheet BROKER_LOGIN, whose login follows) or not now
 *                   (the office phone)
 *   login (agent)   {email, password, transient: {broker-registration-status}}: refused unless they
 *                   match an account, which the status marks brokerRegistered -> the office phone
 *   set-office      {office}: the office phone typed in (USER_INPUT, skippable: "" leaves it) ->
 *                   the agent's officePhone -> done, TERMINATOR
 *   create-account  {first-name, last-name, email, password}: makes the account (refused when the
 *                   email is taken or a field is missing) -> sheet CONFIRM, then confirm-phone
 *   confirm-phone   {sms}: texts a new 4-digit code (logged under "sms": {to, code}) -> sheet VERIFY
 *   verify-code     {code}: a wrong code is refused; the right one verifies the account's phone ->
 *                   the zip code typed in (USER_INPUT, 5 digits), then set-zip
 *   set-zip         {zip}: the account's zip -> sheet CHOOSE_MLS, then choose-mls
 *   choose-mls      {mls}: the account's mlsId (logged under "onboarding") -> done, TERMINATOR
 *   login           {email, password}: refused unless they match an account -> welcome, TERMINATOR
 */
public class OnBoardingFlowHandler {
    private final Store store;
    /** By device: {state, email, sms, code}. */
    private final Map<String, JsonObject> flows = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public OnBoardingFlowHandler(Store store) {
        this.store = store;
    }

    public void register(HttpServer server) {
        Http.route(server, "/chat/onboarding", (ex, p) -> {
            JsonObject flow = flows.computeIfAbsent(p.get("device"), d -> new JsonObject());
            JsonElement value = p.has("value") ? JsonParser.parseString(p.get("value")) : new JsonObject();
            JsonObject answer = new JsonObject();
            try {
                synchronized (flow) {
                    answer.add("action", step(flow, JsonParser.parseString(p.get("action")).getAsJsonObject(), value));
                    if (answer.getAsJsonObject("action").has("value")) {
                        answer.add("value", answer.getAsJsonObject("action").remove("value"));
                    }
                }
                Http.json(ex, 200, answer);
            } catch (IllegalStateException e) {
                Http.error(ex, 400, e.getMessage());
            }
        });
    }

    private JsonObject step(JsonObject flow, JsonObject action, JsonElement value) {
        String name = text(action, "name");
        JsonObject in = value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
        if (name.equals("start")) {
            flow.entrySet().clear();
            flow.addProperty("state", "greeted");
            JsonArray buttons = new JsonArray();
            buttons.add(button("Create an account", sheet("CREATE_ACCOUNT", null, "create-account")));
            buttons.add(button("Log in", sheet("LOGIN", null, "login")));
            JsonObject auth = action("CHOOSE_AUTH_TYPE", request("auth-type"));
            auth.addProperty("key", "auth");
            buttons.add(button("I'm an agent", auth));
            JsonObject choice = action("BUTTON", null);
            choice.add("buttons", buttons);
            JsonObject wait = action("WAIT_FOR_FIRST_LAUNCH_DETAILS", message("Hi! I can help you find a home and keep in touch with your agent.",
                    message("Are you new here, or do you have an account?", choice)));
            wait.addProperty("delaySeconds", 1);
            return wait;
        }
        String state = text(flow, "state");
        switch (state + " " + name) {
            case "greeted create-account": {
                String email = text(in, "email").trim();
                if (email.isEmpty() || text(in, "password").isEmpty() || text(in, "first-name").isEmpty()) {
                    throw new IllegalStateException("Please fill in your name, email and password.");
                }
                if (store.accounts.containsKey(email.toLowerCase())) {
                    throw new IllegalStateException("An account already exists for " + email + ".");
                }
                JsonObject account = new JsonObject();
                account.addProperty("email", email);
                account.addProperty("password", text(in, "password"));
                account.addProperty("firstName", text(in, "first-name"));
                account.addProperty("lastName", text(in, "last-name"));
                store.accounts.put(email.toLowerCase(), account);
                flow.addProperty("email", email.toLowerCase());
                flow.addProperty("state", "account");
                return message("Thanks, " + text(in, "first-name") + "! Your account is made. What is your mobile number?",
                        sheet("CONFIRM", "sms", "confirm-phone"));
            }
            case "account confirm-phone":
            case "code-sent confirm-phone": {
                String sms = text(in, "sms").replaceAll("\\D", "");
                if (sms.length() != 10) {
                    throw new IllegalStateException("Please enter a 10-digit phone number.");
                }
                String code = String.format("%04d", random.nextInt(10000));
                flow.addProperty("sms", sms);
                flow.addProperty("code", code);
                flow.addProperty("state", "code-sent");
                JsonObject text = new JsonObject();
                text.addProperty("to", sms);
                text.addProperty("code", code);
                store.log("sms", text);
                return sheet("VERIFY", "code", "verify-code");
            }
            case "code-sent verify-code": {
                if (!text(in, "code").equals(text(flow, "code"))) {
                    throw new IllegalStateException("That code is not the one we sent. Please try again.");
                }
                JsonObject account = store.accounts.get(text(flow, "email"));
                account.addProperty("phone", text(flow, "sms"));
                account.addProperty("phoneVerified", true);
                flow.addProperty("state", "verified");
                JsonObject zip = action("USER_INPUT", request("set-zip"));
                zip.addProperty("inputType", 2);
                zip.addProperty("validation", "\\d{5}");
                zip.addProperty("hint", "Zip code");
                zip.addProperty("key", "zip");
                return message("Your phone is verified. What zip code do you search in?", zip);
            }
            case "verified set-zip": {
                store.accounts.get(text(flow, "email")).addProperty("zip", text(in, "zip"));
                flow.addProperty("state", "zip");
                return message("Which MLS do you search?", sheet("CHOOSE_MLS", "mls", "choose-mls"));
            }
            case "zip choose-mls": {
                JsonObject account = store.accounts.get(text(flow, "email"));
                account.addProperty("mlsId", text(in, "mls"));
                JsonObject chosen = new JsonObject();
                chosen.addProperty("email", text(flow, "email"));
                chosen.addProperty("mlsId", text(in, "mls"));
                store.log("onboarding", chosen);
                flow.addProperty("state", "done");
                return message("You're all set!", action("TERMINATOR", null));
            }
            case "greeted auth-type": {
                if (text(in, "auth").equals("email")) {
                    return sheet("LOGIN", null, "login");
                }
                if (!text(in, "auth").equals("mls")) {
                    throw new IllegalStateException("Please sign in with your MLS ID or email.");
                }
                flow.addProperty("state", "mls");
                JsonObject answer = sheet("MLS_CREDENTIALS", "mls", "mls-login");
                JsonObject form = new JsonObject();
                form.addProperty("title", "Log in with your MLS");
                form.addProperty("username-label", "MLS ID");
                form.addProperty("password-label", "Password");
                answer.add("value", form);
                return answer;
            }
            case "mls mls-login": {
                JsonObject mls = in.has("mls") && in.get("mls").isJsonObject() ? in.getAsJsonObject("mls") : new JsonObject();
                JsonObject agent = null;
                for (JsonObject account : store.accounts.values()) {
                    if (text(account, "mlsAgentId").equalsIgnoreCase(text(mls, "agent")) && !text(mls, "agent").isEmpty()
                            && text(account, "password").equals(text(mls, "auth"))) {
                        agent = account;
                    }
                }
                if (agent == null) {
                    throw new IllegalStateException("That MLS ID and password didn't match an agent's account.");
                }
                flow.addProperty("email", text(agent, "email").toLowerCase());
                flow.addProperty("state", "agent");
                // the app keeps the MLS auth as its session's token (SessionManager.setAuthToken)
                store.tokens.put(text(mls, "auth"), text(flow, "email"));
                JsonArray buttons = new JsonArray();
                JsonObject broker = action("ACTION_SHEET", null);
                broker.addProperty("sheetType", "BROKER_LOGIN");
                buttons.add(button("Register my brokerage", broker));
                buttons.add(button("Not now", officePhone()));
                JsonObject choice = action("STACKED_BUTTONS", null);
                choice.add("buttons", buttons);
                return message("Welcome, " + text(agent, "firstName") + "! Is your brokerage registered with us?", choice);
            }
            case "agent login": {
                JsonObject account = login(in);
                JsonObject status = in.has("transient") ? in.getAsJsonObject("transient") : new JsonObject();
                if (status.has("broker-registration-status") && status.get("broker-registration-status").getAsBoolean()) {
                    account.addProperty("brokerRegistered", true);
                }
                return message("Your brokerage is registered.", officePhone());
            }
            case "agent set-office": {
                if (!text(in, "office").isEmpty()) {
                    store.accounts.get(text(flow, "email")).addProperty("officePhone", text(in, "office"));
                }
                flow.addProperty("state", "done");
                return message("You're all set!", action("TERMINATOR", null));
            }
            case "greeted login": {
                JsonObject account = login(in);
                flow.addProperty("email", text(account, "email").toLowerCase());
                flow.addProperty("state", "done");
                return message("Welcome back, " + text(account, "firstName") + "!", action("TERMINATOR", null));
            }
            default:
                throw new IllegalStateException("This step is out of order. Please start again.");
        }
    }

    /** The account whose email and password were sent; refused unless they match one. */
    private JsonObject login(JsonObject in) {
        JsonObject account = store.accounts.get(text(in, "email").trim().toLowerCase());
        if (account == null || !text(account, "password").equals(text(in, "password"))) {
            throw new IllegalStateException("The email and password didn't match an account. Please try again.");
        }
        return account;
    }

    /** The office phone, typed in or skipped with back. */
    private static JsonObject officePhone() {
        JsonObject office = action("USER_INPUT", request("set-office"));
        office.addProperty("inputType", 3);
        office.addProperty("validation", "\\d{10}");
        office.addProperty("hint", "Office phone");
        office.addProperty("key", "office");
        office.addProperty("skippable", true);
        return message("What is your office phone? Go back to skip it.", office);
    }

    private static JsonObject action(String type, JsonObject next) {
        JsonObject action = new JsonObject();
        action.addProperty("type", type);
        if (next != null) {
            action.add("next", next);
        }
        return action;
    }

    private static JsonObject message(String text, JsonObject next) {
        JsonObject message = action("MESSAGE", next);
        message.addProperty("text", text);
        return message;
    }

    private static JsonObject request(String name) {
        JsonObject request = action("REQUEST", null);
        request.addProperty("name", name);
        return request;
    }

    /** A sheet whose answer goes, under its key, to the request of that name. */
    private static JsonObject sheet(String sheetType, String key, String request) {
        JsonObject sheet = action("ACTION_SHEET", request(request));
        sheet.addProperty("sheetType", sheetType);
        sheet.addProperty("key", key);
        return sheet;
    }

    private static JsonObject button(String text, JsonObject action) {
        JsonObject button = new JsonObject();
        button.addProperty("text", text);
        button.add("action", action);
        return button;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
