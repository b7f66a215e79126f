/*
 * A FrameLayout that paints its scrim drawable over the four system-window inset bands after its
 * children are drawn. fitSystemWindows stores a copy of the insets and schedules a redraw, and
 * draw then paints the top, bottom, left and right bands. The drawable's callback is attached only
 * while the view is in a window.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws its scrim drawable in the insets passed to {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area beneath the
 * status bar and navigation bar.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;

    private Rect insets;
    /**
     * A single Rect reused for every band on every draw, so drawing allocates nothing.
     */
    private Rect tempBounds = new Rect();

    private ScrimInsetsFrameLayout.OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Index 0 of the ScrimInsetsFrameLayout styleable is read as the scrim drawable. recycle()
        // must follow the read, and the TypedArray must not be used after it.
        TypedArray elements = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (elements == null) return;
        scrimDrawable = elements.getDrawable(0);
        elements.recycle();
        // Drawing stays off until insets arrive. fitSystemWindows turns it on when a drawable
        // exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

       int width = getWidth();
       int height = getHeight();
        
        if (this.insets != null && this.scrimDrawable != null) {
           int count = canvas.save();
		   // Offsetting by the scroll position keeps the bands fixed on screen when the content is
		   // scrolled.
		   canvas.translate(getScrollX(), getScrollY());

		   // Example with a 1080x1920 view and insets of top 63, bottom 126, left 0 and right 0:
		   // top band (0,0,1080,63), bottom band (0,1794,1080,1920), and both side bands of zero
		   // width. Side bands span only between the top and bottom bands, so the corners are
		   // painted once.
		   tempBounds.set(0, 0, width, this.insets.top);
           scrimDrawable.setBounds(tempBounds);
           scrimDrawable.draw(canvas);
		   
		   tempBounds.set(0, height - this.insets.bottom, width, height);
           scrimDrawable.setBounds(tempBounds);
           scrimDrawable.draw(canvas);

		   tempBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
           scrimDrawable.setBounds(tempBounds);
           scrimDrawable.draw(canvas);

		   tempBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
           scrimDrawable.setBounds(tempBounds);
           scrimDrawable.draw(canvas);

		   canvas.restoreToCount(count);
		}
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps its own copy of the Rect rather than the one passed in. Returning true consumes
        // the insets, so child views do not apply them again.
        this.insets = new Rect(insets);
        this.setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The callback lets the drawable's invalidations redraw this view. Clearing it on detach
        // drops the drawable's reference to a view that is no longer shown.
        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(ScrimInsetsFrameLayout.OnInsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
