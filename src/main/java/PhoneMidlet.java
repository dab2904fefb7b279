import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program as the phone starts it: it makes the game canvas in state 0, the "Enable Sound?"
 * prompt, shows it full screen and starts its loop.
 */
public final class PhoneMidlet extends MIDlet
{
    private GameMidlet game;

    protected void startApp()
    {
        if (game == null)
        {
            game = new GameMidlet(this, (byte) 0, (short) 176, (short) 208);
            game.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(game);
            game.start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        Sound.stopAll();
    }
}
