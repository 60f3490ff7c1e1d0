package weldedor.management.saga.agent;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;

import weldedor.management.saga.agent.api.MessageWebClient;
import weldedor.management.saga.agent.api.SagaWebClient;
import weldedor.management.saga.agent.autoconfig.SagaManagementAgentAutoConfigure;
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

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.boot.test.context.assertj.AssertableApplicationContext;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class SagaManagementAgentTest {

    private final MockWebServer manager = new MockWebServer();

    /**
     * Has only the api key, so startup must fail for the missing server or application name.
     */
    private final ApplicationContextRunner bare = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(SagaManagementAgentAutoConfigure.class))
            .withPropertyValues("devon.management.api-key=key-1");

    /**
     * Complete except for a SagaHandler bean. Without one the context starts, but no
     * SagaEventListener exists.
     */
    private final ApplicationContextRunner host = bare.withPropertyValues("spring.application.name=orders",
            "devon.management.server=http://localhost:" + manager.getPort());

    /**
     * Registers "saga-1" so that saga event reports can be filled from this parameter.
     */
    private final ApplicationContextRunner sagaHost = host.withBean(SagaHandler.class, () -> {
        SagaHandler handler = new SagaHandler();
        handler.putSagaInstanceParameter("saga-1", new SagaInstanceParameter<>("orderService", 1, "RUNNING",
                List.of("DONE", "RUNNING"), "root-1", 42L, Map.of("item", "book")));
        return handler;
    });

    /**
     * Each test instance gets its own MockWebServer and port, so it is shut down after every test.
     */
    @AfterEach
    void stopManager() throws Exception {
        manager.shutdown();
    }

    @Test
    void configuresItselfOrRefusesToStart() {
        sagaHost.run(context -> {
            assertThat(context).hasSingleBean(MessageWebClient.class).hasSingleBean(SagaWebClient.class)
                    .hasSingleBean(MessageEventListener.class).hasSingleBean(SagaEventListener.class);
            ManagerApiAgent agent = context.getBean(ManagerApiAgent.class);
            assertThat(agent.getApplicationName()).isEqualTo("orders");
            assertThat(agent.getApiKey()).isEqualTo("key-1");
        });
        host.run(context -> assertThat(context).hasNotFailed().doesNotHaveBean(SagaEventListener.class));
        bare.withPropertyValues("spring.application.name=orders").run(context -> assertThat(context).getFailure()
                .getRootCause().hasMessageStartingWith("devon.management.server value should be defined"));
        bare.withPropertyValues("devon.management.server=http://localhost").run(context -> assertThat(context).getFailure()
                .getRootCause().hasMessageStartingWith("spring.application.name value should be defined"));
    }

    @Test
    void logsInWhenHostHasStarted() {
        manager.enqueue(json("{\"accessStatus\":\"SUCCESS\",\"token\":\"tok-1\"}"));
        sagaHost.run(context -> {
            // The context runner never fires ApplicationStartedEvent, so it is published here to
            // trigger the login.
            started(context);
            RecordedRequest login = take();
            assertThat(login.getPath()).isEqualTo("/api/v1/auth/api");
            assertThat(body(login)).containsEntry("apiKey", "key-1");
            // The token is stored asynchronously after the response, so it is polled.
            await(() -> "tok-1".equals(context.getBean(ManagerApiAgent.class).getToken()));
        });
    }

    @Test
    void refusedOrUnreachableLoginKeepsNoToken(CapturedOutput output) {
        manager.enqueue(json("{\"accessStatus\":\"DENIED\"}"));
        sagaHost.run(context -> {
            started(context);
            await(() -> output.getOut().contains("[DENIED] No authorized access"));
            // With the server gone, the second login cannot connect. Only the error is logged and
            // the token stays null.
            manager.shutdown();
            started(context);
            await(() -> output.getOut().contains("error message : "));
            assertThat(context.getBean(ManagerApiAgent.class).getToken()).isNull();
        });
    }

    @Test
    void reportsEachSagaEvent() {
        sagaHost.run(context -> {
            context.getBean(ManagerApiAgent.class).setToken("tok-1");
            for (Object event : List.of(new SagaStartedEvent("saga-1"), new SagaPendingEvent("saga-1"),
                    new SagaSuccessEvent("saga-1"), new SagaFailedEvent("saga-1"), new SagaCompleteEvent("saga-1"))) {
                // Queues one empty 200 answer per report before the event that causes it.
                manager.enqueue(new MockResponse());
                context.publishEvent(event);
            }
            // Reports may arrive in any order, so their sagaEvent values are collected in a set.
            Set<Object> sagaEvents = new HashSet<>();
            for (int i = 0; i < 5; i++) {
                RecordedRequest report = take();
                assertThat(report.getPath()).isEqualTo("/api/v1/saga/sagaInfo");
                assertThat(report.getHeader("Authorization")).isEqualTo("Bearer tok-1");
                assertThat(report.getHeader("apiKey")).isEqualTo("key-1");
                Map<String, Object> sagaInfo = body(report);
                assertThat(sagaInfo).containsEntry("appName", "orders").containsEntry("sagaKey", "saga-1")
                        .containsEntry("serviceBeanName", "orderService").containsEntry("sagaObjectId", "42")
                        .containsEntry("sagaObject", "{\"item\":\"book\"}");
                sagaEvents.add(sagaInfo.get("sagaEvent"));
            }
            assertThat(sagaEvents).containsExactlyInAnyOrder("STARTED", "PENDING", "SUCCESS", "FAILED", "COMPLETE");
        });
    }

    @Test
    void reportsPublishedMessage() {
        manager.enqueue(new MockResponse());
        host.run(context -> {
            // The messageId comes from the Invoice id 7; topic and timeStamp come from the
            // metadata.
            context.publishEvent(new MessagePublishedEvent(new Invoice(7L, "text", Map.of("topic", "t", "timeStamp", "0"))));
            RecordedRequest report = take();
            assertThat(report.getPath()).isEqualTo("/api/v1/event/message");
            assertThat(body(report)).containsEntry("messageStatus", "PUB").containsEntry("messageId", "7")
                    .containsEntry("topic", "t").containsEntry("timeStamp", "0");
        });
    }

    @Test
    void reportsListenedMessageWithJsonPayload() {
        manager.enqueue(new MockResponse());
        host.run(context -> {
            // A non-string payload is reported as JSON text: Map.of("id", 1) becomes {"id":1}.
            context.publishEvent(new MessageListenedEvent(new Message("m-1", "t", Map.of("id", 1), Map.of())));
            RecordedRequest report = take();
            assertThat(report.getPath()).isEqualTo("/api/v1/event/message");
            assertThat(body(report)).containsEntry("messageStatus", "SUB").containsEntry("messageId", "m-1")
                    .containsEntry("topic", "t").containsEntry("payload", "{\"id\":1}");
        });
    }

    @Test
    void takesOverRefreshedToken() {
        // The body trickles at 1 byte per 10 ms while the refresh headers arrive first. The token
        // must be taken from the headers, and a sequence number of 1 below shows the connection
        // was released and reused.
        manager.enqueue(json("{}").throttleBody(1, 10, TimeUnit.MILLISECONDS).addHeader("apiAccessStatus", "REFRESHED").addHeader("apiToken", "tok-2"));
        manager.enqueue(new MockResponse());
        host.run(context -> {
            context.getBean(ManagerApiAgent.class).setToken("tok-1");
            MessageListenedEvent event = new MessageListenedEvent(new Message("m-1", "t", "text", Map.of()));
            context.publishEvent(event);
            assertThat(take().getHeader("Authorization")).isEqualTo("Bearer tok-1");
            await(() -> "tok-2".equals(context.getBean(ManagerApiAgent.class).getToken()));
            Thread.sleep(200); // the throttled body has arrived by now
            context.publishEvent(event);
            RecordedRequest second = take();
            assertThat(second.getHeader("Authorization")).isEqualTo("Bearer tok-2");
            assertThat(second.getSequenceNumber()).as("connection released and reused").isEqualTo(1);
        });
    }

    @Test
    void connectWebClientAnswersLoginAsText() {
        manager.enqueue(json("{\"accessStatus\":\"SUCCESS\",\"token\":\"tok-1\"}"));
        // connectWebClient yields the raw login body as a String, without parsing it.
        host.run(context -> assertThat(context.getBean(ManagerApiAgent.class).connectWebClient().block())
                .isEqualTo("{\"accessStatus\":\"SUCCESS\",\"token\":\"tok-1\"}"));
    }

    @Test
    void refusesWrongModelOrMissingAuth() {
        host.run(context -> {
            // A model of the wrong type ("x") must be refused with a RuntimeException.
            assertThrows(RuntimeException.class, () -> context.getBean(SagaWebClient.class).invokeWebClient("x"));
            assertThrows(RuntimeException.class, () -> context.getBean(MessageWebClient.class).invokeWebClient("x"));
        });
        // A null api key makes connectToManager throw.
        assertThrows(RuntimeException.class, () -> new ManagerApiAgent("http://localhost", "orders", null).connectToManager());
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    private static void started(AssertableApplicationContext context) {
        context.publishEvent(new ApplicationStartedEvent(new SpringApplication(), new String[0], context, Duration.ZERO));
    }

    /**
     * Returns null after 5 s without a request, so a missing request fails on first use.
     */
    private RecordedRequest take() throws InterruptedException {
        return manager.takeRequest(5, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(RecordedRequest request) {
        // Gson fills the map with Strings, Doubles and Maps, so a number such as currentStepIndex
        // 1 would read back as 1.0.
        return new Gson().fromJson(request.getBody().readUtf8(), Map.class);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 × 50 ms = 5 s. The final check turns a timeout into an assertion
        // failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertThat(done.getAsBoolean()).isTrue();
    }
}
