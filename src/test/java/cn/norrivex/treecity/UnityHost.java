/*
 * Test helper that plays Unity's part: launch() starts MainActivity the way a fresh process would,
 * and the readers turn what Unity received (logged under the Unity tag and read back through
 * ShadowLog) into raw strings, JSON objects or resulType:code pairs. The idle helpers drive
 * Robolectric's main looper: idle runs work that is due now, idleFor advances the clock for
 * delayed work, and idleUntil waits for answers that come from another thread. setConfig edits the
 * cached config, which launch() later drops.
 */
package cn.norrivex.treecity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.galvarel.common.GalvarelAdvert;
import com.galvarel.common.GalvarelPayment;
import com.galvarel.common.PropertiesUtils;
import com.galvarel.unity.UnityGalvarel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Unity's part in the tests and the example: it launches the game and reads what Unity receives. */
public final class UnityHost {
    /**
     * The game object name every test passes to the Unity calls; each message Unity receives
     * starts with it.
     */
    public static final String GAME_OBJECT = "GameManager";

    private UnityHost() {
    }

    /**
     * The launcher from the manifest, on a device with an ANDROID_ID, with the SDK's statics as at a fresh
     * start (the sandbox keeps them between tests).
     */
    public static ActivityController<MainActivity> launch() throws ReflectiveOperationException {
        // Code that reads ANDROID_ID, as SysUtils does, then gets this value instead of nothing.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5d41402abc4b2a76");
        // Each non-final static of these classes is set to false if boolean, to an empty string if
        // String, and to null otherwise. Only those kinds can be reset this way; a static of
        // another primitive type would make field.set throw IllegalArgumentException.
        for (Class<?> type : new Class<?>[] {
                UnityGalvarel.class, GalvarelAdvert.class, GalvarelPayment.class, PropertiesUtils.class}) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    field.setAccessible(true);
                    Class<?> kind = field.getType();
                    field.set(null, kind == boolean.class ? Boolean.FALSE : kind == String.class ? "" : null);
                }
            }
        }
        // setup() takes the activity through create, start and resume, so MainActivity.onResume
        // has run once by the time this returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Changes a config value until the next launch(). */
    public static void setConfig(String key, String value) throws ReflectiveOperationException {
        // The read forces the lazy load first; without it, config could still be null after
        // launch() and the cast below would fail.
        PropertiesUtils.getBasicConfigValueFromAssets(key);
        Field config = PropertiesUtils.class.getDeclaredField("config");
        config.setAccessible(true);
        ((Properties) config.get(null)).setProperty(key, value);
    }

    /** Every message Unity has received, as "gameObject.methodName json". */
    public static List<String> messages() {
        List<String> messages = new ArrayList<>();
        // Each item logged under the Unity tag is one message, in the order received.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The json of the message Unity received at that index. */
    public static JSONObject message(int index) throws JSONException {
        return json(messages().get(index));
    }

    /** Each message's "resulType:code", in order. */
    public static List<String> codes() throws JSONException {
        List<String> codes = new ArrayList<>();
        for (String message : messages()) {
            JSONObject json = json(message);
            // For example, a message whose JSON is {"resulType":1003,"code":1} becomes 1003:1.
            codes.add(json.getInt("resulType") + ":" + json.getInt("code"));
        }
        return codes;
    }

    private static JSONObject json(String message) throws JSONException {
        // The JSON starts after the first space, the one that follows gameObject.methodName.
        return new JSONObject(message.substring(message.indexOf(' ') + 1));
    }

    public static void idle() {
        // Runs every task that is due now on the main looper, without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        // Advances the looper's clock by millis, running delayed tasks that fall due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds (an HTTP answer arrives from another thread), 10 s at most. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time. On timeout the method returns without failing, and the
        // caller's next assertion reports the problem.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            // Sleeping lets the other thread make progress between idles.
            Thread.sleep(10);
        }
    }
}
