/*
 * Preference screen that loads the general variant preferences XML and passes the single key
 * playing_time to the base class through mAutoSummaryFields.
 */
package com.mellevan.doppelkopf.settings;

import com.mellevan.doppelkopf.PreferencesActivity;
import com.mellevan.doppelkopf.R;

/**
 * Contains general settings about variants
 */
public class VariantenGeneral extends PreferencesActivity {

    /* (non-Javadoc)
     * @see com.mellevan.doppelkopf.PreferencesActivity#initFieldsAndXML()
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void initFieldsAndXML() {
        addPreferencesFromResource(R.xml.preferences_varianten_general);
        // Java allows the trailing comma in an array initializer, so the array still holds one
        // element.
        mAutoSummaryFields = new String[]{"playing_time", };
    }
}
