/*
 * Starts a Spring Boot app whose SagaHandler bean holds two saga instances, order-1 running at
 * step 1 and order-2 failed at step 0. Its CommandLineRunner publishes their lifecycle events,
 * then one published and one listened message event, through Spring's ApplicationEventPublisher.
 * The runner first polls ManagerApiAgent for a token and spaces the events apart; once it returns,
 * main closes the context and exits.
 */
package weldedor.example;

import weldedor.management.saga.agent.ManagerApiAgent;
import weldedor.saga.core.message.model.Message;
import weldedor.saga.core.outbox.repository.Invoice;
import weldedor.saga.core.saga.SagaHandler;
import weldedor.saga.core.saga.SagaInstanceParameter;
import weldedor.saga.core.saga.event.SagaCompleteEvent;
import weldedor.saga.core.saga.event.SagaFailedEvent;
import weldedor.saga.core.saga.event.SagaPendingEvent;
import weldedor.saga.core.saga.event.SagaStartedEvent;
import weldedor.saga.core.saga.event.SagaSuccessEvent;
import weldedor.saga.core.saga.event.extra.MessageListenedEvent;
import weldedor.saga.core.saga.event.extra.MessagePublishedEvent;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;

/** A host application of the agent: runs two sagas' events and two messages past it, then exits. */
@SpringBootApplication
public class ExampleHost {

    public static void main(String[] args) {
        // run returns only after the CommandLineRunners have run, so exiting here ends the process
        // right after the last event.
        System.exit(SpringApplication.exit(SpringApplication.run(ExampleHost.class, args)));
    }

    @Bean
    public SagaHandler sagaHandler() {
        SagaHandler sagaHandler = new SagaHandler();
        // Keyed by the same saga key the events below carry; the arguments are bean name, step
        // index, status, per-step statuses, root id, object id and object.
        sagaHandler.putSagaInstanceParameter("order-1", new SagaInstanceParameter<>("orderService", 1, "RUNNING",
                List.of("DONE", "RUNNING"), "order-1", 1L, Map.of("item", "book", "quantity", 2)));
        sagaHandler.putSagaInstanceParameter("order-2", new SagaInstanceParameter<>("orderService", 0, "FAILED",
                List.of("FAILED"), "order-2", 2L, Map.of("item", "pen", "quantity", 1)));
        return sagaHandler;
    }

    @Bean
    public CommandLineRunner runSagas(ApplicationEventPublisher publisher, ManagerApiAgent apiAgent) {
        return args -> {
            // Polls up to 50 times at 100 ms, about 5 s, for the agent's token; if none arrives,
            // the events are published anyway.
            for (int i = 0; i < 50 && apiAgent.getToken() == null; i++) {
                Thread.sleep(100);
            }
            // One metadata map and one timestamp, shared by both message events.
            Map<String, Object> metadata = Map.of("topic", "order-created", "timeStamp", Instant.now().toString());
            List<Object> events = List.of(new SagaStartedEvent("order-1"), new SagaPendingEvent("order-1"),
                    new SagaSuccessEvent("order-1"), new SagaCompleteEvent("order-1"),
                    new SagaStartedEvent("order-2"), new SagaFailedEvent("order-2"),
                    new MessagePublishedEvent(new Invoice(1L, "{\"orderId\":\"order-1\"}", metadata)),
                    new MessageListenedEvent(new Message("message-1", "order-created", Map.of("orderId", "order-1"), metadata)));
            for (Object event : events) {
                publisher.publishEvent(event);
                // Sleeps after every event, so the 8 events take about 8 × 300 ms = 2.4 s.
                Thread.sleep(300);
            }
        };
    }
}
