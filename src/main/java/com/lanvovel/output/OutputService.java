/*
 * Command-line entry point that reads a properties file, builds one OutputBootstrapper for each
 * name listed under outputs and starts it on a single shared UdpSyslogServerPool. configure picks
 * the configurator class from the type value, then passes every other name.field entry to the
 * configurator's setter of that name by reflection; address and port go to the bootstrapper
 * instead. start and close are synchronized and share the outputs list. close shuts the outputs
 * down in start order and empties the list, so the second call that follows a failed start (once
 * from main, once from the shutdown hook) finds nothing left.
 */
package com.lanvovel.output;

import com.lanvovel.output.azure.blob.AzureBlobClientConfigurator;
import com.lanvovel.output.azure.monitor.AzureMonitorClientConfigurator;
import com.lanvovel.output.kafka.KafkaClientConfigurator;
import com.lanvovel.output.opensearch.OpenSearchClientConfigurator;
import com.lanvovel.output.opentelemetry.OTelClientConfigurator;
import com.lanvovel.output.sf.SignalFxClientConfigurator;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Starts the outputs listed in a properties file and closes them on shutdown.
 * <pre>
 * outputs=k1,os1
 * k1.type=kafka       (kafka | opensearch | opentelemetry | signalfx | azureblob | azuremonitor)
 * k1.address=127.0.0.1
 * k1.port=5514
 * k1.topicId=syslog   (any other key calls the configurator's setter of that name)
 * k1.converters=FILE  (opentelemetry and signalfx: added to the bundled default converters)
 * </pre>
 */
public final class OutputService implements AutoCloseable {

    private static final Log log = LogFactory.getLog(OutputService.class);

    /**
     * Type values are looked up exactly as written, so the match is case-sensitive.
     */
    private static final Map<String, Function<ILogService, IClientConfigurator>> TYPES = Map.of(
            "kafka", KafkaClientConfigurator::new,
            "opensearch", OpenSearchClientConfigurator::new,
            "opentelemetry", OTelClientConfigurator::new,
            "signalfx", SignalFxClientConfigurator::new,
            "azureblob", AzureBlobClientConfigurator::new,
            "azuremonitor", AzureMonitorClientConfigurator::new);

    private final ILogService logService = new OutputLogService();
    /**
     * One pool for all outputs, so outputs configured with the same address and port share one
     * server.
     */
    private final IUdpSyslogServerPool pool = new UdpSyslogServerPool();
    private final List<OutputBootstrapper<IClientConfigurator>> outputs = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: OutputService CONFIG_FILE");
            System.exit(2);
        }
        final Properties config = new Properties();
        try (Reader reader = new FileReader(args[0])) {
            config.load(reader);
        }
        final OutputService service = new OutputService();
        // Registered before start, so outputs already started are closed when the JVM stops, even
        // if a later one fails.
        Runtime.getRuntime().addShutdownHook(new Thread(service::close));
        try {
            service.start(config);
        } catch (Exception e) {
            service.close();
            throw e;
        }
        // A thread waiting to join itself never returns, so main blocks until the JVM is stopped
        // and the shutdown hook runs.
        Thread.currentThread().join(); // runs until stopped
    }

    public synchronized void start(Properties config) throws Exception {
        // Splits on commas and spaces and drops empty tokens: "k1, os1" gives k1 and os1, and a
        // missing outputs key starts nothing.
        for (String name : StringUtils.split(config.getProperty("outputs", ""), ", ")) {
            final OutputBootstrapper<IClientConfigurator> output = configure(name, config);
            // Added before start so that close still covers an output whose start throws.
            outputs.add(output);
            output.start(pool);
            log.info(name + " listening at " + get(config, name, "address") + ':' + get(config, name, "port"));
        }
    }

    @Override
    public synchronized void close() {
        for (OutputBootstrapper<IClientConfigurator> output : outputs) {
            try {
                output.close();
            } catch (Exception e) {
                log.warn(output.getName() + " close failed", e);
            }
        }
        outputs.clear();
    }

    OutputBootstrapper<IClientConfigurator> configure(String name, Properties config) throws Exception {
        final Function<ILogService, IClientConfigurator> type = TYPES.get(get(config, name, "type"));
        if (type == null) {
            throw new IllegalArgumentException(name + ": unknown type " + get(config, name, "type"));
        }
        final IClientConfigurator configurator = type.apply(logService);
        // stringPropertyNames has no defined order, so setters must not depend on being called in
        // a given sequence.
        for (String key : config.stringPropertyNames()) {
            if (key.startsWith(name + '.')) {
                final String field = key.substring(name.length() + 1);
                // These four fields are read directly below rather than sent to setters.
                if (!List.of("type", "address", "port", "converters").contains(field)) {
                    set(configurator, field, get(config, name, field));
                }
            }
        }
        // Only these two types get converters: the bundled defaults first, then the optional file,
        // both called by reflection.
        if (configurator instanceof OTelClientConfigurator || configurator instanceof SignalFxClientConfigurator) {
            configurator.getClass().getMethod("configureDefaultConverters").invoke(configurator);
            final String converters = get(config, name, "converters");
            // The converters value is a file path that the configurator reads from.
            if (converters != null) {
                try (Reader reader = new FileReader(converters)) {
                    configurator.getClass().getMethod("addCustomConverters", Reader.class).invoke(configurator, reader);
                }
            }
        }
        final OutputBootstrapper<IClientConfigurator> output = new OutputBootstrapper<>(name, configurator);
        output.setAddress(InetAddress.getByName(get(config, name, "address")));
        // A missing or non-numeric port fails here with NumberFormatException.
        output.setPort(Integer.parseInt(get(config, name, "port")));
        return output;
    }

    /**
     * The value without a trailing comment: "kafka   # the type" gives "kafka".
     */
    private static String get(Properties config, String name, String field) {
        final String value = config.getProperty(name + '.' + field);
        // The comment must follow whitespace: "a#b" stays "a#b", while "kafka   # the type"
        // becomes "kafka".
        return value != null ? value.replaceFirst("\\s+#.*$", "").trim() : null;
    }

    private static void set(Object target, String field, String value) throws Exception {
        // Capitalize only changes the first letter, so topicId maps to setTopicId.
        final String setter = "set" + StringUtils.capitalize(field);
        for (Method m : target.getClass().getMethods()) {
            // The first public one-argument method with that name wins; with overloads, which one
            // is first is not defined.
            if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                final Class<?> t = m.getParameterTypes()[0];
                // Only int, long, boolean and char[] are converted; any other parameter type
                // receives the raw String. Boolean.valueOf yields false for anything but "true",
                // ignoring case.
                m.invoke(target, t == int.class ? Integer.valueOf(value)
                        : t == long.class ? Long.valueOf(value)
                        : t == boolean.class ? Boolean.valueOf(value)
                        : t == char[].class ? value.toCharArray()
                        : value);
                return;
            }
        }
        // A key without a matching setter stops configure, and with it start.
        throw new IllegalArgumentException(target.getClass().getSimpleName() + " has no setter for " + field);
    }
}
