/*
 * Exposes the LinksSubmitService handlers as HTTP routes under the plugin's API group and version.
 * Each route maps to one service method and carries an operationId of the same name for the
 * generated OpenAPI document. The captcha, groups, site info and link detail routes use GET, and
 * the other four use POST.
 */
package site.melvitro.linksSubmit.endpoint;

import lombok.RequiredArgsConstructor;
import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import site.melvitro.linksSubmit.service.LinksSubmitService;

// 接口：/apis/linksSubmit.melvitro.site/v1alpha1/...
@Component
@RequiredArgsConstructor
public class LinksSubmitEndpoint implements CustomEndpoint {

    private final LinksSubmitService linksSubmitService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Paths are relative. The host prefixes them with /apis/{group}/{version} taken from
        // groupVersion(), which is why the tests reach captcha at
        // /apis/linksSubmit.melvitro.site/v1alpha1/captcha.
        return SpringdocRouteBuilder.route()
                .GET("captcha", linksSubmitService::captcha, builder -> builder.operationId("captcha"))
                .GET("linkGroups", linksSubmitService::linkGroups, builder -> builder.operationId("linkGroups"))
                .GET("siteInfo", linksSubmitService::siteInfo, builder -> builder.operationId("siteInfo"))
                .GET("linkDetail", linksSubmitService::linkDetail, builder -> builder.operationId("linkDetail"))
                .POST("createByAuto", linksSubmitService::createByAuto,
                        builder -> builder.operationId("createByAuto"))
                .POST("check", linksSubmitService::check, builder -> builder.operationId("check"))
                .POST("sendEmail", linksSubmitService::sendEmail, builder -> builder.operationId("sendEmail"))
                .POST("sendVerifyCode", linksSubmitService::sendVerifyCode,
                        builder -> builder.operationId("sendVerifyCode"))
                .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // The group and version form the URL prefix, so changing either one moves every route and
        // breaks callers of the old paths.
        return new GroupVersion("linksSubmit.melvitro.site", "v1alpha1");
    }
}
