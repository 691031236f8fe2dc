/*
 * RelativeLayout with the same scrim behaviour as the frame and linear versions. fitSystemWindows
 * stores the insets without padding the children and enables drawing. draw paints the scrim into
 * the top, bottom, left and right inset strips after the children, undoing its translation
 * afterward.
 */
package com.mivorio.dev530485.app487404;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * This layout can act as a top-level container for activity layouts to draw
 * their internal components under the status bar.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

  private Drawable insetsScrim;
  private Rect insets;
  private Rect scrimBounds = new Rect();
  private InsetsCallback insetsCallback;

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs, 0);
  }

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs, defStyle);
  }

  private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
    // It uses the frame layout's styleable and takes its first drawable as the scrim. If the array
    // is null, it returns before touching will-not-draw.
    TypedArray a = context.obtainStyledAttributes(
        attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
    if (a == null) {
      return;
    }

    insetsScrim = a.getDrawable(0);

    a.recycle();

    // Kept off until insets arrive, because draw has nothing to paint without them.
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();
    if (insets != null && insetsScrim != null) {
      final int sc = canvas.save();
      // Offsetting by the scroll position pins the strips to the view's visible edges.
      canvas.translate(getScrollX(), getScrollY());
      // Top
      scrimBounds.set(0, 0, width, insets.top);
      insetsScrim.setBounds(scrimBounds);
      insetsScrim.draw(canvas);
      // Bottom
      scrimBounds.set(0, height - insets.bottom, width, height);
      insetsScrim.setBounds(scrimBounds);
      insetsScrim.draw(canvas);
      // Left
      scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
      insetsScrim.setBounds(scrimBounds);
      insetsScrim.draw(canvas);
      // Right
      scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
      insetsScrim.setBounds(scrimBounds);
      insetsScrim.draw(canvas);
      // Restoring to the saved count undoes the translation before the draw returns.
      canvas.restoreToCount(sc);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // The copy means later changes to the caller's Rect do not shift the strips. Skipping super
    // leaves the padding alone, and true marks the insets consumed.
    this.insets = new Rect(insets);
    setWillNotDraw(insetsScrim == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // With the callback set, the drawable's invalidations redraw this view; detaching removes it.
    if (insetsScrim != null) {
      insetsScrim.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (insetsScrim != null) {
      insetsScrim.setCallback(null);
    }
  }

  public void setOnInsetsCallback(InsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }

  public static interface InsetsCallback {
  }
}
