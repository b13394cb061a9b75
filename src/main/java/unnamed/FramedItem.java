package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.sonyericsson.o2calendar.ImageCache;

/**
 * Text field drawn with a frame made of three image parts: left cap,
 * tiled middle and right cap.
 */
public final class FramedItem extends EditableTextField {
    /**
     * Frame-images used with this TextField.
     */
    private Image[] mFrames = null;

    /**
     * Vertical offset for UI-item, subtracted from coordinates.
     */
    private int mFrameHeightOffset = 0;

    /**
    * Internal constructor.
    *
    * @param kr unused
    * @param x unused
    * @param y unused
    * @param w unused
    * @param f the font to be used
    * @param image the images to be used
    * @param readOnly unused
    */
    private FramedItem(KeyRepeat kr, final int x, final int y, final int w, final Font f,
            final Image[] image, final boolean readOnly) {
        // The parent gets zero position and width. Real geometry comes from layout().
        super(null, 0, 0, 0, f, false);
        applyImages(image);
        // Centers the text vertically in the frame. Example: a 30 px frame with a 20 px font gives
        // 5.
        mFrameHeightOffset = (mFrames[0].getHeight() - font.getHeight()) / 2;
        top += mFrameHeightOffset;
        // The text starts after the left cap, and its width loses both caps.
        left += mFrames[0].getWidth();
        width -= mFrames[0].getWidth()
                + mFrames[2].getWidth();
    }

    /**
     * Creates new FramedItem with provided Font and empty string.
     * @param f Font for TextField
     * @param image the images used in textfield
     */
    public FramedItem(final Font f, final Image[] image) {
        this(null, 0, 0, 0, f, image, false);
    }

    /**
     * Layout item at provided position. Sets left x-coordinate
     * for drawable elements and vertical y coordinate.
     * Set width of the text-field
     *
     * @param lx the left x coordinate for item
     * @param y the verical y coordinate for item
     * @param w the full width to use for the item
     */
    public void layout(final int lx, final int y, final int w) {
        left = lx + mFrames[0].getWidth();
        top = y;
        // Takes off twice the left cap width, so it assumes the right cap is the same width.
        width = w - (mFrames[0].getWidth() << 1);
    }

    /**
     * Draws the possible suggestions at the right end of the field,
     * y is aligned to text
     *
     * @param g graphics
     * @param rx unused
     * @param ry y coordinate where the suggestions are drawn
     */
    public void drawSuggestions(final Graphics g, final int rx, final int ry) {
        final String keyChars;
        if (inputMode != 2) {
            // The keymap is indexed by lastKey - KEY_NUM0, so lastKey must be a digit key.
            // inputMode 2 selects the other table.
            keyChars = KeymapLoader.selectKeymap(true, predictive)[lastKey - Canvas.KEY_NUM0];
        } else {
            keyChars = KeymapLoader.selectKeymap(false, predictive)[lastKey - Canvas.KEY_NUM0];
        }
        // The width estimate adds 3 px per character on top of the font width.
        final int boxWidth = font.stringWidth(keyChars) + 3 * keyChars.length();
        super.drawSuggestions(g, left + width - boxWidth
               + 8, ry - mCurrentActiveOffset + 1);
    }

    /**
     * Makes Mode indicator visible at "x" x coordinate,
     * y is aligned to text
     *
     * @param g graphics
     * @param x the x coordinate where indicator is drawn
     * @param y the y coordinate where indicator is drawn
     */
    public void drawModeIndicator(final Graphics g, final int x, final int y) {
        super.drawModeIndicator(g, x + width / 2,
                y - mCurrentActiveOffset);
    }

    /**
     * Draws the frame: left cap, right cap and the tiled middle part.
     * The highlighted frame set starts at index 3.
     *
     * @param g graphics
     * @param sx x coordinate for background
     * @param sy y coordinate for background
     */
    protected void drawBackground(final Graphics g, final int sx, final int sy) {
        int delta = 0;
        if (focused) {
            // Highlighting needs six images: 0 to 2 for normal and 3 to 5 for highlighted.
            delta = 3;
        }

        g.drawImage(mFrames[0 + delta], sx - mFrames[0 + delta].getWidth(),
                sy - mFrameHeightOffset, 0);
        g.drawImage(mFrames[2 + delta], sx +  this.width,
                sy - mFrameHeightOffset, 0);

        g.setFont(font);
        final int width = this.width;

        // endX is the last whole-tile boundary. Example: width 100 with 30 px tiles gives three
        // tiles, then a 10 px partial tile drawn with drawRegion.
        final int endX = sx + (width - width
                                         % mFrames[delta + 1].getWidth());
        int startX = sx;
        while (startX < endX) {
            g.drawImage(mFrames[delta + 1], startX,
                    sy - mFrameHeightOffset, 0);
            startX += mFrames[delta + 1].getWidth();
        }
        if (width % mFrames[delta + 1].getWidth() > 0) {
            g.drawRegion(mFrames[delta + 1], 0, 0,
                    width % mFrames[delta + 1].getWidth(),
                    mFrames[delta + 1].getHeight(),
                    0, startX, sy - mFrameHeightOffset, 0);
        }
    }

    /**
     * Set a copy of the given frame images for the textfield;
     * null is ignored.
     *
     * @param image frame image
     */
    public void setImages(final Image[] image) {
        if (image != null) {
            // The array is copied, so later changes to the caller's array do not affect the
            // frames. The images themselves are shared.
            mFrames = new Image[image.length];
            for (int i = 0; i < image.length; i++) {
                mFrames[i] = image[i];
            }
        }
    }

    /**
     * Has the keymap loader been initialized.
     */
    private static boolean mKeyMapLoaded = false;

    /**
     * Vertical offset for suggestions and the mode indicator,
     * shared by all instances.
     */
    private static int mCurrentActiveOffset = 0;

    /**
    * Loads the keymap once and sets the frame images, falling back to
    * the shared text field images.
    *
    * @param set is the imageset for the textfield
    */
    private synchronized void applyImages(final Image[] set) {
        if (!mKeyMapLoaded) {
            // KeymapLoader.init runs only on the first construction.
            KeymapLoader.init();
            mKeyMapLoaded = true;
        }

        if (set == null) {
            if (mFrames == null) {
                // Falls back to the shared ImageCache array, which is used directly, not copied.
                mFrames = ImageCache.getInstance().textfields;
            }
        } else {
            mFrames = set;
        }
        // This is static, so every new instance overwrites the offset that all instances use.
        mCurrentActiveOffset = height + 6;
    }

    /**
     * Gains focus and shows the input mode indicator for 750 ms.
     */
    public void gainFocus() {
        super.gainFocus();
        idleTimer = 750;
    }
}
