// Stand-in for the weldedor saga framework's Invoice, a message in the outbox.
package weldedor.saga.core.outbox.repository;

import java.util.Map;

import lombok.Value;

@Value
public class Invoice {
    Long id;
    String payload;
    Map<String, Object> metadata;
}
