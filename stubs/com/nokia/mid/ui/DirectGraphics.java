/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves; only what the game
 * calls. Extra drawing on a Graphics, got from DirectUtils.getDirectGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /**
     * Draws the image at x, y by the anchor. The game passes no manipulation (0), so images are
     * drawn as they are, never flipped or rotated.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
