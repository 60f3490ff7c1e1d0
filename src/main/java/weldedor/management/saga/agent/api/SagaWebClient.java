/*
 * Posts SagaInstanceModel snapshots to the manager's saga info endpoint, using the inherited web
 * client and agent.
 */
package weldedor.management.saga.agent.api;

import weldedor.management.saga.agent.ManagerApiAgent;
import weldedor.management.saga.common.model.SagaInstanceModel;

import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.ClientResponse;

import reactor.core.publisher.Mono;

public class SagaWebClient extends AbstractWebClientProxy {

    public SagaWebClient(ManagerApiAgent apiAgent) {
        super(apiAgent);
    }

    /**
     * Takes exactly one SagaInstanceModel argument; anything else, including zero or two
     * arguments, throws a RuntimeException.
     */
    @Override
    protected Mono<ClientResponse> managerApi(Object... params) {

        if (params.length == 1 && params[0] instanceof SagaInstanceModel) {
            return sendSagaInfoApi((SagaInstanceModel) params[0]);
        } else {
            throw new RuntimeException("Parameter type for sagaWebClient::managerApi should be SagaInstanceModel.");
        }

    }



    private Mono<ClientResponse> sendSagaInfoApi(SagaInstanceModel sagaInfo) {

        // Each request carries the agent's current bearer token and apiKey header, read at build
        // time; the returned Mono is lazy, so posting happens only once it is subscribed.
        return webClient.post().uri("/api/v1/saga/sagaInfo").contentType(MediaType.APPLICATION_JSON)
                .accept(MediaType.APPLICATION_JSON)
                .headers(h -> {
                    h.setBearerAuth(apiAgent.getToken());
                    h.set("apiKey", apiAgent.getApiKey());
                })
                .bodyValue(sagaInfo)
                .exchange();

    }

}
