package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.pf4j.RuntimeMode;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.thymeleaf.context.Context;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.dialect.AbstractProcessorDialect;
import org.thymeleaf.model.IModel;
import org.thymeleaf.model.IProcessableElementTag;
import org.thymeleaf.processor.IProcessor;
import org.thymeleaf.processor.element.AbstractElementTagProcessor;
import org.thymeleaf.processor.element.IElementTagStructureHandler;
import org.thymeleaf.spring6.SpringTemplateEngine;
import org.thymeleaf.templatemode.TemplateMode;
import org.yaml.snakeyaml.Yaml;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexSpecs;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginConfigUpdatedEvent;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.theme.dialect.TemplateFooterProcessor;

/**
 * Stand-in for Halo, the host that loads this plugin (Halo is served by no registry). It builds the
 * plugin's Spring context as Halo does, over Halo's shared beans, each a small stand-in: the
 * extension client (InMemoryExtensionClient, seeded from stubs/seed.json with what Halo's links
 * plugin holds), the scheme manager, the external URL and, in the plugin's own context, its
 * PluginContext and a setting fetcher over the config map in stubs/config.json. Then it starts the
 * plugin and serves on localhost its CustomEndpoints under /apis/{group}/{version}, its ReverseProxy's
 * static folders and a plain theme page (stubs/index.html) with its footer. The config's Chinaz
 * and licence addresses point at StandInServices. Run: see the README.
 */
public class HaloStandIn implements AutoCloseable {

    private static final String PLUGIN_PACKAGE = "site.melvitro.linksSubmit";

    public final InMemoryExtensionClient client = new InMemoryExtensionClient();
    public final List<Scheme> schemes = new CopyOnWriteArrayList<>();
    public final AnnotationConfigApplicationContext plugin = new AnnotationConfigApplicationContext();
    private final ObjectMapper mapper = Jackson2ObjectMapperBuilder.json().build();
    private final StandInServices services = new StandInServices();
    private final ObjectNode configMap;
    private final DisposableServer server;

    public static void main(String[] args) throws IOException {
        HaloStandIn halo = new HaloStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Halo stand-in serving at " + halo.baseUrl());
        halo.server.onDispose().block();
    }

    public HaloStandIn(int port) throws IOException {
        configMap = (ObjectNode) mapper.readTree(Path.of("stubs/config.json").toFile());
        ((ObjectNode) configMap.get("basic")).put("chinazApi", services.url("/chinaz"))
                .put("licenseApi", services.url("/license"));
        client.seed(Path.of("stubs/seed.json"));
        Map<String, Object> manifest = yaml("plugin.yaml");
        Map<?, ?> spec = (Map<?, ?>) manifest.get("spec");
        String name = (String) ((Map<?, ?>) manifest.get("metadata")).get("name");

        GenericApplicationContext shared = new GenericApplicationContext();
        shared.registerBean(ReactiveExtensionClient.class, () -> client);
        shared.registerBean(SchemeManager.class, SchemeStandIn::new);
        shared.registerBean(ExternalUrlSupplier.class, ExternalUrlStandIn::new);
        shared.refresh();
        plugin.setParent(shared);
        plugin.registerBean(PluginContext.class, () -> PluginContext.builder().name(name)
                .version(String.valueOf(spec.get("version"))).configMapName((String) spec.get("configMapName"))
                .runtimeMode(RuntimeMode.DEVELOPMENT).build());
        plugin.registerBean(ReactiveSettingFetcher.class, SettingFetcherStandIn::new);
        plugin.scan(PLUGIN_PACKAGE);
        plugin.refresh();
        plugin.getBean(BasePlugin.class).start();

        RouterFunction<ServerResponse> routes = RouterFunctions.route(RequestPredicates.GET("/"),
                request -> ServerResponse.ok().contentType(MediaType.TEXT_HTML).body(themePage(), String.class));
        for (Map<?, ?> rule : (List<Map<?, ?>>) yaml("extensions/reverseproxy.yaml").get("rules")) {
            String directory = (String) ((Map<?, ?>) rule.get("file")).get("directory");
            routes = routes.and(RouterFunctions.resources("/plugins/" + name + "/assets" + rule.get("path"),
                    new ClassPathResource(directory + "/")));
        }
        for (CustomEndpoint endpoint : plugin.getBeansOfType(CustomEndpoint.class).values()) {
            routes = routes.and(RouterFunctions.nest(RequestPredicates.path("/apis/" + endpoint.groupVersion()),
                    endpoint.endpoint()));
        }
        server = HttpServer.create().host("127.0.0.1").port(port)
                .handle(new ReactorHttpHandlerAdapter(RouterFunctions.toHttpHandler(routes))).bindNow();
    }

    public String baseUrl() {
        return "http://localhost:" + server.port();
    }

    // As when an administrator saves the plugin's settings: the config map changes and the plugin is told
    public void updateConfig(String group, String field, JsonNode value) {
        Map<String, JsonNode> old = values();
        ((ObjectNode) configMap.get(group)).set(field, value);
        plugin.publishEvent(new PluginConfigUpdatedEvent(this, old, values()));
    }

    @Override
    public void close() {
        plugin.getBean(BasePlugin.class).stop();
        plugin.close();
        server.disposeNow();
        services.stop();
    }

    // The theme page, with <halo:footer/> filled by the plugin's footer processors, as Halo's dialect does
    private Mono<String> themePage() {
        SpringTemplateEngine engine = new SpringTemplateEngine();
        engine.addDialect(new AbstractProcessorDialect("halo", "halo", 1000) {
            @Override
            public Set<IProcessor> getProcessors(String prefix) {
                return Set.of(new AbstractElementTagProcessor(TemplateMode.HTML, prefix, "footer", true, null, false,
                        1000) {
                    @Override
                    protected void doProcess(ITemplateContext context, IProcessableElementTag tag,
                            IElementTagStructureHandler handler) {
                        IModel model = context.getModelFactory().createModel();
                        plugin.getBeansOfType(TemplateFooterProcessor.class).values()
                                .forEach(processor -> processor.process(context, tag, handler, model).block());
                        handler.replaceWith(model, false);
                    }
                });
            }
        });
        return Mono.fromCallable(() -> engine.process(Files.readString(Path.of("stubs/index.html")), new Context()))
                .subscribeOn(Schedulers.boundedElastic());
    }

    private Map<String, JsonNode> values() {
        Map<String, JsonNode> values = new HashMap<>();
        configMap.fields().forEachRemaining(group -> values.put(group.getKey(), group.getValue().deepCopy()));
        return values;
    }

    private static Map<String, Object> yaml(String resource) throws IOException {
        try (InputStream in = new ClassPathResource(resource).getInputStream()) {
            return new Yaml().load(in);
        }
    }

    // Stand-in for Halo's SchemeManager: the list of registered schemes
    private class SchemeStandIn implements SchemeManager {
        @Override
        public void register(Scheme scheme) {
            schemes.add(scheme);
        }

        @Override
        public void register(Scheme scheme, Consumer<IndexSpecs> specsConsumer) {
            // The index specs are ignored in this stub, unlike Halo, which builds the scheme's
            // indexes from them.
            schemes.add(scheme);
        }

        @Override
        public void unregister(Scheme scheme) {
            schemes.remove(scheme);
        }

        @Override
        public List<Scheme> schemes() {
            return schemes;
        }
    }

    // Stand-in for Halo's ExternalUrlSupplier: this server's own address
    private class ExternalUrlStandIn implements ExternalUrlSupplier {
        @Override
        public URI get() {
            return URI.create(baseUrl());
        }

        @Override
        public URL getURL(HttpRequest request) {
            // getURL and getRaw throw in this stub, unlike Halo's supplier, which answers both
            // with a URL.
            throw new UnsupportedOperationException();
        }

        @Override
        public URL getRaw() {
            throw new UnsupportedOperationException();
        }
    }

    // Stand-in for Halo's ReactiveSettingFetcher: reads the groups of the plugin's config map
    private class SettingFetcherStandIn implements ReactiveSettingFetcher {
        @Override
        public <T> Mono<T> fetch(String group, Class<T> clazz) {
            return get(group).map(node -> mapper.convertValue(node, clazz));
        }

        @Override
        public Mono<JsonNode> get(String group) {
            return Mono.fromSupplier(() -> configMap.get(group));
        }

        @Override
        public Mono<Map<String, JsonNode>> getValues() {
            return Mono.fromSupplier(HaloStandIn.this::values);
        }
    }
}
