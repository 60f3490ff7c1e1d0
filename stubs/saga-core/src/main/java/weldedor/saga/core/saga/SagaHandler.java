// Stand-in for the weldedor saga framework's SagaHandler: holds a SagaInstanceParameter per saga key.
package weldedor.saga.core.saga;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SagaHandler {

    private final Map<String, SagaInstanceParameter<?>> parameters = new ConcurrentHashMap<>();

    public void putSagaInstanceParameter(String sagaKey, SagaInstanceParameter<?> parameter) {
        parameters.put(sagaKey, parameter);
    }

    public SagaInstanceParameter<?> getSagaInstanceParameter(String sagaKey) {
        return parameters.get(sagaKey);
    }
}
