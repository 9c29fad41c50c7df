/*
 * Tests AndroidPermission.requestPermission through AppActivity in three cases. An already granted
 * permission answers at once. A pending request is answered through the activity's
 * onRequestPermissionsResult relay. A rationale dialog comes before the system request. Answers
 * show up in Host.lua() as "call <handler> success" or "call <handler> failed".
 */
package externals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AndroidPermissionTest {
    private static final String MIC = Manifest.permission.RECORD_AUDIO;

    @Test
    public void grantedPermissionSucceedsAtOnce() {
        AppActivity activity = Host.start();
        shadowOf(activity.getApplication()).grantPermissions(MIC);
        AndroidPermission.requestPermission(MIC, "why", 3);
        assertTrue(Host.lua().contains("call 3 success"));
    }

    @Test
    public void eachResultReachesItsOwnRequest() {
        AppActivity activity = Host.start();
        AndroidPermission.requestPermission(MIC, "why", 4);
        Host.lua();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Requests use code 12, which a result must echo to reach the listener.
        assertEquals(12, request.requestCode);
        activity.onRequestPermissionsResult(12, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(Host.lua().contains("call 4 failed"));

        // With a new activity, a granted result with code 12 answers the new request's handler 5.
        activity = Host.start();
        AndroidPermission.requestPermission(MIC, "why", 5);
        Host.lua();
        activity.onRequestPermissionsResult(12, new String[]{MIC}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(Host.lua().contains("call 5 success"));

        AndroidPermission.requestPermission(MIC, "why", 7);
        Host.lua();
        // Empty arrays, as the system gives when a request is interrupted, count as failed.
        activity.onRequestPermissionsResult(12, new String[0], new int[0]);
        assertTrue(Host.lua().contains("call 7 failed"));
    }

    @Test
    public void rationaleOkMakesTheRequest() {
        AppActivity activity = Host.start();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(MIC, true);
        AndroidPermission.requestPermission(MIC, "The mic records voice chat", 6);
        Host.lua();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The mic records voice chat", shadowOf(dialog).getMessage().toString());
        // No system request is made while the rationale is on screen.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The request follows the click only after the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MIC, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
