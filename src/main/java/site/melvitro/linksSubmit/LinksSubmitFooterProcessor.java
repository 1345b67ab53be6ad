/*
 * Appends the link submission overlay to every theme page footer as a single text node. footerHtml
 * reads the cached plugin config and joins four pieces in order: the CSS template for the chosen
 * form type, the colour CSS, the script and the overlay markup. It then replaces each ${key}
 * marker with the value from an ordered map. The form and custom template are inserted first, so
 * the markers they carry are filled by the entries that follow.
 */
package site.melvitro.linksSubmit;

import java.util.LinkedHashMap;
import java.util.Map;
import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.model.IModel;
import org.thymeleaf.model.IProcessableElementTag;
import org.thymeleaf.processor.element.IElementTagStructureHandler;
import reactor.core.publisher.Mono;
import run.halo.app.plugin.PluginContext;
import run.halo.app.theme.dialect.TemplateFooterProcessor;
import site.melvitro.linksSubmit.config.LinksSubmitConfig;
import site.melvitro.linksSubmit.utils.PluginCacheManager;

// 在主题页面的 <halo:footer/> 处加入友链提交表单，由页面按钮调用 openOverlay() 打开
@Component
@RequiredArgsConstructor
public class LinksSubmitFooterProcessor implements TemplateFooterProcessor {

    private final PluginCacheManager pluginCacheManager;
    private final PluginContext pluginContext;

    @Override
    public Mono<Void> process(ITemplateContext context, IProcessableElementTag tag,
            IElementTagStructureHandler structureHandler, IModel model) {
        // Mono.fromRunnable delays building the HTML until subscription, so the config is read at
        // render time and reflects the latest reload.
        return Mono.fromRunnable(() -> model.add(context.getModelFactory().createText(footerHtml())));
    }

    private String footerHtml() {
        LinksSubmitConfig config = pluginCacheManager.getConfig();
        LinksSubmitConfig.StyleSetting style = config.getStyleSetting();
        // 先填入表单，再填入表单与自定义模板中的标记
        Map<String, String> values = new LinkedHashMap<>();
        values.put("linksSubmitFormHtml", LinksSubmitHtmlTpl.getHtmlTpl(style.getTplType()));
        values.put("customTpl", style.getCustomTpl());
        values.put("titleDiyHtml", style.getTitleDiyHtml());
        values.put("redirectPage", style.getRedirectPage());
        values.put("verifyCodeHtmlTpl",
                LinksSubmitHtmlTpl.getVerifyCodeHtmlTpl(config.getBasicSetting().getVerifyCodeType()));
        values.put("version", pluginContext.getVersion());
        values.put("boxBaseSize", style.getBoxBaseSize());
        // Colour entries become keys such as light-xxx and dark-xxx, which fill ${light-xxx} and
        // ${dark-xxx} markers in the templates.
        style.getLight().forEach((key, value) -> values.put("light-" + key, value));
        style.getDark().forEach((key, value) -> values.put("dark-" + key, value));

        String html = LinksSubmitHtmlTpl.getCssTpl(style.getTplType()) + LinksSubmitHtmlTpl.HTML_TPL_ONE_CSS_COLOR
                + LinksSubmitHtmlTpl.LINKS_SUBMIT_JS + LinksSubmitHtmlTpl.HTML_TPL_OVERLAY;
        // Replacement is one pass in insertion order, so a marker that an entry's value brings in
        // is filled only if its key comes later in the map. Null values become empty strings, so
        // an unset setting leaves nothing behind.
        for (Map.Entry<String, String> value : values.entrySet()) {
            html = html.replace("${" + value.getKey() + "}", StringUtils.defaultString(value.getValue()));
        }
        return html;
    }
}
