/*
 * Keys work in two phases that share the target field. While target is -1, the cursor walks the
 * bag and a confirm moves to choosing a party slot. A second confirm calls use, which checks the
 * item against the member, spends one, applies it through PlayerData.setTarget and goes back to
 * picking.
 */
package unnamed;

import java.util.Vector;

import J2ME.Screen;
import javax.microedition.lcdui.Graphics;

/**
 * Screen 1: the bag. Confirm picks an item, then the party member to use it on.
 */
final class ItemScreen implements Screen
{
    private int cursor;
    /** The party slot the item goes to, or -1 while an item is being picked. */
    private int target = -1;

    public void keyPressed(int keyCode)
    {
        if (Game.instance.swallowKey(keyCode))
        {
            return;
        }
        PlayerData data = Game.instance.world.data;
        // While picking, the cursor ranges over the bag entries; while targeting, it ranges over
        // the party slots.
        int count = target < 0 ? data.heroes.size() : data.partySize;
        boolean confirm = keyCode == -5 || keyCode == 53 || keyCode == -6;
        if (keyCode == -7)
        {
            // Back leaves for the world only while picking. While targeting it just cancels back
            // to picking.
            if (target < 0)
            {
                Game.instance.showScreen(7);
            }
            target = -1;
        }
        else if (count == 0)
        {
            // With nothing to choose from, no other key acts. This keeps elementAt(cursor) from
            // being reached on an empty bag.
            return;
        }
        else if (target < 0 && !confirm)
        {
            cursor = UiUtil.moveCursor(keyCode, cursor, count);
        }
        else if (!confirm)
        {
            target = UiUtil.moveCursor(keyCode, target, count);
        }
        else if (target < 0)
        {
            // The first confirm opens target choice at slot 0 and keeps the item cursor.
            target = 0;
        }
        else if (confirm)
        {
            use(data, (HeroCard)data.heroes.elementAt(cursor));
        }
    }

    /**
     * Uses one of card on the target with the refusals of the battle: tip 11 for a cure the
     * target does not need, tip 9 for a target the item cannot reach; tip 51 on success.
     */
    private void use(PlayerData data, HeroCard card)
    {
        SkillData item = (SkillData)UiUtil.itemTable.get(new Integer(card.id));
        int hero = data.heroIndex(target);
        int hp = data.stats[hero][0];
        int[] status = data.statusEffects[hero];
        // Target is cleared before the checks, so a refused use also returns to item picking.
        target = -1;
        if (item.effect >= 14 && item.effect <= 17)
        {
            // Effect 17 is refused only when all three statuses are 0. Effects 14 to 16 check only
            // their own status, so effect 15 looks at status[1].
            if (item.effect == 17 ? status[0] + status[1] + status[2] == 0 : status[item.effect - 14] == 0)
            {
                Game.instance.showTip(11);
                return;
            }
        }
        else if (item.effect <= 7 ? hp <= 0 : (item.hpPct > 100 && hp > 0) || (item.hpPct < 100 && hp <= 0))
        {
            // Effects up to 7 refuse a fallen member. Other effects refuse a living member when
            // hpPct is above 100 and a fallen one when it is below 100. hpPct of exactly 100
            // passes either way.
            Game.instance.showTip(9);
            return;
        }
        // One item is spent before it is applied. The last one of an item removes its card from
        // the bag.
        data.consumeItem(card.id, 1, 0);
        // A kind-1 item reaches every living member, whichever slot was chosen.
        data.setTarget(card.id, hero, 0);
        Game.instance.showTip(51);
        // This pulls the cursor back when the bag shrinks under it. With 2 entries and cursor 1,
        // using up the second leaves 1 entry and the cursor becomes 0.
        if (cursor > data.heroes.size() - 1 && cursor > 0)
        {
            cursor--;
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
        PlayerData data = Game.instance.world.data;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString("物品", 120, 5, Graphics.HCENTER | Graphics.TOP);
        g.drawString("返回", 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
        for (int i = 0; i < data.heroes.size(); i++)
        {
            HeroCard card = (HeroCard)data.heroes.elementAt(i);
            // Rows start at y 30 and are spaced one font height plus 2 px apart.
            UiUtil.drawItemRow(g, card.id, "x" + card.count, 30 + i * (UiUtil.fontHeight + 2), i == cursor);
        }
        // Only a non-empty bag has an entry at cursor whose text can be shown.
        if (data.heroes.size() > 0)
        {
            HeroCard card = (HeroCard)data.heroes.elementAt(cursor);
            Vector lines = TextWrapper.wrap(((SkillData)UiUtil.itemTable.get(new Integer(card.id))).text, UiUtil.font, 220, "~");
            g.setColor(0xFFEF3E);
            for (int i = 0; i < lines.size(); i++)
            {
                g.drawString((String)lines.elementAt(i), 10, 200 + i * UiUtil.fontHeight, Graphics.LEFT | Graphics.TOP);
            }
        }
        // The party, with the member an item goes to in red.
        for (int i = 0; i < data.partySize; i++)
        {
            int hero = data.heroIndex(i);
            g.setColor(i == target ? 0xFF0000 : 0xFFFFFF);
            // Each line shows the hero's name, HP/max HP and MP/max MP.
            g.drawString(CharacterScreen.NAMES[hero] + " " + data.stats[hero][0] + "/" + data.maxStats[hero][0] + " "
                    + data.stats[hero][1] + "/" + data.maxStats[hero][1], 10, 250 + i * UiUtil.fontHeight, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void releaseAll()
    {
    }
}
