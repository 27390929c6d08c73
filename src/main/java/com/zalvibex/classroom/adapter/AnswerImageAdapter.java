/*
 * Binds each reply to a grid cell that shows the replier's name, an optional time taken, and a
 * thumbnail fetched by URL. getView builds the thumbnail URL from the reply's first answer content
 * and starts the load through MyUrlImageViewHelper. It also attaches a long-click listener. The
 * load callback goes to setLoadingTag, which records the result per position in
 * loadTagSparseArray. That shared state drives the long-click: a failed thumbnail can be reloaded,
 * one still loading shows a notice, and a loaded one has its long-click removed.
 */
package com.zalvibex.classroom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.classroom.handler.MyUrlImageViewHelper;
import com.zalvibex.classroom.model.ReplyContent;
import com.zalvibex.classroom.service.CourseService;
import com.zalvibex.util.ImageUtil;
import com.zalvibex.util.StringUtils;
import com.zalvibex.util.ViewHolder;

import java.util.List;

public class AnswerImageAdapter extends BaseAdapter {
    private static final String TAG = AnswerImageAdapter.class.getSimpleName();
    private Context myContext;
    private List<ReplyContent> replyContentList;

    /**
     * Load state is kept per adapter position, not per view, so it survives view recycling.
     * Entries are only added or overwritten, never removed, so a position keeps its state for the
     * adapter's lifetime.
     */
    private final SparseArray<LoadTag> loadTagSparseArray = new SparseArray<LoadTag>();

    public enum LoadTag {
        Loading, Load_Success, Load_error
    }

    public AnswerImageAdapter(Context context, List<ReplyContent> reply_content_list) {
        this.myContext = context;
        this.replyContentList = reply_content_list;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows instead of throwing.
        return replyContentList != null ? replyContentList.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Row ids are just positions, so they change if the list is reordered.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        if (view == null)
            view = LayoutInflater.from(myContext).inflate(R.layout.gridtview_activity_item, parent, false);

        // initial view
        TextView instanceTextView = (TextView) ViewHolder.get(view, R.id.textview_activity_answer_instance_name);
        final ImageView previewImageView = (ImageView) ViewHolder.get(view, R.id.imageview_activity_answer_image);
        final ReplyContent replyContent = replyContentList.get(position);
        try {
            if (replyContent != null) {
                // Only the first element of the answer content is used. For an empty collection,
                // toArray fills the one-slot array it is given, so the value is null rather than
                // an exception.
                final String answerContent = (replyContent.getAnswerContent().toArray(new String[1]))[0];
                // The name is trimmed before the optional time is appended after two spaces; with
                // a time of "2m" the row reads the trimmed name, two spaces, then "2m".
                String display = (replyContent.getUserFullName()).trim();

                if (StringUtils.isNotEmpty(replyContent.getAnswerConsumedTimeDisplay()))
                    display += "  " + replyContent.getAnswerConsumedTimeDisplay();

                instanceTextView.setText(display);

                // The query sends the answer content as hex_id and asks for the THUMB size.
                String urlPostfix = "?hex_id=" + answerContent + "&size=" + CourseService.IMAGE_SIZE.THUMB.toString();
                String imageUrl;
                // On the master server the download URL is used as is; otherwise it first goes
                // through ServiceContext.getCacheboxAPI, and the query is appended to the result.
                if (ServiceContext.isMasterServer())
                    imageUrl = ServiceContext.URL_COURSE_IMAGE_DOWNLOAD + urlPostfix;
                else
                    imageUrl = ServiceContext.getCacheboxAPI(ServiceContext.URL_COURSE_IMAGE_DOWNLOAD) + urlPostfix;

                //原URL
                final String url = imageUrl;

                // Only a position seen for the first time is marked Loading. A revisited position
                // keeps its recorded Load_error or Load_Success, although the load below runs
                // again and its callback rewrites the state.
                LoadTag loadTag = loadTagSparseArray.get(position);
                if (loadTag == null) {
                    loadTagSparseArray.put(position, LoadTag.Loading);
                }
                // The listener reads the state at long-click time, not at bind time. getView has
                // already stored a state for this position and nothing removes it, so the switch
                // always finds a value.
                previewImageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        //当前节点没有加载过Bitmap，点击后，加载Bitmap
                        switch (loadTagSparseArray.get(position)) {
                            // After a failure the state is set back to Loading before the retry. A
                            // second long-click during the retry then shows the loading notice
                            // instead of starting another load.
                            case Load_error:
                                loadTagSparseArray.put(position, LoadTag.Loading);
                                MyUrlImageViewHelper.setUrlDrawable(previewImageView, url,
                                        new ImageUtil.UrlImageViewCallback() {
                                    @Override
                                    public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url,
                                                         boolean loadedFromCache) {
                                        setLoadingTag(previewImageView, loadedBitmap, position);
                                    }
                                }, false, ImageUtil.CACHE_TYPE.ANSWER_CACHE);
                                Toast.makeText(myContext, myContext.getString(R.string.reload), Toast.LENGTH_SHORT)
                                        .show();
                                break;
                            case Loading:
                                Toast.makeText(myContext, myContext.getString(R.string.loading), Toast.LENGTH_SHORT)
                                        .show();
                                break;
                            default:
                                break;
                        }
                        // Returning false leaves the long-click unconsumed, so other handlers can
                        // still receive it.
                        return false;
                    }
                });


                // The thumbnail load starts on every bind, whatever state is recorded. Its
                // callback records success or failure for this position.
                MyUrlImageViewHelper.setUrlDrawable(previewImageView, imageUrl, new ImageUtil.UrlImageViewCallback() {
                    @Override
                    public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                        setLoadingTag(previewImageView, loadedBitmap, position);
                    }
                }, false, ImageUtil.CACHE_TYPE.ANSWER_CACHE);

            }
        } catch (Exception e) {
            Log.e(TAG, "decode base64 error: " + e.getMessage());
        }
        return view;
    }

    /**
     * A null bitmap counts as failure: the view stays long-clickable, so the listener set in
     * getView can retry. A bitmap counts as success: the listener is removed and long-click is
     * disabled, so no reload can start.
     */
    private void setLoadingTag(ImageView imageView, Bitmap loadedBitmap, int position) {
        if (loadedBitmap == null) {
            imageView.setLongClickable(true);
            loadTagSparseArray.put(position, LoadTag.Load_error);          //设置加载错误标志
        } else {
            imageView.setOnLongClickListener(null);
            imageView.setLongClickable(false);
            loadTagSparseArray.put(position, LoadTag.Load_Success);        //设置加载成功标志
        }
    }

}
