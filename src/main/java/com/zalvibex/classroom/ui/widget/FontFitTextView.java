/*
 * A text view that, after each draw, shrinks its text 1 px at a time until the last line's
 * baseline clears the bottom by more than 10 px, stopping at 10 px size.
 */
package com.zalvibex.classroom.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class FontFitTextView extends TextView {
    private boolean doneFit = false;

    public FontFitTextView(Context context) {
        super(context);
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw (Canvas canvas) {
        super.onDraw(canvas);
        shrinkToFit();
    }
    
    protected void shrinkToFit(){
        if (!doneFit) {

            Rect r = new Rect();
            int lastLineYPosition = this.getLineBounds(this.getLineCount() - 1, r);

            float size = this.getTextSize();
            int threshhold = this.getHeight();
            // E.g. height 100 and baseline 95 leave 5 px, within 10, so the size drops by 1 px and
            // the check repeats.
            if ((lastLineYPosition > threshhold || threshhold - lastLineYPosition <= 10)
                    && size > 10) {
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, size - 1);
                shrinkToFit();
            } else if (this.getLineCount() > 0 && lastLineYPosition > 0) {
                doneFit = true;
            }
        }
    }
}
