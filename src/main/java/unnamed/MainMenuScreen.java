/*
 * Draws a three-item menu over black. A confirm opens screen 3 or screen 9, or exits by stopping
 * the game loop and then notifying the platform that the MIDlet is destroyed.
 */
package unnamed;

import J2ME.Screen;
import javax.microedition.lcdui.Graphics;

/**
 * Screen 0, shown at launch.
 */
final class MainMenuScreen implements Screen
{
    private static final String[] ITEMS = { "开始游戏", "帮助", "退出" };
    private int cursor;

    public void keyPressed(int keyCode)
    {
        cursor = UiUtil.moveCursor(keyCode, cursor, ITEMS.length);
        if (keyCode == -5 || keyCode == 53 || keyCode == -6)
        {
            if (cursor == 0)
            {
                Game.instance.showScreen(3);
            }
            else if (cursor == 1)
            {
                Game.instance.showScreen(9);
            }
            else
            {
                // Clearing running ends the loop thread's while loop before the MIDlet reports
                // itself destroyed.
                Game.instance.canvas.stop();
                Game.instance.midlet.notifyDestroyed();
            }
        }
    }

    public void keyReleased(int keyCode)
    {
    }

    public void update()
    {
    }

    public void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        UiUtil.drawMenu(g, ITEMS, cursor, 130);
    }

    public void releaseAll()
    {
    }
}
