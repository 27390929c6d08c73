package com.zalvibex.classroom.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.activity.AbsCircleLayoutInfraActivity;

public class ScrollableDrawView extends AbsDrawView {

    public ScrollableDrawView(Context context) {
        super(context);
    }

    @Override
    public void onSizeChanged(int nW, int nH, int oldw, int oldh) {
        super.onSizeChanged(nW, nH, oldw, oldh);

        renewBitmap(nW, nH);
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Nothing is drawn until renewBitmap has created the bitmap; with alpha paint the live
        // stroke is drawn under the bitmap.
        if (drawBitmap != null) {
            if (drawingInfo.isPaintAlpha()){
                canvas.drawPath(currentPath, drawPaint);
            }
            canvas.drawBitmap(drawBitmap, this.getMatrix(), drawBitmapPaint);
            
            // The eraser layer is drawn last so it sits over the committed drawing.
            if (eraserBitmap != null){
                canvas.drawBitmap(eraserBitmap, this.getMatrix(), eraserPaint);
            }
        }
    }
    
    @Override
    protected void postDrawEndAction(){
    }
    
    /*
     * clearDraw: clear the draw history, clear the drawing pad, publish a clean drawing pad message
     */
    @Override
    public void clearDraw(boolean send_to_others) {
        
        // reset the drawing history
        drawingHistoryList.clear();
        
        // reset the drawing pad
        if (drawBitmap != null) {
            drawBitmap.eraseColor(Color.TRANSPARENT);
            invalidate();
        }

        // if teacher then publish clean drawing message
        // and the client should clean the drawing pad
        if (AppContext.USER_ROLE.TEACHER == this.currentUserRole && send_to_others) {

            new CleanCanvasTask().execute();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Do close the toolbox whenever user triggered a new drawing event (teacher)
        if (AppContext.USER_ROLE.TEACHER == this.currentUserRole){
            ((AbsCircleLayoutInfraActivity)activityContext.get()).closeToolBox(null, null);
        }
        
        // Returning false leaves the touch for other handlers when drawing is off.
        if (!enableDraw){
            return false;
        }
        
        // catch the x, y coordinates of the touchEvent
        float touchX = event.getX();
        float touchY = event.getY();

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                drawStart(touchX, touchY, true);
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(touchX, touchY, true);
                break;
            case MotionEvent.ACTION_UP:
                drawEnd(touchX, touchY, true);
                break;
            default:
                break;
        }

        // update View (invalidate)
        invalidate();

        // The touch is consumed so that the MOVE and UP events of the same gesture also arrive
        // here.
        return true;
    }

    @Override
    public void postPublishDrawingTaskAction(String json_points) {

    }

}
