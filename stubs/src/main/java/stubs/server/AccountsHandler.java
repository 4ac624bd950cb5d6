// Stand-in for the app's server: accounts, their login sessions, favorites and hidden listings.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.UUID;

/*
 * Accounts come from stubs/data/accounts.json and from registration while it runs. Requests are
 * forms or JSON; answers are JSON with "status": "success", or "error" with "error" and "errorTitle".
 *
 * POST /account/login     email_address (or email, username), password
 *     -> {"status": "success", "token", "email", "username", "firstName", "lastName", "fullName",
 *        "agent": true for an agent's account, "agentId", "officeName", "phone", "vow": true for a VOW account}; an error
 *        with "errorType" 1 when the password is missing, 0 when the email or password does not match.
 * POST /account/logout    ends the session of its token.
 * POST /account/register  email_address (or email_address_1, username, email), password, first_name
 *     (or first-name), last_name (or last-name), agent_id, termsofuse (1: the VOW terms accepted,
 *     which registers the account for VOW listings) -> {"status": "success", "email",
 *     "agentId"}; an error when the email is
 *     taken or the email or password is missing.
 * POST /account/forgot    email_address -> success, and the reset mail {to, subject, body} is
 *     logged under "mail" (GET /stub/log/mail); an unknown email is an error.
 * GET /account/favorites, GET /account/hidden -> {"status": "success", "favorites"|"hidden":
 *     [{"mlsId", "mls"}]}; POST the same with mlsId and mls adds one, DELETE with them (query)
 *     removes it; each answers the list as it is then.
 * POST /agent/login    username, password -> {"status": "success", "agentID", "token"} for an agent
 *     ("agentID": "0" for another account); a wrong password answers 401.
 * POST /account/vow      email_address, password -> registers the account for VOW listings.
 * GET|POST /account/web/register   the registration web page: its form registers like
 *     /account/register, then goes to /account/registration_finished#token=<t>.
 * GET|POST /account/web/reset      the reset web page: without a token, a form for the email that
 *     sends the reset mail; with the mail's token, a form for the new password, which then goes to
 *     /account/reset_finished#token=<t>.
 * POST /account/parse_token   multipart part "token" (of a finished page above) -> {"email"}; 404
 *     for an unknown token.
 * POST /account/brandprompt/<customer code>  agent_id -> {"confirm": {title, message, ok_button,
 *     cancel_button}}, the question before branding the app to that agent (or removing the agent).
 * POST /account/brand     agent_id -> {"status": "success", "agentId"}; the account keeps it as
 *     brandedAgentId.
 * Logout, favorites, hidden and brand need the login's "Authorization: Bearer <token>"; without a known
 * token they answer 401.
 */
public class AccountsHandler {
    private final Store store;
    /** Emails by the token of a reset mail, and by the token of a finished web page. */
    private final Map<String, String> resetTokens = new ConcurrentHashMap<>();
    private final Map<String, String> finishedTokens = new ConcurrentHashMap<>();

    public AccountsHandler(Store store) {
        this.store = store;
    }

    public void register(HttpServer server) {
        Http.route(server, "/account/login", (ex, p) -> login(ex, p));
        Http.route(server, "/account/register", (ex, p) -> register(ex, p));
        Http.route(server, "/account/forgot", (ex, p) -> forgot(ex, p));
        Http.route(server, "/account/logout", (ex, p) -> {
            if (account(ex) != null) {
                store.tokens.remove(token(ex));
                Http.json(ex, 200, status("success"));
            }
        });
        Http.route(server, "/account/brandprompt/", (ex, p) -> {
            JsonObject agent = p.has("agent_id") ? agent(p.get("agent_id")) : null;
            String name = agent == null ? "" : (text(agent, "firstName") + " " + text(agent, "lastName")).trim();
            JsonObject confirm = new JsonObject();
            confirm.addProperty("title", agent == null ? "Remove your agent?" : "Make " + name + " your agent?");
            confirm.addProperty("message", agent == null ? "The app will show no agent." : name + " will be the agent the app shows you.");
            confirm.addProperty("ok_button", "Yes");
            confirm.addProperty("cancel_button", "Not now");
            JsonObject answer = new JsonObject();
            answer.add("confirm", confirm);
            Http.json(ex, 200, answer);
        });
        Http.route(server, "/account/brand", (ex, p) -> {
            JsonObject account = account(ex);
            if (account != null) {
                account.addProperty("brandedAgentId", p.get("agent_id"));
                JsonObject answer = status("success");
                answer.addProperty("agentId", p.get("agent_id"));
                Http.json(ex, 200, answer);
            }
        });
        Http.route(server, "/agent/login", (ex, p) -> agentLogin(ex, p));
        Http.route(server, "/account/vow", (ex, p) -> {
            JsonObject account = store.accounts.get(String.valueOf(first(p, "email_address", "username")).toLowerCase());
            if (account == null || !account.get("password").getAsString().equals(p.get("password"))) {
                error(ex, "The email and password didn't match an account. Please try again.", 0);
            } else {
                account.addProperty("vow", true);
                Http.json(ex, 200, status("success"));
            }
        });
        Http.route(server, "/account/web/register", (ex, p) -> webRegister(ex, p));
        Http.route(server, "/account/web/reset", (ex, p) -> webReset(ex, p));
        Http.route(server, "/account/registration_finished", (ex, p) -> page(ex, "Registered", "<p>Your account is ready.</p>"));
        Http.route(server, "/account/reset_finished", (ex, p) -> page(ex, "Password changed", "<p>Your password was changed.</p>"));
        Http.route(server, "/account/parse_token", (ex, p) -> {
            String email = p.has("token") ? finishedTokens.remove(p.get("token")) : null;
            if (email == null) {
                Http.error(ex, 404, "Unknown token");
            } else {
                JsonObject answer = status("success");
                answer.addProperty("email", email);
                Http.json(ex, 200, answer);
            }
        });
        Http.route(server, "/account/favorites", (ex, p) -> listings(ex, p, "favorites"));
        Http.route(server, "/account/hidden", (ex, p) -> listings(ex, p, "hidden"));
    }

    private void login(HttpExchange ex, Http.Params p) throws IOException {
        String email = first(p, "email_address", "email", "username");
        JsonObject account = email == null ? null : store.accounts.get(email.toLowerCase());
        if (account != null && !p.has("password")) {
            error(ex, "Please enter your password.", 1);
        } else if (account == null || !account.get("password").getAsString().equals(p.get("password"))) {
            error(ex, "The email and password didn't match an account. Please try again.", 0);
        } else {
            String token = UUID.randomUUID().toString();
            store.tokens.put(token, email.toLowerCase());
            JsonObject answer = status("success");
            String first = text(account, "firstName"), last = text(account, "lastName");
            answer.addProperty("token", token);
            answer.addProperty("email", text(account, "email"));
            answer.addProperty("username", text(account, "email"));
            answer.addProperty("firstName", first);
            answer.addProperty("lastName", last);
            answer.addProperty("fullName", (first + " " + last).trim());
            answer.addProperty("agent", account.has("agent") && account.get("agent").getAsBoolean());
            answer.addProperty("agentId", text(account, "agentId"));
            answer.addProperty("officeName", text(account, "officeName"));
            answer.addProperty("phone", text(account, "phone"));
            answer.addProperty("vow", account.has("vow") && account.get("vow").getAsBoolean());
            Http.json(ex, 200, answer);
        }
    }

    private void register(HttpExchange ex, Http.Params p) throws IOException {
        String email = first(p, "email_address", "email_address_1", "username", "email");
        String refused = refusal(email, p);
        if (refused != null) {
            error(ex, refused, 0);
        } else {
            JsonObject account = createAccount(email, p);
            JsonObject answer = status("success");
            answer.addProperty("email", email);
            answer.addProperty("agentId", text(account, "agentId"));
            Http.json(ex, 200, answer);
        }
    }

    /** Why a registration is refused, or null. */
    private String refusal(String email, Http.Params p) {
        if (email == null || !p.has("password")) {
            return "An email and a password are needed.";
        }
        return store.accounts.containsKey(email.toLowerCase()) ? "An account already exists for " + email + "." : null;
    }

    private JsonObject createAccount(String email, Http.Params p) {
        JsonObject account = new JsonObject();
        account.addProperty("email", email);
        account.addProperty("password", p.get("password"));
        account.addProperty("firstName", Objects.toString(first(p, "first_name", "first-name"), ""));
        account.addProperty("lastName", Objects.toString(first(p, "last_name", "last-name"), ""));
        account.addProperty("agentId", p.has("agent_id") ? p.get("agent_id") : "");
        account.addProperty("vow", "1".equals(p.get("termsofuse")));
        store.accounts.put(email.toLowerCase(), account);
        return account;
    }

    private void agentLogin(HttpExchange ex, Http.Params p) throws IOException {
        String email = String.valueOf(first(p, "username", "email_address")).toLowerCase();
        JsonObject account = store.accounts.get(email);
        if (account == null || !account.get("password").getAsString().equals(p.get("password"))) {
            Http.error(ex, 401, "Incorrect password");
            return;
        }
        JsonObject answer = status("success");
        boolean agent = account.has("agent") && account.get("agent").getAsBoolean();
        answer.addProperty("agentID", agent ? text(account, "agentId") : "0");
        if (agent) {
            String token = UUID.randomUUID().toString();
            store.tokens.put(token, email);
            answer.addProperty("token", token);
        }
        Http.json(ex, 200, answer);
    }

    private void webRegister(HttpExchange ex, Http.Params p) throws IOException {
        String email = first(p, "email_address");
        String refused = ex.getRequestMethod().equals("POST") ? refusal(email, p) : "";
        if (refused == null) {
            createAccount(email, p);
            finished(ex, "registration_finished", email);
        } else {
            page(ex, "Register", (refused.isEmpty() ? "" : "<p class=\"error\">" + refused + "</p>")
                    + "<form method=\"post\"><input name=\"first_name\" placeholder=\"First name\">"
                    + "<input name=\"last_name\" placeholder=\"Last name\"><input name=\"email_address\" type=\"email\">"
                    + "<input name=\"password\" type=\"password\"><button>Register</button></form>");
        }
    }

    private void webReset(HttpExchange ex, Http.Params p) throws IOException {
        boolean post = ex.getRequestMethod().equals("POST");
        String token = p.get("token");
        if (token == null) {
            JsonObject account = post && p.has("email_address") ? store.accounts.get(p.get("email_address").trim().toLowerCase()) : null;
            if (account != null) {
                mailReset(ex, account);
                page(ex, "Check your email", "<p>We sent a link to reset your password.</p>");
            } else {
                page(ex, "Reset your password", (post ? "<p class=\"error\">No account was found for that email.</p>" : "")
                        + "<form method=\"post\"><input name=\"email_address\" type=\"email\"><button>Send</button></form>");
            }
        } else if (!resetTokens.containsKey(token)) {
            page(ex, "Link expired", "<p>This reset link is no longer valid.</p>");
        } else if (post && p.has("password")) {
            String email = resetTokens.remove(token);
            store.accounts.get(email).addProperty("password", p.get("password"));
            finished(ex, "reset_finished", email);
        } else {
            page(ex, "Choose a new password", "<form method=\"post\"><input name=\"token\" type=\"hidden\" value=\""
                    + token + "\"><input name=\"password\" type=\"password\"><button>Save</button></form>");
        }
    }

    /** Sends the browser to the finished page, whose token parse_token exchanges for the email. */
    private void finished(HttpExchange ex, String page, String email) throws IOException {
        String token = UUID.randomUUID().toString();
        finishedTokens.put(token, email.toLowerCase());
        ex.getResponseHeaders().set("Location", Http.baseUrl(ex) + "/account/" + page + "#token=" + token);
        Http.send(ex, 302, "text/html", new byte[0]);
    }

    private static void page(HttpExchange ex, String title, String body) throws IOException {
        Http.send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>").getBytes(Http.UTF_8));
    }

    private void forgot(HttpExchange ex, Http.Params p) throws IOException {
        String email = first(p, "email_address", "email");
        JsonObject account = email == null ? null : store.accounts.get(email.toLowerCase());
        if (account == null) {
            error(ex, "No account was found for that email.", 0);
            return;
        }
        mailReset(ex, account);
        JsonObject answer = status("success");
        answer.addProperty("message", "We sent an email to " + text(account, "email") + " with a link to reset your password.");
        Http.json(ex, 200, answer);
    }

    /** Logs the reset mail, whose link opens the reset web page with a new token. */
    private void mailReset(HttpExchange ex, JsonObject account) {
        String token = UUID.randomUUID().toString();
        resetTokens.put(token, text(account, "email").toLowerCase());
        JsonObject mail = new JsonObject();
        mail.addProperty("to", text(account, "email"));
        mail.addProperty("subject", "Reset your password");
        mail.addProperty("body", "Open " + Http.baseUrl(ex) + "/account/web/reset?token=" + token + " to choose a new password.");
        store.log("mail", mail);
    }

    private void listings(HttpExchange ex, Http.Params p, String list) throws IOException {
        JsonObject account = account(ex);
        if (account == null) {
            return;
        }
        synchronized (account) {
            if (!account.has(list)) {
                account.add(list, new JsonArray());
            }
            JsonArray items = account.getAsJsonArray(list);
            String method = ex.getRequestMethod();
            if (!method.equals("GET")) {
                JsonObject item = new JsonObject();
                item.addProperty("mlsId", (int) p.num("mlsId", 0));
                item.addProperty("mls", p.get("mls"));
                if (item.get("mls").isJsonNull()) {
                    throw new IllegalArgumentException("mls is needed");
                }
                items.remove(item);
                if (method.equals("POST")) {
                    items.add(item);
                }
            }
            JsonObject answer = status("success");
            answer.add(list, items.deepCopy());
            Http.json(ex, 200, answer);
        }
    }

    /** The account of the request's token; answers 401 and gives null without one. */
    private JsonObject account(HttpExchange ex) throws IOException {
        JsonObject account = store.account(token(ex));
        if (account == null) {
            JsonObject answer = status("error");
            answer.addProperty("error", "Please log in again.");
            Http.json(ex, 401, answer);
        }
        return account;
    }

    private JsonObject agent(String agentId) {
        for (JsonObject account : store.accounts.values()) {
            if (agentId.equals(text(account, "agentId"))) {
                return account;
            }
        }
        return null;
    }

    static String token(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    }

    private static String first(Http.Params p, String... keys) {
        for (String key : keys) {
            if (p.has(key)) {
                return p.get(key).trim();
            }
        }
        return null;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject status(String status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        return o;
    }

    private static void error(HttpExchange ex, String message, int type) throws IOException {
        JsonObject answer = status("error");
        answer.addProperty("error", message);
        answer.addProperty("errorTitle", "Oh no!");
        answer.addProperty("errorType", type);
        Http.json(ex, 200, answer);
    }
}
