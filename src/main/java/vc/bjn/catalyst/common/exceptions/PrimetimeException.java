/*
 * Checked exceptions for Primetime meeting access. ApiException covers failed communication with
 * the Primetime API and carries a default message. Its subclasses PrimetimeNotFound and
 * NotAuthorized each set a fixed message. NotStarted extends the base class directly, so a catch
 * for ApiException does not catch it.
 */
package vc.bjn.catalyst.common.exceptions;

public class PrimetimeException extends Exception {
	private static final long serialVersionUID = 1L;

	protected PrimetimeException(String message) {
		super(message);
	}

	protected PrimetimeException(Throwable cause) {
		super(cause);
	}

	public PrimetimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public static class ApiException extends PrimetimeException {
		private static final long serialVersionUID = 1L;

		/**
		 * No constructor here sets stacktrace; it stays null until someone assigns it directly.
		 */
		public String stacktrace;

		public ApiException() {
			super("Unable to communicate with the Primetime API");
		}

		public ApiException(Throwable cause) {
			super("Unable to communicate with the Primetime API", cause);
		}

		public ApiException(String message, Throwable cause) {
			super(message, cause);
		}

		public ApiException(String message) {
			super(message);
		}

	}

	public static class PrimetimeNotFound extends ApiException {
		private static final long serialVersionUID = 1L;

		public PrimetimeNotFound() {
			super("Primetime Meeting not found");
		}
	}

	public static class NotAuthorized extends ApiException {
		private static final long serialVersionUID = 1L;

		public NotAuthorized() {
			super("Primetime Meeting is not open to the public");
		}
	}

	public static class NotStarted extends PrimetimeException {
		private static final long serialVersionUID = 1L;

		public NotStarted() {
			super("The event has not started yet.");
		}
	}
}
