/*
 * Publishes text messages to the exchange over the channel opened by the inherited connect, which
 * must have succeeded first.
 */
package me.fenvoza.simplephone.messaging;

import com.rabbitmq.client.AMQP;

import java.io.IOException;

public class PublisherConnection extends AbstractRabbitConnection {

    public PublisherConnection(String host, String exchange, String exchangeType) {
        super(host, exchange, exchangeType);
    }

    public void publish(String message, String routingKey) throws IOException {

        AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties.Builder();
        builder.build();
        builder.deliveryMode(2).build();
        builder.priority(0).contentType("application/octet-stream").build();
        // The builder is reused, so props carry delivery mode 2 (persistent), priority 0 and
        // content type text/plain, which overwrites application/octet-stream.
        AMQP.BasicProperties props = builder.contentType("text/plain").build();

        channel.basicPublish(exchange, routingKey, props, message.getBytes());
    }

}
