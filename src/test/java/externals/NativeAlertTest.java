/*
 * Shows NativeAlert dialogs built from JSON and checks what each way of closing them sends to Lua.
 * OK answers 1, while the negative button or a cancel answers 0, and every case also releases the
 * handler.
 */
package externals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.cocos2dx.lua.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeAlertTest {
    private static AlertDialog show(int handler) {
        // The title, message and both button labels come from the JSON, and the handler receives
        // the answer.
        NativeAlert.show("{\"title\":\"Quit?\",\"message\":\"Progress is saved\",\"okLabel\":\"Yes\",\"cancelLabel\":\"No\"}", handler);
        Host.lua();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void okGivesOneAndCancelGivesZero() {
        Host.start();
        AlertDialog dialog = show(6);
        assertEquals("Quit?", shadowOf(dialog).getTitle().toString());
        assertEquals("Progress is saved", shadowOf(dialog).getMessage().toString());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.lua().containsAll(java.util.Arrays.asList("call 6 1", "release 6")));

        show(8).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.lua().containsAll(java.util.Arrays.asList("call 8 0", "release 8")));

        // Canceling the dialog, as the back key does, answers like the negative button.
        show(10).cancel();
        assertTrue(Host.lua().containsAll(java.util.Arrays.asList("call 10 0", "release 10")));
    }

    @Test
    public void badJsonShowsNothing() {
        Host.start();
        // Unparsable JSON shows no dialog and makes no Lua call, not even a release.
        NativeAlert.show("{title", 9);
        assertTrue(Host.lua().isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
