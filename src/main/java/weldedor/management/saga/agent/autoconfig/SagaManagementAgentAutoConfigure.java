/*
 * Spring configuration that assembles the management agent's beans. It builds one ManagerApiAgent
 * from the configured server, the application name and an API key, then passes that same agent
 * into the message and saga web clients and their event listeners. The saga listener is only
 * registered when a SagaHandler bean exists. Startup fails if the server or the application name
 * is missing.
 */
package weldedor.management.saga.agent.autoconfig;

import weldedor.management.saga.agent.ManagerApiAgent;
import weldedor.management.saga.agent.MessageEventListener;
import weldedor.management.saga.agent.SagaEventListener;
import weldedor.management.saga.agent.api.MessageWebClient;
import weldedor.management.saga.agent.api.SagaWebClient;
import weldedor.management.saga.agent.properties.ManagementAgentProperties;
import weldedor.saga.core.saga.SagaHandler;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

@EnableAsync
@EnableConfigurationProperties({ManagementAgentProperties.class})
@Configuration(proxyBeanMethods = false)
public class SagaManagementAgentAutoConfigure {

    // The #{null} default leaves the field null when the property is absent, which the check in
    // managerApiAgent relies on; an empty value would arrive as "" and pass that check.
    @Value("${spring.application.name:#{null}}")
    private String applicationName;

    @Bean
    public ManagerApiAgent managerApiAgent(ManagementAgentProperties properties) {
        // Throwing here aborts bean creation and therefore context startup, so a missing setting
        // fails fast rather than at the first call.
        if(properties.getServer() == null) {
            throw new RuntimeException("devon.management.server value should be defined in application.properties(or yml)");
        }

        if(applicationName == null) {
            throw new RuntimeException("spring.application.name value should be defined in application.properties(or yml)");
        }

        // The key is stored as returned by getApiKey, null included, since HashMap accepts null
        // values.
        Map<String, String> auth = new HashMap<>();
        auth.put("apiKey", properties.getApiKey());

        return new ManagerApiAgent(properties.getServer(), this.applicationName, auth);
    }

    // This client and the saga client both receive the same singleton ManagerApiAgent instance.
    @Bean
    public MessageWebClient messageWebClient(ManagerApiAgent managerApiAgent) {
        return new MessageWebClient(managerApiAgent);
    }

    @Bean
    public SagaWebClient sagaWebClient(ManagerApiAgent managerApiAgent) {
        return new SagaWebClient(managerApiAgent);
    }

    @Bean
    public MessageEventListener messageEventListener(
            ManagerApiAgent managerApiAgent
            , MessageWebClient messageWebClient) {
        return new MessageEventListener(managerApiAgent, messageWebClient);
    }

    // The condition is checked only against beans already registered when this class is processed,
    // so a SagaHandler defined later may be missed.
    @ConditionalOnBean(SagaHandler.class)
    @Bean
    public SagaEventListener sagaEventListener(
            SagaHandler sagaHandler
            , ManagerApiAgent managerApiAgent
            , SagaWebClient sagaWebClient) {
        return new SagaEventListener(sagaHandler, managerApiAgent, sagaWebClient);
    }
}
