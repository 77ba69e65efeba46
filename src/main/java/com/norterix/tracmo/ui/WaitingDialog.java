/*
 * Shows a waiting indicator whose image background is a frame animation. The constructor inflates
 * dialog_progress, sets progress_waiting_anim as the image background and keeps the resulting
 * AnimationDrawable. Window focus changes then start or stop that animation.
 */
package com.norterix.tracmo.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.norterix.tracmo.R;

public class WaitingDialog extends Dialog {

    private AnimationDrawable anim = null;

    public WaitingDialog(Context context, int theme, boolean cancelable) {
        super(context, theme);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_progress, null);
        ImageView imageView = (ImageView) layout
                .findViewById(R.id.progress_waiting_img);
        imageView.setBackgroundResource(R.drawable.progress_waiting_anim);
        // The cast requires progress_waiting_anim to inflate as an AnimationDrawable, or it throws
        // ClassCastException.
        anim = (AnimationDrawable) imageView.getBackground();
        setContentView(layout);
        setCancelable(cancelable);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Stopping before starting restarts the animation from its first frame even if it is
            // already running. Losing focus stops it, so frames don't advance while the dialog is
            // hidden or covered.
            anim.stop();
            anim.start();
        } else {
            anim.stop();
        }
    }
}
