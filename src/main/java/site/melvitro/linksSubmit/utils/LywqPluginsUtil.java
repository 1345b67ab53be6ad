/*
 * Decides whether the plugin is licensed by posting the configured licence file's contents and the
 * site host to the configured licence service; it can also delete that file. Both public methods
 * read the current config again on every call.
 */
package site.melvitro.linksSubmit.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.springframework.stereotype.Component;
import site.melvitro.linksSubmit.config.LinksSubmitConfig;

// 授权工具：授权文件存在且授权服务确认时才算已授权
@Slf4j
@Component
@RequiredArgsConstructor
public class LywqPluginsUtil {

    private final PluginCacheManager pluginCacheManager;
    private final CommonUtil commonUtil;

    public boolean checkAuth() {
        LinksSubmitConfig.BasicSetting setting = pluginCacheManager.getConfig().getBasicSetting();
        Path license = licensePath();
        // A missing path, a path that is not a regular file or a blank service address means
        // unlicensed, with no network call.
        if (license == null || !Files.isRegularFile(license) || StringUtils.isBlank(setting.getLicenseApi())) {
            return false;
        }
        try {
            // Form-posts license, the trimmed file text, and domain; a null host is sent as an
            // empty string.
            Connection.Response response = Jsoup.connect(setting.getLicenseApi())
                    .data("license", Files.readString(license).trim())
                    .data("domain", StringUtils.defaultString(commonUtil.getDomain()))
                    .method(Connection.Method.POST).ignoreContentType(true).ignoreHttpErrors(true).execute();
            // Only a 200 response whose body trims to exactly "true" counts; any other status or
            // body, or any exception, means unlicensed.
            return response.statusCode() == 200 && "true".equals(response.body().trim());
        } catch (IOException | RuntimeException e) {
            log.warn("License check failed", e);
            return false;
        }
    }

    public void deleteLicense() {
        Path license = licensePath();
        try {
            if (license != null) {
                // A missing file is not an error; other IO failures are only logged.
                Files.deleteIfExists(license);
            }
        } catch (IOException e) {
            log.warn("Failed to delete the license file {}", license, e);
        }
    }

    private Path licensePath() {
        String path = pluginCacheManager.getConfig().getBasicSetting().getLicensePath();
        // A blank setting gives null, which both callers treat as having no licence file.
        return StringUtils.isBlank(path) ? null : Path.of(path);
    }
}
