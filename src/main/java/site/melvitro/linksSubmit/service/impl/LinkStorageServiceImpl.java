/*
 * Persists pending submissions through the reactive extension client. Lookups scan every
 * LinkStorage record with a url filter, so when urls are duplicated, fetch and delete touch only
 * the first match. create leaves the record's name to the server.
 */
package site.melvitro.linksSubmit.service.impl;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import reactor.core.publisher.Mono;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import site.melvitro.linksSubmit.scheme.LinkStorage;
import site.melvitro.linksSubmit.service.LinkStorageService;

// 待审核友链存储
@Service
@RequiredArgsConstructor
public class LinkStorageServiceImpl implements LinkStorageService {

    private final ReactiveExtensionClient client;

    @Override
    public Mono<LinkStorage> fetchByUrl(String url) {
        // The comparison is exact and handles null: a null url matches records that have no url.
        // The list is not sorted, so which duplicate comes first is not defined here.
        return client.list(LinkStorage.class, storage -> StringUtils.equals(storage.getUrl(), url), null).next();
    }

    @Override
    public Mono<LinkStorage> create(LinkStorage linkStorage) {
        return Mono.defer(() -> {
            Metadata metadata = new Metadata();
            // Replaces any metadata already on the object; the server builds the name from the
            // linkstorage- prefix.
            metadata.setGenerateName("linkstorage-");
            linkStorage.setMetadata(metadata);
            return client.create(linkStorage);
        });
    }

    @Override
    public Mono<LinkStorage> delete(String url) {
        // Empty when no record matches, so deleting an unknown url completes without error.
        return fetchByUrl(url).flatMap(client::delete);
    }
}
