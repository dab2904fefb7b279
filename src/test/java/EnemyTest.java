/*
 * Drives the game through GameMidlet and the Phone helper, reading private fields of the level
 * screen (screens[11]) by name, and checks how enemies move, shoot, drop mines and traps, return
 * after being wrecked, and how turrets and bullets behave. The helpers below start a level (play),
 * step until a screen state (until), sweep enemies out of the way (clear) and set one moving
 * (place), so each test starts from a known field. GameState.fuel, GameState.score,
 * GameState.timeLimit and LevelScreen.level are static, so they carry from one test to the next,
 * and each test sets the ones it depends on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EnemyTest
{
    @Test
    public void enemiesOfTheLevelMoveShootAndComeBackAfterWrecked()
    {
        GameMidlet game = play(2);
        for (int type = 0; type < 10; type++)
        {
            // Level 2 is expected to hold enemies of types 0 to 4 and none of types 5 to 9.
            assertEquals("type " + type, type <= 4, find(game, type, -1) != null);
        }
        Enemy car = find(game, 1, -1);
        int x = car.x;
        game.step();
        // One step moves a type 1 enemy by exactly its speed.
        assertEquals(x + car.speed, car.x);

        clear(game);
        GameState ufo = (GameState) get(game, "player");
        // The walker is placed at the UFO's x with no speed, so the only thing that can cost fuel
        // is its shooting.
        Enemy walker = place(find(game, 0, -1), ufo.playerX, 201, 0, 0);
        int ticks = 0;
        // Fuel is refilled before every step, so when the UFO enters state 26 the only fuel lost
        // is from the hit that caused it. The loop gives up after 3000 ticks.
        while (ufo.state != 26 && ticks++ < 3000)
        {
            GameState.fuel = 100;
            game.step();
        }
        // a bullet's 5, perhaps with a tick's drain
        assertTrue(GameState.fuel <= 95 && GameState.fuel >= 94);

        int cam = num(game, "cameraX");
        // The walker is put in state 9 at 201 px past the right of the 176 px view. Two steps are
        // expected to make it live again and to move it outside the band from cam - 150 to cam +
        // 326, that is, 150 px beyond either edge.
        walker.setState((byte) 9);
        walker.x = cam + 176 + 201;
        Phone.steps(game, 2);
        assertEquals(0, walker.state);
        assertTrue(walker.x <= cam - 150 || walker.x >= cam + 326);
    }

    @Test
    public void carrierDropsAMineThenATrapThatHarmOnceFalling()
    {
        GameMidlet game = play(5);
        clear(game);
        // carrierIndex is read from the level screen, so the test needs no search for type 7.
        Enemy carrier = enemies(game)[num(game, "carrierIndex")];
        assertEquals(7, carrier.type);
        carrier.state = 0;
        carrier.x = 450;
        game.step();
        assertEquals(450 + carrier.speed, carrier.x);
        // The drop is the first enemy in state 23. It starts at the carrier's height and within 10
        // px of it across.
        Enemy mine = find(game, -1, 23);
        assertEquals(9, mine.type);
        assertEquals(carrier.y, mine.y);
        assertTrue(Math.abs(mine.x - carrier.x) <= 10);

        Enemy victim = find(game, 0, -1);
        int score = GameState.score;
        int ticks = 1;
        // Counting starts at 1, so ticks ending at 17 means the victim, held under the mine each
        // tick, turned to state 8 on the 16th step. This scored 50 and left the mine in phase 2.
        for (; victim.state != 8 && ticks < 40; ticks++)
        {
            place(victim, mine.x, mine.y + 4, 0, 0);
            game.step();
        }
        assertEquals(17, ticks);
        assertEquals(score + 50, GameState.score);
        assertEquals(2, mine.phase);

        // The condition increments ticks, so the count keeps running. The next state 23 enemy, a
        // trap, is expected to appear when the count reaches 52.
        while (find(game, -1, 23) == null && ticks++ < 60)
        {
            game.step();
        }
        Enemy trap = find(game, -1, 23);
        assertEquals(8, trap.type);
        assertEquals(52, ticks);
        while (trap.state == 23 && ticks++ < 90)
        {
            game.step();
        }
        // The trap is expected to end its fall live, lying at y 205.
        assertEquals(0, trap.state);
        assertEquals(205, trap.y);
    }

    @Test
    public void timeOutLeadsToTheTurretsThenTheNextLevelAndAfterTenTheEnding()
    {
        GameMidlet game = play(1);
        GameState.timeLimit = 0;
        game.step();
        // On level 1 a timeout goes straight to screen state 5 and moves the level on to 2.
        assertEquals(5, num(game, "state"));
        assertEquals(2, LevelScreen.level);

        until(game, 2);
        clear(game);
        Turret turret = ((Turret[]) get(game, "turrets"))[0];
        GameState ufo = (GameState) get(game, "player");
        ufo.playerX = 200;
        GameState.timeLimit = 0;
        game.step();
        // On level 2 a timeout leads to screen state 3. After 11 steps the camera sits 104 px left
        // of the turret, the same offset it keeps from the UFO. In state 4 it is back at 200 - 104
        // = 96.
        assertEquals(3, num(game, "state"));
        assertNotEquals(0, Phone.pixel(game, 2, 14));
        Phone.steps(game, 11);
        assertEquals(turret.x - 104, num(game, "cameraX"));
        assertEquals(0, Phone.pixel(game, 2, 14));
        until(game, 4);
        assertEquals(96, num(game, "cameraX"));

        ufo.playerX = turret.x;
        for (int i = 0; i < 70 && num(game, "bulletCount") == 0; i++)
        {
            game.step();
        }
        // The turret starts with a reload under 60 ticks and is type 0 on this level, so within 70
        // steps its first volley fires the 3 bullets that type 0 fires.
        assertEquals(3, num(game, "bulletCount"));
        // A blow of 1000 is far beyond any turret's health, so it dies at once. The level then
        // ends with state 5 and level 3.
        turret.damage(turret.x, turret.y, 1000);
        until(game, 5);
        assertEquals(3, LevelScreen.level);

        // Finishing level 10 leads to state 8. The pixel probe looks at row 158, one pixel into
        // the centred ending text.
        LevelScreen.level = 10;
        until(game, 2);
        GameState.timeLimit = 0;
        until(game, 4);
        turret = ((Turret[]) get(game, "turrets"))[0];
        turret.damage(turret.x, turret.y, 1000);
        until(game, 8);
        Phone.steps(game, 8);
        // the text under the ending picture
        assertNotEquals(0, Phone.pixel(game, 1 + (176 - ScoreBoard.softKeyFont.measureString("The Earth is mine!")) / 2, 158));
        Phone.press(game, -7);
        until(game, 5);
        // Key -7 leaves the ending, and the next level played is 11.
        assertEquals(11, LevelScreen.level);
    }

    @Test
    public void turretsDieAtNoHealthAndTwinsShareOnePool()
    {
        Turret walker = new Turret((byte) 0);
        walker.setup(704, 194, 3, 0);
        // a thrown vehicle costs it 10 and falls off
        Enemy thrown = place(new Enemy((byte) 1), 704, 194, 2, -2);
        thrown.setState((byte) 8);
        // The type 0 turret starts with 60 health. The thrown vehicle takes 10 from it and falls
        // off, shown by phase 2.
        thrown.hitTurret(walker);
        assertEquals(50, Phone.field(walker, "health"));
        assertEquals(2, thrown.phase);
        int score = GameState.score;
        // 49 more leaves 1, still alive. The final 1 reaches 0, which moves it to state 3 and adds
        // the 5000 points.
        walker.damage(704, 194, 49);
        assertEquals(0, walker.state);
        walker.damage(704, 194, 1);
        assertEquals(3, walker.state);
        assertEquals(score + 5000, GameState.score);
        // update increments the timer each tick and leaves state 3 once it exceeds 30, so the 31st
        // update gives state 6.
        for (int i = 0; i < 31; i++)
        {
            walker.update(new GameState());
        }
        assertEquals(6, walker.state);

        Turret flier = new Turret((byte) 3);
        flier.setup(704, 104, 5, 0);
        // Type 3 has 100 health, so a blow of 100 kills it. It enters state 36 and falls to y 208
        // - height / 2 before ending in state 19.
        flier.damage(704, 104, 100);
        assertEquals(36, flier.state);
        for (int i = 0; i < 80 && flier.state == 36; i++)
        {
            flier.update(new GameState());
        }
        assertEquals(19, flier.state);
        assertEquals(208 - flier.height / 2, flier.y);

        GameMidlet game = play(3);
        clear(game);
        GameState.timeLimit = 0;
        until(game, 4);
        Turret[] twins = (Turret[]) get(game, "turrets");
        // The twins share a pool of 80, so 79 leaves 1 and both twins stay alive.
        twins[1].damage(0, 0, 79);
        game.step();
        assertEquals(1, Turret.sharedHealth);
        assertEquals(0, twins[0].state + twins[1].state);
        score = GameState.score;
        // The last point empties the pool. After a step both twins are in state 3, and each scores
        // half of 5000, so the total adds 5000.
        twins[0].damage(0, 0, 1);
        game.step();
        assertEquals(3, twins[0].state);
        assertEquals(3, twins[1].state);
        assertEquals(score + 5000, GameState.score);
    }

    @Test
    public void bulletsCostFuelOnceBurstAndExpire()
    {
        GameState ufo = ufo();
        // The shot leaves 96 px below the UFO at 4 px a tick, so 40 ticks is more than enough for
        // it to arrive.
        Bullet shot = new Bullet(704, 150, 704, 54, 4, false, false);
        for (int i = 0; i < 40 && shot.state == 1; i++)
        {
            fly(shot, ufo);
        }
        assertEquals(3, shot.state);
        // A bullet costs 5 fuel and puts the UFO in state 26.
        assertEquals(95, GameState.fuel);
        assertEquals(26, ufo.state);
        // The burst lasts while six more ticks keep state 3. The seventh tick retires the shot to
        // state 0.
        for (int i = 0; i < 6; i++)
        {
            fly(shot, ufo);
        }
        assertEquals(3, shot.state);
        fly(shot, ufo);
        assertEquals(0, shot.state);

        Bullet shell = new Bullet(704, 54, 704, 0, 3, true, false);
        // A shell costs 10 fuel, taking it from 95 to 85.
        shell.hitPlayer(ufo);
        assertEquals(85, GameState.fuel);
        shell.state = 1;
        // With the view set at 176 instead of the 88 that fly uses, a single update retires the
        // shell.
        shell.setView(176, 100);
        shell.update();
        assertEquals(0, shell.state);
    }

    @Test
    public void carrierDropsOnlyInsideTheFieldAndTrapsAndMinesHarmLying()
    {
        // level 2 has none (the first test); level 3 the carrier and traps, mines from level 5
        GameMidlet game = play(3);
        assertNull(find(game, 9, -1));
        clear(game);
        Enemy carrier = enemies(game)[num(game, "carrierIndex")];
        // The carrier starts at x 10, moving 4 a tick. The first five steps drop nothing, and the
        // sixth drops a trap.
        place(carrier, 10, 50, 4, 0);
        Phone.steps(game, 5);
        assertNull(find(game, -1, 23));
        game.step();
        assertEquals(8, find(game, -1, 23).type);

        GameState ufo = ufo();
        ufo.mode = 14;
        // playerY 54 plus ropeLength 150 reaches 204, just above where the trap lies at 205.
        ufo.ropeLength = 150;
        Enemy trap = place(new Enemy((byte) 8), 704, 205, 0, 0);
        trap.setState((byte) 23);
        // A trap in state 23 costs nothing. A trap lying in state 0 costs 10 fuel and stays in
        // state 0.
        trap.collidePlayer(ufo);
        assertEquals(100, GameState.fuel);
        trap.setState((byte) 0);
        trap.collidePlayer(ufo);
        assertEquals(90, GameState.fuel);
        assertEquals(0, trap.state);
        ufo.state = 14;
        Enemy mine = place(new Enemy((byte) 9), 704, 205, 0, 0);
        // A mine costs 20 fuel, taking it from 90 to 70, and goes to state 8.
        mine.collidePlayer(ufo);
        assertEquals(70, GameState.fuel);
        assertEquals(8, mine.state);
    }

    @Test
    public void goneEnemiesComeBackOffViewAndTheFormationTogether()
    {
        GameMidlet game = play(6);
        clear(game);
        Enemy[] all = enemies(game);
        int cam = num(game, "cameraX");
        Enemy walker = place(find(game, 0, -1), cam - 150, 201, 0, 0);
        walker.setState((byte) 9);
        game.step();
        // A walker in state 9 just 150 px left of the camera is still in state 9 after a step.
        assertEquals(9, walker.state);

        place(walker, cam - 10, 201, -2, 0);
        walker.setState((byte) 11);
        int ticks = 0;
        for (; walker.state != 0 && ticks < 70; ticks++)
        {
            game.step();
        }
        // A walker in state 11 takes more than 20 ticks to come back, at most 70.
        assertTrue(ticks > 20);
        assertEquals(0, walker.state);

        // the formation comes back whole; the enemy after it comes back too
        int f = num(game, "formationStart");
        all[f].state = all[f + 1].state = all[f + 3].state = 10;
        game.step();
        // With f + 2 still alive, f stays in state 10 while f + 3 moves to state 22.
        assertEquals(10, all[f].state);
        assertEquals(22, all[f + 3].state);
        all[f + 2].state = 10;
        game.step();
        for (int i = 0; i < 3; i++)
        {
            assertEquals(0, all[f + i].state);
            // Once all three members are gone they come back together, stacked 25 px apart
            // downward from all[f].
            assertEquals(all[f].y + 25 * i, all[f + i].y);
        }

        GameState.timeLimit = 0;
        until(game, 4);
        // with the turrets out only types 0, 1, 2 and 7 come back
        for (int i = 0; i < all.length; i++)
        {
            if (all[i].type != 5)
            {
                // Type 5 is left as it is and is not part of the check below.
                all[i].state = 10;
            }
        }
        game.step();
        for (int i = 0; i < all.length; i++)
        {
            assertEquals("type " + all[i].type, all[i].type != 3 && all[i].type != 4 && all[i].type < 8,
                    all[i].state != 10);
        }
    }

    /** A new game's level n, at the start of its play. */
    private static GameMidlet play(int n)
    {
        GameMidlet game = Phone.title();
        Phone.press(game, -5);
        // The level is set after the key press but before the level screen reaches state 2, so
        // that level is the one played.
        LevelScreen.level = (byte) n;
        until(game, 2);
        return game;
    }

    private static void until(GameMidlet game, int state)
    {
        for (int i = 0; num(game, "state") != state; i++)
        {
            // The test fails if the state is not reached within 200 steps.
            assertTrue("state " + state, i < 200);
            game.step();
        }
    }

    private static Object get(GameMidlet game, String name)
    {
        return Phone.field(game.screens[11], name);
    }

    private static int num(GameMidlet game, String name)
    {
        return Phone.number(game.screens[11], name);
    }

    private static Enemy[] enemies(GameMidlet game)
    {
        return (Enemy[]) get(game, "enemies");
    }

    /** The first enemy of a type in a state (-1: any), or null. */
    private static Enemy find(GameMidlet game, int type, int state)
    {
        Enemy[] all = enemies(game);
        for (int i = 0; i < all.length; i++)
        {
            if ((type < 0 || all[i].type == type) && (state < 0 || all[i].state == state))
            {
                return all[i];
            }
        }
        return null;
    }

    /** Every enemy but the parked ones gone for good, far off the field. */
    private static void clear(GameMidlet game)
    {
        Enemy[] all = enemies(game);
        for (int i = 0; i < all.length; i++)
        {
            if (all[i].state != 22)
            {
                all[i].state = 13;
                // A timer of 1 << 30 ticks is far beyond the length of any test.
                all[i].timer = 1 << 30;
                all[i].x = -1000;
            }
        }
    }

    /** The enemy moving at x, y on the ground's whole length. */
    private static Enemy place(Enemy e, int x, int y, int speed, int velY)
    {
        // The limits -100 and 1508 reach 100 px beyond each end of the 1408 px ground.
        e.reset(x, y, -100, 1508, (byte) speed, (byte) velY);
        e.setState((byte) 0);
        return e;
    }

    private static GameState ufo()
    {
        // 704 is the middle of the 1408 px ground. Fuel starts full at 100, so each test reads its
        // losses from there.
        GameState ufo = new GameState();
        ufo.playerX = 704;
        ufo.playerY = 54;
        GameState.fuel = 100;
        return ufo;
    }

    private static void fly(Bullet b, GameState ufo)
    {
        // Repeats one tick of a bullet: view, move, aim. It hits the UFO only while the bullet
        // still flies and is not spent.
        b.setView(88, 100);
        b.update();
        b.track(ufo);
        if (!b.spent && b.state == 1)
        {
            b.hitPlayer(ufo);
        }
    }
}
