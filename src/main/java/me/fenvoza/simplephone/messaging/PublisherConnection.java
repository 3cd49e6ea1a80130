package me.fenvoza.simplephone.messaging;

public class PublisherConnection extends AbstractRabbitConnection {

    public PublisherConnection(String host, String exchange, String exchangeType) {
        super(host, exchange, exchangeType);
    }

    /**
     * Requires a successful connect first, since channel is null until then. The text is encoded
     * with the platform default charset.
     */
    public void publish(String message, String routingKey) {

        com.c.a.a_2.b_2.a_3 builder = new com.c.a.a_2.b_2.a_3();
        builder.a();
        builder.a(2).a();
        builder.b(0).a("application/octet-stream").a();
        com.c.a.a_2.b_2 props = builder.a("text/plain").a();

        channel.a(exchange, routingKey, props, message.getBytes());
    }

}
