/*
 * Runs a keypad-driven, three-step entry of card number, expiration and CVV, and returns a token,
 * a cancellation or an error to the caller through setResult and finish. Card number and CVV are
 * stored only as ciphertext under keys generated per instance in onCreate. Each keystroke decrypts
 * the value, edits it and encrypts it again. On Next in the CVV step it builds an
 * ActivityTokenRequest from these fields and posts it with TokenClient; this activity is the
 * TokenListener, so the HTTP result comes back here and closes it. onCreate must generate the keys
 * and bind the views before any button press or step change.
 */
package co.torvizo.mobiletoken;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tozny.crypto.android.AesCbcWithIntegrity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity to handle payment entry for creation of a token request.
 */
public class TorvizoTokenizerActivity extends AppCompatActivity implements TokenListener {
    /* Request code used to launch the tokenizer. */
    public static final int TORVIZO_TOKENIZER_REQUEST = 19796;
    /**
     * These are the values the caller receives as resultCode. They differ from the platform's
     * Activity.RESULT_* numbers (where 0 means canceled), so callers must compare against these
     * constants.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_CANCELED = 1;
    public static final int RESULT_ERROR = 2;
    private Animation shakeAnimation;
    private TableLayout mainLayout;
    private TextView headerText;
    private TextView accountDisplay;
    private TextView accountPlaceholder;
    private TextView last4Display;
    private TextView expirationDisplay;
    private TextView cvvDisplay;
    private ImageView cardTypeImage;
    private ImageView cardTypeImage2;
    private TableRow maskedAccountRow;
    private TableRow acctExpCvvRow;
    private LinearLayout cvvLayout;
    private LinearLayout progressBar;
    /**
     * The current step decides what digits, Back and Next act on; only setEntryStep changes it.
     */
    private EntryStep entryStep;
    /**
     * Holds the encrypted card number. It starts as an empty string, and ActivityTokenRequest
     * reads it within the package.
     */
    String cardNumberInput;
    /**
     * Holds up to four plain digits in MMYY order.
     */
    String expirationInput;
    String cvvInput;
    /**
     * Set only by isExpirationValid after a successful parse; ActivityTokenRequest formats it for
     * the year.
     */
    Date expirationDate;
    /**
     * Created once per activity instance and kept only in memory, so the stored ciphertext can be
     * read only within this instance.
     */
    AesCbcWithIntegrity.SecretKeys keys;

    /**
     * publicKey is sent as the Authorization header; environment selects the request host.
     */
    private String publicKey, environment;

    @Override
    public void finish() {
        super.finish();

        // Passing 0 and 0 turns off the close animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // The canceled result is set before the default back handling closes the activity.
        tokenizationCancelled();
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    /**
     * Handles the button press.
     * @param v View of the pressed button.
     */
    public void onButtonPress(View v) {
        int id = v.getId();

        if (id == R.id.btn0) {
            appendDigit('0');
        } else if (id == R.id.btn1) {
            appendDigit('1');
        } else if (id == R.id.btn2) {
            appendDigit('2');
        } else if (id == R.id.btn3) {
            appendDigit('3');
        } else if (id == R.id.btn4) {
            appendDigit('4');
        } else if (id == R.id.btn5) {
            appendDigit('5');
        } else if (id == R.id.btn6) {
            appendDigit('6');
        } else if (id == R.id.btn7) {
            appendDigit('7');
        } else if (id == R.id.btn8) {
            appendDigit('8');
        } else if (id == R.id.btn9) {
            appendDigit('9');
        } else if (id == R.id.btnNext) {
            // Next validates the current step and moves forward only on success; otherwise the
            // table shakes.
            switch (entryStep) {
                case CARD_NUMBER_ENTRY:
                    // Validate card number using luhn algorithm.
                    String plainCardNumBuffer = CardCrypto.decrypt(keys, cardNumberInput);
                    boolean valid = false;
                    // Numbers shorter than 9 digits are rejected without running the checksum.
                    // Example: 79927398713 read from the right gives 3+2+7+7+9+6+7+4+9+9+7 = 70,
                    // and 70 % 10 == 0, so it is valid.
                    if (plainCardNumBuffer.length() >= 9) {
                        boolean alternator = false;
                        int sum = 0;

                        for (int currentIndex = plainCardNumBuffer.length() - 1; currentIndex >= 0; currentIndex--) {
                            // Each character is a digit, because appendDigit only appends '0' to
                            // '9'.
                            int currentNumber = Integer.parseInt(plainCardNumBuffer.substring(currentIndex, currentIndex + 1));

                            if (alternator) {
                                currentNumber *= 2;

                                // When luhn results in a double digit, take the right digit and add 1. This is the algorithmic equivalent
                                // of subtracting 9.
                                if (currentNumber > 9) {
                                    currentNumber = (currentNumber % 10) + 1;
                                }
                            }
                            sum += currentNumber;
                            alternator = !alternator;
                        }
                        valid = ((sum % 10) == 0);
                    }

                    if (valid) {
                        // The display shows the last four digits unmasked, so removing the spaces
                        // and taking the final four gives the real last four; the 9-digit minimum
                        // keeps the substring in range.
                        String displayText = accountDisplay.getText().toString().replaceAll("\\s", "");
                        String acctNum = displayText.substring(displayText.length() - 4);
                        last4Display.setText(acctNum);
                        setEntryStep(EntryStep.EXPIRATION_ENTRY);
                    } else {
                        shakeTable();
                    }
                    break;
                case EXPIRATION_ENTRY:
                    if (isExpirationValid()) {
                        setEntryStep(EntryStep.CVV_ENTRY);
                    } else {
                        shakeTable();
                    }
                    break;
                case CVV_ENTRY:
                    String plainCvv = CardCrypto.decrypt(keys, cvvInput);
                    // Accepts a CVV of 3 or 4 digits; appendDigit never allows more than 4.
                    if (!plainCvv.isEmpty() && plainCvv.length() < 5 && plainCvv.length() > 2) {
                        // With MMyyyy, the request's substring(2) keeps the four-digit year, for
                        // example 122027 gives 2027.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MMyyyy");

                        // Create a request object to tokenize payment data. Encrypted card data is decrypted and added to the request.
                        TokenRequest request = new ActivityTokenRequest(this, dateFormat);
                        // The progress bar is never hidden here; the activity finishes once the
                        // listener callback arrives.
                        progressBar.setVisibility(View.VISIBLE);
                        TokenClient client = new TokenClient();
                        client.listener = this;
                        String body = request.toJson();
                        // The host gets the "-cert" suffix only when environment equals "cert"
                        // ignoring case; null, empty or any other value selects the default host.
                        final String url = String.format("https://token%s.dcap.com/v1/otu",
                                environment == null || environment.isEmpty() || !environment.equalsIgnoreCase("cert") ? "" : "-cert");
                        TokenClient.TokenPostTask httpTask = client.new TokenPostTask();
                        // The argument order must match TokenPostTask.doInBackground: URL, auth
                        // value, body.
                        httpTask.execute(url, publicKey, body);
                    } else {
                        shakeTable();
                    }
                    break;
                default:
                    break;

            }
        } else if (id == R.id.btnBack) {
            // Back removes the last character of the current input; in the expiration and CVV
            // steps, an empty input moves back one step instead.
            switch (entryStep) {
                case CARD_NUMBER_ENTRY:
                    String plainCardNum = CardCrypto.decrypt(keys, cardNumberInput);
                    if (plainCardNum.isEmpty() == false) {
                        plainCardNum = plainCardNum.substring(0, plainCardNum.length() - 1);
                        cardNumberInput = CardCrypto.encrypt(keys, plainCardNum);
                    }
                    updateCardDisplay();
                    break;
                case EXPIRATION_ENTRY:
                    if (!expirationInput.isEmpty()) {
                        expirationInput = expirationInput.substring(0, expirationInput.length() - 1);
                        updateExpirationDisplay();
                    } else {
                        // setEntryStep(CARD_NUMBER_ENTRY) immediately resets this to an empty
                        // string, so the null never reaches appendDigit.
                        expirationInput = null;
                        setEntryStep(EntryStep.CARD_NUMBER_ENTRY);
                    }
                    break;
                case CVV_ENTRY:
                    String plainCvv = CardCrypto.decrypt(keys, cvvInput);
                    if (!plainCvv.isEmpty()) {
                        plainCvv = plainCvv.substring(0, plainCvv.length() - 1);
                        cvvInput = CardCrypto.encrypt(keys, plainCvv);
                        updateCvvDisplay();
                    } else {
                        // Returning to expiration keeps the typed expiration but clears the CVV.
                        setEntryStep(EntryStep.EXPIRATION_ENTRY);
                    }
                    break;
                default:
                    break;

            }
        } else if (id == R.id.btnCancel) {
            tokenizationCancelled();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every step begins with no digits; card number and CVV are only ever replaced by
        // CardCrypto.encrypt output afterwards.
        cardNumberInput = "";
        expirationInput = "";
        cvvInput = "";

        Intent intent = getIntent();
        publicKey = intent.getStringExtra("publicKey");
        environment = intent.getStringExtra("environment");

        // A missing key reports AUTHENTICATION_ERROR and calls finish, which only schedules the
        // close, so the setup below still runs.
        if (publicKey == null) {
            TorvizoTokenizationError error = new TorvizoTokenizationError();
            error.errorCode = TorvizoTokenizationError.ErrorCodes.AUTHENTICATION_ERROR;
            error.errorMessage = "Authentication failed.";
            tokenizationError(error);
        }

        // The window feature has to be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_card_data_entry);

        // Touching outside the window does not close it, so every exit goes through a path that
        // sets a result.
        setFinishOnTouchOutside(false);

        try {
            keys = AesCbcWithIntegrity.generateKey();
        } catch (Exception e) {
            keys = null;
        }

        shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        mainLayout = findViewById(R.id.tlMainLayout);
        headerText = findViewById(R.id.tvHeader);
        accountDisplay = findViewById(R.id.tvAccountDisplay);
        accountPlaceholder = findViewById(R.id.tvAccountPlaceholder);
        last4Display = findViewById(R.id.tvLast4);
        expirationDisplay = findViewById(R.id.tvExpiration);
        cvvDisplay = findViewById(R.id.tvCVV);
        maskedAccountRow = findViewById(R.id.trMaskedAccount);
        cardTypeImage = findViewById(R.id.ivCardType);
        cardTypeImage2 = findViewById(R.id.ivCardType2);
        acctExpCvvRow = findViewById(R.id.trAcctExpCVV);
        cvvLayout = findViewById(R.id.llCVV);
        progressBar = findViewById(R.id.llProgressBar);
        // The views must be bound first, because setEntryStep changes their visibility.
        setEntryStep(EntryStep.CARD_NUMBER_ENTRY);
    }

    @Override
    public void tokenCreated(TorvizoToken token) {
        Intent data = new Intent();
        // The caller reads the token under "token" and the error under "error" from the result
        // intent.
        data.putExtra("token", token);
        setResult(RESULT_SUCCESS, data);
        finish();
    }

    public void tokenizationCancelled() {
        Intent data = new Intent();
        setResult(RESULT_CANCELED, data);
        finish();
    }

    @Override
    public void tokenizationError(TorvizoTokenizationError error) {
        Intent data = new Intent();
        data.putExtra("error", error);
        setResult(RESULT_ERROR, data);
        finish();
    }

    /**
     * Appends the given digit to the current card number, expiration date, or cvv.
     * @param digit Digit to append.
     */
    private void appendDigit(char digit) {

        // Each path decrypts, appends and re-encrypts. The card number is capped at 19 digits and
        // the CVV and expiration at 4; extra digits are ignored, but the display still refreshes.
        switch (entryStep) {
            case CARD_NUMBER_ENTRY:
                String plainCardNumBuffer = CardCrypto.decrypt(keys, cardNumberInput);
                if (plainCardNumBuffer.length() < 19) {
                    plainCardNumBuffer = plainCardNumBuffer + digit;
                    this.cardNumberInput = CardCrypto.encrypt(keys, plainCardNumBuffer);
                }
                updateCardDisplay();
                break;
            case CVV_ENTRY:
                String plainCvv = CardCrypto.decrypt(keys, cvvInput);
                if (plainCvv.length() < 4) {
                    plainCvv = plainCvv + Character.toString(digit);
                    cvvInput = CardCrypto.encrypt(keys, plainCvv);
                }
                updateCvvDisplay();
                break;
            case EXPIRATION_ENTRY:
                if (expirationInput.length() < 4) {
                    expirationInput = expirationInput + Character.toString(digit);
                }
                updateExpirationDisplay();
                break;
            default:
                break;
        }
    }

    /**
     * Update card display (space evenly and put some bullets in there) while keeping the last 4 digits visible based on the current card input.
     * Also updates the card logo to match the current card input.
     */
    private void updateCardDisplay() {
        String plainCardNum = CardCrypto.decrypt(keys, cardNumberInput);
        int length = plainCardNum.length();
        if (length == 0) {
            accountDisplay.setVisibility(View.GONE);
            accountPlaceholder.setVisibility(View.VISIBLE);
        } else {
            accountDisplay.setVisibility(View.VISIBLE);
            accountPlaceholder.setVisibility(View.GONE);
        }

        String cardNumText = "";
        for (int i = 0; i < plainCardNum.length(); i++) {
            // Inserts a space before every fourth character, and masks all but the last four
            // characters. Example: 4111111111111111 shows as •••• •••• •••• 1111, and 4111111
            // shows as •••1 111.
            if (i > 0 && i % 4 == 0) {
                cardNumText += " ";
            }

            if (plainCardNum.length() - i > 4) {
                cardNumText += "\u2022";
            } else {
                cardNumText += plainCardNum.substring(i, i + 1);
            }
        }
        accountDisplay.setText(cardNumText);
        CardType cardType = CardType.OTHER;
        // Determine card type based on card number
        String regex;
        // Tries the types in enum order and keeps the first match. Each pattern needs at least 7
        // digits (9 for the 2-series Mastercard branch), so the logo stays generic until then;
        // OTHER's empty pattern matches only an empty number.
        for (CardType t : CardType.values()) {
            switch (t) {
                case AMEX:
                    regex = "^3[47][0-9]{5,}$";
                    break;
                case DISCOVER:
                    regex = "^6(?:011|5[0-9]{2})[0-9]{3,}$";
                    break;
                case MASTER_CARD:
                    regex = "^5[1-5][0-9]{5,}$|^2(?:2(?:2[1-9]|[3-9]\\d)|[3-6]\\d\\d|7(?:[01]\\d|20))-?\\d{5,}$";
                    break;
                case VISA:
                    regex = "^4[0-9]{6,}$";
                    break;
                default:
                    regex = "";
            }
            if (plainCardNum.matches(regex)) {
                cardType = t;
                break;
            }
        }

        switch (cardType) {
            case AMEX:
                cardTypeImage.setImageResource(R.drawable.amex);
                cardTypeImage2.setImageResource(R.drawable.amex);
                break;
            case DISCOVER:
                cardTypeImage.setImageResource(R.drawable.discover);
                cardTypeImage2.setImageResource(R.drawable.discover);
                break;
            case MASTER_CARD:
                cardTypeImage.setImageResource(R.drawable.mastercard);
                cardTypeImage2.setImageResource(R.drawable.mastercard);
                break;
            case VISA:
                cardTypeImage.setImageResource(R.drawable.visa);
                cardTypeImage2.setImageResource(R.drawable.visa);
                break;
            default:
                cardTypeImage.setImageResource(R.drawable.credit);
                cardTypeImage2.setImageResource(R.drawable.credit);
                break;
        }
    }

    /**
     * Updates the expiration date display based on the current expiration.
     */
    private void updateExpirationDisplay() {
        String text;
        if (!(expirationInput.isEmpty())) {
            // The input is right-padded to 4 with spaces, which then become bullets. Example: "1"
            // becomes "1•••" and shows as "1•/••".
            String padded = String.format("%1$-4s", expirationInput);
            padded = padded.replace(' ', '\u2022');
            text = String.format("%s/%s", padded.substring(0, 2), padded.substring(2));
        } else {
            text = "MM/YY";
        }
        expirationDisplay.setText(text);
    }

    /**
     * Performs a shake of the UI.
     */
    private void shakeTable() {
        mainLayout.startAnimation(shakeAnimation);
    }

    /**
     * Whether or not the current expiration date is a valid date.
     * @return True if valid, false if not.
     */
    private boolean isExpirationValid() {
        boolean valid = false;
        if (!expirationInput.isEmpty()) {
            // Only a complete 4-digit entry is parsed. Non-lenient parsing rejects impossible
            // months, so "1327" or "0027" fails while "1227" passes.
            if (expirationInput.length() == 4) {
                SimpleDateFormat formatter = new SimpleDateFormat("MMyy");
                // Clearing first means a failed parse leaves expirationDate null rather than
                // keeping an older date.
                expirationDate = null;
                formatter.setLenient(false);
                try {
                    expirationDate = formatter.parse(expirationInput);
                    valid = true;
                } catch (Exception ex) {
                    valid = false;
                }
            }
        }
        return valid;
    }

    /**
     * Updates the CVV display on the UI based on the current CVV.
     */
    private void updateCvvDisplay() {
        String plainCvv = CardCrypto.decrypt(keys, cvvInput);
        if (!plainCvv.isEmpty()) {
            // While typed, the CVV is shown in plain text; when empty, four bullets stand in for
            // it.
            cvvDisplay.setText(plainCvv);
        } else {
            cvvDisplay.setText("\u2022\u2022\u2022\u2022");
        }
    }

    /**
     * Configures UI to enter either card number, expiration date, or CVV based on the given step.
     * @param newStep Data that is to be entered next.
     */
    private void setEntryStep(EntryStep newStep) {
        // Entering a step clears the inputs of the later steps and keeps the earlier ones.
        // INVISIBLE keeps the CVV field's layout space while it is hidden.
        switch (newStep) {
            case CARD_NUMBER_ENTRY:
                expirationInput = "";
                cvvInput = "";
                acctExpCvvRow.setVisibility(View.GONE);
                maskedAccountRow.setVisibility(View.VISIBLE);
                headerText.setText("Card Number");
                break;
            case EXPIRATION_ENTRY:
                cvvInput = "";
                cvvLayout.setVisibility(LinearLayout.INVISIBLE);
                acctExpCvvRow.setVisibility(View.VISIBLE);
                maskedAccountRow.setVisibility(View.GONE);
                headerText.setText("Expiration Date");
                break;
            case CVV_ENTRY:
                cvvLayout.setVisibility(LinearLayout.VISIBLE);
                acctExpCvvRow.setVisibility(View.VISIBLE);
                maskedAccountRow.setVisibility(View.GONE);
                headerText.setText("CVV");
                break;
            default:
                break;
        }
        // The step is recorded only after the views are updated, so appendDigit and Back act on
        // the new step from the next press.
        entryStep = newStep;
    }

    enum EntryStep {
        CARD_NUMBER_ENTRY,
        EXPIRATION_ENTRY,
        CVV_ENTRY
    }

    enum CardType {
        AMEX,
        DISCOVER,
        MASTER_CARD,
        VISA,
        OTHER
    }
}
