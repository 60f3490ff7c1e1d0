/*
 * Binds devon.management.server and devon.management.apiKey from Spring configuration through
 * Lombok-generated setters.
 */
package weldedor.management.saga.agent.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

import lombok.Data;

@Data
@ConfigurationProperties(prefix = "devon.management")
public class ManagementAgentProperties {
    private String server;
    private String apiKey;
}
