/*
 * Loads the selected slide's image into the canvas activity's slide view, with a sideways
 * slide-out and slide-in animation. performAction compares the selected index with the last one to
 * pick a direction. It then posts the slide's URL and page type as a message to this handler, and
 * handleMessage passes them on to loadImageData. loadImageData either starts a cached asynchronous
 * download or, for an empty URL, clears the view and sets up the page's controls. The direction
 * flag is shared between performAction and the load callback, and the activity is fetched through
 * activityContext.get() at each step.
 */
package com.zalvibex.classroom.handler;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.activity.AbsCanvasActivity;
import com.zalvibex.classroom.activity.AbsCustomActivity;
import com.zalvibex.classroom.activity.CanvasActivity;
import com.zalvibex.classroom.model.MaterialSlide;
import com.zalvibex.classroom.ui.matrix.MatrixContext;
import com.zalvibex.classroom.ui.matrix.MatrixContextForSlide;
import com.zalvibex.classroom.ui.widget.SlideImageView;
import com.zalvibex.classroom.ui.widget.SlideImageViewStudent;
import com.zalvibex.util.ImageUtil;
import com.zalvibex.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class SlideImageUpdateHandler extends AbsUpdateHandler{
	/**
	 * Held weakly, so the list must still be referenced elsewhere when performAction runs;
	 * updateSlideList must set it before the first call.
	 */
	protected WeakReference<List<MaterialSlide>> slideList;
	/**
	 * Index of the previously shown slide; because it starts at 0, the first selection above 0
	 * counts as moving forward.
	 */
	protected int lastIndex = 0;
	/**
	 * Direction of the last change: true plays the previous-slide animations and false the
	 * next-slide ones; an unchanged index keeps the old value.
	 */
	protected boolean isPrevious = true;
	/**
	 * True when the logged-in user is a teacher or the application is in study mode; it is set
	 * once in the constructor.
	 */
	protected boolean needAnimation = false;
	/**
	 * The prev animations move content rightwards (in from the left, out to the right), and the
	 * next animations move it leftwards.
	 */
	protected Animation prevInAnimation;
	protected Animation prevOutAnimation;
	protected Animation nextInAnimation;
	protected Animation nextOutAnimation;
	/**
	 * Shared by both out-animations; calls clearImageBitmap() on the view type that matches study mode, since
	 * the two modes use different view classes.
	 */
	private Animation.AnimationListener outAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}
        
        @Override
        public void onAnimationRepeat(Animation animation) { }
        
        @Override
        public void onAnimationEnd(Animation animation) {
            // Study mode is read when the animation ends, so the cast follows the mode in effect
            // at that moment.
            if(activityContext.get().getMyApplication().IS_STUDY_MODE) {
                ((SlideImageViewStudent)((AbsCanvasActivity)activityContext.get()).getSlideImageView()).clearImageBitmap();
            } else {
                ((SlideImageView)((AbsCanvasActivity)activityContext.get()).getSlideImageView()).clearImageBitmap();
            }
        }
    };

	public SlideImageUpdateHandler(AbsCustomActivity activity_context) {
		super(activity_context);
		this.prevInAnimation = AnimationUtils.makeInAnimation(activityContext.get(), true);
		this.nextInAnimation = AnimationUtils.makeInAnimation(activityContext.get(), false);
		this.prevOutAnimation = AnimationUtils.makeOutAnimation(activityContext.get(), true);
		this.nextOutAnimation = AnimationUtils.makeOutAnimation(activityContext.get(), false);
		// Only the two out-animations get the listener, so the old bitmap is cleared once it has
		// slid out of view.
		prevOutAnimation.setAnimationListener(outAnimationListener);
		nextOutAnimation.setAnimationListener(outAnimationListener);
		if(AppContext.USER_ROLE.TEACHER == activityContext.get().getMyApplication().getLoginUser().getUserRole() || activityContext.get().getMyApplication().IS_STUDY_MODE){
			this.needAnimation = true;
		}
	}
	
	/**
	 * Stores only a weak reference; the caller keeps ownership of the list and must keep it alive
	 * while slides are shown.
	 */
	public void updateSlideList(List<MaterialSlide> slide_list){
		this.slideList = new WeakReference<List<MaterialSlide>>(slide_list);
	}

	@Override
	public void performAction() {
		int selectedIndex = ((AbsCanvasActivity)activityContext.get()).getSelectedSlideIndex();
		// Example: with lastIndex 2, selecting 5 sets isPrevious to false (next animations),
		// selecting 1 sets it to true, and selecting 2 leaves it as it was.
		if (selectedIndex > lastIndex) {
			isPrevious = false;
		} else if (selectedIndex < lastIndex) { 
			isPrevious = true;
		}
		lastIndex = selectedIndex;
		// The URL, index and type travel in the message Bundle, and handleMessage reads the URL
		// and type back under the same keys.
		Message sendMsg = new Message();
        Bundle bundleData = new Bundle();
        // selectedIndex must be a valid position in the list, or get() throws.
        bundleData.putString("fileDownloadUrl", this.slideList.get().get(selectedIndex).getPageUrl());
        bundleData.putInt("pageIndex", selectedIndex);
        bundleData.putString("pageType", this.slideList.get().get(selectedIndex).getPageType());
        sendMsg.setData(bundleData);
        sendMessage(sendMsg);
	}

	@Override
	public void handleMessage(Message msg) {
	    loadImageData(msg.getData().getString("fileDownloadUrl"), msg.getData().getString("pageType"));
	}
	
	private void loadImageData(String image_url, String page_type){
	    // Resets the MatrixContext kept under MatrixContextForSlide's name before another page is
	    // shown.
	    MatrixContext.getInstance(MatrixContextForSlide.class.getName()).resetMatrixContext();
	    CanvasActivity ca = (CanvasActivity)activityContext.get();
        // Hides the enter-activity confirmation first; only the empty-URL branch for an activity
        // page may show it again.
        ca.toggleConfirmEnterActivity(false);
        if (StringUtils.isNotEmpty(image_url)) {
        	ca.showLoading();
			// The out-animation starts before the download, so the old image slides away while the
			// loading indicator is up.
			if (isPrevious) {
				ca.getSlideImageView().startAnimation(prevOutAnimation);
			} else {
				ca.getSlideImageView().startAnimation(nextOutAnimation);
			}
			// Loads the URL into the slide view through the URL cache, keyed by the selected
			// classroom's id; the callback below runs when loading finishes.
			MyUrlImageViewHelper.setUrlDrawable(ca.getMyApplication().getSelectedClassroom().getClassroomId(), ca.getSlideImageView(), image_url, 
                    new ImageUtil.UrlImageViewCallback() {
                @Override
                public void onLoaded(ImageView image_view, Bitmap bitmap,
                        String imageUrl, boolean result) {
                    // Re-reads the currently selected slide, which may differ from the one
                    // requested; if it is an activity page, nothing is shown and loading is not
                    // hidden here.
                    if(((AbsCanvasActivity)activityContext.get()).getSelectedSlide() != null && "activity".equals(((AbsCanvasActivity)activityContext.get()).getSelectedSlide().getPageType())) {

					} else {
					    ((SlideImageView)((CanvasActivity)activityContext.get()).getSlideImageView()).updateImageBitmap();
					    ((AbsCanvasActivity)activityContext.get()).hideLoading();
					    // Uses isPrevious as it is when the callback runs, which a later
					    // performAction may already have changed.
					    if (isPrevious) {
					        ((AbsCanvasActivity)activityContext.get()).getSlideImageView().startAnimation(prevInAnimation);
					    } else {
					        ((AbsCanvasActivity)activityContext.get()).getSlideImageView().startAnimation(nextInAnimation);
					    }
					    ((SlideImageView)image_view).finalCutting();
					}
                }
            }, true, ImageUtil.CACHE_TYPE.URL_CACHE);
	    } else {
	    	((AbsCanvasActivity)activityContext.get()).hideLoading();
			((SlideImageView)((CanvasActivity)activityContext.get()).getSlideImageView()).clearImageAndPrepareEmptyBitmap();
	    	((AbsCanvasActivity)activityContext.get()).toggleToolboxMode(false);
	    	((AbsCanvasActivity)activityContext.get()).toggleCanvasMode(false);
	    	// On an empty-URL page, toolbox and canvas modes were just turned off, and only
	    	// teachers get page flipping re-enabled.
	    	if(AppContext.USER_ROLE.TEACHER == activityContext.get().getMyApplication().getLoginUser().getUserRole()){
	    		((SlideImageView)((CanvasActivity)activityContext.get()).getSlideImageView()).setEnableFlipping(true);
	    	}
	        // An empty URL with page type "activity" shows the enter-activity confirmation, and
	        // only to teachers.
	        if ("activity".equals(page_type)) {
	        	if(AppContext.USER_ROLE.TEACHER == activityContext.get().getMyApplication().getLoginUser().getUserRole()) {
	        		((CanvasActivity)activityContext.get()).toggleConfirmEnterActivity(true);
	        	}
	        	
	        }
	    }
	    ((AbsCanvasActivity)activityContext.get()).updateSlidePagingInfo();
	}
}
