/**
 * Draws the game's images into the frame through the lcdui Graphics of the offscreen image.
 */
public final class Graphics
{
    public final javax.microedition.lcdui.Graphics g;

    private final int width;

    private final int height;

    public Graphics(javax.microedition.lcdui.Graphics g, int width, int height)
    {
        this.g = g;
        this.width = width;
        this.height = height;
    }

    public final void setColor(int rgb)
    {
        g.setColor(rgb);
    }

    public final void fillRect(int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    public final void drawRect(int x, int y, int w, int h)
    {
        g.drawRect(x, y, w, h);
    }

    /**
     * Lets drawing reach the whole screen again.
     */
    public final void resetClip()
    {
        g.setClip(0, 0, width, height);
    }

    /**
     * Puts the clip back to normal after a clipped draw.
     */
    public final void reset()
    {
        resetClip();
    }

    public final void drawSprite(int id, int x, int y)
    {
        Sprites.drawSprite(this, id, x, y, 0);
    }

    /**
     * Draws image id at x + ox, y + oy, showing only the part inside the box x, y, w, h. The clip
     * stays set until reset or resetClip.
     */
    public final void drawRegion(int id, int x, int y, int w, int h, int ox, int oy)
    {
        g.setClip(x, y, w, h);
        Sprites.drawSprite(this, id, x + ox, y + oy, 0);
    }
}
