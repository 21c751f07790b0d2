/*
 * Sends each consumed message as a StatsD counter line over UDP to a configured host and port, by
 * default localhost:8125. The key is the prefix, feature_name and message joined with dots, with
 * whitespace runs turned into "-" and everything lower-cased. The value is the message's count
 * field, or 1 when it is missing. An IOException while sending is logged and the message is
 * dropped.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsDMetricsModule extends ConsumerModule<Message> {

    private static final Logger logger = LoggerFactory.getLogger(StatsDMetricsModule.class);

    private static final String CONSECUTIVE_SPACE = "\\s+";
    private static final String DELIMITER_NAME = "-";
    private static final String DELIMITER_KEY = ".";
    private static final String DEFAULT_PREFIX = "";
    private static final String DEFAULT_HOSTNAME = "localhost";
    private static final int DEFAULT_PORT = 8125;
    private static final String HOSTNAME = "hostname";
    private static final String PORT = "port";
    private static final String PREFIX = "prefix";

    private final DatagramSocket socket;
    private final InetSocketAddress address;
    private final String prefix;

    public StatsDMetricsModule(final Settings config,
            final Source<Message> source) throws Exception {
        super(config, source);
        final String hostName = config.get(HOSTNAME, DEFAULT_HOSTNAME);
        final int port = config.get(PORT, DEFAULT_PORT);
        prefix = config.getString(PREFIX, DEFAULT_PREFIX);
        // The address is built once here, so host name changes after construction are not picked
        // up.
        address = new InetSocketAddress(hostName, port);
        // An unbound socket on an ephemeral local port; each message goes out as one packet, with
        // no batching.
        socket = new DatagramSocket();
        if (logger.isInfoEnabled()) {
            logger.info("started with: {}", config);
        }
    }

    private static DatagramPacket createPacket(final byte[] bytes, final InetSocketAddress address) {
        return new DatagramPacket(bytes, bytes.length, address);
    }

    @Override
    protected void consume(final Message msg) {
        // Example: prefix "app", feature_name "Log Parser", message "Parse Error" and count 3 give
        // "app.log-parser.parse-error:3|c".
        send(String.format("%s:%s|c", statsKey(msg), msg.get("count", 1)));
    }

    private void send(final String message) {
        final byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(createPacket(bytes, address));
        } catch (final IOException e) {
            logger.error("unexpected exception", e);
        }
    }

    private String statsKey(final Message msg) {
        // prefix.feature.message, with each run of whitespace replaced by '-'
        String statsName = prefix + DELIMITER_KEY
                + msg.getString("feature_name") + DELIMITER_KEY
                + msg.getString("message");
        // Lower-casing happens after the whitespace is replaced, so the whole key, including the
        // prefix, ends up in lower case.
        statsName = statsName.replaceAll(CONSECUTIVE_SPACE, DELIMITER_NAME).toLowerCase();
        return statsName;
    }

}
