package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Controls the room systems that speak one {@link ControlProtocol}.
 */
public interface Dispatcher {

	/** Makes the endpoint dial the given address. */
	void dial(Endpoint endpoint, String bridgeAddress) throws ListenerException.RemoteCommandException;

	/** Makes the endpoint join the meeting on the bridge, with a dial string in the given style. */
	void dialAndJoin(Endpoint endpoint, String bridgeAddress, Meeting meeting, DialStyle dialStyle) throws ListenerException.RemoteCommandException;

	/** Ends the endpoint's calls. */
	void hangup(Endpoint endpoint) throws ListenerException.RemoteCommandException;

	boolean isCallActive(Endpoint endpoint) throws ListenerException.RemoteCommandException;

	ControlProtocol getControlProtocol();
}
