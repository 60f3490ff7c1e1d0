package weldedor.management.saga.agent.api;

import weldedor.management.core.auth.ApiAccessStatus;
import weldedor.management.saga.agent.ManagerApiAgent;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * Base class for calls to the manager. Subclasses build the request, and this class sends it and
 * picks up refreshed tokens. Callers never see the outcome.
 */
public abstract class AbstractWebClientProxy {

    private static final Logger log = LoggerFactory.getLogger(AbstractWebClientProxy.class);

    protected ManagerApiAgent apiAgent;
    protected WebClient webClient;

    public AbstractWebClientProxy(ManagerApiAgent apiAgent) {
        this.apiAgent = apiAgent;
        this.webClient = apiAgent.getWebClient();
    }

    /**
     * Receives the invokeWebClient arguments unchanged. Implementations throw on any other
     * argument shape before a request is built.
     */
    protected abstract Mono<ClientResponse> managerApi(Object... params);

    public void invokeWebClient(Object... params) {

        Mono<ClientResponse> result = managerApi(params);

        result.subscribe(response -> {

            // the body is not read: release it so the connection goes back to the pool
            response.releaseBody().subscribe();

            // take over the new token when the manager reports it was refreshed
            ClientResponse.Headers headers = response.headers();
            List<String> accessStatus = headers.header("apiAccessStatus");
            // Only the first header value is checked. A REFRESHED status must come with an
            // apiToken header, otherwise get(0) throws inside the subscriber.
            if (accessStatus.size() > 0 && accessStatus.get(0).equals(ApiAccessStatus.REFRESHED.name())) {
                apiAgent.setToken(headers.header("apiToken").get(0));
            }

            log.debug("response : " + response);

        }, e -> log.debug("No authorized access", e));

    }


}
