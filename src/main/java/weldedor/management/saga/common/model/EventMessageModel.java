/*
 * Lombok data class with a builder for one message record, tagged PUB or SUB, whose timestamp is
 * kept as a string.
 */
package weldedor.management.saga.common.model;

import java.util.Map;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class EventMessageModel {

    public enum MessageStatus {
        PUB, SUB
    }

    private String appName;
    private MessageStatus messageStatus;
    private String messageId;
    private Map<String, Object> metaData;
    private String payload;
    private String topic;
    private String timeStamp;
}
