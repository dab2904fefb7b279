import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's music, one MIDI resource per id: 0 the title theme, 1 the level start, 2 the arrest.
 * A phone that cannot play it stays silent.
 */
public final class Sound
{
    private static boolean enabled;

    private static Player player;

    public static boolean isEnabled()
    {
        return enabled;
    }

    public static void setEnabled(boolean on)
    {
        enabled = on;
        if (!on)
        {
            stopAll();
        }
    }

    /**
     * Plays tune id from its start, once or looping, in place of the one playing.
     */
    public static void play(int id, boolean loop)
    {
        if (!enabled)
        {
            return;
        }
        stopAll();
        try
        {
            player = Manager.createPlayer(Sound.class.getResourceAsStream("/" + id + ".mid"), "audio/midi");
            player.realize();
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        }
        catch (Exception e)
        {
            // no audio on this phone
            player = null;
        }
    }

    /**
     * Stops the music; the tune can be started again.
     */
    public static void stopMidi()
    {
        if (player != null)
        {
            try
            {
                player.stop();
            }
            catch (Exception e)
            {
                // already stopped
            }
        }
    }

    /**
     * Stops the music and lets its player go.
     */
    public static void stopAll()
    {
        stopMidi();
        if (player != null)
        {
            player.close();
            player = null;
        }
    }
}
