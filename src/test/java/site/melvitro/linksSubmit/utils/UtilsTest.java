/*
 * Checks LinksUtil's link and status lookups against pages served by TestPages, its URL rules, and
 * that CommonUtil accepts each verify or captcha code just once. The captcha test reads the issued
 * code out of CommonUtil's private captchaCodes map by reflection.
 */
package site.melvitro.linksSubmit.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;
import site.melvitro.linksSubmit.TestPages;

class UtilsTest {

    /**
     * Both constructor arguments are null here; these tests call only its code methods.
     */
    private final CommonUtil commonUtil = new CommonUtil(null, null);

    @Test
    void pageLinksAndStatusAreReadFromTheSite() throws Exception {
        HttpServer server = TestPages.serve(Map.of(
                "/with", "<a href=\"https://www.example.com/about\">us</a>",
                "/without", "<a href=\"https://other.org/\">them</a><a href=\"/local\">x</a>"));
        try {
            assertTrue(LinksUtil.hasLinkByHtml(TestPages.url(server, "/with"), "example.com"));
            // This page links only to another host and to a relative path, so it must not count as
            // a link to example.com.
            assertFalse(LinksUtil.hasLinkByHtml(TestPages.url(server, "/without"), "example.com"));
            assertTrue(LinksUtil.urlChecker(TestPages.url(server, "/with")));
            // TestPages answers an unknown path with 404, which urlChecker must report as false.
            assertFalse(LinksUtil.urlChecker(TestPages.url(server, "/missing")));
        } finally {
            server.stop(0);
        }
        // Run after the server is stopped: nothing is expected to listen on loopback port 1, so
        // the connection fails and urlChecker must give false rather than throw.
        assertFalse(LinksUtil.urlChecker("http://127.0.0.1:1/"));
    }

    @Test
    void urlRules() {
        assertTrue(LinksUtil.isValidUrl("https://example.com/links"));
        assertFalse(LinksUtil.isValidUrl("ftp://example.com"));
        assertFalse(LinksUtil.isValidUrl("example.com"));
        assertTrue(LinksUtil.hasLinkByUrl("https://blog.example.com/", "example.com"));
        // A host that merely ends in the same letters must not match, while a subdomain does.
        assertFalse(LinksUtil.hasLinkByUrl("https://notexample.com/", "example.com"));
    }

    @Test
    void verifyCodeIsAcceptedForItsOwnAddressOnceOnly() {
        String code = commonUtil.generateVerifyCode("a@example.com");
        commonUtil.generateVerifyCode("b@example.com");
        // A wrong code and a wrong address are tried before the right pair, so neither may use up
        // a's code; the last call then shows that one success consumes it.
        assertFalse(commonUtil.validateVerifyCode("b@example.com", code + "x"));
        assertFalse(commonUtil.validateVerifyCode("c@example.com", code));
        assertTrue(commonUtil.validateVerifyCode("a@example.com", code));
        assertFalse(commonUtil.validateVerifyCode("a@example.com", code));
    }

    @Test
    @SuppressWarnings("unchecked")
    void captchaCodeIsAcceptedOnce() {
        commonUtil.generateCaptcha();
        String code = ((Map<String, Long>) ReflectionTestUtils.getField(commonUtil, "captchaCodes"))
                .keySet().iterator().next();
        assertFalse(commonUtil.validateCaptcha("wrong"));
        // The upper-cased code passes, and the same code then fails, so one success uses it up.
        assertTrue(commonUtil.validateCaptcha(code.toUpperCase()));
        assertFalse(commonUtil.validateCaptcha(code));
    }
}
