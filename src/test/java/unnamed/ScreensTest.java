/*
 * Walks the game's screens by key presses, starting each test from Game.showScreen or the field
 * world. Each test checks which screen the canvas shows and what the player data, tips and save
 * dates become. Keys go straight to the current screen. Frames run update and paint where a screen
 * must build its contents before keys or assertions use them.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameTestSupport.*;

import java.util.Calendar;
import java.util.Vector;

import org.junit.Test;

public class ScreensTest
{
    /** Moves the cursor of the current screen to index and confirms. */
    private static void choose(int index) throws Exception
    {
        // Relies on DOWN stepping the cursor through every entry; if index is never reached, the
        // loop does not end.
        while (intField(current(), "cursor") != index)
        {
            press(DOWN);
        }
        press(CONFIRM);
    }

    @Test
    public void mainMenuOpensTheCharacterAndHelpScreensAndTheyComeBack() throws Exception
    {
        Game game = game();
        game.showScreen(0);
        choose(0);
        assertTrue(current() instanceof CharacterScreen);
        frames(1);
        choose(2);
        assertTrue(current() instanceof MainMenuScreen);
        choose(1);
        assertTrue(current() instanceof HelpScreen);
        press(RIGHT_SOFT);
        assertTrue(current() instanceof MainMenuScreen);
    }

    @Test
    public void helpShowsEachOfItsEightPages() throws Exception
    {
        Game game = game();
        game.showScreen(9);
        HelpScreen help = (HelpScreen)current();
        for (int page = 0; page < 8; page++)
        {
            // A frame runs first so that lines holds the wrapped text of the current page; joined
            // together, it matches the help text with its ~ marks removed.
            frames(1);
            assertEquals(page, intField(help, "page"));
            Vector lines = (Vector)get(help, "lines");
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < lines.size(); i++)
            {
                text.append(lines.elementAt(i));
            }
            assertEquals(game.helpTexts[page].replace("~", ""), text.toString());
            press(RIGHT);
        }
        // Eight RIGHT presses wrap from page 7 back to 0, and LEFT wraps from 0 back to 7.
        assertEquals(0, intField(help, "page"));
        press(LEFT);
        assertEquals(7, intField(help, "page"));
    }

    @Test
    public void characterScreenEntersTheWorldAndOpensAllStages() throws Exception
    {
        Game game = game();
        // With no world and no loaded save, entry 0 builds a new world at stage 0.
        game.world = null;
        SaveData.loaded = false;
        game.showScreen(3);
        choose(0);
        assertTrue(current() instanceof GameWorld);
        assertSame(game.world, current());
        assertEquals(0, game.world.stage);

        game.showScreen(3);
        // Showing the character screen again drops the world; its entry 1 then opens offer 6, and
        // leaving that offer returns to the character screen.
        assertNull(game.world);
        frames(1);
        choose(1);
        assertTrue(current() instanceof PaymentScreen);
        assertEquals(6, game.menuIndex);
        frames(1);
        press(RIGHT_SOFT);
        assertTrue(current() instanceof CharacterScreen);
    }

    @Test
    public void fieldMenuOpensItemsShopSaveAndPurchaseMenus() throws Exception
    {
        Game game = game();
        GameWorld world = fieldWorld();
        // LEFT_SOFT opens the field menu; its first entry opens the items and its second the shop.
        press(LEFT_SOFT);
        frames(1);
        press(CONFIRM);
        assertTrue(current() instanceof ItemScreen);
        frames(1);
        press(RIGHT_SOFT);
        assertSame(world, current());

        press(LEFT_SOFT);
        press(DOWN);
        press(CONFIRM);
        assertTrue(current() instanceof ShopScreen);
        frames(1);
        press(RIGHT_SOFT);
        assertSame(world, current());

        press(LEFT_SOFT);
        press(DOWN);
        press(DOWN);
        press(CONFIRM);
        frames(1);
        // On the save list, UP from slot 0 wraps to slot 2, and DOWN brings it back to 0 for the
        // save.
        press(UP);
        assertEquals(2, game.selectedSlot);
        press(DOWN);
        press(CONFIRM);
        assertEquals(13, intField(game, "tipIndex"));
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR), game.saveDates[0][0]);
        // Calendar months start at 0, while the save date stores them from 1.
        assertEquals(now.get(Calendar.MONTH) + 1, game.saveDates[0][1]);
        frames(1);
        press(CONFIRM);
        press(RIGHT_SOFT);

        // The next entry down opens the purchase menu, whose cursor is game.menuIndex.
        press(DOWN);
        press(CONFIRM);
        frames(1);
        press(DOWN);
        assertEquals(1, game.menuIndex);
        press(UP);
        press(CONFIRM);
        assertTrue(current() instanceof PaymentScreen);
        frames(1);
        press(RIGHT_SOFT);
        assertSame(world, current());
        press(RIGHT_SOFT);
        press(DOWN);
        press(CONFIRM);
        assertTrue(current() instanceof CharacterScreen);
    }

    @Test
    public void itemScreenUsesAnItemOnAPartyMember() throws Exception
    {
        Game game = game();
        GameWorld world = fieldWorld();
        PlayerData data = world.data;
        data.addItem(4, 1, 0);
        data.stats[1][0] = 100;
        game.showScreen(1);
        frames(1);
        press(CONFIRM);
        press(DOWN);
        press(CONFIRM);
        assertEquals(51, intField(game, "tipIndex"));
        // With stats[1][0] at 100, the item used on the second entry adds 480 * 30 / 100 = 144,
        // giving 244.
        assertEquals(100 + 480 * 30 / 100, data.stats[1][0]);
        assertEquals(4, ((HeroCard)data.heroes.elementAt(0)).count);
        press(CONFIRM);
        assertFalse(game.tipShowing);

        // 解毒丹 on a hero without the status: tip 11; 止血草 on a fallen one: tip 9.
        data.stats[2][0] = 0;
        // Each case holds the item cursor, the DOWN presses to the target and the expected tip.
        int[][] cases = { { 2, 0, 11 }, { 0, 2, 9 } };
        for (int[] c : cases)
        {
            while (intField(current(), "cursor") != c[0])
            {
                press(DOWN);
            }
            press(CONFIRM);
            for (int i = 0; i < c[1]; i++)
            {
                press(DOWN);
            }
            press(CONFIRM);
            assertEquals(c[2], intField(game, "tipIndex"));
            press(CONFIRM);
        }
        // Neither refused use changes the data: the value stays 0 and item 4 can still be used.
        assertEquals(0, data.stats[2][0]);
        assertTrue(data.canUseItem(4, 1, 0));
        press(RIGHT_SOFT);
        assertSame(world, current());
    }

    @Test
    public void shopSellsForCoinsUpToTheCarryLimit() throws Exception
    {
        Game game = game();
        PlayerData data = fieldWorld().data;
        game.showScreen(2);
        frames(1);
        press(CONFIRM);
        // The first confirm buys the first item for 20 coins: 200 becomes 180 and its count
        // becomes 6.
        assertEquals(180, data.coins);
        assertEquals(6, ((HeroCard)data.heroes.elementAt(0)).count);
        assertFalse(game.tipShowing);

        // With 10 coins the purchase is refused with tip 5; at the carry limit it is refused with
        // tip 17 and no coins are taken.
        data.coins = 10;
        press(CONFIRM);
        assertEquals(5, intField(game, "tipIndex"));
        press(CONFIRM);
        data.coins = 1000;
        ((HeroCard)data.heroes.elementAt(0)).count = PlayerData.MAX_COUNT;
        press(CONFIRM);
        assertEquals(17, intField(game, "tipIndex"));
        assertEquals(1000, data.coins);
        press(CONFIRM);
        press(RIGHT_SOFT);
        assertTrue(current() instanceof GameWorld);
    }
}
