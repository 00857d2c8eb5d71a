/*
 * Fills a token request from the entry activity's state: card number and CVV are decrypted with
 * the activity's keys, the month is the first two MMYY digits, and the year is the formatted
 * expiration date minus its first two characters.
 */
package co.torvizo.mobiletoken;

import java.text.DateFormat;

/**
 * TokenRequest implementation that decrypts card information, and date conversion based on the given activity.
 */
class ActivityTokenRequest extends TokenRequest {
    final TorvizoTokenizerActivity activity;
    final DateFormat dateFormat;

    ActivityTokenRequest(TorvizoTokenizerActivity activity, DateFormat dateFormat) {
        super();
        this.activity = activity;
        this.dateFormat = dateFormat;

        this.account = CardCrypto.decrypt(this.activity.keys, this.activity.cardNumberInput);
        this.expirationMonth = this.activity.expirationInput.substring(0, 2);
        this.expirationYear = this.dateFormat.format(this.activity.expirationDate).substring(2);
        this.cvv = CardCrypto.decrypt(this.activity.keys, this.activity.cvvInput);
    }
}
