import static org.junit.Assert.*;

import org.junit.Test;

public class EnemyTest
{
    @Test
    public void enemiesMoveShootAreWreckedAndComeBack()
    {
        GameMidlet game = play(2);
        boolean[] seen = types(game);
        for (int type = 0; type < 10; type++)
        {
            assertEquals("type " + type, type <= 4, seen[type]);
        }
        Enemy car = first(game, 1);
        int x = car.x;
        game.step();
        assertEquals(x + car.speed, car.x);

        clear(game);
        GameState ufo = player(game);
        Enemy walker = place(first(game, 0), ufo.playerX, 201, 0, 0);
        int ticks = 0;
        while (ufo.state != 26 && ticks++ < 3000)
        {
            GameState.fuel = 100;
            game.step();
        }
        assertTrue(GameState.fuel <= 95 && GameState.fuel >= 94);
        assertTrue(((Bullet[]) get(game, "bullets"))[0].spent);

        Enemy thrown = place(car, walker.x, walker.y - 6, 1, -3);
        thrown.setState((byte) 8);
        int score = GameState.score;
        game.step();
        assertEquals(score + 50, GameState.score);
        assertEquals(8, walker.state);
        assertEquals(2, walker.phase);
        assertEquals(2, thrown.phase);

        int cam = ((Integer) get(game, "cameraX")).intValue();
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
        Enemy[] all = enemies(game);
        Enemy carrier = all[((Byte) get(game, "carrierIndex")).intValue()];
        assertEquals(7, carrier.type);
        carrier.state = 0;
        carrier.x = 450;
        game.step();
        assertEquals(450 + carrier.speed, carrier.x);
        Enemy mine = dropped(game);
        assertEquals(9, mine.type);
        assertEquals(carrier.y, mine.y);
        assertTrue(Math.abs(mine.x - carrier.x) <= 10);

        Enemy victim = first(game, 0);
        int score = GameState.score;
        int ticks = 1;
        for (; victim.state != 8 && ticks < 40; ticks++)
        {
            place(victim, mine.x, mine.y + 4, 0, 0);
            game.step();
        }
        assertEquals(17, ticks);
        assertEquals(score + 50, GameState.score);
        assertEquals(2, mine.phase);

        while (dropped(game) == null && ticks++ < 60)
        {
            game.step();
        }
        assertEquals(8, dropped(game).type);
        assertEquals(52, ticks);
    }

    @Test
    public void timeOutLeadsToTheTurretsThenTheNextLevelAndAfterTenTheEnding()
    {
        GameMidlet game = play(1);
        GameState.timeLimit = 0;
        game.step();
        assertEquals(5, state(game));
        assertEquals(2, LevelScreen.level);

        until(game, 2);
        clear(game);
        Turret turret = turrets(game)[0];
        player(game).playerX = 200;
        GameState.timeLimit = 0;
        game.step();
        assertEquals(3, state(game));
        assertEquals(0x303030, Phone.pixel(game, 2, 14));
        Phone.steps(game, 11);
        assertEquals(turret.x - 104, get(game, "cameraX"));
        assertEquals(0, Phone.pixel(game, 2, 14));
        until(game, 4);
        assertEquals(96, get(game, "cameraX"));

        player(game).playerX = turret.x;
        for (int i = 0; i < 70 && ((Byte) get(game, "bulletCount")).byteValue() == 0; i++)
        {
            game.step();
        }
        assertEquals((byte) 3, get(game, "bulletCount"));
        turret.damage(turret.x, turret.y, 1000);
        game.step();
        assertEquals(12, state(game));
        until(game, 5);
        assertEquals(3, LevelScreen.level);

        LevelScreen.level = 10;
        until(game, 2);
        GameState.timeLimit = 0;
        until(game, 4);
        turret = turrets(game)[0];
        turret.damage(turret.x, turret.y, 1000);
        until(game, 8);
        Phone.steps(game, 8);
        int[] rgb = frame(game);
        boolean text = false;
        for (int i = 155 * 176; i < 170 * 176; i++)
        {
            text |= (rgb[i] & 0xffffff) != 0;
        }
        assertTrue(text);
        Phone.press(game, -7);
        until(game, 5);
        assertEquals(11, LevelScreen.level);
    }

    @Test
    public void turretsDieAtNoHealthAndTwinsShareOnePool()
    {
        Turret walker = new Turret((byte) 0);
        walker.setup(704, 194, 3, 0);
        Enemy thrown = place(new Enemy((byte) 1), 704, 194, 2, -2);
        thrown.setState((byte) 8);
        thrown.hitTurret(walker);
        assertEquals(50, Phone.field(walker, "health"));
        assertEquals(2, thrown.phase);
        int score = GameState.score;
        walker.damage(704, 194, 49);
        assertEquals(0, walker.state);
        walker.damage(704, 194, 1);
        assertEquals(3, walker.state);
        assertEquals(score + 5000, GameState.score);
        thrown = place(new Enemy((byte) 1), 704, 194, 2, -2);
        thrown.setState((byte) 8);
        thrown.hitTurret(walker);
        assertEquals(0, thrown.phase);
        for (int i = 0; i < 31; i++)
        {
            walker.update(new GameState());
        }
        assertEquals(6, walker.state);

        Turret flier = new Turret((byte) 3);
        flier.setup(704, 104, 5, 0);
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
        Turret[] twins = turrets(game);
        assertEquals(2, twins.length);
        twins[1].damage(0, 0, 79);
        game.step();
        assertEquals(1, Turret.sharedHealth);
        assertEquals(0, twins[0].state + twins[1].state);
        score = GameState.score;
        twins[0].damage(0, 0, 1);
        game.step();
        assertEquals(3, twins[0].state);
        assertEquals(3, twins[1].state);
        assertEquals(score + 5000, GameState.score);
        assertEquals(12, state(game));
    }

    @Test
    public void bulletsCostFuelOnceBurstAndExpire()
    {
        GameState ufo = new GameState();
        ufo.playerX = 704;
        ufo.playerY = 54;
        GameState.fuel = 100;
        Bullet shot = new Bullet(704, 150, 704, 54, 4, false, false);
        Bullet homing = new Bullet(704, 150, 704, 54, 4, false, true);
        for (int i = 0; i < 10; i++)
        {
            fly(shot, ufo);
            fly(homing, ufo);
            ufo.playerX = 760;
        }
        assertEquals(704, shot.x);
        assertTrue(homing.x > 704);
        ufo.playerX = 704;
        for (int i = 0; i < 40 && shot.state == 1; i++)
        {
            fly(shot, ufo);
        }
        assertEquals(3, shot.state);
        assertEquals(95, GameState.fuel);
        assertEquals(26, ufo.state);
        for (int i = 0; i < 6; i++)
        {
            fly(shot, ufo);
        }
        assertEquals(3, shot.state);
        fly(shot, ufo);
        assertEquals(0, shot.state);

        Bullet shell = new Bullet(704, 54, 704, 0, 3, true, false);
        shell.hitPlayer(ufo);
        assertEquals(85, GameState.fuel);
        shell = new Bullet(704, 54, 704, 0, 3, true, false);
        shell.setView(176, 100);
        shell.update();
        assertEquals(0, shell.state);
    }

    @Test
    public void carrierComesFromLevelThreeAndMinesFromFiveAndTheyHarmLying()
    {
        for (int level = 2; level <= 5; level++)
        {
            GameMidlet game = Phone.title();
            Phone.press(game, -5);
            LevelScreen.level = (byte) level;
            Phone.steps(game, 20);
            boolean[] seen = types(game);
            assertEquals(level >= 3, seen[7]);
            assertEquals(level >= 3, seen[8]);
            assertEquals(level >= 5, seen[9]);
        }

        GameMidlet game = play(3);
        clear(game);
        Enemy carrier = enemies(game)[((Byte) get(game, "carrierIndex")).intValue()];
        place(carrier, 10, 50, 4, 0);
        Phone.steps(game, 5);
        assertNull(dropped(game));
        game.step();
        assertEquals(8, dropped(game).type);

        GameState ufo = new GameState();
        ufo.playerX = 704;
        ufo.playerY = 54;
        ufo.mode = 14;
        ufo.ropeLength = 150;
        GameState.fuel = 100;
        Enemy trap = place(new Enemy((byte) 8), 704, 205, 0, 0);
        trap.setState((byte) 23);
        trap.collidePlayer(ufo);
        assertEquals(100, GameState.fuel);
        trap.setState((byte) 0);
        trap.collidePlayer(ufo);
        assertEquals(90, GameState.fuel);
        assertEquals(0, trap.state);
        ufo.state = 14;
        Enemy mine = place(new Enemy((byte) 9), 704, 205, 0, 0);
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
        int cam = ((Integer) get(game, "cameraX")).intValue();
        Enemy walker = place(first(game, 0), cam - 150, 201, 0, 0);
        walker.setState((byte) 9);
        game.step();
        assertEquals(9, walker.state);

        place(walker, cam - 10, 201, -2, 0);
        walker.setState((byte) 11);
        int ticks = 0;
        for (; walker.state != 0 && ticks < 70; ticks++)
        {
            game.step();
        }
        assertTrue(ticks > 20);
        assertTrue(walker.x <= cam - 150 || walker.x >= cam + 326);

        int f = ((Byte) get(game, "formationStart")).intValue();
        all[f].state = all[f + 1].state = 10;
        all[f + 3].state = 10;
        game.step();
        assertEquals(10, all[f].state);
        assertEquals(22, all[f + 3].state);
        all[f + 2].state = 10;
        game.step();
        for (int i = 0; i < 3; i++)
        {
            assertEquals(0, all[f + i].state);
            assertEquals(all[f].y + 25 * i, all[f + i].y);
        }

        GameState.timeLimit = 0;
        until(game, 4);
        // once the turrets are out only types 0, 1, 2 and 7 come back (the formation aside)
        for (int i = 0; i < all.length; i++)
        {
            if (all[i].type != 5)
            {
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
        LevelScreen.level = (byte) n;
        until(game, 2);
        return game;
    }

    private static void until(GameMidlet game, int state)
    {
        for (int i = 0; state(game) != state; i++)
        {
            assertTrue("state " + state, i < 200);
            game.step();
        }
    }

    private static Object get(GameMidlet game, String name)
    {
        return Phone.field(game.screens[11], name);
    }

    private static int state(GameMidlet game)
    {
        return ((Byte) get(game, "state")).intValue();
    }

    private static Enemy[] enemies(GameMidlet game)
    {
        return (Enemy[]) get(game, "enemies");
    }

    private static Turret[] turrets(GameMidlet game)
    {
        return (Turret[]) get(game, "turrets");
    }

    private static GameState player(GameMidlet game)
    {
        return (GameState) get(game, "player");
    }

    private static boolean[] types(GameMidlet game)
    {
        boolean[] seen = new boolean[10];
        Enemy[] all = enemies(game);
        for (int i = 0; i < all.length; i++)
        {
            seen[all[i].type] = true;
        }
        return seen;
    }

    private static Enemy first(GameMidlet game, int type)
    {
        Enemy[] all = enemies(game);
        int i = 0;
        while (all[i].type != type)
        {
            i++;
        }
        return all[i];
    }

    /** The enemy the carrier dropped, still falling. */
    private static Enemy dropped(GameMidlet game)
    {
        Enemy[] all = enemies(game);
        for (int i = 0; i < all.length; i++)
        {
            if (all[i].state == 23)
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
                all[i].timer = 1 << 30;
                all[i].x = -1000;
            }
        }
    }

    /** The enemy moving at x, y on the ground's whole length. */
    private static Enemy place(Enemy e, int x, int y, int speed, int velY)
    {
        e.reset(x, y, -100, 1508, (byte) speed, (byte) velY);
        e.setState((byte) 0);
        return e;
    }

    private static void fly(Bullet b, GameState ufo)
    {
        b.setView(88, 100);
        b.update();
        b.track(ufo);
        if (!b.spent && b.state == 1)
        {
            b.hitPlayer(ufo);
        }
    }

    private static int[] frame(GameMidlet game)
    {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(176, 208);
        game.screens[11].drawScreen(new Graphics(image.getGraphics(), 176, 208));
        int[] rgb = new int[176 * 208];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        return rgb;
    }
}
