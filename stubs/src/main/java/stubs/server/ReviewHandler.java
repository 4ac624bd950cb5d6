// Stand-in for the app's server: the ask-for-review check.
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpServer;

/*
 * The check that db/network/coroutines/AskForReviewKt.kt makes through
 * NetworkService.api().askForReview(sentiment):
 *
 * GET|POST /askforreview?sentiment=<UserLikesAppSentiment key>
 *     -> {"askforreview": <setting askForReview>}; each sentiment sent is logged under
 *     "askforreview" (GET /stub/log/askforreview).
 */
public class ReviewHandler {
    private final Store store;

    public ReviewHandler(Store store) {
        this.store = store;
    }

    public void register(HttpServer server) {
        Http.route(server, "/askforreview", (ex, p) -> {
            store.log("askforreview", new JsonPrimitive(String.valueOf(p.get("sentiment"))));
            JsonObject answer = new JsonObject();
            answer.addProperty("askforreview", store.flag("askForReview"));
            Http.json(ex, 200, answer);
        });
    }
}
