/*
 * The portraits are loaded once by init, dropped by dispose or releaseAll, and loaded again by the
 * next init. paint draws them with their names over black and expects init to have run first. Keys
 * move a three-item menu whose confirm enters the world, sends the payment offer through Game, or
 * returns to screen 0.
 */
package unnamed;

import J2ME.Screen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen 3: the three heroes, and the way into the world.
 */
final class CharacterScreen implements Screen
{
    static final String[] NAMES = { "余天琪", "唐玲珑", "秦梦瑶" };
    private static final String[] ITEMS = { "进入游戏", "开启所有关卡", "返回" };
    private Image[] portraits;
    private int cursor;

    public void init()
    {
        try
        {
            // The null check makes repeated init calls reuse the images that are already loaded.
            if (portraits == null)
            {
                portraits = new Image[3];
                for (int i = 0; i < 3; i++)
                {
                    // Reads /juese/0.png, /juese/1.png and /juese/2.png, one per hero in NAMES
                    // order.
                    portraits[i] = Image.createImage("/juese/" + i + ".png");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void dispose()
    {
        portraits = null;
    }

    public void keyPressed(int keyCode)
    {
        // A key that Game takes for itself does not move this menu.
        if (Game.instance.swallowKey(keyCode))
        {
            return;
        }
        // The cursor moves before the confirm test, so confirm acts on the cursor's new position.
        cursor = UiUtil.moveCursor(keyCode, cursor, ITEMS.length);
        // The confirm keys are fire (-5), the 5 key (code 53) and the left soft key (-6).
        if (keyCode == -5 || keyCode == 53 || keyCode == -6)
        {
            if (cursor == 0)
            {
                Game.instance.showScreen(7);
            }
            else if (cursor == 1)
            {
                // Offer 6 of the payment screen, which comes back here.
                Game.instance.menuIndex = 6;
                Game.instance.confirmMenuItem();
            }
            else
            {
                Game.instance.showScreen(0);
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
        for (int i = 0; i < 3; i++)
        {
            // Centres fall at x 40, 120 and 200 for i = 0, 1, 2, so the portraits are spaced 80 px
            // apart across the 240 px width.
            g.drawImage(portraits[i], 40 + i * 80, 60, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xFFFFFF);
            g.drawString(NAMES[i], 40 + i * 80, 115, Graphics.HCENTER | Graphics.TOP);
        }
        UiUtil.drawMenu(g, ITEMS, cursor, 180);
    }

    public void releaseAll()
    {
        // Leaving the screen frees the portraits, and the next init reloads them.
        dispose();
    }
}
