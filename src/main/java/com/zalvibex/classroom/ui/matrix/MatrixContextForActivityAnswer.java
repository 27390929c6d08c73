/*
 * Inherits the registering constructor, so instances register under this subclass's name.
 */
package com.zalvibex.classroom.ui.matrix;

public class MatrixContextForActivityAnswer extends
        MatrixContextForActivity {
}
