/*
 * Shows canvas drawings as animated rows. Each row has a slide thumbnail, the related slide page
 * number, and how many drawings belong to that slide. Thumbnails are fetched by URL through
 * MyUrlImageViewHelper, together with the material id given to the constructor.
 */
package com.zalvibex.classroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvibex.classroom.R;
import com.zalvibex.classroom.handler.MyUrlImageViewHelper;
import com.zalvibex.classroom.model.CanvasDrawing;
import com.zalvibex.util.ImageUtil;
import com.zalvibex.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class DrawingAdapter extends ArrayAdapter<List<CanvasDrawing>> {

    private Context context;
    private List<CanvasDrawing> drawingList = new ArrayList<CanvasDrawing>();
    private int viewId;
    /**
     * Passed unchanged to every thumbnail load.
     */
    private String selectedMaterialId;

    public DrawingAdapter(Context context, int view_id, List drawing_list, String material_id) {
        super(context, view_id, drawing_list);

        this.context = context;
        this.drawingList = drawing_list;
        this.viewId = view_id;
        this.selectedMaterialId = material_id;
    }

    @Override
    public long getItemId(int i) {
        // Row ids come from the drawing number.
        return Long.valueOf(drawingList.get(i).getDrawingNo());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null)
            view = LayoutInflater.from(context).inflate(viewId, parent, false);

        TextView rowSlidePageNo = (TextView) ViewHolder.get(view, R.id.textview_row_name);
        TextView rowPageCount = (TextView) ViewHolder.get(view, R.id.textview_row_meta);
        ImageView rowIcon = (ImageView) ViewHolder.get(view, R.id.imageview_row_img);

        CanvasDrawing currentDrawing = drawingList.get(position);

        // The static icon is set first, so a recycled row doesn't keep the previous row's
        // thumbnail unless the helper replaces it.
        rowIcon.setImageResource(R.drawable.folder_review_icon);
        // No load callback is passed, so success or failure is not tracked here, unlike the answer
        // thumbnails.
        MyUrlImageViewHelper.setUrlDrawable(selectedMaterialId, rowIcon, currentDrawing.getSlideThumbUrl(), null, true,
                ImageUtil.CACHE_TYPE.URL_CACHE);

        rowSlidePageNo.setTextSize(26);
        // The format string receives the related slide page number.
        rowSlidePageNo.setText(String.format(context.getResources().getString(
                R.string.textview_drawing_list_slide_no), currentDrawing.getRelatedPageNo()));

        rowPageCount.setTextSize(22);
        // The count is the size of the drawing's list, or 0 when that list is null.
        rowPageCount.setText(String.format(context.getResources().getString(R.string.textview_drawing_list_count),
                null != currentDrawing.getDrawingList() ? currentDrawing.getDrawingList().size() : 0));

        view.startAnimation(AnimationUtils.makeInChildBottomAnimation(context));

        return view;
    }
}
