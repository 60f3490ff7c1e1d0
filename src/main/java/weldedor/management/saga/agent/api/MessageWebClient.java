/*
 * Posts EventMessageModel records to the manager's event message endpoint, using the web client
 * and agent inherited from AbstractWebClientProxy.
 */
package weldedor.management.saga.agent.api;

import weldedor.management.saga.agent.ManagerApiAgent;
import weldedor.management.saga.common.model.EventMessageModel;

import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.ClientResponse;

import reactor.core.publisher.Mono;

public class MessageWebClient extends AbstractWebClientProxy {

    public MessageWebClient(ManagerApiAgent apiAgent) {
        super(apiAgent);
    }

    /**
     * Accepts exactly one argument, which must be an EventMessageModel; any other count or type
     * throws instead of sending.
     */
    @Override
    protected Mono<ClientResponse> managerApi(Object... params) {

        if (params.length == 1 && params[0] instanceof EventMessageModel) {
            return sendEventMessageApi((EventMessageModel) params[0]);
        } else {
            throw new RuntimeException("Parameter type for MessageWebClient::managerApi should be EventMessageModel.");
        }

    }

    private Mono<ClientResponse> sendEventMessageApi(EventMessageModel eventMessage) {

        // The bearer token and apiKey header are read from the agent when the request is built,
        // and exchange returns a Mono that sends nothing until it is subscribed.
        return webClient.post().uri("/api/v1/event/message").contentType(MediaType.APPLICATION_JSON)
                .accept(MediaType.APPLICATION_JSON)
                .headers(h -> {
                    h.setBearerAuth(apiAgent.getToken());
                    h.set("apiKey", apiAgent.getApiKey());
                })
                .bodyValue(eventMessage)
                .exchange();

    }

}
