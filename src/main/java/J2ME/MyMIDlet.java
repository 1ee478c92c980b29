package J2ME;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;

/**
 * The start class. The first startApp creates the game; a later one, after a pause, restarts its
 * loop.
 */
public final class MyMIDlet extends MIDlet
{
    public Display m_display;

    protected void startApp()
    {
        if (m_display == null)
        {
            m_display = Display.getDisplay(this);
            new Game(this);
        }
        else
        {
            Game.instance.canvas.start();
        }
    }

    protected void pauseApp()
    {
        Game.instance.canvas.stop();
    }

    protected void destroyApp(boolean unconditional)
    {
        Game.instance.canvas.stop();
    }
}
