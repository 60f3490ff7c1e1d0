// Stand-in for the weldedor saga framework's SagaStartedEvent.
package weldedor.saga.core.saga.event;

import lombok.Value;

@Value
public class SagaStartedEvent {
    String sagaKey;
    String status = "STARTED";
}
