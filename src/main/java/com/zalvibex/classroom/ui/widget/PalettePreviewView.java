package com.zalvibex.classroom.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.view.View;

/*
 * Custom view for palette to preview different pencil type
 */
public class PalettePreviewView extends View {
    private Path drawPath;
    private Paint drawPaint;// brush color and brush style
    private Canvas drawCanvas;
    private Bitmap drawBitmap;
    
    private static final int[][] PREVIEW_LINE = {
            {55,40},{65,36},{75,31},{85,27},{95,23},{105,20},{115,20},
            {125,23},{135,27},{145,31},{155,36},{165,40},{175,45},{185,51},{195,57},
            {205,61},{215,66},{225,70},{235,70},{245,66},{255,61},{265,57},{275,51},{285,45},{295,40}
    };   
    private static final int PREVIEW_LINE_LENGTH = PREVIEW_LINE.length;
    
    public PalettePreviewView(Context context) {
        super(context);
        // Software layer, so the preview draws the same way the bitmap-backed canvas does.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void onDraw(Canvas canvas){
        if (drawBitmap != null){
            // Nothing is drawn until updatePreviewPath has run at least once.
            canvas.drawBitmap(drawBitmap, this.getMatrix(), drawPaint);
        }
    }
    
    /*
     *  update paint setting
     */
    public void updatePaintSetting(int paint_color, int storke_width) {

        // new brush when updating the config
        drawPaint = new Paint();
        
        // updatePaintSetting must run before updatePreviewPath, or the path is stroked with a null
        // paint.
        try {
            drawPaint.setColor(paint_color);     // brush color
            drawPaint.setStrokeWidth(storke_width);
        } catch (Exception e) {
            Log.e("ERROR", e.getMessage());
        }
        
        // Normally set brush style
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        
        // optimize
        drawPaint.setAntiAlias(true);
        drawPaint.setFilterBitmap(true);
        drawPaint.setDither(false);
      
    }

    /*
     * update preview canvas
     * 
     */
    public void updatePreviewPath(){

        // A new 320x89 bitmap is made on every call, so the previous preview is replaced, not
        // drawn over; every point in PREVIEW_LINE lies inside it.
        drawBitmap = Bitmap.createBitmap(320, 89, Bitmap.Config.ARGB_4444);
        drawCanvas = new Canvas(drawBitmap);        
        
        // new drawing stroke when updating the config, new struct for drawing path   
        drawPath = new Path();
        
        // push the origin position
        drawPath.moveTo(PREVIEW_LINE[0][0], PREVIEW_LINE[0][1]);
        
        // draw stroke
        for (int i = 1; i < PREVIEW_LINE_LENGTH - 1; ++i){
            // Each segment uses point i as the control point and ends at the midpoint of points
            // i-1 and i, e.g. i=1 gives control (65,36) and end (60,38).
            drawPath.quadTo(
                    PREVIEW_LINE[i][0],           // calculate the previous and next point (x, y) as the base point
                    PREVIEW_LINE[i][1], 
                    (PREVIEW_LINE[i][0] + PREVIEW_LINE[i - 1][0]) / 2,
                    (PREVIEW_LINE[i][1] + PREVIEW_LINE[i - 1][1]) / 2);
            // The whole growing path is stroked again on every pass, so earlier segments are
            // painted several times over the same pixels.
            drawCanvas.drawPath(drawPath, drawPaint);    
        }

        // the last point
        drawPath.quadTo(
                PREVIEW_LINE[PREVIEW_LINE_LENGTH - 1][0],           // calculate the previous and next point (x, y) as the base point
                PREVIEW_LINE[PREVIEW_LINE_LENGTH - 1][1], 
                (PREVIEW_LINE[PREVIEW_LINE_LENGTH - 1][0] + PREVIEW_LINE[PREVIEW_LINE_LENGTH - 2][0]) / 2,
                (PREVIEW_LINE[PREVIEW_LINE_LENGTH - 1][1] + PREVIEW_LINE[PREVIEW_LINE_LENGTH - 2][1]) / 2);
        drawCanvas.drawPath(drawPath, drawPaint);  
        
        invalidate();
    }
    
}
