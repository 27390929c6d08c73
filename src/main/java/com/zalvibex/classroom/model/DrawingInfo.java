package com.zalvibex.classroom.model;

import android.graphics.Color;

/**
 * The current pen state, one instance for the whole process. Every draw view reads and writes the
 * same instance.
 */
public class DrawingInfo {
	
	/**
	 * toString() gives the script "type" code that the draw and erase handlers compare with.
	 */
	public static enum SHAPE_TYPE {
		
		FREE_HAND ("path"),
		RECTANGLE ("rectangle"),
		CIRCLE ("circle");
		
		private String shapeType;
		
		private SHAPE_TYPE(String shape_type) {
			this.shapeType = shape_type;
		}
		
		public String toString(){
			return shapeType;
		}
		
	};
	
	/**
	 * The ordinal is the palette seek bar position, and the name is the width code that is stored
	 * and broadcast, so toString() is left as name().
	 */
	public static enum STROKE_WIDTH_TYPE {
		
		/**
		 * Pixel widths of the pen, e.g. THICK is 10. Reordering moves the seek bar positions, and
		 * renaming changes the stored codes.
		 */
		THIN (3),
		NORMAL (6),
		THICK (10),
		EXTRA_THICK (15);
		
		private int strokeWidth;
		
		private STROKE_WIDTH_TYPE(int stroke_width) {
			this.strokeWidth = stroke_width;
		}
		
	};
	
	private static final float MAX_SCALE = 3.0f;
	
	private static final int ERASE_MARK_WIDTH = 30;
	
	/**
	 * Paint alpha of the translucent pen; the normal pen is opaque.
	 */
	private static final int PAINT_ALPHA_NUM = 100;
	
	/**
	 * Created eagerly with the class, so getInstance never returns null.
	 */
	private static final DrawingInfo instance = new DrawingInfo();
	
	private int paintColor = Color.BLACK;
	
	/**
	 * This is "THIN", since toString() is name().
	 */
	private String strokeWidthCode = STROKE_WIDTH_TYPE.THIN.toString();
	
	private SHAPE_TYPE shapeType = SHAPE_TYPE.FREE_HAND;
	
	private boolean isErase = false;
	
	private boolean isPaintAlpha = false;
	
	private float circleRadius = 0;
	
	private DrawingInfo() {
		
	}
	
	public static DrawingInfo getInstance() {
		return instance;
	}
	
	/**
	 * The largest zoom factor of the slide and draw views.
	 */
	public static float getMaxScale() {
		return MAX_SCALE;
	}

	public int getPaintColor() {
		return paintColor;
	}

	public void setPaintColor(int paintColor) {
		this.paintColor = paintColor;
	}

	public String getStrokeWidthCode() {
		return strokeWidthCode;
	}

	/**
	 * Takes a STROKE_WIDTH_TYPE name, e.g. "THIN".
	 */
	public void setStrokeWidthCode(String strokeWidthCode) {
		this.strokeWidthCode = strokeWidthCode;
	}

	/**
	 * The pixel width of the current width code.
	 */
	public int getStrokeWidth() {
		// "NORMAL" gives 6. An unknown code throws IllegalArgumentException and a null one
		// NullPointerException.
		return STROKE_WIDTH_TYPE.valueOf(strokeWidthCode).strokeWidth;
	}

	/**
	 * The eraser's stroke width, also the size of the eraser mark.
	 */
	public int getEraseMarkWidth() {
		return ERASE_MARK_WIDTH;
	}

	public SHAPE_TYPE getShapeType() {
		return shapeType;
	}

	public void setShapeType(SHAPE_TYPE shapeType) {
		this.shapeType = shapeType;
	}

	public boolean isErase() {
		return isErase;
	}

	public void setErase(boolean isErase) {
		this.isErase = isErase;
	}

	public boolean isPaintAlpha() {
		return isPaintAlpha;
	}

	/**
	 * Sets the given state; it does not flip the current one.
	 */
	public void togglePaintAlpha(boolean isPaintAlpha) {
		this.isPaintAlpha = isPaintAlpha;
	}

	/**
	 * The Paint alpha, 0-255: translucent when paint alpha is on, otherwise opaque.
	 */
	public int getPaintAlphaNum() {
		// 100 of 255 is about 39% opacity.
		return isPaintAlpha ? PAINT_ALPHA_NUM : 255;
	}

	public float getCircleRadius() {
		return circleRadius;
	}

	public void setCircleRadius(float circleRadius) {
		this.circleRadius = circleRadius;
	}
}
