/*
 * A fixed-size popup lets the user take a camera photo or pick an album image, preview it, draw
 * over it and send it. The constructor builds the whole view tree once through createPopupWindow.
 * The camera and album requests return their results to the host activity, not to this class; the
 * photo comes in through the public setPhotoUri and setPhotoBitmap, and updatePreviewImage(true)
 * shows it. drawingPhoto and closeDrawingCanvas switch drawing mode on and off, each calling zoom,
 * which shares the isZoomed flag with taps on the preview. getPhotoBitmap then lays the saved
 * strokes over the photo.
 */
package com.zalvibex.classroom.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ui.matrix.MatrixContextForPhoto;

import java.io.File;

import wei.mark.standout.StandOutWindow;

public class PhotoPreviewPopupWindow {

    private static final String TAG = PhotoPreviewPopupWindow.class.getSimpleName();

    /**
     * Static, yet assigned in every constructor call; zoom uses them as the enlarged preview size
     * and setPhotoBitmap uses them as the size limit for photos.
     */
    private static int WINDOW_HEIGHT;
    private static int WINDOW_WIDTH;

    public enum PHOTO_PICK_TYPE {
        CAMERA, PHOTO_ALBUM
    };

    private AbsDrawView             drawView;

    private ImageView               previewImageView;
    private ImageView               previewDrawImageView;
    private RelativeLayout          previewLayout;                                   // photo preview

    private Button                  closeCanvasButton;
    private Button                  clearButton, sendButton;
    private Button                  drawingButton;
    private ImageButton             rightCircleButton;
    private CanvasPaletteView       paletteView;

    /**
     * Serves as the "photo present" flag: zoom does nothing while it is null, updatePreviewImage
     * hides the send and drawing buttons, and dismiss resets it.
     */
    private Uri                     photoUri         = null;

    private Bitmap                  photoBitmap      = null;
    /**
     * Holds a copy of the strokes only while drawing mode is off; drawingPhoto hands it back to
     * drawView and then frees it.
     */
    private Bitmap                  drawBitmap       = null;

    private Activity                myActivity;
    private PopupWindow             myPopupWindow;
    private Handler                 drawViewHandler;

    /**
     * Captured by updatePreviewImage(true) and restored by zoom when it shrinks the preview; they
     * stay 0 until a photo has been shown with do_update set.
     */
    private int                     originPreviewWidth       = 0;
    private int                     originPreviewHeight      = 0;
    private int                     originPreviewMarginLeft  = 0;
    private int                     originPreviewMarginTop   = 0;
    /**
     * Flipped only inside zoom, and only when photoUri is non-null, so each drawingPhoto must be
     * matched by one closeDrawingCanvas to end unzoomed.
     */
    private boolean                 isZoomed                 = false;
    /**
     * Any value above 0 opens the floating countdown window whenever the camera or album is
     * launched.
     */
    private int                     countdownSec             = 0;


    /**
     * construct the Photo Preview Popup-Window.
     * 
     * @param activity_context
     * @param send_listener
     * @param countdown_sec
     */
    public PhotoPreviewPopupWindow(Activity activity_context, View.OnClickListener send_listener, int countdown_sec) {
        myActivity = activity_context;

        WINDOW_WIDTH = 1024;
        WINDOW_HEIGHT = 552;
        
        countdownSec = countdown_sec;

        // Must run before the listener is attached, because it is the step that looks up
        // sendButton.
        createPopupWindow();
        if (myPopupWindow != null && send_listener != null) {
            sendButton.setOnClickListener(send_listener);
        }

        // Created on the constructing thread's looper; drawingPhoto posts to it so overwriteBitmap
        // runs on a later pass of the message loop, after the drawing view is made visible.
        drawViewHandler = new Handler();
    }

    /**
     * Take photo via camera to prepare returning bitmap.
     */
    private void takePhotoByCamera() {
        // create Intent to take a picture and return control to the calling
        // application
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File output = null;
        try {
            // The temporary file is made only to get a unique name in the temp directory; it is
            // deleted at once so the camera app writes a new file at that path.
            output = createTemporaryFile("picture", ".jpg");
            output.delete();
        } catch (Exception e) {
            // On failure output stays null, the camera is not started and photoUri keeps its old
            // value.
            Log.e(TAG, "calling camera error: " + e.getMessage());
        }

        if (output != null) {
            // photoUri points at the expected camera output before any result arrives, unlike the
            // album path, which never sets it here.
            photoUri = Uri.fromFile(output);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri); // set the image
                                                                // file name
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Start the camera activity.
            myActivity.startActivityForResult(intent, AppContext.REQUEST_CODE_QUESTION_PICK_PHOTO_CAMERA);
            
            // force_position is true for the camera and false for the album; nothing else differs
            // between the two countdown requests.
            if (countdownSec > 0) {
                Bundle bundleData = new Bundle();
                bundleData.putBoolean("force_position", true);
                StandOutWindow.showWithData(myActivity, 
                        new Intent(myActivity, FloatCountdownWindow.class)
                        .putExtra("id", FloatCountdownWindow.WINDOW_ID)
                        .putExtra("bundle_key", bundleData)
                        .setAction("SEND_DATA"));
            }
        }

    }

    /** Pick photo via photo album. */
    private void pickPhotoFromAlbum() {

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        // setType clears the data URI given to the constructor, and the next line replaces
        // ACTION_PICK, so the request actually sent is ACTION_GET_CONTENT for any image type.
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        
        photoPickerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        myActivity.startActivityForResult(photoPickerIntent, AppContext.REQUEST_CODE_QUESTION_PICK_PHOTO_ALBUM);
        
        if (countdownSec > 0) {
            Bundle bundleData = new Bundle();
            bundleData.putBoolean("force_position", false);
            StandOutWindow.showWithData(myActivity, 
                    new Intent(myActivity, FloatCountdownWindow.class)
                    .putExtra("id", FloatCountdownWindow.WINDOW_ID)
                    .putExtra("bundle_key", bundleData)
                    .setAction("SEND_DATA"));
        }
    }

    /*
     * drawing photo
     */
    private void drawingPhoto() {

        // rightCircleButton opens the palette; closeCanvasButton ends drawing mode.
        rightCircleButton.setVisibility(View.VISIBLE);
        closeCanvasButton.setVisibility(View.VISIBLE);

        // toggle the preview size
        zoom();

        // clear preview canvas
        previewDrawImageView.setImageBitmap(null);

        // Both enable calls are needed: setEnabled is the standard View flag, while setEnableDraw
        // is the flag checked before strokes are taken.
        drawView.setEnabled(true);
        drawView.setEnableDraw(true);
        drawView.setVisibility(View.VISIBLE);

        // Strokes saved by an earlier closeDrawingCanvas are restored into drawView and then
        // freed; drawBitmap stays null during drawing, so getPhotoBitmap leaves out the strokes
        // until drawing mode closes again.
        if (drawBitmap != null){
            drawViewHandler.post(new Runnable(){
                public void run(){
                    drawView.overwriteBitmap(drawBitmap);
                    if (drawBitmap != null && !drawBitmap.isRecycled()) {
                        drawBitmap.recycle();
                    }
                    drawBitmap = null;
                }
            });
        }
    }

    /*
     * close drawing canvas
     */
    private void closeDrawingCanvas(){

        rightCircleButton.setVisibility(View.INVISIBLE);
        closeCanvasButton.setVisibility(View.GONE);

        closePaletteBox();
        rightCircleButton.setVisibility(View.GONE);

        // free previous memory
        if (drawBitmap != null && !drawBitmap.isRecycled()){
            drawBitmap.recycle();
        }
        // The old copy is freed before the new one is taken, so only one saved stroke bitmap
        // exists at a time.
        drawBitmap = null;

        // keep a copy of the drawing and clear the drawing view
        drawBitmap = drawView.getCurrentBitmap().copy(Bitmap.Config.ARGB_8888, false);
        drawView.recycleBitmap();

        drawView.setEnabled(false);
        drawView.setEnableDraw(false);
        drawView.setVisibility(View.INVISIBLE);

        // This second zoom call brings back the original size and the send and clear buttons, then
        // the saved strokes are shown on the overlay ImageView.
        zoom();
        previewDrawImageView.setImageBitmap(drawBitmap);

    }

    /**
     * Update/Show selected image in ImageView.
     * do_update: do update the preview layout.
     */
    public void updatePreviewImage(boolean do_update) {

        // With photoUri set but photoBitmap null, the preview is simply cleared while the buttons
        // are still shown when do_update is true.
        if (previewImageView != null && photoUri != null) {
            previewImageView.setVisibility(View.VISIBLE);
            previewImageView.setImageBitmap(photoBitmap);
            if (do_update) {
                // The layout size is recorded only when do_update is true; zoom passes false, so
                // an enlarged 1024x552 layout is never saved as the origin.
                originPreviewWidth = previewLayout.getLayoutParams().width;
                originPreviewHeight = previewLayout.getLayoutParams().height;
                originPreviewMarginLeft = ((RelativeLayout.LayoutParams) previewLayout.getLayoutParams()).leftMargin;
                originPreviewMarginTop = ((RelativeLayout.LayoutParams) previewLayout.getLayoutParams()).topMargin;
    
                sendButton.setVisibility(View.VISIBLE);
                drawingButton.setVisibility(View.VISIBLE);
            }
        } else {
            sendButton.setVisibility(View.GONE);
            drawingButton.setVisibility(View.GONE);
        }
    }

    /**
     * Initialize a new temporary image file.
     * 
     * @param ext
     *            extension name of the file
     * @throws Exception
     */
    private File createTemporaryFile(String part, String ext) throws Exception {
        // mkdir creates just the last folder level; if the directory still does not exist,
        // createTempFile throws and takePhotoByCamera logs the error.
        File tempDir = new File(AppContext.TEMP_IMAGE_FILE_DIR);
        if (!tempDir.exists()) {
            tempDir.mkdir();
        }

        return File.createTempFile(part, ext, tempDir);
    }

    /** Create a popup window for photo preview. */
    private void createPopupWindow() {
        /*
         * Create a pop up window for image uploading UI
         */
        LayoutInflater layoutInflater = (LayoutInflater) myActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View uploadPopUpWindow = layoutInflater.inflate(R.layout.popup_question_showing_photo_preview, null);
        // The final true makes the popup focusable, so it takes touch and key input from the
        // activity while it is shown.
        myPopupWindow = new PopupWindow(uploadPopUpWindow, WINDOW_WIDTH, WINDOW_HEIGHT, true);

        // Define all necessary components inside pop up window
        previewLayout = (RelativeLayout) uploadPopUpWindow
                                .findViewById(R.id.parentlayout_popup_activity_photopicker_preview);

        previewImageView = (ImageView) uploadPopUpWindow.findViewById(R.id.imageview_popup_activity_photo_preview);

        previewImageView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                zoom();
            }
        });
        
        previewDrawImageView = (ImageView) uploadPopUpWindow.findViewById(R.id.imageview_popup_activity_photo_draw);
        
        // The instance serves only to supply its class name to DrawView.
        MatrixContextForPhoto mc = new MatrixContextForPhoto();
        drawView = new DrawView(myActivity, mc.getClass().getName());
        
        // The drawing view starts hidden and inactive and sits inside previewLayout, so it is
        // resized together with the preview by zoom.
        drawView.setEnabled(false);
        drawView.setEnableDraw(false);
        drawView.setVisibility(View.INVISIBLE);
        previewLayout.addView(drawView);

        Button photoLibraryButton = (Button) uploadPopUpWindow
                                .findViewById(R.id.button_popup_activity_photopicker_album);
        photoLibraryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickPhotoFromAlbum();
            }
        });

        Button cameraButton = (Button) uploadPopUpWindow.findViewById(R.id.button_popup_activity_photopicker_camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                takePhotoByCamera();
            }
        });

        // drawing button
        drawingButton = (Button) uploadPopUpWindow
                                .findViewById(R.id.button_popup_activity_drawing);
        drawingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                drawingPhoto();
            }
        });
        
        // close drawing button
        closeCanvasButton = (Button) uploadPopUpWindow
                                .findViewById(R.id.button_popup_activity_drawing_done);
        closeCanvasButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeDrawingCanvas();
            }
        });
        
        // close button
        clearButton = (Button) uploadPopUpWindow
                                .findViewById(R.id.button_popup_activity_photopicker_close);

        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // dismiss clears photoUri and drawing mode first, then recycleBitmap frees the
                // photo, the strokes and the image views; a plain dismiss elsewhere keeps the
                // bitmaps.
                dismiss();
                recycleBitmap();
            }
        });

        sendButton = (Button) uploadPopUpWindow.findViewById(R.id.button_popup_activity_photopicker_send);
        
        FrameLayout paletteParentLayout = (FrameLayout) uploadPopUpWindow.findViewById(R.id.framelayout_canvas_palette);
        
        rightCircleButton = (ImageButton) uploadPopUpWindow.findViewById(R.id.button_canvas_drawingbox_switch);
        rightCircleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openPaletteBox();
            }
        });
        
        // The palette changes drawView's paint, and its close callback hides the palette again,
        // bringing back rightCircleButton.
        paletteView = new CanvasPaletteView(myActivity);
        paletteView.updateDrawView(drawView);
        paletteView.updateCloseViewCallback(new CanvasPaletteView.CloseViewCallback(){
            @Override
            public void closeView(){
                closePaletteBox();
            }
        });

        paletteParentLayout.addView(paletteView);
        paletteView.setVisibility(View.GONE);
        
    }

    /**
     * Open popup window for photo preview.
     * 
     * @param show_view
     * @param check_runner
     */
    public void openPopupWindow(View show_view, Runnable check_runner) {
        if (myPopupWindow != null) {
            myPopupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
            myPopupWindow.showAtLocation(show_view, Gravity.NO_GRAVITY, 0, 0);

            // The runner is posted to a handler on the calling thread, so it runs after
            // showAtLocation has returned.
            if (check_runner != null) {
                Handler handle = new Handler();
                handle.post(check_runner);
            }
        }
    }
    
    public void dismiss(){
        
        // dismiss everything to free up memories
        photoUri = null;
        drawingButton.setVisibility(View.GONE);
        closeCanvasButton.setVisibility(View.GONE);
        // free previous memory
        if (drawView != null){
            // closePaletteBox makes rightCircleButton visible, which is why it is hidden again on
            // the next line.
            closePaletteBox();
            rightCircleButton.setVisibility(View.GONE);
            drawView.setEnabled(false);
            drawView.setEnableDraw(false);
        }
        
        if (myPopupWindow != null && myPopupWindow.isShowing()){
            myPopupWindow.dismiss();
        }
    }

    /**
     * Update the uri of the photo.
     * 
     * @param photo_uri
     */
    public void setPhotoUri(Uri photo_uri) {
        photoUri = photo_uri;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }
    
    public void setPhotoBitmap(Bitmap photo_bitmap){
        // Recycling first frees the previous photo and any saved strokes, so a new photo always
        // starts with no drawing.
        recycleBitmap();
        
        if (photo_bitmap == null){
            photoBitmap = null;
        } else {
            // Example: an 800x600 image fits and is copied as immutable ARGB_8888; a 2048x1536
            // image becomes 1024 by 1536/2048*1024 = 768, which can be taller than WINDOW_HEIGHT.
            if (photo_bitmap.getWidth() <= WINDOW_WIDTH && photo_bitmap.getHeight() <= WINDOW_HEIGHT) {
                photoBitmap = Bitmap.createBitmap(photo_bitmap).copy(Bitmap.Config.ARGB_8888, false);
            } else {
                // Larger bitmaps are scaled to WINDOW_WIDTH (1024) wide, the height following
                // the photo's own proportions.
                photoBitmap = Bitmap
                                        .createScaledBitmap(photo_bitmap, WINDOW_WIDTH,
                                                (int) ((double) photo_bitmap.getHeight() / photo_bitmap.getWidth() * WINDOW_WIDTH), true);
            }
        }
    }
    
    public Bitmap getPhotoBitmap(){
        Bitmap compressBmp = null;
        if (photoBitmap == null) {
            return null;
        }
        // Each call makes a new bitmap of the photo's size and config; the photo is drawn first
        // and the saved strokes on top at the origin, and the caller owns the result.
        compressBmp = Bitmap.createBitmap(photoBitmap.getWidth(), photoBitmap.getHeight(), photoBitmap.getConfig());
        Canvas canvas = new Canvas(compressBmp);
        canvas.drawBitmap(photoBitmap, new Matrix(), null);
        
        if (drawBitmap != null){
            canvas.drawBitmap(drawBitmap, new Matrix(), null);
        }
        
        return compressBmp;
    }

    /**
     * Recycle the preview bitmap
     * 
     */
    public void recycleBitmap() {
        
        // clear image source (preview layout)    
        if (previewImageView.getDrawable() != null){
            // The drawable's callback is detached before it is removed from the ImageView.
            previewImageView.getDrawable().setCallback(null);
        }
        previewImageView.setImageBitmap(null);
        previewImageView.setImageDrawable(null);
        
        if (previewDrawImageView.getDrawable() != null) {
            previewDrawImageView.getDrawable().setCallback(null);
        }
        previewDrawImageView.setImageBitmap(null);
        previewDrawImageView.setImageDrawable(null);
        
        // The isRecycled check keeps a bitmap from being recycled twice when this runs more than
        // once.
        if (photoBitmap != null && !photoBitmap.isRecycled()){
            photoBitmap.recycle();
        }
        photoBitmap = null;
        
        // Frees the live drawing too, so strokes made in drawing mode are lost as well.
        drawView.recycleBitmap();
        if (drawBitmap != null && !drawBitmap.isRecycled()){
            drawBitmap.recycle();
        }
        drawBitmap = null;
    }

    /** OPEN PALETTEBOX **/
    private void openPaletteBox() {
        // Opening and closing swap which of the palette and rightCircleButton is shown; only one
        // of the two is ever set VISIBLE here.
        paletteView.setVisibility(View.VISIBLE);
        rightCircleButton.setVisibility(View.GONE);
    }

    /** CLOSE PALETTEBOX **/
    private void closePaletteBox() {
        paletteView.setVisibility(View.GONE);
        rightCircleButton.setVisibility(View.VISIBLE);
    }

    /**
     * Zoom(enlarge/shrink) the preview layout for photo editing.
     */
    private void zoom() {
        // Without a photo this does nothing, and isZoomed keeps its value.
        if (photoUri != null) {
            RelativeLayout.LayoutParams previewLayoutParams = (RelativeLayout.LayoutParams) previewLayout
                                    .getLayoutParams();
            if (isZoomed) {

                // Puts back the size and margins recorded by updatePreviewImage(true).
                previewLayoutParams.width = originPreviewWidth;
                previewLayoutParams.height = originPreviewHeight;
                previewLayoutParams.leftMargin = originPreviewMarginLeft;
                previewLayoutParams.topMargin = originPreviewMarginTop;

                sendButton.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.VISIBLE);
            } else {
                // Fills the whole popup, and hides send and clear so the user cannot leave in the
                // middle of an edit.
                previewLayoutParams.width = WINDOW_WIDTH;
                previewLayoutParams.height = WINDOW_HEIGHT;
                previewLayoutParams.leftMargin = 0;
                previewLayoutParams.topMargin = 0;

                sendButton.setVisibility(View.GONE);
                clearButton.setVisibility(View.GONE);
            }
            previewLayout.setLayoutParams(previewLayoutParams);

            // Passing false refreshes the image without recording the new layout as the origin.
            updatePreviewImage(false);
            // Flipped after the layout change, so the flag gives the state just applied: true
            // means enlarged.
            isZoomed = !isZoomed;
        }
    }
    
}
