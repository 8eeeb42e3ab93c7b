package vc.bjn.catalyst.listenerservice.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerException;
import vc.bjn.catalyst.data.message.result.RemoteResult;
import vc.bjn.catalyst.listenerservice.common.exceptions.ListenerServiceException;

/**
 * Every {@link Handler} bean, keyed by the name of its command (the command class's simple name).
 */
@Component
public class Handlers {

	private final Map<String, Handler<Object, RemoteResult>> handlersByCommandName = new HashMap<>();

	@Autowired
	private ObjectMapper objectMapper;

	@Autowired
	@SuppressWarnings("unchecked")
	public Handlers(List<Handler<?, ?>> handlers) {
		for (Handler<?, ?> handler : handlers) {
			handlersByCommandName.put(handler.getCommandClass().getSimpleName(), (Handler<Object, RemoteResult>) handler);
		}
	}

	/**
	 * Reads the body into the named command and hands it to its handler.
	 *
	 * @return the handler's result
	 * @throws ListenerServiceException.ForwardsCompatibility if no handler knows the command
	 * @throws ListenerServiceException.BadCommand if the body cannot be read into the command
	 */
	public RemoteResult handle(String commandName, byte[] body) throws ListenerServiceException.ForwardsCompatibility,
			ListenerServiceException.BadCommand, ListenerException.RemoteCommandException {
		Handler<Object, RemoteResult> handler = handlersByCommandName.get(commandName);
		if (handler == null) {
			throw new ListenerServiceException.ForwardsCompatibility(commandName);
		}
		Object command;
		try {
			command = objectMapper.readValue(body, handler.getCommandClass());
		} catch (IOException e) {
			throw new ListenerServiceException.BadCommand(commandName, body, e);
		}
		return handler.handle(command);
	}
}
