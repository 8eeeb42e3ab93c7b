/*
 * Carries out a Hangup command. Dispatchers picks the dispatcher for the endpoint's control
 * protocol, and that dispatcher ends the endpoint's calls. An empty RemoteResult then reports
 * success. An unknown protocol, or an HTTP failure the dispatcher lets through, comes back as a
 * RemoteCommandException instead.
 */
package vc.bjn.catalyst.listenerservice.handler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerException;
import vc.bjn.catalyst.data.message.command.Hangup;
import vc.bjn.catalyst.data.message.result.RemoteResult;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;

/**
 * {@link Handler} for {@link Hangup} requests, run by the dispatcher for the endpoint's control protocol.
 */
@Component
public class HangupHandler implements Handler<Hangup, RemoteResult> {

	@Autowired
	private Dispatchers dispatchers;

	@Override
	public RemoteResult handle(Hangup command) throws ListenerException.RemoteCommandException {
		return dispatchers.call(command.getEndpoint(), dispatcher -> {
			dispatcher.hangup(command.getEndpoint());
			// The result carries no data; reaching this line only means hangup returned without
			// throwing.
			return new RemoteResult();
		});
	}

	@Override
	public Class<Hangup> getCommandClass() {
		return Hangup.class;
	}

}
