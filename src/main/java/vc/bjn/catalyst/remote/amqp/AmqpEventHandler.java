package vc.bjn.catalyst.remote.amqp;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;

/**
 * Told by {@link AmqpFailureNotifier} about the recovery of AMQP consumers, channels and connections.
 */
public interface AmqpEventHandler {

  void onConsumerRecovery(Consumer consumer);

  void onConsumerFailure(Consumer consumer);

  void onChannelFailure(Channel channel);

  void onConnectionFailure();
}
