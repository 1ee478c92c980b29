/*
 * Started by the left key in state 30; runs PaymentScreen.startPayment on its own thread.
 */
package unnamed;

final class RetryPaymentThread extends Thread {
   private final PaymentScreen payment;

   RetryPaymentThread(PaymentScreen screen) {
      this.payment = screen;
   }

   @Override
   public final void run() {
      PaymentScreen.startPayment(this.payment);
   }
}
