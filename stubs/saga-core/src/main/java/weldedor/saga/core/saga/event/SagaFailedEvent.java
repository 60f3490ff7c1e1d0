// Stand-in for the weldedor saga framework's SagaFailedEvent.
package weldedor.saga.core.saga.event;

import lombok.Value;

@Value
public class SagaFailedEvent {
    String sagaKey;
    String status = "FAILED";
}
