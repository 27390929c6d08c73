/*
 * A stand-in for the StandOut library's window view (wei.mark.standout.ui.Window), which no
 * registry serves. Written for this project from its callers; it holds only what they use.
 */
package wei.mark.standout.ui;

import android.content.Context;
import android.widget.FrameLayout;

/** The frame that holds one floating window's view. */
public class Window extends FrameLayout {

    /** The window id given to StandOutWindow.show. */
    public final int id;

    public Window(Context context, int id) {
        // Unlike the library's window, this is a bare frame without decorations or dragging.
        super(context);
        this.id = id;
    }
}
