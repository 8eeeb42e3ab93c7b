package vc.bjn.catalyst.listenerservice.handler;

import vc.bjn.catalyst.common.exceptions.ListenerException;

/**
 * Runs one kind of remote command. Every Handler bean is found by {@link Handlers}.
 *
 * @param <C>
 *            the command
 * @param <R>
 *            its result
 */
public interface Handler<C, R> {

	R handle(C command) throws ListenerException.RemoteCommandException;

	Class<C> getCommandClass();
}
