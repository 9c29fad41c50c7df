/*
 * Launches AppActivity through Host.start and prints its component name and whether
 * Cocos2dxActivity.getCurrent points at it. It asserts nothing, so it passes whenever startup does
 * not throw.
 */
package org.cocos2dx.lua;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, with Robolectric as the host: `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void launch() {
        AppActivity activity = Host.start();
        System.out.println("Started " + activity.getComponentName().flattenToShortString()
                + ", current: " + (Cocos2dxActivity.getCurrent() == activity));
    }
}
