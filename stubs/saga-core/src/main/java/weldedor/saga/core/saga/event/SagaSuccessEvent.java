// Stand-in for the weldedor saga framework's SagaSuccessEvent.
package weldedor.saga.core.saga.event;

import lombok.Value;

@Value
public class SagaSuccessEvent {
    String sagaKey;
    String status = "SUCCESS";
}
