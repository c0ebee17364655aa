// Stand-in for the Unity engine's UnityPlayerActivity: a plain Activity, the launcher's base.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unlike Unity's class, whose onCreate creates a UnityPlayer view and sets it as the content, this
 * empty body shows nothing.
 */
public class UnityPlayerActivity extends Activity {
}
