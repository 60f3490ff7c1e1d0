/*
 * Holds the link to a manager server: a WebClient bound to the given base URL, the application
 * name, and the auth map posted to the manager's auth endpoint to get a token. connectToManager
 * stores the token asynchronously, and the message and saga web clients read it, together with the
 * apiKey entry, each time they build a request.
 */
package weldedor.management.saga.agent;

import weldedor.management.core.auth.ApiAccessStatus;
import weldedor.management.core.auth.model.ApiAccess;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

public class ManagerApiAgent {

    private static final Logger log = LoggerFactory.getLogger(ManagerApiAgent.class);

    private String managerServerUrl;
    private final String applicationName;
    private final WebClient webClient;
    private String token;
    /**
     * Sent as the JSON body of the login request; getApiKey reads its "apiKey" entry.
     */
    private Map<String, String> auth;
    private boolean managerConnected = false;

    public ManagerApiAgent(String managerServerUrl, String applicationName, Map<String, String> auth) {
        this.webClient = WebClient.create(managerServerUrl);
        this.applicationName = applicationName;
        this.auth = auth;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public WebClient getWebClient() {
        return webClient;
    }

    public void connectToManager() {

        // A null auth map fails at once rather than being posted.
        if (auth == null) {
            throw new RuntimeException("Please set apiKey for manager connection.");
        }

        // A token that is already present, from setToken or an earlier successful login, skips the
        // login call entirely.
        if (token == null) {

            Mono<ApiAccess> result = webClient.post().uri("/api/v1/auth/api")
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(auth)
                    .accept(MediaType.APPLICATION_JSON).retrieve().bodyToMono(ApiAccess.class);

            // subscribe starts the request and returns at once; the token and connection flag are
            // set later in the callback, so a caller that reads the token right after this method
            // may still see null.
            result.subscribe(response -> {
                log.debug("response : " + response);

                if (response == null) {
                    log.error("No authorized access");
                } else if (response.getAccessStatus() == ApiAccessStatus.SUCCESS) {
                    this.token = response.getToken();
                    managerConnected = true;
                } else {
                    log.error("[" + response.getAccessStatus().name() + "] No authorized access");
                    managerConnected = false;
                }
            }, e -> {

                log.error("error message : " + e.getMessage());
                managerConnected = false;

            });
        }
    }

    public String getApiKey() {
        return auth.get("apiKey");
    }

    /**
     * Sends the same login request but returns the raw response body unparsed and stores no token;
     * nothing is sent until the caller subscribes.
     */
    public Mono<String> connectWebClient() {
        return webClient.post().uri("/api/v1/auth/api")
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(auth)
                .accept(MediaType.APPLICATION_JSON).retrieve().bodyToMono(String.class);
    }


    public String getApplicationName() {
        return applicationName;
    }


}
