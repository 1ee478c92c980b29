/*
 * Checks the game's first start and that data written through Game's record store is read back by
 * a second Game on the same MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameTestSupport.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startsOnTheMainMenu() throws Exception
    {
        game();
        assertTrue(launchScreen instanceof MainMenuScreen);
    }

    @Test
    public void firstStartCreatesFiveRecordsAndASecondStartKeepsThem() throws Exception
    {
        Game game = game();
        for (int i = 1; i <= 5; i++)
        {
            assertNotNull(game.records.getRecord(i));
        }
        game.menuIndex = 1;
        game.skillValues[1] = 0;
        // With the counter zeroed, addValue(1) takes it to 1, which the second Game must read back
        // along with slot 2's nonzero date.
        game.addValue(1);
        game.saveGame(2);

        Game second = new Game(game.midlet);
        second.canvas.stop();
        assertEquals(1, second.skillValues[1]);
        assertEquals(game.saveDates[2][0], second.saveDates[2][0]);
        assertNotEquals(0, second.saveDates[2][0]);
    }
}
