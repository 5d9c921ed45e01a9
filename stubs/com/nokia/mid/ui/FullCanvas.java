package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's FullCanvas, which no registry serves: a Canvas that takes the whole
 * screen, so the soft keys reach keyPressed as key codes -6 and -7.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        this.setFullScreenMode(true);
    }
}
