/*
 * Builds the application's one shared RabbitMQ connection through Lyra, which retries the first
 * connect and recovers the connection after network loss, and hands each injection point a fresh
 * channel on it. amqpConnection first assembles a Lyra Config (recovery and retry policies plus
 * three listeners), then ConnectionOptions (host, port, heartbeat, timeout, optional TLS,
 * decrypted credentials). It then creates the connection and can declare an exchange on it. The
 * listeners log lifecycle events and pass recovery outcomes to AmqpFailureNotifier.
 * AmqpSocketFactory applies the same tuned options to each TCP socket it creates.
 */
package vc.bjn.catalyst.remote.amqp;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeoutException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

import net.jodah.lyra.ConnectionOptions;
import net.jodah.lyra.Connections;
import net.jodah.lyra.config.Config;
import net.jodah.lyra.config.RecoveryPolicy;
import net.jodah.lyra.config.RetryPolicy;
import net.jodah.lyra.event.ChannelListener;
import net.jodah.lyra.event.ConnectionListener;
import net.jodah.lyra.event.ConsumerListener;
import net.jodah.lyra.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.crypto.TwoWayEncrypter;

/**
 * Active only under the "default" Spring profile; with any other active profile these beans are
 * not defined by this class.
 */
@Configuration
@Profile("default")
public class AmqpConnectionConfig {
  /**
   * Cap on recovery attempts after an established connection is lost; with waits capped at 16 s,
   * 250 attempts can mean up to about 4000 s (250 × 16) of waiting before recovery fails.
   */
  private static final int AMQP_RETRIES = 250;
  /**
   * Cap for the RetryPolicy set in amqpConnection, much smaller than the recovery cap above.
   */
  private static final int CHANNEL_RETRIES = 3;
  private static final Logger LOGGER = LoggerFactory.getLogger(AmqpConnectionConfig.class);

  /**
   * Has no default, so Spring fails to start the context when amqp.host is not set.
   */
  @Value("${amqp.host}")
  private String amqpHost;

  @Value("${amqp.username:}")
  private String amqpUsername;

  /**
   * Expected in the encrypted form checked in amqpConnection; a plain value is rejected there with
   * an error log.
   */
  @Value("${amqp.password:}")
  private String amqpPassword;

  /**
   * 5671 is the usual AMQPS port and matches amqp.ssl defaulting to true; plain AMQP usually
   * listens on 5672, so turning ssl off normally means setting the port too.
   */
  @Value("${amqp.port:5671}")
  private int amqpPort;

  @Value("${amqp.ssl:true}")
  private boolean amqpSSL;

  @Value("${amqp.exchange.declare:false}")
  private boolean amqpExchangeDeclare;

  /**
   * Target of the recovery callbacks from the three listeners built below.
   */
  @Autowired
  private AmqpFailureNotifier notifier;

  /**
   * Singleton bean; every amqpChannel is created on this one connection.
   */
  @Bean
  public Connection amqpConnection() throws IOException, TimeoutException {
    LOGGER.info("Connecting to AMQP server {}@{}...", amqpUsername, amqpHost);

    // Recovery governs reconnecting after loss; waits start at 1 s and never exceed 16 s.
    Config config = new Config()
        .withRecoveryPolicy(new RecoveryPolicy()
            .withMaxAttempts(AMQP_RETRIES)
            .withBackoff(Duration.seconds(1), Duration.seconds(16)))
        .withConnectionListeners(createLoggingConnectionListener())
        .withChannelListeners(createChannelListener())
        .withConsumerListeners(createConsumerListener());

    RetryPolicy retryPolicy = new RetryPolicy()
      .withMaxAttempts(CHANNEL_RETRIES)
      .withBackoff(Duration.seconds(1), Duration.seconds(16));

    config.withRetryPolicy(retryPolicy);
    // Only exceptions in these sets are retried or recovered; the same seven network exceptions go
    // into both sets.
    config.getRetryableExceptions().add(UnknownHostException.class);
    config.getRetryableExceptions().add(SocketTimeoutException.class);
    config.getRetryableExceptions().add(EOFException.class);
    config.getRetryableExceptions().add(SocketException.class);
    config.getRetryableExceptions().add(ConnectException.class);
    config.getRetryableExceptions().add(NoRouteToHostException.class);
    config.getRetryableExceptions().add(PortUnreachableException.class);

    config.getRecoverableExceptions().add(UnknownHostException.class);
    config.getRecoverableExceptions().add(SocketTimeoutException.class);
    config.getRecoverableExceptions().add(EOFException.class);
    config.getRecoverableExceptions().add(SocketException.class);
    config.getRecoverableExceptions().add(ConnectException.class);
    config.getRecoverableExceptions().add(NoRouteToHostException.class);
    config.getRecoverableExceptions().add(PortUnreachableException.class);

    // Assigned before any call that can throw a checked exception, so after each catch it still
    // holds at least host, port and timeouts, and the connection is attempted with whatever was
    // set by then.
    ConnectionOptions options = null;
    try {
      // The heartbeat is requested at 15 s and a connect attempt is abandoned after 10 s.
      options = new ConnectionOptions()
          .withHost(amqpHost)
          .withRequestedHeartbeat(Duration.seconds(15L))
          .withSocketFactory(new AmqpSocketFactory())
          .withConnectionTimeout(Duration.seconds(10))
          .withPort(amqpPort);

      if (amqpSSL) {
        // Initializing with nulls uses the JVM's default key managers, trust store and random
        // source, so the broker certificate is checked against the default trust store and no
        // client certificate is sent.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, null);
        options = options.withSslProtocol(sslContext);
      }

      if (usernameAndPasswordAreSet()) {
        TwoWayEncrypter decrypter = new AesSecretKeyPasswordEncrypter();
        // When the value is not in encrypted form, only errors are logged and no username or
        // password is set on the options.
        if (!decrypter.isEncryptedPassword(amqpPassword)) {
          LOGGER.error("Password does not appear to be in the expected encrypted format.");
          LOGGER.error("Please use --encrypt-password to encrypt the password.");
        } else {
          LOGGER.debug("Using encrypted password");
          // The decryption takes the username's UTF-8 bytes as well as the stored value.
          String password = decrypter.decrypt(amqpPassword, amqpUsername.getBytes("UTF-8"));
          options = options.withUsername(amqpUsername)
              .withPassword(password);
        }
      }
    } catch (KeyManagementException e) {
      LOGGER.error("Unable to use SSL?", e);
    } catch (NoSuchAlgorithmException e) {
      LOGGER.error("Unable to use SSL?", e);
    } catch (EncryptionException e) {
      LOGGER.error("Error decrypting password", e);
    }

    // Lyra makes the connect attempts under the retry policy above and throws when it gives up.
    Connection connection = Connections.create(options, config);
    // Re-declaring an existing exchange with the same type and durability succeeds on the broker;
    // a mismatch makes the declare fail and the bean fail with it.
    if (amqpExchangeDeclare) {
      // The listener binds with "#", so the enterprise's exchange is a topic exchange.
      Channel channel = connection.createChannel();
      channel.exchangeDeclare(AmqpConnectionParams.attendingExchangeForEnterprise(amqpUsername), "topic", true);
      // The channel is only for the declare and is closed right away rather than left open on the
      // shared connection.
      channel.close();
    }
    // Only logs; reconnection is left to Lyra's recovery policy.
    connection.addShutdownListener(new ShutdownListener() {
      @Override
      public void shutdownCompleted(ShutdownSignalException cause) {
        LOGGER.error("Received shutdown signal", cause);
      }
    });
    return connection;
  }

  /**
   * Recovery start is only logged; completion and failure go to the notifier, which calls every
   * registered handler.
   */
  private ConsumerListener createConsumerListener() {
    return new ConsumerListener() {
      @Override
      public void onRecoveryStarted(Consumer consumer, Channel channel) {
        LOGGER.warn("Recovery started for consumer {} on channel {}", consumer, channel);
      }

      @Override
      public void onRecoveryCompleted(Consumer consumer, Channel channel) {
        notifier.onConsumerRecoveryCompleted(consumer, channel);
      }

      @Override
      public void onRecoveryFailure(Consumer consumer, Channel channel, Throwable failure) {
        notifier.onConsumerRecoveryFailure(consumer, channel, failure);
      }
    };
  }

  /**
   * Only a recovery failure reaches the notifier; the other events are logged or ignored.
   */
  private ChannelListener createChannelListener() {
    return new ChannelListener() {
      @Override
      public void onRecoveryCompleted(Channel channel) {
        LOGGER.warn("Channel {} recovery completed", channel);
        LOGGER.info("Channel isOpen: {}", channel.isOpen());
      }

      @Override
      public void onRecoveryStarted(Channel channel) {
        LOGGER.warn("Recovery started for channel {}", channel);
      }

      @Override
      public void onCreate(Channel channel) {}

      @Override
      public void onCreateFailure(Throwable failure) {
        LOGGER.error("Channel creation failed", failure);
      }

      @Override
      public void onRecovery(Channel channel) {
        LOGGER.warn("Channel {} was recovered; isOpen: {}", channel, channel.isOpen());
      }

      @Override
      public void onRecoveryFailure(Channel channel, Throwable failure) {
        notifier.onChannelRecoveryFailure(channel, failure);
      }
    };
  }

  /**
   * Only a final recovery failure reaches the notifier; the other events are logged.
   */
  private ConnectionListener createLoggingConnectionListener() {
    return new ConnectionListener() {
      @Override
      public void onRecoveryStarted(Connection connection) {
        LOGGER.warn("Starting recovery for connection " + connection);
      }

      @Override
      public void onRecoveryCompleted(Connection connection) {
        LOGGER.warn("Connection {} recovery completed", connection);
      }

      @Override
      public void onCreate(Connection connection) {
        LOGGER.info("Connected.");
        // Reports the heartbeat agreed with the broker, which can differ from the 15 s requested.
        LOGGER.debug("Heartbeat interval is " + connection.getHeartbeat());
      }

      @Override
      public void onCreateFailure(Throwable failure) {
        LOGGER.error("Unable to create connection!", failure);
      }

      @Override
      public void onRecovery(Connection connection) {
        LOGGER.warn("Connection was recovered automatically for " + connection);
      }

      @Override
      public void onRecoveryFailure(Connection connection, Throwable failure) {
        notifier.onConnectionRecoveryFailure(connection, failure);

      }
    };
  }

  /**
   * True only when both values are non-null and non-empty; a value of spaces counts as set.
   */
  private boolean usernameAndPasswordAreSet() {
    return (null != amqpUsername) && !amqpUsername.isEmpty()
        && (null != amqpPassword) && !amqpPassword.isEmpty();
  }

  /**
   * Creates a new AMQP channel that can be used to interact with the RabbitMQ broker. This bean is
   * prototype scoped, so a new channel is created each time an instance is needed.
   *
   * @param connection AMQP broker connection.
   * @return AMQP channel
   * @throws IOException if the channel cannot be created
   */
  @Bean
  @Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
  public Channel amqpChannel(Connection connection) throws IOException {
    // Spring does not manage the end of prototype beans, so each caller owns its channel and must
    // close it.
    return connection.createChannel();
  }

  private static final class AmqpSocketFactory extends SocketFactory {
    private final SocketFactory delegate = SocketFactory.getDefault();
    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpSocketFactory.class);

    /**
     * Options are set in order; if one throws, the later ones are skipped and the socket is still
     * returned.
     */
    private Socket tuneSocket(Socket socket) {
      try {
        socket.setKeepAlive(true);
        socket.setReuseAddress(true);
        // Linger off makes close return at once instead of waiting for unsent data.
        socket.setSoLinger(false, 0);
        socket.setTcpNoDelay(true);
        // Reads block at most 30 000 ms before SocketTimeoutException, which is in both exception
        // sets above.
        socket.setSoTimeout(30000);
      } catch (SocketException socketException) {
        LOGGER.error("Unable to tune socket.", socketException);
      }

      return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
      return tuneSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
      return tuneSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
        throws IOException, UnknownHostException {
      return tuneSocket(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
      return tuneSocket(delegate.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket() throws IOException {
      // Options are applied to the unconnected socket, before the caller connects it.
      return tuneSocket(delegate.createSocket());
    }
  }


}
