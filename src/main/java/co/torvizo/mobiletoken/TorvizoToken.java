package co.torvizo.mobiletoken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Token returned by the token API, with the card details it may reveal.
 */
public class TorvizoToken implements java.io.Serializable {
    public String token, brand, expirationMonth, expirationYear, last4;

    /**
     * @param json Body of the token API's response. Fields it lacks stay null.
     */
    TorvizoToken(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            this.token = jsonObject.optString("Token", null);
            this.brand = jsonObject.optString("Brand", null);
            this.expirationMonth = jsonObject.optString("ExpirationMonth", null);
            this.expirationYear = jsonObject.optString("ExpirationYear", null);
            this.last4 = jsonObject.optString("Last4", null);
        } catch (JSONException ex) {
            // A body that is not JSON leaves every field null.
        }
    }
}
