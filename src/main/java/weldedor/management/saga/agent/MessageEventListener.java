/*
 * Turns outbox publish events and inbound listen events into EventMessageModel records tagged PUB
 * or SUB with this application's name, and hands each one to MessageWebClient to post to the
 * manager. Both handlers are asynchronous listeners, so when async execution is enabled the
 * reporting runs off the thread that raised the event.
 */
package weldedor.management.saga.agent;

import com.google.gson.Gson;

import weldedor.management.saga.agent.api.MessageWebClient;
import weldedor.management.saga.common.model.EventMessageModel;
import weldedor.saga.core.message.model.Message;
import weldedor.saga.core.outbox.repository.Invoice;
import weldedor.saga.core.saga.event.extra.MessageListenedEvent;
import weldedor.saga.core.saga.event.extra.MessagePublishedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;

public class MessageEventListener {

    private static final Logger log = LoggerFactory.getLogger(MessageEventListener.class);

    private final ManagerApiAgent apiAgent;
    private MessageWebClient messageWebClient;

    public MessageEventListener(ManagerApiAgent apiAgent, MessageWebClient messageWebClient) {
        this.apiAgent = apiAgent;
        this.messageWebClient = messageWebClient;
    }

    /**
     * Topic and timestamp come from the invoice metadata map and are cast to String, so those
     * entries must be strings or absent; a value of any other type makes the cast throw a
     * ClassCastException.
     */
    @EventListener
    @Async
    public void MessagePublishedEventListener(MessagePublishedEvent event) {

        Invoice invoice = event.getInvoice();

        log.info("MessagePublishedEventListener:" + invoice.toString());

        EventMessageModel eventMessage = EventMessageModel.builder()
                .appName(apiAgent.getApplicationName())
                .messageStatus(EventMessageModel.MessageStatus.PUB)
                .messageId(invoice.getId().toString())
                .metaData(invoice.getMetadata())
                .payload(invoice.getPayload())
                .topic((String) invoice.getMetadata().get("topic"))
                .timeStamp((String) invoice.getMetadata().get("timeStamp")).build();

        messageWebClient.invokeWebClient(eventMessage);


    }

    @EventListener
    @Async
    public void MessagListenedEventListener(MessageListenedEvent event) {

        Message message = event.getMessage();

        log.info("MessagListenedEventListener : " + message.toString());

        String payload = null;
        // The payload is sent as text: a String payload goes through unchanged, and any other
        // object is serialized to JSON with Gson, so a map with key a and value 1 becomes {"a":1}.
        if (message.getPayload().getClass().equals(String.class)) {
            payload = (String) message.getPayload();
        } else {
            payload = new Gson().toJson(message.getPayload());
        }

        // Unlike the published case, the topic comes from the message itself, and only the
        // timestamp is read from metadata.
        EventMessageModel eventMessage = EventMessageModel.builder()
                .appName(apiAgent.getApplicationName())
                .messageStatus(EventMessageModel.MessageStatus.SUB)
                .messageId(message.getMessageId())
                .metaData(message.getMetadata())
                .payload(payload)
                .topic(message.getTopic())
                .timeStamp((String) message.getMetadata().get("timeStamp")).build();

        messageWebClient.invokeWebClient(eventMessage);

    }

}
