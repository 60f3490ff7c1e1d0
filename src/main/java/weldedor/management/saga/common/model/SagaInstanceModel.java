/*
 * Lombok data class with a builder flattening one saga instance's state; the saga object and its
 * type are held as strings, so any serialisation must happen before building.
 */
package weldedor.management.saga.common.model;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SagaInstanceModel {
    private String appName;
    private String sagaKey;
    private String sagaEvent;
    private String serviceBeanName;
    private int currentStepIndex;
    private String workflowStatus;
    private List<String> workflowStepStatusList;
    private String sagaObjectRootId;
    private String sagaObjectId;
    private String sagaObjectType;
    private String sagaObject;
}
