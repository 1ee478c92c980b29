package J2ME;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.Game;

/**
 * Full-screen host of the current screen and the game loop: keys, update, repaint, a short sleep.
 * Keys wait for the loop, so that a screen is never changed while it is drawn. The tip box of Game
 * is drawn over every screen.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private Screen screen;
    private boolean running = true;
    private final Vector keys = new Vector();

    public GameCanvas()
    {
        setFullScreenMode(true);
    }

    public void setScreen(Screen screen)
    {
        this.screen = screen;
    }

    public void run()
    {
        while (running)
        {
            while (keys.size() > 0 && screen != null)
            {
                int keyCode = ((Integer)keys.elementAt(0)).intValue();
                keys.removeElementAt(0);
                screen.keyPressed(keyCode);
            }
            Screen current = screen;
            if (current != null)
            {
                current.update();
            }
            repaint();
            serviceRepaints();
            try
            {
                Thread.sleep(30);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    public void start()
    {
        if (!running)
        {
            running = true;
            new Thread(this).start();
        }
    }

    public void stop()
    {
        running = false;
    }

    protected void paint(Graphics g)
    {
        Screen current = screen;
        if (current != null)
        {
            current.paint(g);
        }
        if (Game.instance != null)
        {
            Game.instance.drawTip(g);
        }
    }

    protected void keyPressed(int keyCode)
    {
        keys.addElement(new Integer(keyCode));
    }
}
