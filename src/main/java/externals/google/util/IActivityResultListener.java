/*
 * Callback contract for an activity's result: request code, result code and returned intent.
 */
package externals.google.util;

import android.content.Intent;

public interface IActivityResultListener {
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
