/*
 * Consumes messages from a durable queue named by a suffix and hands each one to a listener on the
 * main thread. connect first runs the inherited exchange setup, then declares and binds the queue
 * once and posts a task that starts a background consumer thread. That thread blocks for each
 * delivery, posts it to the main thread and acks it, until a shutdown clears connected and
 * queueName so that the next connect sets everything up again.
 */
package me.fenvoza.simplephone.messaging;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ReceiverConnection extends AbstractRabbitConnection {
    private String logTag = "RabbitMQConnection";
    private String queueSuffix;
    private String queueName;
    private QueueingConsumer consumer;


    public interface MessageListener {
        void onReceiveMessage(byte[] message, WeakReference<Channel> sourceChannel, long tag);
    }

    /**
     * Called on the main thread for every delivery; set it before connect, since posted deliveries
     * call it directly.
     */
    private MessageListener listener;
    /**
     * Both handlers run on the main thread's Looper.
     */
    private Handler receiveHandler = new Handler(Looper.getMainLooper());
    private Handler workHandler = new Handler(Looper.getMainLooper());

    public ReceiverConnection(String host, String exchange, String exchangeType, String queueSuffix) {
        super(host, exchange, exchangeType);
        this.queueSuffix = queueSuffix;
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    // Declares the queue and starts consuming once the channel is ready
    @Override
    public boolean connect(boolean interactive) {

        Log.d(logTag, "connectToRabbitMQ()");

        if (super.connect(interactive)) {
            // queueName marks that setup is done; only a shutdown seen by the consumer clears it,
            // so a later connect then redeclares the queue and restarts consuming.
            if (queueName != null) return true;

            try {
                Map<String, Object> args = new HashMap<String, Object>();
                // The broker drops messages that have waited longer than 60000 ms, one minute.
                args.put("x-message-ttl", 60000);
                // Durable, not exclusive and not auto-deleted, so with suffix "a" the queue
                // "test-a" outlives this connection.
                queueName = channel.queueDeclare("test-" + queueSuffix, true, false, false, args).getQueue();

                consumer = new QueueingConsumer(channel);
                // With autoAck false each delivery stays unacknowledged until the consumer thread
                // calls basicAck.
                channel.basicConsume(queueName, false, consumer);
                Log.d(logTag, "mModel basicConsume");
            } catch (IOException e1) {
                e1.printStackTrace();
                return false;
            }
            // A fanout exchange ignores routing keys, so one empty-key binding receives
            // everything; other exchange types need addBinding calls with real keys.
            if ("fanout".equals(exchangeType)) addBinding("");
            connected = true;
            // startConsumer spawns its own thread, so posting to the main looper only defers when
            // that thread starts.
            workHandler.post(consumeRunnable);

        } else {
            return false;
        }
        return true;
    }

    /**
     * Needs channel and queueName from connect; any error is printed and swallowed, leaving the
     * binding absent.
     */
    public void addBinding(String key) {

        try {
            if (channel == null) Log.w(logTag, "mModel NULL in addbinding");
            channel.queueBind(queueName, exchange, key);
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e2) {
            e2.printStackTrace();
        } catch (AlreadyClosedException e) {
            e.printStackTrace();
        }
    }

    private void startConsumer() {

        new Thread() {
            public void run() {
                // The loop ends only after a shutdown clears connected; an interrupt is printed
                // and the loop keeps waiting.
                while (connected) {
                    try {
                        QueueingConsumer.Delivery delivery = consumer.nextDelivery();
                        final byte[] message = delivery.getBody();

                        final long deliveryTag = delivery.getEnvelope().getDeliveryTag();

                        // The weak reference lets the listener reach the channel without keeping
                        // it alive.
                        final WeakReference<Channel> sourceChannel = new WeakReference<Channel>(channel);
                        // Each delivery is handed on with its own values on receiveHandler's
                        // thread. The message is acknowledged right after posting, not after the
                        // listener has run.
                        receiveHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onReceiveMessage(message, sourceChannel, deliveryTag);
                            }
                        });
                        try {
                            channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false); //Acknowledge message
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ShutdownSignalException shutdown) {
                        shutdown.printStackTrace();
                        connected = false;
                        queueName = null;
                    }
                }
            }
        }.start();
    }

    final Runnable consumeRunnable = new Runnable() {
        @Override
        public void run() {
            startConsumer();
        }
    };

}
