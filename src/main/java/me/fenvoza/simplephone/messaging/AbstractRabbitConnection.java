package me.fenvoza.simplephone.messaging;

import android.util.Log;

import com.c.a.ao;
import com.c.a.aq;
import com.c.a.n;
import com.c.a.q;
import com.c.a.r;

/**
 * Holds one connection factory and one channel per instance. Subclasses extend connect with their
 * own setup.
 */
public abstract class AbstractRabbitConnection {
    private String logTag = "RabbitMQConnection";
    protected q factory;
    protected n channel = null;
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
     * Reports false until a first connect has built a factory.
     */
    public boolean isConnected() {
        if (factory == null) {
            return false;
        }
        return factory.c();
    }

    // Opens a channel and declares the exchange unless an open channel already exists
    public boolean connect(boolean interactive) {
        Log.d(logTag, "connectToRabbitMQ() super");

        if (channel == null || !channel.c()) {
            try {
                // When the existing connection is still up, only a new channel is opened.
                // Otherwise a new factory is built for host.
                if (isConnected()) {
                    channel = factory.a();
                    channel.a(exchange, exchangeType, interactive);
                    channel.a(new ShutdownLogger());
                    Log.d(logTag, "mModel declared");
                } else {
                    r driver = new r();
                    driver.a(host);
                    driver.b("test");
                    driver.c("testPass");
                    driver.a(15);
                    factory = driver.h();
                    channel = factory.a();
                    channel.a(exchange, exchangeType, interactive);
                    channel.a(new ShutdownLogger());
                    Log.d(logTag, "mModel declared");
                }
            } catch (Exception e) {
                Log.e(logTag, "ERROR");
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Only logs. It changes neither connected nor channel, so an open receiver loop is not stopped
     * by this.
     */
    private class ShutdownLogger implements ao {
        public ShutdownLogger() {
        }

        @Override
        public void a(aq cause) {
            Log.w(logTag, "------------connection shutdown detected------------");
            cause.printStackTrace();
            Log.w(logTag, "----------------------------------------------------");
        }
    }


}
