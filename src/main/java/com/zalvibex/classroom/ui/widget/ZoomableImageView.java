/*
 * A full-screen image viewer: it shows a mutable copy of its drawable and lets the user pinch-zoom
 * and pan it, mirroring every zoom and pan onto a paired DrawView overlay. Position and scale live
 * in the matrices of a MatrixContext; onDraw paints with that matrix and not with the ImageView's
 * own. layout computes a fit scale that becomes the zoom floor, and each gesture step runs zoomTo
 * and then cutting, which clamps only the horizontal offset. maxZooming and hideView swap this
 * view in for the activity's main DrawView and back, and maxZooming reloads the image from its URL
 * when setImageUrl has marked it changed.
 */
package com.zalvibex.classroom.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.activity.AbsCustomActivity;
import com.zalvibex.classroom.activity.AbsQuestionShowingActivity;
import com.zalvibex.classroom.handler.MyUrlImageViewHelper;
import com.zalvibex.classroom.model.DrawingInfo;
import com.zalvibex.classroom.ui.matrix.MatrixContext;
import com.zalvibex.classroom.ui.matrix.MatrixContextForActivity;
import com.zalvibex.util.ImageUtil;
import com.zalvibex.util.StringUtils;

import java.lang.ref.WeakReference;

public class ZoomableImageView extends ImageView implements IImageViewZoomingAction {
  /**
   * Scratch buffer that getValue fills on each read, so a matrix value can be read without
   * allocating.
   */
  private final float[] mMatrixValues = new float[9];
  /**
   * Fit scale computed in layout; zoomTo refuses to go below it, and a tap after dragging zooms
   * back to it.
   */
  private float mMinScale;
  /**
   * Finger spacing from the last pinch event, so each move scales only by the change since then.
   */
  private float mPrevDistance;
  private int mWidth;
  private int mHeight;
  private int mIntrinsicWidth;
  private int mIntrinsicHeight;
  /**
   * Stays true from a two-finger down until an up event with at most one pointer, and blocks
   * panning meanwhile.
   */
  private boolean isScaling;
  private int mPrevMoveX;
  private int mPrevMoveY;
  /**
   * Cleared by updateImageBitmap when there is no drawable, and onTouchEvent then ignores all
   * gestures.
   */
  private boolean enableZooming = true;
  private String imageUrl;
  private Bitmap imgBitmap = null;
  
  private Paint drawPaint;
  private Canvas currentCanvas;
  
  private WeakReference<AbsCustomActivity> activityContext;
  private MatrixContext myMatrixContext;
  
  private WeakReference<DrawView> myDrawView;
  private WeakReference<View> ignoredViewReference;
  
  private int prevTouchedX;
  private int prevTouchedY;
  
  /**
   * True after a one-finger down that may still end as a tap; a second finger clears it.
   */
  private boolean isIgnoredViewClicked = false;
  // 抓取使用者是否已使用移動
  private boolean isDragged = false;
  // 抓取使用者是否處於放大圖片
  private boolean toMaxZoom = false;
  // 抓取使用是否正在更新圖片
  private boolean updatedImage = false;
  // 控制是否將螢幕變暗
  private boolean dimBrightness = false;
  
  
  public ZoomableImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    commonConstruct(context, null);
  }
  
  public ZoomableImageView(Context context, String matrix_name) {
    super(context);
    commonConstruct(context, matrix_name);
  }
  
  /**
   * Requires the context to be an AbsCustomActivity, because the cast fails otherwise. mWidth and
   * mHeight are the screen's size, not the view's, and every centring and clamping step uses them.
   */
  private void commonConstruct(Context your_context, String matrix_name) {
    // 初始化各自matrix值
    if (StringUtils.isNotEmpty(matrix_name)) {
      // 有傳入matrix_name
      myMatrixContext = MatrixContext.getInstance(matrix_name);
    } else {
      myMatrixContext = MatrixContext.getInstance(MatrixContextForActivity.class.getName());
    }
    
    // 初始化matrix及畫筆
    initialize();
    setFocusable(true);
    setFocusableInTouchMode(true);
    
    this.activityContext = new WeakReference<AbsCustomActivity>((AbsCustomActivity) your_context);
    mWidth = activityContext.get().getScreenWidth();
    mHeight = activityContext.get().getScreenHeight();
  }
  
  public void updateDrawView(WeakReference<DrawView> draw_view) {
    this.myDrawView = draw_view;
  }

  public void updateIgnoredView(WeakReference<View> ignored_view) {
    this.ignoredViewReference = ignored_view;
  }
  
  public void setDimBrightness(boolean dim_brightness) {
    this.dimBrightness = dim_brightness;
  }
  
  /**
   * initialize runs first, which replaces all three matrices and rereads the intrinsic size from
   * the current drawable.
   */
  private void updateImageBitmap() {
    initialize();
    // draw bitmap on canvas
    if((BitmapDrawable) getDrawable() != null) {
    	
    	// bitmap from drawable
    	try {
    		// The copy is mutable and ARGB_8888, so currentCanvas can draw onto it without
    		// touching the drawable's own bitmap.
    		imgBitmap = Bitmap.createBitmap(((BitmapDrawable) getDrawable()).getBitmap()).copy(Bitmap.Config.ARGB_8888, true);
    	}catch(Exception e) {
    		Log.e("ZoomableImageView", "=== bitmap error: " + e.getMessage());
    	}
        // zoom switch
        enableZooming = true;
        
        // Canvas
        if (imgBitmap != null)
          currentCanvas = new Canvas(imgBitmap);
    } else {
      // 殺掉bitmap後,需建立新bitmap底圖
      if (mWidth > 0 && mHeight > 0) {
        // With no drawable, a white screen-sized bitmap is drawn instead and zooming is switched
        // off.
        imgBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
        currentCanvas = new Canvas(imgBitmap);
        currentCanvas.drawColor(Color.WHITE);
      }
        
      enableZooming = false;
    }
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    // 繪製原始圖片
    if (imgBitmap != null) {
      // super.onDraw is not called, so only imgBitmap is painted; after recycleBitmap sets it to
      // null nothing is drawn.
      canvas.drawBitmap(imgBitmap, myMatrixContext.matrix, drawPaint);
    }
  }
  
  /**
   * Always returns true, so the view consumes every touch even when zooming is disabled.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (enableZooming) {
      switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN: // 兩指
          if (event.getPointerCount() >= 2) {
            // 取出兩指距離
            mPrevDistance = distance(event.getX(0), event.getX(1),
              event.getY(0), event.getY(1));
            isScaling = true;
            // a second finger makes this a pinch, not a tap
            isIgnoredViewClicked = false;
          } else {
            // 取出x,y 做平移
            mPrevMoveX = (int)(event.getX());
            mPrevMoveY = (int)(event.getY());
            
            // 判斷使用者是否已觸摸imageview
            prevTouchedX = mPrevMoveX;
            prevTouchedY = mPrevMoveY;
            isIgnoredViewClicked = true;
          }
          break;
        case MotionEvent.ACTION_MOVE:
          // The pinch step is scaled by the screen diagonal and then squared. On a 1080x1920
          // screen (diagonal about 2203), fingers spreading by 110 px give 110/2203 ≈ 0.05, then
          // 1.05, then 1.05² ≈ 1.10.
          if (event.getPointerCount() >= 2 && isScaling) {
            // 抓取使用者是否已使用移動
            isDragged = true;
            
            // 兩個觸摸點以上
            float dist = distance(event.getX(0), event.getX(1),
               event.getY(0), event.getY(1));
            float scale = (dist - mPrevDistance) / dispDistance();
            mPrevDistance = dist;
            scale += 1.0f;
            scale *= scale;
            // Both this view and the DrawView are zoomed about the screen centre with the same
            // factor, which keeps the drawing aligned with the image.
            zoomTo(scale, mWidth / 2, mHeight / 2);
            cutting();
            
            myDrawView.get().zoomTo(scale, mWidth / 2, mHeight / 2);
            myDrawView.get().cutting();
          } else if (!isScaling) {
            // 計算移動x,y
            int dx = mPrevMoveX - (int)(event.getX());
            int dy = mPrevMoveY - (int)(event.getY());
            // Movement of more than 10 px (dx plus dy) per event counts as a drag, so a later tap
            // restores the fit scale.
            if (10.0f < Math.abs(dx) + Math.abs(dy)) {
              isDragged = true;
            }
            
            mPrevMoveX = (int)(event.getX());
            mPrevMoveY = (int)(event.getY());
            
            // 平移各matrix
            myMatrixContext.matrix.postTranslate(-dx, -dy);
            myMatrixContext.drawMatrix.postTranslate(-dx, -dy);
            myMatrixContext.drawSavedMatrix.postTranslate(-dx, -dy);
            
            // 裁切圖片
            cutting();
            
            // 裁切畫圖圖片
            myDrawView.get().cutting();
          }
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP: // 兩指
          // On ACTION_POINTER_UP the count still includes the lifting finger, so lifting one of
          // two fingers leaves isScaling set until the last finger is up.
          if (event.getPointerCount() <= 1) {
            isScaling = false;
            
            // 輕觸時：若已移動過則還原到原始比例，否則切換放大狀態
            if (isIgnoredViewClicked && 10.0f > Math.abs(prevTouchedX - event.getX()) + Math.abs(prevTouchedY - event.getY())) {
              isIgnoredViewClicked = false;
              
              // Tap handling applies only in an AbsQuestionShowingActivity. A tap after any drag
              // or pinch undoes the zoom; otherwise it toggles zooming, but only once an ignored
              // view has been set.
              if (activityContext.get() instanceof AbsQuestionShowingActivity) {
                if (isDragged) {
                  // 避免有使用移動,有無法還原到原始大小
                  isDragged = false;
                  
                  // Dividing the fit scale by the current scale gives the factor that returns to
                  // it, for example 1.35 / 2.7 = 0.5.
                  float scale = mMinScale / getScale();
                  zoomTo(scale, mWidth / 2, mHeight / 2);
                  cutting();
                  
                  myDrawView.get().zoomTo(scale, mWidth / 2, mHeight / 2);
                  myDrawView.get().cutting();
                } else if (ignoredViewReference != null) {
                    ((AbsQuestionShowingActivity)activityContext.get()).toggleImageZooming();
                }
              }
            }
          }
          break;
      }
    }
    return true;
  }
  
  /**
   * Zooms back to the fit scale around the image's intrinsic centre and clamps both this view and
   * the DrawView.
   */
  public void finalCutting() {
    float scale = mMinScale / getScale();
    zoomTo(scale, mIntrinsicWidth / 2, mIntrinsicHeight / 2);
    cutting();
    
    // 裁切畫圖圖片
    myDrawView.get().cutting();
  }
  
  /**
   * The matrices are rebuilt at each layout, so any user zoom or pan is lost when layout runs
   * again.
   */
  @Override
  public void layout(int l, int t, int r, int b) {
    // reset matrix
    myMatrixContext.matrix.reset();
    myMatrixContext.drawMatrix.reset();
    myMatrixContext.drawSavedMatrix.reset();
    
    // For an 800x1200 image on a 1080x1920 screen with b = 1920, the scales are 1.35 and 1.6. The
    // smaller one, 1.35, gives a height of 1620, which fits, so it is kept.
    float mScaleX = mWidth / (float)mIntrinsicWidth;
    float mScaleY = b / (float)mIntrinsicHeight;
    float mScale;
    if (mIntrinsicHeight * (mScale = Math.min(mScaleX, mScaleY)) > mHeight) {
        mScale = mHeight / (float)mIntrinsicHeight;
        myMatrixContext.matrix.postScale(mScale, mScale);
    } else {
        myMatrixContext.matrix.postScale(mScale, mScale);
    }
    setImageMatrix(myMatrixContext.matrix);
    // The fit scale becomes the lower bound for zoomTo and the target when a tap restores the
    // original size. The matrix already holds it, so this zoomTo step is 1.
    mMinScale = mScale;
    // zoomTo still shifts horizontally by -(x - mWidth/2): in the example, -(400 - 540) = +140.
    // cutting then moves the 1080 px-wide image back to 0.
    zoomTo(mMinScale / getScale(), mIntrinsicWidth / 2, mIntrinsicHeight / 2);
    cutting();
    
    // The right edge is forced to the screen width, whatever r was passed in.
    super.layout(l, t, mWidth, b);
    
    // toMaxZoom is set by maxZooming, so the DrawView gets the new scale values only during a
    // zoomed-in showing.
    if (toMaxZoom && mIntrinsicWidth > 0 && mIntrinsicHeight > 0) {
      myDrawView.get().updateScaleValues(mMinScale, mIntrinsicWidth , mIntrinsicHeight);
    }
    
    myDrawView.get().zoomToForZoomableImageView(mScale, mIntrinsicWidth / 2, mIntrinsicHeight / 2);
    myDrawView.get().cuttingForZoomableImageView();
  }
  
  /**
   * Each call overwrites the shared mMatrixValues, so read one value before the next call.
   */
  private float getValue(Matrix matrix, int whichValue) {
    matrix.getValues(mMatrixValues);
    return mMatrixValues[whichValue];
  }
  
  private float getScale() {
    return getValue(myMatrixContext.matrix, Matrix.MSCALE_X);
  }
  
  private float getTranslateX() {
    return getValue(myMatrixContext.matrix, Matrix.MTRANS_X);
  }
  
  private float getTranslateY() {
    return getValue(myMatrixContext.matrix, Matrix.MTRANS_Y);
  }
  
  /**
   * Also called from updateImageBitmap; the intrinsic size keeps its old value when there is no
   * drawable.
   */
  private void initialize() {
    setScaleType(ImageView.ScaleType.MATRIX);
    myMatrixContext.matrix = new Matrix();
    myMatrixContext.drawMatrix = new Matrix();
    myMatrixContext.drawSavedMatrix = new Matrix();
    
    Drawable d = getDrawable();
    if (d != null) {
      mIntrinsicWidth = d.getIntrinsicWidth();
      mIntrinsicHeight = d.getIntrinsicHeight();
    }
    
    drawPaint = new Paint();
    drawPaint.setAntiAlias(true);
    drawPaint.setFilterBitmap(true);
    drawPaint.setDither(true);
  }
  
  /**
   * y is not used: vertically the image only gets the centre correction, and x shifts it
   * horizontally.
   */
  private void zoomTo(float scale, int x, int y) {
    if (getScale() * scale < mMinScale) return;
    // A zoom-in is refused when it would pass DrawingInfo's maximum, but a zoom-out (scale below
    // 1) is allowed even above it.
    if (scale >= 1 && getScale() * scale > DrawingInfo.getMaxScale()) return;
    
    // 縮放後需調整中心位置
    myMatrixContext.matrix.postScale(scale, scale);
    // postScale scales about the origin; this shift moves the screen centre back in place. With
    // scale 2 and mWidth 1080, the shift is -540, so the point at 540 goes to 1080 and back to
    // 540.
    myMatrixContext.matrix.postTranslate(-(mWidth * scale - mWidth) / 2, -(mHeight * scale - mHeight) / 2);
    myMatrixContext.matrix.postTranslate(-(x - mWidth / 2) * scale, 0);
    setImageMatrix(myMatrixContext.matrix);
  }
  
  /**
   * Keeps the image covering the screen horizontally, or centres it when it is narrower; the
   * vertical offset is never clamped.
   */
  private void cutting() {
    int width = (int)(mIntrinsicWidth * getScale());
    int height = (int)(mIntrinsicHeight * getScale());
    
    // 只裁切X軸
    if (getTranslateX() < -(width - mWidth)) {
        
      myMatrixContext.matrix.postTranslate(-(getTranslateX() + width - mWidth), 0);
    }
    if (getTranslateX() > 0) {
      myMatrixContext.matrix.postTranslate(-getTranslateX(), 0);
    }
    // When narrower, the first two checks have already moved the left edge to 0, so this centres
    // it. For width 800 on a 1080 screen, the offset becomes (1080 - 800) / 2 = 140.
    if(width < mWidth) {
      myMatrixContext.matrix.postTranslate((mWidth - width) / 2, 0);
    }
    
    // 繪製結果
    setImageMatrix(myMatrixContext.matrix);
  }
  
  private float distance(float x0, float x1, float y0, float y1) {
    float x = x0 - x1;
    float y = y0 - y1;
    return (float)Math.sqrt(x * x + y * y);
  }
  
  /**
   * The screen diagonal, which makes the pinch step independent of screen size.
   */
  private float dispDistance() {
    return (float)Math.sqrt(mWidth * mWidth + mHeight * mHeight);
  }
 
  /**
   * Only records the URL; maxZooming loads it the next time it runs.
   */
  public void setImageUrl(String image_url) {
    imageUrl = image_url;
    updatedImage = true;
  }
  
  /**
   * Assumes the drawable is a BitmapDrawable. After this, imgBitmap is null until
   * updateImageBitmap runs again.
   */
  public void recycleBitmap() {
    if (getDrawable() != null) {
      ((BitmapDrawable) getDrawable()).getBitmap().recycle();
      getDrawable().setCallback(null);
    }
    if (imgBitmap != null && !imgBitmap.isRecycled()) {
      imgBitmap.recycle();
    }
    imgBitmap = null;
  }
  
  /**
   * Registers this view's DrawView with the application and hides the activity's main DrawView.
   * For a teacher, drawing is enabled on the overlay instead.
   */
  @Override
  public void maxZooming() {
    activityContext.get().getMyApplication().updateDrawView(myDrawView.get());
    
    activityContext.get().getDrawView().setVisibility(View.INVISIBLE);
    activityContext.get().getDrawView().setEnabled(false);
    activityContext.get().getDrawView().setEnableDraw(false);
    
    setVisibility(View.VISIBLE);
    setEnabled(true);
    myDrawView.get().setVisibility(View.VISIBLE);
    
    // 僅老師身分在最大放大時可畫圖
    if (AppContext.USER_ROLE.TEACHER == activityContext.get().getMyApplication().getLoginUser().getUserRole()) {
      myDrawView.get().setEnableDraw(true);
      myDrawView.get().setEnabled(true);
    }       
    
    // 判斷是否已更新過圖片，並修正ImageSize
    if (getDrawable() == null || updatedImage) {
      updatedImage = false;
      toMaxZoom = true;
      
      myMatrixContext.resetMatrixContext();
      myDrawView.get().resetMatrix();
      
      // 當有變更imageUrl
      if (StringUtils.isNotEmpty(imageUrl)) {
        // 目的在清除畫面
        myDrawView.get().recycleBitmap();
        
        ((AbsQuestionShowingActivity)activityContext.get()).showLoading();
        // Loads asynchronously. The callback rebuilds imgBitmap from the new drawable, passes the
        // scale values to the DrawView, and then returns both views to the fit scale.
        MyUrlImageViewHelper.setUrlDrawable(null, this, imageUrl, new ImageUtil.UrlImageViewCallback() {
          @Override
          public void onLoaded(ImageView imageView, Bitmap loadedBitmap,
              String url, boolean loadedFromCache) {
            ((AbsQuestionShowingActivity)activityContext.get()).hideLoading();
            updateImageBitmap();
            
            // 更新mIntrinsicWidth / mIntrinsicHeight / mMinScale
            myDrawView.get().updateScaleValues(mMinScale, mIntrinsicWidth , mIntrinsicHeight);
            myDrawView.get().zoomTo(mMinScale, mIntrinsicWidth / 2, mIntrinsicHeight / 2);
            myDrawView.get().cutting();
            finalCutting();
            
            if (dimBrightness)
              ((AbsQuestionShowingActivity)activityContext.get()).makeRootViewDim(true);
          }
        }, true, ImageUtil.CACHE_TYPE.ANSWER_CACHE);
      } else {
        // Without a URL, the activity's main DrawView is shown and enabled again, while this view
        // stays visible.
        activityContext.get().getDrawView().setVisibility(View.VISIBLE);
        activityContext.get().getDrawView().setEnabled(true);
        activityContext.get().getDrawView().setEnableDraw(true);
      }
    } else if (dimBrightness) {
      ((AbsQuestionShowingActivity)activityContext.get()).makeRootViewDim(true);
    }
  }

  /**
   * Undoes maxZooming: it removes the dimming, unregisters the DrawView and hands drawing back to
   * the activity's main DrawView.
   */
  @Override
  public void hideView() {
    if (dimBrightness)
      ((AbsQuestionShowingActivity)activityContext.get()).makeRootViewDim(false);
    
    toMaxZoom = false;
    
    activityContext.get().getMyApplication().updateDrawView(null);
    
    setVisibility(View.INVISIBLE);
    setEnabled(false);
    myDrawView.get().setVisibility(View.INVISIBLE);
    myDrawView.get().setEnableDraw(false);
    myDrawView.get().setEnabled(false);
    
    activityContext.get().getDrawView().setVisibility(View.VISIBLE);
    activityContext.get().getDrawView().setEnabled(true);
    activityContext.get().getDrawView().setEnableDraw(true);
  }
}
