/*
 * Spring component that turns a DialAndJoin command into one dialAndJoin call on the dispatcher
 * that Dispatchers hands it. It passes the endpoint, bridge address, meeting and dial style
 * unchanged.
 */
package vc.bjn.catalyst.listenerservice.handler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerException;
import vc.bjn.catalyst.data.message.command.DialAndJoin;
import vc.bjn.catalyst.data.message.result.RemoteResult;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;

/**
 * {@link Handler} for {@link DialAndJoin} requests, run by the dispatcher for the endpoint's control protocol.
 */
@Component
public class DialAndJoinHandler implements Handler<DialAndJoin, RemoteResult> {

	@Autowired
	private Dispatchers dispatchers;

	@Override
	public RemoteResult handle(DialAndJoin command) throws ListenerException.RemoteCommandException {
		return dispatchers.call(command.getEndpoint(), dispatcher -> {
			dispatcher.dialAndJoin(command.getEndpoint(), command.getBridgeAddress(), command.getMeeting(), command.getDialStyle());
			// A plain RemoteResult reports success; failures surface as exceptions from the call.
			return new RemoteResult();
		});
	}

	@Override
	public Class<DialAndJoin> getCommandClass() {
		// Handlers matches commands by this class's simple name exactly, so DialAndJoin is not
		// handled by DialHandler even though it extends Dial.
		return DialAndJoin.class;
	}

}
