/*
 * Stand-in for the phone's Nokia UI API (DirectUtils), so the MIDlets run in MicroEmulator.
 * MicroEmulator's mutable images are opaque RGB: its J2SEMutableImage draws, paints and reads
 * pixels through one private java.awt BufferedImage field, "img". createImage() makes such an
 * image and puts an ARGB BufferedImage in that field, so the image keeps its alpha.
 * It must not name MicroEmulator classes: the MIDlet class loader would load its own copies of
 * them, apart from the ones the emulator runs on.
 */
package com.nokia.mid.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

/**
 * Helpers the phone offers on top of MIDP.
 */
public class DirectUtils {

    private DirectUtils() {
    }

    /**
     * Makes a mutable image filled with argb; alpha 0 is transparent.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        BufferedImage pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        if (argb != 0) {
            Graphics2D g = pixels.createGraphics();
            g.setComposite(AlphaComposite.Src);
            g.setColor(new Color(argb, true));
            g.fillRect(0, 0, width, height);
            g.dispose();
        }
        try {
            Field field = image.getClass().getDeclaredField("img");
            field.setAccessible(true);
            field.set(image, pixels);
        } catch (Exception e) {
            throw new RuntimeException("DirectUtils: no ARGB image in this emulator: " + e);
        }
        return image;
    }
}
