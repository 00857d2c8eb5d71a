/*
 * Runs the two card forms from the JS call to the event JS gets back. A JS call starts the
 * tokenizer activity for a result. The test then builds that activity from the started intent and
 * types keys on its keypad. It waits until the activity finishes and passes its result back to
 * MainActivity. The HTTPS token API started before each test accepts only the public key
 * "pk_test", and records each card it receives under the token it returned. The tests compare
 * those records with the "tokenReceived" or "monetaryError" events sent to JS.
 */
package com.daltario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.JavaScript;
import com.facebook.react.bridge.WritableMap;

import co.torvizo.mobiletoken.TorvizoTokenizerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import apistubs.ApiServer;
import apistubs.TokenApi;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TokenizationTest {
    private TokenApi api;
    private MainActivity main;
    private JavaScript js;

    @Before
    public void start() throws Exception {
        api = TokenApi.start("pk_test");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        js = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getJavaScript();
    }

    @After
    public void stop() {
        // Each test starts its server on port 443, so the server must be stopped before the next
        // test starts one.
        api.server.stop(0);
    }

    /** Does JS's part (the call) and the user's (the keypad); Robolectric hands back the result. */
    static void tokenize(MainActivity main, JavaScript js, String module, String method, String publicKey,
                         String keys) throws Exception {
        js.call(module, method, publicKey);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The tokenizer is built from the exact intent MainActivity started, so it receives the
        // key passed by JS.
        TorvizoTokenizerActivity tokenizer =
                Robolectric.buildActivity(TorvizoTokenizerActivity.class, started.intent).setup().get();
        for (char key : keys.toCharArray()) {
            // 'N' presses Next, 'C' presses Cancel, and any other character finds a button named
            // "btn" plus that character. So "4111111111111111N1230N123N" enters the card number,
            // expiry 12/30 and CVV 123, each followed by Next.
            int id = key == 'N' ? R.id.btnNext : key == 'C' ? R.id.btnCancel
                    : tokenizer.getResources().getIdentifier("btn" + key, "id", tokenizer.getPackageName());
            tokenizer.findViewById(id).performClick();
        }
        // The loop polls for up to 400 × 25 ms = 10 seconds. It runs the main looper each time so
        // that results posted from the network call can finish the activity.
        for (int i = 0; i < 400 && !tokenizer.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(tokenizer.isFinishing());
        // The tokenizer's result is handed back the way the system would return it to
        // MainActivity.
        shadowOf(main).receiveResult(started.intent, shadowOf(tokenizer).getResultCode(),
                shadowOf(tokenizer).getResultIntent());
    }

    private Map<String, Object> event(String name) {
        // Exactly one event of this name is required, so duplicate sends fail.
        assertEquals(1, js.calls(name).size());
        return ((WritableMap) js.calls(name).get(0).data).toHashMap();
    }

    private void assertTokenReceived() throws Exception {
        Map<String, Object> token = event("tokenReceived");
        // The token must be one the server issued. The card fields it stored show what the
        // tokenizer sent.
        JSONObject card = api.cards.get(token.get("Token"));
        assertNotNull(card);
        assertEquals("4111111111111111", card.getString("Account"));
        assertEquals("123", card.getString("CVV"));
        assertEquals("VISA", token.get("Brand"));
        assertEquals("12", token.get("ExpirationMonth"));
        // Expiry "1230" becomes month "12" and the four-digit year "2030".
        assertEquals("2030", token.get("ExpirationYear"));
        assertEquals("1111", token.get("Last4"));
    }

    @Test
    public void torvizoFormTokenizesACard() throws Exception {
        tokenize(main, js, "MBRCT_TorvizoTokenizationForm", "showTorvizo", "pk_test", "4111111111111111N1230N123N");
        assertTokenReceived();
    }

    @Test
    public void monetaryFormTokenizesThroughTheSameTokenizer() throws Exception {
        tokenize(main, js, "MBRCT_MonetaryTokenizationForm", "showMonetary", "pk_test", "4111111111111111N1230N123N");
        assertTokenReceived();
    }

    @Test
    public void wrongOrMissingKeyIsAnAuthenticationErrorAndCancelSendsNothing() throws Exception {
        tokenize(main, js, "MBRCT_TorvizoTokenizationForm", "showTorvizo", "pk_wrong", "4111111111111111N1230N123N");
        tokenize(main, js, "MBRCT_TorvizoTokenizationForm", "showTorvizo", null, "");
        // Pressing Cancel after two digits ends the tokenizer without any request.
        tokenize(main, js, "MBRCT_TorvizoTokenizationForm", "showTorvizo", "pk_test", "41C");
        // A refusal with no body is still an authentication error, not a connection error.
        api.server.stop(0);
        api.server = ApiServer.start("token.dcap.com", "/v1/otu", exchange -> {
            // A length of -1 sends the 401 with no body.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        tokenize(main, js, "MBRCT_TorvizoTokenizationForm", "showTorvizo", "pk_test", "4111111111111111N1230N123N");

        // Three runs fail: the wrong key, the missing key, and the 401 without a body. Cancel adds
        // nothing. Each failure is reported as code 1 with the same message.
        assertEquals(3, js.calls("monetaryError").size());
        for (JavaScript.Call call : js.calls("monetaryError")) {
            Map<String, Object> error = ((WritableMap) call.data).toHashMap();
            assertEquals(1, error.get("errorCode"));
            assertEquals("Authentication failed.", error.get("errorMessage"));
        }
        assertTrue(js.calls("tokenReceived").isEmpty());
        // No run stored a card on the server.
        assertTrue(api.cards.isEmpty());
    }

    @Test
    public void tokenizerClosedByTheSystemSendsNothingAndNoActivityIsAnError() throws Exception {
        for (String[] form : new String[][] {{"MBRCT_TorvizoTokenizationForm", "showTorvizo"},
                {"MBRCT_MonetaryTokenizationForm", "showMonetary"}}) {
            js.call(form[0], form[1], "pk_test");
            // What the OS hands back for an activity that ended without setting a result.
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                    Activity.RESULT_CANCELED, null);
        }
        assertTrue(js.calls("tokenReceived").isEmpty());
        assertTrue(js.calls("monetaryError").isEmpty());

        // A second MainActivity is started and destroyed. Each form's call then reports error code
        // 3 instead of starting the tokenizer.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        js.call("MBRCT_MonetaryTokenizationForm", "showMonetary", "pk_test");
        js.call("MBRCT_TorvizoTokenizationForm", "showTorvizo", "pk_test");
        assertEquals(2, js.calls("monetaryError").size());
        for (JavaScript.Call call : js.calls("monetaryError")) {
            assertEquals(3, ((WritableMap) call.data).toHashMap().get("errorCode"));
        }
    }
}
