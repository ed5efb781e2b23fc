package com.braintreepayments.api;

/** Test-only switch of the card-payment stand-in: paid cards are tokenized into nonces. */
public final class PaidCards {
  public static void set(boolean paid) {
    Card.paid = paid;
  }
}
