// Stand-in for the maker's missing SDK (com.ea.sdk), written from its callers.
package com.ea.sdk;

import javax.microedition.lcdui.Image;

/** An image, loaded or mutable. */
public class Sprite {
    final Image image;

    Sprite(Image image) {
        this.image = image;
    }

    /** The graphics of a mutable image. */
    public Graphics2 getGraphics() {
        return new Graphics2(image.getGraphics());
    }
}
