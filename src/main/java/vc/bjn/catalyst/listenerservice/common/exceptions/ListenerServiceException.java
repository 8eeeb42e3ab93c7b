package vc.bjn.catalyst.listenerservice.common.exceptions;

public class ListenerServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	protected ListenerServiceException(String message) {
		super(message);
	}

	protected ListenerServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Indicates a command that this Listener Service does not know, likely one added after it was built.
	 */
	public static class ForwardsCompatibility extends ListenerServiceException {
		private static final long serialVersionUID = 1L;

		public ForwardsCompatibility(String commandName) {
			super("This Listener Service has no handler for the " + commandName + " command; it may need an upgrade");
		}
	}

	/**
	 * Indicates a command whose body could not be read.
	 */
	public static class BadCommand extends ListenerServiceException {
		private static final long serialVersionUID = 1L;

		public final byte[] body;

		public BadCommand(String commandName, byte[] body, Throwable cause) {
			super("Could not read the body of the " + commandName + " command", cause);
			this.body = body;
		}
	}
}
