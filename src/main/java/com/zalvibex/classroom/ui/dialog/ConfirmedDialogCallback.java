/*
 * Declares a single no-argument execute method for callers to implement as an action.
 */
package com.zalvibex.classroom.ui.dialog;

public interface ConfirmedDialogCallback {
    public abstract void execute();
}
