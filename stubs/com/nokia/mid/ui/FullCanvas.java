/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no registry serves: a
 * Canvas that takes the whole screen. It holds only what FindIt uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    /**
     * Class Constructor: switches the canvas to full screen mode
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
