/*
 * One group option for the form; LinksServiceImpl.listGroup always creates these with selected set
 * to false.
 */
package site.melvitro.linksSubmit.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

// 表单可选的友链分组
@Data
@AllArgsConstructor
public class LinkGroupVO {

    private String groupId; // 分组 metadata.name
    private String displayName;
    private boolean selected;
}
