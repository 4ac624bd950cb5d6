// Stand-in for the app's server: chat users (the accounts and a bot), conversations and messages.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import stubs.firebase.PushHost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/*
 * The chat of the app's chat.ChatService, ChatAccountChecker and chat.tasks. A chat user is an
 * account (id = its email) or the bot of stubs/data/chat.json, which also holds the conversations
 * it starts with. Every request needs the login's "Authorization: Bearer <token>" (else 401).
 * A participant is {id, name, fullName, email, phone, existingContact}; a message {id, conversationId, sender,
 * text, property, sentTime (epoch ms), status 1 sent | 3 read by all, read (by the requester)}.
 *
 * GET /chat/account -> {"user": the requester, "bot", "searchId": the search of the account's MLS (the
 *     onboarding's choice), "search<mlsId>", or "search0" (the listings of no one MLS) without one}
 * GET /chat/conversations -> {"conversations": [{id, participants, messages: [the last one],
 *     totalMessages, unreadCount}]}, the requester's, newest first
 * POST /chat/conversations participants=<ids, comma-separated> -> the conversation of exactly these
 *     and the requester (made when there is none)
 * DELETE /chat/conversations?id= -> the requester leaves it (it is listed again after a new message)
 * GET /chat/messages?conversationId= (or participants=<ids>) [since=ms | before=ms] [limit=]
 *     -> {conversationId, messages (oldest first, the newest limit of them), totalMessages, unreadCount}
 * POST /chat/messages conversationId, text, property (a JSON object's text) -> the message; each is
 *     logged under "chat" (GET /stub/log/chat)
 * POST /chat/read conversationId -> its messages are read by the requester
 * POST /chat/devices token -> the push token (stubs.firebase.PushHost) of the requester's device;
 *     each new message is pushed as {conversationId} to the other participants' devices
 * GET /chat/agent?id=<agentId> -> {agentId, firstName, lastName} of the agent's account; a
 *     conversation with an agent carries that agent's id as brandedAgentId
 * POST /chat/verify contacts=<JSON array of participants> -> {"verifications": [{fullName, status}]}:
 *     REJECT a name of one word, or a name other than the account's whose phone or email the contact
 *     has; OK the account's own name; VERIFY (the user confirms it) a name no account can confirm.
 * A participant id that is an account's phone number stands for that account.
 */
public class ChatHandler {
    private final Store store;
    private final JsonObject bot;
    private final List<JsonObject> conversations = new ArrayList<>();
    private final Map<String, List<String>> devices = new HashMap<>();

    public ChatHandler(Store store) {
        this.store = store;
        bot = store.chat.getAsJsonObject("bot");
        long now = System.currentTimeMillis();
        for (JsonElement e : store.chat.getAsJsonArray("conversations")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.add("members", c.get("participants").deepCopy());
            JsonArray messages = new JsonArray();
            for (JsonElement m : c.remove("messages").getAsJsonArray()) {
                JsonObject seed = m.getAsJsonObject();
                JsonObject message = message(c, seed.get("from").getAsString(), seed.get("text").getAsString(), null,
                        now - seed.get("minutesAgo").getAsLong() * 60000);
                if (seed.has("readBy")) {
                    message.getAsJsonArray("readBy").addAll(seed.getAsJsonArray("readBy"));
                }
                messages.add(message);
            }
            c.add("messages", messages);
            conversations.add(c);
        }
    }

    public void register(HttpServer server) {
        Http.route(server, "/chat/", (ex, p) -> {
            String me = user(ex);
            if (me == null) {
                return;
            }
            synchronized (this) {
                String path = ex.getRequestURI().getPath().substring("/chat/".length());
                String method = ex.getRequestMethod();
                if (path.equals("account")) {
                    JsonObject answer = new JsonObject();
                    answer.add("user", participant(me));
                    answer.add("bot", bot);
                    JsonObject account = store.accounts.get(me);
                    answer.addProperty("searchId", account != null && account.has("mlsId") ? "search" + account.get("mlsId").getAsString() : "search0");
                    Http.json(ex, 200, answer);
                } else if (path.equals("conversations") && method.equals("GET")) {
                    JsonArray list = new JsonArray();
                    for (JsonObject c : conversations) {
                        if (ids(c, "members").contains(me)) {
                            list.add(summary(c, me, 1));
                        }
                    }
                    JsonObject answer = new JsonObject();
                    answer.add("conversations", list);
                    Http.json(ex, 200, answer);
                } else if (path.equals("conversations") && method.equals("POST")) {
                    JsonObject c = find(p, me);
                    if (c == null) {
                        c = new JsonObject();
                        c.addProperty("id", UUID.randomUUID().toString());
                        c.add("participants", array(participants(p, me)));
                        c.add("messages", new JsonArray());
                        conversations.add(0, c);
                    }
                    c.add("members", c.get("participants").deepCopy());
                    Http.json(ex, 200, summary(c, me, 1));
                } else if (path.equals("conversations") && method.equals("DELETE")) {
                    conversation(p, me).getAsJsonArray("members").remove(JsonParser.parseString('"' + me + '"'));
                    Http.json(ex, 200, new JsonObject());
                } else if (path.equals("messages") && method.equals("GET")) {
                    JsonObject c = p.has("conversationId") ? conversation(p, me) : find(p, me);
                    JsonObject none = JsonParser.parseString("{messages: [], totalMessages: 0, unreadCount: 0}").getAsJsonObject();
                    Http.json(ex, 200, c == null ? none : messages(c, me, p));
                } else if (path.equals("messages") && method.equals("POST")) {
                    JsonObject c = conversation(p, me);
                    JsonElement property = p.has("property") ? JsonParser.parseString(p.get("property")) : null;
                    JsonObject message = message(c, me, p.get("text"), property, System.currentTimeMillis());
                    c.getAsJsonArray("messages").add(message);
                    c.add("members", c.get("participants").deepCopy());
                    conversations.remove(c);
                    conversations.add(0, c);
                    store.log("chat", view(message, me));
                    for (String id : ids(c, "participants")) {
                        for (String token : id.equals(me) ? new ArrayList<String>() : devices.getOrDefault(id, new ArrayList<>())) {
                            PushHost.deliver(token, Collections.singletonMap("conversationId", c.get("id").getAsString()));
                        }
                    }
                    Http.json(ex, 200, view(message, me));
                } else if (path.equals("devices") && method.equals("POST")) {
                    devices.computeIfAbsent(me, k -> new ArrayList<>()).add(p.get("token"));
                    Http.json(ex, 200, new JsonObject());
                } else if (path.equals("read") && method.equals("POST")) {
                    for (JsonElement m : conversation(p, me).getAsJsonArray("messages")) {
                        JsonArray readBy = m.getAsJsonObject().getAsJsonArray("readBy");
                        if (!ids(readBy).contains(me)) {
                            readBy.add(me);
                        }
                    }
                    Http.json(ex, 200, new JsonObject());
                } else if (path.equals("verify") && method.equals("POST")) {
                    JsonArray verifications = new JsonArray();
                    for (JsonElement e : JsonParser.parseString(p.get("contacts")).getAsJsonArray()) {
                        JsonObject contact = e.getAsJsonObject();
                        String name = contact.has("fullName") ? contact.get("fullName").getAsString() : "";
                        List<JsonElement> addresses = new ArrayList<>(Arrays.asList(contact.get("id"), contact.get("email"), contact.get("phone")));
                        contact.getAsJsonObject("phones").entrySet().forEach(phone -> addresses.add(phone.getValue()));
                        String known = null;
                        for (JsonElement address : addresses) {
                            known = address != null && store.accounts.containsKey(account(address.getAsString())) ? account(address.getAsString()) : known;
                        }
                        JsonObject verification = new JsonObject();
                        verification.addProperty("fullName", name);
                        verification.addProperty("status", !name.trim().contains(" ") ? "REJECT"
                                : known == null ? "VERIFY" : name.trim().equalsIgnoreCase(participant(known).get("name").getAsString()) ? "OK" : "REJECT");
                        verifications.add(verification);
                    }
                    JsonObject answer = new JsonObject();
                    answer.add("verifications", verifications);
                    Http.json(ex, 200, answer);
                } else if (path.equals("agent")) {
                    JsonObject agent = new JsonObject();
                    for (JsonObject account : store.accounts.values()) {
                        if (p.get("id").equals(agentId(account))) {
                            agent.addProperty("agentId", p.get("id"));
                            agent.add("firstName", account.get("firstName"));
                            agent.add("lastName", account.get("lastName"));
                        }
                    }
                    Http.json(ex, agent.size() > 0 ? 200 : 404, agent);
                } else {
                    Http.error(ex, 404, "No such chat request");
                }
            }
        });
    }

    /** The email of the request's login; answers 401 and gives null without one. */
    private String user(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        JsonObject account = store.account(auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null);
        if (account == null) {
            Http.error(ex, 401, "Please log in to chat.");
            return null;
        }
        return account.get("email").getAsString().toLowerCase();
    }

    private JsonObject participant(String id) {
        if (id.equals(bot.get("id").getAsString())) {
            return bot;
        }
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        JsonObject account = store.accounts.get(id);
        if (account != null) {
            p.addProperty("name", (account.get("firstName").getAsString() + " " + account.get("lastName").getAsString()).trim());
            p.add("fullName", p.get("name"));
            p.add("phone", account.get("phone"));
            p.addProperty("email", id);
            p.addProperty("existingContact", true);
        } else {
            p.addProperty("name", id);
        }
        return p;
    }

    private JsonObject message(JsonObject c, String from, String text, JsonElement property, long time) {
        JsonObject m = new JsonObject();
        m.addProperty("id", UUID.randomUUID().toString());
        m.addProperty("conversationId", c.get("id").getAsString());
        m.addProperty("from", from);
        m.addProperty("text", text);
        m.add("property", property);
        m.addProperty("sentTime", time);
        JsonArray readBy = new JsonArray();
        readBy.add(from);
        m.add("readBy", readBy);
        return m;
    }

    /** A stored message as the requester sees it. */
    private JsonObject view(JsonObject stored, String me) {
        JsonObject m = stored.deepCopy();
        JsonArray readBy = m.remove("readBy").getAsJsonArray();
        m.add("sender", participant(m.remove("from").getAsString()));
        m.addProperty("read", ids(readBy).contains(me));
        m.addProperty("status", readBy.size() >= conversationSize(m) ? 3 : 1);
        return m;
    }

    private int conversationSize(JsonObject message) {
        for (JsonObject c : conversations) {
            if (c.get("id").getAsString().equals(message.get("conversationId").getAsString())) {
                return c.getAsJsonArray("participants").size();
            }
        }
        return 0;
    }

    /** The conversation with its newest `last` messages, their total and the requester's unread count. */
    private JsonObject summary(JsonObject c, String me, int last) {
        JsonObject s = new JsonObject();
        JsonArray participants = new JsonArray();
        ids(c, "participants").forEach(id -> participants.add(participant(id)));
        JsonArray stored = c.getAsJsonArray("messages");
        JsonArray messages = new JsonArray();
        int unread = 0;
        for (int i = 0; i < stored.size(); i++) {
            JsonObject m = stored.get(i).getAsJsonObject();
            unread += ids(m.getAsJsonArray("readBy")).contains(me) ? 0 : 1;
            if (i >= stored.size() - last) {
                messages.add(view(m, me));
            }
        }
        s.add("id", c.get("id"));
        s.add("conversationId", c.get("id"));
        s.add("participants", participants);
        for (String id : ids(c, "participants")) {
            JsonObject account = store.accounts.get(id);
            if (!id.equals(me) && account != null && !agentId(account).isEmpty()) {
                s.addProperty("brandedAgentId", agentId(account));
            }
        }
        s.add("messages", messages);
        s.addProperty("totalMessages", stored.size());
        s.addProperty("unreadCount", unread);
        return s;
    }

    private JsonObject messages(JsonObject c, String me, Http.Params p) {
        List<JsonElement> picked = new ArrayList<>();
        for (JsonElement m : c.getAsJsonArray("messages")) {
            long time = m.getAsJsonObject().get("sentTime").getAsLong();
            if (time > p.num("since", Long.MIN_VALUE) && time < p.num("before", Long.MAX_VALUE)) {
                picked.add(m);
            }
        }
        int limit = (int) p.num("limit", Integer.MAX_VALUE);
        JsonObject answer = summary(c, me, 0);
        JsonArray messages = answer.getAsJsonArray("messages");
        picked.subList(Math.max(0, picked.size() - limit), picked.size()).forEach(m -> messages.add(view(m.getAsJsonObject(), me)));
        return answer;
    }

    private static String agentId(JsonObject account) {
        return account.has("agentId") ? account.get("agentId").getAsString() : "";
    }

    private Set<String> participants(Http.Params p, String me) {
        Set<String> ids = new LinkedHashSet<>();
        for (String id : p.get("participants").toLowerCase().split(",")) {
            ids.add(account(id));
        }
        ids.add(me);
        return ids;
    }

    /** The email of the account with this phone number, else the id itself. */
    private String account(String id) {
        String digits = id.replaceAll("[^0-9]", "");
        for (JsonObject account : store.accounts.values()) {
            if (digits.length() >= 7 && account.has("phone") && account.get("phone").getAsString().replaceAll("[^0-9]", "").equals(digits)) {
                return account.get("email").getAsString().toLowerCase();
            }
        }
        return id.toLowerCase();
    }

    /** The requester's conversation of exactly the parameter participants, or null. */
    private JsonObject find(Http.Params p, String me) {
        Set<String> wanted = participants(p, me);
        for (JsonObject c : conversations) {
            if (new LinkedHashSet<>(ids(c, "participants")).equals(wanted)) {
                return c;
            }
        }
        return null;
    }

    /** The conversationId's conversation, which the requester must be in. */
    private JsonObject conversation(Http.Params p, String me) {
        for (JsonObject c : conversations) {
            if (c.get("id").getAsString().equals(p.get("conversationId")) || c.get("id").getAsString().equals(p.get("id"))) {
                if (ids(c, "participants").contains(me)) {
                    return c;
                }
            }
        }
        throw new IllegalArgumentException("No such conversation");
    }

    private static List<String> ids(JsonObject o, String key) {
        return ids(o.getAsJsonArray(key));
    }

    private static List<String> ids(JsonArray array) {
        List<String> ids = new ArrayList<>();
        array.forEach(e -> ids.add(e.getAsString()));
        return ids;
    }

    private static JsonArray array(Set<String> ids) {
        JsonArray a = new JsonArray();
        ids.forEach(a::add);
        return a;
    }
}
