/*
 * Replacement for ViewTooltip (com.github.florent37.viewtooltip, not served here): a text bubble in a
 * PopupWindow beside a target view, in the colour and position asked for, closed by close(), by a
 * tap when clickToHide is set, or after the autoHide delay.
 */
package com.github.florent37.viewtooltip;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ViewTooltip {
    public enum Position { LEFT, RIGHT, TOP, BOTTOM }

    public interface ListenerDisplay {
        void onDisplay(View view);
    }

    public interface ListenerHide {
        void onHide(View view);
    }

    public interface TooltipAnimation {
        void animateEnter(View view);

        void animateExit(View view, Runnable then);
    }

    public static class FadeTooltipAnimation implements TooltipAnimation {
        private final long duration;

        public FadeTooltipAnimation(long duration) {
            this.duration = duration;
        }

        @Override
        public void animateEnter(View view) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(duration);
        }

        @Override
        public void animateExit(View view, Runnable then) {
            view.animate().alpha(0f).setDuration(duration).withEndAction(then);
        }
    }

    private final View target;
    private final TooltipView tooltipView;

    private ViewTooltip(View target) {
        this.target = target;
        this.tooltipView = new TooltipView(target);
    }

    public static ViewTooltip on(View view) {
        return new ViewTooltip(view);
    }

    public static ViewTooltip on(Activity activity, View view) {
        return new ViewTooltip(view);
    }

    public static ViewTooltip on(Fragment fragment, View view) {
        return new ViewTooltip(view);
    }

    public ViewTooltip position(Position position) {
        tooltipView.position = position;
        return this;
    }

    public ViewTooltip text(String text) {
        tooltipView.text.setText(text);
        return this;
    }

    public ViewTooltip textColor(int color) {
        tooltipView.text.setTextColor(color);
        return this;
    }

    public ViewTooltip color(int color) {
        tooltipView.background.setColor(color);
        return this;
    }

    public ViewTooltip color(Paint paint) {
        return color(paint.getColor());
    }

    public ViewTooltip corner(int corner) {
        tooltipView.background.setCornerRadius(corner);
        return this;
    }

    public ViewTooltip arrowWidth(int width) {
        return this;
    }

    public ViewTooltip arrowHeight(int height) {
        return this;
    }

    public ViewTooltip distanceWithView(int distance) {
        tooltipView.distance = distance;
        return this;
    }

    public ViewTooltip clickToHide(boolean clickToHide) {
        tooltipView.text.setOnClickListener(clickToHide ? v -> tooltipView.close() : null);
        return this;
    }

    public ViewTooltip autoHide(boolean autoHide, long duration) {
        tooltipView.autoHideAfter = autoHide ? duration : -1;
        return this;
    }

    public ViewTooltip animation(TooltipAnimation animation) {
        tooltipView.animation = animation;
        return this;
    }

    public ViewTooltip onDisplay(ListenerDisplay listener) {
        tooltipView.listenerDisplay = listener;
        return this;
    }

    public ViewTooltip onHide(ListenerHide listener) {
        tooltipView.listenerHide = listener;
        return this;
    }

    public TooltipView show() {
        target.post(tooltipView::show);
        return tooltipView;
    }

    public void close() {
        tooltipView.close();
    }

    public static class TooltipView {
        private final View target;
        final TextView text;
        final GradientDrawable background = new GradientDrawable();
        private final PopupWindow popup;
        Position position = Position.BOTTOM;
        int distance;
        long autoHideAfter = -1;
        TooltipAnimation animation;
        ListenerDisplay listenerDisplay;
        ListenerHide listenerHide;

        TooltipView(View target) {
            this.target = target;
            text = new TextView(target.getContext());
            int pad = (int) (8 * target.getResources().getDisplayMetrics().density);
            text.setPadding(2 * pad, pad, 2 * pad, pad);
            text.setTextColor(Color.WHITE);
            background.setColor(Color.BLACK);
            background.setCornerRadius(pad);
            text.setBackground(background);
            popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        public TextView getTextView() {
            return text;
        }

        public boolean isShowing() {
            return popup.isShowing();
        }

        void show() {
            if (target.getWindowToken() == null) return;
            text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int[] at = new int[2];
            target.getLocationInWindow(at);
            int w = text.getMeasuredWidth(), h = text.getMeasuredHeight();
            int x = at[0] + (target.getWidth() - w) / 2, y = at[1] + (target.getHeight() - h) / 2;
            switch (position) {
                case TOP: y = at[1] - h - distance; break;
                case BOTTOM: y = at[1] + target.getHeight() + distance; break;
                case LEFT: x = at[0] - w - distance; break;
                case RIGHT: x = at[0] + target.getWidth() + distance; break;
            }
            popup.showAtLocation(target, Gravity.NO_GRAVITY, x, y);
            if (animation != null) animation.animateEnter(text);
            if (listenerDisplay != null) listenerDisplay.onDisplay(text);
            if (autoHideAfter >= 0) text.postDelayed(this::close, autoHideAfter);
        }

        public void close() {
            if (!popup.isShowing()) return;
            Runnable dismiss = () -> {
                popup.dismiss();
                if (listenerHide != null) listenerHide.onHide(text);
            };
            if (animation != null) animation.animateExit(text, dismiss);
            else dismiss.run();
        }
    }
}
