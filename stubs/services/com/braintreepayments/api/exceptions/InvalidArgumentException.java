// Stand-in for the Braintree payments SDK's setup error (an empty or malformed tokenization key).
package com.braintreepayments.api.exceptions;

public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String message) {
        super(message);
    }
}
