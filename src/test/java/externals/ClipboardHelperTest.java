/*
 * Checks that the clipboard reads null before anything is copied, and that text copied through
 * ClipboardHelper reads back unchanged once Host.lua() has run.
 */
package externals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.cocos2dx.lua.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipboardHelperTest {
    @Test
    public void copiesAndReadsBack() {
        Host.start();
        assertNull(ClipboardHelper.getFromClipboard());
        ClipboardHelper.copyToClip("room 42");
        Host.lua();
        assertEquals("room 42", ClipboardHelper.getFromClipboard());
    }
}
