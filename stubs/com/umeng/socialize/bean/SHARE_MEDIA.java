// Stand-in for Umeng share (com.umeng.socialize): the platforms the app shares to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ("QQ", "com.tencent.mobileqq"),
    QZONE("QQ空间", "com.tencent.mobileqq"),
    WEIXIN("微信", "com.tencent.mm"),
    WEIXIN_CIRCLE("微信朋友圈", "com.tencent.mm"),
    SMS("短信", null);

    private final String showWord;
    private final String clientPackage;

    SHARE_MEDIA(String showWord, String clientPackage) {
        this.showWord = showWord;
        this.clientPackage = clientPackage;
    }

    /** The platform's name as shown in the share board. */
    public String toSnsPlatformName() {
        return showWord;
    }

    /** The package of the platform's client app, or null when none is needed. */
    public String getClientPackage() {
        return clientPackage;
    }
}
