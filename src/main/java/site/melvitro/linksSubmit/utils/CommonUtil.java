/*
 * Issues and checks one-time codes, sends plain-text mail and reports the site host. Captcha
 * answers and email codes live in two in-memory maps shared by all requests. Issuing a code first
 * purges expired entries, and validating removes a matched code, so each code works at most once.
 * Every mail builds a new sender from the current SMTP settings and runs on a bounded elastic
 * thread; a failure comes back as false instead of an error.
 */
package site.melvitro.linksSubmit.utils;

import cn.hutool.captcha.CaptchaUtil;
import cn.hutool.captcha.LineCaptcha;
import cn.hutool.core.lang.Validator;
import cn.hutool.core.util.RandomUtil;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.stereotype.Component;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import run.halo.app.infra.ExternalUrlSupplier;
import site.melvitro.linksSubmit.config.LinksSubmitConfig;
import site.melvitro.linksSubmit.enums.NotificationType;
import site.melvitro.linksSubmit.scheme.LinkStorage;

// 友链通用工具：验证码、邮件、本站域名
@Slf4j
@Component
@RequiredArgsConstructor
public class CommonUtil {

    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private static final long CODE_TTL_MILLIS = 5 * 60 * 1000L; // 验证码有效期5分钟

    private final ExternalUrlSupplier externalUrlSupplier;
    private final PluginCacheManager pluginCacheManager;
    // 没有会话，已发出的图形验证码在有效期内有效一次：验证码 -> 过期时间
    private final Map<String, Long> captchaCodes = new ConcurrentHashMap<>();
    // 邮箱 -> 验证码与过期时间
    private final Map<String, IssuedCode> verifyCodes = new ConcurrentHashMap<>();

    public boolean isValidEmail(String email) {
        return Validator.isEmail(email);
    }

    public byte[] generateCaptcha() {
        // A 120 by 40 pixel image with 4 characters and 20 interference lines.
        LineCaptcha captcha = CaptchaUtil.createLineCaptcha(120, 40, 4, 20);
        long now = System.currentTimeMillis();
        // Expired entries are purged only when a new captcha is issued, so the map holds at most
        // the codes issued in the last five minutes, plus any issued earlier that are still
        // waiting for a purge.
        captchaCodes.values().removeIf(expiry -> expiry < now);
        captchaCodes.put(captcha.getCode().toLowerCase(), now + CODE_TTL_MILLIS);
        return captcha.getImageBytes();
    }

    public boolean validateCaptcha(String code) {
        // The entry is removed before its expiry is checked, so a code is used up even when it has
        // already expired. Input is trimmed and lowercased, so " AbC1 " matches an issued "abc1".
        Long expiry = code == null ? null : captchaCodes.remove(code.trim().toLowerCase());
        return expiry != null && expiry >= System.currentTimeMillis();
    }

    public String generateVerifyCode(String email) {
        String code = RandomUtil.randomNumbers(6);
        long now = System.currentTimeMillis();
        verifyCodes.values().removeIf(issued -> issued.expiry() < now);
        // A new code for the same email replaces the old one; a null email is stored under the
        // empty-string key.
        verifyCodes.put(StringUtils.defaultString(email), new IssuedCode(code, now + CODE_TTL_MILLIS));
        return code;
    }

    public boolean validateVerifyCode(String email, String code) {
        IssuedCode issued = email == null ? null : verifyCodes.get(email);
        // A wrong code leaves the issued one in place, so the visitor can retry until it expires.
        // Only a matching code is removed, and the result then depends on expiry: a code with
        // expiry t+300000 that matches at t+300001 is removed and returns false.
        if (issued == null || !issued.code().equals(StringUtils.trim(code))) {
            return false;
        }
        verifyCodes.remove(email);
        return issued.expiry() >= System.currentTimeMillis();
    }

    // 本站域名
    public String getDomain() {
        return externalUrlSupplier.get().getHost();
    }

    public Mono<Boolean> sendMail(String to, String subject, String content) {
        // fromCallable delays the blocking SMTP call until subscription, and subscribeOn moves it
        // off the calling thread.
        return Mono.fromCallable(() -> {
                    LinksSubmitConfig.SmtpSetting smtp = pluginCacheManager.getConfig().getSmtpSetting();
                    JavaMailSenderImpl sender = new JavaMailSenderImpl();
                    sender.setHost(smtp.getHost());
                    sender.setPort(smtp.getPort());
                    sender.setUsername(smtp.getUsername());
                    sender.setPassword(smtp.getPassword());
                    sender.setDefaultEncoding("UTF-8");
                    SimpleMailMessage message = new SimpleMailMessage();
                    // The SMTP username is also used as the From address.
                    message.setFrom(smtp.getUsername());
                    message.setTo(to);
                    message.setSubject(subject);
                    message.setText(content);
                    sender.send(message);
                    return true;
                })
                .onErrorResume(e -> {
                    log.error("Failed to send mail to {}", to, e);
                    return Mono.just(false);
                })
                .subscribeOn(Schedulers.boundedElastic());
    }

    public Mono<Boolean> sendMail(String to, NotificationType type, LinkStorage linkStorage,
            LinksSubmitConfig config) {
        // Built eagerly, before subscription. Null optional fields print as empty, while a null
        // display name or url prints as "null".
        String content = type.getSubject() + "\n"
                + "网站名称：" + linkStorage.getDisplayName() + "\n"
                + "网站地址：" + linkStorage.getUrl() + "\n"
                + "网站图标：" + StringUtils.defaultString(linkStorage.getLogo()) + "\n"
                + "友链分组：" + StringUtils.defaultString(linkStorage.getGroupName()) + "\n"
                + "友链页面：" + StringUtils.defaultString(linkStorage.getLinkPageUrl()) + "\n"
                + "网站描述：" + StringUtils.defaultString(linkStorage.getDescription()) + "\n"
                + "联系邮箱：" + StringUtils.defaultString(linkStorage.getEmail()) + "\n"
                + "本站友链信息：" + StringUtils.defaultString(config.getBasicSetting().getSiteInfo());
        return sendMail(to, type.getSubject(), content);
    }

    /**
     * Pairs a code with its absolute expiry in epoch milliseconds.
     */
    private record IssuedCode(String code, long expiry) {
    }
}
