/*
 * Holds the four card fields and serializes them to JSON under the keys Account, ExpirationMonth,
 * ExpirationYear and CVV; if a JSONException occurs, toJson returns an empty JSON object instead
 * of throwing.
 */
package co.torvizo.mobiletoken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that holds request data to tokenize.
 */
class TokenRequest {
    public String account, cvv, expirationMonth, expirationYear;

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Account", this.account);
            jsonObject.put("ExpirationMonth", this.expirationMonth);
            jsonObject.put("ExpirationYear", this.expirationYear);
            jsonObject.put("CVV", this.cvv);
            return jsonObject.toString();

        } catch (JSONException ex) {
            return "{}";
        }
    }
}
