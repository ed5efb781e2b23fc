// Stand-in for the Braintree payments SDK's card details builder: holds the fields given.
package com.braintreepayments.api.models;

/**
 * Stores card number, expiry date and CVV exactly as set; each setter returns this builder for
 * chaining.
 */
public class CardBuilder {
    private String cardNumber;
    private String expirationDate;
    private String cvv;

    public CardBuilder cardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
        return this;
    }

    public CardBuilder expirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
        return this;
    }

    public CardBuilder cvv(String cvv) {
        this.cvv = cvv;
        return this;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getCvv() {
        return cvv;
    }
}
