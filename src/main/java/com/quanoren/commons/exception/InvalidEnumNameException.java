package com.quanoren.commons.exception;

/**
 * A string names no constant of the enum it was read as.
 */
public class InvalidEnumNameException extends Exception {

  public InvalidEnumNameException(String message, Throwable cause) {
    super(message, cause);
  }
}
