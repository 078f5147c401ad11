/*
 * Draws a TextView's text either as an outline or filled: setOutline stores the mode and stroke
 * width and requests a redraw, and onDraw applies them to the view's own Paint before the normal
 * text drawing.
 */
package org.telbenor.wearlogger;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Textview drawing text either outlined or filled
 */
public class OutlineTextView extends TextView {

    float strokeWidth = 3f;
    /**
     * Same Paint the TextView draws its text with, so style changes here change the rendered text.
     */
    Paint paint;
    boolean useOutline = false;

    public OutlineTextView(Context context) {
        super(context);
        this.paint = getPaint();
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint = getPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both branches reset style and width on every draw, so turning outline off restores plain
        // filled text.
        if (useOutline) {
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
        }
        else{
            paint.setStrokeWidth(0f);
            paint.setStyle(Paint.Style.FILL);
        }
        super.onDraw(canvas);
    }

    void setOutline(boolean doOutline){
        this.useOutline = doOutline;
        this.strokeWidth = 3;
        // Requests a redraw so onDraw applies the new mode.
        invalidate();
    }

    void setOutline(boolean doOutline, int width){
        this.useOutline = doOutline;
        this.strokeWidth = width;
        invalidate();
    }
}
