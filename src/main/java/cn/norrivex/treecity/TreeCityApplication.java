/*
 * At process start, before any activity, this sets up Umeng with the app key and channel from the
 * asset config, then the analytics wrapper, then the ad SDK.
 */
package cn.norrivex.treecity;

import android.app.Application;

import com.galvarel.common.GalvarelAdvert;
import com.galvarel.common.GalvarelAnalytics;
import com.galvarel.common.PropertiesUtils;
import com.umeng.commonsdk.UMConfigure;

public class TreeCityApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // A key absent from the config arrives here as an empty string, because PropertiesUtils
        // falls back to one.
        UMConfigure.init(this, PropertiesUtils.getBasicConfigValueFromAssets("umeng_appkey"),
                PropertiesUtils.getBasicConfigValueFromAssets("mAds_channel"), UMConfigure.DEVICE_TYPE_PHONE, "");
        GalvarelAnalytics.init(this);
        GalvarelAdvert.getInstance().initTopon(this);
    }
}
