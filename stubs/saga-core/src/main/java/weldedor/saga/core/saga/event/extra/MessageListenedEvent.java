// Stand-in for the weldedor saga framework's MessageListenedEvent.
package weldedor.saga.core.saga.event.extra;

import weldedor.saga.core.message.model.Message;

import lombok.Value;

@Value
public class MessageListenedEvent {
    Message message;
}
