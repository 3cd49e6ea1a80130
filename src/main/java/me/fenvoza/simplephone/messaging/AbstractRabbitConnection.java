/*
 * Opens a RabbitMQ connection and channel on demand and declares the configured exchange on it.
 * connect does nothing while the channel is open, reuses a still-open connection when only the
 * channel has closed, and otherwise builds a new connection. Subclasses call it first and then add
 * their own setup, and only they maintain connected.
 */
package me.fenvoza.simplephone.messaging;

import android.util.Log;

import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import me.fenvoza.library.core.LibConstants;

/**
 * Holds one connection and one channel per instance. Subclasses extend connect with their
 * own setup.
 */
public abstract class AbstractRabbitConnection {
    private String logTag = "RabbitMQConnection";
    protected Connection connection;
    protected Channel channel = null;
    protected String exchangeType;
    public String host;
    public String exchange;
    protected boolean connected;

    public AbstractRabbitConnection(String host, String exchange, String exchangeType) {
        this.host = host;
        this.exchange = exchange;
        this.exchangeType = exchangeType;
    }

    /**
     * Reports false until a first connect has opened a connection.
     */
    public boolean isConnected() {
        if (connection == null) {
            return false;
        }
        return connection.isOpen();
    }

    // Opens a channel and declares the exchange unless an open channel already exists
    public boolean connect(boolean interactive) {
        Log.d(logTag, "connectToRabbitMQ() super");

        // With an open channel nothing is redone, so repeated calls return true at once.
        if (channel == null || !channel.isOpen()) {
            try {
                if (isConnected()) {
                    channel = connection.createChannel();
                    // interactive is passed as exchangeDeclare's durable flag, so the exchange
                    // survives a broker restart only when it is true; declaring an existing
                    // exchange with a different flag is refused by the broker and connect returns
                    // false.
                    channel.exchangeDeclare(exchange, exchangeType, interactive);
                    channel.addShutdownListener(new ShutdownLogger());
                    Log.d(logTag, "mModel declared");
                } else {
                    ConnectionFactory factory = new ConnectionFactory();
                    factory.setHost(host);
                    factory.setUsername(LibConstants.RABBIT_USERNAME);
                    factory.setPassword(LibConstants.RABBIT_PASSWORD);
                    // Heartbeats every 15 seconds let a silent dead link be detected instead of
                    // leaving the connection hanging.
                    factory.setRequestedHeartbeat(15);
                    // a dropped connection is rebuilt by the next connect, not by the client
                    factory.setAutomaticRecoveryEnabled(false);
                    connection = factory.newConnection();
                    channel = connection.createChannel();
                    channel.exchangeDeclare(exchange, exchangeType, interactive);
                    channel.addShutdownListener(new ShutdownLogger());
                    Log.d(logTag, "mModel declared");
                }
            } catch (Exception e) {
                // Whatever connection or channel was assigned before the failure stays in place;
                // the next call starts again from the checks above.
                Log.e(logTag, "ERROR");
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    private class ShutdownLogger implements ShutdownListener {
        public ShutdownLogger() {
        }

        @Override
        public void shutdownCompleted(ShutdownSignalException cause) {
            // Only logs; the channel or connection is rebuilt only when connect is called again.
            Log.w(logTag, "------------connection shutdown detected------------");
            cause.printStackTrace();
            Log.w(logTag, "----------------------------------------------------");
        }
    }


}
