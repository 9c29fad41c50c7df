/*
 * Wraps the in-app billing service. startSetup binds it and stores the binder in mService, which
 * every later call uses, so setup must have connected before anything else runs. Buying takes two
 * steps: launchPurchaseFlow stores a request code and listener, and the activity must pass its
 * result to handleActivityResult for that listener to fire. Purchase data counts only after
 * verifyPurchase checks its signature with the key given to the constructor. Codes below zero mark
 * the helper's own failures, and getResponseDesc turns either kind into text.
 */
package externals.google.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Speaks to Google Play's in-app billing service, version 3, for in-app products. Every purchase's
 * signature is checked against the app's public key. Async work runs on its own thread and its
 * listener is called on the main thread.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	public static final String ITEM_TYPE_INAPP = "inapp";
	static final int API_VERSION = 3;

	// Response codes of the billing service
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Indexed by service code: RESPONSE_DESC[c] describes code c, so the order must follow the
	 * codes 0 to 8.
	 */
	private static final String[] RESPONSE_DESC = {"OK", "User canceled", "Unknown", "Billing unavailable",
			"Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned"};

	// The helper's own errors, below every code of the service
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	/**
	 * Indexed by distance below IABHELPER_REMOTE_EXCEPTION: entry i describes code -1001 - i, so a
	 * new helper code must be added in the same order.
	 */
	private static final String[] HELPER_DESC = {"Remote exception during initialization", "Bad response received",
			"Purchase signature verification failed", "Send intent failed"};

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect. The query, purchase
	 * and consume methods use it without a check.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper whatever thread builds the helper, so every post from a worker
	 * thread runs on the main thread.
	 */
	Handler mMainHandler = new Handler(Looper.getMainLooper());
	int mRequestCode;
	/**
	 * Set only while a purchase screen is pending. handleActivityResult matches on mRequestCode
	 * and clears this listener, so each result reaches a listener at most once.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public static String getResponseDesc(int code) {
		// Codes 0 to 8 index RESPONSE_DESC, and helper codes map by offset. For example, -1003
		// gives helper 2, which yields "-1003:Purchase signature verification failed". A code such
		// as 12, or -5 (helper -996), gives "code:Unknown".
		if (code >= 0 && code < RESPONSE_DESC.length) return code + ":" + RESPONSE_DESC[code];
		int helper = IABHELPER_REMOTE_EXCEPTION - code;
		if (helper >= 0 && helper < HELPER_DESC.length) return code + ":" + HELPER_DESC[helper];
		return code + ":Unknown";
	}

	/**
	 * Binds the billing service; the listener learns whether it supports in-app products. Where no
	 * store can be bound, billing is unavailable.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Setup finishes inside the connection callback, once the binder is known, not when
		// bindService returns.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Any nonzero answer, whether a service code or IABHELPER_REMOTE_EXCEPTION,
					// reaches the listener as a failed setup with that code.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing v3 not supported."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, mService stays null until the system reconnects.
				// Reconnecting runs onServiceConnected again, which calls the listener again.
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package limits the bind to the store app's service for this action.
		serviceIntent.setPackage("com.android.vending");
		// When bindService fails, the listener is called at once on the caller's thread and
		// onServiceConnected never runs.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Asks for the purchases owned and, when querySkuDetails is set, the details of moreSkus.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
									final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A fresh inventory is filled on the worker thread and reaches the listener only
				// through the post, after filling has finished.
				final Inventory inv = new Inventory();
				int response;
				try {
					response = queryPurchases(inv);
					// SKU details are requested only when purchases came back OK. A failed
					// purchases query skips the second remote call, and its own code is the one
					// reported.
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(inv, moreSkus);
					}
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch (JSONException e) {
					// A JSONException from any purchase or SKU entry turns the whole query into
					// IABHELPER_BAD_RESPONSE. inv may already hold earlier entries and is still
					// passed on.
					response = IABHELPER_BAD_RESPONSE;
				}
				final IabResult result = new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	/** Purchases whose signature fails the check are left out of the inventory. */
	int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) return response;
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The two lists pair by index: signature i belongs to purchase i. Each kept purchase goes
		// into inv under its sku, so a later one with the same sku replaces an earlier one.
		for (int i = 0; i < data.size(); i++) {
			if (verifyPurchase(data.get(i), signatures.get(i))) {
				inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
			} else {
				Log.w(TAG, "Purchase signature verification failed, skipped: " + data.get(i));
			}
		}
		// Skipped purchases don't change the result; the query still reports OK.
		return BILLING_RESPONSE_RESULT_OK;
	}

	int querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
		// A null or empty skus list makes no remote call and leaves inv without details.
		if (skus == null || skus.isEmpty()) return BILLING_RESPONSE_RESULT_OK;
		Bundle query = new Bundle();
		// Copied into an ArrayList because a Bundle stores string lists only as that type.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) return response;
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			inv.addSkuDetails(new SkuDetails(json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Starts the store's purchase screen for result; handleActivityResult gets its answer.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
								   OnIabPurchaseFinishedListener listener, String extraData) {
		int response;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			response = buyIntentBundle.getInt("RESPONSE_CODE");
			// A non-OK code without an exception falls through to the failure path below with that
			// code.
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// The request code and listener are stored before the screen starts, so they are
				// in place whenever the result arrives.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (RemoteException e) {
			response = IABHELPER_REMOTE_EXCEPTION;
		} catch (IntentSender.SendIntentException e) {
			response = IABHELPER_SEND_INTENT_FAILED;
		}
		// Clearing the listener makes handleActivityResult ignore later results. The failure is
		// reported synchronously with a null purchase.
		mPurchaseListener = null;
		listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
	}

	/**
	 * Returns whether the result was the purchase screen's; if so, its listener gets the outcome.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or with no purchase pending, are left for the caller.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any listener call, so a second result with the same code returns false.
		mPurchaseListener = null;
		// A missing RESPONSE_CODE extra counts as OK, while missing data as a whole counts as
		// IABHELPER_BAD_RESPONSE.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// A canceled screen that reported no error becomes BILLING_RESPONSE_RESULT_USER_CANCELED
		// (1). A canceled result that carries its own code keeps that code.
		if (resultCode == Activity.RESULT_CANCELED && response == BILLING_RESPONSE_RESULT_OK) {
			response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		}
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed."), null);
			return true;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		Purchase purchase;
		try {
			purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
		} catch (JSONException | NullPointerException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data."), null);
			return true;
		}
		// When the check fails, the parsed purchase is still passed along with
		// IABHELPER_VERIFICATION_FAILED, so the listener has to look at the result code before
		// acting on the purchase.
		if (verifyPurchase(purchaseData, signature)) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
					"Signature verification failed for sku " + purchase.getSku()), purchase);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int response;
				try {
					// The purchase token names what to consume; the result message names the sku
					// either way.
					response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response,
						(response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The arguments go purchase first, then result, the reverse of the other
						// listeners.
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * True only when signature is the SHA1withRSA signature of signedData under the app's public key.
	 */
	boolean verifyPurchase(String signedData, String signature) {
		if (signedData == null || signature == null) return false;
		try {
			// The key is decoded from mSignatureBase64 on every call. A malformed key, like a
			// malformed signature, lands in the catch and gives false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The exact UTF-8 bytes of the JSON string are checked, so data must be verified as
			// received, before any re-serializing.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// Errors are logged only when debug logging is on; otherwise only the false return
			// shows the failure.
			if (mDebugLog) Log.d(TAG, "Signature check failed: " + e);
			return false;
		}
	}
}
