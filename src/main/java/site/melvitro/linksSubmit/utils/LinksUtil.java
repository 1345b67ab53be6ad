/*
 * Static HTTP helpers that check whether a submitted site is reachable and links back to this
 * site, and that scrape its title, icon, description and feed. Pages are fetched with jsoup
 * through one shared connect configuration, while the Chinaz variants ask a configured service
 * instead. Fetch failures are caught and become false, null or an empty detail object. chinazApi
 * is static and volatile, and PluginCacheManager sets it on each config load.
 */
package site.melvitro.linksSubmit.utils;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import site.melvitro.linksSubmit.entity.LinkDetailVO;

// 友链检测工具
@Slf4j
public class LinksUtil {

    private static final Pattern URL = Pattern.compile("^https?://[^\\s/$.?#][^\\s]*$", Pattern.CASE_INSENSITIVE);
    private static final int TIMEOUT_MILLIS = 10000;
    private static volatile String chinazApi; // Chinaz 站长工具接口地址，来自插件设置

    private LinksUtil() {
    }

    static void setChinazApi(String api) {
        chinazApi = api;
    }

    public static boolean isValidUrl(String url) {
        // A syntax check only; no request is made.
        return url != null && URL.matcher(url).matches();
    }

    // 提交的地址是否为本站
    public static boolean hasLinkByUrl(String url, String domain) {
        // True when the url's host is the domain or one of its subdomains.
        return isDomain(url, domain);
    }

    public static String getFavicon(String url) {
        try {
            return favicon(fetch(url));
        } catch (IOException | RuntimeException e) {
            log.debug("Failed to read the favicon of {}", url, e);
            return null;
        }
    }

    public static boolean checkFavicon(String favicon) {
        // Uses the same rule as urlChecker: the final status after redirects must be below 400.
        return urlChecker(favicon);
    }

    // 友链页面是否存在本站链接
    public static boolean hasLinkByHtml(String pageUrl, String domain) {
        try {
            // absUrl resolves relative hrefs against the page address, so a link counts only if
            // its resolved host is the domain or a subdomain of it.
            return fetch(pageUrl).select("a[href]").stream().anyMatch(a -> isDomain(a.absUrl("href"), domain));
        } catch (IOException | RuntimeException e) {
            log.debug("Failed to read the page {}", pageUrl, e);
            return false;
        }
    }

    // 网站能否正常访问
    public static boolean urlChecker(String url) {
        try {
            // Redirects are followed and HTTP errors do not throw, so the final status decides the
            // result: 200 gives true and 404 gives false.
            return connect(url).execute().statusCode() < 400;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public static LinkDetailVO getLinkDetail(String url) {
        LinkDetailVO detail = new LinkDetailVO();
        try {
            Document doc = fetch(url);
            detail.setDisplayName(doc.title());
            detail.setLogo(favicon(doc));
            // An empty selection gives an empty string rather than null, so a page without a
            // description meta tag yields an empty description.
            detail.setDescription(doc.select("meta[name=description]").attr("content"));
            // abs:href resolves against the page, and when several feed links exist, the first
            // one's href is used.
            detail.setRssUrl(doc.select("link[type=application/rss+xml], link[type=application/atom+xml]")
                    .attr("abs:href"));
        } catch (IOException | RuntimeException e) {
            log.debug("Failed to read the details of {}", url, e);
        }
        return detail;
    }

    // 经 Chinaz 站长工具检测页面的外链，每行一个链接
    public static boolean hasLinkByChinaz(String pageUrl, String domain) {
        String links = askChinaz("links", pageUrl);
        // The body is split on newlines, and each trimmed line is checked as a URL against the
        // domain.
        return links != null && Stream.of(links.split("\n")).anyMatch(link -> isDomain(link.trim(), domain));
    }

    // 经 Chinaz 站长工具检测网站状态码
    public static boolean urlCheckerByChinaz(String url) {
        String status = askChinaz("status", url);
        // Only a body made of digits alone counts: 200 gives true, while 404 or "200 OK" gives
        // false.
        return status != null && StringUtils.isNumeric(status.trim()) && Integer.parseInt(status.trim()) < 400;
    }

    private static String askChinaz(String tool, String url) {
        if (StringUtils.isBlank(chinazApi) || url == null) {
            return null;
        }
        try {
            Connection.Response response = connect(chinazApi + "/" + tool + "?url="
                    + URLEncoder.encode(url, StandardCharsets.UTF_8)).execute();
            // A non-200 answer is treated as no answer.
            return response.statusCode() == 200 ? response.body() : null;
        } catch (IOException | RuntimeException e) {
            log.debug("Chinaz {} failed for {}", tool, url, e);
            return null;
        }
    }

    private static boolean isDomain(String url, String domain) {
        try {
            String host = URI.create(url).getHost();
            // The suffix match needs a dot boundary: for the domain example.com, blog.example.com
            // matches but badexample.com does not.
            return host != null && StringUtils.isNotBlank(domain)
                    && (host.equalsIgnoreCase(domain) || StringUtils.endsWithIgnoreCase(host, "." + domain));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String favicon(Document doc) {
        String icon = doc.select("link[rel~=(?i)\\bicon\\b]").attr("abs:href");
        return StringUtils.isNotEmpty(icon) ? icon : URI.create(doc.location()).resolve("/favicon.ico").toString();
    }

    private static Document fetch(String url) throws IOException {
        return connect(url).get();
    }

    private static Connection connect(String url) {
        // ignoreContentType lets non-HTML answers be read. ignoreHttpErrors returns 4xx and 5xx
        // responses instead of throwing, and urlChecker relies on this to read the status code.
        return Jsoup.connect(url).timeout(TIMEOUT_MILLIS).ignoreContentType(true).ignoreHttpErrors(true)
                .followRedirects(true).userAgent("Mozilla/5.0 (compatible; LinksSubmit)");
    }
}
