/*
 * Checks that a started AppActivity becomes the current Cocos2dxActivity and that Helper.getString
 * reads values from the app's config. A key that is absent must give an empty string, not null.
 */
package utils;

import static org.junit.Assert.assertEquals;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    @Test
    public void startedAppReadsConfigJson() {
        AppActivity activity = Host.start();
        assertEquals(activity, Cocos2dxActivity.getCurrent());
        assertEquals("000000000000-placeholder.apps.googleusercontent.com", Helper.getString("server_client_id"));
        assertEquals("", Helper.getString("missing_key"));
    }
}
