/*
 * Drives the drawing settings of the host activity's AbsDrawView from a palette panel: a
 * stroke-width seek bar, a colour grid, tool buttons for pen, translucent pen, eraser, rectangle
 * and circle, and clear and close actions. Most changes are made on the draw view and copied into
 * the application's CANVAS_STROKE_* fields, which onActivityCreated reads back, with the draw
 * view, to restore the seek bar and the highlighted tool. A PalettePreviewView draws a sample
 * stroke in the draw view's current colour and width. The draw view is held weakly and can be
 * swapped through updateDrawView; listeners look it up at click time.
 */
package com.zalvibex.classroom.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.activity.AbsCircleLayoutInfraActivity;
import com.zalvibex.classroom.activity.AbsCustomActivity;
import com.zalvibex.classroom.activity.CanvasActivity;
import com.zalvibex.classroom.model.DrawingInfo;
import com.zalvibex.classroom.ui.widget.AbsDrawView;
import com.zalvibex.classroom.ui.widget.PalettePreviewView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class CanvasPaletteFragment extends AbsCustomFragment {

    private ImageView penView;
    private ImageView penAlphaView;
    private ImageView eraserView;
    private ImageView squareView;
    private ImageView circleView;
    private SeekBar strokeSeekBar;
    private GridView  colorGridView;

    /**
     * A weak reference does not keep the draw view alive; when it has been cleared,
     * onActivityCreated wires no widgets at all.
     */
    private WeakReference<AbsDrawView> mainDrawView;
    private PalettePreviewView previewView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View paletteView = inflater.inflate(R.layout.fragment_canvas_palette, container, false);

        // Taken from the activity only when unset, so a view passed earlier through updateDrawView
        // is kept when the fragment's view is rebuilt.
        if( mainDrawView == null)
            mainDrawView = new WeakReference<AbsDrawView>(
                (( (AbsCustomActivity) getActivity() ).getDrawView()));

        // Must run after the reference is set, because the preview reads its starting colour and
        // width from the draw view.
        initPreviewView(paletteView);
        return paletteView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every widget field below is assigned only inside this check, so they stay null if the
        // draw view is gone.
        if (mainDrawView.get() != null) {
            strokeSeekBar = (SeekBar) getView().findViewById(R.id.palette_stroke);
            strokeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // 要修改全域變數與canvas上的設定(次序)
                    updateStrokeWidth(progress);
                    // Runs after updateStrokeWidth because the preview reads the width back from
                    // the draw view, not from the seek bar.
                    updatePreview();
                }
            });

            colorGridView = (GridView) getView().findViewById(R.id.palette_color);
            // Each PALETTE_COLORS entry supplies its "color" value to the cell's image view, while
            // the click handler reads the integer from the "code" key, so every entry needs both
            // keys.
            colorGridView.setAdapter(new SimpleAdapter(
                    getActivity(),
                    AppContext.PALETTE_COLORS,
                    R.layout.gridtview_palette_color_item,
                    new String[]{"color"},
                    new int[]{R.id.imageview_palette_color}));
            colorGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Picking a colour while erasing first returns to the opaque free-hand pen,
                    // both on the draw view and in the application fields.
                    if (mainDrawView.get().isEraseModeNow()) {
                        updateWidgetResources(CANVAS_TOOLS.PEN);
                        mainDrawView.get().updatePaintAlpha(false);
                        mainDrawView.get().setShape(DrawingInfo.SHAPE_TYPE.FREE_HAND);

                        // 更新繪圖參數(次序)
                        getMyApplication().CANVAS_STROKE_ISALPHA = false;
                        getMyApplication().CANVAS_STROKE_SHAPE_TYPE = DrawingInfo.SHAPE_TYPE.FREE_HAND;
                    }

                    @SuppressWarnings("unchecked")
                    int color = (Integer) ((HashMap<String, Object>)adapterView.getItemAtPosition(position)).get("code");
                    // The colour goes to the draw view before the preview refresh, which reads it
                    // back from there.
                    mainDrawView.get().updatePaintColor(color);


                    // 要修改全域變數與canvas上的設定(次序)
                    getMyApplication().CANVAS_STROKE_COLOR = color;
                    updatePreview();
                }
            });

            penView = (ImageView) getView().findViewById(R.id.palette_tool_pen);
            penView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Every tool listener follows the same order: highlight its icon, set alpha
                    // and shape on the draw view, then mirror both into the application fields
                    // that getShapeType reads on restore.
                    updateWidgetResources(CANVAS_TOOLS.PEN);
                    mainDrawView.get().updatePaintAlpha(false);
                    mainDrawView.get().setShape(DrawingInfo.SHAPE_TYPE.FREE_HAND);

                    getMyApplication().CANVAS_STROKE_ISALPHA = false;
                    getMyApplication().CANVAS_STROKE_SHAPE_TYPE = DrawingInfo.SHAPE_TYPE.FREE_HAND;
                }
            });
            penAlphaView = (ImageView)getView().findViewById(R.id.palette_tool_pen_alpha);
            penAlphaView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    updateWidgetResources(CANVAS_TOOLS.PEN_ALPHA);
                    mainDrawView.get().updatePaintAlpha(true);
                    mainDrawView.get().setShape(DrawingInfo.SHAPE_TYPE.FREE_HAND);

                    getMyApplication().CANVAS_STROKE_ISALPHA = true;
                    getMyApplication().CANVAS_STROKE_SHAPE_TYPE = DrawingInfo.SHAPE_TYPE.FREE_HAND;
                }
            });
            squareView = (ImageView) getView().findViewById(R.id.palette_square);
            squareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateWidgetResources(CANVAS_TOOLS.SQUARE);
                    mainDrawView.get().updatePaintAlpha(false);
                    mainDrawView.get().setShape(DrawingInfo.SHAPE_TYPE.RECTANGLE);

                    getMyApplication().CANVAS_STROKE_ISALPHA = false;
                    getMyApplication().CANVAS_STROKE_SHAPE_TYPE = DrawingInfo.SHAPE_TYPE.RECTANGLE;
                }
            });
            circleView = (ImageView) getView().findViewById(R.id.palette_circle);
            circleView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    updateWidgetResources(CANVAS_TOOLS.CIRCLE);
                    mainDrawView.get().updatePaintAlpha(false);
                    mainDrawView.get().setShape(DrawingInfo.SHAPE_TYPE.CIRCLE);

                    getMyApplication().CANVAS_STROKE_ISALPHA = false;
                    getMyApplication().CANVAS_STROKE_SHAPE_TYPE = DrawingInfo.SHAPE_TYPE.CIRCLE;
                }
            });
            eraserView = (ImageView) getView().findViewById(R.id.palette_eraser);
            eraserView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    updateWidgetResources(CANVAS_TOOLS.ERASER);
                    mainDrawView.get().updatePaintAlpha(false);
                    mainDrawView.get().setShape(DrawingInfo.SHAPE_TYPE.FREE_HAND);
                    // Only the eraser changes the paint colour; CANVAS_STROKE_COLOR is left as it
                    // was, and getShapeType detects the eraser through isEraseModeNow.
                    mainDrawView.get().setPaintEraseColor();

                    getMyApplication().CANVAS_STROKE_ISALPHA = false;
                    getMyApplication().CANVAS_STROKE_SHAPE_TYPE = DrawingInfo.SHAPE_TYPE.FREE_HAND;
                }
            });

            Button clearButton = (Button) getView().findViewById(R.id.palette_action_clear);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Teachers call clearDraw(true) and others clearDraw(false); only the teacher
                    // branch also leaves erase mode for the plain pen.
                    if (AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
                        mainDrawView.get().clearDraw(true);

                        if (mainDrawView.get().isEraseModeNow()) {
                            updateWidgetResources(CANVAS_TOOLS.PEN);
                            mainDrawView.get().updatePaintAlpha(false);
                            mainDrawView.get().setShape(DrawingInfo.SHAPE_TYPE.FREE_HAND);

                            getMyApplication().CANVAS_STROKE_ISALPHA = false;
                            getMyApplication().CANVAS_STROKE_SHAPE_TYPE = DrawingInfo.SHAPE_TYPE.FREE_HAND;
                        }
                    } else {
                        mainDrawView.get().clearDraw(false);
                    }

                    // The slide image is reloaded only when the host is a CanvasActivity; other
                    // hosts just get the clear.
                    if( getActivity() instanceof CanvasActivity )
                    {
                        ((CanvasActivity) getActivity()).reloadSlideImage();
                    }
                }
            });

            Button closeButton = (Button) getView().findViewById(R.id.palette_action_close);
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ((AbsCircleLayoutInfraActivity) getActivity()).closeDrawingBox(null);
                }
            });

            updatePreview(); // 一般方法, 不需callback
            // SeekBar calls onProgressChanged only when the value actually changes, which then
            // rewrites the same width and refreshes the preview; with an unchanged value nothing
            // more happens.
            strokeSeekBar.setProgress(getStrokeNumber());
            // Highlights the tool rebuilt from the application fields, so the icons match the
            // settings kept across fragment recreation.
            updateWidgetResources(getShapeType()); // 一般方法, 不需callback
        }
    }

    @Override
    public void notifyContentDataChanged() {
    }

    /**
     * Later clicks reach the new view because listeners call mainDrawView.get() each time; the
     * preview is not refreshed here.
     */
    public void updateDrawView(AbsDrawView draw_view) {
        mainDrawView = new WeakReference<AbsDrawView>(draw_view);
    }

    // *** PREVIEW CONTROLLER ***

    private void updatePreview() {
        // Colour and width come from the draw view, not from the application fields, so the
        // preview shows what the canvas will actually paint.
        previewView.updatePaintSetting(mainDrawView.get().getCurrentPaintColor(), mainDrawView.get().getCurrentPaintWidth());
        previewView.updatePreviewPath();
    }

    private void initPreviewView(View palette_view) {
        // The preview is created and attached only when both the application and the draw view are
        // available; otherwise previewView stays null.
        if (getMyApplication() != null && mainDrawView.get() != null)
        {
            previewView = new PalettePreviewView(getActivity());
            previewView.updatePaintSetting(
                    mainDrawView.get().getCurrentPaintColor(),
                    mainDrawView.get().getCurrentPaintWidth());

            RelativeLayout previewLayout = (RelativeLayout) palette_view.findViewById(R.id.palette_preview);
            previewLayout.addView(previewView);
        }
    }

    // *** STROKE CONTROLLER ***

    private int getStrokeNumber() {
        // The seek bar position equals the ordinal of the draw view's width constant: the third
        // STROKE_WIDTH_TYPE constant gives position 2.
        return mainDrawView.get().getCurrentPaintWidthCode().ordinal();
    }

    private void updateStrokeWidth(int ordinal_number) {
        // The inverse of getStrokeNumber: progress 2 selects values()[2], so the seek bar's
        // maximum must not go past values().length - 1.
        DrawingInfo.STROKE_WIDTH_TYPE width_obj = DrawingInfo.STROKE_WIDTH_TYPE.values()[ordinal_number];

        // The draw view receives the constant's toString() text, while the application field keeps
        // the enum constant itself.
        mainDrawView.get().updatePaintWidth(width_obj.toString());

        // 更新繪圖參數(次序)
        getMyApplication().CANVAS_STROKE_WIDTH = width_obj;
    }

    // *** PEN/ERASER/CIRCLE/RECTANGLE CONTROLLER ***

    private enum CANVAS_TOOLS {
        PEN, // FREE_HAND widget
        PEN_ALPHA, // FREE_HAND widget, translucent paint
        ERASER, // FREE_HAND widget, erase color
        SQUARE, // RECTANGLE widget
        CIRCLE // CIRCLE widget
    }

    /**
     * FREE_HAND is split three ways: the alpha flag is tested before erase mode, so a translucent
     * setting yields PEN_ALPHA even while erasing. A shape other than the three handled falls back
     * to PEN.
     */
    private CANVAS_TOOLS getShapeType() {
        CANVAS_TOOLS result_type;

        switch (getMyApplication().CANVAS_STROKE_SHAPE_TYPE) {
            case FREE_HAND:
                if (getMyApplication().CANVAS_STROKE_ISALPHA) {
                    result_type = CANVAS_TOOLS.PEN_ALPHA;
                } else if (mainDrawView.get().isEraseModeNow()) {
                    result_type = CANVAS_TOOLS.ERASER;
                } else {
                    result_type = CANVAS_TOOLS.PEN;
                }

                break;

            case RECTANGLE:
                result_type = CANVAS_TOOLS.SQUARE;
                break;

            case CIRCLE:
                result_type = CANVAS_TOOLS.CIRCLE;
                break;

            default:
                result_type = CANVAS_TOOLS.PEN;
                break;
        }
        return result_type;
    }

    /**
     * Sets the pressed drawable on the chosen tool and the normal drawable on the other four, so
     * exactly one tool icon appears selected.
     */
    private void updateWidgetResources(CANVAS_TOOLS enabled_tool_code) {
        switch (enabled_tool_code) {
            case PEN:
                penView.setImageResource(R.drawable.pen_btn_click);
                penAlphaView.setImageResource(R.drawable.highlight_btn_normal);
                eraserView.setImageResource(R.drawable.eraser_btn_normal);
                squareView.setImageResource(R.drawable.square_btn_normal);
                circleView.setImageResource(R.drawable.circle_btn_normal);
                break;

            case PEN_ALPHA:
                penAlphaView.setImageResource(R.drawable.highlight_btn_click);
                penView.setImageResource(R.drawable.pen_btn_normal);
                eraserView.setImageResource(R.drawable.eraser_btn_normal);
                squareView.setImageResource(R.drawable.square_btn_normal);
                circleView.setImageResource(R.drawable.circle_btn_normal);
                break;

            case ERASER:
                eraserView.setImageResource(R.drawable.eraser_btn_click);
                penView.setImageResource(R.drawable.pen_btn_normal);
                penAlphaView.setImageResource(R.drawable.highlight_btn_normal);
                squareView.setImageResource(R.drawable.square_btn_normal);
                circleView.setImageResource(R.drawable.circle_btn_normal);
                break;

            case SQUARE:
                squareView.setImageResource(R.drawable.square_btn_click);
                penView.setImageResource(R.drawable.pen_btn_normal);
                penAlphaView.setImageResource(R.drawable.highlight_btn_normal);
                eraserView.setImageResource(R.drawable.eraser_btn_normal);
                circleView.setImageResource(R.drawable.circle_btn_normal);
                break;

            case CIRCLE:
                circleView.setImageResource(R.drawable.circle_btn_click);
                penView.setImageResource(R.drawable.pen_btn_normal);
                penAlphaView.setImageResource(R.drawable.highlight_btn_normal);
                eraserView.setImageResource(R.drawable.eraser_btn_normal);
                squareView.setImageResource(R.drawable.square_btn_normal);
                break;

            default: // nothing to do
                break;
        }
    }
}
