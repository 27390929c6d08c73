/*
 * Registers each new instance under its runtime class name for getInstance lookups.
 */
package com.zalvibex.classroom.ui.matrix;

public class MatrixContextForPhoto extends MatrixContext {

    public MatrixContextForPhoto() {
        register(this.getClass().getName(), this);
    }
}
