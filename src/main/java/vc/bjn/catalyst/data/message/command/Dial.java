/*
 * Command carrying the endpoint to act on and the bridge address to dial. Both start null, and
 * DialAndJoin adds meeting details on top.
 */
package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.RemoteResult;

/**
 * Makes the endpoint dial an address.
 */
public class Dial extends RemoteCommand<RemoteResult> {

	private Endpoint endpoint;

	public Endpoint getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(Endpoint endpoint) {
		this.endpoint = endpoint;
	}

	private String bridgeAddress;

	public String getBridgeAddress() {
		return bridgeAddress;
	}

	public void setBridgeAddress(String bridgeAddress) {
		this.bridgeAddress = bridgeAddress;
	}
}
