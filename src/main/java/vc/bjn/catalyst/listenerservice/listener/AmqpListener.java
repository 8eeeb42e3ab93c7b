/*
 * Keeps a subscription alive for commands arriving over AMQP. listen() declares queues bound to
 * the enterprise's attending exchange: one for control commands, and a second for calendar polling
 * when a pool is present. Both queues feed the same ListenerConsumer, which calls onDelivery to
 * stamp lastAmqpTime. A task scheduled every minute treats a stamp older than two minutes as
 * unhealthy and restarts the subscription. The consumer, channel and connection failure callbacks
 * also trigger a restart, and the restartInProgress flag lets only one restart run at a time.
 */
package vc.bjn.catalyst.listenerservice.listener;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;

import java.io.IOException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.config.exchange.ExchangeClientPool;
import vc.bjn.catalyst.listenerservice.handler.Handlers;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;
import vc.bjn.catalyst.remote.amqp.AmqpEventHandler;

@Component
@EnableScheduling
public class AmqpListener implements SchedulingConfigurer, AmqpEventHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpListener.class);

    @Autowired
    private Environment environment;

    @Autowired
    private Provider<Channel> channelProvider;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private Handlers handlers;

    // Optional: exchange polling is only set up when a pool is configured.
    @Autowired(required = false)
    private ExchangeClientPool exchangeClientPool;

    @Value("${amqp.username}")
    private String amqpUsername;

    @Value("${listenerServiceId}")
    private String listenerServiceId;

    /**
     * Built anew by each listen() call and shared by both queue subscriptions.
     */
    private Consumer consumer;

    private Channel channel;

    /**
     * Both this and queueName are overwritten by each listen(topic) call, so with polling
     * configured they hold the polling queue's values.
     */
    private String consumerTag;

    private String queueName;

    /**
     * compareAndSet on this flag lets one caller into restartAmqp; callers arriving during a
     * restart return immediately without waiting.
     */
    private final AtomicBoolean restartInProgress = new AtomicBoolean();

    /**
     * Volatile because delivery threads write it while the scheduler thread reads it. Starting at
     * construction time gives the first two minutes as healthy.
     */
    private volatile long lastAmqpTime = System.currentTimeMillis();

    /**
     * 120000 ms without a delivery counts as unhealthy; the check runs 60000 ms after the previous
     * run finishes.
     */
    private static final int STORM_TIMEOUT = 2 * 60 * 1000;
    private static final int STORM_CHECK = 1 * 60 * 1000;

    @PostConstruct
    private void init() {
        // Only the initial channel; cleanupChannel replaces it with a fresh one on each restart.
        channel = channelProvider.get();
    }

    public void onDelivery() {
        lastAmqpTime = System.currentTimeMillis();
    }

    @Override
    public void configureTasks(final ScheduledTaskRegistrar taskRegistrar) {
        taskRegistrar.addFixedDelayTask(new Runnable() {
            @Override
            public void run() {
                // Errors are logged here instead of propagating out of the scheduled task.
                try {
                    checkStorm();
                } catch (Throwable t) {
                    LOGGER.error("Error checking on Storm", t);
                }
            }
        }, STORM_CHECK);
    }

    protected void checkStorm() {
        if (!isHealthy()) {
            LOGGER.error("Failed to hear from Storm within the last {}ms; attempting to reset consumer.", STORM_TIMEOUT);
            try {
                if (channel == null || !channel.isOpen()) {
                    // A closed channel is left alone for 4 × 120000 ms (8 minutes) since the last
                    // delivery, to allow automatic recovery. A last delivery 5 minutes ago returns
                    // here; one 9 minutes ago falls through to restart.
                    if (System.currentTimeMillis() - lastAmqpTime < STORM_TIMEOUT * 4) {
                        LOGGER.error("Channel is null or not currently open (but recovery may be in progress). Doing nothing for now.");
                        return;
                    } else {
                        LOGGER.error("Channel has been closed or null for a long time.  Will attempt to create a new consumer anyway.");
                    }
                }
            } catch (AlreadyClosedException e) {
                // channel already closed; restart anyway
            }

            restartAmqp();
        } else {
            LOGGER.info("Last AMQP delivery was at {}, {} ago", lastAmqpTime, (System.currentTimeMillis() - lastAmqpTime));
        }
    }

    public void restartAmqp() {
        if (!restartInProgress.compareAndSet(false, true)) {
            return;
        }
        try {
            LOGGER.info("Restarting AMQP after problems!");
            cleanupChannel();
            LOGGER.info("Creating new listener.");
            listen();
        } finally {
            restartInProgress.set(false);
        }
    }

    /**
     * Closes the old channel and takes a new one from the provider. The stale consumer cancel and
     * queue delete then run on that new channel, and their failures are only logged.
     */
    private void cleanupChannel() {
        if (channel != null && channel.isOpen()) {
            try {
                channel.close();
            } catch (IOException | TimeoutException e) {
                LOGGER.error("Got error closing channel", e);
            }
        }
        channel = channelProvider.get();
        if (consumerTag != null && channel != null) {
            try {
                channel.basicCancel(consumerTag);
            } catch (IOException e) {
                LOGGER.error("Cancel of stale consumer failed, but we're resetting it anyway.", e);
            }
            // Cleared even when the cancel failed, since the next listen() sets a new tag.
            consumerTag = null;
        }
        if (channel != null && queueName != null) {
            try {
                channel.queueDelete(queueName);
            } catch (IOException e) {
                LOGGER.error("Deletion of queue failed, but we're resetting so it's okay", e);
            }
        }
    }

    /**
     * Must run after the channel is set, because the consumer and the queue declarations use the
     * current channel. A missing username is only logged, and setup continues with it.
     */
    public void listen() {
        if (amqpUsername == null) {
            LOGGER.error("amqp.username is not set.  Please specify the amqp.username and amqp.password in config.properties.");
        }
        consumer = new ListenerConsumer(amqpUsername, channel, objectMapper, handlers, this);

        listenForControlCommands();
        
        if (exchangeClientPool != null) {
            listenForExchangeCalendarPolling();
        } else {
            LOGGER.info("Exchange polling has not been configured, so not listening for Exchange poll requests. See the calendar.exchange settings if that doesn't seem right.");
        }

        // Resetting the stamp gives a fresh subscription the full two-minute window before the
        // next health check can restart it.
        lastAmqpTime = System.currentTimeMillis();
    }

    protected void listenForControlCommands() {
        if (listenerServiceId == null || listenerServiceId.isEmpty()) {
            LOGGER.error("Add a line in your configuration properties file that looks like 'listenerServiceId=12345', where 12345 is the ID of the Listener Service as provisioned in Storm.");
            // Throwing here stops listen() before the polling subscription is made.
            throw new RuntimeException("Missing required configuration 'listenerServiceId'.");
        }
        // With username "acme" and ID "12345" the topic is "acme$12345.#"; the "#" wildcard
        // matches any remaining dot-separated words.
        String topic = amqpUsername + "$" + this.listenerServiceId + ".#";
        listen(topic);
    }

    protected void listenForExchangeCalendarPolling() {
        String topic = amqpUsername + "$" + "exchange.#";
        listen(topic);
    }

    private void listen(String topic) {
        try {
            // The queue is named after the topic and declared non-durable, non-exclusive and
            // auto-delete, so the broker drops it once its last consumer goes away.
            queueName = channel.queueDeclare(topic, false, false, true, null).getQueue();

            String exchangeName = getExchangeName();

            channel.queueBind(queueName, exchangeName, topic);

            // autoAck is false, so ListenerConsumer must acknowledge each delivery itself.
            consumerTag = channel.basicConsume(queueName, false, consumer);
            LOGGER.info("Listening for AMQP messages from exchange " + exchangeName + ", for topic " + queueName);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String getExchangeName() {
        return AmqpConnectionParams.attendingExchangeForEnterprise(amqpUsername);
    }

    public boolean isHealthy() {
        // With now = 1,000,000, a last delivery at 900,000 (100000 ms ago) is healthy, while one
        // at 870,000 (130000 ms ago) is not.
        return lastAmqpTime >= System.currentTimeMillis() - STORM_TIMEOUT;
    }

    @Override
    public void onConsumerRecovery(Consumer consumer) {
        // A recovered consumer is only logged; it does not trigger a restart.
        LOGGER.info("Consumer {} was recovered", consumer);
    }

    @Override
    public void onConsumerFailure(Consumer consumer) {
        // Every failure callback goes through restartAmqp, so its single-restart guard covers them
        // all.
        restartAmqp();
    }

    @Override
    public void onChannelFailure(Channel channel) {
        restartAmqp();
    }

    @Override
    public void onConnectionFailure() {
        restartAmqp();
    }

}
