package com.calvivel.eventor;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that is pinched to zoom and dragged to pan. A new image, or a new view size, shows the
 * image fitted and centred; zoom goes from that fit (scale 1) up to MAX_SCALE, and the image is
 * kept centred where it is smaller than the view and covering the view where it is larger.
 */
public class TouchImageView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private final Matrix imageMatrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    /**
     * Zoom relative to the fitted image.
     */
    private float currentScale = MIN_SCALE;
    private float lastTouchX;
    private float lastTouchY;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private int getContentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getContentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        // ImageView's own constructor may set an image before this class's fields exist.
        if (imageMatrix == null || drawable == null) {
            return;
        }
        currentScale = MIN_SCALE;
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        int contentWidth = getContentWidth();
        int contentHeight = getContentHeight();
        if (drawableWidth <= 0 || drawableHeight <= 0 || contentWidth <= 0 || contentHeight <= 0) {
            return;
        }

        float fitScale = Math.min((float) contentWidth / drawableWidth, (float) contentHeight / drawableHeight);
        imageMatrix.setScale(fitScale, fitScale);
        imageMatrix.postTranslate((contentWidth - drawableWidth * fitScale) / 2f,
                (contentHeight - drawableHeight * fitScale) / 2f);
        setImageMatrix(imageMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Carry on dragging with a finger that stays down.
                int remainingIndex = event.getActionIndex() == 0 ? 1 : 0;
                lastTouchX = event.getX(remainingIndex);
                lastTouchY = event.getY(remainingIndex);
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    imageMatrix.postTranslate(x - lastTouchX, y - lastTouchY);
                    keepInBounds();
                    setImageMatrix(imageMatrix);
                }
                lastTouchX = x;
                lastTouchY = y;
                break;
        }
        return true;
    }

    /**
     * Centres the image on an axis where it is smaller than the view, and otherwise leaves no gap
     * at either edge.
     */
    private void keepInBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.mapRect(bounds);
        imageMatrix.postTranslate(getBoundsCorrection(bounds.left, bounds.right, getContentWidth()),
                getBoundsCorrection(bounds.top, bounds.bottom, getContentHeight()));
    }

    private float getBoundsCorrection(float start, float end, int viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2f - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, currentScale * detector.getScaleFactor()));
            float factor = newScale / currentScale;
            currentScale = newScale;
            imageMatrix.postScale(factor, factor,
                    detector.getFocusX() - getPaddingLeft(), detector.getFocusY() - getPaddingTop());
            keepInBounds();
            setImageMatrix(imageMatrix);
            return true;
        }
    }
}
