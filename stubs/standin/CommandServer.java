/*
 * STAND-IN for the server that sends commands to Listener Services over the AMQP broker (it commands the listener, so
 * it is played here, not rebuilt). It publishes one command on the enterprise's exchange with replyTo and
 * correlationId, waits for the reply on a queue bound to replyTo, and prints it.
 *
 * Usage: CommandServer ENTERPRISE LISTENER_SERVICE_ID COMMAND_NAME JSON_BODY
 * (-Damqp.host, -Damqp.port, -Damqp.username, -Damqp.password: the broker, default 127.0.0.1:5672 guest/guest;
 * -Dtimeout: seconds to wait for the reply, default 30)
 */
package standin;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;

public class CommandServer {

    /** A reply: its correlation id and body. */
    public static final class Reply {
        public final String correlationId;
        public final String body;

        Reply(String correlationId, String body) {
            this.correlationId = correlationId;
            this.body = body;
        }
    }

    /**
     * Sends one command and waits for its reply.
     *
     * @return the reply, or null if none came in time
     */
    public static Reply send(String enterprise, String listenerServiceId, String commandName, String body,
            String correlationId, long timeoutMillis) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(System.getProperty("amqp.host", "127.0.0.1"));
        factory.setPort(Integer.getInteger("amqp.port", 5672));
        factory.setUsername(System.getProperty("amqp.username", "guest"));
        factory.setPassword(System.getProperty("amqp.password", "guest"));
        try (Connection connection = factory.newConnection()) {
            Channel channel = connection.createChannel();
            String exchange = AmqpConnectionParams.attendingExchangeForEnterprise(enterprise);
            channel.exchangeDeclare(exchange, "topic", true);
            String replyTo = "reply." + UUID.randomUUID();
            String replyQueue = channel.queueDeclare().getQueue();
            channel.queueBind(replyQueue, exchange, replyTo);
            BlockingQueue<Reply> replies = new ArrayBlockingQueue<>(1);
            channel.basicConsume(replyQueue, true, new DefaultConsumer(channel) {
                @Override
                public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] reply) {
                    replies.offer(new Reply(properties.getCorrelationId(), new String(reply, StandardCharsets.UTF_8)));
                }
            });
            AMQP.BasicProperties properties = AmqpConnectionParams.persistentJSONBuilder()
                    .replyTo(replyTo).correlationId(correlationId).build();
            channel.basicPublish(exchange, enterprise + "$" + listenerServiceId + "." + commandName, properties,
                    body.getBytes(StandardCharsets.UTF_8));
            return replies.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("Usage: CommandServer ENTERPRISE LISTENER_SERVICE_ID COMMAND_NAME JSON_BODY");
            System.exit(2);
        }
        String correlationId = UUID.randomUUID().toString();
        System.out.println("sent " + args[2] + " with correlationId " + correlationId);
        Reply reply = send(args[0], args[1], args[2], args[3], correlationId, Integer.getInteger("timeout", 30) * 1000L);
        if (reply == null) {
            System.out.println("no reply");
            System.exit(1);
        }
        System.out.println("reply correlationId " + reply.correlationId);
        System.out.println(reply.body);
    }
}
