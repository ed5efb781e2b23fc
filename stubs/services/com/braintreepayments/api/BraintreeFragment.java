// Stand-in for the Braintree payments SDK's client handle: checks the tokenization key and holds the listeners; no network.
package com.braintreepayments.api;

import android.app.Activity;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain object, not an Android fragment: the app only creates it and hands it to Card.tokenize.
 */
public class BraintreeFragment {
    final List<PaymentMethodNonceCreatedListener> nonceListeners = new ArrayList<>();
    final List<BraintreeErrorListener> errorListeners = new ArrayList<>();

    private BraintreeFragment() {
    }

    public static BraintreeFragment newInstance(Activity activity, String tokenizationKey)
            throws InvalidArgumentException {
        if (tokenizationKey == null || !tokenizationKey.matches("[a-z]+_[a-z0-9]+_[a-z0-9]+")) {
            throw new InvalidArgumentException("Tokenization key is empty or malformed");
        }
        return new BraintreeFragment();
    }

    /** A listener implementing both interfaces is added to both lists. */
    public void addListener(BraintreeListener listener) {
        if (listener instanceof PaymentMethodNonceCreatedListener) {
            nonceListeners.add((PaymentMethodNonceCreatedListener) listener);
        }
        if (listener instanceof BraintreeErrorListener) {
            errorListeners.add((BraintreeErrorListener) listener);
        }
    }
}
