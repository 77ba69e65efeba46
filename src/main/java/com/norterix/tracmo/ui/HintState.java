/*
 * Keeps one on/off flag under HintOn in the GCM_TOKEN preferences file, defaulting to off, and
 * turns it into button and hint text.
 */
package com.norterix.tracmo.ui;

import android.content.Context;
import android.widget.TextView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.util.TracMoUtils;

public class HintState {

    private String tag = HintState.class.getSimpleName();
    private String hintKey = "HintOn";
    private Context context;

    public HintState(Context context) {
        this.context = context;
    }

    public boolean isHintOn() {
        return context.getSharedPreferences("GCM_TOKEN", Context.MODE_PRIVATE).getBoolean(hintKey, false);
    }

    public void toggleHint() {
        // Reads the stored value and writes its negation; with nothing stored, the first toggle
        // turns it on.
        boolean onOFF = !context.getSharedPreferences("GCM_TOKEN", Context.MODE_PRIVATE).getBoolean(hintKey, false);
        context.getSharedPreferences("GCM_TOKEN", Context.MODE_PRIVATE).edit().putBoolean(hintKey, onOFF).apply();
        // apply updates the in-memory preferences at once, so this read already sees the new
        // value.
        TracMoUtils.logDebug(tag, isHintOn() + " isHintOpen");
    }

    public String getHintText() {
        if (isHintOn()) {
            return context.getString(R.string.bt_monitor_on);
        }
        return context.getString(R.string.bt_monitor_off);
    }

    public void bindHint(TextView hint) {

        TracMoUtils.logDebug(tag, isHintOn() + " getIsHintOn");
        if (isHintOn()) {
            // When on, the hint shows the bt_is_off string; when off it is cleared to empty.
            hint.setText(context.getString(R.string.bt_is_off));
        } else {
            hint.setText("");
        }
    }
}
