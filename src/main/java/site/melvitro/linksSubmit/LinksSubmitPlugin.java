/*
 * Entry point for the plugin lifecycle. start registers the LinkStorage scheme with the host
 * SchemeManager so its records can be stored, and stop unregisters that same scheme.
 */
package site.melvitro.linksSubmit;

import org.springframework.stereotype.Component;
import run.halo.app.extension.SchemeManager;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;
import site.melvitro.linksSubmit.scheme.LinkStorage;

// 插件主类：启动时注册待审核友链模型，停止时注销
@Component
public class LinksSubmitPlugin extends BasePlugin {

    private final SchemeManager schemeManager;

    public LinksSubmitPlugin(PluginContext pluginContext, SchemeManager schemeManager) {
        super(pluginContext);
        this.schemeManager = schemeManager;
    }

    @Override
    public void start() {
        schemeManager.register(LinkStorage.class);
    }

    @Override
    public void stop() {
        // unregister takes the registered scheme object, so it is first looked up by class.
        schemeManager.unregister(schemeManager.get(LinkStorage.class));
    }
}
