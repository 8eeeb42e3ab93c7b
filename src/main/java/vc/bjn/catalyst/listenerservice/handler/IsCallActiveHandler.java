/*
 * Answers an IsCallActive command by asking the dispatcher for the endpoint's control protocol.
 * Dispatchers.call looks that dispatcher up and turns an unknown protocol, or an HTTP failure the
 * dispatcher lets through, into a RemoteCommandException. A successful answer is wrapped in an
 * IsCallActiveResult.
 */
package vc.bjn.catalyst.listenerservice.handler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerException;
import vc.bjn.catalyst.data.message.command.IsCallActive;
import vc.bjn.catalyst.data.message.result.IsCallActiveResult;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;

/**
 * {@link Handler} for {@link IsCallActive} requests, run by the dispatcher for the endpoint's control protocol.
 */
@Component
public class IsCallActiveHandler implements Handler<IsCallActive, IsCallActiveResult> {

	@Autowired
	private Dispatchers dispatchers;

	@Override
	public IsCallActiveResult handle(IsCallActive command) throws ListenerException.RemoteCommandException {
		return dispatchers.call(command.getEndpoint(), dispatcher -> {
			// The boolean from the device becomes the result's only content; failures never reach
			// this constructor because they are thrown from isCallActive.
			return new IsCallActiveResult(dispatcher.isCallActive(command.getEndpoint()));
		});
	}

	@Override
	public Class<IsCallActive> getCommandClass() {
		return IsCallActive.class;
	}

}
