/*
 * Registers each new instance under its runtime class name for getInstance lookups.
 */
package com.zalvibex.classroom.ui.matrix;

public class MatrixContextForActivity extends MatrixContext {

    public MatrixContextForActivity() {
        register(this.getClass().getName(), this);
    }
}
