/*
 * Plugin-owned resource for a submission awaiting review, registered when the plugin starts. The
 * same class is bound from request bodies, so its fields are the form's fields. Records get
 * generated names with the linkstorage- prefix and are looked up by url.
 */
package site.melvitro.linksSubmit.scheme;

import lombok.Data;
import lombok.EqualsAndHashCode;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

// 待审核友链，也是表单请求体
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "linksSubmit.melvitro.site", version = "v1alpha1", kind = "LinkStorage",
        plural = "linkstorages", singular = "linkstorage")
public class LinkStorage extends AbstractExtension {

    private String displayName;
    private String url;
    private String logo;
    private String groupName;
    private String linkPageUrl;
    private String rssUrl;
    private String description;
    private String email;
    private boolean checked; // 友链页面已检测到本站链接
}
