// Stand-in for the weldedor saga framework's SagaPendingEvent.
package weldedor.saga.core.saga.event;

import lombok.Value;

@Value
public class SagaPendingEvent {
    String sagaKey;
    String status = "PENDING";
}
