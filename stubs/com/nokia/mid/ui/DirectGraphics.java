/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves: 4-4-4 RGB
 * pixel reads and draws and mirrored image draws over a MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int TYPE_USHORT_444_RGB = 444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Reads the pixels of the image this Graphics draws on as 0x0RGB shorts. The emulator's
     * Graphics hands out that image through getImage(), found by reflection because the MIDlet's
     * class loader does not show the emulator's own classes.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        Image image;
        try {
            image = (Image) g.getClass().getMethod("getImage").invoke(g);
        } catch (Exception e) {
            throw new IllegalStateException("no image behind this Graphics: " + e);
        }
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = rgb[row * width + col];
                pixels[offset + row * scanlength + col] =
                        (short) (((c >> 12) & 0xf00) | ((c >> 8) & 0xf0) | ((c >> 4) & 0xf));
            }
        }
    }

    /**
     * Draws 0x0RGB shorts inside the clip; each 4-bit channel is widened to 8 bits.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format) {
        int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
        width = Math.min(x + width, g.getClipX() + g.getClipWidth()) - left;
        height = Math.min(y + height, g.getClipY() + g.getClipHeight()) - top;
        if (width <= 0 || height <= 0) {
            return;
        }
        offset += (top - y) * scanlength + (left - x);
        x = left;
        y = top;
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = pixels[offset + row * scanlength + col];
                rgb[row * width + col] = 0xff000000 | (((c >> 8) & 0xf) * 0x110000) | (((c >> 4) & 0xf) * 0x1100)
                        | ((c & 0xf) * 0x11);
            }
        }
        g.drawRGB(rgb, 0, width, x, y, width, height, false);
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        if (manipulation == FLIP_HORIZONTAL) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
        } else {
            g.drawImage(image, x, y, anchor);
        }
    }
}
