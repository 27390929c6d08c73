/*
 * Draws freehand strokes over zoomable content, keeping its transform in a MatrixContext looked up
 * by name. onTouch maps each screen touch back into content coordinates through cached scale and
 * translate values, then passes it to the stroke methods of its parent class. The zoom and cutting
 * methods change that matrix and then refresh the cache with updateMatrixParams, so touches map
 * correctly only after that refresh. A tap on the ignored preview view toggles image zooming
 * instead of drawing. Published stroke scripts are appended to the selected slide, and in answer
 * mode finished strokes go to the drawing history.
 */
package com.zalvibex.classroom.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.activity.AbsCircleLayoutInfraActivity;
import com.zalvibex.classroom.activity.AbsQuestionShowingActivity;
import com.zalvibex.classroom.activity.CanvasActivity;
import com.zalvibex.classroom.activity.QuestionShowingActivityStudent;
import com.zalvibex.classroom.model.DrawingInfo;
import com.zalvibex.classroom.model.MaterialSlide;
import com.zalvibex.classroom.ui.matrix.MatrixContext;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class DrawView extends AbsDrawView {

    /**
     * Content-space position of a down that landed on the ignored view, compared on up to decide
     * whether the gesture was a tap.
     */
    protected float preTouchX;
    protected float preTouchY;

    /**
     * Held weakly; when set, get() is dereferenced on every down to read the view's bounds for the
     * preview-tap check.
     */
    protected WeakReference<View> ignoreViewReference;
    /**
     * View size from the last onSizeChanged; zoomTo and cutting use it as the viewport.
     */
    protected int mWidth = 0;
    protected int mHeight = 0;
    /**
     * Set on a down inside the ignored view and read on the following up.
     */
    protected boolean isClickPreviewImage = false;
    /**
     * Scratch buffer for Matrix.getValues, reused by getValue and updateMatrixParams; each call
     * overwrites it.
     */
    private final float[] mMatrixValues = new float[9];
    /**
     * Cached translate and scale of drawMatrix that onTouch reads; they start at 0 and change only
     * when updateMatrixParams runs.
     */
    protected float mtransX = 0;
    protected float mscaleX = 0;
    protected float mtransY = 0;
    protected float mscaleY = 0;
    /**
     * Unscaled content size; cutting multiplies it by the current scale to find how much of the
     * view the content covers.
     */
    private int mIntrinsicWidth;
    private int mIntrinsicHeight;
    /**
     * Lower zoom bound enforced by zoomTo and used by maxZoomTo as the zoomed-out level.
     */
    private float mMinScale;

    // true when hosted by the student's question showing activity;
    // finished paths are then recorded in the drawing history.
    private boolean isAnswerMode = false;
    private MatrixContext myMatrixContext;

    public DrawView(Context context) {
        super(context);
    }

    public DrawView(Context context, String matrix_name) {
        super(context);
        myMatrixContext = MatrixContext.getInstance(matrix_name);
    }

    public DrawView(Context context, String matrix_name,
                    WeakReference<View> ignore_view) {
        super(context);
        myMatrixContext = MatrixContext.getInstance(matrix_name);
        ignoreViewReference = ignore_view;
        // Caches the matrix values now, so touches before the first size change map through the
        // current matrix instead of the zero defaults.
        updateMatrixParams();
        // Decided once at construction from the host activity type.
        if (activityContext.get() instanceof QuestionShowingActivityStudent) {
            isAnswerMode = true;
        }
    }

    @Override
    public void onSizeChanged(int nW, int nH, int oldw, int oldh) {
        super.onSizeChanged(nW, nH, oldw, oldh);
        mWidth = nW;
        mHeight = nH;
        renewBitmap(mWidth, mHeight);
        myMatrixContext.drawMatrix.reset();
        updateMatrixParams();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (drawBitmap != null) {
            canvas.setMatrix(myMatrixContext.drawMatrix);
            // The stroke in progress is painted straight from currentPath only when drawingInfo
            // reports paint alpha; it is painted first, so both bitmaps draw over it.
            if (drawingInfo.isPaintAlpha()) {
                canvas.drawPath(currentPath, drawPaint);
            }
            // Both bitmaps use the view's own getMatrix() under the zoom matrix set above; the
            // eraser layer goes last with eraserPaint.
            canvas.drawBitmap(drawBitmap, getMatrix(), drawBitmapPaint);
            canvas.drawBitmap(eraserBitmap, getMatrix(), eraserPaint);
        }
    }

    @Override
    public void postPublishDrawingTaskAction(String json_content) {
        if (activityContext.get() instanceof CanvasActivity) {
            MaterialSlide refSlide = ((CanvasActivity) activityContext.get())
                    .getSelectedSlide();
            if (refSlide != null) {
                refSlide.addScript(json_content);
            }
        }
    }

    @Override
    protected void postDrawEndAction() {
        // Outside answer mode this override does nothing.
        if (isAnswerMode) {
            // in answer mode, record the finished path in the drawing history.
            JSONObject jsonContent = getPathScript();
            // The script is read first, then the point queue is emptied for the next stroke; a
            // null script adds nothing to the history.
            pointDeque.clear();
            if (jsonContent != null) {
                drawingHistoryList.add(jsonContent);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // A teacher's touch closes the tool box before the enableDraw check, so this happens even
        // when drawing is off; the cast requires such a host.
        if (AppContext.USER_ROLE.TEACHER == currentUserRole) {
            ((AbsCircleLayoutInfraActivity) activityContext.get())
                    .closeToolBox(null, null);
        }
        // Returning false leaves the event unconsumed while drawing is disabled.
        if (!enableDraw)
            return false;

        // Equivalent to (x - transX) / scaleX, the inverse of the cached translate and scale; e.g.
        // x 300 with translate 100 and scale 2 maps to content x 100.
        float locX = mWidth - (mtransX - event.getX()) / mscaleX - mWidth;
        float locY = mHeight - (mtransY - event.getY()) / mscaleY - mHeight;
        // getAction() is not masked, so pointer-down and pointer-up of extra fingers fall into the
        // default branch and only trigger a redraw.
        int eventType = event.getAction();

        switch (eventType) {
            case MotionEvent.ACTION_DOWN:
                if (ignoreViewReference != null) {
                    isClickPreviewImage = false;
                    // Compares the content-space touch with the ignored view's layout bounds.
                    if (checkIgnoreTouchEvent(
                            locX,
                            locY,
                            ignoreViewReference.get()
                                    .getTop(),
                            ignoreViewReference.get()
                                    .getLeft(),
                            ignoreViewReference.get()
                                    .getRight(),
                            ignoreViewReference.get()
                                    .getBottom())) {
                        preTouchX = locX;
                        preTouchY = locY;
                        isClickPreviewImage = true;
                    }
                }
                // The stroke starts even on a possible preview tap; the up event decides whether
                // it is finished or dropped.
                drawStart(locX, locY, true);
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(locX, locY, true);
                break;
            case MotionEvent.ACTION_UP:
                // The preview toggle counts as a tap only when the Manhattan distance from the
                // down point is under 3 px, both in content coordinates, and the stroke begun on
                // down is dropped, not finished.
                if (isClickPreviewImage
                        && 3 > Math.abs(preTouchX - locX)
                        + Math.abs(preTouchY - locY)
                        && activityContext.get() instanceof AbsQuestionShowingActivity) {
                    ((AbsQuestionShowingActivity) activityContext.get())
                            .toggleImageZooming();
                    pointDeque.clear();
                    break;
                }
                // Any up that is not a preview tap finishes the stroke, including one that began
                // on the ignored view but moved 3 px or more.
                drawEnd(locX, locY, true);
                break;
            default:
                break;
        }
        // Every event that gets this far, default branch included, redraws and is consumed.
        invalidate();
        return true;
    }

    @Override
    public void clearDraw(boolean send_to_others) {
        // History is emptied first, then the bitmap is made fully transparent with color 0.
        drawingHistoryList.clear();
        if (drawBitmap != null) {
            drawBitmap.eraseColor(0);
            invalidate();
        }
        // A CanvasActivity host also has its slide image view run finalCutting; the cast requires
        // that view to be a SlideImageView.
        if(activityContext.get() instanceof CanvasActivity){
            ((SlideImageView)((CanvasActivity)activityContext.get()).getSlideImageView()).finalCutting();
        }
        // Only a teacher broadcasts the clear, and only when send_to_others is true.
        if (AppContext.USER_ROLE.TEACHER == currentUserRole && send_to_others) {
            new CleanCanvasTask().execute();
        }

    }

    /**
     * True only for a point strictly inside the rectangle, so a touch on an edge counts as
     * outside; note the parameter order top, left, right, bottom.
     */
    protected boolean checkIgnoreTouchEvent(float touch_x, float touch_y,
                                            int point_top, int point_left, int point_right,
                                            int point_bottom) {
        if (point_top < touch_y && point_left < touch_x
                && point_right > touch_x && point_bottom > touch_y) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies all nine values into the shared buffer and returns the one asked for.
     */
    private float getValue(Matrix matrix, int whichValue) {
        matrix.getValues(mMatrixValues);
        return mMatrixValues[whichValue];
    }

    private float getScale() {
        // Reads only the X scale; the zoom methods here always scale X and Y by the same factor.
        return getValue(myMatrixContext.drawMatrix, Matrix.MSCALE_X);
    }

    private float getTranslateX() {
        return getValue(myMatrixContext.drawMatrix, Matrix.MTRANS_X);
    }

    private float getTranslateY() {
        return getValue(myMatrixContext.drawMatrix, Matrix.MTRANS_Y);
    }

    public void resetMatrix() {
        myMatrixContext.resetMatrixContext();
    }

    /**
     * The bitmap is rebuilt at the natural content size only when both sides are positive; zoom is
     * reset to identity either way.
     */
    public void updateScaleValues(float min_scale_level, int intrinsic_width, int intrinsic_height) {
        mMinScale = min_scale_level;
        mIntrinsicWidth = intrinsic_width;
        mIntrinsicHeight = intrinsic_height;

        if (mIntrinsicWidth > 0 && mIntrinsicHeight > 0) {
            renewBitmap(mIntrinsicWidth, mIntrinsicHeight);
        }
        myMatrixContext.drawMatrix.reset();
        updateMatrixParams();
    }

    /**
     * Toggles zoom: if the scale is more than 0.1 above mMinScale it returns to mMinScale,
     * otherwise it goes to the maximum; e.g. min 1 and scale 2 give factor 0.5, while scale 1.05
     * goes to max.
     */
    public void maxZoomTo(int x, int y) {
        if (mMinScale != getScale()
                && (getScale() - mMinScale) > 0.1f) {
            float scale = mMinScale / getScale();
            zoomTo(scale, x, y);
        } else {
            float scale = DrawingInfo.getMaxScale() / getScale();
            zoomTo(scale, x, y);
        }
    }

    public void zoomTo(float scale, int x, int y) {
        // A step is refused if it would end below mMinScale or, when zooming in, above the
        // maximum; zooming out from above the maximum is allowed.
        if ((getScale() * scale < mMinScale)
                || (scale >= 1 && (getScale() * scale > DrawingInfo
                .getMaxScale())))
            return;

        // Scaling about the origin and then shifting back by (W*s - W)/2 keeps the view center
        // fixed; e.g. W 1000 and s 2 shift by -500, so screen 500 maps to 1000 - 500 = 500.
        myMatrixContext.drawMatrix.postScale(scale, scale);
        myMatrixContext.drawMatrix.postTranslate(-(mWidth * scale - (float) mWidth)
                / 2F, -(mHeight * scale - (float) mHeight)
                / 2F);
        // Shifting by -(x - W/2)*s brings screen point x to the view center; x - mWidth / 2 uses
        // integer division.
        myMatrixContext.drawMatrix.postTranslate(-(x - mWidth / 2) * scale, 0);
        myMatrixContext.drawMatrix.postTranslate(0, -(y - mHeight / 2) * scale);
        // The new matrix is copied to drawSavedMatrix and the touch cache refreshed, so later
        // touches map through the new zoom.
        myMatrixContext.drawSavedMatrix.set(myMatrixContext.drawMatrix);
        updateMatrixParams();
        invalidate();
    }

    /**
     * Clamps the pan so scaled content covers the view, then centers any axis where it is smaller;
     * each check re-reads the matrix. E.g. W 1000, scaled width 600, translate 0: the first check
     * moves it to 400, the second back to 0, and centering adds 200.
     */
    public void cutting() {
        int width = (int) (mIntrinsicWidth * getScale());
        int height = (int) (mIntrinsicHeight * getScale());
        if (getTranslateX() < -(width - mWidth)) {
            myMatrixContext.drawMatrix
                    .postTranslate(-(getTranslateX() + width - mWidth),
                            0);
        }
        if (getTranslateX() > 0) {
            myMatrixContext.drawMatrix.postTranslate(-getTranslateX(), 0);
        }
        if (getTranslateY() < -(height - mHeight)) {
            myMatrixContext.drawMatrix.postTranslate(0,
                    -(getTranslateY() + height - mHeight));
        }
        if (getTranslateY() > 0) {
            myMatrixContext.drawMatrix.postTranslate(0, -getTranslateY());
        }
        if (width < mWidth) {
            myMatrixContext.drawMatrix.postTranslate((mWidth - width) / 2, 0);
        }
        if (height < mHeight) {
            myMatrixContext.drawMatrix
                    .postTranslate(0, (mHeight - height) / 2);
        }
        myMatrixContext.drawSavedMatrix.set(myMatrixContext.drawMatrix);
        updateMatrixParams();

        invalidate();

    }

    /**
     * Same steps as zoomTo but without the vertical shift toward y, so only the horizontal
     * position follows the touch point.
     */
    public void zoomToForZoomableImageView(float scale, int x, int y) {
        if ((getScale() * scale < mMinScale)
                || (scale >= 1 && (getScale() * scale > DrawingInfo
                .getMaxScale())))
            return;

        myMatrixContext.drawMatrix.postScale(scale, scale);
        myMatrixContext.drawMatrix.postTranslate(-(mWidth * scale - (float) mWidth)
                / 2F, -(mHeight * scale - (float) mHeight)
                / 2F);
        myMatrixContext.drawMatrix.postTranslate(-(x - mWidth / 2) * scale, 0);
        myMatrixContext.drawSavedMatrix.set(myMatrixContext.drawMatrix);
        updateMatrixParams();
        invalidate();
    }

    /**
     * Horizontal half of cutting: clamps and centers along X only, leaving the vertical
     * translation as it is.
     */
    public void cuttingForZoomableImageView() {
        int width = (int) (mIntrinsicWidth * getScale());
        int height = (int) (mIntrinsicHeight * getScale());
        if (getTranslateX() < -(width - mWidth)) {
            myMatrixContext.drawMatrix
                    .postTranslate(-(getTranslateX() + width - mWidth),
                            0);
        }
        if (getTranslateX() > 0) {
            myMatrixContext.drawMatrix.postTranslate(-getTranslateX(), 0);
        }
        if (width < mWidth) {
            myMatrixContext.drawMatrix.postTranslate((mWidth - width) / 2, 0);
        }
        myMatrixContext.drawSavedMatrix.set(myMatrixContext.drawMatrix);
        updateMatrixParams();

        invalidate();

    }

    /**
     * Refreshes the cache onTouch reads; the size, zoom and cutting methods call it after changing
     * drawMatrix.
     */
    private void updateMatrixParams() {
        myMatrixContext.drawMatrix.getValues(mMatrixValues);
        mtransX = mMatrixValues[Matrix.MTRANS_X];
        mscaleX = mMatrixValues[Matrix.MSCALE_X];
        mtransY = mMatrixValues[Matrix.MTRANS_Y];
        mscaleY = mMatrixValues[Matrix.MSCALE_Y];
    }
}
