/*
 * Text view that draws its own text, spreading the characters of each wrapped line across the view
 * width. onDraw takes line breaks from the normal layout, starts the first baseline at 1.5 times
 * the text size and moves down one line height per line. Lines ending in a newline and the last
 * line are drawn left-aligned; the others go through drawJustifiedLine.
 */
package com.norterix.tracmo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class JustifyTextView extends AppCompatTextView {
    private int viewWidth;
    private int baseline;

    public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so these drawText calls are the only text drawn.
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        viewWidth = getMeasuredWidth();

        // The cast throws ClassCastException if the text is held as a styled or spannable object
        // rather than a plain String.
        String text = (String) getText();
        // With a 20 px text size the first baseline lands at 30 px; the compound addition drops
        // any fraction.
        baseline = 0;

        // add top margin for text
        baseline += ((getTextSize() * 1.5));

        Layout layout = getLayout();
        for (int i = 0; i < layout.getLineCount(); i++) {
            int lineStart = layout.getLineStart(i);
            int lineEnd = layout.getLineEnd(i);
            String lineString = text.substring(lineStart, lineEnd);
            // Natural width of the line before spacing, used to work out how much room is left.
            float width = StaticLayout.getDesiredWidth(text, lineStart, lineEnd, getPaint());
            // last line will be left-aligned
            if (isJustifiable(lineString) && i < layout.getLineCount() - 1) {
                drawJustifiedLine(canvas, lineStart, lineString, width);
            } else {
                canvas.drawText(lineString, 0, baseline, paint);
            }

            baseline += getLineHeight();
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    private void drawJustifiedLine(Canvas canvas, int lineStart, String lineString, float width) {
        float x = 0;

        // test if a line starts with an indent
        if (startsWithIndent(lineStart, lineString)) {
            String indent = "  ";
            canvas.drawText(indent, x, baseline, getPaint());
            x += StaticLayout.getDesiredWidth(indent, getPaint());
            // The indent is drawn as-is and only the remaining characters get extra spacing.
            lineString = lineString.substring(2);
        }

        // calculate spaces
        float spaces = viewWidth - width;
        // Example: a 300 px view, a 240 px line and 20 chars give 60 / 20 = 3, so 2 px are added
        // after each char.
        spaces = spaces / lineString.length();
        spaces -= 1;

        // draw lineString
        for (int i = 0; i < lineString.length(); i++) {
            // Spacing applies between every character, not only at word gaps.
            String valueOf = String.valueOf(lineString.charAt(i));
            float current = StaticLayout.getDesiredWidth(valueOf, getPaint());
            canvas.drawText(valueOf, x, baseline, getPaint());
            x += current + spaces;
        }
    }

    /**
     * Returns true if lineString is longer than three chars and starts with two spaces
     */
    private boolean startsWithIndent(int lineStart, String lineString) {
        if (lineString.length() > 3) {
            return lineString.charAt(0) == ' '
                    && lineString.charAt(1) == ' ';
        }
        return false;
    }

    /**
     * Returns true if lineString is not empty and its last char is not a '\n'
     */
    private boolean isJustifiable(String line) {
        int length = line.length();
        if (length == 0) {
            return false;
        } else {
            return line.charAt(line.length() - 1) != '\n';
        }
    }
}
