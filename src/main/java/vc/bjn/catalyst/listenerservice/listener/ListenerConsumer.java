/*
 * Receives deliveries from the subscribed queues and runs each on its own daemon thread, so the
 * AMQP dispatch thread is never held by command handling. Each task passes the command name and
 * raw body to Handlers and turns two exception types into an ErrorResult. It publishes the JSON
 * result to the request's replyTo routing key, with the same correlation ID. It acknowledges the
 * delivery whatever happens.
 */
package vc.bjn.catalyst.listenerservice.listener;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.common.enums.EventSource;
import vc.bjn.catalyst.common.exceptions.ListenerException;
import vc.bjn.catalyst.data.message.result.ErrorResult;
import vc.bjn.catalyst.data.message.result.RemoteResult;
import vc.bjn.catalyst.listenerservice.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.listenerservice.handler.Handlers;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;

public class ListenerConsumer extends DefaultConsumer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListenerConsumer.class);

    private final ObjectMapper objectMapper;
    private final Handlers handlers;
    /**
     * Receives the AMQP username from AmqpListener and is used to pick the exchange that replies
     * are published to.
     */
    private final String enterpriseName;
    private final AmqpListener listener;

    public ListenerConsumer(String enterpriseName, Channel channel, ObjectMapper objectMapper, Handlers handlers, AmqpListener listener) {
        super(channel);
        this.enterpriseName = enterpriseName;
        this.objectMapper = objectMapper;
        this.handlers = handlers;
        this.listener = listener;
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
    	
    	// The stamp is taken before parsing, so even a malformed delivery counts as activity for
    	// the health check.
    	listener.onDelivery();

        String topic = envelope.getRoutingKey();
        // The body is decoded with the platform default charset, and only for this log line.
        LOGGER.trace("received command (topic={}) {}", topic, new String(body));

        // The command name is the second dot-separated segment, e.g.
        // "acme$12345.validateEncryption" gives "validateEncryption"; a routing key without a dot
        // makes this index throw.
        String commandName = topic.split("\\.")[1];
        ListenerTask task = new ListenerTask(commandName, envelope, properties, body);

        Thread thread = new Thread(task);
        thread.setName(getClass().getSimpleName() + "#handleDelivery[" + commandName + "]");
        // Daemon threads do not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    private final class ListenerTask implements Runnable {
        private final String commandName;
        private final byte[] body;
        private final AMQP.BasicProperties properties;
        private final Envelope envelope;

        public ListenerTask(String commandName, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
            this.commandName = commandName;
            this.body = body;
            this.properties = properties;
            this.envelope = envelope;
        }

        @Override
        public void run() {
            try {
                RemoteResult result = null;
                try {
                    // Both caught exception types still produce a reply, marked LISTENER or
                    // EXTERNAL as the error source.
                    result = handlers.handle(commandName, body);
                } catch (ListenerServiceException.ForwardsCompatibility e) {
                    result = new ErrorResult(e, EventSource.LISTENER);
                } catch (ListenerException.RemoteCommandException e) {
                    result = new ErrorResult(e, EventSource.EXTERNAL);
                }

                // A BadCommand thrown before this point skips the reply and is only logged below.
                sendReply(properties.getReplyTo(), properties.getCorrelationId(), result);
            } catch (JsonProcessingException e) {
                LOGGER.error("json processing", e);
                // Serialization and I/O errors are logged and rethrown unchecked; the finally
                // block still acknowledges the delivery before the thread ends.
                throw new RuntimeException(e);
            } catch (IOException e) {
                LOGGER.error("io exception", e);
                throw new RuntimeException(e);
            } catch (ListenerServiceException.BadCommand e) {
                LOGGER.error("Bad command from Storm", e);
                LOGGER.error(new String(e.body));
            } catch (Throwable t) {
                LOGGER.error("uncaught exception in ListenerTask", t);
                // Rethrowing a Throwable compiles because the checked exceptions that can arise
                // are all caught above.
                throw t;
            } finally {
                // the delivery is acknowledged whatever the outcome
                try {
                    LOGGER.trace("acknowledging delivery tag {}", envelope.getDeliveryTag());
                    // Acknowledges only this delivery tag (multiple=false), on the channel that
                    // delivered it.
                    getChannel().basicAck(envelope.getDeliveryTag(), false);
                } catch (IOException e) {
                    LOGGER.error("could not ack", e);
                }
            }
        }

        private void sendReply(String replyTo, String correlationId, RemoteResult result) throws JsonProcessingException, IOException {
            byte[] replyBytes = objectMapper.writeValueAsBytes(result);
            // Copying the request's correlation ID lets the requester match this reply to its
            // command.
            AMQP.BasicProperties replyProperties = AmqpConnectionParams.persistentJSONBuilder().correlationId(correlationId).build();
            LOGGER.trace("sending reply for correlation id {}", correlationId);
            // The reply goes to the enterprise's attending exchange, routed by the requester's
            // replyTo value.
            getChannel().basicPublish(AmqpConnectionParams.attendingExchangeForEnterprise(enterpriseName), replyTo, replyProperties, replyBytes);
        }
    }

}
