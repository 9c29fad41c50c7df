/*
 * Copies text to the system clipboard and reads plain text back for the game; copying is posted to
 * the UI thread, while reading runs on the caller's thread.
 */
package externals;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

import org.cocos2dx.lua.AppActivity;

public class ClipboardHelper {
    private static ClipboardManager myClipboard;
  private static ClipData myClip;

    public static void copyToClip(final String copyStr) {
        AppActivity.getCurrent().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _copyToClip(copyStr);
            }
        });

    }

    private static void _copyToClip(final String copyStr) {
        myClipboard = (ClipboardManager)AppActivity.getCurrent().getSystemService(Context.CLIPBOARD_SERVICE);
        myClip = ClipData.newPlainText("text", copyStr);
        myClipboard.setPrimaryClip(myClip);
    }

    public static String getFromClipboard(){
        ClipboardManager clipboard = (ClipboardManager) AppActivity.getCurrent().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()){
            ClipDescription description = clipboard.getPrimaryClipDescription();
            ClipData clip = clipboard.getPrimaryClip();
            if (null != clip && null != description && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)){
                // Only the first item is read; appending "" turns a null text into the string
                // "null".
                return clip.getItemAt(0).getText() + "";
            }
        }

        // Returned when the clipboard is empty or its content is not plain text.
        return null;
    }
}
