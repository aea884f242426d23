/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves; only what the game
 * calls. A FullCanvas is a Canvas that takes the whole screen, with no command bar, so the soft
 * keys reach keyPressed (-7 is the right soft key).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
