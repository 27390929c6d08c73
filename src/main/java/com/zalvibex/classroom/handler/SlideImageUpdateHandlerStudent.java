/*
 * A student variant of the slide loader that keeps the parent's direction tracking, animations and
 * message posting and replaces only how the message is handled. The flow matches the parent's, but
 * it uses the student view class and always shows the downloaded image. It also calls
 * afterChangeSlidePage once the image is in place, or when an empty-URL activity page is reached.
 */
package com.zalvibex.classroom.handler;

import android.graphics.Bitmap;
import android.os.Message;
import android.widget.ImageView;

import com.zalvibex.classroom.activity.AbsCanvasActivity;
import com.zalvibex.classroom.activity.AbsCustomActivity;
import com.zalvibex.classroom.activity.CanvasActivityStudent;
import com.zalvibex.classroom.ui.matrix.MatrixContext;
import com.zalvibex.classroom.ui.matrix.MatrixContextForSlide;
import com.zalvibex.classroom.ui.widget.SlideImageViewStudent;
import com.zalvibex.util.ImageUtil;
import com.zalvibex.util.StringUtils;

public class SlideImageUpdateHandlerStudent extends SlideImageUpdateHandler{
	public SlideImageUpdateHandlerStudent(AbsCustomActivity activity_context) {
		super(activity_context);
	}
	
	@Override
	public void handleMessage(Message msg) {
		final String imgUrl = msg.getData().getString("fileDownloadUrl");
		String pageType = msg.getData().getString("pageType");
		// As in the parent, it resets the slide MatrixContext and hides the confirmation before
		// either branch.
		MatrixContext.getInstance(MatrixContextForSlide.class.getName()).resetMatrixContext();
		((AbsCanvasActivity)activityContext.get()).toggleConfirmEnterActivity(false);
        if (StringUtils.isNotEmpty(imgUrl)) {
        	((AbsCanvasActivity)activityContext.get()).showLoading();
        	// The inherited performAction set isPrevious before this message was sent.
        	if (isPrevious) {
        		((AbsCanvasActivity)activityContext.get()).getSlideImageView().startAnimation(prevOutAnimation);
    		} else {
    			((AbsCanvasActivity)activityContext.get()).getSlideImageView().startAnimation(nextOutAnimation);
    		}
        	MyUrlImageViewHelper.setUrlDrawable(activityContext.get().getMyApplication().getSelectedClassroom().getClassroomId(), ((AbsCanvasActivity)activityContext.get()).getSlideImageView(), imgUrl, 
                    new ImageUtil.UrlImageViewCallback() {
                // Unlike the parent, this callback does not check the page type, so every finished
                // load replaces the image, hides loading, plays the in-animation and notifies the
                // activity.
                @Override
                public void onLoaded(ImageView image_view, Bitmap bitmap,
                        String imageUrl, boolean result) {
                    ((SlideImageViewStudent)((AbsCanvasActivity)activityContext.get()).getSlideImageView()).updateImageBitmap();
        			((AbsCanvasActivity)activityContext.get()).hideLoading();
        			if (isPrevious) {
                        ((AbsCanvasActivity)activityContext.get()).getSlideImageView().startAnimation(prevInAnimation);
                    } else {
                        ((AbsCanvasActivity)activityContext.get()).getSlideImageView().startAnimation(nextInAnimation);
                    }
        			((CanvasActivityStudent)activityContext.get()).afterChangeSlidePage();

                }
        	}, true, ImageUtil.CACHE_TYPE.URL_CACHE);
    	} else {
    	    ((AbsCanvasActivity)activityContext.get()).hideLoading();
    	    ((SlideImageViewStudent)((CanvasActivityStudent)activityContext.get()).getSlideImageView()).clearImageAndPrepareEmptyBitmap();
    	    // For an empty activity page the confirmation is shown with no role check, and the
    	    // toolbox and canvas modes are left unchanged.
    	    if ("activity".equals(pageType)) {
    		    ((AbsCanvasActivity)activityContext.get()).toggleConfirmEnterActivity(true);
    			((CanvasActivityStudent)activityContext.get()).afterChangeSlidePage();
    		}
    	}
        ((CanvasActivityStudent)activityContext.get()).updateSlidePagingInfo();
	}
}
