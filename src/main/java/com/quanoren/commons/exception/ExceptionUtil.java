/*
 * Wraps Guava's Throwables so that an exception, or its direct cause, is rethrown only when it has
 * a given kind; otherwise each call returns normally.
 */
package com.quanoren.commons.exception;

import com.google.common.base.Throwables;

public final class ExceptionUtil {

  private ExceptionUtil() {}

  public static void throwIfUnchecked(Throwable t) {
    Throwables.throwIfUnchecked(t);
  }

  public static <X extends Throwable> void throwIfInstanceOf(Throwable t, Class<X> type) throws X {
    Throwables.throwIfInstanceOf(t, type);
  }

  /**
   * Throws the cause of t when it is an X; otherwise returns.
   */
  public static <X extends Throwable> void throwCauseIfInstanceOf(Throwable t, Class<X> type)
      throws X {
    // Only the immediate cause is tested, not causes further down the chain.
    if (t.getCause() != null) {
      Throwables.throwIfInstanceOf(t.getCause(), type);
    }
  }
}
