/*
 * Opens purchase offers through the game's menu, answers them with the soft keys, and checks the
 * player data and the saved counters. Purchase results arrive off the frame loop, so the tests
 * poll the screen state with short sleeps. PaymentService.paid decides each answer and is reset in
 * a finally block, so later tests see unpaid purchases.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameTestSupport.*;

import java.util.Vector;

import org.junit.Test;

public class PaymentTest
{
    private static PaymentScreen offer(Game game, int index) throws Exception
    {
        game.tipShowing = false;
        game.menuIndex = index;
        // Zeroing the offer's counter gives each call a known starting count, which the unpaid
        // test checks is still 0 afterwards.
        game.skillValues[index] = 0;
        game.confirmMenuItem();
        PaymentScreen payment = (PaymentScreen)current();
        frames(1);
        return payment;
    }

    private static int state(PaymentScreen payment) throws Exception
    {
        // The state field is a byte, so it is unboxed from Byte instead of going through intField,
        // which casts to Integer.
        return ((Byte)get(payment, "state")).intValue();
    }

    @Test
    public void unpaidOfferComesBackToTheOfferAndLeavesWhereItCameFrom() throws Exception
    {
        Game game = game();
        GameWorld world = fieldWorld();
        PaymentScreen payment = offer(game, 1);
        Vector lines = (Vector)get(payment, "lines");
        assertTrue(lines.elementAt(0).toString().startsWith("您将购买提升等级"));
        press(LEFT_SOFT);
        // Waits at most about one second (100 sleeps of 10 ms) for state 1, the unpaid answer.
        for (int i = 0; i < 100 && state(payment) != 1; i++)
        {
            Thread.sleep(10);
        }
        assertEquals(1, state(payment));
        assertEquals(0, game.skillValues[1]);
        assertEquals(1, world.data.levels[0]);
        press(RIGHT_SOFT);
        assertSame(world, current());

        // Offer 6 is the one the character screen opens, so leaving it returns there instead of to
        // the world.
        offer(game, 6);
        press(RIGHT_SOFT);
        assertTrue(current() instanceof CharacterScreen);
    }

    @Test
    public void paidOffersGrantTheirRewardsAndKeepTheirCounters() throws Exception
    {
        Game game = game();
        PlayerData data = fieldWorld().data;
        PaymentService.paid = true;
        try
        {
            for (int index = 0; index < 6; index++)
            {
                PaymentScreen payment = offer(game, index);
                press(LEFT_SOFT);
                for (int i = 0; i < 100 && state(payment) != 30; i++)
                {
                    Thread.sleep(10);
                }
                assertEquals(30, state(payment));
                assertFalse(game.hasCapacity());
                press(RIGHT_SOFT);
                assertSame(game.world, current());
            }
        }
        finally
        {
            PaymentService.paid = false;
        }
        // The fresh field world's 200 coins plus the 8000 that the offers granted.
        assertEquals(200 + 8000, data.coins);
        assertEquals(2, data.levels[2]);
        assertTrue(game.unlocked);
        int[] equipment = { 28, 43, 52, 33, 48, 52, 38, 48, 52 };
        for (int i = 0; i < equipment.length; i++)
        {
            assertEquals(equipment[i], ((HeroCard)data.equipment.elementAt(i)).id);
        }
        assertEquals(2, data.heroes.size());

        game.menuIndex = 3;
        game.confirmMenuItem();
        assertEquals(60, intField(game, "tipIndex"));
        game.tipShowing = false;

        // A second Game on the same MIDlet reads the records again, so counters of 2 show that the
        // purchases were saved.
        Game second = new Game(game.midlet);
        second.canvas.stop();
        for (int i = 1; i < 6; i++)
        {
            assertEquals(2, second.skillValues[i]);
        }
        assertTrue(second.unlocked);
    }
}
