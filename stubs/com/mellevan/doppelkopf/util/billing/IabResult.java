// Stands in for the in-app billing helper's IabResult, which the app's first commit left out.
// Billing is not rebuilt; this only carries the outcome that the stand-in IabHelper reports.
package com.mellevan.doppelkopf.util.billing;

public class IabResult {

	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}

}
