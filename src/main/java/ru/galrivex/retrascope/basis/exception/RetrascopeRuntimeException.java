/*
 * Unchecked exception whose three constructors pass a message, a cause, or both straight to
 * RuntimeException.
 */
package ru.galrivex.retrascope.basis.exception;

public class RetrascopeRuntimeException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public RetrascopeRuntimeException(final String message) {
    super(message);
  }

  public RetrascopeRuntimeException(final Throwable cause) {
    super(cause);
  }

  public RetrascopeRuntimeException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
