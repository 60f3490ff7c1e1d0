// Stand-in for the weldedor saga framework's Message, a message listened from a topic.
package weldedor.saga.core.message.model;

import java.util.Map;

import lombok.Value;

@Value
public class Message {
    String messageId;
    String topic;
    Object payload;
    Map<String, Object> metadata;
}
