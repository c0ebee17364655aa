/*
 * Result-type values sent to Unity as resulType, so ad and payment replies share one message
 * format.
 */
package com.galvarel.unity;

public class UnityFlag {

    public static final int FLAG_BANNER = 1001; // 横幅获取回调

    public static final int FLAG_INTERSTITIAL = 1002; // 插页回调

    public static final int FLAG_VIDEO = 1003; // 视频回调

    public static final int FLAG_PAYMENT = 2001; // 支付回调

    public static final int FLAG_MISSORDER = 2002; // 补单回调
}
