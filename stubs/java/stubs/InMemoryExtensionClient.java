package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import org.springframework.data.domain.Sort;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import run.halo.app.extension.Extension;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.JsonExtension;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.MetadataOperator;
import run.halo.app.extension.PageRequest;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.Unstructured;
import run.halo.app.extension.Watcher;
import run.halo.app.extension.index.IndexedQueryEngine;

/**
 * Stand-in for Halo's ReactiveExtensionClient: keeps extensions in memory as JSON, by kind and name,
 * and hands out copies, as Halo's store does. Only the calls this plugin makes are served.
 */
public class InMemoryExtensionClient implements ReactiveExtensionClient {

    private final ObjectMapper mapper = Jackson2ObjectMapperBuilder.json().build();
    private final Map<String, Map<String, ObjectNode>> store = new ConcurrentHashMap<>();

    // What Halo's links plugin holds: a JSON array of extensions
    void seed(Path file) throws IOException {
        for (JsonNode node : mapper.readTree(file.toFile())) {
            put(node.get("kind").asText(), (ObjectNode) node);
        }
    }

    private void put(String kind, ObjectNode node) {
        store.computeIfAbsent(kind, k -> new ConcurrentHashMap<>()).put(node.at("/metadata/name").asText(), node);
    }

    private Map<String, ObjectNode> ofKind(Class<?> type) {
        return store.getOrDefault(Scheme.getGvkFromType(type.asSubclass(Extension.class)).kind(), Map.of());
    }

    @Override
    public <E extends Extension> Flux<E> list(Class<E> type, Predicate<E> predicate, Comparator<E> comparator) {
        return Flux.defer(() -> {
            Stream<E> items = ofKind(type).values().stream().map(node -> mapper.convertValue(node, type))
                    .filter(predicate == null ? item -> true : predicate);
            return Flux.fromStream(comparator == null ? items : items.sorted(comparator));
        });
    }

    @Override
    public <E extends Extension> Mono<E> fetch(Class<E> type, String name) {
        return Mono.defer(() -> Mono.justOrEmpty(ofKind(type).get(name)).map(node -> mapper.convertValue(node, type)));
    }

    @Override
    public <E extends Extension> Mono<E> get(Class<E> type, String name) {
        return fetch(type, name).switchIfEmpty(Mono.error(new IllegalArgumentException("Not found: " + name)));
    }

    @Override
    public <E extends Extension> Mono<E> create(E extension) {
        return Mono.fromSupplier(() -> {
            MetadataOperator metadata = extension.getMetadata();
            if (metadata.getName() == null) {
                metadata.setName(metadata.getGenerateName() + UUID.randomUUID().toString().substring(0, 8));
            }
            metadata.setVersion(0L);
            metadata.setCreationTimestamp(Instant.now());
            return save(extension);
        });
    }

    @Override
    public <E extends Extension> Mono<E> update(E extension) {
        // The incoming version is overwritten with the stored one plus 1, so a stale copy is saved
        // here, unlike Halo, which rejects an update whose version does not match the stored one.
        return get(extensionType(extension), extension.getMetadata().getName())
                .map(old -> {
                    extension.getMetadata().setVersion(old.getMetadata().getVersion() + 1);
                    return save(extension);
                });
    }

    @Override
    public <E extends Extension> Mono<E> delete(E extension) {
        return Mono.fromSupplier(() -> {
            ofKind(extension.getClass()).remove(extension.getMetadata().getName());
            return extension;
        });
    }

    @SuppressWarnings("unchecked")
    private <E extends Extension> Class<E> extensionType(E extension) {
        return (Class<E>) extension.getClass();
    }

    private <E extends Extension> E save(E extension) {
        ObjectNode node = mapper.valueToTree(extension);
        put(Scheme.getGvkFromType(extension.getClass()).kind(), node);
        return mapper.convertValue(node, extensionType(extension));
    }

    @Override
    public <E extends Extension> Mono<ListResult<E>> list(Class<E> type, Predicate<E> predicate,
            Comparator<E> comparator, int page, int size) {
        // This paged list and every call below it throw in this stub, whereas Halo's client serves
        // them all, so plugin code that reaches one fails here.
        throw new UnsupportedOperationException();
    }

    @Override
    public <E extends Extension> Flux<E> listAll(Class<E> type, ListOptions options, Sort sort) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <E extends Extension> Mono<ListResult<E>> listBy(Class<E> type, ListOptions options, PageRequest page) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Unstructured> fetch(GroupVersionKind gvk, String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<JsonExtension> getJsonExtension(GroupVersionKind gvk, String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IndexedQueryEngine indexedQueryEngine() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void watch(Watcher watcher) {
        throw new UnsupportedOperationException();
    }
}
