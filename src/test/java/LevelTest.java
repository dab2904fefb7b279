/*
 * Plays the level screen through GameMidlet and the Phone helper and checks the start of level 1,
 * flying and the following camera, humans and the rope, throwing a held vehicle, running out of
 * fuel, the fuel drain, and leaving and resuming a level. player and state read private fields of
 * screens[11] by name. until steps up to a limit and then asserts, so a state that is never
 * reached fails the test instead of looping.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelTest
{
    private static GameState player(GameMidlet game)
    {
        return (GameState) Phone.field(game.screens[11], "player");
    }

    private static int state(GameMidlet game)
    {
        return Phone.number(game.screens[11], "state");
    }

    /** Steps until the level screen reaches state, at most limit periods. */
    private static void until(GameMidlet game, int state, int limit)
    {
        for (int i = 0; i < limit && state(game) != state; i++)
        {
            game.step();
        }
        assertEquals(state, state(game));
    }

    @Test
    public void newGameOpensLevelOneAndTheUfoFliesWithTheViewFollowing()
    {
        GameMidlet game = Phone.title();
        Phone.press(game, -5);
        // Key -5 on the title switches the game to state 11. The level screen then passes through
        // its states 0, 1 and 2 within 20, 80 and 10 steps.
        assertEquals(11, game.getState());
        until(game, 0, 20);
        until(game, 1, 80);
        until(game, 2, 10);
        assertEquals(1, LevelScreen.level);
        // Two pixel probes fix the colours of the first frame drawn in play.
        assertEquals(0x6090e0, Phone.pixel(game, 2, 60));
        assertEquals(0x303030, Phone.pixel(game, 170, 20));

        GameState player = player(game);
        int x = player.playerX;
        game.keyPressed(-4);
        Phone.steps(game, 20);
        game.keyReleased(-4);
        // Holding key -4 for 20 steps moves the UFO more than 50 px, and the camera stays 104 px
        // left of it.
        assertTrue(player.playerX > x + 50);
        assertEquals(player.playerX - 104, Phone.number(game.screens[11], "cameraX"));
        int y = player.playerY;
        game.keyPressed(56);
        Phone.steps(game, 5);
        game.keyReleased(56);
        // Holding key 56 for 5 steps increases playerY, which moves the UFO toward the ground at
        // 208.
        assertTrue(player.playerY > y);
    }

    @Test
    public void humansFleeAndTheCupulePullsOneUpToBeDevoured()
    {
        GameMidlet game = Phone.play();
        GameState player = player(game);
        // parked enemies neither shoot nor get caught
        Enemy[] enemies = (Enemy[]) Phone.field(game.screens[11], "enemies");
        // Every enemy is set to state 22, so only the human takes part.
        for (int i = 0; i < enemies.length; i++)
        {
            enemies[i].setState((byte) 22);
        }
        Mover human = ((Mover[]) Phone.field(game.screens[11], "humans"))[0];
        human.reset(player.playerX + 40, 208, 0, 1408, 1, 0);
        human.setState((byte) 0);
        game.step();
        // A human 40 px from the UFO turns to state 5 after one step.
        assertEquals(5, human.state);

        Phone.press(game, -5);
        assertEquals(14, player.mode);
        Phone.steps(game, 30);
        // After 30 steps the rope reaches from the UFO to the ground at 208.
        assertEquals(208 - player.playerY, player.ropeLength);
        GameState.fuel = 50;
        human.reset(player.playerX, 208, 0, 1408, 1, 0);
        human.setState((byte) 0);
        game.step();
        // Fuel is lowered to 50 so any gain shows. A human under the rope enters state 2 and later
        // state 4, which raises the fuel.
        assertEquals(2, human.state);
        for (int i = 0; i < 60 && human.state != 4; i++)
        {
            game.step();
        }
        assertTrue(GameState.fuel > 50);
        Phone.press(game, 53);
        // Key 53 takes the UFO out of rope mode.
        assertEquals(0, player.mode);

        // devouring never takes the fuel past 100
        GameState.fuel = 98;
        human.setState((byte) 4);
        assertEquals(100, GameState.fuel);
    }

    @Test
    public void aVehicleOnTheRopeSwingsAndIsThrownIntoHumansAndEnemies()
    {
        GameMidlet game = Phone.play();
        GameState player = player(game);
        Enemy[] enemies = (Enemy[]) Phone.field(game.screens[11], "enemies");
        Enemy vehicle = null;
        Enemy walker = null;
        for (int i = 0; i < enemies.length; i++)
        {
            if (enemies[i].type == 1)
            {
                vehicle = enemies[i];
            }
            if (enemies[i].type == 0)
            {
                walker = enemies[i];
            }
        }
        // The vehicle is held still under the UFO so the rope can catch it.
        vehicle.x = player.playerX;
        vehicle.speed = 0;
        Phone.press(game, -5);
        for (int i = 0; i < 40 && player.mode != 15; i++)
        {
            game.step();
        }
        Enemy held = player.lockedTarget;
        assertEquals(5, held.state);

        game.keyPressed(-4);
        Phone.steps(game, 15);
        game.keyReleased(-4);
        // Holding key -4 for 15 steps swings the held vehicle past -20. Pressing -5 then throws
        // it, moving it to state 8 and releasing the lock.
        assertTrue(player.swingAngle < -20);
        Phone.press(game, -5);
        assertEquals(8, held.state);
        assertNull(player.lockedTarget);

        Mover[] humans = (Mover[]) Phone.field(game.screens[11], "humans");
        Mover human = humans[0];
        // where the flying vehicle will be after this tick
        human.reset(held.x + held.speed, held.y + Math.min(held.velY + 1, 10) + 6, 0, 1408, 1, 0);
        human.setState((byte) 0);
        // A second human 120 px away shows that only a human close to the vehicle is knocked.
        humans[1].reset(held.x + 120, human.y, 0, 1408, 1, 0);
        humans[1].setState((byte) 0);
        game.step();
        assertTrue(human.state == 6 || human.state == 7);
        // one away from the vehicle is not knocked
        assertTrue(humans[1].state != 6 && humans[1].state != 7);

        int score = GameState.score;
        walker.setState((byte) 0);
        walker.x = held.x + held.speed;
        walker.y = held.y + Math.min(held.velY + 1, 10);
        game.step();
        // A walker in the vehicle's path scores 50 and reaches state 9 within 60 steps.
        assertEquals(score + 50, GameState.score);
        for (int i = 0; i < 60 && walker.state != 9; i++)
        {
            game.step();
        }
        assertEquals(9, walker.state);
    }

    @Test
    public void outOfFuelTheUfoFallsAndIsArrested() throws Exception
    {
        // The scores record store is deleted so both rounds start from the same empty table.
        RecordStore.deleteRecordStore("scores");
        for (int full = 0; full < 2; full++)
        {
            GameMidlet game = Phone.play();
            GameState player = player(game);
            GameState.fuel = 1;
            game.step();
            // With 1 fuel, one step empties it. The screen enters state 6 and the UFO state 24.
            assertEquals(0, GameState.fuel);
            assertEquals(6, state(game));
            assertEquals(24, player.state);
            for (int i = 0; i < 60 && player.state != 25; i++)
            {
                game.step();
            }
            // The UFO falls until state 25, resting with its centre HEIGHT / 2 above the ground at
            // 208.
            assertEquals(208 - GameState.HEIGHT / 2, player.playerY);
            Phone.steps(game, 6);
            // Six steps later the middle of the screen, (88, 100), is white.
            assertEquals(0xffffff, Phone.pixel(game, 88, 100));
            until(game, 9, 10);
            if (full == 1)
            {
                // In the second round five entries of 10000 are inserted before leaving, and the
                // game then goes to state 3 instead of the state 10 of the first round.
                for (int i = 0; i < 5; i++)
                {
                    ((ScoreBoard) Phone.field(game.screens[11], "app")).insertEntry("TOP", 9, 10000);
                }
            }
            Phone.press(game, -7);
            game.step();
            assertEquals(full == 0 ? 10 : 3, game.getState());
        }
    }

    @Test
    public void fuelDrainsEverySeventyTicksOnLevelOneAndFiftyFromLevelFive()
    {
        for (int level = 1; level <= 5; level += 4)
        {
            GameMidlet game = Phone.title();
            Phone.press(game, -5);
            LevelScreen.level = (byte) level;
            until(game, 2, 100);
            GameState player = player(game);
            int period = level == 1 ? 70 : 50;
            game.step();
            // The first step drains 1 fuel.
            assertEquals(99, GameState.fuel);
            for (int i = 1; i < period; i++)
            {
                // The UFO is held in state 26, in which Turret.collidePlayer charges nothing. The
                // next period - 1 steps leave the fuel at 99.
                player.setState((byte) 26);
                game.step();
            }
            assertEquals(99, GameState.fuel);
            // The next step drains again. On level 1 that is step 71, 70 ticks after the first
            // drain; on level 5 it is step 51.
            game.step();
            assertEquals(98, GameState.fuel);
        }
    }

    @Test
    public void pauseMenuTitleAndHidingAllKeepTheSameLevel()
    {
        GameMidlet game = Phone.play();
        Screen level = game.screens[11];
        // Key -7 pauses to state 6, and -5 resumes the very same level screen object.
        Phone.press(game, -7);
        assertEquals(6, game.getState());
        Phone.steps(game, 5);
        Phone.press(game, -5);
        assertEquals(11, game.getState());
        assertSame(level, game.screens[11]);

        Phone.press(game, -7);
        Phone.press(game, -2);
        Phone.press(game, -5);
        // In the pause menu, one -2 then -5 leads to state 5, and two -2 then -5 lead to state 3.
        assertEquals(5, game.getState());
        Phone.press(game, -7);
        assertEquals(6, game.getState());
        Phone.press(game, -2);
        Phone.press(game, -2);
        Phone.press(game, -5);
        assertEquals(3, game.getState());
        // The first item of the menu in state 3 is RESUME GAME, and choosing it returns to the
        // same screen in its state 2.
        assertEquals("RESUME GAME", ((String[]) Phone.field(game.screens[3], "items"))[0]);
        Phone.press(game, -5);
        assertSame(level, game.screens[11]);
        assertEquals(2, state(game));

        // Key -6 during play also opens state 3.
        Phone.press(game, -6);
        assertEquals(3, game.getState());
        Phone.press(game, -5);
        assertSame(level, game.screens[11]);

        // hideNotify pauses the game the same way key -7 does.
        game.hideNotify();
        assertEquals(6, game.getState());
        Phone.press(game, -5);
        assertSame(level, game.screens[11]);

        // lock mode 2 keeps the screen of a state it stays in, and makes one that was not kept
        game.setLockMode((byte) 2);
        game.setState((byte) 11);
        assertSame(level, game.screens[11]);
        game.setLockMode((byte) 2);
        game.setState((byte) 7);
        assertNotNull(game.screens[7]);
    }
}
