/*
 * Constants for the mini-program payment launch; the private constructor blocks instances.
 */
package com.gallalio.app;

/**
 * 微信支付参数。
 */
public final class WxPayConfig {
    private WxPayConfig(){}
    /** 微信开放平台 AppID（未填写） */
    public static final String WX_APP_ID = "";
    /** 小程序原始 ID */
    static final String MINI_USERNAME = "YOUR_MINI_PROGRAM_ID";
    /** 小程序支付页路径 */
    static final String MINI_PAY_PATH = "pages/pay/pay";
    /** 小程序版本类型 */
    static final int MINI_PROGRAM_TYPE = 0;
    /**
     * MINI_PROGRAM_TYPE is 0, the same value as TYPE_RELEASE.
     */
    static final int TYPE_RELEASE = 0, TYPE_TRIAL = 2;
}
