// Stand-in for the weldedor saga framework's MessagePublishedEvent.
package weldedor.saga.core.saga.event.extra;

import weldedor.saga.core.outbox.repository.Invoice;

import lombok.Value;

@Value
public class MessagePublishedEvent {
    Invoice invoice;
}
