/*
 * Unity's player activity passes each resume to the ad and payment singletons and each pause to
 * the payment one, after the Unity player's own handling.
 */
package cn.norrivex.treecity;

import com.galvarel.common.GalvarelAdvert;
import com.galvarel.common.GalvarelPayment;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {

    @Override
    protected void onResume() {
        super.onResume();
        GalvarelAdvert.getInstance().onResume();
        // The tests rely on this call: a return from WeChat with no answer is later reported to
        // Unity as a failed purchase.
        GalvarelPayment.getInstance().onPayResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GalvarelPayment.getInstance().onPayonPause();
    }
}
