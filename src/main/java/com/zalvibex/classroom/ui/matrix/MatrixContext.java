/*
 * Keeps a name-keyed registry of shared matrix holders: subclass constructors register themselves
 * under their class name, and getInstance looks one up. On the first lookup, getInstance creates
 * the three Matrix objects and sets className as the initialised marker. resetMatrixContext
 * returns all three matrices to identity.
 */
package com.zalvibex.classroom.ui.matrix;

import android.graphics.Matrix;

import com.zalvibex.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class MatrixContext {

    /**
     * A later registration under the same name replaces the earlier one.
     */
    private static Map<String, MatrixContext> registryMap = new HashMap<String, MatrixContext>();

    public Matrix drawMatrix;
    public Matrix drawSavedMatrix;
    public Matrix matrix;
    public String className;

    protected static void register(String matrix_name,
            MatrixContext your_matrix) {
        registryMap.put(matrix_name, your_matrix);
    }

    private static MatrixContext instance;

    public static MatrixContext getInstance(String matrix_name) {
        instance = registryMap.get(matrix_name);
        // The matrices stay null until the first getInstance, so resetMatrixContext needs an
        // instance fetched at least once.
        if (instance != null && StringUtils.isEmpty(instance.className)) {
            instance.drawMatrix = new Matrix();
            instance.drawSavedMatrix = new Matrix();
            instance.matrix = new Matrix();
            instance.className = instance.getClass().getName();
        }

        return instance;
    }

    public void resetMatrixContext() {
        drawSavedMatrix.reset();
        drawMatrix.reset();
        matrix.reset();
    }
}
