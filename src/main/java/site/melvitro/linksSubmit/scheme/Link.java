/*
 * Maps the Link resource in the core.halo.run group so this plugin can list, create, update and
 * delete links through the extension client. When LinksServiceImpl creates a link, it sets
 * priority to 0 and copies the group name from the submission.
 */
package site.melvitro.linksSubmit.scheme;

import lombok.Data;
import lombok.EqualsAndHashCode;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

// Halo 链接插件的 Link，由链接插件注册
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "core.halo.run", version = "v1alpha1", kind = "Link", plural = "links", singular = "link")
public class Link extends AbstractExtension {

    private LinkSpec spec;

    @Data
    public static class LinkSpec {
        private String url;
        private String displayName;
        private String logo;
        private String description;
        private String groupName;
        private Integer priority;
    }
}
