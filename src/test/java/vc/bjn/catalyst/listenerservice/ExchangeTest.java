/*
 * Starts the service with Exchange calendar settings and checks two outcomes. In the first, a
 * client pool is built and an Exchange Poll command gets a reply. In the second, a SOAP URI that
 * cannot be parsed makes context creation fail. exchangeSettings supplies key/value pairs that
 * RunningService writes into its config file.
 */
package vc.bjn.catalyst.listenerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;

import standin.CommandServer;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.listenerservice.config.exchange.ExchangeClientPool;

/**
 * The Exchange settings: the client pool and the Exchange poll listener.
 */
public class ExchangeTest {

	/**
	 * Returns alternating keys and values, the layout RunningService.config reads two at a time.
	 * The password is encrypted with the username's UTF-8 bytes as the second argument.
	 */
	private static String[] exchangeSettings(String soapUri) throws Exception {
		return new String[] { "calendar.exchange.soapUri", soapUri, "calendar.exchange.username", "exuser",
				"calendar.exchange.password", new AesSecretKeyPasswordEncrypter().encrypt("expass", "exuser".getBytes(StandardCharsets.UTF_8)),
				"calendar.exchange.domain", "CORP", "calendar.exchange.pool_size", "2" };
	}

	@Test
	public void keepsAClientPoolAndListensForExchangePolls() throws Exception {
		try (RunningService service = new RunningService(exchangeSettings("https://127.0.0.1:9443/EWS/Exchange.asmx"))) {
			ExchangeClientPool pool = service.context.getBean(ExchangeClientPool.class);
			// Right after start, the pool has created one client and lent none, even though
			// pool_size is 2.
			assertEquals(1, pool.getCreatedCount());
			assertEquals(0, pool.getNumActive());

			String correlationId = UUID.randomUUID().toString();
			// "exchange" fills the listener-id slot, so the routing key is guest$exchange.Poll,
			// not the service's random id. The call waits up to 20000 ms.
			CommandServer.Reply reply = CommandServer.send("guest", "exchange", "Poll", "{}", correlationId, 20000);
			assertEquals(correlationId, reply.correlationId);
			// The reply passes only if its body contains ErrorResult. The body also serves as the
			// assertion message.
			assertTrue(reply.body, reply.body.contains("ErrorResult"));
		}
	}

	@Test
	public void aMalformedSoapUriStopsTheStart() throws Exception {
		try {
			// close() runs only if start returns. The expected path throws while the context is
			// built, so fail is reached only when start succeeds.
			RunningService.start(RunningService.config("id", exchangeSettings("not a uri"))).close();
			fail("started with a malformed soapUri");
		} catch (BeanCreationException e) {
			// getMostSpecificCause walks the nested causes, so it finds the MalformedURLException
			// beneath the bean-creation wrappers.
			assertTrue(e.getMostSpecificCause() instanceof MalformedURLException);
		}
	}
}
