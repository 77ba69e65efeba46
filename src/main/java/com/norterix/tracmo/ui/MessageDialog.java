/*
 * Builds a configurable alert dialog. Callers set the title, message, buttons and options through
 * the chaining setters, which only store values in fields. The fields are read in onCreate, which
 * runs when the dialog is first shown, so configuration must happen before show(). onCreate
 * inflates fragment_dialog, then picks which buttons and text views to show from which listeners
 * and texts were set. Every dismissal, whether from a button listener or elsewhere, goes through
 * the overridden dismiss, which also stops playback on the application's shared audio object.
 */
package com.norterix.tracmo.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApplication;

/**
 * Implements OnClickListener itself and is registered on both buttons, so onClick tells them apart
 * by view id.
 */
public class MessageDialog extends Dialog implements View.OnClickListener {
    private CharSequence title;
    private CharSequence message;
    private CharSequence positiveText;
    private CharSequence negativeText;
    private boolean linkifyText = false;
    private boolean centerMessage = false;
    private boolean animateOnStart = false;

    private ListAdapter adapter;
    private View customView;
    private AdapterView.OnItemClickListener itemClickListener;
    private PositiveClickListener positiveListener;
    private NegativeClickListener negativeListener;

    private int topImageResId;
    /**
     * A color of 0 counts as "not set" in the apply methods, so fully transparent black can't be
     * chosen here.
     */
    private int backgroundColor;
    private int contentColor;
    private int titleColor;

    private View backgroundLayout;
    private LinearLayout contentLayout;
    private ImageView topImage;
    private TextView titleView;
    private TextView messageView;
    private ListView contentList;
    private View dividerH;
    private TextView positiveButton;
    private TextView negativeButton;
    private View buttonGroup;
    private View bottomCorner;
    private View decorContent;
    private AnimationSet showAnimation;

    public interface PositiveClickListener {
        void onPositiveClick(MessageDialog dialog);
    }

    public interface NegativeClickListener {
        void onNegativeClick(MessageDialog dialog);
    }

    public MessageDialog(Context context) {
        this(context, 0);
    }

    /**
     * Runs from onStart, so the animation plays on each show, not only the first.
     */
    private void playEntryAnimation(boolean animate) {
        if (animate) {
            decorContent.startAnimation(showAnimation);
        }
    }

    /**
     * Lets the dismiss override reach Dialog's own dismiss before stopping audio.
     */
    private void dismissDialog() {
        super.dismiss();
    }

    private void applyBackground() {
        if (backgroundColor == 0) {
            return;
        }
        // For example, 6 dp at density 2.0 gives 12 px.
        int radiusDp = dpToPx(getContext(), 6);
        // round only the top corners
        float[] radii = new float[]{radiusDp, radiusDp, radiusDp, radiusDp, 0, 0, 0, 0};
        RoundRectShape shatpe = new RoundRectShape(radii, null, null);

        ShapeDrawable shapeDrawable = new ShapeDrawable(shatpe);
        shapeDrawable.getPaint().setColor(backgroundColor);
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        backgroundLayout.setBackgroundDrawable(shapeDrawable);
    }

    private void populateContent() {
        if (this.adapter != null) {
            this.contentList.setVisibility(View.VISIBLE);
            this.contentList.setAdapter(this.adapter);
            if (this.itemClickListener != null) {
                this.contentList.setOnItemClickListener(this.itemClickListener);
            }
        }
        // The custom view is appended after the layout's own children in the content container.
        if (this.customView != null) {
            this.contentLayout.addView(this.customView);
        }
    }

    private void applyTextColors() {
        if (this.titleColor != 0) {
            this.titleView.setTextColor(this.titleColor);
        }
        if (this.contentColor != 0) {
            this.messageView.setTextColor(this.contentColor);
        }
    }

    private void applyTopImage() {
        if (this.topImageResId != 0) {
            this.topImage.setVisibility(View.VISIBLE);
            this.topImage.setImageResource(this.topImageResId);
        }
    }

    @Override
    public void dismiss() {
        // Every dismissal also stops any alert sound, including dismissals from button
        // listeners.
        dismissDialog();
        TracMoApplication.Companion.getRxAudio().stopPlayback();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A listener can't be null here: onCreate hides any button whose listener is missing, so
        // only buttons with listeners can be clicked.
        if (R.id.btnPositive == id) {
            this.positiveListener.onPositiveClick(MessageDialog.this);
        } else if (R.id.btnNegative == id) {
            this.negativeListener.onNegativeClick(MessageDialog.this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated with no parent, and setContentView then attaches it to the dialog
        // window.
        View view = View.inflate(getContext(), R.layout.fragment_dialog, null);
        setContentView(view);
        if (isShowing()) {
            return;
        }
        // This is the window's content frame, the view that the entry animation is played on.
        this.decorContent = getWindow().getDecorView().findViewById(android.R.id.content);
        this.backgroundLayout = view.findViewById(R.id.llBkg);
        this.topImage = view.findViewById(R.id.ivTop);
        this.titleView = view.findViewById(R.id.tvTitle);
        this.messageView = view.findViewById(R.id.tvContent);
        this.contentList = view.findViewById(R.id.lvContent);
        this.bottomCorner = view.findViewById(R.id.vBottomCorner);
        this.contentLayout = view.findViewById(R.id.llContent);
        this.dividerH = view.findViewById(R.id.divider_h);
        this.buttonGroup = view.findViewById(R.id.llBtnGroup);
        this.positiveButton = view.findViewById(R.id.btnPositive);
        this.negativeButton = view.findViewById(R.id.btnNegative);
        this.positiveButton.setOnClickListener(this);
        this.negativeButton.setOnClickListener(this);

        this.titleView.setText(title);
        this.messageView.setText(message);
        this.positiveButton.setText(positiveText);
        this.negativeButton.setText(negativeText);

        // With neither listener, the whole button row and its divider are hidden, and a
        // bottom-corner view closes the rounded frame instead. With exactly one, that button alone
        // gets the single-button bottom shape. With both, the layout's default two-button look
        // stays.
        if (this.positiveListener == null && this.negativeListener == null) {
            this.bottomCorner.setVisibility(View.VISIBLE);
            this.dividerH.setVisibility(View.GONE);
            this.buttonGroup.setVisibility(View.GONE);
        } else if (this.positiveListener == null && this.negativeListener != null) {
            this.positiveButton.setVisibility(View.GONE);
            this.negativeButton.setBackgroundDrawable(getContext().getResources()
                    .getDrawable(R.drawable.shape_dialog_bottom_single));
        } else if (this.positiveListener != null && this.negativeListener == null) {
            this.negativeButton.setVisibility(View.GONE);
            this.positiveButton.setBackgroundDrawable(getContext().getResources()
                    .getDrawable(R.drawable.shape_dialog_bottom_single));
        }

        // TextUtils.isEmpty is true for both null and "", so an unset title or message collapses
        // its view instead of leaving a blank line.
        if (TextUtils.isEmpty(this.title)) {
            this.titleView.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(this.message)) {
            this.messageView.setVisibility(View.GONE);
        }

        // The link movement method makes link spans in the message respond to taps. Only the
        // message view gets it, not the title.
        if (this.linkifyText) {
            this.messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        if (this.centerMessage) {
            this.messageView.setGravity(Gravity.START);
        }
        applyTextColors();
        applyBackground();
        applyTopImage();
        populateContent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        playEntryAnimation(this.animateOnStart);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Stores the title without calling Dialog.setTitle, so the window title stays unset and
        // the text only appears through titleView in onCreate.
        this.title = title;
    }

    public MessageDialog(Context context, int theme) {
        // A theme of 0, as passed by the one-argument constructor, falls back to R.style.MyDialog.
        super(context, theme != 0 ? theme : R.style.MyDialog);
    }

    public MessageDialog setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    @Override
    public void setTitle(int titleId) {
        // Resource ids are resolved with getText, so styled text in the resource is kept and then
        // goes through the CharSequence overload.
        this.setTitle(getContext().getText(titleId));
    }

    public MessageDialog setMessage(int messageId) {
        this.setMessage(getContext().getText(messageId));
        return this;
    }

    public MessageDialog enableLinkify() {
        this.linkifyText = true;
        return this;
    }


    /**
     * Passing a null listener hides this button in onCreate even when text is given.
     */
    public MessageDialog setPositiveButton(CharSequence text, PositiveClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        return this;
    }

    public MessageDialog setPositiveButton(int textId, PositiveClickListener listener) {
        this.setPositiveButton(getContext().getText(textId), listener);
        return this;
    }

    public MessageDialog setNegativeButton(CharSequence text, NegativeClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
        return this;
    }

    public MessageDialog setNegativeButton(int textId, NegativeClickListener listener) {
        this.setNegativeButton(getContext().getText(textId), listener);
        return this;
    }

    public MessageDialog setCustomView(View view) {
        this.customView = view;
        return this;
    }

    private static int dpToPx(Context context, float dp) {
        final float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 6 dp at density
        // 1.5 is 9.0 + 0.5 = 9.5, which becomes 9.
        return (int) (dp * density + 0.5f);
    }
}
