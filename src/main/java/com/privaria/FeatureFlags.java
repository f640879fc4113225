package com.privaria;

/**
 * Build-time switches of the app. Each is on where the app holds the code of its path.
 */
public final class FeatureFlags {
    private FeatureFlags() {
    }

    /** Folder under external storage that holds the app's files. */
    public static final String appFolderName = "VPai";
    public static final String websiteUrl = "http://www.camera-app.example/";

    /** The cloud SDK's domain, app key and server. */
    public static final String cloudDomain = "cloud.camera-app.example";
    public static final String cloudAppKey = "vpai";
    public static final String cloudServer = "https://cloud.camera-app.example";

    /** Off: the community tab's screen is not part of the app. */
    public static final boolean communityEnabled = false;

    public static final boolean ossEnabled = true;
    public static final boolean vpaiCloudEnabled = true;
    public static final boolean showClauses = true;
    public static final boolean isFaqEnabled = true;
    public static final boolean isLineEnabled = true;
    public static final boolean isLogoutEnabled = true;
    public static final boolean weChatEnabled = true;
    public static final boolean isWeChatEnabled = true;
    public static final boolean weixinEnabled = true;
    /** Off: nothing handles a Weibo sign-in or live stream; the buttons would do nothing. */
    public static final boolean isWeiboEnabled = false;
    public static final boolean supportWeibo = false;
    public static final boolean supportRtmp = true;
    public static final boolean localGalleryEnabled = true;
    public static final boolean localPhotoEnabled = true;
    public static final boolean recentButtonEnabled = true;
    public static final boolean panoramaSwitchEnabled = true;
    public static final boolean useModeSwitcher = true;
    public static final boolean shareToOthers = true;
    public static final boolean mediaScan = true;
    public static final boolean supportMediaScan = true;
    public static final boolean supportFileScanner = true;
}
