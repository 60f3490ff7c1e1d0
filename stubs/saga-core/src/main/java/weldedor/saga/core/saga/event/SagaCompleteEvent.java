// Stand-in for the weldedor saga framework's SagaCompleteEvent.
package weldedor.saga.core.saga.event;

import lombok.Value;

@Value
public class SagaCompleteEvent {
    String sagaKey;
    String status = "COMPLETE";
}
