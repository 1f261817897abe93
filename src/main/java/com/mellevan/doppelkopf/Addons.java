/*
 * Shows two buyable card-deck addons and keeps their buy buttons in step with what the billing
 * service reports. onCreate wires the buttons, creates the billing helper and starts its setup on
 * a new thread. On success a progress dialog opens and the inventory is queried. The inventory and
 * purchase listeners write a device-specific hash, or an empty string, into a preference per item
 * and then call updateUI. Purchase results return through onActivityResult to the helper before
 * reaching the purchase listener, and onDestroy disposes the helper and closes both dialogs.
 */
package com.mellevan.doppelkopf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.mellevan.doppelkopf.util.billing.IabHelper;
import com.mellevan.doppelkopf.util.billing.IabResult;
import com.mellevan.doppelkopf.util.billing.Inventory;
import com.mellevan.doppelkopf.util.billing.Purchase;

import im.delight.android.baselib.UI;

public class Addons extends Activity {

	/**
	 * Request code given to launchPurchaseFlow; the helper uses it to recognise its own result
	 * when onActivityResult passes it on.
	 */
	private static final int BILLING_REQUEST_CODE = 2342394;
	
	private MyApp mApp;
	
	private AlertDialog mAlertDialog;
	private ProgressDialog mProgressDialog;
	/**
	 * With true, opens an indeterminate, non-cancelable progress dialog and keeps it in
	 * mProgressDialog; with false, closes the dialog held there.
	 */
	private void setLoadingScreen(boolean b) {
		
		if(b) {
			mProgressDialog = ProgressDialog.show(this,
					getString(R.string.please_wait),
					getString(R.string.refreshing_list),
					true,
					false);
		}
		else {
			
			// dismiss loading screen
			UI.closeDialog(mProgressDialog);
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Pass on the activity result to the helper for handling
	    if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	    
	}
	
	private Button mBuyAltenburgFR, mBuyAltenburgDE;
	
	/**
	 * Owned items get no click listener and the "bought" label, so they cannot be bought twice;
	 * the others get their purchase listener and the price label. Ownership is read with the same
	 * preference keys that the listeners write.
	 */
	private void updateUI() {
		
		final boolean hasAltenburgFR = mApp.billing_hasBought("billing_altenburg_fr");
		final boolean hasAltenburgDE = mApp.billing_hasBought("billing_altenburg_de");
		
		if(hasAltenburgFR) {
			mBuyAltenburgFR.setOnClickListener(null);
			mBuyAltenburgFR.setText(R.string.bought);
		}
		else {
			mBuyAltenburgFR.setOnClickListener(mOnFrenchCardsBuyClick);
			mBuyAltenburgFR.setText(R.string.buy_99);
		}
		
		if(hasAltenburgDE) {
			mBuyAltenburgDE.setOnClickListener(null);
			mBuyAltenburgDE.setText(R.string.bought);
		}
		else {
			mBuyAltenburgDE.setOnClickListener(mOnGermanCardsBuyClick);
			mBuyAltenburgDE.setText(R.string.buy_99);
		}
		
	}
	
	private void alertMessage(String message) {
		
		AlertDialog.Builder gameInfo = new AlertDialog.Builder(Addons.this);
        
    	gameInfo.setTitle(R.string.addons);
    	gameInfo.setMessage(message);
        gameInfo.setNeutralButton(R.string.ok, null);
        
        // The dialog is skipped while the activity is finishing, so none is shown over a closing
        // screen.
        if(Addons.this.isFinishing() == false) {
        	gameInfo.show();
        }
		
	}
	
	/**
	 * A failed query closes the activity. Otherwise each pref key is overwritten on every query,
	 * with a hash if the item is owned and an empty string if not, so the stored state follows the
	 * inventory. The progress dialog opened before the query is closed at the end.
	 */
	private IabHelper.QueryInventoryFinishedListener mInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			if (result.isFailure()) {
				
				// handle error here
				Addons.this.finish();
				
			} else {
				
				final boolean havingCardsFR = inventory.hasPurchase("altenburg_fr");
				final boolean havingCardsDE = inventory.hasPurchase("altenburg_de");
				
				if(havingCardsFR)
					mApp.setPrefString("billing_altenburg_fr", mApp.getDeviceSpecificHash("billing_altenburg_fr")); // device-specific hash
				else
					mApp.setPrefString("billing_altenburg_fr", ""); // not bought
				
				if(havingCardsDE)
					mApp.setPrefString("billing_altenburg_de", mApp.getDeviceSpecificHash("billing_altenburg_de")); // device-specific hash
				else
					mApp.setPrefString("billing_altenburg_de", ""); // not bought
				
				updateUI();
				
				setLoadingScreen(false);
				
			}
		}
	};
	
	private IabHelper mBillingHelper;
	
	/**
	 * A failed purchase shows a message and closes the progress dialog. A success stores the hash
	 * for the matching item only; the buttons are refreshed in both success branches.
	 */
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		
		public void onIabPurchaseFinished(IabResult result,
								Purchase purchase) {

			if (result.isFailure()) {
				alertMessage("Der Kauf konnte nicht abgeschlossen werden!");
				setLoadingScreen(false);
				return;
			}
			
			if (purchase.getSku().equals("altenburg_fr")) {
				mApp.setPrefString("billing_altenburg_fr", mApp.getDeviceSpecificHash("billing_altenburg_fr"));
				setLoadingScreen(false);
			}
			else if (purchase.getSku().equals("altenburg_de")) {
				mApp.setPrefString("billing_altenburg_de", mApp.getDeviceSpecificHash("billing_altenburg_de"));
				setLoadingScreen(false);
			}
			
			updateUI();
			
		}
		
	};
	
	/**
	 * Starts the purchase of the French deck. If launching throws, the progress dialog is closed
	 * and a toast shown, so the screen is not left waiting.
	 */
	private View.OnClickListener mOnFrenchCardsBuyClick = new View.OnClickListener() {
		public void onClick(View v) {
			
			setLoadingScreen(true);
			
			try {
				
				mBillingHelper.launchPurchaseFlow(Addons.this,
						"altenburg_fr", BILLING_REQUEST_CODE,
						mPurchaseFinishedListener);
				
			} catch (Exception e) {
				
				setLoadingScreen(false);
				
				Toast.makeText(Addons.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
				
			}
			
		}
	};

	/**
	 * Same flow as the French button, for the German deck.
	 */
	private View.OnClickListener mOnGermanCardsBuyClick = new View.OnClickListener() {
		public void onClick(View v) {
			
			setLoadingScreen(true);
			
			try {
				
				mBillingHelper.launchPurchaseFlow(Addons.this,
						"altenburg_de", BILLING_REQUEST_CODE,
						mPurchaseFinishedListener);
				
			} catch (Exception e) {
				
				setLoadingScreen(false);
				
				Toast.makeText(Addons.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
				
			}
			
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        // Fullscreen, and the screen stays on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setContentView(R.layout.addons);
        
        mApp = (MyApp)getApplication();
        
        mBuyAltenburgFR = (Button)findViewById(R.id.buy_altenburg_fr);
        mBuyAltenburgDE = (Button)findViewById(R.id.buy_altenburg_de);
        
        // google play billing api
        
		mBillingHelper = new IabHelper(this, MyApp.getObfuscatedString("IMBIjINAgBqkkhGiw9B0QAFEAACOQAA8IMBIgCCKQAAERlGZd5QXnvwyxoA89kupPgLbLLfJdy711jH5YXP7wPdyHLJVmJ/R49yBO77Q1xpfYTYHf1Q+rJJphf7v952hira+eCTK84Tkje6GTz2q3sDwz4FaodVk33v4NEnB+9E17ybTP3d2yZvSoXL3X7CelfAHvDRbpmYa1o1XmHXnh0jjqanioPAyL7lqnCpRyTvHdrqVzgl0tHkPacuqDrI4FyRjF3jETy4c7Dx5SMDnxPSd6WB5YmJGTPVlcnUtj+RpOh/MibNq/w+SqLyDrDzOKHwO6HxHQV8DFjOSLY73o/TBelKkMQxStJRKq5Lk6Y8VwEn/YWu2+lDDCRw8h4HBwsDIQABA"));
		mBillingHelper.enableDebugLogging(false);
		
		// init/update status
		
		new Thread() {
			@Override
			public void run() {
				
				mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						
						// If setup fails the activity closes and no inventory query is made.
						if (!result.isSuccess()) {
							
							// Oh noes, there was a problem.
							Addons.this.finish();
							
						}
						else {
							
							// init query now
							setLoadingScreen(true);
							// mInventoryListener closes the progress dialog opened on the line
							// before.
							mBillingHelper.queryInventoryAsync(mInventoryListener);
							
						}
						
					}
					
				});
			
			};
			
		}.start();
		
		// An optional "message" extra is shown in a dialog; it is kept in mAlertDialog so
		// onDestroy can close it.
		Bundle extras = getIntent().getExtras();
		
		if(extras != null) {
			
			String message = extras.getString("message");
			
			if(message != null) {

		        AlertDialog.Builder alert = new AlertDialog.Builder(this);

		        alert.setTitle(R.string.please_note);
		        alert.setMessage(message);
		        
		        alert.setNeutralButton(R.string.ok,null);
                
                mAlertDialog = alert.show();
		        
			}
			
		}
		
    }
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		if(mBillingHelper != null) {
			
			try {
				// Any exception from dispose is shown as a toast; the field is then cleared either
				// way.
				mBillingHelper.dispose();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.feature_not_available, Toast.LENGTH_SHORT).show();
			}
	        mBillingHelper = null;
	        
		}
		
		UI.closeDialog(mProgressDialog);
		UI.closeDialog(mAlertDialog);
		
	}

}
