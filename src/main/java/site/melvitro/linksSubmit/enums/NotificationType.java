/*
 * Kinds of mail notification; each subject is used both as the mail subject and as the first line
 * of the body built by CommonUtil.sendMail.
 */
package site.melvitro.linksSubmit.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

// 邮件通知类型
@Getter
@AllArgsConstructor
public enum NotificationType {

    CREATE("新友链已添加"), // 友链直接添加，通知站长
    AUDIT("新友链待审核"), // 友链等待审核，通知站长
    AUDITED("友链审核通过"); // 审核通过，通知申请人

    private final String subject;
}
