// Stand-in for the beacon API (POST /dev/beacon on beacon-api.example): remembers each ENTER it
// gets and answers with a message about that beacon and its proximity.
package apistubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconApi implements HttpHandler {
    private static final String[] PROXIMITIES = {"at an unknown distance", "immediate", "near", "far"};

    /** Every ENTER accepted, in order. */
    public final List<JSONObject> enters = new CopyOnWriteArrayList<>();
    public HttpsServer server;

    public static BeaconApi start() throws IOException, GeneralSecurityException {
        BeaconApi api = new BeaconApi();
        api.server = ApiServer.start("beacon-api.example", "/dev/beacon", api);
        return api;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("application/json")) {
            ApiServer.respond(exchange, 415, "{\"error\":\"the body must be sent as application/json\",\"payload\":null}");
            return;
        }
        try {
            JSONObject enter = new JSONObject(ApiServer.readBody(exchange));
            String error = null;
            for (String field : new String[] {"id", "deviceId", "token"}) {
                if (enter.optString(field).isEmpty()) {
                    error = field + " is missing";
                }
            }
            if (!"POST".equals(exchange.getRequestMethod()) || !"ENTER".equals(enter.optString("action"))) {
                error = "only ENTER is accepted";
            }
            if (error != null) {
                ApiServer.respond(exchange, 400, new JSONObject().put("error", error).put("payload", JSONObject.NULL).toString());
                return;
            }
            enters.add(enter);
            int proximity = (int) Double.parseDouble(enter.optString("prox", "0"));
            String msg = String.format("Welcome! Beacon %s (%s/%s) is %s.",
                    enter.optString("proxId"), enter.optString("maj"), enter.optString("min"),
                    proximity > 0 && proximity < 4 ? PROXIMITIES[proximity] : PROXIMITIES[0]);
            JSONObject answer = new JSONObject()
                    .put("error", JSONObject.NULL)
                    .put("payload", new JSONObject().put("msg", msg));
            ApiServer.respond(exchange, 200, answer.toString());
        } catch (JSONException | NumberFormatException e) {
            ApiServer.respond(exchange, 400, "{\"error\":\"body is not a valid JSON object\",\"payload\":null}");
        }
    }
}
