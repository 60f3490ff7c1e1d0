/*
 * Reports the lifecycle of saga instances to the manager server. Once the Spring Boot application
 * has started, it triggers the agent's login. Each started, pending, success, failed or complete
 * saga event is then turned into a SagaInstanceModel snapshot and posted through SagaWebClient.
 * Apart from the status, the snapshot is taken from the SagaHandler's current parameter for the
 * saga key at the moment the asynchronous listener runs, not from the event itself.
 */
package weldedor.management.saga.agent;

import com.google.gson.Gson;

import weldedor.management.saga.agent.api.SagaWebClient;
import weldedor.management.saga.common.model.SagaInstanceModel;
import weldedor.saga.core.saga.SagaHandler;
import weldedor.saga.core.saga.SagaInstanceParameter;
import weldedor.saga.core.saga.event.SagaCompleteEvent;
import weldedor.saga.core.saga.event.SagaFailedEvent;
import weldedor.saga.core.saga.event.SagaPendingEvent;
import weldedor.saga.core.saga.event.SagaStartedEvent;
import weldedor.saga.core.saga.event.SagaSuccessEvent;

import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class SagaEventListener {

    private static final Logger log = LoggerFactory.getLogger(SagaEventListener.class);

    private final SagaWebClient sagaWebClient;
    private final SagaHandler sagaHandler;
    private final ManagerApiAgent apiAgent;

    public SagaEventListener(SagaHandler sagaHandler, ManagerApiAgent apiAgent, SagaWebClient sagaWebClient) {
        this.sagaHandler = sagaHandler;
        this.apiAgent = apiAgent;
        this.sagaWebClient = sagaWebClient;
    }

    /**
     * Login is asynchronous, so a saga report posted before the login response arrives may carry
     * no token yet.
     */
    @EventListener
    @Async
    public void startApplicationListener(ApplicationStartedEvent event) throws UnknownHostException {
        apiAgent.connectToManager();
    }

    /**
     * All five lifecycle handlers share this shape and differ only in the event type they listen
     * for; each sends the event's status as text in the sagaEvent field.
     */
    @EventListener
    @Async
    public void startEventListener(SagaStartedEvent event) {
        log.debug("startEventListener called.");
        sagaWebClient.invokeWebClient(extractSagaInstanceModel(event.getSagaKey(), event.getStatus().toString()));
    }

    @EventListener
    @Async
    public void pendingEventListener(SagaPendingEvent event) {
        log.debug("pendingEventListener called.");
        sagaWebClient.invokeWebClient(extractSagaInstanceModel(event.getSagaKey(), event.getStatus().toString()));
    }

    @EventListener
    @Async
    public void successEventListener(SagaSuccessEvent event) {
        log.debug("successEventListener called.");
        sagaWebClient.invokeWebClient(extractSagaInstanceModel(event.getSagaKey(), event.getStatus().toString()));
    }

    @EventListener
    @Async
    public void failedEventListener(SagaFailedEvent event) {
        log.debug("failedEventListener called.");
        sagaWebClient.invokeWebClient(extractSagaInstanceModel(event.getSagaKey(), event.getStatus().toString()));
    }

    @EventListener
    @Async
    public void completeEventListener(SagaCompleteEvent event) {
        log.debug("completeEventListener called.");
        sagaWebClient.invokeWebClient(extractSagaInstanceModel(event.getSagaKey(), event.getStatus().toString()));
    }

    private SagaInstanceModel extractSagaInstanceModel(String sagaKey, String sagaEvent) {

        // Looks up the live parameter for the key; because the handlers run asynchronously, the
        // step index and statuses reflect the saga at lookup time, which can be later than the
        // event.
        SagaInstanceParameter<?> parameter = sagaHandler.getSagaInstanceParameter(sagaKey);

        // The saga object is sent as Gson JSON together with its runtime class name, so the
        // manager gets both the data and its type; the object id is sent as text through toString.
        return SagaInstanceModel.builder()
                .appName(apiAgent.getApplicationName())
                .sagaKey(sagaKey)
                .sagaEvent(sagaEvent)
                .serviceBeanName(parameter.getServiceBeanName())
                .currentStepIndex(parameter.getCurrentStepIndex())
                .workflowStatus(parameter.getWorkflowStatus())
                .workflowStepStatusList(parameter.getWorkflowStepStatusList())
                .sagaObjectRootId(parameter.getSagaObjectRootId())
                .sagaObjectId(parameter.getSagaObjectId().toString())
                .sagaObjectType(parameter.getSagaObject().getClass().getName())
                .sagaObject(new Gson().toJson(parameter.getSagaObject()))
                .build();

    }

}
