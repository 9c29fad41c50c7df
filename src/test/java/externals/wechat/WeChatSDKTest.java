/*
 * Checks that without WeChat installed, init returns false and both web and image sharing show the
 * not-installed toast. The toast is reset between the shares, so the second check cannot pass on
 * the first toast.
 */
package externals.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.cocos2dx.lua.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeChatSDKTest {
    @Test
    public void sharesShowNotInstalledWithoutWeChat() {
        Host.start();
        assertFalse(WeChatSDK.init("wx0123456789abcdef"));
        WeChatSDK.sendWebMsg("Play", "Join me", "https://example.com/game", true);
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        WeChatSDK.sendImageMsg("/no/shot.png", "My base", false);
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
    }
}
