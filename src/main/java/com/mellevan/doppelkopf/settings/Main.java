/*
 * Preference screen that loads the main preferences XML and passes the keys username, card_deck
 * and savegame_count to the PreferencesActivity base class through mAutoSummaryFields.
 */
package com.mellevan.doppelkopf.settings;

import com.mellevan.doppelkopf.PreferencesActivity;
import com.mellevan.doppelkopf.R;

/**
 * Allows customize main listed settings
 */
public class Main extends PreferencesActivity {

    /* (non-Javadoc)
     * @see com.mellevan.doppelkopf.PreferencesActivity#initFieldsAndXML()
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void initFieldsAndXML() {
        addPreferencesFromResource(R.xml.preferences);
        mAutoSummaryFields = new String[]{"username", "card_deck",
                "savegame_count"};
    }
}
