/*
 * Preference screen that loads the reservation and bids preferences XML and sets
 * mAutoSummaryFields to an empty array, so it hands no keys to the base class.
 */
package com.mellevan.doppelkopf.settings;

import com.mellevan.doppelkopf.PreferencesActivity;
import com.mellevan.doppelkopf.R;

/**
 * Contains settings about reservations and bids
 */
public class VariantenReservationBids extends PreferencesActivity {

    /* (non-Javadoc)
     * @see com.mellevan.doppelkopf.PreferencesActivity#initFieldsAndXML()
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void initFieldsAndXML() {
        addPreferencesFromResource(R.xml.preferences_varianten_reservation_bids);
        mAutoSummaryFields = new String[]{};
    }
}
