/*
 * Hooks for a canvas: one before a slide change, one for canvas mode.
 */
package com.zalvibex.classroom.activity;

public interface ICanvasHandler {	
	public void beforeChangeSlidePage();
	
	public void toggleCanvasMode(boolean is_enabled);
}
