/*
 * Lombok-generated getters and setters pair an access status with a token.
 */
package weldedor.management.core.auth.model;

import weldedor.management.core.auth.ApiAccessStatus;

import lombok.Data;

@Data
public class ApiAccess {
    private ApiAccessStatus accessStatus;
    private String token;
}
