package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerException.RemoteCommandException;
import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * Every {@link Dispatcher} bean, keyed by its control protocol.
 */
@Component
public class Dispatchers {

	private final Map<ControlProtocol, Dispatcher> dispatchersByProtocol = new EnumMap<>(ControlProtocol.class);

	@Autowired
	public Dispatchers(List<Dispatcher> dispatchers) {
		for (Dispatcher dispatcher : dispatchers) {
			dispatchersByProtocol.put(dispatcher.getControlProtocol(), dispatcher);
		}
	}

	/**
	 * Runs an operation on the dispatcher for the endpoint's control protocol. HTTP failures that a dispatcher leaves
	 * to its caller come back as a {@link RemoteCommandException}.
	 *
	 * @throws RemoteCommandException
	 *             if no dispatcher speaks the endpoint's control protocol, or the operation fails
	 */
	public <T> T call(Endpoint endpoint, Operation<T> operation) throws RemoteCommandException {
		Dispatcher dispatcher = dispatchersByProtocol.get(endpoint.getControlProtocol());
		if (dispatcher == null) {
			throw new RemoteCommandException(endpoint, "No dispatcher for control protocol " + endpoint.getControlProtocol());
		}
		try {
			return operation.on(dispatcher);
		} catch (WebApplicationException | ProcessingException e) {
			throw new RemoteCommandException(endpoint, e);
		}
	}

	public interface Operation<T> {
		T on(Dispatcher dispatcher) throws RemoteCommandException;
	}
}
