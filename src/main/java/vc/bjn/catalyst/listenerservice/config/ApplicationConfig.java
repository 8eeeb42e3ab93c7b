package vc.bjn.catalyst.listenerservice.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;

import vc.bjn.catalyst.config.ObjectMapperConfigurer;

/**
 * Application wide configurations. This sets up things like object mappers and the like that should be application-wide.
 */
@Configuration
@ComponentScan("vc.bjn.catalyst")
@PropertySource("file:${" + ApplicationConfig.CONFIG_PROPERTY + ":" + ApplicationConfig.CONFIG_FILENAME + "}")
@EnableAsync
public class ApplicationConfig {

    public static final String CONFIG_PROPERTY = "config.file";

    public static final String CONFIG_FILENAME = "config.properties";

    /** Flag to turn HttpClient and ApacheHttpClient logging up to "TRACE" level. This is very verbose! */
    @Value("${log.http:false}")
    private boolean enableHttpLogging;

    /**
     * ObjectMapper factory. This is application-global and registers the Joda module for DateTime handling.
     * @return a prepared ObjectMapper instance.
     */
    @Bean
    public ObjectMapper objectMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JodaModule());
        ObjectMapperConfigurer.configureObjectMapper(objectMapper);
        return objectMapper;
    }

    /**
     * Creates the property source placeholder configurer to support @Value annotated optionals.
     * @return the configured configurer.
     */
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }

    @PostConstruct
    public void setHttpLogLevels() {
        if (enableHttpLogging) {
            List<String> httpLoggerNames = Arrays.asList("org.apache.http.wire", "org.apache.axis2.transport.http", "org.apache.commons.httpclient", "httpclient", "org.apache.http.impl.execchain");
            for (String httpLoggerName : httpLoggerNames) {
                Logger.getLogger(httpLoggerName).setLevel(Level.TRACE);
            }
        }
    }

}
