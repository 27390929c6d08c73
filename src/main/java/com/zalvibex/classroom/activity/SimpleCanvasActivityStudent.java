/*
 * Shows a student a read-only canvas that pages through saved drawings, one slide at a time and
 * one image at a time within each slide. onCreate builds the toolbox, the page buttons, a row of
 * slide indicator dots and a disabled ScrollableDrawView, then reads the drawing list and the
 * starting drawing from the launching intent. updateCanvasDrawing picks a slide, highlights its
 * dot and steps to its first image through goNextDrawing, which calls changeDrawing to load that
 * image's URL into the draw view asynchronously. currentSlideIndex and currentDrawingIndex are
 * shared cursors that the paging methods move and clamp. On each resume, a file check and an
 * account check may open another package's launcher activity and kill the process.
 */
package com.zalvibex.classroom.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.classroom.fragment.DrawingListFragment;
import com.zalvibex.classroom.fragment.MaterialListFragment;
import com.zalvibex.classroom.handler.MyUrlImageViewHelper;
import com.zalvibex.classroom.model.CanvasDrawing;
import com.zalvibex.classroom.ui.widget.CircleLayout;
import com.zalvibex.classroom.ui.widget.CustomScrollView;
import com.zalvibex.classroom.ui.widget.ScrollableDrawView;
import com.zalvibex.util.ImageUtil;
import com.zalvibex.util.StringUtils;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * Fields such as toolboxCircle, drawingboxCircle, drawView, courseTextView, contentFragment and
 * toolboxMode are used here but not declared here; they come from the parent activity, which also
 * supplies openToolBox, closeToolBox, restoreToolboxCycle and updateCourseDetailView.
 */
public class SimpleCanvasActivityStudent extends AbsCircleLayoutInfraActivity {

	private static final String TAG = SimpleCanvasActivityStudent.class
			.getSimpleName();

	// view component
	private RelativeLayout parentLayout;

	// adapter and data for drawing management(record)
	private int currentDrawingIndex = -1;
	/**
	 * Position in drawingList of the slide on screen; updateCanvasDrawingAndSlideIndex sets it to
	 * -1 when the starting drawing matches no slide.
	 */
	private int currentSlideIndex = 0;
	/**
	 * The image URL at currentDrawingIndex inside selectedDrawing, set each time changeDrawing
	 * starts a load.
	 */
	private String currentDrawingUrl = "";
	private CanvasDrawing selectedDrawing = null;
	/**
	 * Read from the intent extra "parse_drawing_list"; it may be null, so most methods that use it
	 * check for null first.
	 */
	private List<CanvasDrawing> drawingList = null;

	/* used to switch drawing page */
	private TextView drawingPagingTextView;
	private Animation drawingLoadingAniFadeIn;
	/**
	 * A throwaway load target: changeDrawing creates a new one per load, and the load callback,
	 * the next changeDrawing and onDestroy each detach its drawable and drop it.
	 */
	private ImageView drawingTempImageView;

	private ImageButton slidePreviewImageButton;
	private Animation previewButtonAnimFadeIn;
	private ImageButton pageUpButton;
	private ImageButton pageDownButton;
	/**
	 * One animation instance is attached to both page buttons, so a single start() call animates
	 * the pair.
	 */
	private Animation pageButtonsAni;

	private CustomScrollView parentScrollView;

	/**
	 * Tag of the dot that is highlighted now; it stays empty until the first slide is shown, and
	 * updateCanvasDrawing uses it to restore that dot.
	 */
	private String pastIndicator = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity with saved state closes at once, and none of the setup below runs.
		if (savedInstanceState != null) {
			finish();
		} else {
			setContentView(R.layout.activity_canvas_simple);

			// slide selector
			parentLayout = (RelativeLayout) findViewById(R.id.view_main_canvas);

			// initialize tool box circle layout
			this.toolboxCircle = (CircleLayout) findViewById(R.id.circlelayout_canvas_toolbox);
			this.drawingboxCircle = (CircleLayout) findViewById(R.id.circlelayout_canvas_drawingbox);
			this.toolboxCircle.setBackground(R.drawable.bar_bg_full, 125);
			this.drawingboxCircle.setBackground(R.drawable.bar_bg_full, 125);

			// prepare tool box animations
			this.toolboxParentLayout = (FrameLayout) findViewById(R.id.framelayout_canvas_tools);
			this.toolboxButton = (ImageButton) findViewById(R.id.button_canvas_toolbox_switch);
			this.drawingboxButton = (ImageButton) findViewById(R.id.button_canvas_drawingbox_switch);

			// on/off management of tool box
			this.toolboxButton.setVisibility(View.VISIBLE);
			this.toolboxButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// check visibility
					if (View.INVISIBLE == toolboxCircle.getVisibility()) {
						// Both callbacks passed here are null in this class; the second argument
						// gives no after-action.
						openToolBox(getBeforeOpenToolBoxCallback(), null);
					} else {
						closeToolBox(getBeforeCloseToolBoxCallback(), null);
					}
				}
			});

			// simplify tool shown
			this.toolboxCircle.getChildAt(1).setVisibility(View.GONE);
			// Only children 0 and 2 of the tool circle stay visible; both share one listener,
			// which tells them apart by the suffix of their tag.
			this.toolboxCircle.getChildAt(3).setVisibility(View.GONE);
			this.toolboxCircle.getChildAt(0).setOnClickListener(
					this.getToolCircleItemClickListener()); // course simple toggle
			this.toolboxCircle.getChildAt(2)
					.setOnClickListener(this.getToolCircleItemClickListener()); // course slide toggle
			this.setToolboxButton(TOOLBOX_MODE.WB);

			// The drawing box is never shown; openDrawingBox and closeDrawingBox do nothing here.
			this.drawingboxButton.setVisibility(View.GONE);

			// prepare page up/down button
			this.pageUpButton = (ImageButton) findViewById(R.id.button_drawing_page_prev);
			this.pageDownButton = (ImageButton) findViewById(R.id.button_drawing_page_next);

			this.pageUpButton.setVisibility(View.VISIBLE);
			this.pageDownButton.setVisibility(View.VISIBLE);
			// Each page button disables both buttons before moving, so a second tap can't start a
			// second load. They are enabled again by the image-load callback or when the index is
			// clamped at either end.
			this.pageUpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pageUpButton.setEnabled(false);
					pageDownButton.setEnabled(false);
					goPreviousDrawing();
				}
			});
			this.pageDownButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pageDownButton.setEnabled(false);
					pageUpButton.setEnabled(false);
					goNextDrawing();
				}
			});
			// get single animation instance and set to both up/down
			this.pageButtonsAni = AnimationUtils.loadAnimation(this,
					R.anim.simple_canvas_page_button_scale);
			// Because the instance is shared, the pageButtonsAni.start() call in
			// updateCanvasDrawing plays on both buttons.
			this.pageUpButton.setAnimation(this.pageButtonsAni);
			this.pageDownButton.setAnimation(this.pageButtonsAni);

			// prepare course detail textview
			this.courseTextView = (TextView) findViewById(R.id.textview_course_detail);
			// The course name comes from the application's selected course chapter, which must be
			// set before this screen opens.
			this.courseTextView.setText(String.format(
					getResources().getString(R.string.textview_course_detail),
					getMyApplication().getSelectedCourseChapter().getCourseName()));

			// initialize scroll view
			this.parentScrollView = (CustomScrollView) findViewById(R.id.parent_scrollview);
			this.parentScrollView.setScrollingEnabled(true);

			// setup drawing view
			this.drawView = new ScrollableDrawView(this);
			LinearLayout canvasLayout = (LinearLayout) findViewById(R.id.parent_layout);
			// The draw view has a fixed size of 1024 by 3000 pixels inside the scrolling parent;
			// toScrollCanvas moves the parent, not the view.
			canvasLayout.addView(drawView, 1024, 3000);
			drawView.setEnabled(false);

			// preview button
			this.previewButtonAnimFadeIn = AnimationUtils.loadAnimation(
					getApplicationContext(), android.R.anim.fade_in);

			// prepare slide preview button
			this.slidePreviewImageButton = (ImageButton) findViewById(R.id.imagebutton_slide_preview);
			// Sends the selected drawing's page number back to the caller as a SLIDE_CHANGE action
			// and closes. The button disables itself first so a second tap can't send a second
			// result; selectedDrawing must be non-null by then.
			this.slidePreviewImageButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// disable the button
							v.setEnabled(false);
							// create slide change action and intent
							Bundle bundle = new Bundle();
							bundle.putSerializable("NEXT_ACTION",
									AppContext.ACTION_NEXT_TYPE.SLIDE_CHANGE);
							bundle.putSerializable("NEXT_SLIDE_PAGE",
									selectedDrawing.getRelatedPageNo());
							setResult(RESULT_OK,
									new Intent().putExtras(bundle));
							finish();
						}
					});

			this.drawingPagingTextView = (TextView) findViewById(R.id.textview_drawing_paging_info);

			this.drawingLoadingAniFadeIn = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.drawing_loading_fade_in);

			// The launching intent must carry extras; getExtras() is dereferenced here without a
			// null check.
			this.drawingList = getIntent().getExtras()
					.getParcelableArrayList("parse_drawing_list");

			// The dots are built before the first slide is chosen, so updateCanvasDrawing can find
			// the matching dot by its tag.
			this.updateCanvasSlideIndicator();
			this.updateCanvasDrawingAndSlideIndex((CanvasDrawing) getIntent()
					.getExtras().get("parse_saved_drawing"));

			// Any exception from the course detail update is dropped, so the screen still opens
			// without it.
			try {
				this.updateCourseDetailView(true);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Adds one 22-pixel dot per drawing along the bottom, centred on the screen. For example, with
	 * a width of 720 and 5 drawings, the start is 360 - 22*2 = 316, less 11 for the odd count,
	 * which gives 305. The dots then sit at 305, 327, 349, 371 and 393, and the middle dot's
	 * centre falls at 360.
	 */
	private void updateCanvasSlideIndicator() {
		if (this.drawingList != null) {
			TextView slidePageDotView;
			RelativeLayout.LayoutParams params;
			int drawingCount = 0, indicatorWidth = 22;
			int totalDrawingCount = this.drawingList.size();
			float leftStartMargin = this.getScreenWidth() / 2
					- indicatorWidth * (totalDrawingCount / 2);
			// With an odd count, the integer division above drops one dot, so the row shifts left
			// by half a dot width (11 of 22).
			if (1 <= (totalDrawingCount % 2))
				leftStartMargin -= 11;
			for (CanvasDrawing drawing : this.drawingList) {
				slidePageDotView = new TextView(this);
				slidePageDotView.setEnabled(false);
				// A page number that is not numeric leaves the dot without an id; the tag still
				// finds it.
				if (StringUtils.isNumeric(drawing.getRelatedPageNo()))
					slidePageDotView.setId(Integer.valueOf(drawing
							.getRelatedPageNo()));
				// The tag is always the page number string; updateCanvasDrawing finds dots by this
				// tag, not by id.
				slidePageDotView.setTag(drawing.getRelatedPageNo());
				slidePageDotView
						.setBackgroundResource(R.drawable.imageview_canvas_slide_page_indicator);
				slidePageDotView.setTextSize(10);
				slidePageDotView.setGravity(Gravity.CENTER);
				slidePageDotView.setText(drawing.getRelatedPageNo());
				slidePageDotView.setTextColor(Color.BLACK);
				slidePageDotView.setPadding(3, 0, 3, 0);

				params = new RelativeLayout.LayoutParams(indicatorWidth,
						indicatorWidth);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				params.bottomMargin = 3;
				// The float margin is truncated to whole pixels.
				params.leftMargin = (int) (drawingCount * indicatorWidth + leftStartMargin);
				this.parentLayout.addView(slidePageDotView, params);
				drawingCount++;
			}// end for
		}// end drawingList if
	}

	/**
	 * Finds the first slide in drawingList whose page number equals the given drawing's page
	 * number and records its position. If page numbers repeat, the earliest slide wins. On a
	 * match, the drawing passed in is shown, not the list element. A null drawing, an empty page
	 * number or a null list leaves the index at -1 and shows an alert instead.
	 */
	private void updateCanvasDrawingAndSlideIndex(CanvasDrawing your_drawing) {
		currentSlideIndex = -1;
		if (your_drawing != null
				&& StringUtils.isNotEmpty(your_drawing.getRelatedPageNo())
				&& this.drawingList != null) {
			int listSize = this.drawingList.size();
			for (int i = 0; i < listSize; i++) {
				if (your_drawing.getRelatedPageNo().equals(
						this.drawingList.get(i).getRelatedPageNo())) {
					currentSlideIndex = i;
					break;
				}
			}// end for
		}// end if
		if (-1 != currentSlideIndex) {
			updateCanvasDrawing(your_drawing);
		} else {
			Crouton.makeText(this, getString(R.string.dialog_alert_drawing_is_empty),
					Style.ALERT)
					.setConfiguration(
							new Configuration.Builder().setInAnimation(R.anim.notification_fade_in).setOutAnimation(R.anim.notification_fade_out).setDuration(700).build()).show();
			Log.w(TAG, "there are no canvas drawing object here: "
					+ your_drawing);
		}
	}

	/**
	 * Drops the current bitmap and clears the view without reloading any image.
	 */
	@Override
	public void reloadActivity() {
		this.drawView.recycleBitmap();
		this.drawView.clearDraw(false);
	}

	/**
	 * Nulling drawView here is what lets an image-load callback that arrives after destruction
	 * return early.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.drawingTempImageView != null
				&& this.drawingTempImageView.getDrawable() != null) {
			this.drawingTempImageView.getDrawable().setCallback(null);
			this.drawingTempImageView.setImageDrawable(null);
		}
		this.drawingTempImageView = null;
		if (this.drawView != null) {
			this.drawView.recycleBitmap();
			this.drawView = null;
		}
	}

	/**
	 * Finishes without setting a result, so unless the preview button already set one, the caller
	 * receives RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public Handler.Callback getBeforeOpenToolBoxCallback() {
		return null;
	}

	@Override
	public Handler.Callback getBeforeCloseToolBoxCallback() {
		return null;
	}

	@Override
	public View.OnClickListener getToolCircleItemClickListener() {
		// Reads the part of the view's tag after the first "_"; for example, a tag a_slide gives
		// "slide". A tag without "_", or a null tag, throws inside the try block and is only
		// logged.
		return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
				// Taps are ignored while the toolbox switch button is disabled.
				if (toolboxButton.isEnabled()) {
					try {
						restoreToolboxCycle();

						String targetFrameName = ((String) v.getTag())
								.split("_")[1];
						// course detail
						if ("slide".equals(targetFrameName)) {
							toolboxMode = TOOLBOX_MODE.SLIDE;
							((ImageButton) findViewById(R.id.button_toolbox_simple_toggle))
									.setImageDrawable(getResources()
											.getDrawable(R.drawable.wb_icon_normal));
							((ImageButton) v)
									.setImageDrawable(getResources()
											.getDrawable(
													R.drawable.file_icon_click));
							contentFragment = new MaterialListFragment();
						} else if ("simple".equals(targetFrameName)) {
							toolboxMode = TOOLBOX_MODE.WB;
							((ImageButton) v).setImageDrawable(getResources()
									.getDrawable(R.drawable.wb_icon_click));
							// The fragment is handed this screen's drawing list directly.
							contentFragment = new DrawingListFragment();
							((DrawingListFragment) contentFragment)
									.setDrawingList(drawingList);
						} else {
							// Any other suffix creates no new fragment; contentFragment keeps
							// whatever value it already had.
							toolboxMode = TOOLBOX_MODE.IGNORE;
						}

						// The fragment goes into the tool frame and onto the back stack;
						// commitAllowingStateLoss lets the commit go ahead even after the state
						// has been saved.
						if (contentFragment != null) {
							toolboxParentLayout.setVisibility(View.VISIBLE);
							FragmentTransaction ft = getSupportFragmentManager()
									.beginTransaction();
							ft.replace(toolboxParentLayout.getId(),
									contentFragment, "Content Fragment");
							ft.addToBackStack(null);
							ft.commitAllowingStateLoss();
						}

					} catch (Exception ex) {
						Log.e(TAG, "open new fragment error: " + ex.getMessage());
					}
				}
			}
		};
	}

	@Override
	public View.OnClickListener getDrawingCircleItemClickListener() {
		return null;
	}

	@Override
	public void openDrawingBox(final Handler.Callback your_callback) {
		// do nothing, for this is simple-canvas-student
	}

	@Override
	public void closeDrawingBox(final Handler.Callback your_callback) {
		// do nothing, for this is simple-canvas-student
	}

	/**
	 * Fades the button in only when it changes from hidden to visible, so repeated show calls
	 * don't replay the animation.
	 */
	private void togglePreviewButton(boolean to_show) {
		if (this.slidePreviewImageButton != null) {
			if (to_show) {
				if (this.slidePreviewImageButton.getVisibility() != View.VISIBLE) {
					this.slidePreviewImageButton.setVisibility(View.VISIBLE);
					this.slidePreviewImageButton
							.startAnimation(this.previewButtonAnimFadeIn);
				}
			} else {
				this.slidePreviewImageButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Showing only starts the fade-in on the loading overlay; hiding stops that animation and sets
	 * the overlay to GONE.
	 */
	private void toggleLoadingShown(boolean to_show) {
		View drawingLoadingView = findViewById(R.id.parentlayout_drawing_loading);
		if (to_show) {
			drawingLoadingView.startAnimation(this.drawingLoadingAniFadeIn);
		} else {
			drawingLoadingView.clearAnimation();
			drawingLoadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * helper . scroll canvas to the given position
	 */
	public void toScrollCanvas(final int scroll_x, final int scroll_y) {
		// A negative coordinate on either axis skips the scroll entirely.
		if (scroll_x >= 0 && scroll_y >= 0) {
			// X , Y
			this.parentScrollView.scrollTo(scroll_x, scroll_y);
		}
	}

	/**
	 * Makes the given drawing current. currentDrawingIndex is reset to -1 so that goNextDrawing
	 * moves it to 0, the slide's first image. The previous dot goes back to black and disabled,
	 * the preview button hides until the load finishes, and the new slide's dot, if found by tag,
	 * turns white and becomes the new pastIndicator.
	 */
	public void updateCanvasDrawing(CanvasDrawing your_drawing) {
		this.selectedDrawing = your_drawing;

		this.currentDrawingIndex = -1;
		if (StringUtils.isNotEmpty(this.pastIndicator)) {
			TextView pastView = (TextView) this.parentLayout
					.findViewWithTag(this.pastIndicator);
			if (pastView != null) {
				pastView.setTextColor(Color.BLACK);
				pastView.setEnabled(false);
			}
		}
		this.togglePreviewButton(false);

		if (this.selectedDrawing != null) {
			this.goNextDrawing();
			this.changeSlidePreview();
			TextView targetView = (TextView) this.parentLayout
					.findViewWithTag(this.selectedDrawing.getRelatedPageNo());
			if (targetView != null) {
				targetView.setTextColor(Color.WHITE);
				targetView.setEnabled(true);
				this.pastIndicator = targetView.getTag().toString();
			}
			this.pageButtonsAni.start();
		} else {
			Crouton.makeText(this, getString(R.string.dialog_alert_drawing_is_empty),
					Style.ALERT)
					.setConfiguration(
							new Configuration.Builder().setInAnimation(R.anim.notification_fade_in).setOutAnimation(R.anim.notification_fade_out).setDuration(700).build()).show();
		}
	}

	/**
	 * Closes the toolbox and resets both toolbox icons in its callback, then clears the draw view
	 * and the previous load target before starting a new load. The caller must keep
	 * currentDrawingIndex within selectedDrawing's image list, because the URL is read at that
	 * index without a bounds check. Only a non-empty URL starts a load.
	 */
	private void changeDrawing() {
		// close toolbox when goo next
		this.closeToolBox(this.getBeforeCloseToolBoxCallback(),
				new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						((ImageButton) findViewById(R.id.button_toolbox_slide_toggle))
								.setImageDrawable(getResources().getDrawable(
										R.drawable.file_icon_normal));

						((ImageButton) findViewById(R.id.button_toolbox_simple_toggle))
								.setImageDrawable(getResources().getDrawable(
										R.drawable.wb_icon_normal));
						return true;
					}
				});

		if (this.selectedDrawing != null) {
			this.drawView.clearDraw(false);
			if (this.drawingTempImageView != null
					&& this.drawingTempImageView.getDrawable() != null) {
				this.drawingTempImageView.getDrawable().setCallback(null);
				this.drawingTempImageView.setImageDrawable(null);
			}
			this.drawingTempImageView = null;
			this.drawView.recycleBitmap();

			this.toggleLoadingShown(true);
			// The paging text is updated before the URL is read, so it already shows the new
			// position while the image loads.
			this.updateDrawingPagingInfo();

			this.currentDrawingUrl = this.selectedDrawing.getDrawingList().get(
					this.currentDrawingIndex);
			if (StringUtils.isNotEmpty(this.currentDrawingUrl)) {
				this.drawingTempImageView = new ImageView(this);
				MyUrlImageViewHelper.setUrlDrawable(getMyApplication()
						.getSelectedClassroom().getClassroomId(),
						this.drawingTempImageView, this.currentDrawingUrl,
						new ImageUtil.UrlImageViewCallback() {
							// When the bitmap is null, the notice is shown and the rest still
							// runs: the loading overlay hides, the null bitmap is passed to the
							// view, and both page buttons are enabled again.
							@Override
							public void onLoaded(ImageView imageView,
									Bitmap loadedBitmap, String url,
									boolean loadedFromCache) {
								// the screen was closed while the drawing loaded
								if (null == drawView) {
									return;
								}
								// notify when the drawing could not be loaded
								if (null == loadedBitmap) {
									showScreenNotification(
											R.string.textview_cannot_find_drawing,
											Style.ALERT, 1000);
								}
								toggleLoadingShown(false);
								drawView.overwriteBitmap(loadedBitmap);
								// Each newly loaded image starts at the top-left of the canvas.
								toScrollCanvas(0, 0);
								togglePreviewButton(true);
								pageDownButton.setEnabled(true);
								pageUpButton.setEnabled(true);

								// remove and null this temp fast-changed
								// imageview
								if (drawingTempImageView != null
										&& drawingTempImageView.getDrawable() != null) {
									drawingTempImageView.getDrawable()
											.setCallback(null);
									drawingTempImageView
											.setImageDrawable(null);
								}
								drawingTempImageView = null;
							}
						}, false, ImageUtil.CACHE_TYPE.URL_CACHE);
			}
		}
	}

	/**
	 * Loads the slide thumbnail into the preview button with no callback; a missing drawing or an
	 * empty thumbnail URL leaves the button's image unchanged.
	 */
	private void changeSlidePreview() {
		if (this.selectedDrawing != null
				&& StringUtils.isNotEmpty(this.selectedDrawing
						.getSlideThumbUrl())) {
			MyUrlImageViewHelper
					.setUrlDrawable(getMyApplication().getSelectedClassroom()
							.getClassroomId(), this.slidePreviewImageButton,
							this.selectedDrawing.getSlideThumbUrl(), null,
							false, ImageUtil.CACHE_TYPE.URL_CACHE);
		}
	}

	/**
	 * Moves to the next image of the selected slide; selectedDrawing must be non-null. For
	 * example, with 3 images at index 2, the index becomes 3, is clamped back to 2, a toast
	 * appears and the buttons are enabled again without a reload. An empty or null image list
	 * shows an alert, and the index stays advanced.
	 */
	public void goNextDrawing() {
		this.currentDrawingIndex++;
		if (this.selectedDrawing.getDrawingList() != null
				&& this.selectedDrawing.getDrawingList().size() > 0) {
			if (this.currentDrawingIndex >= this.selectedDrawing
					.getDrawingList().size()) {
				this.currentDrawingIndex = this.selectedDrawing
						.getDrawingList().size() - 1;
				Toast.makeText(
						this,
						getResources().getString(
								R.string.textview_last_canvas_already),
						Toast.LENGTH_SHORT).show();
				this.pageDownButton.setEnabled(true);
				this.pageUpButton.setEnabled(true);
			} else {
				this.changeDrawing();
			}
		} else {
			Crouton.makeText(this, getString(R.string.dialog_alert_drawing_is_empty),
					Style.ALERT)
					.setConfiguration(
							new Configuration.Builder().setInAnimation(R.anim.notification_fade_in).setOutAnimation(R.anim.notification_fade_out).setDuration(700).build()).show();
		}
	}

	/**
	 * Moves back one image. For example, index 0 becomes -1, is clamped to 0, a toast appears and
	 * the buttons are enabled again; any other index reloads through changeDrawing.
	 */
	public void goPreviousDrawing() {
		this.currentDrawingIndex--;
		if (this.currentDrawingIndex < 0) {
			this.currentDrawingIndex = 0;
			Toast.makeText(
					this,
					getResources().getString(
							R.string.textview_first_canvas_already),
					Toast.LENGTH_SHORT).show();
			this.pageDownButton.setEnabled(true);
			this.pageUpButton.setEnabled(true);
		} else {
			this.changeDrawing();
		}
	}

	/**
	 * Moves to the next slide in drawingList, clamping at the last slide with a toast. A
	 * successful move goes through updateCanvasDrawing, which restarts at that slide's first
	 * image.
	 */
	public void goNextSlideDrawing() {
		this.currentSlideIndex++;
		if (this.drawingList != null && this.drawingList.size() > 0) {
			if (this.currentSlideIndex >= this.drawingList.size()) {
				this.currentSlideIndex = this.drawingList.size() - 1;
				Toast.makeText(
						this,
						getResources().getString(
								R.string.textview_last_slide_already),
						Toast.LENGTH_SHORT).show();
			} else {
				this.updateCanvasDrawing(this.drawingList
						.get(this.currentSlideIndex));
			}
		} else {
			Crouton.makeText(this, getString(R.string.dialog_alert_drawing_is_empty),
					Style.ALERT)
					.setConfiguration(
							new Configuration.Builder().setInAnimation(R.anim.notification_fade_in).setOutAnimation(R.anim.notification_fade_out).setDuration(700).build()).show();
		}
	}

	/**
	 * Moves back one slide, clamping at 0 with a toast. There is no null check on drawingList
	 * before the list is read.
	 */
	public void goPreviousSlideDrawing() {
		this.currentSlideIndex--;
		if (this.currentSlideIndex < 0) {
			this.currentSlideIndex = 0;
			Toast.makeText(
					this,
					getResources().getString(
							R.string.textview_first_slide_already),
					Toast.LENGTH_SHORT).show();
		} else {
			this.updateCanvasDrawing(this.drawingList
					.get(this.currentSlideIndex));
		}
	}

	/**
	 * Shows a 1-based position. For example, index 0 of 3 images reads "1 / 3".
	 */
	private void updateDrawingPagingInfo() {
		this.drawingPagingTextView.setText((this.currentDrawingIndex + 1)
				+ " / " + this.selectedDrawing.getDrawingList().size());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// On every resume, the process is killed and the launcher app is opened when either check
		// fails. The first check compares the text after "=" on the first line of server.txt with
		// the API prefix. The second compares the configured user email with each account of this
		// type.
		if(ServiceContext.API_URL_PREFIX!=null){
			// Only the first line of the file is read, and the reader is closed in finally even if
			// reading fails.
			try {
				File filePath=new File(Environment.getExternalStorageDirectory()+"/server.txt");

				if(filePath.exists()){
					String [] token;
					String readFirstLine;

					BufferedReader docFile = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory()
							+"/server.txt"));
					try {
						readFirstLine=docFile.readLine();
					} finally {
						docFile.close();
					}
					// An empty file or a first line without "=" is left alone.
					token= readFirstLine == null ? new String[0] : readFirstLine.split("=");
					Log.v("@@SimpleCanvasStudent",ServiceContext.getAPI_URL_PREFIX());
					// token[1] is the text between the first and second "=". For example,
					// "k=abc=d" splits into k, abc and d, so "abc" is compared. A mismatch
					// relaunches the package and kills the process.
					if(token.length < 2 || ServiceContext.getAPI_URL_PREFIX().equals(token[1])){
						Log.v("$$SimpleCanvasStudent","$$SimpleCanvasStudent");

					}else{
						Log.v("&&SimpleCanvasStudent","&&SimpleCanvasStudent");
						// openApp returns false when the package has no launch intent, but the
						// process is killed either way.
						this.openApp(this, "com.zalvibex.classroom");
						android.os.Process.killProcess(android.os.Process.myPid());
						Log.v("**SimpleCanvasStudent","**SimpleCanvasStudent");
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}



			Account[] accounts = AccountManager.get(this).getAccountsByType("com.zalvibex.lms.sync");

			// An empty configured email skips this check, and the loop below only logs the
			// accounts.
			if (!(MainApplication.UserEmail.equals("")) && accounts.length == 0) {
				this.openApp(this, "com.zalvibex.classroom");
				android.os.Process.killProcess(android.os.Process.myPid());
			}

        for (Account account : accounts) {

            Log.i("--Get Account Example--", account.name);
            Log.i("--Get Account Example--", account.type);

            if(MainApplication.UserEmail.equals("")) {
                Log.v("star1SimpleCanvasStuden", "star1SimpleCanvasStuden");
            }else {
                // Each pass through the loop compares the email with the next account, ignoring
                // case, until one matches; when none does, the app is relaunched.
                if (!(MainApplication.UserEmail.toLowerCase()).equals(account.name.toLowerCase())) {
                    if (account != accounts[accounts.length - 1]) continue; // a later account may be the user's
                    Log.v("star2SimpleCanvasStuden", MainApplication.UserEmail);
                    this.openApp(this, "com.zalvibex.classroom");
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                else break; // the user's account is on the device
            }
        }

	}
	}

	/**
	 * Starts the launcher activity of the named package. It returns false, starting nothing, when
	 * the package manager gives no launch intent. setFlags replaces any flags on the intent with
	 * FLAG_ACTIVITY_SINGLE_TOP alone.
	 */
	public static boolean openApp(Context context, String packageName) {

		PackageManager manager = context.getPackageManager();

		Intent i = manager.getLaunchIntentForPackage(packageName);

		if (i == null) {
			return false;
		}

		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(i);

		return true;

	}

}
