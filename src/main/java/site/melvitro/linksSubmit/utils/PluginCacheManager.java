/*
 * Keeps the current plugin config in a volatile field so that readers get it without blocking.
 * load fetches the three setting groups together and swaps in a fully built object, and it also
 * pushes the Chinaz address into LinksUtil.
 */
package site.melvitro.linksSubmit.utils;

import lombok.RequiredArgsConstructor;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import reactor.core.publisher.Mono;
import run.halo.app.plugin.PluginConfigUpdatedEvent;
import run.halo.app.plugin.ReactiveSettingFetcher;
import site.melvitro.linksSubmit.config.LinksSubmitConfig;

// 配置缓存：插件启动与配置更新时加载，请求线程中无需阻塞读取
@Component
@RequiredArgsConstructor
public class PluginCacheManager {

    private final ReactiveSettingFetcher settingFetcher;
    private volatile LinksSubmitConfig config;

    public LinksSubmitConfig getConfig() {
        // Null until the first load finishes; after that, readers see either the old config or the
        // new one, never a partly filled one.
        return config;
    }

    @EventListener({ContextRefreshedEvent.class, PluginConfigUpdatedEvent.class})
    public void load() {
        Mono.zip(settingFetcher.fetch("basic", LinksSubmitConfig.BasicSetting.class),
                        settingFetcher.fetch("smtp", LinksSubmitConfig.SmtpSetting.class),
                        settingFetcher.fetch("style", LinksSubmitConfig.StyleSetting.class))
                .subscribe(parts -> {
                    LinksSubmitConfig loaded = new LinksSubmitConfig();
                    loaded.setBasicSetting(parts.getT1());
                    loaded.setSmtpSetting(parts.getT2());
                    loaded.setStyleSetting(parts.getT3());
                    // Set before the new config is published.
                    LinksUtil.setChinazApi(loaded.getBasicSetting().getChinazApi());
                    config = loaded;
                });
    }
}
