import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the real start class in MicroEmulator's headless mode once, and makes games as it makes
 * them, driven one period at a time by the tests instead of by their loop.
 */
final class Phone
{
    private static PhoneMidlet midlet;

    static synchronized PhoneMidlet boot()
    {
        if (midlet == null)
        {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "PhoneMidlet" });
            midlet = (PhoneMidlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** The game the start class runs, once it has made it current. */
    static GameMidlet running() throws InterruptedException
    {
        while (Display.getDisplay(boot()).getCurrent() == null)
        {
            Thread.sleep(10);
        }
        return (GameMidlet) Display.getDisplay(midlet).getCurrent();
    }

    /** A game made as the start class makes it, in the given state, without its loop. */
    static GameMidlet game(int state)
    {
        boot();
        return new GameMidlet(midlet, (byte) state, (short) 176, (short) 208);
    }

    /** A game past loading, on the title menu. */
    static GameMidlet title()
    {
        GameMidlet game = game(13);
        while (game.getState() != 2)
        {
            game.step();
        }
        press(game, -5);
        return game;
    }

    static void steps(GameMidlet game, int n)
    {
        for (int i = 0; i < n; i++)
        {
            game.step();
        }
    }

    static void press(GameMidlet game, int code)
    {
        game.keyPressed(code);
        game.keyReleased(code);
    }

    /** Draws the current screen into a new frame and returns the colour at x, y. */
    static int pixel(GameMidlet game, int x, int y)
    {
        Image frame = Image.createImage(176, 208);
        game.screens[game.getState()].drawScreen(new Graphics(frame.getGraphics(), 176, 208));
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** A private field of the game's screens, read as the screen itself sees it. */
    static Object field(Object owner, String name)
    {
        try
        {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** A private number of the game's screens. */
    static int number(Object owner, String name)
    {
        return ((Number) field(owner, name)).intValue();
    }

    /** NEW GAME from the title, run until play starts; the level screen is game.screens[11]. */
    static GameMidlet play()
    {
        GameMidlet game = title();
        press(game, -5);
        while (number(game.screens[11], "state") != 2)
        {
            game.step();
        }
        return game;
    }
}
