// Stands in for the in-app billing helper, which the app's first commit left out.
// Billing is not rebuilt: setup succeeds, the inventory is empty (nothing bought) and every
// purchase fails. The key handed in is neither kept nor read. Results come on the main thread.
package com.mellevan.doppelkopf.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mDisposed;

	public IabHelper(Context context, String base64PublicKey) { }

	public void enableDebugLogging(boolean enable) { }

	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		deliver(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/** Answers with an empty inventory: nothing has been bought. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkNotDisposed();
		deliver(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."), new Inventory());
			}
		});
	}

	/** No store is reachable, so every purchase ends in a failure without a Purchase. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
		checkNotDisposed();
		deliver(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not available."), null);
			}
		});
	}

	/** No purchase activity is ever started, so no result belongs to this helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Drops results not yet delivered; the helper cannot be used afterwards. */
	public void dispose() {
		mDisposed = true;
		mMainHandler.removeCallbacksAndMessages(null);
	}

	private void deliver(final Runnable result) {
		mMainHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed) {
					result.run();
				}
			}
		});
	}

	private void checkNotDisposed() {
		if (mDisposed) {
			throw new IllegalStateException("IabHelper was disposed of.");
		}
	}

}
