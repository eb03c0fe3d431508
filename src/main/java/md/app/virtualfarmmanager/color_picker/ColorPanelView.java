/*
 * Fills its whole area with the single colour last given to setColor; until then the colour is 0,
 * which draws fully transparent, and each set redraws through invalidate.
 */
package md.app.virtualfarmmanager.color_picker;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows one colour.
 */
public class ColorPanelView extends View {
    private int color;

    public ColorPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(color);
    }
}
