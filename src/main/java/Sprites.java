import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's images, animation sequences and hit data, and their drawing. Image id n is the
 * resource /n.png; ids 41 to 46 are made from others while loading.
 */
public final class Sprites
{
    public static final Image[] images = new Image[47];

    /** Image sizes by id. */
    public static final short[] widths = {
        120, 176, 70, 176, 176, 444, 162, 7, 8, 444, 176, 176, 176, 64, 176, 116, 176, 176, 176, 176,
        176, 592, 64, 32, 96, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 176,
        176, 0, 0, 0, 0, 0, 0 };

    public static final short[] heights = {
        52, 208, 16, 16, 18, 8, 100, 10, 8, 8, 24, 16, 12, 64, 24, 34, 87, 121, 121, 121,
        121, 12, 64, 32, 96, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 150,
        150, 0, 0, 0, 0, 0, 0 };

    /** Per frame id: the image it is cut from (its top left corner), half width, height and hit box. */
    public static final byte[] frameImage = new byte[95];
    public static final short[] extents = new short[95];
    public static final short[] heightTable = new short[95];
    public static final short[] hitWidths = new short[95];
    public static final short[] hitOffsets = new short[95];

    /**
     * Animation sequences: their frame ids and ticks per frame. 0 the UFO, 1 the cupule, 2 a rope
     * link, 4 to 7 the two humans walking and running, 8 to 10 the flying mover rising, level and
     * falling, 11 to 20 enemy types 0 to 9, 21 to 24 turret types 0 to 3, 25 a bullet, 26 a shell.
     */
    public static final byte[][] sequences = {
        { 0 }, { 1 }, { 2 }, { 0 }, { 20, 21 }, { 22, 23 }, { 25, 26 }, { 27, 28 }, { 12 }, { 14 }, { 13 },
        { 16 }, { 17 }, { 18 }, { 19 }, { 29 }, { 30 }, { 89 }, { 57 }, { 31 }, { 32 },
        { 40 }, { 41 }, { 42 }, { 43 }, { 3 }, { 4 } };
    private static final byte[] sequenceDelay = {
        1, 1, 1, 1, 4, 2, 4, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

    /** Per sequence: the anchor inside the frame and the hit box around it. */
    public static final short[] offsetX = new short[sequences.length];
    public static final short[] offsetY = new short[sequences.length];
    public static final short[] boxWidth = new short[sequences.length];
    public static final short[] boxHeight = new short[sequences.length];

    /** Where loadFrame leaves a sequence's frame, delay and flip. */
    public static final int[] frameTable = new int[sequences.length];
    public static final int[] delayTable = new int[sequences.length];
    public static final boolean[] flipTable = new boolean[sequences.length];

    /** The two humans' step in pixels for each frame of their walk. */
    public static final byte[] walkStep0 = { 1, 2 };
    public static final byte[] walkStep1 = { 1, 1 };

    static
    {
        // frame id, image, half width, height
        short[] frames = {
            0, 22, 16, 14,   1, 22, 6, 6,   2, 22, 1, 2,   3, 25, 2, 4,   4, 25, 4, 8,
            12, 23, 8, 10,   13, 23, 8, 10,   14, 23, 8, 8,
            16, 13, 4, 14,   17, 13, 12, 8,   18, 13, 16, 8,   19, 13, 12, 8,
            20, 23, 4, 12,   21, 23, 4, 12,   22, 23, 4, 12,   23, 23, 4, 12,
            25, 23, 4, 14,   26, 23, 4, 14,   27, 23, 4, 14,   28, 23, 4, 14,
            29, 13, 16, 18,   30, 13, 12, 10,   31, 13, 6, 6,   32, 13, 4, 4,
            40, 24, 24, 28,   41, 24, 16, 40,   42, 24, 20, 32,   43, 24, 28, 32,
            57, 13, 28, 16,   89, 13, 12, 8,   94, 13, 10, 4 };
        for (int i = 0; i < frames.length; i += 4)
        {
            int f = frames[i];
            frameImage[f] = (byte) frames[i + 1];
            extents[f] = frames[i + 2];
            heightTable[f] = frames[i + 3];
            hitWidths[f] = (short) (frames[i + 2] * 2);
            hitOffsets[f] = frames[i + 2];
        }
        for (int s = 0; s < sequences.length; s++)
        {
            int f = sequences[s][0];
            offsetX[s] = extents[f];
            // The humans stand on their anchor; everything else hangs on its centre.
            offsetY[s] = (short) (s >= 4 && s <= 7 ? heightTable[f] : heightTable[f] >> 1);
            boxWidth[s] = hitWidths[f];
            boxHeight[s] = heightTable[f];
        }
    }

    /**
     * Loads the images drawn before loading ends: the splash, the soft key and the fonts.
     */
    public static void load()
    {
        int[] first = { 0, 2, 5, 9, 21 };
        for (int i = 0; i < first.length; i++)
        {
            images[first[i]] = loadImage(first[i]);
        }
    }

    private static Image loadImage(int id)
    {
        try
        {
            return Image.createImage("/" + id + ".png");
        }
        catch (IOException e)
        {
            throw new RuntimeException("image " + id + ": " + e.getMessage());
        }
    }

    /**
     * One loading step: image id, when the game has one under that id and load() has not
     * already read it.
     */
    public final void loadSprite(int id)
    {
        if (widths[id] > 0 && images[id] == null)
        {
            images[id] = loadImage(id);
        }
    }

    /**
     * Makes image dst from image src with every pixel moved percent of the way toward r, g, b.
     */
    public final void tint(int src, int dst, int percent, int r, int g, int b)
    {
        int[] rgb = pixels(src);
        for (int i = 0; i < rgb.length; i++)
        {
            int c = rgb[i];
            int cr = (c >> 16) & 0xff;
            int cg = (c >> 8) & 0xff;
            int cb = c & 0xff;
            cr += (r - cr) * percent / 100;
            cg += (g - cg) * percent / 100;
            cb += (b - cb) * percent / 100;
            rgb[i] = (c & 0xff000000) | (cr << 16) | (cg << 8) | cb;
        }
        store(src, dst, rgb);
    }

    /**
     * Makes image dst from image src with each colour from[i] replaced by to[i].
     */
    public final void setColors(int src, int dst, int[] from, int[] to)
    {
        int[] rgb = pixels(src);
        for (int i = 0; i < rgb.length; i++)
        {
            for (int j = 0; j < from.length; j++)
            {
                if ((rgb[i] & 0xffffff) == from[j])
                {
                    rgb[i] = (rgb[i] & 0xff000000) | to[j];
                    break;
                }
            }
        }
        store(src, dst, rgb);
    }

    private static int[] pixels(int id)
    {
        int[] rgb = new int[widths[id] * heights[id]];
        images[id].getRGB(rgb, 0, widths[id], 0, 0, widths[id], heights[id]);
        return rgb;
    }

    private static void store(int src, int dst, int[] rgb)
    {
        widths[dst] = widths[src];
        heights[dst] = heights[src];
        images[dst] = Image.createRGBImage(rgb, widths[dst], heights[dst], true);
    }

    /**
     * Draws image id with its top left corner at x, y; flip 1 mirrors it left to right, 2 turns
     * it upside down.
     */
    public static void drawSprite(Graphics g, int id, int x, int y, int flip)
    {
        drawPart(g, id, widths[id], heights[id], x, y, flip);
    }

    private static void drawPart(Graphics g, int id, int w, int h, int x, int y, int flip)
    {
        int transform = flip == 1 ? Sprite.TRANS_MIRROR : flip == 2 ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
        g.g.drawRegion(images[id], 0, 0, w, h, transform, x, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
    }

    /**
     * Draws frame `frame` of sequence seq with the sequence's anchor at x, y. A flipped frame
     * turns about its anchor, so the anchor stays on the same spot of the figure.
     */
    public static void drawSprite(Graphics g, int seq, int x, int y, int frame, int delay, int flip)
    {
        int f = sequences[seq][frame];
        int w = extents[f] * 2;
        int h = heightTable[f];
        int left = flip == 1 ? x - (w - offsetX[seq]) : x - offsetX[seq];
        int top = flip == 2 ? y - (h - offsetY[seq]) : y - offsetY[seq];
        drawPart(g, frameImage[f], w, h, left, top, flip);
    }

    /**
     * Advances sequence seq one tick from frame and delay; the result is left in frameTable,
     * delayTable and flipTable. With once set the sequence stops on its last frame.
     */
    public static void loadFrame(int seq, int frame, int delay, boolean flipped, boolean once)
    {
        if (++delay >= sequenceDelay[seq])
        {
            delay = 0;
            if (++frame >= sequences[seq].length)
            {
                frame = once ? frame - 1 : 0;
            }
        }
        frameTable[seq] = frame;
        delayTable[seq] = delay;
        flipTable[seq] = flipped;
    }

    /**
     * The hit boxes (x, y from the owner's centre, width, height) of frame kind + part; variant 1
     * mirrors them left to right. Null when that frame has no body.
     */
    public static short[] hitShapes(int kind, int variant, int part)
    {
        int f = kind + part;
        if (f >= extents.length || extents[f] == 0)
        {
            return null;
        }
        int x = variant == 1 ? hitOffsets[f] - hitWidths[f] : -hitOffsets[f];
        return new short[] { (short) x, (short) -(heightTable[f] >> 1), hitWidths[f], heightTable[f] };
    }

    /**
     * True when the box x1, y1, w1, h1 overlaps the box x2, y2, w2, h2 (top left corners).
     */
    public static boolean boxOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * True when two objects around their centres x, y, of width w, overlap: across, by their
     * widths, and down, by their depths measured from their tops.
     */
    public static boolean intersects(int x1, int y1, int w1, int h1, int d1, int x2, int y2, int w2, int h2, int d2)
    {
        return boxOverlap(x1 - (w1 >> 1), y1 - (h1 >> 1), w1, d1, x2 - (w2 >> 1), y2 - (h2 >> 1), w2, d2);
    }
}
