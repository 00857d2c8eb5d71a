/*
 * Drives the card tokenizer activity through its keypad under Robolectric, covering the card
 * number, expiration and CVV steps. A separate test posts bodies to a stub token API and checks
 * which error code each failure becomes. In the keypad tests, type() presses buttons, text() reads
 * labels, and shook() reports whether input was rejected. shook() also clears the mark, so each
 * check sees only the keys pressed since the previous one.
 */
package co.torvizo.mobiletoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import apistubs.TokenApi;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TokenizerTest {
    private TorvizoTokenizerActivity activity;

    @Before
    public void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TorvizoTokenizerActivity.class)
                .putExtra("publicKey", "pk_test");
        // setup() takes the activity through create, start and resume, so its views exist before
        // any key is pressed.
        activity = Robolectric.buildActivity(TorvizoTokenizerActivity.class, intent).setup().get();
    }

    /** Presses keypad buttons: digits, N for Next, B for Back. */
    private void type(String keys) {
        for (char key : keys.toCharArray()) {
            // N and B map to fixed ids, and a digit d is looked up by the resource name "btn" + d.
            // For that reason the keys string may hold only digits, N and B.
            int id = key == 'N' ? R.id.btnNext : key == 'B' ? R.id.btnBack
                    : activity.getResources().getIdentifier("btn" + key, "id", activity.getPackageName());
            activity.findViewById(id).performClick();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether the table shook since the last call. */
    private boolean shook() {
        View table = activity.findViewById(R.id.tlMainLayout);
        // A rejected step is taken to set an animation on the table layout.
        boolean shook = table.getAnimation() != null;
        table.clearAnimation();
        return shook;
    }

    @Test
    public void cardNumberIsMaskedBrandedAndNeedsLuhnAndNineDigits() {
        // 4111111111111112 fails the Luhn check (its digit sum is 31, not a multiple of 10), so
        // Next shakes and the step stays on Card Number. The display still masks all but the last
        // four digits and shows the visa image.
        type("4111111111111112N");
        assertEquals(true, shook());
        assertEquals("Card Number", text(R.id.tvHeader));
        assertEquals("\u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 1112", text(R.id.tvAccountDisplay));
        ImageView cardType = activity.findViewById(R.id.ivCardType);
        assertEquals(R.drawable.visa, shadowOf(cardType.getDrawable()).getCreatedFromResId());

        // Sixteen Backs empty the field. Eight zeros pass Luhn but are a digit short, so Next
        // shakes again, and the image falls back to credit.
        type("BBBBBBBBBBBBBBBB00000000N");
        assertEquals(true, shook());
        assertEquals(R.drawable.credit, shadowOf(cardType.getDrawable()).getCreatedFromResId());
        // The ninth zero gives a nine-digit number with Luhn sum 0, so Next is accepted and the
        // last four read 0000.
        type("0N");
        assertFalse(shook());
        assertEquals("Expiration Date", text(R.id.tvHeader));
        assertEquals("0000", text(R.id.tvLast4));
    }

    @Test
    public void expirationMustBeAValidMonthAndYear() {
        // After a valid card, 1330 means month 13, so Next shakes while the entry still shows as
        // 13/30.
        type("4111111111111111N1330N");
        assertEquals(true, shook());
        assertEquals("13/30", text(R.id.tvExpiration));
        // Three Backs leave "1" and the 2 makes month 12. Next with no year then shakes, and the
        // missing year digits show as bullets.
        type("BBB2N");
        assertEquals(true, shook());
        assertEquals("12/\u2022\u2022", text(R.id.tvExpiration));
        type("30N");
        assertEquals("CVV", text(R.id.tvHeader));
    }

    @Test
    public void cvvTakesThreeOrFourDigits() {
        // A two-digit CVV is rejected, and no progress bar appears.
        type("4111111111111111N1230N12N");
        assertEquals(true, shook());
        assertEquals(View.GONE, activity.findViewById(R.id.llProgressBar).getVisibility());
        // Only four CVV digits are kept, so the 5 in 12345 is dropped.
        type("345");
        assertEquals("1234", text(R.id.tvCVV));
        type("N");
        assertFalse(shook());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llProgressBar).getVisibility());
    }

    @Test
    public void backErasesThenStepsBackKeepingEarlierFields() {
        // The first Back erases the CVV's 1. The second, on an empty field, returns to Expiration
        // Date with 12/30 intact.
        type("4111111111111111N1230N1BB");
        assertEquals("Expiration Date", text(R.id.tvHeader));
        assertEquals("12/30", text(R.id.tvExpiration));
        type("BBBBB");
        assertEquals("Card Number", text(R.id.tvHeader));
        // The card number was kept, so Next moves on at once. The expiration was erased, so the
        // following Next shakes.
        type("N");
        assertEquals("Expiration Date", text(R.id.tvHeader));
        type("N");
        assertEquals(true, shook());
    }

    /**
     * Posts once with a fresh TokenClient and waits for the error callback. Success is ignored, so
     * it ends in the assertNotNull failing.
     */
    private TorvizoTokenizationError post(String publicKey, String body) throws InterruptedException {
        // A one-element array lets the anonymous listener store the error, since it may only
        // capture effectively final locals.
        final TorvizoTokenizationError[] error = new TorvizoTokenizationError[1];
        TokenClient client = new TokenClient();
        client.listener = new TokenListener() {
            @Override
            public void tokenCreated(TorvizoToken token) {
            }

            @Override
            public void tokenizationError(TorvizoTokenizationError tokenizationError) {
                error[0] = tokenizationError;
            }
        };
        client.new TokenPostTask().execute("https://token.dcap.com/v1/otu", publicKey, body);
        // Polls up to 400 times at 25 ms, about 10 seconds, idling the main looper each time so
        // results posted to it are delivered.
        for (int i = 0; i < 400 && error[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(error[0]);
        return error[0];
    }

    @Test
    public void httpStatusBecomesTheErrorCode() throws Exception {
        String card = "{\"Account\":\"4111111111111111\",\"ExpirationMonth\":\"12\",\"ExpirationYear\":\"2030\",\"CVV\":\"123\"}";
        TokenApi api = TokenApi.start("pk_test");
        try {
            // A body holding only Account becomes VALIDATION_ERROR. A key the stub was not started
            // with becomes AUTHENTICATION_ERROR.
            assertEquals(TorvizoTokenizationError.ErrorCodes.VALIDATION_ERROR,
                    post("pk_test", "{\"Account\":\"4111111111111111\"}").errorCode);
            assertEquals(TorvizoTokenizationError.ErrorCodes.AUTHENTICATION_ERROR, post("pk_other", card).errorCode);
        } finally {
            // Stopping in finally takes the stub down even if an assertion fails. The post after
            // it, with no stub, must give CONNECTION_ERROR.
            api.server.stop(0);
        }
        TorvizoTokenizationError error = post("pk_test", card);
        assertEquals(TorvizoTokenizationError.ErrorCodes.CONNECTION_ERROR, error.errorCode);
    }
}
