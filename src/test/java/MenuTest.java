/*
 * Drives a headless phone through the start-up, loading, title menu, settings and instructions
 * screens by key codes and state numbers, and checks the font and image code those screens draw
 * with. Phone makes each game and advances it one period per step call, so timing is counted in
 * steps rather than time; only the first test waits on the real loop. Sound, Sprites and the
 * booted phone are static and shared across tests, so a test sets what it depends on, such as the
 * sound flag, before driving a game.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
    /**
     * Colour expected where the menu arrow is drawn, compared with Phone.pixel results, which are
     * already masked to 24 bits.
     */
    private static final int ARROW = 0xffff00;

    /**
     * Runs the real loop, so it polls with sleeps, and the timeout stops it hanging if a state is
     * never reached.
     */
    @Test(timeout = 20000)
    public void startAsksForSoundThenLoadsToTheTitle() throws Exception
    {
        GameMidlet game = Phone.running();
        assertEquals(0, game.getState());
        Phone.press(game, -6);
        assertTrue(Sound.isEnabled());
        assertEquals(1, game.getState());
        while (game.getState() != 2)
        {
            Thread.sleep(20);
        }
        // Once loading ends, every sprite id from 1 to 46 with a nonzero width must have an image,
        // and every zero-width id must have none.
        for (int id = 1; id <= 46; id++)
        {
            assertEquals("image " + id, Sprites.widths[id] > 0, Sprites.images[id] != null);
        }
        Phone.press(game, 53);
        assertEquals(3, game.getState());
        // EXIT ends the program
        Phone.press(game, -7);
        // boot returns the midlet already booted, so this checks that its context is gone after
        // EXIT.
        assertNull(MIDletBridge.getMIDletContext(Phone.boot()));

        // Sound was left on above, so a fresh game in state 0 shows that -7 turns it off and still
        // moves on to state 1.
        GameMidlet silent = Phone.game(0);
        Phone.press(silent, -7);
        assertFalse(Sound.isEnabled());
        assertEquals(1, silent.getState());
    }

    @Test
    public void loadingCountsUpToFinishedThenPromptsForAKey()
    {
        // Each step is one period, and the loop counts how many it takes for loading to leave
        // state 13.
        GameMidlet game = Phone.game(13);
        GameScreen loading = (GameScreen) game.screens[13];
        int steps = 0;
        while (game.getState() == 13)
        {
            game.step();
            steps++;
        }
        // loadProgress stops at 47, one past the last image id checked in the first test.
        assertEquals(47, loading.loadProgress);
        // ten more periods show "Finished" before the prompt
        assertTrue(steps > 10);
        assertEquals(2, game.getState());
        // Loading gives image 41 the width of image 13, and image 46 the height of image 1.
        assertEquals(Sprites.widths[13], Sprites.widths[41]);
        assertEquals(Sprites.heights[1], Sprites.heights[46]);
    }

    @Test
    public void titleMenuMovesWithinItsItemsAndOpensThem()
    {
        GameMidlet game = Phone.title();
        // The arrow starts at y 184; after the presses below it sits at y 160, that entry opens
        // state 9, and -7 leaves it for state 3.
        assertNotEquals(ARROW, Phone.pixel(game, 87, 160));
        assertEquals(ARROW, Phone.pixel(game, 87, 184));
        Phone.press(game, -1);
        for (int i = 0; i < 8; i++)
        {
            Phone.press(game, -2);
        }
        assertEquals(ARROW, Phone.pixel(game, 87, 160));
        assertNotEquals(ARROW, Phone.pixel(game, 87, 184));
        Phone.press(game, -5);
        assertEquals(9, game.getState());
        Phone.press(game, -7);
        assertEquals(3, game.getState());

        // Indexed by how many 56 presses (MIDP's KEY_NUM8) come before 53 (KEY_NUM5), so entries 0
        // and 1 are unused; as many -2 presses reach the same screens elsewhere, with 2 opening 7,
        // 3 opening 4 and 4 opening 8.
        String[] opened = { "", "", "7", "4", "8" };
        for (int item = 2; item <= 4; item++)
        {
            // A new game each time, so the count starts from where title() leaves the arrow.
            game = Phone.title();
            for (int i = 0; i < item; i++)
            {
                Phone.press(game, 56);
            }
            Phone.press(game, 53);
            assertEquals(opened[item], "" + game.getState());
        }
    }

    @Test
    public void settingsApplySoundOnlyOnConfirm()
    {
        // Sound is static and the first test turns it on, so it is switched off here to make the
        // change visible.
        Sound.setEnabled(false);
        GameMidlet game = Phone.title();
        for (int i = 0; i < 3; i++)
        {
            Phone.press(game, -2);
        }
        Phone.press(game, -5);
        assertEquals(4, game.getState());
        // The second -5 changes only the screen's choice; nothing is applied until -7 confirms it
        // and returns to state 3.
        Phone.press(game, -5);
        assertFalse(Sound.isEnabled());
        Phone.press(game, -7);
        assertTrue(Sound.isEnabled());
        assertEquals(3, game.getState());

        // two toggles leave it as it was
        for (int i = 0; i < 3; i++)
        {
            Phone.press(game, -2);
        }
        // The first of these three -5 presses opens settings again, and the other two cancel each
        // other out.
        Phone.press(game, -5);
        Phone.press(game, -5);
        Phone.press(game, -5);
        Phone.press(game, -7);
        assertTrue(Sound.isEnabled());
    }

    @Test
    public void instructionsScrollWithKeyRepeatAndGoBack()
    {
        GameMidlet game = Phone.title();
        for (int i = 0; i < 4; i++)
        {
            Phone.press(game, -2);
        }
        Phone.press(game, -5);
        assertEquals(8, game.getState());
        GameScreen text = (GameScreen) game.screens[8];
        // Reads the screen's private row count and text lines; the text must be longer than the
        // view for scrolling to matter.
        int rows = ((Integer) Phone.field(text, "visibleRows")).intValue();
        String[] lines = (String[]) Phone.field(text, "items");
        assertTrue(lines.length > rows);
        for (int i = 0; i < lines.length; i++)
        {
            // Every trimmed line must fit in 136 pixels of the soft-key font.
            assertTrue(lines[i], ScoreBoard.softKeyFont.measureString(lines[i].trim()) <= 136);
        }
        // Nothing arrow-coloured is drawn here while the text is at its top.
        assertNotEquals(ARROW, Phone.pixel(game, 168, 38));

        // A held key moves the cursor once on press and once more by repeat within five steps;
        // after release, ten steps change nothing.
        game.keyPressed(-2);
        assertEquals(1, Phone.field(text, "cursor"));
        Phone.steps(game, 5);
        assertEquals(2, Phone.field(text, "cursor"));
        game.keyReleased(-2);
        Phone.steps(game, 10);
        assertEquals(2, Phone.field(text, "cursor"));
        assertEquals(ARROW, Phone.pixel(game, 168, 38));
        // Pressing more times than there are lines stops the cursor at lines.length - rows; for
        // example, 20 lines shown 8 at a time stop at 12.
        for (int i = 0; i < lines.length; i++)
        {
            Phone.press(game, 56);
        }
        assertEquals(lines.length - rows, Phone.field(text, "cursor"));

        Phone.press(game, -7);
        assertEquals(3, game.getState());
    }

    @Test
    public void fontMeasuresAlignsAndWraps()
    {
        Font font = new Font((short) 5, new byte[] { 4, 5, 3 }, (byte) 8, new char[] { 'a', 'b', ' ' });
        // 4 + 5 + 3 = 12, and a character that is not in the table advances 0.
        assertEquals(12, font.measureString("ab "));
        assertEquals(0, font.advanceOf('z'));

        // "ab ab " is exactly 4+5+3+4+5+3 = 24 wide, so the last word starts a new line.
        String[] lines = font.wrap("ab ab ab".toCharArray(), 24);
        assertArrayEquals(new String[] { "ab ab ", "ab" }, lines);
        // a word wider than the line is cut where it overflows
        assertArrayEquals(new String[] { "abab", "ab" }, font.wrap("ababab".toCharArray(), 18));
        // a newline ends the line and turns into a space
        assertArrayEquals(new String[] { "a ", "b" }, font.wrap("a\nb".toCharArray(), 100));
        // Empty input gives no lines at all.
        assertEquals(0, font.wrap(new char[0], 10).length);
        // a glyph wider than the line still takes a line of its own
        assertArrayEquals(new String[] { "b", "a" }, font.wrap("ba".toCharArray(), 4));
    }

    @Test
    public void derivedImagesBlendAndRecolour()
    {
        // Reaching the title runs loading, which builds the images read below; for image 43, red
        // 0x60 = 96 moves 70% of its 80 gap toward 16, giving 40 = 0x28.
        Phone.title();
        // sky 0x6090e0 taken 70% of the way to 16, 0, 0
        assertEquals(0x282c44, colour(43));
        // the band tile's green replaced by near white
        assertEquals(0xfffffe, colour(42));
        assertEquals(0x6ac56a, colour(11));
    }

    private static int colour(int id)
    {
        // Reads the top-left pixel of a loaded image and drops the alpha byte.
        int[] rgb = new int[1];
        Sprites.images[id].getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
