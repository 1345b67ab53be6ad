/*
 * Integration tests that start the plugin inside HaloStandIn, which serves the theme page and the
 * plugin routes over HTTP, and call each feature through WebTestClient. GreenMail runs an SMTP
 * server on a dynamic port, and that port is written into the smtp settings before any test so the
 * plugin's mail can be read back. The host, clients and mail store are shared by all tests, so
 * tests that change a setting set it back.
 */
package site.melvitro.linksSubmit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;
import jakarta.mail.internet.MimeMessage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;
import site.melvitro.linksSubmit.reconcile.schedule.CleanLinksTask;
import site.melvitro.linksSubmit.scheme.Link;
import site.melvitro.linksSubmit.scheme.LinkStorage;
import stubs.HaloStandIn;

// 每个任务一个测试，经宿主替身的 HTTP 路由调用插件
class JobsTest {

    /**
     * Message the plugin returns when the licence check fails.
     */
    private static final String NOT_LICENSED = "友链自助提交插件暂未获取授权！";
    /**
     * Written before each licence-guarded call; the assertions expect the plugin to delete it
     * after a failed check.
     */
    private static final Path LICENSE = Path.of("target/linksSubmit.license");

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication())
            .withPerMethodLifecycle(false);

    static HaloStandIn halo;
    static WebTestClient site;
    static WebTestClient api;

    @BeforeAll
    static void start() throws Exception {
        halo = new HaloStandIn(0);
        // Must run before any test sends mail, so the plugin's smtp port points at GreenMail.
        halo.updateConfig("smtp", "port", IntNode.valueOf(greenMail.getSmtp().getPort()));
        site = WebTestClient.bindToServer().baseUrl(halo.baseUrl()).build();
        // Base URL for the plugin routes, using the prefix built from the endpoint's group and
        // version.
        api = WebTestClient.bindToServer().baseUrl(halo.baseUrl() + "/apis/linksSubmit.melvitro.site/v1alpha1").build();
    }

    @AfterAll
    static void stop() {
        halo.close();
    }

    @Test
    void pluginStartRegistersLinkStorage() {
        // Starting the plugin must have registered LinkStorage.
        assertTrue(halo.schemes.stream().anyMatch(scheme -> scheme.type() == LinkStorage.class));
    }

    @Test
    void themePageHoldsTheFilledFormForEitherCodeType() {
        String page = themePage();
        // The form and captcha image must be present, and no ${ marker may be left unfilled.
        assertTrue(page.contains("id=\"linksSubmit-form\"") && page.contains("id=\"verifyCodeImg\""));
        assertFalse(page.contains("${"));
        // Switching to email replaces the image with a send-code button. The type is then set back
        // to captcha so other tests see the captcha markup.
        halo.updateConfig("basic", "verifyCodeType", TextNode.valueOf("email"));
        page = themePage();
        assertTrue(page.contains("id=\"verifyCodeBtn\"") && !page.contains("verifyCodeImg"));
        halo.updateConfig("basic", "verifyCodeType", TextNode.valueOf("captcha"));
        // The form's static script must also be served.
        site.get().uri("/plugins/LinksSubmit/assets/static/linkssubmit.js").exchange().expectStatus().isOk();
    }

    @Test
    void captchaIsAPng() {
        byte[] png = api.get().uri("/captcha").exchange().expectStatus().isOk()
                .expectHeader().contentType(MediaType.IMAGE_PNG).expectBody().returnResult().getResponseBody();
        // The first four bytes of the PNG signature.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }

    @Test
    void linkGroupsLeaveOutTheForbiddenAndSelectTheDefault() {
        // Expects two groups in priority order, with the forbidden group left out and the
        // configured default marked as selected.
        api.get().uri("/linkGroups").exchange().expectStatus().isOk().expectBody()
                .jsonPath("$.length()").isEqualTo(2)
                .jsonPath("$[0].groupId").isEqualTo("link-group-friends")
                .jsonPath("$[0].selected").isEqualTo(true)
                .jsonPath("$[1].groupId").isEqualTo("link-group-tech")
                .jsonPath("$[1].selected").isEqualTo(false);
    }

    @Test
    void siteInfoSetAndUnset() {
        // An unset siteInfo is reported as a failure with this message. Once it is set, the text
        // comes back as the message, and it is emptied at the end for other tests.
        api.get().uri("/siteInfo").exchange().expectBody()
                .jsonPath("$.success").isEqualTo(false).jsonPath("$.message").isEqualTo("站点信息未设置！");
        halo.updateConfig("basic", "siteInfo", TextNode.valueOf("名称：本站"));
        api.get().uri("/siteInfo").exchange().expectBody()
                .jsonPath("$.success").isEqualTo(true).jsonPath("$.message").isEqualTo("名称：本站");
        halo.updateConfig("basic", "siteInfo", TextNode.valueOf(""));
    }

    @Test
    void linkDetailReadsTheSiteAndRefusesAMalformedUrl() throws Exception {
        // A local page with a title, a description, a relative icon and an RSS link; the expected
        // logo and feed are absolute because jsoup resolves them against the page.
        HttpServer site = TestPages.serve(Map.of("/", "<html><head><title>Friend</title>"
                + "<meta name=\"description\" content=\"A friend's blog\"><link rel=\"icon\" href=\"/icon.png\">"
                + "<link rel=\"alternate\" type=\"application/rss+xml\" href=\"/rss.xml\"></head></html>"));
        try {
            api.get().uri(uri -> uri.path("/linkDetail").queryParam("url", TestPages.url(site, "/")).build())
                    .exchange().expectStatus().isOk().expectBody()
                    .jsonPath("$.data.displayName").isEqualTo("Friend")
                    .jsonPath("$.data.description").isEqualTo("A friend's blog")
                    .jsonPath("$.data.logo").isEqualTo(TestPages.url(site, "/icon.png"))
                    .jsonPath("$.data.rssUrl").isEqualTo(TestPages.url(site, "/rss.xml"));
        } finally {
            // Stopped in finally so the server does not outlive a failed assertion.
            site.stop(0);
        }
        // A string without an http or https scheme fails the URL pattern and gets a 400.
        api.get().uri("/linkDetail?url=notaurl").exchange().expectStatus().isBadRequest()
                .expectBody().jsonPath("$.message").isEqualTo("网站地址格式有误！");
    }

    @Test
    void sendVerifyCodeMailsTheCodeAndRefusesAMalformedAddress() throws Exception {
        api.post().uri("/sendVerifyCode").bodyValue(Map.of("email", "visitor@example.com")).exchange()
                .expectStatus().isOk().expectBody().jsonPath("$.message").isEqualTo("邮件发送成功！");
        MimeMessage mail = lastMailTo("visitor@example.com");
        assertEquals("友链申请验证码", mail.getSubject());
        // The body must be the prompt followed by exactly six digits, the length that
        // generateVerifyCode produces.
        assertTrue(((String) mail.getContent()).matches("您的验证码为：\\d{6}，.*"));
        api.post().uri("/sendVerifyCode").bodyValue(Map.of("email", "not-an-address")).exchange()
                .expectStatus().isBadRequest().expectBody().jsonPath("$.message").isEqualTo("邮箱格式有误！");
    }

    @Test
    void sendEmailDeliversTheReviewResult() throws Exception {
        // sendEmail mails the given description to the given address as the whole body.
        api.post().uri("/sendEmail").bodyValue(Map.of("email", "applicant@localhost", "description", "已通过"))
                .exchange().expectStatus().isOk();
        MimeMessage mail = lastMailTo("applicant@localhost");
        assertEquals("友链申请审核结果通知", mail.getSubject());
        assertEquals("已通过", mail.getContent());
    }

    @Test
    void createByAutoAndCheckAreRefusedWithoutALicence() throws Exception {
        // Each guarded route gets a fresh licence file. The call must be refused with
        // NOT_LICENSED, and the file must be deleted afterwards.
        for (String route : List.of("/createByAuto?verifyCode=abcd", "/check")) {
            Files.writeString(LICENSE, "licence");
            api.post().uri(route).bodyValue(Map.of("url", "https://friend.example.com", "displayName", "Friend"))
                    .exchange().expectStatus().isBadRequest().expectBody().jsonPath("$.message").isEqualTo(NOT_LICENSED);
            assertFalse(Files.exists(LICENSE));
        }
    }

    @Test
    void cleanLinksLeavesTheLinksWithoutALicence() throws Exception {
        // Snapshot taken for comparison after cleanup.
        List<Link> before = halo.client.list(Link.class, null, null).collectList().block();
        Files.writeString(LICENSE, "licence");
        halo.plugin.getBean(CleanLinksTask.class).cleanLinks();
        // cleanLinks returns before its work ends, so the test checks up to 50 times, 100 ms apart
        // (about 5 s), for the licence file to disappear.
        for (int i = 0; i < 50 && Files.exists(LICENSE); i++) {
            Thread.sleep(100);
        }
        assertFalse(Files.exists(LICENSE));
        // An unlicensed cleanup must leave every link unchanged.
        assertEquals(before, halo.client.list(Link.class, null, null).collectList().block());
    }

    private static String themePage() {
        return site.get().uri("/").exchange()
                .expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
    }

    private static MimeMessage lastMailTo(String address) {
        // Returns the newest message for the address and fails when none has arrived.
        MimeMessage[] mails = greenMail.getReceivedMessagesForDomain(address);
        assertTrue(mails.length > 0);
        return mails[mails.length - 1];
    }
}
