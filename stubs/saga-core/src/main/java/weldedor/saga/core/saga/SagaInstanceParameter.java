// Stand-in for the weldedor saga framework's SagaInstanceParameter, the state of one saga instance.
package weldedor.saga.core.saga;

import java.util.List;

import lombok.Value;

@Value
public class SagaInstanceParameter<T> {
    String serviceBeanName;
    int currentStepIndex;
    String workflowStatus;
    List<String> workflowStepStatusList;
    String sagaObjectRootId;
    Object sagaObjectId;
    T sagaObject;
}
