package unnamed;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

import J2ME.Combatant;
import J2ME.Screen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game once in the headless emulator, with an in-memory record store, stops the canvas
 * loop, and then drives the current screen as the loop would.
 */
final class GameTestSupport
{
    static final int CONFIRM = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    private static boolean started;
    static Graphics graphics;
    /** The screen shown right after the start. */
    static Screen launchScreen;

    static synchronized Game game() throws Exception
    {
        if (!started)
        {
            started = true;
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "J2ME.MyMIDlet" });
            for (int i = 0; i < 600 && (Game.instance == null || Game.instance.helpTexts == null); i++)
            {
                Thread.sleep(50);
            }
            Game.instance.canvas.stop();
            Thread.sleep(100);
            launchScreen = current();
            graphics = Image.createImage(240, 320).getGraphics();
        }
        UiUtil.random.setSeed(1);
        Game.instance.tipShowing = false;
        return Game.instance;
    }

    /** Every roll of UiUtil.randomExcluding then draws value (modulo its bound). */
    static void roll(final int value) throws Exception
    {
        game();
        UiUtil.random = new Random()
        {
            public int nextInt()
            {
                return value;
            }
        };
    }

    /** A new world on the field at stage 38, as the tutorial leaves it. */
    static GameWorld fieldWorld() throws Exception
    {
        Game game = game();
        SaveData.loaded = false;
        game.world = null;
        game.showScreen(7);
        game.world.mode = 2;
        game.world.stage = 38;
        return game.world;
    }

    /** Loads a battle in world and waits for the command menu of the first hero. */
    static BattleScreen battle(GameWorld world) throws Exception
    {
        world.startBattle();
        until(() -> world.heroReady, 100);
        BattleScreen battle = world.battle;
        until(() -> state(battle) == 0 && intField(battle, "phase") == 1, 30);
        return battle;
    }

    static Combatant[] enemies(BattleScreen battle) throws Exception
    {
        return (Combatant[])get(battle, "enemies");
    }

    static int state(BattleScreen battle)
    {
        return intField(battle, "state");
    }

    static int intField(Object owner, String name)
    {
        try
        {
            return ((Integer)get(owner, name)).intValue();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Picks command n (0 attack, 1 skills, 2 items, 3 guard, 4 flee) from the command menu. */
    static void command(BattleScreen battle, int n) throws Exception
    {
        until(() -> state(battle) == 0 && intField(battle, "phase") == 1, 40);
        while (intField(battle, "commandIndex") != n)
        {
            press(DOWN);
        }
        press(CONFIRM);
        until(() -> state(battle) != 0 || intField(battle, "phase") != 2, 40);
    }

    /** Runs frames until condition holds; fails after max frames. */
    static void until(BooleanSupplier condition, int max) throws Exception
    {
        for (int i = 0; !condition.getAsBoolean(); i++)
        {
            if (i == max)
            {
                throw new AssertionError("not reached in " + max + " frames");
            }
            frames(1);
        }
    }

    /** The screen the canvas shows. */
    static Screen current()
    {
        try
        {
            return (Screen)get(Game.instance.canvas, "screen");
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Presses confirm once a frame until condition holds; fails after max frames. */
    static void confirmUntil(BooleanSupplier condition, int max) throws Exception
    {
        until(() -> {
            if (condition.getAsBoolean())
            {
                return true;
            }
            current().keyPressed(CONFIRM);
            return false;
        }, max);
    }

    /** n frames of the canvas loop: update, paint, tip. */
    static void frames(int n) throws Exception
    {
        for (int i = 0; i < n; i++)
        {
            Screen screen = current();
            screen.update();
            screen.paint(graphics);
            Game.instance.drawTip(graphics);
        }
    }

    static void press(int keyCode) throws Exception
    {
        current().keyPressed(keyCode);
    }

    static Object get(Object owner, String name) throws Exception
    {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception
    {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
