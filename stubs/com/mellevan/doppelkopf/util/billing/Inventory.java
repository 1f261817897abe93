// Stands in for the in-app billing helper's Inventory, which the app's first commit left out.
// Billing is not rebuilt: the stand-in IabHelper always answers with this empty (unpaid) inventory.
package com.mellevan.doppelkopf.util.billing;

public class Inventory {

	public boolean hasPurchase(String sku) {
		return false;
	}

}
