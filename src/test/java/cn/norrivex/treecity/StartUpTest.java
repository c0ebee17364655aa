/*
 * Checks that launching the game starts TreeCityApplication, and that the ad SDK then logs under
 * its ATSDK tag a channel, an init with the app id and key from the config, and the channel again,
 * exactly in that order.
 */
package cn.norrivex.treecity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void launchingTheGameStartsTheApplicationWhichSetsUpTheAdSdkFromTheConfig() throws Exception {
        UnityHost.launch();

        assertTrue(RuntimeEnvironment.getApplication() instanceof TreeCityApplication);
        List<String> sdk = ShadowLog.getLogsForTag("ATSDK").stream().map(item -> item.msg).collect(Collectors.toList());
        assertEquals(List.of("setChannel placeholder_channel",
                "init appId=a_PLACEHOLDER_APPID appKey=PLACEHOLDER_APPKEY",
                "setChannel placeholder_channel"), sdk);
    }
}
