package vc.bjn.catalyst.common.enums;

/**
 * A collection of various events that may be logged to the Event log.
 */
public enum EventType {
	/**
	 * A command was transmitted to the endpoint.
	 */
	MSG_SENT,
	/**
	 * An attempt to transmit a command to the endpoint failed.
	 */
	MSG_FAIL,
	/**
	 * The endpoint returned a success message.
	 */
	MSG_RECV,
	/**
	 * The endpoint returned an error message.
	 */
	MSG_RECV_ERROR,
	/**
	 * An attempt to connect to the endpoint failed, and passed the connection error timeout threshold.
	 */
	TIMEOUT,
	/**
	 * The endpoint posted a status update that hinted at a status change.
	 */
	ENDPOINT_STATUS_CHANGE,
	/**
	 * An event indicating the listener service is healthy.
	 */
	LISTENER_HEALTH
}
