/*
 * Page details scraped by LinksUtil.getLinkDetail; every field stays null if the page cannot be
 * fetched.
 */
package site.melvitro.linksSubmit.entity;

import lombok.Data;

// 网站详细信息，用于填充表单
@Data
public class LinkDetailVO {

    private String displayName; // 页面标题
    private String logo;
    private String description;
    private String rssUrl;
}
