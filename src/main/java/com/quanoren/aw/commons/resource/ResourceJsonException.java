package com.quanoren.aw.commons.resource;

/**
 * A resource could not be read from, or does not hold what its JSON form requires.
 */
public class ResourceJsonException extends Exception {

  public ResourceJsonException(String message) {
    super(message);
  }

  public ResourceJsonException(String message, Throwable cause) {
    super(message, cause);
  }
}
