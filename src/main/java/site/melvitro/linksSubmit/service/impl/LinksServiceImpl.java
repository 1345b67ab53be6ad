/*
 * Adapts the host's Link resources to this plugin. listGroup turns groups into form options in
 * priority order, and create converts a submission into a Link. fetchByUrl, list, update and
 * delete hand off directly to the reactive extension client. Each write is wrapped in Mono.defer,
 * so the object is built or sent only on subscription.
 */
package site.melvitro.linksSubmit.service.impl;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import site.melvitro.linksSubmit.entity.LinkGroupVO;
import site.melvitro.linksSubmit.scheme.Link;
import site.melvitro.linksSubmit.scheme.LinkGroup;
import site.melvitro.linksSubmit.scheme.LinkStorage;
import site.melvitro.linksSubmit.service.LinksService;

// 友链服务：读写 Halo 链接插件的 Link 与 LinkGroup
@Service
@RequiredArgsConstructor
public class LinksServiceImpl implements LinksService {

    private final ReactiveExtensionClient client;

    @Override
    public Flux<LinkGroupVO> listGroup() {
        return client.list(LinkGroup.class, null,
                        Comparator.comparing(group -> group.getSpec().getPriority(),
                                Comparator.nullsLast(Comparator.naturalOrder())))
                .map(group -> new LinkGroupVO(group.getMetadata().getName(),
                        group.getSpec().getDisplayName(), false));
    }

    @Override
    public Mono<Link> fetchByUrl(String url) {
        // Scans all links in no defined order and returns the first one with an equal url,
        // matching nulls the same way as the storage lookup.
        return client.list(Link.class, link -> StringUtils.equals(link.getSpec().getUrl(), url), null).next();
    }

    @Override
    public Mono<Link> create(LinkStorage linkStorage) {
        return Mono.defer(() -> {
            Link link = new Link();
            Metadata metadata = new Metadata();
            metadata.setGenerateName("link-");
            // LinkSpec has no field for the page url, so it is stored as a linkPageUrl annotation.
            // The annotation map is created only when there is a value.
            if (StringUtils.isNotEmpty(linkStorage.getLinkPageUrl())) {
                metadata.setAnnotations(new HashMap<>());
                metadata.getAnnotations().put("linkPageUrl", linkStorage.getLinkPageUrl());
            }
            link.setMetadata(metadata);
            Link.LinkSpec spec = new Link.LinkSpec();
            spec.setUrl(linkStorage.getUrl());
            spec.setDisplayName(linkStorage.getDisplayName());
            spec.setLogo(linkStorage.getLogo());
            spec.setDescription(linkStorage.getDescription());
            spec.setGroupName(linkStorage.getGroupName());
            // Every new link gets priority 0, whatever the submission contains.
            spec.setPriority(0);
            link.setSpec(spec);
            return client.create(link);
        });
    }

    @Override
    public Mono<List<Link>> list() {
        return client.list(Link.class, null, null).collectList();
    }

    @Override
    public Mono<Link> update(Link link) {
        // The link should be the one read through the client, because the update targets the
        // resource named in its metadata.
        return Mono.defer(() -> client.update(link));
    }

    @Override
    public Mono<Link> delete(Link link) {
        return Mono.defer(() -> client.delete(link));
    }
}
