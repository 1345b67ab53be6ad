/*
 * Maps the LinkGroup resource in core.halo.run for reading. Its metadata.name becomes
 * LinkGroupVO.groupId, and priority orders the groups in listGroup, with null priorities placed
 * last.
 */
package site.melvitro.linksSubmit.scheme;

import lombok.Data;
import lombok.EqualsAndHashCode;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

// Halo 链接插件的 LinkGroup，由链接插件注册
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "core.halo.run", version = "v1alpha1", kind = "LinkGroup", plural = "linkgroups",
        singular = "linkgroup")
public class LinkGroup extends AbstractExtension {

    private LinkGroupSpec spec;

    @Data
    public static class LinkGroupSpec {
        private String displayName;
        private Integer priority;
    }
}
