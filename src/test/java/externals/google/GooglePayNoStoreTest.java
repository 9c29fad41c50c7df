/*
 * Checks that GooglePaySDK.initSDK reports result false to Lua when the billing service cannot be
 * bound. The BIND action is declared unbindable, and the initCallBack message drained by Host.lua
 * must carry false.
 */
package externals.google;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.security.KeyPairGenerator;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePayNoStoreTest {
    @Test
    public void noStoreGivesInitFalse() throws Exception {
        AppActivity activity = Host.start();
        shadowOf(activity.getApplication()).declareActionUnbindable(GooglePaySDKTest.BIND);
        GooglePaySDK.initSDK(GooglePaySDKTest.initDict(KeyPairGenerator.getInstance("RSA").generateKeyPair()), 12);
        assertEquals(false, GooglePaySDKTest.reply(Host.lua(), "initCallBack").getBoolean("result"));
    }
}
