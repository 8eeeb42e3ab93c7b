package vc.bjn.catalyst.remote.amqp;

import com.rabbitmq.client.AMQP;

/**
 * Names and message properties shared by everyone who talks over the AMQP broker.
 */
public final class AmqpConnectionParams {

  private static final int PERSISTENT = 2;

  private AmqpConnectionParams() {}

  /**
   * @return the name of the enterprise's exchange, which carries commands to its Listener Services and their replies
   */
  public static String attendingExchangeForEnterprise(String enterpriseName) {
    return "attending." + enterpriseName;
  }

  /**
   * @return a properties builder for a persistent message with a JSON body
   */
  public static AMQP.BasicProperties.Builder persistentJSONBuilder() {
    return new AMQP.BasicProperties.Builder().contentType("application/json").contentEncoding("UTF-8").deliveryMode(PERSISTENT);
  }
}
