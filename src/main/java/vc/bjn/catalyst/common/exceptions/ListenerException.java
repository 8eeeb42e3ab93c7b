/*
 * Checked exception hierarchy for failures when commands are run against endpoints through
 * listener services. The base class has an optional endpoint field that subclasses fill in after
 * the super call. Command-related subclasses also keep the RemoteCommand, and some keep a stack
 * trace as plain text instead of a Throwable cause. The base constructors that take only a message
 * or only a cause are protected, so outside code uses the nested subclasses or the public
 * message-and-cause constructor.
 */
package vc.bjn.catalyst.common.exceptions;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.command.RemoteCommand;

public class ListenerException extends Exception {
	private static final long serialVersionUID = 1L;

	protected ListenerException(String message) {
		super(message);
	}

	protected ListenerException(Throwable cause) {
		super(cause);
	}

	public ListenerException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Public and mutable; it stays null unless a constructor that takes an Endpoint sets it.
	 */
	public Endpoint endpoint;

	/**
	 * Indicates an exception that occurs in relation to the actual execution of a remote command.
	 */
	public static class RemoteCommandException extends ListenerException {
		private static final long serialVersionUID = 1L;

		/**
		 * A command-based constructor leaves endpoint null, and an endpoint-based one leaves
		 * command null, so either may be missing.
		 */
		public RemoteCommand<?> command;
		public String stacktrace;

		public RemoteCommandException(RemoteCommand<?> command, String message) {
			super(message);
			this.command = command;
		}

		public RemoteCommandException(RemoteCommand<?> command, String message, String stacktrace) {
			super(message);
			this.command = command;
			this.stacktrace = stacktrace;
		}


		public RemoteCommandException(Endpoint endpoint, String message) {
			super(message);
			this.endpoint = endpoint;
		}

		public RemoteCommandException(Endpoint endpoint, Throwable cause) {
			super(cause);
			this.endpoint = endpoint;
		}

		public RemoteCommandException(Endpoint endpoint, String message, Throwable cause) {
			super(message, cause);
			this.endpoint = endpoint;
		}
	}

	/**
	 * Indicates that authentication failed using a username and (possibly empty) password
	 */
	public static class AuthenticationFailed extends RemoteCommandException {
		private static final long serialVersionUID = 1L;

		public AuthenticationFailed(Endpoint endpoint, String username, boolean hasPassword) {
			// Example: username "admin" with hasPassword false gives "Authentication failed with
			// username admin (a password was not used)".
			super(endpoint, "Authentication failed with username " + username + " (a password " + (hasPassword ? "was" : "was not") + " used)");
		}

		public AuthenticationFailed(Endpoint endpoint, String message, Throwable cause) {
			super(endpoint, message, cause);
		}
	}
	
	/**
	 * Indicates a failure that occurred within a listener service layer
	 */
	public static class ListenerServiceException extends ListenerException {
		private static final long serialVersionUID = 1L;

		public final RemoteCommand<?> command;
		public String listenerServiceId;
		public String stacktrace;
		
		public ListenerServiceException(RemoteCommand<?> command, Throwable cause) {
			// command must not be null here, because its name is read to build the message.
			super("Listener Service failed to run " + command.getName() + " command", cause);
			this.command = command;
		}
		
		public ListenerServiceException(RemoteCommand<?> command, String message, String stacktrace) {
			super(message);
			this.command = command;
			this.stacktrace = stacktrace;
		}
	}
	
	/**
	 * Indicates a RemoteCommand timed out
	 */
	public static class CommandTimedOut extends ListenerServiceException {
		private static final long serialVersionUID = 1L;

		public CommandTimedOut(RemoteCommand<?> command) {
			// Passes a null message and stacktrace, so getMessage() returns null and only the
			// command shows what timed out.
			super(command, null, null);
		}
	}


	public static class EndpointHasNoTunnel extends ListenerException {
		private static final long serialVersionUID = 1L;

		public EndpointHasNoTunnel(Endpoint endpoint) {
			// endpoint must not be null, because its name and id are read to build the message.
			super("Endpoint " + endpoint.getName() + " (id=" + endpoint.getId() + ") has no associated tunnel, so the invitation cannot be routed.");
			this.endpoint = endpoint;
		}

	}

	public static class MessagingException extends ListenerException {
		private static final long serialVersionUID = 1L;

		public final RemoteCommand<?> command;

		public MessagingException(RemoteCommand<?> command, Throwable cause) {
			// The constructor that takes only a cause uses the cause's toString() as the message.
			super(cause);
			this.command = command;
		}
	} 
}
