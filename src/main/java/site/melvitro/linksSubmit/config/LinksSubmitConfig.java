/*
 * Holds the plugin settings in three groups, which PluginCacheManager fills from the basic, smtp
 * and style setting groups and caches as one object. Lombok @Data generates the accessors read by
 * the footer renderer, the mail sender, the Chinaz helper and the licence check.
 */
package site.melvitro.linksSubmit.config;

import java.util.List;
import java.util.Map;
import lombok.Data;

// 插件配置，每个部分对应设置中的一个分组
@Data
public class LinksSubmitConfig {

    private BasicSetting basicSetting; // 分组 basic
    private SmtpSetting smtpSetting; // 分组 smtp
    private StyleSetting styleSetting; // 分组 style

    @Data
    public static class BasicSetting {
        /**
         * Passed to LinksSubmitHtmlTpl.getVerifyCodeHtmlTpl to choose the verification markup
         * rendered in the footer.
         */
        private String verifyCodeType; // captcha 或 email
        private String groupName; // 默认分组
        private List<String> forbidSelectedGroupName; // 禁止选择的分组
        private boolean autoAudit; // 自动审核
        private boolean checkLink; // 检测友链
        private boolean sendEmail; // 邮件通知
        private String adminEmail; // 站长邮箱
        private String siteInfo; // 本站友链信息
        /**
         * Copied into LinksUtil on each config load; when it is blank, both Chinaz checks return
         * false without making a request.
         */
        private String chinazApi; // Chinaz 站长工具接口地址
        private String licenseApi; // 授权服务地址
        /**
         * A blank value means there is no licence file, so checkAuth fails.
         */
        private String licensePath; // 授权文件路径
        private CleanLinksInfo cleanLinksInfo;
        private CleanNotFriendsLinksInfo cleanNotFriendsLinksInfo;
    }

    // 清理未通过链接：closed、delete 或 move
    @Data
    public static class CleanLinksInfo {
        private String cleanLinks;
        private List<String> cleanLinksWithoutCheckGroupName;
        private String cleanLinksMoveGroupName;
    }

    // 清理非友情链接：closed、delete 或 move
    @Data
    public static class CleanNotFriendsLinksInfo {
        private String cleanNotFriendsLinks;
        private List<String> cleanNotFriendsLinksWithoutCheckGroupName;
        private String cleanNotFriendsLinksMoveGroupName;
    }

    // 发信邮箱
    @Data
    public static class SmtpSetting {
        private String host;
        private int port;
        private String username;
        private String password;
    }

    // 表单样式
    @Data
    public static class StyleSetting {
        /**
         * Picks both the form template and its CSS in LinksSubmitHtmlTpl.
         */
        private Integer tplType; // 1 内置表单，0 自定义模板
        private String customTpl;
        private String titleDiyHtml;
        private String redirectPage; // 提交成功后跳转的页面
        /**
         * Substituted into ${boxBaseSize} exactly as stored.
         */
        private String boxBaseSize; // 不带单位的数字
        /**
         * Each key reaches the templates as ${light-key}; the dark map works the same way with the
         * dark- prefix.
         */
        private Map<String, String> light; // 日间配色与选择器
        private Map<String, String> dark; // 夜间配色与选择器
    }
}
