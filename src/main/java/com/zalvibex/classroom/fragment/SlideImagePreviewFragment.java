/*
 * One page of a slide preview pager. newInstance puts the page number and image URL in the
 * arguments, and onCreateView reads them back, inflates the page and tags its image view.
 * onActivityCreated then loads the image from the URL through a cached helper, falling back to a
 * default cover. Tapping the image has the hosting canvas activity select that slide, change the
 * page and preview, and leave toolbox and canvas modes.
 */
package com.zalvibex.classroom.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalvibex.classroom.R;
import com.zalvibex.classroom.activity.AbsCanvasActivity;
import com.zalvibex.classroom.handler.MyUrlImageViewHelper;
import com.zalvibex.util.ImageUtil;
import com.zalvibex.util.StringUtils;

/**
 * Fragment to show a slide image preview
 */
public class SlideImagePreviewFragment extends AbsCustomFragment {

    protected int pageNo;

    protected String imageUrl;

    private ImageView previewImageView;

    /**
     * Page number and image URL go in the arguments, so they are restored if the system recreates
     * the fragment.
     */
    public static final SlideImagePreviewFragment newInstance(int page_no, String image_url) {
        SlideImagePreviewFragment imageViewFragment = new SlideImagePreviewFragment();

        Bundle args = new Bundle();
        args.putString("image_url", image_url);
        args.putInt("page_no", page_no);
        imageViewFragment.setArguments(args);

        return imageViewFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageUrl = getArguments().getString("image_url");
        pageNo = getArguments().getInt("page_no");
        View view = inflater.inflate(R.layout.fragment_viewpager_slides_preview, container, false);
        previewImageView = (ImageView) view.findViewById(R.id.imageview_preview);
        // Gives each page's image view its own tag; page 3, for example, gets "previewImage3".
        previewImageView.setTag("previewImage" + pageNo);
        // The slide index is set before the page and preview are changed. Here the activity is
        // cast without the type check that onActivityCreated makes.
        previewImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AbsCanvasActivity)getActivity()).setSelectedSlideIndex(pageNo);
                ((AbsCanvasActivity)getActivity()).changeSlidePage(true);
                ((AbsCanvasActivity)getActivity()).changePreviewSlide();
                ((AbsCanvasActivity)getActivity()).toggleToolboxMode(false);
                ((AbsCanvasActivity)getActivity()).toggleCanvasMode(false);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The image is loaded only when the host is an AbsCanvasActivity; under any other host the
        // view keeps whatever the layout gives it.
        if (AbsCanvasActivity.class.isInstance(getActivity())) {
            if (StringUtils.isNotEmpty(imageUrl)) {
                // The classroom id goes to the helper along with the URL, and the image is kept in
                // the URL cache. When the callback gets no bitmap, the default cover is shown
                // instead.
                MyUrlImageViewHelper.setUrlDrawable(getMyApplication().getSelectedClassroom().getClassroomId(), previewImageView, imageUrl, new ImageUtil.UrlImageViewCallback() {
                    @Override
                    public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                        if (loadedBitmap == null) {
                            previewImageView.setImageResource(R.drawable.default_cover);
                        }
                    }
                }, false, ImageUtil.CACHE_TYPE.URL_CACHE);
            } else {
                // A null or empty URL skips loading and shows the default cover straight away.
                previewImageView.setImageResource(R.drawable.default_cover);
            }
        }
    }

    @Override
    public void notifyContentDataChanged() {

    }

}
