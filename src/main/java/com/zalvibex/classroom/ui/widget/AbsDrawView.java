/*
 * An abstract drawing view that paints finger strokes, rectangles and circles onto a mutable
 * bitmap through currentCanvas, and shows erase marks on a separate eraser bitmap. A gesture runs
 * drawStart, then touchMove for each move, then drawEnd. Each call records points in pointDeque,
 * and drawEnd turns them into a JSON script. For a teacher, drawEnd hands that script to the
 * broadcast service on a background task. Paint settings live in the object from
 * DrawingInfo.getInstance(), and drawPaint is rebuilt from it whenever color, width or shape
 * changes. renewBitmap or overwriteBitmap must create the bitmaps and canvases before any drawing
 * call. Subclasses supply the touch handling and the three abstract hooks.
 */
package com.zalvibex.classroom.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.activity.AbsCustomActivity;
import com.zalvibex.classroom.activity.CanvasActivity;
import com.zalvibex.classroom.model.DrawingInfo;
import com.zalvibex.classroom.model.MaterialSlide;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbsDrawView extends View implements View.OnTouchListener {

    /**
     * Points of the gesture in progress, in order: the start point, the free-hand moves, then the
     * end point. drawEnd empties it.
     */
    protected ArrayDeque<Float[]> pointDeque = new ArrayDeque<>();
    /**
     * Stroke scripts kept for this view. Nothing in this class adds to it, and getPathScripts
     * hands it out as one JSON array.
     */
    protected List<JSONObject> drawingHistoryList = new ArrayList<>();
    protected Path currentPath;
    protected Paint drawPaint, drawBitmapPaint, eraserPaint;
    protected Bitmap drawBitmap;
    protected Bitmap eraserBitmap;
    private Canvas currentCanvas;
    private Canvas eraserCanvas;
    /**
     * Snapshot of drawBitmap taken when a rectangle or circle starts. Each move restores it, so
     * only the latest preview shape shows.
     */
    private Bitmap drawSurface;
    /**
     * Snapshot of eraserBitmap taken when an erase stroke starts. Each move restores it, so only
     * one erase mark is visible at a time.
     */
    private Bitmap eraserSurface;
    /**
     * Last point that was fed into the quadratic path. Its midpoint with the next point becomes
     * the next curve end.
     */
    private float pointX, pointY;
    protected float startX = 0, startY = 0;
    /**
     * Minimum move, in pixels on either axis, before touchMove does anything.
     */
    public static final float TOUCH_TOLERANCE = 10;
    protected AppContext.USER_ROLE currentUserRole;
    protected boolean enableDraw = true;
    public static final int DEFAULT_BACKGROUND_COLOR = Color.TRANSPARENT;
    protected DrawingInfo drawingInfo = DrawingInfo.getInstance();
    /**
     * Holds the owning activity weakly, so this view does not keep it reachable.
     */
    protected WeakReference<AbsCustomActivity> activityContext;

    public AbsDrawView(Context context) {
        super(context);
        commonConstruct(context);
    }

    /**
     * Leaves erase mode and drops the CLEAR transfer mode, then rebuilds the paint with the new
     * color and the current width code.
     */
    public void updatePaintColor(int paint_color) {
        drawingInfo.setErase(false);
        drawPaint.setXfermode(null);
        updatePaintConfig(paint_color, drawingInfo.getStrokeWidthCode());
    }

    /**
     * Changes only the alpha flag in drawingInfo. drawPaint picks the flag up the next time
     * getPaintInstance rebuilds it, as setShape does.
     */
    public void updatePaintAlpha(boolean is_alpha) {
        drawingInfo.setErase(false);
        drawPaint.setXfermode(null);
        drawingInfo.togglePaintAlpha(is_alpha);
    }

    public void setEnableDraw(boolean enableDraw) {
        this.enableDraw = enableDraw;
    }

    /**
     * Rectangles and circles always use the non-alpha setting. The paint is then rebuilt, so the
     * alpha reset from updatePaintAlpha takes effect.
     */
    public void setShape(DrawingInfo.SHAPE_TYPE currentShape) {
        drawingInfo.setErase(false);
        drawingInfo.setShapeType(currentShape);
        if (currentShape != DrawingInfo.SHAPE_TYPE.FREE_HAND) {
            //reset paint alpha
            updatePaintAlpha(false);
        }
        updatePaintConfig(drawingInfo.getPaintColor(), drawingInfo.getStrokeWidthCode());
    }

    public void setPaintEraseColor() {
        drawingInfo.setErase(true);
        drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public boolean isEraseModeNow() {
        return drawingInfo.isErase();
    }

    public int getCurrentPaintColor() {
        return drawingInfo.getPaintColor();
    }

    public DrawingInfo.STROKE_WIDTH_TYPE getCurrentPaintWidthCode() {
        return DrawingInfo.STROKE_WIDTH_TYPE.valueOf(drawingInfo.getStrokeWidthCode());
    }

    public int getCurrentPaintWidth() {
        return drawingInfo.getStrokeWidth();
    }

    public DrawingInfo.SHAPE_TYPE getCurrentShape() {
        return drawingInfo.getShapeType();
    }

    /**
     * Changes only the width on the existing paint, so erase mode and its transfer mode stay as
     * they are.
     */
    public void updatePaintWidth(String code) {
        drawingInfo.setStrokeWidthCode(code);
        drawPaint.setStrokeWidth(drawingInfo.getStrokeWidth());
    }

    /**
     * If the color string fails to parse, for example "#12", the current color is kept and only
     * the width code is applied.
     */
    public void updatePaintConfig(String color_hex, String code) {
        try {
            updatePaintConfig(Color.parseColor(color_hex), code);
        } catch (Exception e) {
            updatePaintConfig(drawingInfo.getPaintColor(), code);
        }
    }

    /**
     * Copies the application-wide stroke color, width and alpha flag into this view. The final
     * setShape call rebuilds drawPaint, so the alpha flag is applied to the paint.
     */
    public void updateDrawingInfo() {
        // get Realtime Canvas DrawingInfo and then easy to update setting
        if (drawingInfo != null) {
            updatePaintConfig(activityContext.get().getMyApplication().CANVAS_STROKE_COLOR, activityContext.get().getMyApplication().CANVAS_STROKE_WIDTH.toString());
            updatePaintAlpha(activityContext.get().getMyApplication().CANVAS_STROKE_ISALPHA);
            setShape(drawingInfo.getShapeType());
        }
    }

    public Bitmap getCurrentBitmap() {
        return drawBitmap;
    }

    /**
     * Fetches the drawing settings again and builds a new paint from them. Any erase transfer mode
     * set on the old paint is lost.
     */
    public void resetPaintInstance() {
        drawingInfo = DrawingInfo.getInstance();
        drawPaint = getPaintInstance();
    }

    public JSONArray getPathScripts() {
        return (drawingHistoryList.size() == 0) ? new JSONArray() : new JSONArray(drawingHistoryList);
    }

    /**
     * Replays a scripted stroke start as free-hand without broadcasting it. The user's chosen
     * shape is restored afterwards.
     */
    public void drawStart(float current_x, float current_y) {
        //force to use free-hand to resume all the script drawing
        DrawingInfo.SHAPE_TYPE tempShapeType = drawingInfo.getShapeType();
        drawingInfo.setShapeType(DrawingInfo.SHAPE_TYPE.FREE_HAND);
        drawStart(current_x, current_y, false);
        drawingInfo.setShapeType(tempShapeType);
    }

    /**
     * Coordinates are cut to whole numbers, so 12.7 is stored as 12.0. The start point goes into
     * pointDeque for every shape.
     */
    protected void drawStart(float current_x, float current_y, boolean send_to_others) {
        startX = (int) current_x;
        startY = (int) current_y;
        pointX = (int) current_x;
        pointY = (int) current_y;

        switch (drawingInfo.getShapeType()) {
            case FREE_HAND:
                currentPath.reset();
                currentPath.moveTo(current_x, current_y);

                if (drawingInfo.isErase()) {
                    saveEraserSurface();
                    // The erase mark is drawn up and to the left of the touch. With an erase width
                    // of 30, the centre is shifted by 10 on each axis and the radius is 29.
                    eraserCanvas.drawCircle(current_x - drawingInfo.getEraseMarkWidth() / 3, current_y - drawingInfo.getEraseMarkWidth() / 3, drawingInfo.getEraseMarkWidth() - 1, eraserPaint);
                }
                break;
            case RECTANGLE:
                // Takes the snapshot that touchMove and drawEnd restore before they draw the shape
                // at its new size.
                saveDrawingSurface();
                break;
            case CIRCLE:
                saveDrawingSurface();
                break;
            default:
                break;
        }
        pointDeque.add(new Float[]{startX, startY});
    }

    /**
     * Replays a scripted stroke end as free-hand without broadcasting it, the counterpart of the
     * public drawStart.
     */
    public void drawEnd(float current_x, float current_y) {
        //force to use free-hand to resume all the script drawing
        DrawingInfo.SHAPE_TYPE tempShapeType = drawingInfo.getShapeType();
        drawingInfo.setShapeType(DrawingInfo.SHAPE_TYPE.FREE_HAND);
        drawEnd(current_x, current_y, false);
        drawingInfo.setShapeType(tempShapeType);
    }

    protected void drawEnd(float current_x, float current_y, boolean send_to_others) {
        switch (drawingInfo.getShapeType()) {
            case FREE_HAND:
                if (currentPath != null) {
                    // Closes the path with a curve toward the midpoint between the last point and
                    // the end point. The whole path is then drawn once, which is also where
                    // translucent strokes skipped by touchMove get painted.
                    currentPath.quadTo(pointX, pointY, (pointX + current_x) / 2, (pointY + current_y) / 2);
                    pointX = (int) current_x;
                    pointY = (int) current_y;
                    if (drawingInfo.isErase()) {
                        if (currentCanvas != null) {
                            // Erasing strokes the path with the wider erase width through the
                            // CLEAR mode, then puts back the normal width for later strokes.
                            drawPaint.setStrokeWidth(drawingInfo.getEraseMarkWidth());
                            currentCanvas.drawPath(currentPath, drawPaint);
                            drawPaint.setStrokeWidth(drawingInfo.getStrokeWidth());
                        }
                        // Removes the erase mark by going back to the snapshot taken at drawStart.
                        restoreEraserSurface();
                    } else {
                        if (currentCanvas != null) {
                            currentCanvas.drawPath(currentPath, drawPaint);
                        }
                    }
                    currentPath.reset();
                }
                break;
            case RECTANGLE:
                // Drops the last preview shape before drawing the final one at the release point.
                restoreDrawingSurface();
                pointX = current_x;
                pointY = current_y;
                currentCanvas.drawRect(startX, startY, current_x, current_y, drawPaint);
                break;
            case CIRCLE:
                restoreDrawingSurface();
                drawingInfo.setCircleRadius(calculateRadius(current_x, current_y));
                currentCanvas.drawCircle(startX, startY, drawingInfo.getCircleRadius(), drawPaint);
                break;
            default:
                break;
        }
        pointDeque.add(new Float[]{current_x, current_y});

        // if the drawing command is from teacher, executing canvas drawing in broadcast way
        if (send_to_others && AppContext.USER_ROLE.TEACHER == currentUserRole) {
            //parse as Json to draw on others' tablets
            JSONObject jsonContent = getPathScript();
            //clear Deque
            pointDeque.clear();
            if (jsonContent != null) {
                new PublishDrawingTask().execute(jsonContent);
            }
        } else {
            postDrawEndAction();
            //clear Deque
            pointDeque.clear();
        }
    }

    /**
     * Draws directly with the current paint, recording no points. It is used to draw shapes from
     * given coordinates.
     */
    public void drawCircle(float current_x, float current_y, float radius) {
        currentCanvas.drawCircle(current_x, current_y, radius, drawPaint);
    }

    public void drawRect(float current_x, float current_y, float end_x, float end_y) {
        currentCanvas.drawRect(current_x, current_y, end_x, end_y, drawPaint);
    }

    /**
     * Extends the free-hand path without drawing it. A later drawEnd draws the accumulated path in
     * one pass.
     */
    public void autoDraw(float current_x, float current_y) {
        if (currentPath != null) {
            currentPath.quadTo(pointX, pointY, (pointX + current_x) / 2, (pointY + current_y) / 2);
            pointX = current_x;
            pointY = current_y;
        }
    }

    /**
     * Ignores small moves. From (100,100), a move to (105,108) is skipped, while (111,103) passes
     * because x changed by 11.
     */
    protected void touchMove(float current_x, float current_y, boolean send_to_others) {
        if (Math.abs(current_x - pointX) >= TOUCH_TOLERANCE || Math.abs(current_y - pointY) >= TOUCH_TOLERANCE) {
            switch (drawingInfo.getShapeType()) {
                case FREE_HAND:
                    currentPath.quadTo(pointX, pointY, (pointX + current_x) / 2, (pointY + current_y) / 2);
                    pointX = current_x;
                    pointY = current_y;

                    // Erasing resets the eraser bitmap to its snapshot and draws one mark at the
                    // new spot, then clears the full path with the erase width.
                    if (drawingInfo.isErase()) {
                        restoreEraserSurface();
                        eraserCanvas.drawCircle(current_x - drawingInfo.getEraseMarkWidth() / 3, current_y - drawingInfo.getEraseMarkWidth() / 3, drawingInfo.getEraseMarkWidth() - 1, eraserPaint);
                        drawPaint.setStrokeWidth(drawingInfo.getEraseMarkWidth());
                        currentCanvas.drawPath(currentPath, drawPaint);
                        drawPaint.setStrokeWidth(drawingInfo.getStrokeWidth());
                    } else if (!drawingInfo.isPaintAlpha()) {
                        // The whole path so far is redrawn on every move. That only looks right
                        // with opaque paint, because translucent segments would stack up and
                        // darken.
                        currentCanvas.drawPath(currentPath, drawPaint); // draw the point to canvas
                    } else {
                        //do nothing in here, it will draw on pointUp in the end
                    }
                    // Only free-hand moves add points. Rectangles and circles keep just the start
                    // and end points, and getPathScript reads those two.
                    pointDeque.add(new Float[]{pointX, pointY});

                    break;
                case RECTANGLE:
                    restoreDrawingSurface();
                    currentCanvas.drawRect(startX, startY, current_x, current_y, drawPaint);
                    break;
                case CIRCLE:
                    restoreDrawingSurface();
                    drawingInfo.setCircleRadius(calculateRadius(current_x, current_y));
                    currentCanvas.drawCircle(startX, startY, drawingInfo.getCircleRadius(), drawPaint);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Recycles and drops all four bitmaps and currentCanvas. renewBitmap or overwriteBitmap has to
     * run again before drawing.
     */
    public void recycleBitmap() {
        if (eraserSurface != null && !eraserSurface.isRecycled()) {
            eraserSurface.recycle();
        }
        eraserSurface = null;

        if (drawSurface != null && !drawSurface.isRecycled()) {
            drawSurface.recycle();
        }
        drawSurface = null;

        if (drawBitmap != null && !drawBitmap.isRecycled()) {
            drawBitmap.recycle();
        }
        drawBitmap = null;

        if (eraserBitmap != null && !eraserBitmap.isRecycled()) {
            eraserBitmap.recycle();
        }
        eraserBitmap = null;

        currentCanvas = null;
    }

    /**
     * Draws on a mutable ARGB_8888 copy, not on the bitmap passed in. If anything fails, all
     * bitmaps are released, and the view is invalidated either way.
     */
    public void overwriteBitmap(Bitmap canvas_bitmap) {
        if (canvas_bitmap != null) {
            try {
                if (drawBitmap != null && !drawBitmap.isRecycled()) {
                    drawBitmap.recycle();
                }
                drawBitmap = null;

                drawBitmap = Bitmap.createBitmap(canvas_bitmap).copy(Bitmap.Config.ARGB_8888, true);
                currentCanvas = new Canvas(drawBitmap);
            } catch (Exception e) {
                Log.e("AbsDrawView", "=== bitmap error: " + e.getMessage());
                recycleBitmap();
            } finally {
                this.invalidate();
            }
        }
    }

    /**
     * Returns early when no drawing bitmap exists. The finally block still invalidates.
     */
    public void addBackground(Bitmap background_bitmap, int newWidth, int newHeight) {
        if (background_bitmap != null) {
            try {
                if (drawBitmap == null) {
                    return;
                }

                int width = background_bitmap.getWidth();
                int height = background_bitmap.getHeight();
                // Scales the background to the requested size. For example, 800x600 scaled to
                // 1600x1200 gives factors of 2.0 and 2.0.
                float scaleWidth = ((float) newWidth / width);
                float scaleHeight = ((float) newHeight / height);

                // create matrix for the manipulation
                Matrix matrix = new Matrix();
                // resize the bitmap
                matrix.postScale(scaleWidth, scaleHeight);
                // recreate the new Bitmap
                Bitmap tempBitmap = drawBitmap;
                drawBitmap = Bitmap.createBitmap(background_bitmap, 0, 0, width, height, matrix, false);
                // A background already at the requested size comes back as itself, immutable if
                // decoded, so a mutable copy is drawn on instead.
                if (!drawBitmap.isMutable()) {
                    drawBitmap = drawBitmap.copy(Bitmap.Config.ARGB_8888, true);
                }
                currentCanvas = new Canvas(drawBitmap);
                // The previous drawing is painted over the scaled background at the origin, so
                // existing strokes stay on top.
                currentCanvas.drawBitmap(tempBitmap, 0, 0, null);
                currentCanvas.save(Canvas.ALL_SAVE_FLAG);
                currentCanvas.save();
            } catch (Exception e) {
                Log.e("AbsDrawView", "=== bitmap error: " + e.getMessage());
                recycleBitmap();
            } finally {
                this.invalidate();
            }
        }
    }

    /**
     * Replaces both bitmaps with transparent ones of the given size and starts a fresh path. An
     * invalid size, such as zero, makes Bitmap.createBitmap throw, and the fields are left null.
     */
    public void renewBitmap(int width, int height) {
        try {
            if (drawBitmap != null && !drawBitmap.isRecycled()) {
                drawBitmap.recycle();
            }
            currentCanvas = null;
            drawBitmap = null;

            if (eraserBitmap != null && !eraserBitmap.isRecycled()) {
                eraserBitmap.recycle();
            }
            eraserCanvas = null;
            eraserBitmap = null;

            drawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            drawBitmap.eraseColor(DEFAULT_BACKGROUND_COLOR);
            currentPath = new Path();

            currentCanvas = new Canvas(drawBitmap);

            eraserBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            eraserBitmap.eraseColor(Color.TRANSPARENT);

            eraserCanvas = new Canvas(eraserBitmap);
        } catch (Exception e) {
            Log.e("ERROR", "renew bitmap in drawview failed: ", e);
        }
    }

    /**
     * Builds {"action":"draw" or "erase","content":{...}}. The content holds the shape type,
     * color, width code and alpha flag, plus the point list for free-hand, x1/y1/x2/y2 for a
     * rectangle, or radius and centre for a circle. Any failure returns null, and drawEnd then
     * skips publishing.
     */
    protected JSONObject getPathScript() {
        JSONObject jsonObj;
        try {
            JSONObject contentJsonObj = new JSONObject();
            contentJsonObj.put("type", drawingInfo.getShapeType().toString());

            JSONArray jsonPointArray = new JSONArray();
            for (Iterator<Float[]> itr = pointDeque.iterator(); itr.hasNext(); ) {
                Float[] pointArray = itr.next();
                jsonPointArray.put(new JSONObject().put("x", pointArray[0]).put("y", pointArray[1]));
            }

            // The mask drops the color's alpha byte, so 0x80FF0000 is written as "#FF0000".
            // Translucency travels only as the paint_alpha flag.
            contentJsonObj.put("paint_color", String.format("#%06X", 0xFFFFFF & drawingInfo.getPaintColor()));
            contentJsonObj.put("stroke_width", drawingInfo.getStrokeWidthCode());
            contentJsonObj.put("paint_alpha", drawingInfo.isPaintAlpha());

            switch (drawingInfo.getShapeType()) {
                case FREE_HAND:
                    contentJsonObj.put("points", jsonPointArray);
                    break;
                case RECTANGLE:
                    JSONObject pointObjStart = (JSONObject) jsonPointArray.get(0);
                    contentJsonObj.put("x1", pointObjStart.get("x"));
                    contentJsonObj.put("y1", pointObjStart.get("y"));

                    // The rectangle's opposite corner is the last recorded point, which drawEnd
                    // adds.
                    JSONObject pointObjEnd = (JSONObject) jsonPointArray.get(jsonPointArray.length() - 1);
                    contentJsonObj.put("x2", pointObjEnd.get("x"));
                    contentJsonObj.put("y2", pointObjEnd.get("y"));
                    break;
                case CIRCLE:
                    contentJsonObj.put("radius", drawingInfo.getCircleRadius());

                    JSONObject pointObj = (JSONObject) jsonPointArray.get(0);
                    contentJsonObj.put("x", pointObj.get("x"));
                    contentJsonObj.put("y", pointObj.get("y"));
                    break;
                default:
                    break;
            }

            jsonObj = new JSONObject();
            jsonObj.put("content", contentJsonObj);
            if (drawingInfo.isErase()) {
                jsonObj.put("action", "erase");
            } else {
                jsonObj.put("action", "draw");
            }
        } catch (Exception e) {
            jsonObj = null;
        }

        return jsonObj;
    }

    /**
     * setAlpha runs after setColor, so it overrides the alpha byte of the color. If reading the
     * settings throws, the paint keeps its defaults but still gets the round stroke style below.
     */
    protected Paint getPaintInstance() {
        Paint paint = new Paint();
        try {
            paint.setColor(drawingInfo.getPaintColor());
            paint.setStrokeWidth(drawingInfo.getStrokeWidth());
            paint.setAlpha(drawingInfo.getPaintAlphaNum());
        } catch (Exception e) {
            Log.e("ERROR", e.getMessage());
        }

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }

    protected abstract void postDrawEndAction();

    /**
     * Called from PublishDrawingTask.doInBackground, so implementations run on the background
     * thread, not the UI thread.
     */
    public abstract void postPublishDrawingTaskAction(String json_points);

    public abstract void clearDraw(boolean send_to_others);

    private void commonConstruct(Context your_context) {
        // Draws this view in a software layer and registers this view as its own touch listener.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(this);

        // The context must be an AbsCustomActivity, because the cast throws for any other context.
        activityContext = new WeakReference<>((AbsCustomActivity) your_context);

        activityContext.get().getMyApplication();
        currentUserRole = MainApplication.getLoginUser().getUserRole();

        currentPath = new Path();

        drawPaint = getPaintInstance();
        drawBitmapPaint = new Paint();

        eraserPaint = new Paint();
        eraserPaint.setColor(getResources().getColor(R.color.canvas_eraser_mark));
    }

    /**
     * Stores the color and width code, then replaces drawPaint with a fresh paint, which also
     * drops any erase transfer mode.
     */
    private void updatePaintConfig(int color, String code) {
        drawingInfo.setPaintColor(color);
        drawingInfo.setStrokeWidthCode(code);
        drawPaint = getPaintInstance();
    }

    /**
     * The previous snapshot is recycled first, so only one copy of the drawing is held at a time.
     */
    protected void saveDrawingSurface() {
        if (drawSurface != null) {
            drawSurface.recycle();
            drawSurface = null;
        }
        drawSurface = Bitmap.createBitmap(drawBitmap);
    }

    private void saveEraserSurface() {
        if (eraserSurface != null) {
            eraserSurface.recycle();
            eraserSurface = null;
        }
        eraserSurface = Bitmap.createBitmap(eraserBitmap);
    }

    /**
     * Clears the whole canvas with CLEAR and paints the snapshot back. It needs saveDrawingSurface
     * to have run earlier in the same gesture.
     */
    protected void restoreDrawingSurface() {
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        currentCanvas.drawPaint(paint);
        currentCanvas.drawBitmap(drawSurface, 0, 0, new Paint());
    }

    private void restoreEraserSurface() {
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraserCanvas.drawPaint(paint);
        eraserCanvas.drawBitmap(eraserSurface, 0, 0, new Paint());
    }

    /**
     * Distance from the gesture start. With a start of (100,100) and a touch at (103,104), it
     * returns 5.
     */
    protected float calculateRadius(float x, float y) {
        return (float) Math.sqrt((x - startX) * (x - startX) + (y - startY) * (y - startY));
    }

    /**
     * Runs off the UI thread. On a CanvasActivity it first empties the selected slide's scripts,
     * then asks the broadcast service to clean the canvas.
     */
    protected class CleanCanvasTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (activityContext.get() instanceof CanvasActivity) {
                MaterialSlide refSlide = ((CanvasActivity) activityContext.get()).getSelectedSlide();
                if (refSlide != null) {
                    refSlide.emptyScriptList();
                }
            }
            activityContext.get().getMyApplication().getBroadcastService().cleanCanvas();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Sends one stroke script through the broadcast service, then passes the same JSON as a string
     * to the subclass hook.
     */
    protected class PublishDrawingTask extends AsyncTask<JSONObject, Void, Void> {

        @Override
        protected Void doInBackground(JSONObject... jsonPoints) {
            activityContext.get().getMyApplication().getBroadcastService().drawCanvas(jsonPoints[0]);
            postPublishDrawingTaskAction(jsonPoints[0].toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }
}
