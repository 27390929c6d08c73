/*
 * Shows a drawing palette (preview, stroke-width bar, color grid, five tool buttons, close and
 * clear buttons) and applies each choice to an AbsDrawView. Each choice is also copied into fields
 * on the activity's application object, so getShapeType can rebuild the selected tool from them
 * later. The constructor only inflates the layout and captures the activity; every widget is wired
 * in updateDrawView, which must run with a live draw view before any palette control does
 * anything. The helpers updatePreview, updateStrokeWidth and updateWidgetResources dereference
 * fields that updateDrawView sets, so they need that setup too.
 */
package com.zalvibex.classroom.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.AppContext.USER_ROLE;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.activity.AbsCircleLayoutInfraActivity;
import com.zalvibex.classroom.activity.AbsCustomActivity;
import com.zalvibex.classroom.activity.CanvasActivity;
import com.zalvibex.classroom.model.DrawingInfo.SHAPE_TYPE;
import com.zalvibex.classroom.model.DrawingInfo.STROKE_WIDTH_TYPE;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class CanvasPaletteView extends LinearLayout {
	/**
	 * Held weakly; every handler calls get() on it to reach the activity and its application
	 * object. The constructor's cast means the hosting context must be an AbsCustomActivity.
	 */
	private WeakReference<AbsCustomActivity> activityContext;
	/**
	 * Set first from the activity's getDrawView() in the constructor and replaced on each
	 * updateDrawView call; all handlers read the current referent.
	 */
	private WeakReference<AbsDrawView> mainDrawView;
	private PalettePreviewView previewView;
	private GridView colorGridView;
	private SeekBar strokeSeekBar;

	private ImageView penView, penAlphaView, eraserView, squareView, circleView;

	/**
	 * Lets the host decide how the palette closes; when one is registered it takes precedence over
	 * the activity's closeDrawingBox.
	 */
	public interface CloseViewCallback {
		public void closeView();
	}

	private CloseViewCallback closeViewCallback;

	public CanvasPaletteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonContructor(context);
	}

	public CanvasPaletteView(Context context) {
		super(context);
		commonContructor(context);
	}

	private void commonContructor(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root and attachToRoot true makes the layout's widgets children of
		// this LinearLayout, which the findViewById calls in updateDrawView depend on.
		inflater.inflate(R.layout.fragment_canvas_palette, this, true);
		activityContext = new WeakReference<AbsCustomActivity>((AbsCustomActivity) context);

		if (mainDrawView == null) {
			mainDrawView = new WeakReference<AbsDrawView>(((AbsCustomActivity) context).getDrawView());
		}
	}

	/**
	 * Builds a new preview seeded from the draw view's current color and width, then wires every
	 * control. The work ends by syncing the UI to the existing state: the seek bar gets the
	 * current width's ordinal, and the icons get the tool derived by getShapeType. The listener is
	 * attached before setProgress, so if setProgress moves the bar, the same width is written back
	 * through updateStrokeWidth. When the weak reference is already cleared, nothing is wired.
	 */
	public void updateDrawView(AbsDrawView updatedDrawView) {
		mainDrawView = new WeakReference<AbsDrawView>(updatedDrawView);
		if (mainDrawView.get() != null) {
			// setup canvas preview view
			previewView = new PalettePreviewView(activityContext.get());
			previewView.updatePaintSetting(mainDrawView.get().getCurrentPaintColor(), mainDrawView.get()
					.getCurrentPaintWidth());
			RelativeLayout previewLayout = (RelativeLayout) findViewById(R.id.palette_preview);
			previewLayout.addView(previewView);

			// setup stroke seek-bar
			strokeSeekBar = (SeekBar) findViewById(R.id.palette_stroke);
			strokeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// The progress value is used directly as a STROKE_WIDTH_TYPE ordinal, so the
					// bar's range must not exceed the number of width constants minus one.
					updateStrokeWidth(progress);
					updatePreview();
				}
			});

			// setup palette colors
			colorGridView = (GridView) findViewById(R.id.palette_color);
			// Each PALETTE_COLORS map must provide "color" for the cell image and an Integer under
			// "code" for the click handler below.
			colorGridView.setAdapter(new SimpleAdapter(activityContext.get(), AppContext.PALETTE_COLORS,
					R.layout.gridtview_palette_color_item, new String[] { "color" },
					new int[] { R.id.imageview_palette_color }));
			colorGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					// leave eraser mode and go back to the pen when a color is picked
					if (mainDrawView.get().isEraseModeNow()) {
						// Same state change as tapping the pen button, so the picked color is not
						// painted while erasing.
						updateWidgetResources(CANVAS_TOOLS.PEN);
						mainDrawView.get().updatePaintAlpha(false);
						mainDrawView.get().setShape(SHAPE_TYPE.FREE_HAND);
						activityContext.get().getMyApplication().CANVAS_STROKE_ISALPHA = false;
						activityContext.get().getMyApplication().CANVAS_STROKE_SHAPE_TYPE = SHAPE_TYPE.FREE_HAND;
					}
					// update draw-view paint setting
					@SuppressWarnings("unchecked")
					int currentColor = (Integer) ((HashMap<String, Object>) parent.getItemAtPosition(position))
							.get("code");
					mainDrawView.get().updatePaintColor(currentColor);
					// Stored on the application so the color outlives this view, the same as the
					// tool and width fields.
					activityContext.get().getMyApplication().CANVAS_STROKE_COLOR = currentColor;
					updatePreview();
				}
			});

			// setup free hand tool (pen)
			penView = (ImageView) this.findViewById(R.id.palette_tool_pen);
			// Every tool handler follows the same pattern: highlight its icon, set alpha and shape
			// on the draw view, and record the same alpha and shape on the application. Keep the
			// two in step, because getShapeType reads only the application fields plus the draw
			// view's erase mode.
			penView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					updateWidgetResources(CANVAS_TOOLS.PEN);
					mainDrawView.get().updatePaintAlpha(false);
					mainDrawView.get().setShape(SHAPE_TYPE.FREE_HAND);
					activityContext.get().getMyApplication().CANVAS_STROKE_ISALPHA = false;
					activityContext.get().getMyApplication().CANVAS_STROKE_SHAPE_TYPE = SHAPE_TYPE.FREE_HAND;
				}
			});
			// setup free hand pen-alpha
			penAlphaView = (ImageView) this.findViewById(R.id.palette_tool_pen_alpha);
			penAlphaView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					updateWidgetResources(CANVAS_TOOLS.PEN_ALPHA);
					// Only the pen-alpha tool enables alpha.
					mainDrawView.get().updatePaintAlpha(true);
					mainDrawView.get().setShape(SHAPE_TYPE.FREE_HAND);
					activityContext.get().getMyApplication().CANVAS_STROKE_ISALPHA = true;
					activityContext.get().getMyApplication().CANVAS_STROKE_SHAPE_TYPE = SHAPE_TYPE.FREE_HAND;
				}
			});

			// setup shape tool (rectangle)
			squareView = (ImageView) this.findViewById(R.id.palette_square);
			squareView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					updateWidgetResources(CANVAS_TOOLS.SQUARE);
					mainDrawView.get().updatePaintAlpha(false);
					mainDrawView.get().setShape(SHAPE_TYPE.RECTANGLE);
					activityContext.get().getMyApplication().CANVAS_STROKE_ISALPHA = false;
					activityContext.get().getMyApplication().CANVAS_STROKE_SHAPE_TYPE = SHAPE_TYPE.RECTANGLE;
				}
			});

			// setup shape tool (circle)
			circleView = (ImageView) this.findViewById(R.id.palette_circle);
			circleView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					updateWidgetResources(CANVAS_TOOLS.CIRCLE);
					mainDrawView.get().updatePaintAlpha(false);
					mainDrawView.get().setShape(SHAPE_TYPE.CIRCLE);
					activityContext.get().getMyApplication().CANVAS_STROKE_ISALPHA = false;
					activityContext.get().getMyApplication().CANVAS_STROKE_SHAPE_TYPE = SHAPE_TYPE.CIRCLE;
				}
			});

			// setup eraser tool
			eraserView = (ImageView) this.findViewById(R.id.palette_eraser);
			eraserView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					updateWidgetResources(CANVAS_TOOLS.ERASER);
					mainDrawView.get().updatePaintAlpha(false);
					mainDrawView.get().setShape(SHAPE_TYPE.FREE_HAND);
					// The eraser is recorded on the application exactly like the pen (FREE_HAND,
					// no alpha), so getShapeType can tell them apart only through isEraseModeNow
					// on the draw view.
					mainDrawView.get().setPaintEraseColor();
					activityContext.get().getMyApplication().CANVAS_STROKE_ISALPHA = false;
					activityContext.get().getMyApplication().CANVAS_STROKE_SHAPE_TYPE = SHAPE_TYPE.FREE_HAND;
				}
			});

			// setup palette action: close palette view
			Button palette_action_close = (Button) findViewById(R.id.palette_action_close);
			palette_action_close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Without a callback, closing works only when the activity is an
					// AbsCircleLayoutInfraActivity; otherwise the button does nothing.
					if (closeViewCallback != null) {
						closeViewCallback.closeView();
					} else if (activityContext.get() instanceof AbsCircleLayoutInfraActivity) {
						((AbsCircleLayoutInfraActivity) activityContext.get()).closeDrawingBox(null);
					}
				}
			});

			// setup palette action: clear the whole canvas
			Button palette_action_clear = (Button) findViewById(R.id.palette_action_clear);
			palette_action_clear.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A teacher clears with true and, if the eraser was active, is switched back
					// to the pen; other roles clear with false and keep their tool. Either way a
					// CanvasActivity then reloads its slide image.
					if (USER_ROLE.TEACHER == activityContext.get().getMyApplication().getLoginUser().getUserRole()) {
						mainDrawView.get().clearDraw(true);
						if (mainDrawView.get().isEraseModeNow()) {
							updateWidgetResources(CANVAS_TOOLS.PEN);
							mainDrawView.get().updatePaintAlpha(false);
							mainDrawView.get().setShape(SHAPE_TYPE.FREE_HAND);
							activityContext.get().getMyApplication().CANVAS_STROKE_ISALPHA = false;
							activityContext.get().getMyApplication().CANVAS_STROKE_SHAPE_TYPE = SHAPE_TYPE.FREE_HAND;
						}
					} else {
						mainDrawView.get().clearDraw(false);
					}
					if (activityContext.get() instanceof CanvasActivity) {
						((CanvasActivity) activityContext.get()).reloadSlideImage();
					}

				}
			});

			// view initialization
			updatePreview();

			// update UI display status
			strokeSeekBar.setProgress(getStrokeNumber());
			updateWidgetResources(getShapeType());
		}
	}

	/**
	 * Re-reads color and width from the draw view instead of taking arguments, so the preview
	 * shows whatever the draw view holds after a change, including the eraser color.
	 */
	private void updatePreview() {
		previewView.updatePaintSetting(mainDrawView.get().getCurrentPaintColor(), mainDrawView.get()
				.getCurrentPaintWidth());
		previewView.updatePreviewPath();
	}

	public void updateCloseViewCallback(CloseViewCallback updatedCloseViewCallback) {
		closeViewCallback = updatedCloseViewCallback;
	}

	/**
	 * The inverse of updateStrokeWidth. For example, a width code with ordinal 2 gives progress 2,
	 * and progress 2 maps back to values()[2].
	 */
	private int getStrokeNumber() {
		return mainDrawView.get().getCurrentPaintWidthCode().ordinal();
	}

	private void updateStrokeWidth(int newWidth) {
		// A progress value outside the constants' range throws ArrayIndexOutOfBoundsException from
		// this index.
		STROKE_WIDTH_TYPE strokeWidth = STROKE_WIDTH_TYPE.values()[newWidth];
		// The draw view takes the width as the constant's toString() text, while the application
		// keeps the enum itself.
		mainDrawView.get().updatePaintWidth(strokeWidth.toString());
		activityContext.get().getMyApplication().CANVAS_STROKE_WIDTH = strokeWidth;
	}

	/**
	 * Rebuilds the selected tool from the application fields. RECTANGLE and CIRCLE map directly.
	 * For FREE_HAND, alpha is checked before erase mode; for example, FREE_HAND with alpha false
	 * while the draw view is erasing yields ERASER. Any other shape type falls back to PEN.
	 */
	private CANVAS_TOOLS getShapeType() {
		switch (activityContext.get().getMyApplication().CANVAS_STROKE_SHAPE_TYPE) {
		case RECTANGLE: {
			return CANVAS_TOOLS.SQUARE;
		}
		case CIRCLE: {
			return CANVAS_TOOLS.CIRCLE;
		}
		case FREE_HAND: {
			if (activityContext.get().getMyApplication().CANVAS_STROKE_ISALPHA) {
				return CANVAS_TOOLS.PEN_ALPHA;
			} else {
				if (mainDrawView.get().isEraseModeNow()) {
					return CANVAS_TOOLS.ERASER;
				} else {
					return CANVAS_TOOLS.PEN;
				}
			}
		}
		default: {
			return CANVAS_TOOLS.PEN;
		}
		}
	}

	/**
	 * One constant per tool button; only updateWidgetResources and getShapeType use these.
	 */
	private enum CANVAS_TOOLS {
		PEN, PEN_ALPHA, ERASER, SQUARE, CIRCLE
	}

	/**
	 * Gives exactly one of the five buttons its "_click" drawable and the other four their
	 * "_normal" one, so the icons act like a single-choice group. All five ImageViews must already
	 * be assigned by updateDrawView.
	 */
	private void updateWidgetResources(CANVAS_TOOLS type) {
		switch (type) {
		case ERASER: {
			eraserView.setImageResource(R.drawable.eraser_btn_click);
			penView.setImageResource(R.drawable.pen_btn_normal);
			penAlphaView.setImageResource(R.drawable.highlight_btn_normal);
			squareView.setImageResource(R.drawable.square_btn_normal);
			circleView.setImageResource(R.drawable.circle_btn_normal);
			break;
		}
		case PEN: {
			eraserView.setImageResource(R.drawable.eraser_btn_normal);
			penView.setImageResource(R.drawable.pen_btn_click);
			penAlphaView.setImageResource(R.drawable.highlight_btn_normal);
			squareView.setImageResource(R.drawable.square_btn_normal);
			circleView.setImageResource(R.drawable.circle_btn_normal);
			break;
		}
		case PEN_ALPHA: {
			eraserView.setImageResource(R.drawable.eraser_btn_normal);
			penView.setImageResource(R.drawable.pen_btn_normal);
			penAlphaView.setImageResource(R.drawable.highlight_btn_click);
			squareView.setImageResource(R.drawable.square_btn_normal);
			circleView.setImageResource(R.drawable.circle_btn_normal);
			break;
		}
		case SQUARE: {
			eraserView.setImageResource(R.drawable.eraser_btn_normal);
			penView.setImageResource(R.drawable.pen_btn_normal);
			penAlphaView.setImageResource(R.drawable.highlight_btn_normal);
			squareView.setImageResource(R.drawable.square_btn_click);
			circleView.setImageResource(R.drawable.circle_btn_normal);
			break;
		}
		case CIRCLE: {
			eraserView.setImageResource(R.drawable.eraser_btn_normal);
			penView.setImageResource(R.drawable.pen_btn_normal);
			penAlphaView.setImageResource(R.drawable.highlight_btn_normal);
			squareView.setImageResource(R.drawable.square_btn_normal);
			circleView.setImageResource(R.drawable.circle_btn_click);
			break;
		}
		default:
			break;
		}
	}
}
