/*
 * Preference screen that loads the counting preferences XML and sets mAutoSummaryFields to an
 * empty array, so this screen hands no keys to the base class.
 */
package com.mellevan.doppelkopf.settings;

import com.mellevan.doppelkopf.PreferencesActivity;
import com.mellevan.doppelkopf.R;

/**
 * Contains settings about counting
 */
public class VariantenCounting extends PreferencesActivity {

    /* (non-Javadoc)
     * @see com.mellevan.doppelkopf.PreferencesActivity#initFieldsAndXML()
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void initFieldsAndXML() {
        addPreferencesFromResource(R.xml.preferences_varianten_counting);
        mAutoSummaryFields = new String[]{};
    }
}
