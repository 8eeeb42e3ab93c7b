/*
 * Command carrying only the endpoint whose calls end; its reply is a plain RemoteResult.
 */
package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.RemoteResult;

/**
 * Ends the endpoint's calls.
 */
public class Hangup extends RemoteCommand<RemoteResult> {

	private Endpoint endpoint;

	public Endpoint getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(Endpoint endpoint) {
		this.endpoint = endpoint;
	}
}
