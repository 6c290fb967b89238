/*
 * Draws a circular progress ring as a custom View. It paints a full background circle, then a
 * colored arc that starts at the top and sweeps clockwise in proportion to progress over max, plus
 * an optional drawable centered inside. Colors, stroke width, max, progress and the center
 * drawable come from XML attributes read once in init, which then builds the paints that onDraw
 * reuses. The max, progress and center drawable setters store the value and schedule a redraw,
 * while the text color setter rebuilds the paints.
 */
package com.melterex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {

  private int mTextColor = Color.BLACK;
  private int mRingColor = Color.RED;
  private int mRingBackColor = 0xffe8e8e8;
  /**
   * Stroke width in pixels when the strokeWidth attribute is absent; getDimension converts any
   * given dimension to pixels.
   */
  private float mStrokeWidth = 2;
  /**
   * Height of one text line from the text paint's font metrics, the ascent's magnitude plus the
   * descent, recomputed whenever the paints are rebuilt.
   */
  private float mTxtHeight;
  private int mMax = 100;
  private int mProgress = 0;

  private Drawable mCenterDrawable;

  private Paint ringPaint;
  private Paint textPaint;

  public CircleProgressBar(Context context) {
    super(context);
    init(null, 0);
  }

  public CircleProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs, 0);
  }

  public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs, defStyle);
  }

  /**
   * Every constructor funnels here; a null attrs set yields no attribute values, so each getter
   * falls back to the field's initializer.
   */
  private void init(AttributeSet attrs, int defStyle) {
    // Load attributes
    final TypedArray a = getContext().obtainStyledAttributes(
        attrs, R.styleable.CircleProgressBar, defStyle, 0);

    mTextColor = a.getColor(
        R.styleable.CircleProgressBar_textColor,
        mTextColor);

    mRingColor = a.getColor(
        R.styleable.CircleProgressBar_ringColor,
        mRingColor);

    mRingBackColor = a.getColor(
        R.styleable.CircleProgressBar_ringBackColor,
        mRingBackColor);
    
    mStrokeWidth = a.getDimension(
        R.styleable.CircleProgressBar_strokeWidth,
        mStrokeWidth);

    mMax = a.getInt(R.styleable.CircleProgressBar_max, mMax);
    mProgress = a.getInt(R.styleable.CircleProgressBar_progress, mProgress);

    if (a.hasValue(R.styleable.CircleProgressBar_centerDrawable)) {
      mCenterDrawable = a.getDrawable(
          R.styleable.CircleProgressBar_centerDrawable);
      // Registering the view as callback lets the drawable request redraws of this view when its
      // state or animation changes.
      mCenterDrawable.setCallback(this);
    }

    // The TypedArray must be recycled once all values are read, and nothing may be read from it
    // afterwards.
    a.recycle();

    invalidateTextPaintAndMeasurements();
  }

  /**
   * Creates fresh ring and text paints from the current color and stroke fields, so it must run
   * after those fields are set and again whenever they change; onDraw only recolors the ring
   * paint.
   */
  private void invalidateTextPaintAndMeasurements() {
    ringPaint = new Paint();
    ringPaint.setAntiAlias(true);
    ringPaint.setDither(true);
    ringPaint.setColor(mRingColor);
    ringPaint.setStyle(Paint.Style.STROKE);
    // Round caps give the progress arc rounded ends.
    ringPaint.setStrokeCap(Paint.Cap.ROUND);
    ringPaint.setStrokeWidth(mStrokeWidth);

    textPaint = new Paint();
    textPaint.setAntiAlias(true);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setColor(mTextColor);
    Paint.FontMetrics fm = textPaint.getFontMetrics();
    mTxtHeight = Math.abs(fm.ascent) + fm.descent;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    int paddingLeft = getPaddingLeft();
    int paddingTop = getPaddingTop();
    int paddingRight = getPaddingRight();
    int paddingBottom = getPaddingBottom();

    // A stroke is centered on the arc path, so half of it lies outside. Removing half the stroke
    // width keeps that half inside the right and bottom edges, and starting the arc half a stroke
    // in keeps it inside the left and top edges.
    int contentWidth = (int) (getWidth() - paddingLeft - paddingRight - mStrokeWidth / 2);
    int contentHeight = (int) (getHeight() - paddingTop - paddingBottom - mStrokeWidth / 2);

    RectF rectf = new RectF(paddingLeft + mStrokeWidth / 2, paddingTop + mStrokeWidth / 2, paddingLeft + contentWidth, paddingTop + contentHeight);
    
    // One paint serves both rings, so its color is switched before each drawArc.
    ringPaint.setColor(mRingBackColor);
    // draw back ring
    canvas.drawArc(rectf,0,360,false, ringPaint);

    // At zero or negative progress only the background ring shows.
    if (mProgress > 0) {
      ringPaint.setColor(mRingColor);
      // Angle -90 is twelve o'clock and positive sweeps go clockwise; progress 25 of max 100 gives
      // 25 / 100 * 360 = 90 degrees, ending at three o'clock. The float cast keeps the ratio from
      // truncating to 0.
      canvas.drawArc(rectf, -90, (float) mProgress / mMax * 360, false, ringPaint);
    }
    if (mCenterDrawable != null)
    {
      // Centers the drawable at its intrinsic size within the content area; with content width 200
      // and intrinsic width 48, left is paddingLeft + 76.
      int left = paddingLeft + (contentWidth - mCenterDrawable.getIntrinsicWidth()) / 2;
      int top = paddingTop + (contentHeight - mCenterDrawable.getIntrinsicHeight()) / 2;
      mCenterDrawable.setBounds(left, top, left + mCenterDrawable.getIntrinsicWidth(), top + mCenterDrawable.getIntrinsicHeight());
      mCenterDrawable.draw(canvas);
    }
  }

  public int getTextColor() {
    return mTextColor;
  }

  public void setTextColor(int textColor) {
    mTextColor = textColor;
    // Rebuilds both paints so the new color takes effect; no redraw is requested here.
    invalidateTextPaintAndMeasurements();
  }

  public Drawable getCenterDrawable() {
    return mCenterDrawable;
  }

  public void setCenterDrawable(Drawable center) {
    mCenterDrawable = center;
    postInvalidate();
  }

  public int getMax() {
    return mMax;
  }

  public void setMax(int max) {
    mMax = max;
    postInvalidate();
  }

  public int getProgress() {
    return mProgress;
  }

  public void setProgress(int progress) {
    mProgress = progress;
    // postInvalidate only schedules a redraw, so it may be called from a non-UI thread.
    postInvalidate();
  }
}
