/*
 * Test helper that plays the WeChat app. install makes the package manager report WeChat with the
 * signature and meta-data the OpenSDK reads. awaitPayRequest catches the activity the game starts
 * for a payment. answer delivers a PayResp by opening WXPayEntryActivity with the extras a reply
 * from WeChat carries. install must run before callPay for the request to reach WeChat, and answer
 * comes after awaitPayRequest.
 */
package cn.norrivex.treecity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import cn.norrivex.treecity.wxapi.WXPayEntryActivity;

import com.tencent.mm.opensdk.channel.a.b;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

/** WeChat's part (the app is absent here): installed on the device, it takes the pay request and answers it. */
public final class WeChatApp {
    private static final String PACKAGE = "com.tencent.mm";

    private WeChatApp() {
    }

    /** Installs WeChat with its signature and the meta-data that the OpenSDK reads. */
    public static void install(Activity game) throws ReflectiveOperationException {
        // The SDK keeps the pay entry of the WeChat it saw in a static: forget it, as a fresh process would.
        staticField("com.tencent.mm.opensdk.openapi.BaseWXApiImplV10", "wxappPayEntryClassname").set(null, null);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = PACKAGE;
        // The signature is read from the OpenSDK's own private static, so it matches the one the
        // SDK compares against.
        wechat.signatures = new Signature[] {
            new Signature((String) staticField("com.tencent.mm.opensdk.openapi.WXApiImplComm", "WX_APP_SIGNATURE").get(null))};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = PACKAGE;
        wechat.applicationInfo.metaData = new Bundle();
        // Reports the same OpenSDK version constant the game's SDK carries.
        wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        // The pay entry class name that the SDK reads from this meta-data and then keeps in
        // wxappPayEntryClassname.
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI");
        // Installing through the shadow package manager lets lookups of com.tencent.mm find this
        // PackageInfo.
        shadowOf(game.getPackageManager()).installPackage(wechat);
    }

    /** The pay request that the game sent WeChat, once the payment server has made the order. */
    public static Intent awaitPayRequest(Activity game) throws InterruptedException {
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] request = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each pay request is handed out
        // once.
        UnityHost.idleUntil(() -> (request[0] = shadowOf(game).getNextStartedActivity()) != null);
        return request[0];
    }

    /** WeChat's answer: it opens WXPayEntryActivity with a PayResp. */
    public static void answer(int errCode) {
        PayResp resp = new PayResp();
        // The tests use 0, -1, -2 and -5 here.
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // Besides the PayResp bundle, the intent carries the token, WeChat's package, the SDK
        // version and a CHECK_SUM value, as a message from WeChat does.
        Intent intent = new Intent().putExtras(bundle)
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
                .putExtra(ConstantsAPI.APP_PACKAGE, PACKAGE)
                .putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT)
                .putExtra(ConstantsAPI.CHECK_SUM, b.a(null, Build.SDK_INT, PACKAGE));
        // setup() takes the entry activity through create, start and resume with this intent.
        Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup();
    }

    private static Field staticField(String type, String name) throws ReflectiveOperationException {
        // Looks the class up by name and opens the field for reflection; used for the OpenSDK's
        // private statics.
        Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
