/*
 * Holds the HTML, CSS and script fragments for a link-submission form and picks among them by type
 * code. The strings carry ${name} tokens (version, colors, selectors, title, redirect page,
 * verify-code markup, form body) that a caller has to replace before the markup is usable; nothing
 * here does that replacing. The form markup fits inside the overlay's ${linksSubmitFormHtml} slot,
 * and the color style block supplies the CSS variables that the form's script and icon read. The
 * three static selectors map a verify-code type string or a template number to one fragment,
 * falling back to an empty string.
 */
package site.melvitro.linksSubmit;

/**
 * Every member is static, so the class is used without instances; each constant is a fixed string
 * and each method returns one of them, or an empty string, without touching shared state.
 */
public class LinksSubmitHtmlTpl {
    // 导入js
    public static final String LINKS_SUBMIT_JS = "<script src=\"/plugins/LinksSubmit/assets/static/linkssubmit.js?version=${version}\"></script>\n";
    // HTML模版
    public static final String HTML_TPL_CUSTOM = "${customTpl}\n";
    /**
     * Stylesheet link for template 1, returned by getCssTpl for type 1. The ${version} query
     * token, like the one in LINKS_SUBMIT_JS, changes the URL whenever the value changes, so
     * browsers fetch a fresh file instead of reusing a cached one.
     */
    public static final String HTML_TPL_ONE_CSS = "<link href=\"/plugins/LinksSubmit/assets/static/linksSubmitOne.css?version=${version}\" rel=\"stylesheet\" />\n";

    /**
     * The :root rule repeats the light values, so the palette applies even when neither
     * ${light-selector} nor ${dark-selector} matches; the two selector rules then override the
     * same nine variables for each mode. --rem-multiplier divides --box-base-size by 16, and the
     * form's icon multiplies it by 3rem inside calc, so ${boxBaseSize} must be a unitless number:
     * 16 gives 1 and a 3rem icon, 20 gives 1.25 and a 3.75rem icon. checkInput reads
     * --success-color and --warning-color from here at runtime.
     */
    public static final String HTML_TPL_ONE_CSS_COLOR = """
                <style>
                :root {
                    --border-radius: 0.75rem;
                    --background-color: ${light-backgroundColor};
                    --input-background-color: ${light-inputBackgroundColor};
                    --text-color: ${light-textColor};
                    --info-color: ${light-infoColor};
                    --warning-color: ${light-warningColor};
                    --success-color: ${light-successColor};
                    --tip-color: ${light-tipColor};
                    --button-color: ${light-buttonColor};
                    --button-active-color: ${light-buttonActiveColor};
                    --box-base-size: ${boxBaseSize};
                    --rem-multiplier: calc(var(--box-base-size) / 16);
                }
                /* 日间模式配色 */
                ${light-selector} {
                    --background-color: ${light-backgroundColor};
                    --input-background-color: ${light-inputBackgroundColor};
                    --text-color: ${light-textColor};
                    --info-color: ${light-infoColor};
                    --warning-color: ${light-warningColor};
                    --success-color: ${light-successColor};
                    --tip-color: ${light-tipColor};
                    --button-color: ${light-buttonColor};
                    --button-active-color: ${light-buttonActiveColor};
                }
                /* 夜间模式配色 */
                ${dark-selector} {
                    --background-color: ${dark-backgroundColor};
                    --input-background-color: ${dark-inputBackgroundColor};
                    --text-color: ${dark-textColor};
                    --info-color: ${dark-infoColor};
                    --warning-color: ${dark-warningColor};
                    --success-color: ${dark-successColor};
                    --tip-color: ${dark-tipColor};
                    --button-color: ${dark-buttonColor};
                    --button-active-color: ${dark-buttonActiveColor};
                }
                </style>
                """;

    /**
     * Template 1 form; its onclick stops propagation so clicks inside the form never reach the
     * overlay's closeOverlay handler. On blur, checkInput finds the label and cut div through the
     * input's parent, so each field must keep that wrapper. A blank required field gets its label
     * reset and a 2000 ms toast. Otherwise the label floats in --success-color, url and email
     * inputs go through validateUrl or validateEmail, and a required field that fails turns
     * --warning-color with a format toast. The type=button submit passes ${redirectPage} in single
     * quotes to linksSubmitAction.
     */
    public static final String HTML_TPL_ONE =
            """
                    <form id="linksSubmit-form" class="linksSubmit-form" onclick="event.stopPropagation()">
                        <div class="linksSubmit-title-container">
                            ${titleDiyHtml}
                        </div>
                        <div class="linksSubmit-input-container">
                            <div class="linksSubmit-input-option">
                                <input placeholder="" type="text" class="linksSubmit-input" id="displayName" name="displayName" required onblur="checkInput(this)">
                                <div class="linksSubmit-cut"></div>
                                <label class="linksSubmit-iLabel" for="displayName">网站名称</label>
                            </div>
                            <div class="linksSubmit-input-option">
                                <input placeholder="" type="url" class="linksSubmit-input linksSubmit-url" id="url" name="url" required onblur="checkInput(this)">
                                <div class="linksSubmit-urlDiv">
                                    <a href="javascript:;" onclick="getLinkDetail()" title="获取网站信息">
                                        <svg t="1728469542508" class="get-link-detail-icon" viewBox="0 0 1024 1024" version="1.1" xmlns="http://www.w3.org/2000/svg" p-id="4299" width="calc(3rem * var(--rem-multiplier))" height="calc(3rem * var(--rem-multiplier))"><path d="M927.377 793.232L717.773 583.624c73.99-132.42 54.809-302.901-57.762-415.47-135.812-135.812-356.026-135.812-491.852 0-135.82 135.834-135.82 356.048 0 491.873 112.56 112.566 283.042 131.739 415.454 57.737L793.237 927.38c37.045 37.053 92.82 41.339 124.558 9.579l19.162-19.162c31.756-31.747 27.472-87.521-9.58-124.565zM215.785 612.385c-109.51-109.508-109.51-287.064 0-396.59 109.533-109.516 287.088-109.516 396.591 0 109.53 109.526 109.53 287.081 0 396.59-109.503 109.526-287.066 109.526-396.591 0zM601.688 252.79l-20.823-24.19-77.283 66.483c-6.713-3.761-14.331-6.084-22.568-6.084-25.715 0-46.564 20.844-46.564 46.543 0 15.607 7.755 29.336 19.538 37.782l-31.22 112.79c-4.76 1.243-9.25 3.143-13.291 5.73l-67.543-39.324c1.542-4.618 2.578-9.482 2.578-14.614 0-25.699-20.858-46.55-46.554-46.55-25.707 0-46.551 20.851-46.551 46.55 0 11.553 4.362 21.982 11.337 30.134l-51.629 85.847 27.354 16.456 52.088-86.636c2.43 0.393 4.86 0.748 7.4 0.748 8.742 0 16.82-2.56 23.8-6.74l68.378 39.809c-1.308 4.288-2.224 8.756-2.224 13.479 0 25.71 20.841 46.553 46.551 46.553 25.704 0 46.551-20.844 46.551-46.553 0-18.301-10.669-33.974-26.022-41.578l29.8-107.705c23.904-1.963 42.763-21.763 42.763-46.177 0-5.76-1.182-11.213-3.1-16.3l77.234-66.453z" p-id="4300"></path></svg>
                                    </a>
                                </div>
                                <div class="linksSubmit-cut"></div>
                                <label class="linksSubmit-iLabel" for="url">网站地址</label>
                                <span class="linksSubmit-iLabel-tip">（请填写完整的网址，例如：https://www.example.com）</span>
                            </div>
                            <div class="linksSubmit-input-option">
                                <input placeholder="" type="url" class="linksSubmit-input" id="logo" name="logo" onblur="checkInput(this)">
                                <div class="linksSubmit-cut"></div>
                                <label class="linksSubmit-iLabel" for="logo">网站图标</label>
                            </div>
                            <div class="linksSubmit-input-option">
                                <select class="linksSubmit-input" id="groupName" name="groupName" onblur="checkInput(this)">
                                </select>
                                <div class="linksSubmit-cut"></div>
                                <label class="linksSubmit-iLabel" for="groupName">友链分组</label>
                            </div>
                            <div class="linksSubmit-input-option">
                                <input placeholder="" type="url" class="linksSubmit-input" id="linkPageUrl" name="linkPageUrl" onblur="checkInput(this)">
                                <div class="linksSubmit-cut"></div>
                                <label class="linksSubmit-iLabel" for="linkPageUrl">友链页面</label>
                                <span class="linksSubmit-iLabel-tip">（贵站展示本站链接的页面地址，一般是友链页面，填写后将自动验证友链关系有效性）</span>
                            </div>
                            <div class="linksSubmit-input-option">
                                <input placeholder="" type="url" class="linksSubmit-input" id="rssUrl" name="rssUrl" onblur="checkInput(this)">
                                <div class="linksSubmit-cut"></div>
                                <label class="linksSubmit-iLabel" for="rssUrl">RSS 地址</label>
                                <span class="linksSubmit-iLabel-tip">（用于抓取文章）</span>
                            </div>
                            <div class="linksSubmit-input-option description">
                                <textarea placeholder="" class="linksSubmit-input" id="description" name="description" onblur="checkInput(this)"></textarea>
                                <div class="linksSubmit-cut"></div>
                                <label class="linksSubmit-iLabel" for="description">网站描述</label>
                            </div>
                            <div class="linksSubmit-input-option">
                                <input placeholder="" type="email" class="linksSubmit-input" id="email" name="email" required onblur="checkInput(this)">
                                <div class="linksSubmit-cut"></div>
                                <label class="linksSubmit-iLabel" for="email">邮箱地址</label>
                                <span class="linksSubmit-iLabel-tip">（用于接收通知）</span>
                            </div>
                            <div class="linksSubmit-input-option">
                                <input placeholder="" type="text" class="linksSubmit-input linksSubmit-verifyCode" id="verifyCode" name="verifyCode" required onblur="checkInput(this)">
                                <div class="linksSubmit-verifyCodeDiv">
                                    ${verifyCodeHtmlTpl}
                                </div>
                                <div class="linksSubmit-cut linksSubmit-cut-short"></div>
                                <label class="linksSubmit-iLabel" for="verifyCode">验证码</label>
                            </div>
                            <button class="linksSubmit-submit" type="button" onclick="linksSubmitAction('${redirectPage}')">提交链接</button>
                        </div>
                    </form>
                    <script>
                        function getCSSVariableValue(variable) {
                            return getComputedStyle(document.documentElement).getPropertyValue(variable).trim();
                        }
                        function checkInput(e) {
                            var inputValue = e.value.trim();
                            var isValid = false;
                            var successColor = getCSSVariableValue('--success-color');
                            var warningColor = getCSSVariableValue('--warning-color');
                            if (inputValue === '' && e.required) {
                                e.parentNode.querySelector('.linksSubmit-iLabel').style.transform = '';
                                e.parentNode.querySelector('.linksSubmit-iLabel').style.color = '';
                                e.parentNode.querySelector('.linksSubmit-cut').style.transform = '';
                                var inputLabel = e.parentNode.querySelector('.linksSubmit-iLabel').innerHTML;
                                linksSubmitToast(inputLabel + '不能为空', 2000);
                            } else {
                                e.parentNode.querySelector('.linksSubmit-iLabel').style.transform = 'translateY(-30px) translateX(10px) scale(0.75)';
                                e.parentNode.querySelector('.linksSubmit-iLabel').style.color = successColor;
                                e.parentNode.querySelector('.linksSubmit-cut').style.transform = 'translateY(8px)';
                                if (e.type === 'url') {
                                    isValid = validateUrl(inputValue);
                                } else if (e.type === 'email') {
                                    isValid = validateEmail(inputValue);
                                } else {
                                    isValid = true;
                                }
                                if (!isValid && e.required) {
                                    console.log('输入值无效', e);
                                    e.parentNode.querySelector('.linksSubmit-iLabel').style.color = warningColor;
                                    var inputLabel = e.parentNode.querySelector('.linksSubmit-iLabel').innerHTML;
                                    linksSubmitToast(inputLabel + '格式不正确', 2000);
                                }
                            }
                        }
                    </script>
                    """;
    // 遮罩层html模版
    public static final String HTML_TPL_OVERLAY =
            """
                    <!-- linksSubmit遮罩层 -->
                    <style>
                        /* 定义动画 */
                        @keyframes fadeIn {
                            0% {
                                opacity: 0;
                            }
                            100% {
                                opacity: 1;
                            }
                        }
                        .linksSubmit-overlay {
                            background-color: rgba(0, 0, 0, 20%);
                            position: fixed;
                            top: 0;
                            left: 0;
                            width: 100%;
                            height: 100%;
                            display: none;
                            justify-content: center;
                            align-items: flex-start;
                            z-index: 9999;
                            overflow: overlay;
                            /* 添加动画属性 */
                            animation: fadeIn 0.5s ease-in-out forwards; /* 动画名称、持续时间、缓动函数、播放方向 */
                        }
                    </style>
                    <div class="linksSubmit-overlay" id="linksSubmit-overlay" onclick="closeOverlay(event)">
                    ${linksSubmitFormHtml}
                    </div>
                    <!-- linksSubmit遮罩层 -->
                    """;
    //验证码模版
    public static final String verifyCodeImgTpl = """
                <img id="verifyCodeImg" class="linksSubmit-verifyCodeImg" src="/apis/linksSubmit.melvitro.site/v1alpha1/captcha"
                     title="点击刷新验证码"
                     alt="验证码">
                <a class="linksSubmit-verifyCodeImg-refresh" href="javascript:void(0);" onclick="refreshVerifyCode()">看不清？换一张</a>
                """;
    /**
     * Fragment for the "email" verify-code type: a type=button control whose click calls
     * sendVerifyCode with the button itself. The captcha fragment above instead loads its image
     * from the plugin's captcha endpoint and offers a refreshVerifyCode link. Both are markup for
     * the ${verifyCodeHtmlTpl} spot beside the verifyCode input.
     */
    public static final String verifyCodeBtnTpl = """
                <button id="verifyCodeBtn" class="linksSubmit-verifyCodeBtn" type="button" onclick="sendVerifyCode(this)">获取验证码</button>
                """;

    // 根据验证码类型返回对应的HTML模版
    public static String getVerifyCodeHtmlTpl(String verifyCodeType) {
        // A String switch compares with equals, so matching is case-sensitive ("Email" falls to
        // default), and a null verifyCodeType throws NullPointerException before any case is
        // tested.
        switch (verifyCodeType) {
            case "captcha":
                // "captcha" gets the image fragment, so the code is typed from a picture rather
                // than requested by button.
                return verifyCodeImgTpl;
            case "email":
                return verifyCodeBtnTpl;
            // Any other value, including an empty string, yields an empty fragment, leaving the
            // verify-code slot with neither image nor button while the verifyCode input is still
            // required.
            default:
                return "";
        }
    }

    // 根据类型返回对应的HTML模版
    public static String getHtmlTpl(Integer tplType) {
        // tplType is unboxed for the switch, so passing null throws NullPointerException instead
        // of reaching default.
        switch (tplType) {
            case 0:
                // Type 0 returns only the ${customTpl} token plus a newline, so the entire form
                // markup comes from whatever replaces that token.
                return HTML_TPL_CUSTOM;
            case 1:
                // Type 1 returns the built-in form. Its ${titleDiyHtml}, ${verifyCodeHtmlTpl} and
                // ${redirectPage} tokens are still unfilled, and its colors and icon sizing depend
                // on the variables from HTML_TPL_ONE_CSS_COLOR.
                return HTML_TPL_ONE;
            default:
                // Unknown numbers such as 2 or -1 produce an empty string rather than an error.
                return "";
        }
    }

    // 根据类型返回对应的CSS模版
    public static String getCssTpl(Integer tplType) {
        // Uses the same numbers as getHtmlTpl and, like it, fails on unboxing when tplType is
        // null. Only the stylesheet link comes back; HTML_TPL_ONE_CSS_COLOR and LINKS_SUBMIT_JS
        // are not part of this result.
        switch (tplType) {
            case 0:
                // Type 0 gets no stylesheet link, so any styling has to arrive with the custom
                // markup itself.
                return "";
            case 1:
                // Type 1 pairs the built-in form with its own stylesheet, keeping the two template
                // numbers in step.
                return HTML_TPL_ONE_CSS;
            default:
                return "";
        }
    }

}
