/*
 * Pages move left or right and wrap at both ends. The wrapped lines of the current page are cached
 * and rebuilt on the first paint after each page change.
 */
package unnamed;

import java.util.Vector;

import J2ME.Screen;
import javax.microedition.lcdui.Graphics;

/**
 * Screen 9: the pages of Game.helpTexts, turned with left and right.
 */
final class HelpScreen implements Screen
{
    private int page;
    private Vector lines;

    public void keyPressed(int keyCode)
    {
        int pages = Game.instance.helpTexts.length;
        if (keyCode == -3 || keyCode == 52)
        {
            // Adding pages keeps the operand non-negative: with 3 pages, page 0 goes to (0 + 3 -
            // 1) % 3 = 2.
            page = (page + pages - 1) % pages;
            // Clearing the cache makes paint wrap the new page's text.
            lines = null;
        }
        else if (keyCode == -4 || keyCode == 54)
        {
            page = (page + 1) % pages;
            lines = null;
        }
        else if (keyCode == -7)
        {
            Game.instance.showScreen(0);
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
        if (lines == null)
        {
            // Wraps at 220 px, which leaves a 10 px margin on each side of the 240 px screen.
            lines = TextWrapper.wrap(Game.instance.helpTexts[page], UiUtil.font, 220, "~");
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.size(); i++)
        {
            g.drawString((String)lines.elementAt(i), 10, 10 + i * UiUtil.fontHeight, Graphics.LEFT | Graphics.TOP);
        }
        // The counter is 1-based, so the first page shows as 1/n.
        g.drawString((page + 1) + "/" + Game.instance.helpTexts.length, 120, 320, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString("返回", 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
    }

    public void releaseAll()
    {
    }
}
