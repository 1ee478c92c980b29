package unnamed;

import java.lang.reflect.Field;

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
            for (int i = 0; i < 200 && (Game.instance == null || Game.instance.helpTexts == null); i++)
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

    /** The screen the canvas shows. */
    static Screen current() throws Exception
    {
        return (Screen)get(Game.instance.canvas, "screen");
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
