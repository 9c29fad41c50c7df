/*
 * Pairs an integer response code with a readable message built by IabHelper.getResponseDesc;
 * success means the code is exactly 0.
 */
package externals.google.util;

public class IabResult {
	int mResponse;
	String mMessage;
	public IabResult(int response, String message) {
		mResponse = response;
		// A null or blank message falls back to the description alone; otherwise the description
		// is appended in parentheses.
		if (message == null || message.trim().length() == 0) {
			mMessage = IabHelper.getResponseDesc(response);
		}
		else {
			mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
		}
	}
	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == 0; }
	public boolean isFailure() { return !isSuccess(); }
	public String toString() { return "IabResult: " + getMessage(); }
}
