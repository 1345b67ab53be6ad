/*
 * Reads and writes the host's Link and LinkGroup resources. It covers groups for the form, lookup
 * by url, creation from a submission, and listing, updating and deleting every link.
 */
package site.melvitro.linksSubmit.service;

import java.util.List;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import site.melvitro.linksSubmit.entity.LinkGroupVO;
import site.melvitro.linksSubmit.scheme.Link;
import site.melvitro.linksSubmit.scheme.LinkStorage;

public interface LinksService {

    Flux<LinkGroupVO> listGroup();

    Mono<Link> fetchByUrl(String url);

    Mono<Link> create(LinkStorage linkStorage);

    Mono<List<Link>> list();

    Mono<Link> update(Link link);

    Mono<Link> delete(Link link);
}
