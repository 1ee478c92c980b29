/*
 * A shop screen that moves a cursor over the PRICES entries and buys one unit of the selected item
 * on each confirm key. keyPressed lets Game.instance.swallowKey take the key first, then moves the
 * cursor, then either goes back to screen 7 or tries a purchase. The cursor doubles as the item id
 * passed to addItem and as the key into UiUtil.itemTable, which paint uses for the description.
 */
package unnamed;

import java.util.Vector;

import J2ME.Screen;
import javax.microedition.lcdui.Graphics;

/**
 * Screen 2: every item of the item table for sale, one per confirm.
 */
final class ShopScreen implements Screen
{
    /** Prices by item id. */
    private static final int[] PRICES = { 20, 20, 60, 120, 40, 40, 40, 100, 200 };
    private int cursor;

    public void keyPressed(int keyCode)
    {
        if (Game.instance.swallowKey(keyCode))
        {
            return;
        }
        PlayerData data = Game.instance.world.data;
        // The cursor moves before the key is tested, so every key passes through moveCursor,
        // bounded by PRICES.length.
        cursor = UiUtil.moveCursor(keyCode, cursor, PRICES.length);
        if (keyCode == -7)
        {
            Game.instance.showScreen(7);
        }
        else if (keyCode != -5 && keyCode != 53 && keyCode != -6)
        {
            return;
        }
        else if (data.coins < PRICES[cursor])
        {
            Game.instance.showTip(5);
        }
        else if (!data.addItem(cursor, 1, 0))
        {
            Game.instance.showTip(17);
        }
        else
        {
            data.coins -= PRICES[cursor];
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
        g.setColor(0xFFFFFF);
        g.drawString("商店", 120, 5, Graphics.HCENTER | Graphics.TOP);
        g.drawString("金钱 " + Game.instance.world.data.coins, 10, 320, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("返回", 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
        for (int i = 0; i < PRICES.length; i++)
        {
            UiUtil.drawItemRow(g, i, PRICES[i] + "文", 30 + i * (UiUtil.fontHeight + 2), i == cursor);
        }
        // The "~" marks forced breaks in the description, which is wrapped to 220 pixels.
        Vector lines = TextWrapper.wrap(((SkillData)UiUtil.itemTable.get(new Integer(cursor))).text, UiUtil.font, 220, "~");
        g.setColor(0xFFEF3E);
        for (int i = 0; i < lines.size(); i++)
        {
            g.drawString((String)lines.elementAt(i), 10, 230 + i * UiUtil.fontHeight, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void releaseAll()
    {
    }
}
