/*
 * Screen that shows the rules text resource through TextActivity's content hook.
 */
package com.mellevan.doppelkopf;

import com.mellevan.doppelkopf.util.TextActivity;

public class Rules extends TextActivity {

    @Override
    public CharSequence getContentText() {
        return getText(R.string.regeln_content);
    }

}
