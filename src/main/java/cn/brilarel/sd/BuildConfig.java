package cn.brilarel.sd;

/**
 * 构建配置常量。
 */
public final class BuildConfig {
    // —— 应用基础 ——
    public static final boolean DEBUG = false;
    public static final String  APPLICATION_ID = "cn.brilarel.sd";
    public static final String  BUILD_TYPE     = "release";
    public static final int     VERSION_CODE   = 54;
    public static final String  VERSION_NAME   = "1.6.19";

    // —— OAuth2 ——
    /** OAuth2 网关地址 */
    public static final String SSO_BASE        = "https://user.sso.example";
    /** 本 APP 的 OAuth2 client_id */
    public static final String OAUTH_CLIENT_ID = "YOUR_OAUTH_CLIENT_ID";
    /** OAuth2 回调地址（自定义 scheme） */
    public static final String OAUTH_REDIRECT  = "cn.brilarel.sd://oauth/callback";
    /** OAuth2 请求的 scope */
    public static final String OAUTH_SCOPE     = "openid profile phone tenant offline_access";
}
