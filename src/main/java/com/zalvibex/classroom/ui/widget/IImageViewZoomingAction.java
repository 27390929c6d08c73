/*
 * Declares hiding a view and zooming to maximum as actions for an implementing view.
 */
package com.zalvibex.classroom.ui.widget;

public interface IImageViewZoomingAction {
    void hideView();

    void maxZooming();
}
