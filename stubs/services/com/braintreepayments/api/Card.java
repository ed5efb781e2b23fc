// Stand-in for the Braintree payments SDK's card tokenizer: a billing service that answers unpaid (an error) unless a test sets paid.
package com.braintreepayments.api;

import android.os.Handler;
import android.os.Looper;

import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;

public class Card {
    /**
     * Set only by tests (from this package under src/test/java). When true, tokenize hands back
     * "nonce|" + number + "|" + expirationDate + "|" + cvv, missing fields as empty strings.
     */
    static boolean paid;

    public static void tokenize(final BraintreeFragment fragment, CardBuilder cardBuilder) {
        final boolean answerPaid = paid;
        final String nonce = "nonce|" + orEmpty(cardBuilder.getCardNumber())
                + "|" + orEmpty(cardBuilder.getExpirationDate())
                + "|" + orEmpty(cardBuilder.getCvv());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answerPaid) {
                    for (PaymentMethodNonceCreatedListener listener : fragment.nonceListeners) {
                        listener.onPaymentMethodNonceCreated(new PaymentMethodNonce(nonce));
                    }
                } else {
                    for (BraintreeErrorListener listener : fragment.errorListeners) {
                        listener.onError(new Exception("Card payments are not available"));
                    }
                }
            }
        });
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
