package vc.bjn.catalyst.data.message.command;

import com.fasterxml.jackson.annotation.JsonIgnore;

import vc.bjn.catalyst.data.message.result.RemoteResult;

/**
 * A command sent to a Listener Service, answered with a result of type R.
 *
 * @param <R>
 *            the type of the result
 */
public abstract class RemoteCommand<R extends RemoteResult> {

	/**
	 * @return the name of the command, as it appears in the routing key
	 */
	@JsonIgnore
	public String getName() {
		return getClass().getSimpleName();
	}
}
