/*
 * Stand-in for the SMS billing SDK that PaymentScreen calls; the SDK itself is not available.
 * It sends nothing and answers every purchase unpaid.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class PaymentService
{
    /** Stays false in the game: no purchase is ever paid. */
    static boolean paid;

    public static boolean purchase(MIDlet midlet, Canvas canvas, String text, String gameCode, String channel,
            String itemCode, String version, int price)
    {
        System.out.println("purchase " + itemCode + " (" + price + "): " + (paid ? "paid" : "unpaid"));
        return paid;
    }

    public static void reportPurchase(String itemCode, int result)
    {
        System.out.println("purchase report " + itemCode + ": " + result);
    }
}
