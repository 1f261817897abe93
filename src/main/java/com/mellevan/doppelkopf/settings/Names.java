/*
 * Preference screen that loads the names preferences XML and passes the three keys cpu_name1 to
 * cpu_name3 to the base class through mAutoSummaryFields.
 */
package com.mellevan.doppelkopf.settings;

import com.mellevan.doppelkopf.PreferencesActivity;
import com.mellevan.doppelkopf.R;

/**
 * Contains settings about names
 */
public class Names extends PreferencesActivity {

    /* (non-Javadoc)
     * @see com.mellevan.doppelkopf.PreferencesActivity#initFieldsAndXML()
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void initFieldsAndXML() {
        addPreferencesFromResource(R.xml.preferences_names);
        mAutoSummaryFields = new String[]{"cpu_name1", "cpu_name2",
                "cpu_name3"};
    }
}
