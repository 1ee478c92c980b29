/*
 * Runs PaymentScreen.startPayment for one screen off the key-handling thread, once per start.
 */
package unnamed;

final class PaymentThread extends Thread {
   private final PaymentScreen payment;

   PaymentThread(PaymentScreen screen) {
      this.payment = screen;
   }

   @Override
   public final void run() {
      PaymentScreen.startPayment(this.payment);
   }
}
