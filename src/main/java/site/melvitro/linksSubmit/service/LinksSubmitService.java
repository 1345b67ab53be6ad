/*
 * Request handlers behind the HTTP routes, plus the scheduled cleanup. Each handler takes the raw
 * ServerRequest and builds its own response, while cleanLinks returns nothing and is called by
 * CleanLinksTask.
 */
package site.melvitro.linksSubmit.service;

import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import reactor.core.publisher.Mono;

public interface LinksSubmitService {

    Mono<ServerResponse> createByAuto(ServerRequest serverRequest);

    Mono<ServerResponse> check(ServerRequest serverRequest);

    Mono<ServerResponse> linkGroups(ServerRequest serverRequest);

    /**
     * Returns void, so the caller does not wait for any asynchronous work it starts; the tests
     * poll for its effects.
     */
    void cleanLinks();

    Mono<ServerResponse> sendEmail(ServerRequest serverRequest);

    Mono<ServerResponse> sendVerifyCode(ServerRequest serverRequest);

    Mono<ServerResponse> captcha(ServerRequest serverRequest);

    Mono<ServerResponse> siteInfo(ServerRequest serverRequest);

    Mono<ServerResponse> linkDetail(ServerRequest serverRequest);
}
