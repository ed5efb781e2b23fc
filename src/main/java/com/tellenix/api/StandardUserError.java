/*
 * Error body with a message and a code; isValid requires both to be non-null.
 */
package com.tellenix.api;

public class StandardUserError {
  public String message;
  public String code;

  public boolean isValid() {
    return code != null && message != null;
  }
}
