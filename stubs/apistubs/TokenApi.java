// Stand-in for the token API (POST /v1/otu on token.dcap.com and token-cert.dcap.com): checks the
// public key and the card, then issues a new random token for it and keeps both in memory.
package apistubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TokenApi implements HttpHandler {
    private static final String[] FIELDS = {"Account", "ExpirationMonth", "ExpirationYear", "CVV"};

    private final String publicKey;
    /** Card data by the token issued for it. */
    public final Map<String, JSONObject> cards = new ConcurrentHashMap<>();
    public HttpsServer server;

    public TokenApi(String publicKey) {
        this.publicKey = publicKey;
    }

    public static TokenApi start(String publicKey) throws IOException, GeneralSecurityException {
        TokenApi api = new TokenApi(publicKey);
        api.server = ApiServer.start("token.dcap.com", "/v1/otu", api);
        return api;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            ApiServer.respond(exchange, 405, "{\"error\":\"POST only\"}");
        } else if (!publicKey.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            ApiServer.respond(exchange, 401, "{\"error\":\"unknown public key\"}");
        } else {
            try {
                JSONObject card = new JSONObject(ApiServer.readBody(exchange));
                String error = validate(card);
                if (error != null) {
                    ApiServer.respond(exchange, 400, new JSONObject().put("error", error).toString());
                    return;
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                cards.put(token, card);
                String account = card.getString("Account");
                JSONObject answer = new JSONObject()
                        .put("Token", token)
                        .put("Brand", brand(account))
                        .put("ExpirationMonth", card.getString("ExpirationMonth"))
                        .put("ExpirationYear", card.getString("ExpirationYear"))
                        .put("Last4", account.substring(account.length() - 4));
                ApiServer.respond(exchange, 200, answer.toString());
            } catch (JSONException e) {
                ApiServer.respond(exchange, 400, "{\"error\":\"body is not a JSON object\"}");
            }
        }
    }

    private static String validate(JSONObject card) {
        for (String field : FIELDS) {
            if (card.optString(field).isEmpty()) {
                return field + " is missing";
            }
        }
        if (!luhn(card.optString("Account"))) {
            return "Account fails the Luhn check";
        }
        if (!card.optString("CVV").matches("\\d{3,4}")) {
            return "CVV must be 3 or 4 digits";
        }
        return null;
    }

    static boolean luhn(String account) {
        if (!account.matches("\\d{9,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < account.length(); i++) {
            int digit = account.charAt(account.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    static String brand(String account) {
        if (account.matches("3[47]\\d*")) {
            return "AMEX";
        } else if (account.matches("6(011|5\\d)\\d*")) {
            return "DISCOVER";
        } else if (account.matches("(5[1-5]|2(22[1-9]|2[3-9]\\d|[3-6]\\d\\d|7[01]\\d|720))\\d*")) {
            return "MASTERCARD";
        } else if (account.startsWith("4")) {
            return "VISA";
        }
        return "UNKNOWN";
    }
}
