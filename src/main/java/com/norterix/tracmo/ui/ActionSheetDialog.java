/*
 * Bottom sheet showing an optional list of items above a cancel button, built in setupDialog from
 * the fragment_bottom_sheet layout. The adapter and item listener must be passed through setItems
 * before the dialog is created, since setupDialog reads them once; the cancel listener is read at
 * click time. Tapping an item, pressing cancel or swiping the sheet to hidden all dismiss it, and
 * onDismiss then notifies the dismiss listener if one is set.
 */
package com.norterix.tracmo.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.norterix.tracmo.R;

/**
 * Each way out (cancel, item tap, swipe to hidden) calls dismiss() before any listener runs.
 */
public class ActionSheetDialog extends com.google.android.material.bottomsheet.BottomSheetDialogFragment implements
        View.OnClickListener {

    private ListAdapter adapter;
    /**
     * Given this dialog in onCancel; it is read when the cancel button is clicked, so it can be
     * set any time before that.
     */
    private CancelListener cancelListener;
    private ItemClickListener itemClickListener;
    /**
     * Called from onDismiss, after the superclass has handled the dismissal, whenever it is
     * non-null.
     */
    private DismissListener dismissListener;
    /**
     * Registered in setupDialog(Dialog, int); only the STATE_HIDDEN transition is acted on.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(View view, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                // A swipe to hidden becomes a full dismiss, which then runs onDismiss and the
                // dismiss listener.
                dismiss();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment;
     * configure it through the setters instead.
     */
    public ActionSheetDialog() {
    }

    @Override
    public void onClick(View v) {
        // Only the cancel button registers this listener, so other ids are ignored.
        if (v.getId() == R.id.btn_cancel) {
            dismiss();
            if (cancelListener != null)
                cancelListener.onCancel(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null)
            dismissListener.onDismiss();
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Inflated with no parent because setContentView attaches it to the dialog's own
        // container.
        View contentView = View.inflate(getContext(),
                R.layout.fragment_bottom_sheet, null);
        dialog.setContentView(contentView);

        ListView lvContent = (ListView) contentView
                .findViewById(R.id.lvContent);
        Button btnCancel = (Button) contentView
                .findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);
        // Without an adapter the list keeps the layout's own visibility and gets no items or click
        // handling.
        if (adapter != null) {
            lvContent.setVisibility(View.VISIBLE);
            lvContent.setAdapter(adapter);
            if (itemClickListener != null) {
                lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dismiss();
                        itemClickListener.onItemClick(parent, view, position, id);
                    }
                });
            }
        }

        // Get the BottomSheetBehavior from the view
        View parent = (View) contentView.getParent();
        // Throws ClassCastException unless the parent's params are CoordinatorLayout.LayoutParams.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        // The behavior comes from the parent's layout params and is null if none was set there.
        CoordinatorLayout.Behavior ba = layoutParams.getBehavior();
        // Registering the callback lets a swipe to hidden reach sheetCallback.
        if (ba != null && ba instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) ba).addBottomSheetCallback(sheetCallback);
        }
    }

    /**
     * Call before setupDialog(Dialog, int) runs; adapter and listener are read only there. Returns this for
     * chaining.
     */
    public ActionSheetDialog setItems(ListAdapter adapter, ItemClickListener itemClickListener) {
        this.adapter = adapter;
        this.itemClickListener = itemClickListener;
        return this;
    }

    /**
     * Returns this for chaining; with null, cancel clicks only dismiss the sheet.
     */
    public ActionSheetDialog setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    /**
     * Told once the dialog has been dismissed.
     */
    public interface DismissListener {
        void onDismiss();
    }

    /**
     * Receives the ListView's click arguments unchanged, after the sheet is dismissed.
     */
    public interface ItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    public interface CancelListener {
        void onCancel(ActionSheetDialog actionSheetDialog);
    }
}
