/*
 * Runs the slide canvas screen of a classroom session. It downloads a material's slide list over
 * OAuth, plus the saved drawings in study mode, then pages through the slides, highlights the
 * matching preview thumbnail and prefetches slide images in a background service. reloadActivity
 * resets the tool boxes and calls getSlideFromServer, which empties the shared slideList and
 * drawingList before the request. Either callback then ends in endGetSlide, which picks the page
 * and, for a teacher, broadcasts page changes. Touches in drag mode are hit-tested against the
 * current slide's hotspots, which open in a reused web popup, and on resume the app relaunches
 * itself when the server address or device account does not match.
 */
package com.zalvibex.classroom.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.AppContext.USER_ROLE;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.classroom.adapter.SlideImagesListPagerAdapter;
import com.zalvibex.classroom.handler.MyUrlImageViewHelper;
import com.zalvibex.classroom.handler.SlideImageUpdateHandler;
import com.zalvibex.classroom.model.CanvasDrawing;
import com.zalvibex.classroom.model.MaterialSlide;
import com.zalvibex.classroom.model.MaterialSlideHotspot;
import com.zalvibex.classroom.model.SlideResult;
import com.zalvibex.classroom.model.remote.MaterialSlideInfo;
import com.zalvibex.classroom.service.CourseServiceImpl;
import com.zalvibex.classroom.service.android.PrefetchImageService;
import com.zalvibex.classroom.ui.dialog.DialogButtonCallback;
import com.zalvibex.classroom.ui.dialog.DialogConfirm;
import com.zalvibex.classroom.ui.dialog.DialogProgress;
import com.zalvibex.classroom.ui.matrix.MatrixContextForSlide;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.util.ImageUtil;
import com.zalvibex.util.JsonUtil;
import com.zalvibex.util.StringUtils;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class AbsCanvasActivity extends AbsCircleLayoutInfraActivity implements ICanvasHandler {
	private static final String TAG = AbsCanvasActivity.class.getSimpleName();

	/**
	 * canvas related layout information
	 */
	protected RelativeLayout parentLayout;
	protected ImageView slideImageView;
	protected ViewPager previewPager;
	protected MatrixContextForSlide myMatrixContext;
	protected PopupWindow hotspotWindow;
	/**
	 * Held weakly so a preview page the pager has destroyed is not kept alive just to clear its
	 * highlight later.
	 */
	protected WeakReference<ImageView> lastImageView;
	protected TextView slidePagingView;

	/**
	 * two kind of indicator
	 */
	protected boolean needToBroadcast = false;
	/**
	 * A page index to jump to once the next slide list arrives; endGetSlide uses it only when it
	 * is greater than 0 and then resets it to 0, so 0 means nothing is pending.
	 */
	protected int needToChangePageNo = 0;

	/**
	 * Zero-based index into slideList; the paging label and the broadcast page number both add 1
	 * to it.
	 */
	protected int selectedSlideIndex = 0;

	protected List<MaterialSlide> slideList = new ArrayList<MaterialSlide>();
	protected List<CanvasDrawing> drawingList = new ArrayList<CanvasDrawing>();

	protected CANVAS_MODE currentMode = CANVAS_MODE.DRAG_MODE;
	/**
	 * URL last loaded into the hotspot popup, so asking for the same URL again reloads the page
	 * instead of loading it anew.
	 */
	protected String prevHotspotUrl = "";

	/**
	 * Used by reloadActivity to post the progress dialog; endGetSlide and onPause dismiss it.
	 */
	protected Handler progressDialogHandler = new Handler();
	protected Animation enterActivityAnimFadeIn;
	protected RelativeLayout enterActivityParentLayout;
	protected SlideImageUpdateHandler slideImageUpdateHandler;

	/**
	 * fields & members related PrefetchImageService
	 */
	private List<String> slideImageUrlList = new ArrayList<String>();

	private Animation slideLoadingAniFadeIn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slideLoadingAniFadeIn = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_loading_fade_in);
	}

	@Override
	protected void onPause() {
		// Dismissing here keeps the progress dialog from outliving the activity while a slide
		// request is still running.
		DialogProgress.dismissDialog();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Teacher widgets are closed before the confirm dialog, so the tool box, drawing box and
		// preview pager are already animating away behind it.
		if (USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
			this.closeAllTeacherWidgets();
		}

		DialogConfirm.show(this, this.getResources().getString(R.string.dialog_confirm_exit_session_confirm1),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Confirming the exit stops the client polling worker before the activity
						// finishes with RESULT_CANCELED.
						getMyApplication().terminateClientPollingWorker();
						AbsCanvasActivity.this.setResult(Activity.RESULT_CANCELED, new Intent());
						AbsCanvasActivity.this.finish();
						AbsCanvasActivity.this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
					}
				}, null, true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// here we need to do hit test by touch coordinates
		if (CANVAS_MODE.DRAG_MODE == this.currentMode) {
			// ACTION_UP falls through to ACTION_POINTER_UP, so lifting any finger in drag mode
			// returns the hotspot hit result and never reaches the superclass handler for these
			// actions.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
					// 當使用手指滑動畫面時, 判定是否 hit 到 hotspot
				case MotionEvent.ACTION_POINTER_UP:
					return checkHotspot(event.getX(), event.getY());
				default:
					break;
			}
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void reloadActivity() {
		// Only in study mode or for a teacher is a progress dialog shown and the tool box and
		// drawing box closed; every caller still resets the paint and reloads the slides.
		if (getMyApplication().IS_STUDY_MODE
				|| USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
			progressDialogHandler.post(new Runnable() {

				@Override
				public void run() {
					DialogProgress.show(AbsCanvasActivity.this, AbsCanvasActivity.this.getResources().getString(
							R.string.textview_prepare_materials));
				}
			});

			this.closeToolBox(null, null);
			this.closeDrawingBox(null);
			this.currentMode = CANVAS_MODE.DRAG_MODE;

		}
		// finally refresh
		this.drawView.resetPaintInstance();
		// Empties slideList and drawingList and starts an asynchronous request; the rest of the
		// reload happens in endGetSlide.
		this.getSlideFromServer();
	}

	@Override
	public void openDrawingBox(final Handler.Callback your_callback) {
		Animation circleShowAnim = AnimationUtils.loadAnimation(this, R.anim.drawingbox_right_in);
		AnimationListener morphAnimListener = new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				drawingboxCircle.setVisibility(View.VISIBLE);

				if (your_callback != null) {
					// The callback gets an empty Message through a new Handler, so it runs on the
					// looper of the thread ending the animation rather than inside onAnimationEnd.
					new Handler(your_callback).sendMessage(new Message());
				}
			}
		};

		circleShowAnim.setAnimationListener(morphAnimListener);
		this.toggleToolboxMode(false);
		drawingboxCircle.startAnimation(circleShowAnim);
	}

	@Override
	public void closeDrawingBox(final Handler.Callback your_callback) {
		// The close animation runs only if the drawing circle or the palette is showing; otherwise
		// the callback is still posted, so callers can count on it in both branches.
		if (drawingboxCircle.getVisibility() == View.VISIBLE
				|| (paletteParentLayout != null && paletteParentLayout.getVisibility() == View.VISIBLE)) {

			Animation circleCloseAnim = AnimationUtils.loadAnimation(this, R.anim.drawingbox_left_out);
			AnimationListener morphAnimListener = new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					drawingboxCircle.setVisibility(View.INVISIBLE);
					if (paletteParentLayout != null) {
						paletteParentLayout.setVisibility(View.GONE);
						// Removing the palette's children means it has to be inflated again the
						// next time it opens.
						paletteParentLayout.removeAllViews();
					}
					drawingboxButton.setVisibility(View.VISIBLE);

					if (your_callback != null) {
						new Handler(your_callback).sendMessage(new Message());
					}
				}
			};

			circleCloseAnim.setAnimationListener(morphAnimListener);
			this.toggleToolboxMode(true);
			this.toggleCanvasMode(true);
			drawingboxCircle.startAnimation(circleCloseAnim);

		} else {
			if (your_callback != null) {
				new Handler(your_callback).sendMessage(new Message());
			}
		}
	}

	/**
	 * do change slide page only support below situation
	 * 1. TEACHER & the snapshot slide will be broadcast to student as well
	 * 2. STUDENT & the blank slide will retrieve from server and show to myself
	 * 
	 * @param do_broadcast
	 */
	public void changeSlidePage(boolean do_broadcast) {
		// With an empty list nothing happens, not even the mode toggles or the range checks.
		if (this.slideList != null && this.slideList.size() > 0) {
			if (USER_ROLE.TEACHER == this.getMyApplication().getLoginUser().getUserRole()) {
				this.toggleToolboxMode(true);
				this.toggleCanvasMode(true);

			} else if (this.getMyApplication().IS_STUDY_MODE) {
				this.toggleToolboxMode(true);
			}

			// Out-of-range indexes are pulled back one step and a toast is shown, but no slide is
			// displayed in that call. Example: with 10 slides, index 10 becomes 9 and the screen
			// keeps the current slide; index -1 becomes 0.
			if (selectedSlideIndex < 0) {
				selectedSlideIndex = 0;
				Toast.makeText(this, this.getResources().getString(R.string.textview_first_page_already),
						Toast.LENGTH_SHORT).show();

			} else if (selectedSlideIndex > 0 && selectedSlideIndex >= this.slideList.size()) {
				selectedSlideIndex--;
				Toast.makeText(this, this.getResources().getString(R.string.textview_last_page_already),
						Toast.LENGTH_SHORT).show();

			} else {
				beforeChangeSlidePage();
				MaterialSlide selctedSlide = this.slideList.get(selectedSlideIndex);
				// The page id string is trimmed and parsed as an integer, so a non-numeric id
				// throws NumberFormatException here.
				getMyApplication().setSelectedSlide(Integer.valueOf(selctedSlide.getPageId().trim()));
				slideImageUpdateHandler.performAction();

				if (do_broadcast && USER_ROLE.TEACHER == this.getMyApplication().getLoginUser().getUserRole()) {
					// Only a teacher broadcasts, and only for slides without a page activity; the
					// network call runs off the UI thread in BroadcastSlideChangeTask.
					if (null == selctedSlide.getPageActivity()) {// broadcast slide image only
						new BroadcastSlideChangeTask().execute();
					}
				}

			}
		}
	}

	private boolean checkHotspot(double point_x, double point_y) {
		boolean checkFlag = false;
		List<MaterialSlideHotspot> hotspotList = this.getSlideHotSpotList();
		for (MaterialSlideHotspot hotspot : hotspotList) {
			// The bounds are strict, so a touch exactly on a hotspot edge is not a hit. Example: a
			// hotspot with left 100 and right 200 takes x = 150 but not x = 100.
			if (hotspot.getPointTop() < point_y && hotspot.getPointLeft() < point_x
					&& hotspot.getPointBottom() > point_y && hotspot.getPointRight() > point_x) {
				checkFlag = true;
				break;
			}
		}

		return checkFlag;
	}

	/**
	 * re-initialize PagerAdapter with the current slide list in memory
	 */
	protected void reloadPreviewSlide() {
		if (previewPager != null) {
			// A new adapter is built each time, so the pager's pages are recreated from the
			// current slideList.
			previewPager.setAdapter(new SlideImagesListPagerAdapter(getSupportFragmentManager(), this.slideList));
		}
	}

	protected void closePreviewSlide() {
		// The close animation runs when the pager is null or visible, and the tool box and canvas
		// modes are toggled back even when no pager exists to animate.
		if (previewPager == null || previewPager.getVisibility() == View.VISIBLE) {
			Animation circleShowAnim = AnimationUtils.loadAnimation(this, R.anim.previewbox_bottom_out);
			AnimationListener morphAnimListener = new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					previewPager.setVisibility(View.GONE);
				}
			};

			circleShowAnim.setAnimationListener(morphAnimListener);

			if (previewPager != null) {
				previewPager.startAnimation(circleShowAnim);
			}

			this.toggleToolboxMode(true);
			this.toggleCanvasMode(true);
		}
	}

	public void changePreviewSlide() {
		try {
			if (previewPager != null) {
				if (lastImageView != null && lastImageView.get() != null) {
					lastImageView.get().setBackgroundResource(0);
				}
				// The preview pages are looked up by the tag "previewImage" plus the index; if
				// none has been created yet, get() returns null, the call below throws and the
				// catch logs it.
				lastImageView = new WeakReference<ImageView>((ImageView) previewPager.findViewWithTag("previewImage"
						+ selectedSlideIndex));
				lastImageView.get().setBackgroundResource(R.color.activity_answer_item_selected_background);

				/**
				 * 為求整體畫面表現並達到可以帶出前後個 slide preview
				 */
				if (selectedSlideIndex > 0) {
					// Scrolling two pages before the selected one keeps neighbouring previews in
					// view. Example: index 5 scrolls the pager to item 3.
					previewPager.setCurrentItem(selectedSlideIndex - 2, true);
				} else {
					previewPager.setCurrentItem(selectedSlideIndex, true);
				}
			}

		} catch (Exception e) {
			Log.w(TAG, "change preview slide error: " + e.getMessage());
			e.printStackTrace();
		}

	}

	public ViewPager getPreviewViewPagers() {
		return this.previewPager;
	}

	public void updateSlidePagingInfo() {
		DialogConfirm.dismissDialog();
		// Shows a one-based position over the total. Example: index 2 of 10 slides reads "3 / 10".
		this.slidePagingView.setText(this.getSelectedSlideIndexPlusOne() + " / " + this.slideList.size());
	}

	public List<MaterialSlideHotspot> getSlideHotSpotList() {
		MaterialSlide checkSlide = this.getSelectedSlide();
		if (checkSlide != null && checkSlide.getHotspotList() != null) {
			return checkSlide.getHotspotList();
		}

		// Never returns null, so checkHotspot can loop over the result without a check.
		return new ArrayList<MaterialSlideHotspot>();
	}

	public void closePopupHotspotWindow() {
		if (hotspotWindow != null) {
			hotspotWindow.dismiss();
		}
	}

	public void setSelectedSlideIndex(int page_no) {
		this.selectedSlideIndex = page_no;
	}

	public int getSelectedSlideIndex() {
		return this.selectedSlideIndex;
	}

	public int getSelectedSlideIndexPlusOne() {
		return this.getSelectedSlideIndex() + 1;
	}

	public MaterialSlide getSelectedSlide() {
        if (this.slideList != null && this.slideList.size() > 0) {
            try {
            	// An index outside the list, such as -1, throws here and is caught, so callers get
            	// null instead.
            	return this.slideList.get(selectedSlideIndex);
            } catch (Exception e) {
                Log.w(TAG, "get slide object error: " + e.getMessage());
            }
        }

		return null;
	}

	public List<CanvasDrawing> getSlideDrawingList() {
		return this.drawingList;
	}

	public void openPopupHotspotWindow(final String pageNo, final String target_url, final DialogButtonCallback callback_close) {
		// The popup and its close listener are built only on the first call and then reused, so
		// pageNo and callback_close are captured from that first call.
		if (this.hotspotWindow == null) {
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View popupView = inflater.inflate(R.layout.popup_hotspot_viewer, null);

			// The window size is fixed in pixels at 750 by 480 and the window is focusable.
			this.hotspotWindow = new PopupWindow(popupView, 750, 480, true /*
																			 * focusable
																			 */);

			if (AppContext.IS_EOS) {
				WebView htmlWebView = (WebView) popupView.findViewById(R.id.webview_show_hotspot);
				htmlWebView.setWebViewClient(new WebViewClient());
			} else {
				((WebView) popupView.findViewById(R.id.webview_show_hotspot)).setWebChromeClient(new WebChromeClient());
			}

			popupView.findViewById(R.id.button_popup_close).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (callback_close != null) {
						callback_close.execute();
					}
					hotspotWindow.dismiss();
					if (USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
						performUpdateHotspotTask("CloseHotspot", null, pageNo);
					}
				}
			});
		}

		// The URL is compared with the one loaded last: the same URL reloads the web view, while a
		// new one is loaded and remembered.
		if (this.prevHotspotUrl.equals(target_url)) {
			((WebView) this.hotspotWindow.getContentView().findViewById(R.id.webview_show_hotspot)).reload();

		} else {
			((WebView) this.hotspotWindow.getContentView().findViewById(R.id.webview_show_hotspot)).loadUrl(target_url);
			this.prevHotspotUrl = new String(target_url);
		}

		// A teacher also reports the opened hotspot URL and page, which the close button answers
		// with CloseHotspot.
		if (USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
			performUpdateHotspotTask("OpenHotspot", target_url, pageNo);
		}

		this.hotspotWindow.showAtLocation(this.parentLayout, Gravity.CENTER, 0, 0);
	}

	public void closeAllTeacherWidgets() {
		this.closeToolBox(null, null);
		this.closeDrawingBox(null);
		this.closePreviewSlide();
	}

	public ImageView getSlideImageView() {
		return slideImageView;
	}

	public void showLoading() {
		// Only the fade-in animation starts here; hideLoading clears it and hides the view.
		findViewById(R.id.parentlayout_slide_loading).startAnimation(
				slideLoadingAniFadeIn);
	}

	public void hideLoading() {
		View slideLoadingView = findViewById(R.id.parentlayout_slide_loading);
		slideLoadingView.clearAnimation();
		slideLoadingView.setVisibility(View.GONE);
	}

	private void prefetchSlideImages() {
		// The URL list is filled in endGetSlide from each slide's page URL, so it is empty until a
		// slide list has arrived.
		if (slideImageUrlList != null && slideImageUrlList.size() > 0) {
			Intent prefetchImageIntent = new Intent(this, PrefetchImageService.class);
			prefetchImageIntent.putExtra("selected_material_id", getMyApplication()
					.getSelectedClassroom().getClassroomId());
			prefetchImageIntent.putStringArrayListExtra("download_urls",
					(ArrayList<String>) slideImageUrlList);
			// The current page index goes along so the service can skip it.
			prefetchImageIntent.putExtra("ignored_slide_page_index", selectedSlideIndex);
			startService(prefetchImageIntent);
		}
	}

	private void getSlideFromServer() {
		this.preGetSlideByMaterialId();

		// With no selected classroom no request is made and endGetSlide is never called, so a
		// progress dialog shown by reloadActivity stays up until onPause.
		if (getMyApplication().getSelectedClassroom() != null) {
			String courseChapterId = this.getMyApplication().getSelectedCourseChapter().getCourseChapterId();
			String materialId = this.getMyApplication().getSelectedClassroom().getClassroomId();
			if (getMyApplication().IS_STUDY_MODE) {
				getSlideFromServerWithoutActivity(courseChapterId, materialId);
			} else {
				getSlideFromServerByMaterialId(courseChapterId, materialId);
			}

		}
	}

	private void getSlideFromServerWithoutActivity(final String courseChapterId, final String materialId) {
		// This request adds is_offline=1 to the slide-with-drawing URL and also returns the saved
		// drawings.
		String requestUrl = ServiceContext.URL_COURSE_SLIDE_LIST_WITH_DRAWING + materialId + "?is_offline=1";
		OAuthHelper.get(requestUrl, new OAuthCallback() {

			@Override
			public void onSuccess(String remoteJsonData) {
				if (StringUtils.isNotEmpty(remoteJsonData)) {
					SlideResult slideResult = JsonUtil.convertToObject(remoteJsonData, SlideResult.class);
					if (slideResult != null && "OK".equals(slideResult.getState())) {
						MaterialSlideInfo slideInfo = slideResult.getSlideInfo();
						if (slideInfo != null && !slideInfo.isSlideEmpty()) {
							slideList.addAll(slideInfo.getSlideList());
							if (!slideInfo.isDrawingEmpty()) {
								List<CanvasDrawing> list = slideInfo.getDrawingList();
								for (CanvasDrawing drawingObj : list) {
									try {
										// A drawing's related page number is one-based. Example:
										// page "3" takes its thumb URL from slideList index 2; a
										// non-numeric or out-of-range page is logged and the
										// drawing is kept without a thumb.
										MaterialSlide slideObj = slideList.get(Integer.valueOf(
												drawingObj.getRelatedPageNo()).intValue() - 1);
										if (slideObj != null) {
											drawingObj.setSlideThumbUrl(slideObj.getThumbUrl());
										}

									} catch (Exception e) {
										Log.e(TAG, "cant find the thumb url in slide list by draing obj: "
												+ drawingObj.getDrawingNo() + ", related page: "
												+ drawingObj.getRelatedPageNo());
									}
								}
								drawingList.addAll(list);
							}

							// update user slides by its lastModifyTime
							if (((CourseServiceImpl) getMyApplication().getCourseService())
									.checkAndUpdateMaterial(courseChapterId,
											materialId, slideInfo.getLastModifyTime())) {
								// do delete all image cachesby resourceId
								MyUrlImageViewHelper.cleanupCacheImagesByResource(
										getApplicationContext(), materialId, ImageUtil.CACHE_TYPE.URL_CACHE);
							}

						}
					}

				}

				// Called on every outcome, including empty or non-OK replies, so the progress
				// dialog is always dismissed once a request has been made.
				endGetSlide();
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				StringUtils.LogD("get Slide By Material Without Activity is failed: " + errorMessage);
				endGetSlide();
			}
		});
	}

	private void getSlideFromServerByMaterialId(final String courseId, final String materialId) {
		// Without study mode, only the slide list is fetched, and drawingList stays empty.
		OAuthHelper.get(ServiceContext.URL_COURSE_SLIDE_LIST + materialId, new OAuthCallback() {

			@Override
			public void onSuccess(String remoteJsonData) {
				if (StringUtils.isNotEmpty(remoteJsonData)) {
					SlideResult slideResult = JsonUtil.convertToObject(remoteJsonData, SlideResult.class);
					if (slideResult != null && "OK".equals(slideResult.getState())) {
						MaterialSlideInfo slideInfo = slideResult.getSlideInfo();
						if (slideInfo != null && !slideInfo.isSlideEmpty()) {
							slideList.addAll(slideInfo.getSlideList());

							// update user slides by its lastModifyTime
							if (((CourseServiceImpl) getMyApplication().getCourseService())
									.checkAndUpdateMaterial(courseId,
											materialId, slideInfo.getLastModifyTime())) {
								// do delete all image cachesby resourceId
								MyUrlImageViewHelper.cleanupCacheImagesByResource(
										getApplicationContext(), materialId, ImageUtil.CACHE_TYPE.URL_CACHE);
							}

						}
					}

				}

				endGetSlide();
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				StringUtils.LogD("get Slide By Material is failed: " + errorMessage);
				endGetSlide();
			}
		});
	}

	private void preGetSlideByMaterialId() {
		// Clearing before the request matters because both callbacks append with addAll; without
		// it a reload would duplicate every slide.
		if (this.slideList != null) {
			this.slideList.clear();
			this.slideImageUrlList.clear();
			this.selectedSlideIndex = 0;
		}

		if (this.drawingList != null) {
			this.drawingList.clear();
		}
	}

	private void endGetSlide() {
		DialogProgress.dismissDialog();

		boolean result = false;
		if (this.slideList != null && this.slideList.size() > 0) {
			this.slideImageUpdateHandler.updateSlideList(this.slideList);

			// The URL list is appended to here and cleared only in preGetSlideByMaterialId, which
			// keeps it in step with slideList.
			for (MaterialSlide slide : this.slideList) {
				this.slideImageUrlList.add(slide.getPageUrl());
			}
			result = true;
		}

		if (result) {// 有取到 slids
			// A pending page overrides the index that preGetSlideByMaterialId reset to 0;
			// changeSlidePage then pulls a too-large value back by one.
			if (needToChangePageNo > 0) {
				selectedSlideIndex = needToChangePageNo;
				needToChangePageNo = 0;
			}

			if (USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
				// needToBroadcast starts out false, so a teacher's first load does not broadcast,
				// and every later load does once it is set to true below.
				changeSlidePage(this.needToBroadcast);
				this.reloadPreviewSlide();
				this.closePreviewSlide();
				this.changePreviewSlide();
				this.needToBroadcast = true;
				this.prefetchSlideImages();

			} else {
				// only student can load blank slide & drawingList objects
				if (this.getMyApplication().IS_STUDY_MODE) {
					this.reloadPreviewSlide();
					this.closePreviewSlide();
					this.changePreviewSlide();

					if (drawingList != null && drawingList.size() > 0) {
						// The third child of the tool circle is shown and wired only when saved
						// drawings came back.
						toolboxCircle.getChildAt(2).setVisibility(View.VISIBLE);
						toolboxCircle.getChildAt(2).setOnClickListener(getToolCircleItemClickListener());
					}
				}
				this.changeSlidePage(false);
				this.prefetchSlideImages();
			}

		} else {
			// An empty or failed reply leaves no slides, so only an alert notification is shown
			// for 1000 ms.
			showScreenNotification(R.string.textview_cannot_find_materials, Style.ALERT, 1000);
		}
	}

	protected class BroadcastSlideChangeTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			MaterialSlide selectedSlide = getSelectedSlide();
			if (selectedSlide != null) {
				// The broadcast carries a one-based page number, and nothing is sent when the
				// index has no slide.
				getMyApplication().getBroadcastService().changeSlidePage(getMyApplication().getSelectedClassroom().getClassroomId(),
						selectedSlideIndex + 1);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}

	public abstract void toggleConfirmEnterActivity(boolean is_show);
	
		@Override
		protected void onResume() {
			super.onResume();
			// Runs on each resume: a server.txt at the external storage root and the device
			// accounts are checked, and a mismatch relaunches the app and kills this process.
			if(ServiceContext.API_URL_PREFIX!=null){
				try {
					File file = new File(Environment.getExternalStorageDirectory()+"/server.txt");
					if(file.exists()){
						// Reads only the first line of server.txt and expects "key=value"; an
						// empty file or a line without "=" is left alone.
						BufferedReader br = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory()+"/server.txt"));
						String line = br.readLine();
						br.close();
						// Splitting on "=" turns "key=value" into two parts, and only the second
						// is compared with the current API prefix.
						String[] line2 = line == null ? new String[0] : line.split("=");
						Log.v("@@AbsCanvas",ServiceContext.getAPI_URL_PREFIX());
		                if(line2.length > 1 && !ServiceContext.getAPI_URL_PREFIX().equals(line2[1])){
		                	Log.v("&&AbsCanvas","&&AbsCanvas");
		                	// The relaunch is started before the process is killed, so the fresh
		                	// instance comes up on the new server setting.
		                	openApp(this, "com.zalvibex.classroom");
							android.os.Process.killProcess(android.os.Process.myPid());
							Log.v("**AbsCanvas","**AbsCanvas");
		                }else{
		                	Log.v("$$AbsCanvas","$$AbsCanvas");
		                } 
					}
				}catch (FileNotFoundException e) {
   				 e.printStackTrace();
   			} catch (IOException e) {
   				e.printStackTrace();
   			}
				
				Account[] accounts = AccountManager.get(this).getAccountsByType("com.zalvibex.lms.sync"); 
				// A known user email with no account of this type on the device forces a restart.
				if (!MainApplication.UserEmail.equals("")&&accounts.length == 0){
					
					openApp(this, "com.zalvibex.classroom");
					android.os.Process.killProcess(android.os.Process.myPid());
				}
				// Each account is compared in turn; the app restarts only when none of them is the
				// user's.
				for (Account account : accounts) {
			        Log.i("--Get Account Example--", account.name);
			        Log.i("--Get Account Example--", account.type);
			        if (MainApplication.UserEmail.equals("")){
						Log.v("star1AbsCanvas","star1AbsCanvas");
					}else if(!MainApplication.UserEmail.toLowerCase().equals(account.name.toLowerCase())){
						if(account != accounts[accounts.length - 1]) continue; // a later account may be the user's
						Log.v("star2AbsCanvas",MainApplication.UserEmail);
						openApp(this, "com.zalvibex.classroom");
						android.os.Process.killProcess(android.os.Process.myPid());
					}
					else break; // the user's account is on the device
			    }
			}
			
		}
		
		/**
		 * Returns false without starting anything when the package has no launch intent; otherwise
		 * starts it and returns true.
		 */
		public static boolean openApp(Context context, String packageName) {  
	        //获取packagemanager  
	        PackageManager packageManager = context.getPackageManager();  
	        //获取意图，并指定跳转的包名  
	        Intent i = packageManager.getLaunchIntentForPackage(packageName);  
	        if (i == null) {  
	            return false;  
	        }  
	        i.addCategory(Intent.CATEGORY_LAUNCHER);  
	        // setFlags replaces any flags the launch intent already had with
	        // FLAG_ACTIVITY_SINGLE_TOP alone.
	        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);  
	        //启动Activity  
	        context.startActivity(i);  
	        return true;  
		}
}
