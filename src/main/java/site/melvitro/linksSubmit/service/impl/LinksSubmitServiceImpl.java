/*
 * Serves the reactive endpoints of a self-service link-exchange flow and runs a periodic cleanup
 * of published links. A submission passes four stages in order: the licence check, then the
 * verification code, then field validation, then a duplicate lookup among published links. After
 * that, createNewLink decides whether to publish the link directly or park it in a pending store.
 * The check endpoint later moves a pending entry into the published links. Each method reads the
 * plugin configuration from PluginCacheManager when it is called instead of holding it in a field.
 * Notification mails are started with subscribe() and the HTTP response never waits for them.
 */
package site.melvitro.linksSubmit.service.impl;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ObjectUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import site.melvitro.linksSubmit.config.LinksSubmitConfig;
import site.melvitro.linksSubmit.entity.LinkDetailVO;
import site.melvitro.linksSubmit.entity.ResultsVO;
import site.melvitro.linksSubmit.enums.NotificationType;
import site.melvitro.linksSubmit.scheme.Link;
import site.melvitro.linksSubmit.scheme.LinkStorage;
import site.melvitro.linksSubmit.service.LinkStorageService;
import site.melvitro.linksSubmit.service.LinksService;
import site.melvitro.linksSubmit.service.LinksSubmitService;
import site.melvitro.linksSubmit.utils.CommonUtil;
import site.melvitro.linksSubmit.utils.LinksUtil;
import site.melvitro.linksSubmit.utils.LywqPluginsUtil;
import site.melvitro.linksSubmit.utils.PluginCacheManager;

// 服务类
@Slf4j
@Service
@RequiredArgsConstructor
public class LinksSubmitServiceImpl implements LinksSubmitService {

    /**
     * Holds submissions awaiting review: createNewLink writes here when a link is not published
     * directly, and createNewLinkForCheck reads and deletes from it.
     */
    private final LinkStorageService linkStorageService; // 存储服务类
    /**
     * Holds published links. It is used for duplicate lookups, group listing, publishing and the
     * cleanup task.
     */
    private final LinksService linksService;  // 友链服务类
    private final CommonUtil commonUtil; // 友链通用工具
    private final LywqPluginsUtil lywqPluginsUtil; // 授权工具类
    private final PluginCacheManager pluginCacheManager; // 配置管理

    /**
     * 自动提交友链
     *
     * @param serverRequest 请求参数
     * @return 成功页面
     */
    @Override
    public Mono<ServerResponse> createByAuto(ServerRequest serverRequest) {

        // 验证授权
        boolean checked = lywqPluginsUtil.checkAuth();
        // A failed licence check removes the licence file and answers 400 before the request body
        // is read.
        if (!checked) {
            // 删除授权文件
            lywqPluginsUtil.deleteLicense();
            return ServerResponse.badRequest().bodyValue(ResultsVO.failure("友链自助提交插件暂未获取授权！"));
        }

        // 检查请求参数中是否包含 verifyCode
        MultiValueMap<String, String> queryParams = serverRequest.exchange().getRequest().getQueryParams();
        // The verification code comes from the query string, not the JSON body. A missing key is
        // rejected here and an empty value by the next check, both with the same message.
        boolean hasVerifyCode = queryParams.containsKey("verifyCode");

        if (!hasVerifyCode) {
            // 如果不包含 verifyCode，不予处理
            return ServerResponse.badRequest().bodyValue(ResultsVO.failure("请输入验证码！"));
        }

        // 进行验证码验证并保存
        // 从请求参数中获取 verifyCode
        String verifyCode = queryParams.getFirst("verifyCode");
        if (StringUtils.isEmpty(verifyCode)) {
            return ServerResponse.badRequest().bodyValue(ResultsVO.failure("请输入验证码！"));
        }

        // 从请求体中获取 LinkStorage 对象
        return serverRequest.bodyToMono(LinkStorage.class)
                .flatMap(linkStorage -> {
                    // 检查邮箱格式
                    if (!StringUtils.isEmpty(linkStorage.getEmail()) && !commonUtil.isValidEmail(linkStorage.getEmail())) {
                        // 邮箱格式错误，直接返回错误响应
                        return ServerResponse.badRequest().bodyValue(ResultsVO.failure("邮箱格式有误！"));
                    }

                    // The configured type picks the validator. Exactly "captcha" checks an image
                    // captcha code. Any other value passes the submitted email and the code to
                    // validateVerifyCode.
                    LinksSubmitConfig config = pluginCacheManager.getConfig(); // 获取配置
                    String verifyCodeType = config.getBasicSetting().getVerifyCodeType(); // 验证码类型
                    boolean validated;
                    if (verifyCodeType.equals("captcha")) {
                        // 验证码验证
                        validated = commonUtil.validateCaptcha(verifyCode);
                    } else {
                        // 邮箱验证码验证
                        validated = commonUtil.validateVerifyCode(linkStorage.getEmail(), verifyCode);
                    }
                    // Only a valid code reaches processLink, which validates the fields again and
                    // then looks for duplicates.
                    if (validated) {
                        // 验证码正确，处理请求
                        return processLink(linkStorage);
                    } else {
                        // 验证码错误，直接返回错误响应
                        return ServerResponse.badRequest().bodyValue(ResultsVO.failure("验证码错误！"));
                    }
                });
    }

    /**
     * 友链检测
     *
     * @param serverRequest 请求参数
     * @return 成功页面
     */
    @Override
    public Mono<ServerResponse> check(ServerRequest serverRequest) {
        // 验证授权
        boolean checked = lywqPluginsUtil.checkAuth();
        // Works like createByAuto's licence gate, but no verification code is needed and the body
        // goes straight to checkLink.
        if (!checked) {
            // 删除授权文件
            lywqPluginsUtil.deleteLicense();
            return ServerResponse.badRequest().bodyValue(ResultsVO.failure("友链自助提交插件暂未获取授权！"));
        }
        // 检查请求参数
        return serverRequest.bodyToMono(LinkStorage.class)
                .flatMap(this::checkLink);
    }

    /**
     * 友链分组
     *
     * @param serverRequest 请求参数
     * @return 成功页面
     */
    @Override
    public Mono<ServerResponse> linkGroups(ServerRequest serverRequest) {
        // 获取配置
        LinksSubmitConfig config = pluginCacheManager.getConfig();
        // 站主后台自定义分组
        String defaultGroupName = config.getBasicSetting().getGroupName();
        // 禁止选择的分组ID
        List<String> forbidSelectedGroupIds = config.getBasicSetting().getForbidSelectedGroupName();

        // Groups whose id is in the forbidden list are dropped. Each remaining group is marked
        // selected when its id equals the configured groupName value. Example: forbidden ["g1"],
        // groupName "g2", groups g1, g2, g3 give [g2 selected, g3 not selected].
        return linksService.listGroup()
                .filter(linkGroupVO -> !forbidSelectedGroupIds.contains(linkGroupVO.getGroupId()))
                .map(linkGroupVO -> {
                    linkGroupVO.setSelected(linkGroupVO.getGroupId().equals(defaultGroupName));
                    return linkGroupVO;
                })
                .collectList()
                .flatMap(linkGroupVOList -> ServerResponse.ok().bodyValue(linkGroupVOList));
    }

    /**
     * 处理友链
     *
     * @param linkStorage 友链
     * @return 响应消息
     */
    private Mono<ServerResponse> processLink(LinkStorage linkStorage) {
        // The checks run in a fixed order: url required, display name required, then the formats
        // of url, optional logo, optional link page and optional email. The first failure answers
        // 400 and no lookup happens.
        if (StringUtils.isEmpty(linkStorage.getUrl())) {
            return ServerResponse.badRequest().bodyValue(ResultsVO.failure("网站地址不能为空！"));
        }
        if (StringUtils.isEmpty(linkStorage.getDisplayName())) {
            return ServerResponse.badRequest().bodyValue(ResultsVO.failure("网站名称不能为空！"));
        }
        if (!LinksUtil.isValidUrl(linkStorage.getUrl())) {
            return ServerResponse.badRequest().bodyValue(ResultsVO.failure("网站地址格式有误！"));
        }
        if (!StringUtils.isEmpty(linkStorage.getLogo()) && !LinksUtil.isValidUrl(linkStorage.getLogo())) {
            return ServerResponse.badRequest().bodyValue(ResultsVO.failure("网站Logo地址格式有误！"));
        }
        if (!StringUtils.isEmpty(linkStorage.getLinkPageUrl()) && !LinksUtil.isValidUrl(linkStorage.getLinkPageUrl())) {
            return ServerResponse.badRequest().bodyValue(ResultsVO.failure("友情链接页面地址格式有误！"));
        }
        if (!StringUtils.isEmpty(linkStorage.getEmail()) && !commonUtil.isValidEmail(linkStorage.getEmail())) {
            return ServerResponse.badRequest().bodyValue(ResultsVO.failure("邮箱格式有误！"));
        }

        // A published link with the same URL ends in "link exists". Only an empty lookup reaches
        // createNewLink. Any error in the chain becomes a 400 carrying the exception message.
        return linksService.fetchByUrl(linkStorage.getUrl())
                .flatMap(linkHas -> handleExistingLink())
                .switchIfEmpty(createNewLink(linkStorage))
                .onErrorResume(this::handleErrorResponse);
    }

    /**
     * 检测友链
     *
     * @param linkStorage 存储友链
     * @return 成功页面
     */
    private Mono<ServerResponse> checkLink(LinkStorage linkStorage) {
        // No field validation runs here. A URL that is already published is rejected; otherwise
        // the pending entry with that URL is approved.
        return linksService.fetchByUrl(linkStorage.getUrl())
                .flatMap(linkHas -> handleExistingLink())
                .switchIfEmpty(createNewLinkForCheck(linkStorage))
                .onErrorResume(this::handleErrorResponse);
    }

    /**
     * 存在友链
     *
     * @return 响应消息
     */
    private Mono<ServerResponse> handleExistingLink() {
        // Shared by submission and check, so both report an already published URL with the same
        // 400 message.
        return ServerResponse.badRequest().bodyValue(ResultsVO.failure("链接已存在！"));
    }

    /**
     * 存在待审核友链
     *
     * @return 响应消息
     */
    private Mono<ServerResponse> handleExistingStorage() {
        // A repeat of a pending submission gets 200 with the waiting message rather than an error,
        // and no second pending entry is written.
        return ServerResponse.ok().bodyValue(ResultsVO.success("友链申请已提交，请等待审核！"));
    }

    /**
     * 异常处理
     *
     * @param throwable 异常
     * @return 响应消息
     */
    private Mono<ServerResponse> handleErrorResponse(Throwable throwable) {
        // Errors reach the client as 400, with the raw exception message as the failure text.
        return ServerResponse.badRequest().bodyValue(ResultsVO.failure(throwable.getMessage()));
    }

    /**
     * 创建友链
     *
     * @param linkStorage 存储友链
     * @return 响应消息
     */
    private Mono<ServerResponse> createNewLink(LinkStorage linkStorage) {
        // A URL containing this site's own domain (per LinksUtil.hasLinkByUrl) is rejected before
        // any logo lookup or page check.
        LinksSubmitConfig config = pluginCacheManager.getConfig(); // 获取配置
        String domain = commonUtil.getDomain(); // 本站域名
        String linkPageUrl = linkStorage.getLinkPageUrl(); // 友链页面地址

        // 是否开启自动审核
        boolean checkFlag = config.getBasicSetting().isAutoAudit();

        // 判断地址是否存在本站地址
        if (LinksUtil.hasLinkByUrl(linkStorage.getUrl(), domain)) {
            return ServerResponse.badRequest().bodyValue(ResultsVO.failure("请不要输入本站地址！"));
        }

        // When no logo was submitted, the site's favicon is used only if it is non-empty and
        // passes checkFavicon. Otherwise the logo stays empty.
        if (StringUtils.isEmpty(linkStorage.getLogo())) {
            String favicon = LinksUtil.getFavicon(linkStorage.getUrl()); // 获取友链logo
            if (!StringUtils.isEmpty(favicon) && LinksUtil.checkFavicon(favicon)) {
                linkStorage.setLogo(favicon); // 设置logo
            }
        }

        if (config.getBasicSetting().isAutoAudit() && !config.getBasicSetting().isCheckLink()) {
            // 开启部分自动审核,无需检测友链立即审核
            checkFlag = true;
        } else if (ObjectUtil.isEmpty(linkPageUrl)) {
            // 开启部分自动审核/全不自动审核,需要检测友链但提交的友链页面为空,不通过将进入待审核表
            checkFlag = false;
        } else if (!linkPageUrl.startsWith(linkStorage.getUrl())) {
            // 地址与友链页面地址不符，直接返回错误响应
            return ServerResponse.badRequest().bodyValue(ResultsVO.failure("提交的友链页面地址与网站地址不匹配！"));
        } else {
            // 检测友链,有友链页面,判断页面有无本站链接
            if (LinksUtil.hasLinkByHtml(linkPageUrl, domain) || LinksUtil.hasLinkByChinaz(linkPageUrl, domain)) {
                // 友链页面存在本站友链，标记为已检测
                linkStorage.setChecked(true);
            } else {
                // 友链页面不存在本站友链，直接返回错误响应，不写入存储
                return ServerResponse.badRequest().bodyValue(ResultsVO.failure("贵站暂未添加本站友情链接！请先添加本站友链后重新提交申请！"));
            }
        }

        // On the publish path the admin gets a CREATE mail only when sendEmail is on. The mail is
        // fire-and-forget, so the success response neither waits for it nor reflects its result.
        if (checkFlag) {
            // 申请通过，写入友链
            return linksService.create(linkStorage)
                    .flatMap(linkNew -> {
                        // 友链通过通知
                        if (config.getBasicSetting().isSendEmail()){
                            // 发送邮件
                            commonUtil.sendMail(config.getBasicSetting().getAdminEmail(), NotificationType.CREATE, linkStorage, config)
                                    .subscribe();
                        }
                        return ServerResponse.ok().bodyValue(ResultsVO.success("友链提交成功！"));
                    });
        } else {
            // 写入待审核表
            return linkStorageService.fetchByUrl(linkStorage.getUrl())
                    .flatMap(linkStorageHas -> handleExistingStorage())
                    .switchIfEmpty(linkStorageService.create(linkStorage)
                            .flatMap(linkStorageNew -> {
                                // This part runs only when no pending entry has the same URL.
                                // After the entry is created, the admin gets an AUDIT mail if
                                // mails are enabled, again without waiting for it.
                                if (config.getBasicSetting().isSendEmail()) {
                                    // 发送邮件
                                    commonUtil.sendMail(config.getBasicSetting().getAdminEmail(), NotificationType.AUDIT, linkStorage, config)
                                            .subscribe();
                                }
                                // Errors in the pending path are turned into 400 by the
                                // onErrorResume below, the same way processLink handles its own
                                // errors.
                                return ServerResponse.ok().bodyValue(ResultsVO.success("友链提交成功，请等待审核！"));
                            })
                    )
                    .onErrorResume(this::handleErrorResponse);
        }
    }

    /**
     * 创建审核友链
     *
     * @param linkStorage 存储友链
     * @return 响应消息
     */
    private Mono<ServerResponse> createNewLinkForCheck(LinkStorage linkStorage) {
        // The pending entry found by URL is published from its stored data, not from the request
        // body, and is then deleted by the request URL. The success response is built only after
        // both steps complete. An empty lookup answers 400 "pending link not found". Errors are
        // logged here and turned into 400 by checkLink's onErrorResume.
        return linkStorageService.fetchByUrl(linkStorage.getUrl())
                .flatMap(linkStorageData -> linksService.create(linkStorageData)
                        .flatMap(linkNew -> linkStorageService.delete(linkStorage.getUrl()))
                        .then(Mono.defer(() -> ServerResponse.ok().bodyValue(ResultsVO.success("友链审核通过！"))))
                )
                .doOnNext(success -> {
                    // The AUDITED mail goes to the email in the request body. It is sent only when
                    // a success response was produced, and it is not awaited.
                    LinksSubmitConfig config = pluginCacheManager.getConfig();
                    if (config.getBasicSetting().isSendEmail()) {
                        // 审核通过通知
                        commonUtil.sendMail(linkStorage.getEmail(), NotificationType.AUDITED, linkStorage, config).subscribe();
                    }
                })
                .switchIfEmpty(Mono.defer(() -> ServerResponse.badRequest().bodyValue(ResultsVO.failure("待审核友链不存在！"))))
                .doOnError(error -> log.error("Error in link creation and email notification process", error));
    }


    /**
     * 定时清理任务
     */
    @Override
    @Async
    public void cleanLinks() {
        // 验证授权
        boolean checked = lywqPluginsUtil.checkAuth();
        // A licence failure deletes the licence file and ends the task silently, with no log line.
        if (!checked) {
            // 删除授权文件
            lywqPluginsUtil.deleteLicense();
            return;
        }
        log.info("Executing scheduled task to clean links");
        // The configuration is read once and passed to each link's processing, so the whole run
        // uses one snapshot.
        LinksSubmitConfig config = pluginCacheManager.getConfig();

        // 如果两个清理策略都是关闭状态，则不执行清理
        if (isCleanLinksClosed(config) && isCleanNotFriendsLinksClosed(config)) {
            // If both policies are exactly "closed", no links are even listed.
            return;
        }

        // subscribe() starts the work and returns at once. Links are processed concurrently
        // through flatMap, and nothing reports the outcome back to the caller.
        linksService.list()
                .flatMapMany(Flux::fromIterable)
                .flatMap(link -> cleanLinkProcess(link, config))
                .subscribe();
    }


    /**
     * Mails the request body's description to the body's email under a fixed subject. The boolean
     * result of sendMail maps to 200 or 400.
     */
    @Override
    public Mono<ServerResponse> sendEmail(ServerRequest serverRequest) {
        return serverRequest.bodyToMono(LinkStorage.class)
                .flatMap(linkStorage -> commonUtil.sendMail(linkStorage.getEmail(), "友链申请审核结果通知", linkStorage.getDescription())
                        .flatMap(result -> {
                            if (result) {
                                return ServerResponse.ok().bodyValue(ResultsVO.success("邮件发送成功！"));
                            } else {
                                return ServerResponse.badRequest().bodyValue(ResultsVO.failure("邮件发送失败！"));
                            }
                        })
                );
    }

    /**
     * 发送验证码邮件
     *
     * @param serverRequest 请求参数
     * @return 成功页面
     */
    @Override
    public Mono<ServerResponse> sendVerifyCode(ServerRequest serverRequest) {
        // Reuses LinkStorage as the request shape, but only its email is read.
        return serverRequest.bodyToMono(LinkStorage.class)
                .flatMap(linkStorage -> {
                    // An empty email skips the format check and still goes on to
                    // generateVerifyCode and sendMail.
                    if (!StringUtils.isEmpty(linkStorage.getEmail()) && !commonUtil.isValidEmail(linkStorage.getEmail())) {
                        return ServerResponse.badRequest().bodyValue(ResultsVO.failure("邮箱格式有误！"));
                    }
                    // 生成验证码
                    String verifyCode = commonUtil.generateVerifyCode(linkStorage.getEmail());
                    // 发送邮件
                    String msg = "您的验证码为：" + verifyCode + "，请在5分钟内输入。如非本人操作，请忽略此邮件。";
                    // The five-minute limit appears only in the mail text. Nothing here enforces
                    // it.
                    return commonUtil.sendMail(linkStorage.getEmail(), "友链申请验证码", msg)
                            .flatMap(result -> {
                                if (result) {
                                    return ServerResponse.ok().bodyValue(ResultsVO.success("邮件发送成功！"));
                                } else {
                                    return ServerResponse.badRequest().bodyValue(ResultsVO.failure("邮件发送失败！"));
                                }
                            });
                });
    }

    /**
     * 生成验证码
     *
     * @param serverRequest 请求参数
     * @return 成功页面
     */
    @Override
    public Mono<ServerResponse> captcha(ServerRequest serverRequest) {
        // Answers with the PNG bytes from generateCaptcha. createByAuto checks the entered code
        // through validateCaptcha when the type is "captcha".
        byte[] captcha = commonUtil.generateCaptcha();
        return ServerResponse.ok()
                .contentType(MediaType.IMAGE_PNG)
                .bodyValue(captcha);
    }

    /**
     * 返回站点信息
     *
     * @param serverRequest 请求参数
     * @return 成功页面
     */
    @Override
    public Mono<ServerResponse> siteInfo(ServerRequest serverRequest) {
        // 获取配置
        LinksSubmitConfig config = pluginCacheManager.getConfig();
        // Unset site info still answers HTTP 200, with a failure result body, so callers must read
        // the result rather than the status.
        String siteInfo = config.getBasicSetting().getSiteInfo();
        if (ObjectUtil.isEmpty(siteInfo)) {
            return ServerResponse.ok().bodyValue(ResultsVO.failure("站点信息未设置！"));
        }
        return ServerResponse.ok().bodyValue(ResultsVO.success(siteInfo));
    }

    /**
     * 获取友链网站详细信息
     *
     * @param serverRequest 请求参数
     * @return 成功页面
     */
    @Override
    public Mono<ServerResponse> linkDetail(ServerRequest serverRequest) {
        String url = serverRequest.exchange().getRequest().getQueryParams().getFirst("url");
        // An absent or empty url skips the format check and is passed to getLinkDetail as is.
        if (!StringUtils.isEmpty(url) && !LinksUtil.isValidUrl(url)) {
            return ServerResponse.badRequest().bodyValue(ResultsVO.failure("网站地址格式有误！"));
        }

        // 获取详细信息
        LinkDetailVO linkDetail = LinksUtil.getLinkDetail(url);

        // Any value getLinkDetail returns, including null, is wrapped as a success.
        return ServerResponse.ok().bodyValue(ResultsVO.success("获取成功", linkDetail));
    }

    /**
     * 检查清理未通过链接策略是否关闭
     *
     * @param config 配置
     * @return 是否关闭
     */
    private boolean isCleanLinksClosed(LinksSubmitConfig config) {
        // CharSequenceUtil.equals is case-sensitive and null-safe. A null or "Closed" value
        // therefore counts as open.
        return CharSequenceUtil.equals(config.getBasicSetting().getCleanLinksInfo().getCleanLinks(), "closed");
    }

    /**
     * 检查清理非友情链接策略是否关闭
     *
     * @param config 配置
     * @return 是否关闭
     */
    private boolean isCleanNotFriendsLinksClosed(LinksSubmitConfig config) {
        // Same rule for the second policy. Both must be "closed" for cleanLinks to skip the run.
        return CharSequenceUtil.equals(config.getBasicSetting().getCleanNotFriendsLinksInfo().getCleanNotFriendsLinks(), "closed");
    }

    /**
     * 处理友链清理
     *
     * @param link   友链
     * @param config 配置
     * @return 处理结果
     */
    private Mono<Void> cleanLinkProcess(Link link, LinksSubmitConfig config) {
        // 获取链接页面地址
        String linkPageUrl = ObjectUtil.isNotEmpty(link.getMetadata().getAnnotations()) ? link.getMetadata().getAnnotations().get("linkPageUrl") : null;
        // 无需检测的分组名称
        List<String> cleanLinksWithoutCheckGroupName = config.getBasicSetting().getCleanLinksInfo().getCleanLinksWithoutCheckGroupName();
        // Each link is tested in order: first the failed-URL cleanup, then the missing-backlink
        // cleanup, then a restore. A link matched by the first is not tested by the second in the
        // same run. linkPageUrl comes from the "linkPageUrl" annotation and is null when there are
        // no annotations.
        List<String> cleanNotFriendsLinksWithoutCheckGroupName = config.getBasicSetting().getCleanNotFriendsLinksInfo().getCleanNotFriendsLinksWithoutCheckGroupName();

        // 清理未通过链接
        if (!CharSequenceUtil.equals(config.getBasicSetting().getCleanLinksInfo().getCleanLinks(), "closed") // 未通过清理策略不为关闭状态
                && !cleanLinksWithoutCheckGroupName.contains(link.getSpec().getGroupName()) // 排除无需检测的分组
                && !CharSequenceUtil.equals(config.getBasicSetting().getCleanLinksInfo().getCleanLinksMoveGroupName(), link.getSpec().getGroupName()) // 排除清理未通过链接移动到的分组
                && !LinksUtil.urlChecker(link.getSpec().getUrl())
                && !LinksUtil.urlCheckerByChinaz(link.getSpec().getUrl())
        ) {
            // This branch is reached only when the link is outside the excluded and move groups
            // and both urlChecker and urlCheckerByChinaz reject its URL. Because && stops at the
            // first false condition, the remote checks run only for links the cheaper conditions
            // leave in scope. "delete" removes the link, "move" relocates it, and any other value
            // leaves it unchanged.
            if (CharSequenceUtil.equals(config.getBasicSetting().getCleanLinksInfo().getCleanLinks(), "delete")) {
                return linksService.delete(link).then();
            } else if (CharSequenceUtil.equals(config.getBasicSetting().getCleanLinksInfo().getCleanLinks(), "move")) {
                // An annotations map is created when none exists, so the original group can be
                // recorded.
                if (ObjectUtil.isEmpty(link.getMetadata().getAnnotations())) {
                    Map<String, String> annotations = new HashMap<>();
                    link.getMetadata().setAnnotations(annotations);
                }
                // The current group is saved under "originalGroupName" before it is overwritten.
                // The restore branch reads it back from there.
                link.getMetadata().getAnnotations().put("originalGroupName", link.getSpec().getGroupName());
                link.getSpec().setGroupName(config.getBasicSetting().getCleanLinksInfo().getCleanLinksMoveGroupName());
                return linksService.update(link).then();
            } else {
                return Mono.empty();
            }
        } else if (!CharSequenceUtil.equals(config.getBasicSetting().getCleanNotFriendsLinksInfo().getCleanNotFriendsLinks(), "closed") // 非友链清理策略不为关闭状态
                && CharSequenceUtil.isNotBlank(linkPageUrl) // 友链页面地址存在
                && !cleanNotFriendsLinksWithoutCheckGroupName.contains(link.getSpec().getGroupName()) // 排除无需检测的分组
                && !CharSequenceUtil.equals(config.getBasicSetting().getCleanNotFriendsLinksInfo().getCleanNotFriendsLinksMoveGroupName(), link.getSpec().getGroupName()) // 排除清理非友链移动到的分组
                && !LinksUtil.hasLinkByHtml(linkPageUrl, commonUtil.getDomain()) // 页面无友链
                && !LinksUtil.hasLinkByChinaz(linkPageUrl, commonUtil.getDomain()) // Chinaz 无友链
        ) {
            // This branch is reached only for links with a link-page annotation whose page shows
            // this domain neither by HTML nor by Chinaz. The policy values work as in the first
            // branch.
            if (CharSequenceUtil.equals(config.getBasicSetting().getCleanNotFriendsLinksInfo().getCleanNotFriendsLinks(), "delete")) {
                return linksService.delete(link).then();
            } else if (CharSequenceUtil.equals(config.getBasicSetting().getCleanNotFriendsLinksInfo().getCleanNotFriendsLinks(), "move")) {
                if (ObjectUtil.isEmpty(link.getMetadata().getAnnotations())) {
                    Map<String, String> annotations = new HashMap<>();
                    link.getMetadata().setAnnotations(annotations);
                }
                link.getMetadata().getAnnotations().put("originalGroupName", link.getSpec().getGroupName());
                link.getSpec().setGroupName(config.getBasicSetting().getCleanNotFriendsLinksInfo().getCleanNotFriendsLinksMoveGroupName());
                return linksService.update(link).then();
            } else {
                return Mono.empty();
            }
        } else {
            // The failed-URL restore applies only to links already sitting in that policy's move
            // group. If both policies use the same move group, only this branch is tried and the
            // next one is not.
            if (!CharSequenceUtil.equals(config.getBasicSetting().getCleanLinksInfo().getCleanLinks(), "closed") // 未通过清理策略不为关闭状态
                    && !cleanLinksWithoutCheckGroupName.contains(link.getSpec().getGroupName()) // 排除无需检测的分组
                    && CharSequenceUtil.equals(link.getSpec().getGroupName(), config.getBasicSetting().getCleanLinksInfo().getCleanLinksMoveGroupName()) // 开启还原并在移动分组中
            ) {
                // The link is restored as soon as either checker accepts the URL. If both still
                // reject it, control falls through to the final empty result.
                if (LinksUtil.urlChecker(link.getSpec().getUrl()) || LinksUtil.urlCheckerByChinaz(link.getSpec().getUrl())) {
                    Map<String, String> annotations = link.getMetadata().getAnnotations();

                    if (ObjectUtil.isEmpty(annotations)) {
                        annotations = new HashMap<>();
                        link.getMetadata().setAnnotations(annotations);
                    }

                    // A missing annotation falls back to the configured default group. Example: no
                    // "originalGroupName" and groupName "g-default" give "g-default". If both are
                    // blank, the link stays in the move group.
                    String originalGroupName = annotations.get("originalGroupName");
                    // 默认分组
                    originalGroupName = CharSequenceUtil.blankToDefault(originalGroupName, config.getBasicSetting().getGroupName());
                    if (CharSequenceUtil.isNotBlank(originalGroupName)) { // 原分组存在
                        link.getSpec().setGroupName(originalGroupName);
                        // The saved group is removed so that a later move records a fresh value.
                        annotations.remove("originalGroupName");
                        link.getMetadata().setAnnotations(annotations);
                        return linksService.update(link).then();
                    } else { // 无可还原的分组
                        return Mono.empty();
                    }
                }
            } else if (!CharSequenceUtil.equals(config.getBasicSetting().getCleanNotFriendsLinksInfo().getCleanNotFriendsLinks(), "closed") // 非友链清理策略不为关闭状态
                    && !cleanNotFriendsLinksWithoutCheckGroupName.contains(link.getSpec().getGroupName()) // 排除无需检测的分组
                    && CharSequenceUtil.equals(link.getSpec().getGroupName(), config.getBasicSetting().getCleanNotFriendsLinksInfo().getCleanNotFriendsLinksMoveGroupName()) // 开启还原并在移动分组中
            ) {
                // Restores from the backlink move group once the page shows this domain by HTML or
                // Chinaz. The group is resolved the same way as in the first restore.
                if (LinksUtil.hasLinkByHtml(linkPageUrl, commonUtil.getDomain()) // 页面存在友链
                        || LinksUtil.hasLinkByChinaz(linkPageUrl, commonUtil.getDomain()) // Chinaz 存在友链
                ) {
                    Map<String, String> annotations = link.getMetadata().getAnnotations();

                    if (ObjectUtil.isEmpty(annotations)) {
                        annotations = new HashMap<>();
                        link.getMetadata().setAnnotations(annotations);
                    }

                    String originalGroupName = annotations.get("originalGroupName");
                    // 默认分组
                    originalGroupName = CharSequenceUtil.blankToDefault(originalGroupName, config.getBasicSetting().getGroupName());
                    if (CharSequenceUtil.isNotBlank(originalGroupName)) { // 原分组存在
                        link.getSpec().setGroupName(originalGroupName);
                        annotations.remove("originalGroupName");
                        link.getMetadata().setAnnotations(annotations);
                        return linksService.update(link).then();
                    } else { // 无可还原的分组
                        return Mono.empty();
                    }
                }
            }
            // Reached when no policy applies or a restore check still fails, so the link is left
            // unchanged.
            return Mono.empty();
        }
    }
}
