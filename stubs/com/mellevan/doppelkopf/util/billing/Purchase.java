// Stands in for the in-app billing helper's Purchase, which the app's first commit left out.
// Billing is not rebuilt: the stand-in IabHelper never makes one.
package com.mellevan.doppelkopf.util.billing;

public class Purchase {

	private final String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}

}
