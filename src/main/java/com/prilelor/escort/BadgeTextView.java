/*
 * Draws its text centred on the glyph's own pixel bounds rather than on the font's line metrics,
 * so short labels such as badge counts look centred in the view. Each constructor turns off font
 * padding. onDraw measures the current text into one reused Rect and draws it straight to the
 * canvas, using normal TextView drawing only when the text is empty.
 */
package com.prilelor.escort;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class BadgeTextView extends AppCompatTextView {
    private final Rect textBounds = new Rect();

    public BadgeTextView(Context context) {
        super(context);
        init();
    }

    public BadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BadgeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setIncludeFontPadding(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CharSequence text = getText();
        String value = text == null ? "" : text.toString();
        if (value.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        TextPaint paint = getPaint();
        // The text bypasses the TextView layout, so the paint takes the current state colour on
        // every draw.
        paint.setColor(getCurrentTextColor());
        paint.setTextAlign(Paint.Align.LEFT);
        paint.getTextBounds(value, 0, value.length(), textBounds);
        // Center the glyph bounds exactly, ignoring font ascent/descent padding
        float x = (getWidth() - textBounds.width()) / 2f - textBounds.left;
        // Example: view 40x40, bounds left 2, top -15, right 22, bottom 1 give x = (40 - 20) / 2 -
        // 2 = 8 and y = 20 + 7 = 27, so the glyph spans 10..30 and 12..28.
        float y = getHeight() / 2f - (textBounds.top + textBounds.bottom) / 2f;
        canvas.drawText(value, x, y, paint);
    }
}
