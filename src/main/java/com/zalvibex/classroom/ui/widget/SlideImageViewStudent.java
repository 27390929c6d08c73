/*
 * Shows one slide as a bitmap drawn through a transform matrix, and turns touches on it into slide
 * flips, pinch and double-tap zoom, dragging and hotspot taps. updateImageBitmap() copies the
 * current drawable into a mutable bitmap that hotspot outlines are painted onto. layout() computes
 * the fit scale mMinScale, which zoomTo(), maxZoomTo() and cutting() treat as the lower bound.
 * Touches go first to a GestureDetector whose fling handler flips slides or raises the preview
 * pager; touches it does not consume drive zoom, pan and taps, and each of these ends in
 * cutting(). The host activity, held weakly, supplies screen size, hotspots and navigation.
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
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.zalvibex.classroom.R;
import com.zalvibex.classroom.activity.CanvasActivityStudent;
import com.zalvibex.classroom.model.DrawingInfo;
import com.zalvibex.classroom.model.MaterialSlideHotspot;
import com.zalvibex.classroom.ui.dialog.DialogButtonCallback;
import com.zalvibex.classroom.ui.matrix.MatrixContext;
import com.zalvibex.classroom.ui.matrix.MatrixContextForSlide;
import com.zalvibex.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * Slide image view used by the student canvas activity for the slide show.
 *
 */

public class SlideImageViewStudent extends ImageView {
	
	//  Remember some things for zooming
	private final float[] mMatrixValues = new float[9];
	/**
	 * Scale at which the whole slide fits the screen, set in layout(); zoom never goes below it,
	 * and hotspot coordinates are divided by it.
	 */
	private float mMinScale;
    private int mIntrinsicWidth;
    private int mIntrinsicHeight;
    
    // save image touch point
    private int preTouchX;
    private int preTouchY;
    
    private GestureDetector gestureDetector;
    
	private int mPrevMoveY;

	private int mPrevMoveX;

	/**
	 * Finger spacing at the previous pinch event; each move zooms by the change since then, not
	 * since the pinch began.
	 */
	private float mPrevDistance;
	
   // Double tap use data
	private long mLastTime = 0;
	/**
	 * Where the second tap of a double tap landed; the lift must stay within 30 px of it for the
	 * zoom toggle to fire.
	 */
	private int mDoubleTapX;
	private int mDoubleTapY;
	/**
	 * True while two fingers are down, so single-finger moves do not pan in the middle of a pinch.
	 */
	private boolean isScaling;
	private boolean isDoubleTap;
	
	/**
	 * Screen size taken from the activity, not the view's own bounds; the bitmap, centring and
	 * clamping all use it.
	 */
	private int mWidth;
    private int mHeight;
    
    /**
     * A horizontal fling must travel more than this many pixels and exceed the velocity threshold
     * below to change slides.
     */
    private static final int SWIPE_MIN_DISTANCE_SLIDING = 40;
	private static final int SWIPE_THRESHOLD_VELOCITY = 60;
	private static final int SWIPE_MIN_DISTANCE_PREVIEW = 80;
	/**
	 * Milliseconds within which a second press counts as a double tap.
	 */
	private static final int DOUBLE_TAP_SECOND = 400;
	
	// Let's us know if we're currently cutting the padding off
    private boolean isCutting;
    /**
     * When false, onFling returns false at once, so neither slide flips nor the preview pager can
     * be triggered.
     */
    private boolean enableFlipping = true;
    private boolean enableZooming = true;
    
    /**
     * Mutable copy of the slide (or a white placeholder) that onDraw paints; hotspot outlines are
     * drawn straight into its pixels.
     */
    private Bitmap imgBitmap = null;
    /**
     * Holds the view matrix that is drawn and clamped, plus two drawing matrices that only receive
     * the same pan offsets.
     */
    private MatrixContext myMatrixContext = new MatrixContextForSlide();
    
    private Paint drawPaint; 
    /**
     * Canvas over imgBitmap, replaced whenever imgBitmap is; drawHotspot writes through it.
     */
    private Canvas currentCanvas;
    
    //The picture whether is preview?//
    private boolean isPreviewMode = false;
	
    /**
     * Weak so the view does not keep the activity alive; every get() call assumes the activity
     * still exists.
     */
    private WeakReference<CanvasActivityStudent> canvasActivity;
    
    private MaterialSlideHotspot clickedHotspot; 
    
    private Handler updateHandler;
    
	public SlideImageViewStudent(Context context, AttributeSet attr) {
		super(context, attr);
		commonConstruct(context);
	}
	
	public SlideImageViewStudent(Context context) {
		super(context);
		commonConstruct(context);
	}
	
	//--------------------------------------------------------------------------/
	// setting function
	//--------------------------------------------------------------------------/
	private void commonConstruct(Context your_context) {
		initialize();
		setFocusable(true);
		setFocusableInTouchMode(true);
		// Throws ClassCastException unless the view is created with a CanvasActivityStudent
		// context.
		canvasActivity = new WeakReference<CanvasActivityStudent>((CanvasActivityStudent) your_context);
		gestureDetector =  new GestureDetector(your_context, new MyGestureDetector());
		updateHandler = new Handler();
		clickedHotspot = null;
		mWidth = canvasActivity.get().getScreenWidth();
		mHeight = canvasActivity.get().getScreenHeight();
	}
	
	public void setEnableFlipping(boolean enable_flipping) {
		enableFlipping = enable_flipping;
	}
	
	/**
	 * Removing the drawable makes updateImageBitmap() take its no-drawable branch and build a
	 * white placeholder.
	 */
	public void clearImageAndPrepareEmptyBitmap() {
		setImageDrawable(null);
		updateImageBitmap();
	}
	
	public void createEmptyBitmap() {
		imgBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_4444);
	}

	/**
	 * Blanks the view when the slide-out animation ends, so the old slide does not come back
	 * while the next one loads; updateImageBitmap() then shows the new one.
	 */
	public void clearImageBitmap() {
		// With imgBitmap null, onDraw draws nothing until updateImageBitmap() supplies a new
		// bitmap.
		imgBitmap = null;
		invalidate();
	}
	
	//style of bitmap
	public void updateImageBitmap() {
		// Resets the matrices and re-reads the intrinsic size before the old bitmap is released.
		initialize();
		if (imgBitmap != null && !imgBitmap.isRecycled()) {
			imgBitmap.recycle();
			imgBitmap = null;
		}
		// A copy is taken because a drawable's bitmap can be immutable, and the Canvas below needs
		// a mutable one to draw hotspots.
		if ((BitmapDrawable) SlideImageViewStudent.this.getDrawable() != null) {
			try {
				imgBitmap = Bitmap.createBitmap((
						(BitmapDrawable) SlideImageViewStudent.this.getDrawable()).getBitmap())
						.copy(Bitmap.Config.ARGB_8888, true);
			} catch (Exception e) {
			}
			enableZooming = true;
			if (imgBitmap != null) {
				// Update hotspots 
				currentCanvas = new Canvas(imgBitmap);
				// Hotspots are refreshed after a 200 ms delay; exceptions from the activity call,
				// including a cleared weak reference, are swallowed.
				updateHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							canvasActivity.get().updateHotspots();
						} catch (Exception e) {
						}
					}
				}, 200);
			}

		}
		else {
			// Screen-sized white bitmap with zoom turned off, so touches on an empty slide only
			// flip or tap.
			if ( mWidth > 0 && mHeight > 0) {     
				imgBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_4444);
				currentCanvas = new Canvas(imgBitmap);
				currentCanvas.drawColor(Color.WHITE);
			}
			enableZooming = false;
		}
	}
	
	/**
	 * Each bound reduces to the hotspot value divided by mMinScale, so at a fit scale of 0.5 a
	 * left edge of 100 lands at 200 in the bitmap.
	 */
	public void drawHotspot(MaterialSlideHotspot slide_hotspot, int border_color) {
		if (slide_hotspot != null) {
			float pointLeft , pointTop , pointRight, pointBottom;
			if (!Locale.CHINA.equals(Locale.getDefault())) {
				pointLeft = (mWidth - (-slide_hotspot.getPointLeft()) / mMinScale) - mWidth;
				pointTop = (mHeight - (-slide_hotspot.getPointTop()) / mMinScale) - mHeight;
				pointRight = (mWidth - (-slide_hotspot.getPointRight()) / mMinScale) - mWidth;
				pointBottom = (mHeight - (-slide_hotspot.getPointBottom()) / mMinScale) - mHeight;
			}
			else {
				pointLeft = (mWidth - (-slide_hotspot.getPointLeft()) / mMinScale) - mWidth;
				pointTop = (mHeight - (-slide_hotspot.getPointTop()) / mMinScale) - mHeight;
				pointRight = (mWidth - (-slide_hotspot.getPointRight()) / mMinScale) - mWidth;
				pointBottom = (mHeight - (-slide_hotspot.getPointBottom()) / mMinScale) - mHeight;
			}
			
			Paint hotspotPaint = new Paint();
			hotspotPaint.setColor(border_color);
			hotspotPaint.setStrokeWidth(3);
			hotspotPaint.setStyle(Paint.Style.STROKE);
			// The rectangle is painted into imgBitmap, so it follows the slide when zoomed or
			// panned.
			currentCanvas.drawRect(pointLeft, pointTop, pointRight, pointBottom, hotspotPaint);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
    	if (imgBitmap != null) {
    		 canvas.drawBitmap(imgBitmap, myMatrixContext.matrix, drawPaint);
    	}
	}
	
	//--------------------------------------------------------------------------/
	// Touch event
	//--------------------------------------------------------------------------/
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		// Every touch first closes the teacher widgets, including the touch that dismisses preview
		// mode.
		canvasActivity.get().closeAllTeacherWidgets();
		
		// The first touch after the upward fling that opened the preview only clears the flag and
		// is otherwise ignored.
		if (isPreviewMode) {
			isPreviewMode = false;
		}
		else {
			// The detector consumes a fling lift, so a swipe is never also read as a tap or double
			// tap.
			if (!gestureDetector.onTouchEvent(event)) {
				if (enableZooming) { // Zoom component
					int touchPointCount = event.getPointerCount(); 
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_POINTER_DOWN:
					case MotionEvent.ACTION_DOWN:
						if (touchPointCount >= 2) {
						    float distance = distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
						    mPrevDistance = distance;
						    isScaling = true;
						}
						else {
							// <Double tap>
							if (System.currentTimeMillis() <= mLastTime + DOUBLE_TAP_SECOND) {
									// mPrevMoveX/Y hold the last press or move position, so the
									// second press must come within 30 px (summed x and y
									// distance) of where the first gesture ended.
									float offset = Math.abs(mPrevMoveX - event.getX()) + Math.abs(mPrevMoveY - event.getY());
									if (offset < 30) {
										isDoubleTap = true;
										mDoubleTapX = (int) event.getX();
										mDoubleTapY = (int) event.getY();
									}
							}
							mLastTime = System.currentTimeMillis();					
						    // </Double tap>
							mPrevMoveX = (int)event.getX();
						    mPrevMoveY = (int)event.getY();
						    preTouchX = (int)event.getX();
						    preTouchY = (int)event.getY();
						}
						break;
					case MotionEvent.ACTION_POINTER_UP:
					case MotionEvent.ACTION_UP:
						// On ACTION_POINTER_UP the count still includes the lifting finger, so
						// lifting one of two fingers does not reach the tap logic.
						if (touchPointCount <= 1) {
							isScaling = false;
							
							//  Double tap is checked when finger is raised
							if (isDoubleTap) {     
								float offset = Math.abs(mDoubleTapX - event.getX()) + Math.abs(mDoubleTapY - event.getY());
								if (offset < 30) {
									maxZoomTo(mDoubleTapX, mDoubleTapY);
									cutting();
								}
							}
							else {
								// A lift under 3 px from the press is a tap; anything larger was a
								// drag.
								float offset = Math.abs(preTouchX - event.getX()) + Math.abs(preTouchY - event.getY());
								if (offset < 3) {
									checkHotspot(event.getX(), event.getY());
								}
							}
						}	
						isDoubleTap = false;
						break;
					case MotionEvent.ACTION_MOVE:
							// Pinch factor is (change in spacing / screen diagonal + 1) squared.
							// Example: on a 600x800 screen the diagonal is 1000, and spreading by
							// 50 px gives 1.05² = 1.1025, applied about the view centre.
							if (touchPointCount >= 2 && isScaling) {    // scaling operation	
								float dist = distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
								float scale = (dist - mPrevDistance) / dispDistance();	
								mPrevDistance = dist;
								scale += 1;
					    		scale = (scale * scale);   	    		
					    		zoomTo(scale, mWidth/2, mHeight/2);   //Set the Zoom point of the center
					    		cutting();

					    		
						}
						else if (!isScaling) { 
						    // not scaling but moveing							
						    int moveX = mPrevMoveX - (int)event.getX();
						    // Delta is previous minus current, so postTranslate gets its negation
						    // and the image follows the finger.
						    int moveY = mPrevMoveY - (int)event.getY();
							
						    mPrevMoveX = (int)event.getX();
						    mPrevMoveY = (int)event.getY();
						    
							// The two drawing matrices get the same offset but are not clamped by
							// cutting(), which adjusts only the view matrix.
							myMatrixContext.matrix.postTranslate(-moveX, -moveY);
					    	myMatrixContext.drawMatrix.postTranslate(-moveX, -moveY);
					    	myMatrixContext.drawSavedMatrix.postTranslate(-moveX, -moveY);
					    	cutting();
						}
						break;	
					default:
						break;
					}
				}
			}
		}
		return true;
	}
	
	//--------------------------------------------------------------------------/
	// 针对元器件中包含了下一页的点击事件进行处理
	//--------------------------------------------------------------------------/
	
	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        /**
         * A right-to-left swipe goes to the next slide and left-to-right to the previous one; an
         * upward swipe of more than 80 px whose leftward drift is under 80 px opens the preview
         * pager, unless the slide is zoomed in (isCutting).
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	if (!enableFlipping) {
        		return false;
        	}
        	
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE_SLIDING && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            	// right to left swipe
            	canvasActivity.get().setSelectedSlideIndex(canvasActivity.get().getSelectedSlideIndex() + 1); 
				canvasActivity.get().changeSlidePage(false);
				//在预览界面点击滑屏，则将预览界面切换至当前选中界面//
				canvasActivity.get().changePreviewSlide();   
            }  
            else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE_SLIDING && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            	// left to right swipe
            	canvasActivity.get().setSelectedSlideIndex(canvasActivity.get().getSelectedSlideIndex() - 1); 
				canvasActivity.get().changeSlidePage(false);
				//在预览界面点击滑屏，则将预览界面切换至当前选中界面//
				canvasActivity.get().changePreviewSlide();  
            }
            else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE_PREVIEW &&
            		e1.getX() - e2.getX() < SWIPE_MIN_DISTANCE_PREVIEW) {
            	// bottom to up swipe
            	if (isCutting) {
            		return true;
            	}
				// Set before the animation so the next touch on this view is swallowed while the
				// preview is up.
				isPreviewMode = true;
				// The pager becomes visible only when the slide-in animation ends.
				Animation circleShowAnim = AnimationUtils.loadAnimation(canvasActivity.get(), R.anim.previewbox_bottom_in);
				circleShowAnim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						canvasActivity.get().getPreviewViewPagers().setVisibility(View.VISIBLE);
					}

				});
				if (canvasActivity.get().getPreviewViewPagers() != null) {
					//close a click trigger event when sliding
					canvasActivity.get().closeToolBox(null, null);
					canvasActivity.get().closeDrawingBox(null);
					//update drawing toolbox
					canvasActivity.get().toggleToolboxMode(false);
					canvasActivity.get().getPreviewViewPagers().startAnimation(circleShowAnim);
				}
            }
            // Every case that passes the flip check reports the fling as handled, even when
            // nothing matched.
            return true;
        }

        /**
         * Returning false lets the press fall through to onTouchEvent's own ACTION_DOWN handling.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

    }
	
	/**
	 * Maps a screen tap into bitmap coordinates, then picks the first hotspot whose scaled bounds
	 * strictly contain it.
	 */
	private void checkHotspot(float point_x, float point_y) {
	    // getScale() refills mMatrixValues from the current matrix, which the two formulas below
	    // read; it must be called first.
	    int width = (int) (mIntrinsicWidth * getScale());
		int height = (int) (mIntrinsicHeight * getScale());
		// Simplifies to (touch − translation) / scale + view translation. Example: translation
		// 100, scale 2 and touch 300 give 100. The X scale also serves Y because every postScale
		// here is uniform.
		float pointX = (width - (mMatrixValues[Matrix.MTRANS_X] - point_x)/
				mMatrixValues[Matrix.MSCALE_X]) - (width - getTranslationX());
		float pointY = (height - (mMatrixValues[Matrix.MTRANS_Y] - point_y)/
				mMatrixValues[Matrix.MSCALE_X]) - (height - getTranslationY());

		// Bounds are strict, so a tap exactly on an edge misses, and the loop stops at the first
		// match.
		List<MaterialSlideHotspot> hotspotList = canvasActivity.get().getSlideHotSpotList();
		for (MaterialSlideHotspot hotspot: hotspotList) {
			// Hotspot bounds are divided by the fit scale, as drawHotspot draws them. For example,
			// at 0.5 a left edge of 100 becomes 200.
			float ratioWidth = 1 / mMinScale, ratioHeight = 1 / mMinScale;
			int pointLeft = (int) (hotspot.getPointLeft() * ratioWidth);
			int pointTop = (int) (hotspot.getPointTop() * ratioHeight);
			int pointRight = (int) (hotspot.getPointRight() * ratioWidth);
			int pointBottom = (int) (hotspot.getPointBottom() * ratioHeight);	

			if (pointTop < pointY) {
				if (pointLeft < pointX) {
					if (pointRight > pointX) {
						if (pointBottom > pointY) {
							clickedHotspot = hotspot;
							showHotspotWindow();
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Outlines the hotspot in red; if it has a target URL, a popup opens with the one-based slide
	 * number, and its callback redraws the outline in cyan.
	 */
	private void showHotspotWindow() {
		if (clickedHotspot != null) {
			drawHotspot(clickedHotspot, Color.RED);
			if (StringUtils.isNotEmpty(clickedHotspot.getTargetUrl())) {
				canvasActivity.get().openPopupHotspotWindow(String.valueOf(canvasActivity.get().getSelectedSlideIndexPlusOne()), 
						clickedHotspot.getTargetUrl(), new DialogButtonCallback() {

					@Override
					public void execute() {
						drawHotspot(clickedHotspot, Color.CYAN);
					}
							
				});
			}
		}
	}
	
	//-------------------------------------------------------------------------------
	//
	// Getter functions
	//
	//-------------------------------------------------------------------------------
	
	private float getValue(Matrix matrix, int whichValue) {
		// Copies the whole matrix into the shared array, so the other values stay readable until
		// the next call.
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
		
	//--------------------------------------------------------------------------/
	// Initialize the values that are reset whenever is changed
	//--------------------------------------------------------------------------/
	
	public void initialize() {
		// MATRIX scale type lets setImageMatrix place the image freely; the new identity matrices
		// drop any previous zoom and pan.
		setScaleType(ImageView.ScaleType.MATRIX);
		myMatrixContext.matrix = new Matrix();
		myMatrixContext.drawMatrix = new Matrix();
		myMatrixContext.drawSavedMatrix = new Matrix(); 
		
	   	// With no drawable the previous intrinsic size is kept.
	   	Drawable drawable = getDrawable();
    	if (drawable != null) {
	        mIntrinsicWidth = drawable.getIntrinsicWidth();
	        mIntrinsicHeight = drawable.getIntrinsicHeight();
    	}
		
		// bitmap drawing setting
		drawPaint = new Paint();
		drawPaint.setAntiAlias(true);
		drawPaint.setFilterBitmap(true);
		drawPaint.setDither(true);

		// Cleared because the matrices are now back at identity.
		isCutting = false;
	}

	/**
	 * Toggles between the fit scale and the maximum scale, zooming about the tapped point.
	 */
	private void maxZoomTo(int x, int y) {

		// More than 0.1 above the fit scale counts as zoomed, so a double tap goes back. Example:
		// fit 0.5, current 1.5 gives factor 1/3.
		if (mMinScale != getScale() && getScale() - mMinScale > 0.1f) {
			float scale = mMinScale / getScale();
			zoomTo(scale, x, y);
			isCutting = false;
		}
		else {
			// Otherwise zooms to DrawingInfo's maximum; zoomTo refuses the factor if the fit scale
			// is already above it.
			float scale = DrawingInfo.getMaxScale() / getScale();
			zoomTo(scale, x, y);
			isCutting = true;
		}
	}
	
	//--------------------------------------------------------------------------/   
	// Resize
	//--------------------------------------------------------------------------/
	
	@Override
	public void layout(int l, int t, int r, int b) {

    	// Every layout throws away the current zoom and pan and refits the slide.
    	myMatrixContext.matrix.reset();   //  reset 画板的视图矩阵
    	myMatrixContext.drawMatrix.reset(); //  reset 画笔   的运动矩阵
    	myMatrixContext.drawSavedMatrix.reset(); // reset 当前画笔的运动矩阵

    	// r and b are used as the available width and height for the fit ratio.
    	float mScaleX = (float)r / mIntrinsicWidth;
    	float mScaleY = (float)b / mIntrinsicHeight;
    	float mScale = Math.min(mScaleX, mScaleY);
    	
        //  根据实际图片和绘图区域的大小,适当调整相关图片的resizability 高和宽,避免拉伸
    	int paddingWidth = 0;
    	int paddingHeight = 0;
    	// A slide that would be taller than the screen is fitted to the screen height and padded
    	// horizontally; otherwise it is fitted by the smaller ratio and padded vertically.
    	if (mIntrinsicHeight * mScale > mHeight) { 
    		mScale = (float)mHeight / mIntrinsicHeight;
    		myMatrixContext.matrix.postScale(mScale, mScale);
	    	paddingWidth = (r - mWidth)/ 2;
	    	paddingHeight = 0;
    	}
    	else {		
    		myMatrixContext.matrix.postScale(mScale, mScale);
	    	paddingHeight = (b - mHeight) / 2;
	    	paddingWidth = 0;
    	}  
    	
	    // 根据paddingWidth and paddingHeight 调整图片的显示位置
    	myMatrixContext.matrix.postTranslate(paddingWidth, paddingHeight);
    	setImageMatrix(myMatrixContext.matrix);
    	mMinScale = mScale;
    	// getScale() now equals mScale, so the factor is 1: no scale is added, and cutting()
    	// clamps whatever centring shift zoomTo applies.
    	zoomTo(mMinScale/getScale(), mIntrinsicWidth/2, mIntrinsicHeight/2);
    	
        // In case we were zoomed in after setting a new image
	    isCutting = false;
	    cutting();

	    // The parent layout runs last, after the matrix is set.
	    super.layout(l, t, r, b);
	}

	/**
	 * Returns to the fit scale centred on the image and re-clamps, like the end of layout() but
	 * without the refit.
	 */
	public void finalCutting() {
		zoomTo(mMinScale/getScale(), mIntrinsicWidth/2, mIntrinsicHeight/2);
		isCutting = false;
		cutting();
	}
	
	/**
	 * Rejects any factor that would go below the fit scale, or grow beyond DrawingInfo's maximum.
	 */
	private void zoomTo(float scale, int x, int y) {
	    
	    if (getScale() * scale < mMinScale) {
		isCutting = false;
	    } else if (scale >= 1 && getScale() * scale > DrawingInfo.getMaxScale()) {
	    	isCutting = false;
	    } else {
	    	//<提示>如果变大则以中心点为中心点放大，反之缩小则还是以中心点为中心点缩小//
	    	myMatrixContext.matrix.postScale(scale, scale);
	        // Scaling about the origin and then shifting by half the growth scales about the view
	        // centre. Example: width 600 and factor 2 give a shift of −300.
	        myMatrixContext.matrix.postTranslate(-(mWidth * scale - mWidth)/2, -(mHeight * scale - mHeight)/2);
	        // Then moves the focus point toward the centre by its offset times the factor.
	        // Example: x 400 on a 600-wide view at factor 2 adds −200.
	        myMatrixContext.matrix.postTranslate(-(x - mWidth / 2) * scale, 0); // 当x,y 为view的中心点的时候,不用发生移动
	        myMatrixContext.matrix.postTranslate(0, -(y - mHeight / 2) * scale);
	        setImageMatrix(myMatrixContext.matrix);

	        // Only enlarging marks the slide as zoomed.
	        if (scale > 1) {
	        	isCutting = true;
	        }
	    }
	}

	/**
	 * Clamps the pan so a larger image always covers the view, and centres any axis where the
	 * image is smaller.
	 */
	private void cutting() {

		   // Scaled image size in screen pixels, from the intrinsic size and the current scale.
		   int width = (int) (mIntrinsicWidth * getScale());
		   int height = (int) (mIntrinsicHeight * getScale());

		   // When the image is narrower the edge checks still run. Example: view 600, image 400,
		   // translation 50 ends at 200, then 0, then the centring step adds 100.
		   if (getTranslateX() < -(width - mWidth)) {
		    myMatrixContext.matrix.postTranslate(-(getTranslateX() + width - mWidth), 0);
		   }
		   if (getTranslateX() > 0) {
		    myMatrixContext.matrix.postTranslate(-getTranslateX(), 0);
		   }
		   if (getTranslateY() < -(height - mHeight)) {
		    myMatrixContext.matrix.postTranslate(0, -(getTranslateY() + height - mHeight));
		   }
		   if (getTranslateY() > 0) {
		    myMatrixContext.matrix.postTranslate(0, -getTranslateY());
		   }
		   if (width < mWidth) {
		    myMatrixContext.matrix.postTranslate((mWidth - width) / 2, 0);
		   }
		   if (height < mHeight) {
		    myMatrixContext.matrix.postTranslate(0, (mHeight - height) / 2);
		   }
		   // Only the view matrix is clamped; nothing here calls invalidate().
		   setImageMatrix(myMatrixContext.matrix);
		  }
	
	
	//--------------------------------------------------------------------------/   
	// Utility
	//--------------------------------------------------------------------------/
	
	// Two-touch
	private float distance(float x0, float x1, float y0, float y1) {
		 // Plain distance between the first two pointers.
		 float x = x0 - x1;
		 float y = y0 - y1;
		 return (float)Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Screen diagonal, the divisor that turns a pinch's change in spacing into a zoom factor.
	 */
	private float dispDistance() {
		 return (float)Math.sqrt(mWidth * mWidth + mHeight * mHeight);
	}
  
}
