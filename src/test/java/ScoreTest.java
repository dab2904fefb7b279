/*
 * Checks the five-row score table kept in the record store named scores: its ordering, how a
 * qualifying result is entered and saved, the saved continue level, and the high score screen that
 * shows it. A fresh ScoreBoard reads what earlier ones saved, so tests fill the table with one
 * board and check it through another or through a game's screens. The store is deleted before each
 * test, so every table starts empty.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class ScoreTest
{
    @Before
    public void emptyStore() throws Exception
    {
        // The emulator is booted before the store is touched; deleting a store that does not exist
        // throws, and that is ignored.
        Phone.boot();
        try
        {
            RecordStore.deleteRecordStore("scores");
        }
        catch (Exception e)
        {
            // none yet
        }
    }

    @Test
    public void highScoreShowsTheFiveRowsAndGoesBack()
    {
        // This board saves the entries, and the title's score screen reads them back.
        ScoreBoard board = new ScoreBoard();
        board.insertEntry("ALPHA", 3, 900);
        board.insertEntry("BETA ", 2, 400);
        GameMidlet game = Phone.title();
        Phone.press(game, -2);
        Phone.press(game, -2);
        Phone.press(game, -5);
        assertEquals(7, game.getState());
        // Rows without an entry show as empty names.
        assertArrayEquals(new String[] { "ALPHA", "BETA ", "", "", "" }, (String[]) Phone.field(game.screens[7], "items"));
        Phone.press(game, -7);
        assertEquals(3, game.getState());
    }

    @Test
    public void aQualifyingGameEntersANameInItsRow()
    {
        ScoreBoard board = new ScoreBoard();
        // Scores run from 1000 to 5000, so the table is full and ROW 1 is lowest.
        for (int i = 1; i <= 5; i++)
        {
            board.insertEntry("ROW " + i, 1, i * 1000);
        }
        GameMidlet game = Phone.title();
        LevelScreen.level = 2;
        GameState.score = 2500;
        game.setState((byte) 10);
        GameScreen entry = (GameScreen) game.screens[10];
        // 2500 falls below 3000 and above 2000, so it takes slot 3, ROW 1 drops off, and the row
        // shows AAAAA until it is edited.
        assertEquals(3, Phone.number(entry, "selectedSlot"));
        assertArrayEquals(new String[] { "ROW 5", "ROW 4", "ROW 3", "AAAAA", "ROW 2" }, (String[]) Phone.field(entry, "items"));

        // These presses turn the placeholder into 9B AA; -5 then saves it and opens the score
        // screen.
        Phone.press(game, -4);
        Phone.press(game, -2);
        Phone.press(game, -4);
        Phone.press(game, -1);
        Phone.press(game, -3);
        Phone.press(game, -3);
        Phone.press(game, -1);
        Phone.press(game, -1);
        Phone.press(game, -5);
        assertEquals(7, game.getState());
        // New boards read back the saved name, score and level of that row.
        assertArrayEquals(new String[] { "ROW 5", "ROW 4", "ROW 3", "9B AA", "ROW 2" }, new ScoreBoard().getNames());
        assertEquals(2500, new ScoreBoard().getScores()[3]);
        assertEquals(2, new ScoreBoard().getLevels()[3]);
    }

    @Test
    public void continueStartsAtTheSavedLevelWithNoScore()
    {
        GameMidlet game = Phone.play();
        // A zero time limit ends level 1 on the next step.
        GameState.timeLimit = 0;
        GameState.score = 700;
        game.step();
        // level 1 goes straight on to level 2, which is saved
        assertEquals(2, LevelScreen.level);
        // The level reached is saved to the board as well as set in LevelScreen.
        assertEquals(2, new ScoreBoard().level);

        game = Phone.title();
        // The title entry one below the start opens level screen 11 at the saved level, with the
        // score cleared.
        Phone.press(game, -2);
        Phone.press(game, -5);
        assertEquals(11, game.getState());
        assertEquals(2, LevelScreen.level);
        assertEquals(0, GameState.score);
    }

    @Test
    public void resultsRankByScoreThenLevelAndTheLastRowDropsOff()
    {
        ScoreBoard board = new ScoreBoard();
        // An empty store gives level 1 and blank names, and even a score of 0 qualifies.
        assertEquals(1, board.level);
        assertArrayEquals(new String[] { "", "", "", "", "" }, board.getNames());
        assertTrue(board.qualifies(1, 0));

        board.insertEntry("FIRST", 2, 500);
        board.insertEntry("LATER", 2, 500);
        board.insertEntry("HIGHR", 3, 500);
        board.insertEntry("LOWER", 1, 500);
        board.insertEntry("BEST ", 1, 800);
        // Higher score comes first, then higher level; rows with equal score and level keep
        // insertion order, so FIRST stays ahead of LATER.
        assertArrayEquals(new String[] { "BEST ", "HIGHR", "FIRST", "LATER", "LOWER" }, board.getNames());
        // With five rows, 500 at level 1 only ties LOWER at the bottom and does not qualify, while
        // 500 at level 2 would go after LATER, at index 4.
        assertFalse(board.qualifies(1, 500));
        assertEquals(4, board.findSlot(2, 500));
        // 501 beats every 500, so it goes second and pushes LOWER out.
        board.insertEntry("NEXT ", 2, 501);
        assertArrayEquals(new String[] { "BEST ", "NEXT ", "HIGHR", "FIRST", "LATER" }, board.getNames());

        // the copies handed out leave the table alone
        board.getNames()[0] = "X";
        board.getScores()[0] = 1;
        assertEquals("BEST ", board.getNames()[0]);
        assertEquals(800, board.getScores()[0]);

        // reset clears the saved table, and a new board reads it as all zero scores.
        board.reset();
        assertArrayEquals(new int[5], new ScoreBoard().getScores());
    }
}
