/*
 * After its children are drawn, this layout paints a scrim drawable over the border strips covered
 * by the system window insets. fitSystemWindows stores a copy of the insets and turns drawing on
 * only when a drawable was given; draw then fills four rectangles from those insets. The drawable
 * is set as a callback only while the view is attached to a window.
 */
package com.beldanix.show.de.piolin.radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Layout which draws scrims (typically semi-transparent) over
 * the system bars
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;
    private OnInsetsCallback insetsCallback;

    private Rect insets;
    /**
     * A single Rect is reused for each strip, so drawing allocates nothing per frame.
     */
    private Rect scrimBounds = new Rect();


    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        applyAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);

        applyAttributes(context, attrs, defStyle);
    }

    private void applyAttributes(final Context context, final AttributeSet attrs,
                                 int defStyle) {

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle,
                0);

        if (a == null) {
            return;
        }

        // Index 0 is the first attribute of the styleable; the drawable is null when the layout
        // does not set it.
        scrimDrawable = a.getDrawable(0);

        a.recycle();

        // Drawing stays off until fitSystemWindows supplies insets.
        setWillNotDraw(true);
    }


    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        if (insets != null && scrimDrawable != null) {
            final int sc = canvas.save();
            // Shifts by the scroll offset so the strips stay on the visible edges when the content
            // is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // draw top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // draw bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // draw left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // draw right
            scrimBounds.set(width - insets.right, insets.top, width,
                    height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }

    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so the stored bounds do not change if the caller later modifies the Rect it
        // passed in.
        this.insets = new Rect(insets);
        // Drawing is turned on only if there is a scrim to paint.
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true stops the insets from being dispatched on to child views.
        return true; // consume insets
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets a changing or animated drawable invalidate this view; clearing it
            // on detach drops the drawable's reference to a detached view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }



    public void setOnInsetsCallback(final OnInsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }



    public interface OnInsetsCallback  {
        // nothing at present
    }


}
