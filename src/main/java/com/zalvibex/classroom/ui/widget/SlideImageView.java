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

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.activity.CanvasActivity;
import com.zalvibex.classroom.model.DrawingInfo;
import com.zalvibex.classroom.model.MaterialSlideHotspot;
import com.zalvibex.classroom.ui.dialog.DialogButtonCallback;
import com.zalvibex.classroom.ui.matrix.MatrixContext;
import com.zalvibex.classroom.ui.matrix.MatrixContextForSlide;
import com.zalvibex.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class SlideImageView extends ImageView {
	private final float[] mMatrixValues = new float[9];
	private int mIntrinsicWidth;
	private int mIntrinsicHeight;
	private boolean isScaling;
	private boolean isDoubleTap;
	private float mPrevDistance;
	private int mDoubleTapX;
	private int mDoubleTapY;
	private int mPrevMoveX;
	private int mPrevMoveY;
	private long mLastTime = 0;
	private int mWidth;
	private int mHeight;
	private float mMinScale;
	private boolean enableFlipping = true;
	private boolean enableZooming = true;
	private Bitmap imgBitmap = null;
	// 컨트롤 표시 여부
	private boolean isPreviewMode = false;
	private Paint drawPaint;
	private MatrixContext myMatrixContext = new MatrixContextForSlide();
	private GestureDetector gestureDetector;
	private static final int SWIPE_MIN_DISTANCE_SLIDING = 40;
	private static final int SWIPE_MIN_DISTANCE_PREVIEW = 80;
	private static final int SWIPE_THRESHOLD_VELOCITY = 60;
	private static final int DOUBLE_TAP_SECOND = 400;
	private boolean isCutting;
	private WeakReference<CanvasActivity> canvasActivity;

	private Handler updateHandler;
	private Canvas currentCanvas = null;
	private int preTouchX;
	private int preTouchY;
	private AppContext.USER_ROLE userRole;
	private MaterialSlideHotspot clickedHotspot;

	public SlideImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonConstruct(context);
	}

	public SlideImageView(Context context) {
		super(context);
		commonConstruct(context);
	}

	private void commonConstruct(Context context) {
		initialize();
		setFocusable(true);
		setFocusableInTouchMode(true);
		// The context must be a CanvasActivity, or this cast fails; the weak reference keeps the
		// view from holding the activity alive.
		canvasActivity = new WeakReference<CanvasActivity>((CanvasActivity) context);
		gestureDetector = new GestureDetector(context, new MyGestureDetector());
		updateHandler = new Handler();
		try {
			canvasActivity.get().getMyApplication();
			userRole = MainApplication.getLoginUser().getUserRole();
		} catch (Exception e) {
			// no logged-in user; the role stays unset
		}
		clickedHotspot = null;
		// screen resolution size.
		mWidth = canvasActivity.get().getScreenWidth();
		mHeight = canvasActivity.get().getScreenHeight();
	}

	public void setEnableFlipping(boolean enableFlipping) {
		this.enableFlipping = enableFlipping;
	}

	/**
	 * create initial bitmap
	 */
	public void clearImageAndPrepareEmptyBitmap() {
		setImageDrawable(null);
		updateImageBitmap();
	}

	/**
	 * create empty bitmap
	 */
	public void createEmptyBitmap() {
		imgBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_4444);
	}

	/**
	 * Blanks the view when the slide-out animation ends, so the old slide does not come back
	 * while the next one loads; updateImageBitmap() then shows the new one.
	 */
	public void clearImageBitmap() {
		imgBitmap = null;
		invalidate();
	}

	public void updateImageBitmap() {
		initialize();
		if (((BitmapDrawable) getDrawable()) != null) {
			try {
				// Copies the drawable's bitmap into a mutable ARGB_8888 bitmap so hotspot outlines
				// can be drawn onto it.
				imgBitmap = Bitmap.createBitmap(((BitmapDrawable) getDrawable()).getBitmap()).copy(Bitmap.Config.ARGB_8888, true);
			} catch (Exception e) {
				// keep the previous bitmap
			}
			enableZooming = true;

			if (imgBitmap != null) {
				currentCanvas = new Canvas(imgBitmap);
				// Script, hotspot and teacher overlay updates run 200 ms later on the handler; any
				// failure, such as the activity being gone, is swallowed.
				updateHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							canvasActivity.get().updateDrawingScript();
							canvasActivity.get().updateHotspots();
							if (AppContext.USER_ROLE.TEACHER == userRole) {
								((DrawView) canvasActivity.get().getDrawView()).updateDrawingInfo();
							}
						} catch (Exception e) {
							// activity may already be gone
						}
					}
				}, 200);
			}
		} else {
			// With no drawable, a blank screen-sized bitmap is shown and zooming is turned off.
			if (mWidth > 0 && mHeight > 0) {
				imgBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_4444);
				currentCanvas = new Canvas(imgBitmap);
				currentCanvas.drawColor(Color.WHITE);
			}
			enableZooming = false;
		}
	}

	public void drawHotspot(MaterialSlideHotspot materialSlideHotspot, int color) {
		if (materialSlideHotspot == null) {
			return;
		} else {
			float pointLeft = 0;
			float pointTop = 0;
			float pointRight = 0;
			float pointBottom = 0;

			if (!Locale.CHINA.equals(Locale.getDefault())) {
				// Both locale branches compute the same values; each reduces to the slide
				// coordinate divided by mMinScale.
				pointLeft = (mWidth - (-materialSlideHotspot.getPointLeft() / mMinScale) - mWidth);
				pointTop = (mHeight - (-materialSlideHotspot.getPointTop() / mMinScale) - mHeight);
				pointRight = (mWidth - (-materialSlideHotspot.getPointRight() / mMinScale) - mWidth);
				pointBottom = (mHeight - (-materialSlideHotspot.getPointBottom() / mMinScale) - mHeight);
			}
			else {
				pointLeft = (mWidth - (-materialSlideHotspot.getPointLeft() / mMinScale) - mWidth);
				pointTop = (mHeight - (-materialSlideHotspot.getPointTop() / mMinScale) - mHeight);
				pointRight = (mWidth - (-materialSlideHotspot.getPointRight() / mMinScale) - mWidth);
				pointBottom = (mHeight - (-materialSlideHotspot.getPointBottom() / mMinScale) - mHeight);
			}

			// outline the hotspot region in the given color
			Paint paint = new Paint();
			paint.setColor(color);
			paint.setStrokeWidth(3);
			paint.setStyle(Paint.Style.STROKE);
			// Draws into the bitmap that backs currentCanvas, so the outline stays until the
			// bitmap is rebuilt.
			currentCanvas.drawRect(pointLeft, pointTop, pointRight, pointBottom, paint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (imgBitmap != null) {
			canvas.drawBitmap(imgBitmap, myMatrixContext.matrix, drawPaint);
		}
	};

	/**
	 * Gesture detection event of portrait resolution. (double Tap zoom
	 * in/zoom out. flick left/right move left/right. pinch out/in zoom
	 * out/in)
	 * 
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if (AppContext.USER_ROLE.TEACHER == userRole) {
			canvasActivity.get().closeAllTeacherWidgets();
		}

		// The first touch after the preview opens only ends preview mode; it is not passed to the
		// gesture detector or the zoom and pan handling.
		if (isPreviewMode) {
			isPreviewMode = false;
		}
		else if (!gestureDetector.onTouchEvent(ev)) {

			// With no slide image loaded, zoom and pan are ignored but the event is still
			// consumed.
			if (!enableZooming) {
				return true;
			}
			// pinch start
			int pointCnt = ev.getPointerCount();
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				if (pointCnt >= 2) {
					float distance = distance(ev.getX(0), ev.getX(1), ev.getY(0), ev.getY(1));
					mPrevDistance = distance;
					isScaling = true;
					break;
				}

				// DOUBLE_TAP 인식
				// 두번째 발생되는 좌표가 첫번째 부터 30 이상의 거리를 벌어졌다면 간주 하지 않는다(펜이 넓어졌다고
				// 간주)
				if (System.currentTimeMillis() <= mLastTime + DOUBLE_TAP_SECOND && 30 > Math.abs(mPrevMoveX - ev.getX()) + Math.abs(mPrevMoveY - ev.getY())) {
					isDoubleTap = true;
					// 더블 클릭한 기준 좌표를 설정한다.
					mDoubleTapX = (int) ev.getX();
					mDoubleTapY = (int) ev.getY();
				}
				// 마지막 터치 시간을 기록한다.
				mLastTime = System.currentTimeMillis();
				mPrevMoveX = (int) ev.getX();
				mPrevMoveY = (int) ev.getY();
				// 싱글클릭 판정을 위하여 저장한다.
				preTouchX = (int) ev.getX();
				preTouchY = (int) ev.getY();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				if (pointCnt <= 1) {
					isScaling = false;
					if (isDoubleTap) {
						// 더블 클릭 좌표 허용범위 간주
						// 더블 클릭할 경우 zoomIn/zoomOut이 번갈아 발생한다.
						if (30 > Math.abs(mDoubleTapX - ev.getX()) + Math.abs(mDoubleTapY - ev.getY())) {
							maxZoomTo(this.mDoubleTapX, this.mDoubleTapY);
							cutting();

							// for update DrawView
							((DrawView) canvasActivity.get().getDrawView()).maxZoomTo(this.mDoubleTapX, this.mDoubleTapY);
							((DrawView) canvasActivity.get().getDrawView()).cutting();
						}
					}
					// single-click: look for a hotspot at the x,y coordinate
					else if (AppContext.USER_ROLE.TEACHER == userRole && 3 > Math.abs(preTouchX - ev.getX()) + Math.abs(preTouchY - ev.getY())) {
						this.checkHotspot(ev.getX(), ev.getY());
					}
				}
				// Cleared on every up, including a second pointer lifting, so a pending double tap
				// never outlives the gesture.
				isDoubleTap = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (pointCnt >= 2 && isScaling) {
					// pinch in/out
					float distance = distance(ev.getX(0), ev.getX(1), ev.getY(0), ev.getY(1));
					// Finger travel is normalized by the screen diagonal and squared into a zoom
					// factor, e.g. fingers spreading 100 px on a 1000 px diagonal give (1 + 0.1)^2
					// = 1.21.
					float value = (distance - mPrevDistance) / dispDistance();
					mPrevDistance = distance;
					float scale = (1 + value) * (1 + value);
					// perform pinch gesture.
					this.zoomTo(scale, mWidth / 2, mHeight / 2);
					cutting();

					// for update DrawView
					((DrawView) canvasActivity.get().getDrawView()).zoomTo(scale, mWidth / 2, mHeight / 2);
					((DrawView) canvasActivity.get().getDrawView()).cutting();
				} else if (!isScaling) {
					int disX = this.mPrevMoveX - (int) ev.getX();
					int disY = this.mPrevMoveY - (int) ev.getY();
					// update pre X,Y
					this.mPrevMoveX = (int) ev.getX();
					this.mPrevMoveY = (int) ev.getY();
					// perform flick move gesture.
					myMatrixContext.matrix.postTranslate(-disX, -disY);
					myMatrixContext.drawMatrix.postTranslate(-disX, -disY);
					myMatrixContext.drawSavedMatrix.postTranslate(-disX, -disY);

					cutting();

					// for update DrawView
					((DrawView) canvasActivity.get().getDrawView()).cutting();
				}
				break;
			}
		}
		return true;
	}

	public void finalCutting() {
		float value = mMinScale / getScale();
		this.zoomTo(value, mIntrinsicWidth / 2, mIntrinsicHeight / 2);
		isCutting = false;
		cutting();
		((DrawView) canvasActivity.get().getDrawView()).cutting();
	}

	@Override
	public void layout(int l, int t, int r, int b) {
		myMatrixContext.matrix.reset();
		myMatrixContext.drawMatrix.reset();
		myMatrixContext.drawSavedMatrix.reset();
		mWidth = r;
		mHeight = b;

		// Fit-to-view scale is the smaller of the two ratios so the whole slide stays visible,
		// e.g. a 1024x768 slide in a 1280x720 view gives min(1.25, 0.9375) = 0.9375. Zero
		// intrinsic size divides to infinity here.
		float mScaleX = (float) r / mIntrinsicWidth;
		float mScaleY = (float) b / mIntrinsicHeight;
		// adjust the matrix to the edge of the screen
		float mScale = Math.min(mScaleX, mScaleY);
		// center offset
		int mTranslateX = 0;
		int mTranslateY = 0;
		if (mIntrinsicHeight * mScale > this.mHeight) {
			// fit height
			mTranslateX = (r - this.mWidth) / 2;
			mScale = (float) this.mHeight / mIntrinsicHeight;
			myMatrixContext.matrix.postScale(mScale, mScale);
		} else {
			// fit width
			mTranslateY = (b - this.mHeight) / 2;
			myMatrixContext.matrix.postScale(mScale, mScale);
		}
		myMatrixContext.matrix.postTranslate(mTranslateX, mTranslateY);
		setImageMatrix(myMatrixContext.matrix);
		this.mMinScale = mScale;
		// Zooms by mMinScale / current scale, so the matrix ends exactly at the fit scale. After
		// the reset above the current scale already equals mMinScale, so the factor is 1.
		float value = mMinScale / getScale();
		this.zoomTo(value, mIntrinsicWidth / 2, mIntrinsicHeight / 2);
		isCutting = false;
		cutting();
		super.layout(l, t, r, b);

		// for update DrawView
		((DrawView) canvasActivity.get().getDrawView()).mWidth = this.mWidth;
		((DrawView) canvasActivity.get().getDrawView()).mHeight = this.mHeight;
		((DrawView) canvasActivity.get().getDrawView()).updateScaleValues(1, mWidth, mHeight);
		((DrawView) canvasActivity.get().getDrawView()).zoomTo(1, mWidth / 2, mHeight / 2);
		((DrawView) canvasActivity.get().getDrawView()).cutting();
	}

	private void checkHotspot(float x, float y) {

		// Hotspot bounds are compared in slide coordinates, so the touch point is mapped back
		// through the current matrix values.
		int drawableWidth = (int) (mIntrinsicWidth * getScale());
		int drawableHeight = (int) (mIntrinsicHeight * getScale());

		// convert the touched screen point into slide image coordinates
		float point_x = drawableWidth - (mMatrixValues[Matrix.MTRANS_X] - x) / mMatrixValues[Matrix.MSCALE_X] - (drawableWidth - getTranslationX());
		// Both axes divide by the x scale entry; the matrix is only ever scaled uniformly here.
		float point_y = drawableHeight - (mMatrixValues[Matrix.MTRANS_Y] - y) / mMatrixValues[Matrix.MSCALE_X] - (drawableHeight - getTranslationY());

		List<MaterialSlideHotspot> materialSlideHotspots = canvasActivity.get().getSlideHotSpotList();

		// Hotspot bounds are divided by the fit scale, as drawHotspot draws them, e.g. at 0.5 the
		// bounds are multiplied by 2.
		float add_scaleW = 1 / mMinScale;
		float add_scaleH = 1 / mMinScale;

		for (MaterialSlideHotspot materialSlideHotspot : materialSlideHotspots) {
			int pointLeft = (int) (materialSlideHotspot.getPointLeft() * add_scaleW);
			int pointTop = (int) (materialSlideHotspot.getPointTop() * add_scaleH);
			int pointRight = (int) (materialSlideHotspot.getPointRight() * add_scaleW);
			int pointBottom = (int) (materialSlideHotspot.getPointBottom() * add_scaleH);
			// The bounds test is strict and the loop stops at the first match, so earlier hotspots
			// in the list take priority on overlap.
			if (pointTop < point_y && pointLeft < point_x && pointRight > point_x && pointBottom > point_y) {
				clickedHotspot = materialSlideHotspot;
				showHotspotWindow();
				break;
			}
		}
	}

	private void showHotspotWindow() {
		if (clickedHotspot != null) {
			// The clicked hotspot is outlined in red while its popup is open and in cyan once the
			// popup's callback runs.
			drawHotspot(clickedHotspot, Color.RED);
			if (StringUtils.isNotEmpty(clickedHotspot.getTargetUrl())) {
				canvasActivity.get().openPopupHotspotWindow(String.valueOf(canvasActivity.get().getSelectedSlideIndexPlusOne()), clickedHotspot.getTargetUrl(), new DialogButtonCallback() {
					@Override
					public void execute() {
						drawHotspot(clickedHotspot, Color.CYAN);
					}
				});
			}
		}
	}

	/**
	 * Reads one entry of the given matrix
	 * 
	 * @param matrix
	 * @param whichValue
	 * @return
	 */
	private float getValue(Matrix matrix, int whichValue) {
		matrix.getValues(mMatrixValues);
		return mMatrixValues[whichValue];
	}

	/**
	 * The current x-axis scale value
	 * 
	 * @return
	 */
	private float getScale() {
		return this.getValue(myMatrixContext.matrix, Matrix.MSCALE_X);
	}

	/**
	 * The current x-axis move value
	 * 
	 * @return
	 */
	private float getTranslateX() {
		return this.getValue(myMatrixContext.matrix, Matrix.MTRANS_X);
	}

	/**
	 * The current y-axis move value
	 * 
	 * @return
	 */
	private float getTranslateY() {
		return this.getValue(myMatrixContext.matrix, Matrix.MTRANS_Y);
	}

	/**
	 * Distance between the two points
	 */
	private float distance(float x0, float x1, float y0, float y1) {
		float x = x0 - x1;
		float y = y0 - y1;
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Distance of the coordinate is 0 to the corner of the display
	 * 
	 * @return the corners of the display distance
	 */
	private float dispDistance() {
		return (float) Math.sqrt(mWidth * mWidth + mHeight * mHeight);
	}

	/**
	 * Toggles between the minimum scale and the maximum scale around (x, y)
	 * @param x
	 * @param y
	 */
	private void maxZoomTo(int x, int y) {
		// Toggles the zoom: at the fit scale, or within 0.1 of it, zooms to the maximum scale;
		// otherwise goes back to the fit scale.
		if (mMinScale == getScale() || getScale() - mMinScale <= 0.1f) {
			float value = DrawingInfo.getMaxScale() / getScale();
			this.zoomTo(value, x, y);
			isCutting = true;
		} else {
			float value = mMinScale / getScale();
			this.zoomTo(value, x, y);
			isCutting = false;
		}
	}

	/**
	 * Image control initialization
	 */
	public void initialize() {
		setScaleType(ScaleType.MATRIX);
		myMatrixContext.matrix = new Matrix();
		myMatrixContext.drawMatrix = new Matrix();
		myMatrixContext.drawSavedMatrix = new Matrix();
		Drawable drawable = getDrawable();
		if (drawable == null) {
		} else {
			// Identity since the original size of the image information.
			mIntrinsicWidth = drawable.getIntrinsicWidth();
			mIntrinsicHeight = drawable.getIntrinsicHeight();
		}

		drawPaint = new Paint(); // 그리기 초기화
		drawPaint.setAntiAlias(true); // 완만한 선
		drawPaint.setFilterBitmap(true); // 이미지의 확대 축소시 부드럽게
		drawPaint.setDither(true); // 도스 색을 더 부드럽게

		isCutting = false;
	}

	/**
	 * @param nextScale
	 *            Expanded scale
	 * @param x
	 *            Expand the central point of the X-axis
	 * @param y
	 *            Expand the central point of the y-axis
	 */
	private void zoomTo(float nextScale, int x, int y) {

		// A zoom that would go below the fit scale or above the maximum is dropped entirely, not
		// clamped, so the matrix stays unchanged.
		if (getScale() * nextScale < mMinScale) {
			/**
			 * Zoomed out to a state where the original screen to cut some UI
			 */
			isCutting = false;
		} else {
			// Shrinking steps (nextScale < 1) skip the maximum check, so a zoom out is allowed
			// even when the current scale is above the maximum.
			if (nextScale >= 1 && getScale() * nextScale > DrawingInfo.getMaxScale()) {
				/**
				 * To be enlarged beyond the maximum zoom of the premise needs
				 * to be adjusted.
				 */
				isCutting = false;
			} else {
				/**
				 * step size image media view control, more intuitively
				 * explained below.
				 */
				myMatrixContext.matrix.postScale(nextScale, nextScale);

				/**
				 * You can step the center (x, y) the offset to the display
				 * centered.
				 */
				myMatrixContext.matrix.postTranslate(-(mWidth * nextScale - mWidth) / 2, -(mHeight * nextScale - mHeight) / 2);

				/**
				 * Step the x, y step: display the center of the movement size.
				 */
				myMatrixContext.matrix.postTranslate(-(x - mWidth / 2) * nextScale, 0);
				myMatrixContext.matrix.postTranslate(0, -(y - mHeight / 2) * nextScale);

				// redraw
				setImageMatrix(myMatrixContext.matrix);
				if (nextScale > 1)
					isCutting = true;
			}
		}
	}

	/**
	 * Cut-off, each corner to prevent white space
	 */
	private void cutting() {
		// current display picture wide
		// (accurate, need to max/min
		// settings)
		int width = (int) (mIntrinsicWidth * this.getScale());

		// current display picture high
		// (accurate, need to max/min
		// settings)
		int height = (int) (mIntrinsicHeight * this.getScale());

		/**
		 * This condition is less than zero is carried out since the whole
		 * image shows the current display has the largest x-axis coordinates.
		 * Greater than zero After that, it is applied when zoomed out, on
		 * average, this reduction in the case of x-axis movement value
		 * multiplied by the ratio is --(value).
		 */
		if (this.getTranslateX() < -(width - mWidth)) {
			/**
			 * by deducting from the moving value of the image that exceeds the
			 * max length plus (should be measured for the example when the
			 * largest coordinate x from greater screen,) max should be - (this
			 * value).
			 */
			myMatrixContext.matrix.postTranslate(-(this.getTranslateX() + width - mWidth), 0);
		}

		// proceeds in a manner similar to the one described above.
		if (this.getTranslateX() > 0) {
			myMatrixContext.matrix.postTranslate(-this.getTranslateX(), 0);
		}
		// proceeds in a manner similar to the one described above.
		if (this.getTranslateY() < -(height - mHeight)) {
			myMatrixContext.matrix.postTranslate(0, -(this.getTranslateY() + height - mHeight));
		}
		// proceeds in a manner similar to the one described above.
		if (this.getTranslateY() > 0) {
			myMatrixContext.matrix.postTranslate(0, -this.getTranslateY());
		}
		// adjust horizontal orientation
		if (width < mWidth) {
			myMatrixContext.matrix.postTranslate((mWidth - width) / 2, 0);
		}
		// adjust the vertical alignment
		if (height < mHeight) {
			myMatrixContext.matrix.postTranslate(0, (mHeight - height) / 2);
		}
		// redraw the converted value
		setImageMatrix(myMatrixContext.matrix);
	}

	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning false from onDown lets the detector leave plain touches to the manual zoom
			// and pan handling.
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (!enableFlipping) {
				return false;
			}
			// A horizontal fling longer than 40 px and faster than 60 px/s changes the slide; a
			// leftward fling goes to the next slide.
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE_SLIDING && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// Right to left
				// widget swipe
				canvasActivity.get().setSelectedSlideIndex(canvasActivity.get().getSelectedSlideIndex() + 1);
				canvasActivity.get().changeSlidePage(true);
				canvasActivity.get().changePreviewSlide();

			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE_SLIDING && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// Left to Right
				// widget swipe
				canvasActivity.get().setSelectedSlideIndex(canvasActivity.get().getSelectedSlideIndex() - 1);
				canvasActivity.get().changeSlidePage(true);
				canvasActivity.get().changePreviewSlide();

			} else if ((e1.getY() - e2.getY()) > SWIPE_MIN_DISTANCE_PREVIEW && (e1.getX() - e2.getX()) < SWIPE_MIN_DISTANCE_PREVIEW) {
				// 아래에서 위로 Swipe Up: 미리보기 표시
				if (isCutting) {
					return true;
				}
				isPreviewMode = true;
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

				// Toolbox and canvas modes are closed only when the preview pager exists; the
				// pager becomes visible when the animation ends.
				if (canvasActivity.get().getPreviewViewPagers() != null) {
					canvasActivity.get().closeToolBox(null, null);
					canvasActivity.get().closeDrawingBox(null);
					canvasActivity.get().toggleToolboxMode(false);
					canvasActivity.get().toggleCanvasMode(false);
					canvasActivity.get().getPreviewViewPagers().startAnimation(circleShowAnim);
				}
			}
			return true;
		}
	}
}
