// Stand-in for the Braintree payments SDK's listener supertype, so one addListener takes either kind.
package com.braintreepayments.api.interfaces;

public interface BraintreeListener {
}
