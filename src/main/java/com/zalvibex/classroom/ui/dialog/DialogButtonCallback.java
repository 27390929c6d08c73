package com.zalvibex.classroom.ui.dialog;

/**
 * Single-method callback run when a progress dialog is cancelled.
 */
public interface DialogButtonCallback {
    public abstract void execute();
}
