/*
 * Holds the CSS and JavaScript text injected into web pages, in three layers: a stylesheet and
 * typography pass that keep content within the viewport width, a DOM pass that removes page
 * chrome, and an interception function that limits navigation and network requests. LAYER1_CSS
 * hides the sd-stripped class, which LAYER2_STRIP adds to each node before detaching it.
 * LAYER3_INTERCEPT is a bare function expression and runs only once an argument list is appended;
 * jsStringArray turns Kotlin lists such as FORBIDDEN_PATHS into JS array literals for those
 * arguments. The typography and interception scripts set window flags, so injecting them again
 * into the same page does nothing. Blocked actions and cross-origin link clicks are reported as
 * JSON strings through SdNative.postMessage.
 */
package cn.brilarel.sd.ui.web

/**
 * JS 注入资源。
 *
 * 三层降级护栏：
 * - 第一层（LAYER1）：最小样式兜底，解决 overflow-x。
 * - 第二层（LAYER2）：独立执行，移除 header/footer/侧边栏/浮窗/广告等非正文节点。
 * - 第三层（LAYER3）：拦截策略，window.open 一律拦截、异域链接拦截、越权请求拦截
 *   （跨域 API / scheme 非 http(s) / 命中登录/鉴权/支付路径）。
 */
object ShellScripts {

    /**
     * 第一层：最小样式兜底。
     * 覆盖常见节点 max-width 为 100% 与 overflow-x，并隐藏滚动条与已剥离节点。
     */
    const val LAYER1_CSS: String = """
        html, body {
          max-width: 100% !important;
          overflow-x: hidden !important;
          -webkit-text-size-adjust: 100% !important;
          text-size-adjust: 100% !important;
          background: #F4F6F8 !important;
        }
        img, video, iframe, canvas, svg, table {
          max-width: 100% !important;
          height: auto !important;
        }
        ::-webkit-scrollbar { width: 0 !important; height: 0 !important; }
        .sd-stripped { display: none !important; }
    """

    /**
     * 第一层（续）：正文二次瘦身。
     *
     * - font-size < 12px 的纯文字节点：强制抬升为 12px。
     * - 大圆角卡片标准化：border-radius 大于 16px 的统一为 16px。
     *
     * 每类最多处理前 800 个节点。
     */
    const val LAYER1_TYPOGRAPHY: String = """
        (function () {
          if (window.__sdTypoFixed) return;
          window.__sdTypoFixed = true;
          try {
            var nodes = document.querySelectorAll('p,span,div,li,td,a,label,em,strong,small,dd,dt,th');
            var limit = 800;
            for (var i = 0; i < nodes.length && i < limit; i++) {
              var el = nodes[i];
              if (!el.textContent || !el.textContent.trim()) continue;
              if (el.children.length > 0) continue;
              var fs = parseFloat(getComputedStyle(el).fontSize) || 0;
              if (fs > 0 && fs < 12) el.style.setProperty('font-size', '12px', 'important');
            }
            var boxed = document.querySelectorAll('div,section,article,img,button,a');
            for (var j = 0; j < boxed.length && j < limit; j++) {
              var br = parseFloat(getComputedStyle(boxed[j]).borderTopLeftRadius) || 0;
              if (br > 16) boxed[j].style.setProperty('border-radius', '16px', 'important');
            }
          } catch (e) {}
        })();
    """

    /**
     * 第二层：安全阀 DOM 剥离。返回实际移除的节点数。
     * 命中的元素被挂上 sd-stripped（display:none 兜底）并从 DOM 移除；
     * 带 data-sd-keep 或位于 [data-sd-keep] / .sd-page 内的节点不剥。
     */
    val STRIP_SELECTORS: List<String> = listOf(
        "header", "footer", ".navbar",
        ".nav-bar", ".top-bar", ".topbar", ".site-header", ".header",
        ".sidebar", ".side-bar", ".aside", ".drawer",
        ".float-btn", ".floating", ".float-box", ".fixed-bar",
        ".footer-nav", ".tabbar", ".tab-bar", ".bottom-nav",
        ".kefu-float", ".customer-service-float", ".back-to-top",
        "[class*=\"advert\"]", "[id*=\"advert\"]"
    )

    /**
     * The selector array is written out here and is not read from STRIP_SELECTORS, so the two
     * lists must be edited together. A match is skipped if it or an ancestor has data-sd-keep, or
     * if it sits inside .sd-page. querySelectorAll returns a static list, so a match nested in an
     * already removed match is still detached from its detached parent and counted: a .header
     * inside a header adds 2. A body > h1 is removed only when its trimmed text equals the trimmed
     * document.title. Any exception is swallowed, and the function returns the count reached so
     * far.
     */
    const val LAYER2_STRIP: String = """
        (function () {
          var SELECTORS = [
            'header', 'footer',
            '.navbar', '.nav-bar', '.top-bar', '.topbar', '.site-header', '.header',
            '.sidebar', '.side-bar', '.aside', '.drawer',
            '.float-btn', '.floating', '.float-box', '.fixed-bar',
            '.footer-nav', '.tabbar', '.tab-bar', '.bottom-nav',
            '.kefu-float', '.customer-service-float', '.back-to-top',
            '[class*="advert"]', '[id*="advert"]'
          ];
          var removed = 0;
          try {
            var nodes = document.querySelectorAll(SELECTORS.join(','));
            for (var i = 0; i < nodes.length; i++) {
              var el = nodes[i];
              if (el.hasAttribute('data-sd-keep')) continue;
              if (el.closest && el.closest('[data-sd-keep]')) continue;
              if (el.closest && el.closest('.sd-page')) continue;
              el.classList.add('sd-stripped');
              if (el.parentNode) { el.parentNode.removeChild(el); removed++; }
            }
            // 页面级重复标题：只处理 body 直属节点
            var h1 = document.querySelector('body > h1');
            if (h1 && document.title && h1.textContent.trim() === document.title.trim()) {
              h1.classList.add('sd-stripped');
              if (h1.parentNode) h1.parentNode.removeChild(h1);
              removed++;
            }
          } catch (e) {}
          return removed;
        })();
    """

    /**
     * 第三层：JS 拦截策略。注入参数：allowedHosts（站点白名单域名，数组）、
     * forbiddenPaths（登录/鉴权/支付相关越权路径，正则源字符串数组）。
     */
    val FORBIDDEN_PATHS: List<String> = listOf(
        "^/login\\b", "^/signin\\b",
        "^/auth/login",
        "^/pay\\b", "^/cashier\\b", "^/payment\\b"
    )

    /**
     * Takes allowedHosts (host names) and forbiddenPaths (regex source strings). hostOk needs an
     * exact, case-insensitive hostname match, so subdomains need their own entries. fetch and XHR
     * check the host first, so the page's own host must be listed, and an empty list blocks every
     * parseable request. Forbidden paths are tested only on same-origin URLs, with the 'i' flag.
     * For example, "^/pay\b" blocks /pay?x=1 and /pay/done but not /paypal, because y and p form
     * no word boundary. URLs that fail to parse go to the original fetch or open. A blocked fetch
     * returns a rejected promise, while a blocked XHR open throws synchronously. The click
     * listener uses the capture phase. It ignores hrefs that are empty, start with #, or start
     * with javascript:. It cancels links with other schemes. It cancels cross-origin http(s) links
     * and forwards them as nav.openPage, passing data-sd-title as the title.
     */
    const val LAYER3_INTERCEPT: String = """
        (function (allowedHosts, forbiddenPaths) {
          if (window.__sdIntercepted) return;
          window.__sdIntercepted = true;

          function hostOk(h) {
            h = String(h || '').toLowerCase();
            for (var i = 0; i < allowedHosts.length; i++) {
              if (h === String(allowedHosts[i]).toLowerCase()) return true;
            }
            return false;
          }
          function pathBlocked(p) {
            for (var i = 0; i < forbiddenPaths.length; i++) {
              if (new RegExp(forbiddenPaths[i], 'i').test(p)) return true;
            }
            return false;
          }
          function notify(kind, detail) {
            try { SdNative.postMessage(JSON.stringify({ id: 'sys', method: 'shell.report', params: { kind: kind, detail: detail }, token: window.__SD_BRIDGE_TOKEN })); } catch (e) {}
          }

          // 1) window.open 一律不外跳
          window.open = function (url) {
            if (url) { notify('block.window_open', String(url).slice(0, 200)); }
            return null;
          };

          // 2) 链接点击
          document.addEventListener('click', function (ev) {
            var a = ev.target && ev.target.closest ? ev.target.closest('a[href]') : null;
            if (!a) return;
            var href = a.getAttribute('href') || '';
            if (!href || href.charAt(0) === '#' || href.indexOf('javascript:') === 0) return;
            var abs;
            try { abs = new URL(href, location.href); } catch (e) { return; }
            if (abs.protocol !== 'http:' && abs.protocol !== 'https:') {
              ev.preventDefault();
              notify('block.scheme', abs.protocol);
              return;
            }
            if (abs.origin === location.origin) return;
            ev.preventDefault();
            notify('block.cross_origin', abs.host);
            try {
              SdNative.postMessage(JSON.stringify({
                id: 'sys', method: 'nav.openPage',
                params: { url: abs.toString(), title: a.getAttribute('data-sd-title') || '' },
                token: window.__SD_BRIDGE_TOKEN
              }));
            } catch (e) {}
          }, true);

          // 3) fetch
          if (window.fetch) {
            var rawFetch = window.fetch;
            window.fetch = function (input, init) {
              var url;
              try { url = new URL(input instanceof Request ? input.url : String(input), location.href); }
              catch (e) { return rawFetch.apply(window, arguments); }
              if (!hostOk(url.hostname)) {
                notify('block.fetch', url.hostname);
                return Promise.reject(new Error('blocked_by_shell'));
              }
              if (url.origin === location.origin && pathBlocked(url.pathname)) {
                notify('block.site_login_pay', url.pathname);
                return Promise.reject(new Error('blocked_by_shell'));
              }
              return rawFetch.apply(window, arguments);
            };
          }

          // 4) XMLHttpRequest
          if (window.XMLHttpRequest) {
            var rawOpen = XMLHttpRequest.prototype.open;
            XMLHttpRequest.prototype.open = function (method, url) {
              var abs;
              try { abs = new URL(url, location.href); } catch (e) { return rawOpen.apply(this, arguments); }
              if (!hostOk(abs.hostname)) {
                notify('block.xhr', abs.hostname);
                throw new Error('blocked_by_shell');
              }
              if (abs.origin === location.origin && pathBlocked(abs.pathname)) {
                notify('block.site_login_pay', abs.pathname);
                throw new Error('blocked_by_shell');
              }
              return rawOpen.apply(this, arguments);
            };
          }
        })
    """

    /**
     * Each item is wrapped in double quotes. Backslashes are escaped before quotes; in the reverse
     * order, the backslash added in front of a quote would itself be doubled. For example, the
     * Kotlin value ^/pay\b becomes "^/pay\\b", which JavaScript reads back as ^/pay\b before
     * passing it to RegExp. An empty list gives [].
     */
    fun jsStringArray(items: List<String>): String =
        items.joinToString(",", "[", "]") { "\"${it.replace("\\", "\\\\").replace("\"", "\\\"")}\"" }
}
