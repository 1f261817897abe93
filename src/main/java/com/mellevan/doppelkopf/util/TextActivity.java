package com.mellevan.doppelkopf.util;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the text of getContentText() as a scrollable page (Rules, Credits).
 */
public abstract class TextActivity extends Activity {

    public abstract CharSequence getContentText();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int padding = (int) (16 * getResources().getDisplayMetrics().density);
        final TextView text = new TextView(this);
        text.setPadding(padding, padding, padding, padding);
        text.setText(getContentText());
        // links in the text can be followed
        text.setMovementMethod(LinkMovementMethod.getInstance());
        final ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
