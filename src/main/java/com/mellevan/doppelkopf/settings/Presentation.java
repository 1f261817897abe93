/*
 * Preference screen that loads the presentation preferences XML and passes only the cpu_speed key
 * to the base class in mAutoSummaryFields.
 */
package com.mellevan.doppelkopf.settings;

import com.mellevan.doppelkopf.PreferencesActivity;
import com.mellevan.doppelkopf.R;

/**
 * Contains settings about presentation
 */
public class Presentation extends PreferencesActivity {

    /* (non-Javadoc)
     * @see com.mellevan.doppelkopf.PreferencesActivity#initFieldsAndXML()
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void initFieldsAndXML() {
        addPreferencesFromResource(R.xml.preferences_presentation);
        mAutoSummaryFields = new String[]{"cpu_speed"};
    }
}
