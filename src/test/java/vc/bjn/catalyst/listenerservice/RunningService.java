/*
 * Runs the listener service from a generated properties file and wraps the Spring context for
 * tests. config writes the broker settings, the listener id and any extra key/value pairs to a
 * temporary file. start points the system property named by ApplicationConfig.CONFIG_PROPERTY at
 * that file and builds the context, and the constructor then calls listen(). send publishes a
 * command through CommandServer under this instance's listener id and parses the JSON reply; close
 * shuts the context.
 */
package vc.bjn.catalyst.listenerservice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.CommandServer;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.listener.AmqpListener;

/**
 * The service started as its main class starts it, from a config file for the local broker, with a listener id of its
 * own; commands go to it through the command server stand-in.
 */
public class RunningService implements AutoCloseable {

	public static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * Commands are routed by enterprise, listener id and command name, so a random id per instance
	 * keeps each service's routing keys apart.
	 */
	public final String listenerServiceId = "test-" + UUID.randomUUID();
	public final AnnotationConfigApplicationContext context;

	public RunningService(String... settings) throws Exception {
		// The listener is started explicitly once the context is built, so the constructor returns
		// only after listen() does.
		context = start(config(listenerServiceId, settings));
		context.getBean(AmqpListener.class).listen();
	}

	/**
	 * settings are read as key then value, two at a time, and applied after the defaults, so a key
	 * such as amqp.port overrides them. For example, ("a", "1", "b", "2") sets a=1 and b=2. An odd
	 * count throws ArrayIndexOutOfBoundsException on the last key.
	 */
	public static File config(String listenerServiceId, String... settings) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("amqp.host", "127.0.0.1");
		properties.setProperty("amqp.port", "5672");
		properties.setProperty("amqp.ssl", "false");
		properties.setProperty("amqp.username", "guest");
		// Stored encrypted, with the UTF-8 bytes of the username guest as the second argument.
		properties.setProperty("amqp.password", new AesSecretKeyPasswordEncrypter().encrypt("guest", "guest".getBytes(StandardCharsets.UTF_8)));
		properties.setProperty("amqp.exchange.declare", "true");
		properties.setProperty("listenerServiceId", listenerServiceId);
		for (int i = 0; i < settings.length; i += 2) {
			properties.setProperty(settings[i], settings[i + 1]);
		}
		// Each call writes a new temporary file, which is deleted when the JVM exits.
		File file = File.createTempFile("config", ".properties");
		file.deleteOnExit();
		try (FileWriter writer = new FileWriter(file)) {
			properties.store(writer, null);
		}
		return file;
	}

	public static AnnotationConfigApplicationContext start(File config) {
		// The config path reaches the context only through this system property, so it must be set
		// before the context is constructed.
		System.setProperty(ApplicationConfig.CONFIG_PROPERTY, config.getAbsolutePath());
		return new AnnotationConfigApplicationContext(ApplicationConfig.class);
	}

	/** Sends a command and returns the reply's body, or null if none came within the timeout. */
	public JsonNode send(String commandName, String body, long timeoutMillis) throws Exception {
		// A fresh correlation id for each call lets the reply be tied to this command.
		String correlationId = UUID.randomUUID().toString();
		CommandServer.Reply reply = CommandServer.send("guest", listenerServiceId, commandName, body, correlationId, timeoutMillis);
		// null means no reply arrived within timeoutMillis.
		if (reply == null) {
			return null;
		}
		// A reply carrying another command's id is treated as an error, not as the result.
		if (!correlationId.equals(reply.correlationId)) {
			throw new IOException("Reply correlation id " + reply.correlationId + " does not match " + correlationId);
		}
		return JSON.readTree(reply.body);
	}

	public JsonNode send(String commandName, Object command) throws Exception {
		// Serialises command with Jackson and waits up to 20000 ms for the reply.
		return send(commandName, JSON.writeValueAsString(command), 20000);
	}

	@Override
	public void close() {
		context.close();
	}
}
