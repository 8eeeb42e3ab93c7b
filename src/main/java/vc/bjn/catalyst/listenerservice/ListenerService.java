/*
 * Entry point with two modes. The encryption helper prints one value and returns without starting
 * anything. The service itself builds the Spring context from ApplicationConfig and hands control
 * to the AmqpListener bean.
 */
package vc.bjn.catalyst.listenerservice;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.common.BuildVersion;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.listener.AmqpListener;

/**
 * Starts the listener service, or with <code>--encrypt-password USERNAME PASSWORD</code> prints the encrypted value to
 * put in <code>amqp.password</code> or <code>calendar.exchange.password</code>.
 */
public class ListenerService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListenerService.class);

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && "--encrypt-password".equals(args[0])) {
            if (args.length != 3) {
                System.err.println("Usage: --encrypt-password USERNAME PASSWORD");
                // Exit code 2 marks wrong usage, distinct from the startup failure code 1 below.
                System.exit(2);
            }
            // USERNAME is the key and PASSWORD the plain text, so the output decrypts only with
            // the same username.
            System.out.println(new AesSecretKeyPasswordEncrypter().encrypt(args[2], args[1].getBytes(StandardCharsets.UTF_8)));
            return;
        }

        LOGGER.info("Starting listener service {}", BuildVersion.get());
        try {
            AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ApplicationConfig.class);
            // Lets the JVM close the context and its beans on shutdown.
            context.registerShutdownHook();
            context.getBean(AmqpListener.class).listen();
        } catch (RuntimeException e) {
            LOGGER.error("Listener service failed to start", e);
            System.exit(1);
        }
    }
}
