package com.quanoren.commons.exception;

/**
 * A value could not be converted: a domain name IDNA rejects, a malformed versioned string, or a
 * failed encryption step.
 */
public class IdnaConversionException extends Exception {

  public IdnaConversionException(String message) {
    super(message);
  }

  public IdnaConversionException(Throwable cause) {
    super(cause);
  }

  public IdnaConversionException(String message, Throwable cause) {
    super(message, cause);
  }
}
