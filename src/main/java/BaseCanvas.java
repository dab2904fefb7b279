/*
 * Drives the game from one thread that start launches. Each pass of run calls step under the
 * canvas lock, then repaint and serviceRepaints copy the frame to the display. Key and visibility
 * events go to screens[currentState] under the same lock, so they never run during a tick or a
 * draw. screens and currentState must be set before start.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas that runs the game: each period it ticks the current screen, paints it into one
 * offscreen image that is kept between frames, and shows that image.
 */
public abstract class BaseCanvas extends Canvas implements Runnable
{
    public Screen[] screens;

    public byte currentState;

    private final MIDlet midlet;

    private final Image frame;

    private final Graphics graphics;

    private final Sprites sprites = new Sprites();

    private int period;

    private Thread loop;

    public BaseCanvas(MIDlet midlet, short width, short height)
    {
        this.midlet = midlet;
        frame = Image.createImage(width, height);
        graphics = new Graphics(frame.getGraphics(), width, height);
    }

    public final void setFrameRate(int period)
    {
        this.period = period;
    }

    public final byte getState()
    {
        return currentState;
    }

    public final Sprites getSprites()
    {
        return sprites;
    }

    /**
     * Starts the loop; it runs until the program leaves.
     */
    public final void start()
    {
        loop = new Thread(this);
        loop.start();
    }

    public final void run()
    {
        while (loop != null)
        {
            // The deadline is taken before the work, so the work's time counts against the period:
            // with period 50 and 30 ms of work, the sleep is 20.
            long next = System.currentTimeMillis() + period;
            step();
            repaint();
            // Waits until paint has copied the frame, so the next step does not draw into the
            // image while it is being shown.
            serviceRepaints();
            long wait = next - System.currentTimeMillis();
            try
            {
                // An overrun pass still sleeps 1 ms so other threads get to run.
                Thread.sleep(wait > 0 ? wait : 1);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    /**
     * One period: the current screen's tick, then its frame.
     */
    public final synchronized void step()
    {
        screens[currentState].tickScreen();
        // Clears any clip left by drawRegion, so the new frame can reach the whole screen.
        graphics.reset();
        screens[currentState].drawScreen(graphics);
    }

    protected final void paint(javax.microedition.lcdui.Graphics g)
    {
        g.drawImage(frame, 0, 0, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
    }

    /**
     * Leaves the program.
     */
    public final void goBack()
    {
        // run's loop ends after its current pass.
        loop = null;
        Sound.stopAll();
        midlet.notifyDestroyed();
    }

    protected final synchronized void keyPressed(int code)
    {
        screens[currentState].onKeyPressed(code);
    }

    protected final synchronized void keyReleased(int code)
    {
        screens[currentState].resetKey(code);
    }

    protected final synchronized void hideNotify()
    {
        screens[currentState].checkPauseState();
    }

    protected final synchronized void showNotify()
    {
        screens[currentState].onShow();
    }
}
