/*
 * Stores pending submissions. Fetch and delete both act on the first record whose url is equal to
 * the given one.
 */
package site.melvitro.linksSubmit.service;

import reactor.core.publisher.Mono;
import site.melvitro.linksSubmit.scheme.LinkStorage;

public interface LinkStorageService {

    Mono<LinkStorage> fetchByUrl(String url);

    Mono<LinkStorage> create(LinkStorage linkStorage);

    Mono<LinkStorage> delete(String url);
}
