// 友链自助提交表单：页面按钮调用 openOverlay() 打开表单
var linksSubmitApi = '/apis/linksSubmit.melvitro.site/v1alpha1/';

function openOverlay() {
    document.getElementById('linksSubmit-overlay').style.display = 'flex';
    var select = document.getElementById('groupName');
    if (select && !select.options.length) {
        linksSubmitRequest('linkGroups').then(function (groups) {
            (Array.isArray(groups) ? groups : []).forEach(function (group) {
                select.add(new Option(group.displayName, group.groupId, group.selected, group.selected));
            });
        });
    }
}

// 表单内的点击不会冒泡到遮罩层，点击遮罩层空白处关闭
function closeOverlay(event) {
    event.currentTarget.style.display = 'none';
}

function linksSubmitToast(message, ms) {
    var toast = document.createElement('div');
    toast.className = 'linksSubmit-toast';
    toast.textContent = message;
    document.body.appendChild(toast);
    setTimeout(function () {
        toast.remove();
    }, ms || 2000);
}

function validateUrl(url) {
    return /^https?:\/\/[^\s/$.?#][^\s]*$/i.test(url);
}

function validateEmail(email) {
    return /^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(email);
}

function linksSubmitValue(id) {
    var input = document.getElementById(id);
    return input ? input.value.trim() : '';
}

function linksSubmitRequest(path, body) {
    var options = body ? {method: 'POST', headers: {'Content-Type': 'application/json'}, body: JSON.stringify(body)} : {};
    return fetch(linksSubmitApi + path, options).then(function (response) {
        return response.json();
    }).catch(function () {
        return {success: false, message: '网络错误，请稍后重试'};
    });
}

// 根据填写的网站地址获取名称、图标、描述与 RSS
function getLinkDetail() {
    var url = linksSubmitValue('url');
    if (!validateUrl(url)) {
        linksSubmitToast('请先填写正确的网站地址', 2000);
        return;
    }
    linksSubmitToast('正在获取网站信息…', 1500);
    linksSubmitRequest('linkDetail?url=' + encodeURIComponent(url)).then(function (result) {
        if (!result.success) {
            linksSubmitToast(result.message, 2000);
            return;
        }
        ['displayName', 'logo', 'description', 'rssUrl'].forEach(function (id) {
            var input = document.getElementById(id);
            if (input && result.data[id]) {
                input.value = result.data[id];
                if (typeof checkInput === 'function') {
                    checkInput(input);
                }
            }
        });
    });
}

function refreshVerifyCode() {
    document.getElementById('verifyCodeImg').src = linksSubmitApi + 'captcha?t=' + Date.now();
}

function sendVerifyCode(button) {
    var email = linksSubmitValue('email');
    if (!validateEmail(email)) {
        linksSubmitToast('请先填写正确的邮箱地址', 2000);
        return;
    }
    button.disabled = true;
    linksSubmitRequest('sendVerifyCode', {email: email}).then(function (result) {
        button.disabled = false;
        linksSubmitToast(result.message, 2000);
    });
}

function linksSubmitAction(redirectPage) {
    var link = {};
    ['displayName', 'url', 'logo', 'groupName', 'linkPageUrl', 'rssUrl', 'description', 'email'].forEach(function (id) {
        link[id] = linksSubmitValue(id);
    });
    var path = 'createByAuto?verifyCode=' + encodeURIComponent(linksSubmitValue('verifyCode'));
    linksSubmitRequest(path, link).then(function (result) {
        linksSubmitToast(result.message, 3000);
        if (document.getElementById('verifyCodeImg')) {
            refreshVerifyCode(); // 图形验证码只能使用一次
        }
        if (result.success && redirectPage) {
            setTimeout(function () {
                location.href = redirectPage;
            }, 1500);
        }
    });
}
