package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.IsCallActiveResult;

/**
 * Asks whether the endpoint is in a call.
 */
public class IsCallActive extends RemoteCommand<IsCallActiveResult> {

	private Endpoint endpoint;

	public Endpoint getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(Endpoint endpoint) {
		this.endpoint = endpoint;
	}
}
