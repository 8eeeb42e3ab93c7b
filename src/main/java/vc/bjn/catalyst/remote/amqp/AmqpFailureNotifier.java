/*
 * Passes AMQP recovery events on to every AmqpEventHandler bean in the context and to any handler
 * registered by hand. When the context refreshes, it adds all handler beans to a list. The Lyra
 * listeners in AmqpConnectionConfig then call the on methods, each of which logs and invokes the
 * matching callback on each handler in list order. The list is plain mutable state with no
 * synchronization.
 */
package vc.bjn.catalyst.remote.amqp;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Service;

@Service
public class AmqpFailureNotifier implements ApplicationListener<ContextRefreshedEvent> {
  @Autowired
  private ApplicationContext context;

  /**
   * Insertion order is the order in which handlers are notified; the field is never reassigned.
   */
  private List<AmqpEventHandler> failureHandlers = new ArrayList<AmqpEventHandler>();
  private static final Logger LOGGER = LoggerFactory.getLogger(AmqpFailureNotifier.class);

  @Override
  public void onApplicationEvent(ContextRefreshedEvent event) {
    // Added without the contains check that registerFailureHandler uses.
    Map<String, AmqpEventHandler> beansOfType = context.getBeansOfType(AmqpEventHandler.class);
    Collection<AmqpEventHandler> values = beansOfType.values();
    for (AmqpEventHandler amqpEventHandler : values) {
      failureHandlers.add(amqpEventHandler);

    }
    LOGGER.info("Registered {} failure handlers",
        (null == failureHandlers) ? 0 : failureHandlers.size());
  }

  public void registerFailureHandler(AmqpEventHandler handler) {
    // contains uses equals, so a handler equal to one already listed is not added again.
    if (!failureHandlers.contains(handler)) {
      LOGGER.info("Registered failure handler " + handler);
      failureHandlers.add(handler);
    }
  }

  /**
   * Handlers receive only the consumer; an exception from one handler stops the loop and
   * propagates to the Lyra listener.
   */
  public void onConsumerRecoveryCompleted(Consumer consumer, Channel channel) {
    LOGGER.error("Finished recovering consumer " + consumer);
    if ((null != failureHandlers) && !failureHandlers.isEmpty()) {
      for (AmqpEventHandler handler : failureHandlers) {
        handler.onConsumerRecovery(consumer);
      }
    }
  }

  public void onConsumerRecoveryFailure(Consumer consumer, Channel channel, Throwable failure) {
    LOGGER.error("Failed to rocover consumer " + consumer);
    if ((null != failureHandlers) && !failureHandlers.isEmpty()) {
      for (AmqpEventHandler handler : failureHandlers) {
        handler.onConsumerFailure(consumer);
      }
    }
  }

  public void onChannelRecoveryFailure(Channel channel, Throwable failure) {
    // SLF4J logs the trailing Throwable as a stack trace because it goes past the single
    // placeholder.
    LOGGER.error("Channel recovery for channel {} failed", channel, failure);
    if ((null != failureHandlers) && !failureHandlers.isEmpty()) {
      for (AmqpEventHandler handler : failureHandlers) {
        handler.onChannelFailure(channel);
      }
    }
  }

  /**
   * Handlers are called with no arguments, so the connection and cause are only logged here.
   */
  public void onConnectionRecoveryFailure(Connection connection, Throwable failure) {
    LOGGER.error("Recovery of connection " + connection + " failed!", failure);
    if ((null != failureHandlers) && !failureHandlers.isEmpty()) {
      for (AmqpEventHandler handler : failureHandlers) {
        handler.onConnectionFailure();
      }
    }
  }

}
