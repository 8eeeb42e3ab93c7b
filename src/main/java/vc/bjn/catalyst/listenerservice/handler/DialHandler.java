/*
 * Spring component that turns a Dial command into one dial call on the dispatcher that Dispatchers
 * hands it, with the command's endpoint and bridge address.
 */
package vc.bjn.catalyst.listenerservice.handler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerException;
import vc.bjn.catalyst.data.message.command.Dial;
import vc.bjn.catalyst.data.message.result.RemoteResult;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;

/**
 * {@link Handler} for {@link Dial} requests, run by the dispatcher for the endpoint's control protocol.
 */
@Component
public class DialHandler implements Handler<Dial, RemoteResult> {

	@Autowired
	private Dispatchers dispatchers;

	@Override
	public RemoteResult handle(Dial command) throws ListenerException.RemoteCommandException {
		// The endpoint goes both to Dispatchers.call and again to the dial call itself.
		return dispatchers.call(command.getEndpoint(), dispatcher -> {
			dispatcher.dial(command.getEndpoint(), command.getBridgeAddress());
			return new RemoteResult();
		});
	}

	@Override
	public Class<Dial> getCommandClass() {
		// Handlers registers this handler under the name Dial.
		return Dial.class;
	}

}
