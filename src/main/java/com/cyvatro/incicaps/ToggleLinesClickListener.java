/*
 * Toggles a title TextView between one line and up to 100 lines, using its Boolean tag as the
 * collapsed flag.
 */
package com.cyvatro.incicaps;

import android.view.View;
import android.widget.TextView;

class ToggleLinesClickListener implements View.OnClickListener {
    final InciCapsParser.InciPagerAdapter pagerAdapter;

    ToggleLinesClickListener(InciCapsParser.InciPagerAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
    }

    public void onClick(View view) {
        TextView textView = (TextView) view;
        //if its in collapse mode
        if ((Boolean) textView.getTag()) {
            textView.setMaxLines(100);
        } else {
            textView.setMaxLines(1);
        }
        // Flipped after the line limit changes, so the next tap reverses it.
        textView.setTag(!((Boolean) textView.getTag()));
    }
}
