/*
 * Draws and edits one colour, kept as an HSV array plus a separate alpha. onMeasure sizes the view
 * from the width and the screen height, onSizeChanged derives the three panel rectangles from the
 * resulting height, and onDraw and onTouchEvent both read those rectangles and the shared hsv and
 * alpha fields. Every touch change redraws and reports getColor to the listener, while setColor
 * reports only when asked. Showing or hiding the alpha bar changes the measured height, so it
 * requests a new layout.
 */
package md.app.virtualfarmmanager.color_picker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour by touch: saturation and value on a square, hue on a bar beside it, and alpha
 * on a bar below it while the alpha slider is visible.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * Pixels per dp; the sizes below are dp values times this, so with density 2 the bar is 60 px
     * wide.
     */
    private final float density = getResources().getDisplayMetrics().density;
    /** Room kept around the panels so that the selection marks are not cut off. */
    private final float drawingOffset = 8 * density;
    private final float barWidth = 30 * density;
    private final float spacing = 10 * density;

    /**
     * Hue in degrees from 0 to 360, then saturation and value from 0 to 1; the start is white.
     */
    private final float[] hsv = {0, 0, 1};
    private int alpha = 0xff;
    private boolean alphaSliderVisible;
    private OnColorChangedListener listener;

    private final RectF satValRect = new RectF();
    private final RectF hueRect = new RectF();
    private final RectF alphaRect = new RectF();
    /**
     * The panel the current gesture began on, or null; it is kept through ACTION_MOVE, so dragging
     * past its edge still changes the same value.
     */
    private RectF touchedPanel;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(2 * density);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /**
     * With callback false a caller can set the starting colour without the listener hearing of it.
     */
    public void setColor(int color, boolean callback) {
        Color.colorToHSV(color, hsv);
        alpha = Color.alpha(color);
        invalidate();
        if (callback && listener != null) {
            listener.onColorChanged(getColor());
        }
    }

    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    public float getDrawingOffset() {
        return drawingOffset;
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        if (!visible) {
            // A hidden bar forces opacity, so getColor cannot return a translucency the user has
            // no control to change.
            alpha = 0xff;
        }
        // The height depends on alphaPanelHeight, so a new measure pass is needed.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = Math.round(300 * density);
        }
        // The square fills the width, but no more than a third of the screen's height, so that the
        // dialog's buttons stay in view.
        float square = Math.min(width - 2 * drawingOffset - spacing - barWidth,
                getResources().getDisplayMetrics().heightPixels / 3f);
        // With density 2, a width of 600 px and a 1200 px screen: the square is min(600 − 32 − 20
        // − 60 = 488, 400) = 400, and the height is 432, or 512 with the alpha bar.
        setMeasuredDimension(width, Math.round(square + 2 * drawingOffset + alphaPanelHeight()));
    }

    private float alphaPanelHeight() {
        return alphaSliderVisible ? spacing + barWidth : 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Recovers the square from the height onMeasure chose; with the numbers above, 432 − 32 −
        // 0 gives 400 again.
        float square = h - 2 * drawingOffset - alphaPanelHeight();
        satValRect.set(drawingOffset, drawingOffset, drawingOffset + square, drawingOffset + square);
        hueRect.set(satValRect.right + spacing, drawingOffset, satValRect.right + spacing + barWidth, satValRect.bottom);
        // The alpha bar runs from the square's left edge to the hue bar's right edge.
        alphaRect.set(drawingOffset, satValRect.bottom + spacing, hueRect.right, satValRect.bottom + spacing + barWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int hueColor = Color.HSVToColor(new float[]{hsv[0], 1, 1});
        // Two layers: white to the pure hue across, then, drawn over it, transparent to black
        // downward, so the top right is the pure hue and the bottom edge is black.
        paint.setShader(new LinearGradient(satValRect.left, 0, satValRect.right, 0, Color.WHITE, hueColor, Shader.TileMode.CLAMP));
        canvas.drawRect(satValRect, paint);
        paint.setShader(new LinearGradient(0, satValRect.top, 0, satValRect.bottom, 0, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(satValRect, paint);

        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            // Stops at 360, 300, … 0 from the top, matching hue = (1 − fy) × 360 in onTouchEvent;
            // both ends are red.
            hues[i] = Color.HSVToColor(new float[]{360 - i * 60, 1, 1});
        }
        paint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);
        paint.setShader(null);

        // A dark ring on the bright upper half, a light one on the dark lower half.
        markPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(satValRect.left + hsv[1] * satValRect.width(),
                satValRect.top + (1 - hsv[2]) * satValRect.height(), 5 * density, markPaint);
        // Hue 180 puts the mark halfway down the bar.
        float hueY = hueRect.top + (1 - hsv[0] / 360) * hueRect.height();
        markPaint.setColor(Color.BLACK);
        canvas.drawRect(hueRect.left - 2, hueY - 2, hueRect.right + 2, hueY + 2, markPaint);

        if (alphaSliderVisible) {
            int opaque = Color.HSVToColor(hsv);
            // From the same colour fully transparent on the left to fully opaque on the right.
            paint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0, opaque & 0x00ffffff, opaque, Shader.TileMode.CLAMP));
            canvas.drawRect(alphaRect, paint);
            paint.setShader(null);
            // Alpha 255 puts the mark on the right edge, 0 on the left.
            float alphaX = alphaRect.left + alpha / 255f * alphaRect.width();
            canvas.drawRect(alphaX - 2, alphaRect.top - 2, alphaX + 2, alphaRect.bottom + 2, markPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The square is tested first; the alpha bar counts only while it is visible.
                touchedPanel = satValRect.contains(x, y) ? satValRect : hueRect.contains(x, y) ? hueRect
                        : alphaSliderVisible && alphaRect.contains(x, y) ? alphaRect : null;
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                touchedPanel = null;
                // Up, cancel and every other action end the gesture.
                return true;
        }
        if (touchedPanel == null) {
            // Declining a down outside every panel means the view is not sent the rest of that
            // gesture.
            return false;
        }
        // clamp keeps the fractions within 0 to 1 when the finger is outside the panel; a touch 20
        // px left of it gives 0.
        float fx = clamp((x - touchedPanel.left) / touchedPanel.width());
        float fy = clamp((y - touchedPanel.top) / touchedPanel.height());
        if (touchedPanel == satValRect) {
            hsv[1] = fx;
            hsv[2] = 1 - fy;
        } else if (touchedPanel == hueRect) {
            // The top of the bar gives 360, the bottom 0.
            hsv[0] = (1 - fy) * 360;
        } else {
            // A touch halfway across gives Math.round(127.5) = 128.
            alpha = Math.round(fx * 255);
        }
        invalidate();
        if (listener != null) {
            listener.onColorChanged(getColor());
        }
        return true;
    }

    private static float clamp(float f) {
        return Math.max(0, Math.min(1, f));
    }
}
