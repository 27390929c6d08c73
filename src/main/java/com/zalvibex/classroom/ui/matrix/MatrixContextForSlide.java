/*
 * Registers each new instance under its runtime class name for getInstance lookups.
 */
package com.zalvibex.classroom.ui.matrix;

public class MatrixContextForSlide extends MatrixContext {

	public MatrixContextForSlide() {
		register(this.getClass().getName(), this);
	}
}
