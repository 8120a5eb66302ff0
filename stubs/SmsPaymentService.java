// Stand-in for the SMS / Q-coin billing SDK's sender: nothing is sent or charged, and every send
// or payment is answered unpaid (-1) to the PaymentCallback after a short "sending" wait.

import javax.microedition.midlet.MIDlet;

public class SmsPaymentService implements PaymentService, Runnable {
   private final PaymentCallback callback;

   public SmsPaymentService(PaymentCallback callback) {
      this.callback = callback;
   }

   public void attach(MIDlet midlet) {
   }

   public int getPayType() {
      return 1;
   }

   public int getSmsMode() {
      return 1;
   }

   public void sendSms(String number, String text) {
      new Thread(this).start();
   }

   public void pay(int kind, String itemCode, String payCode) {
      new Thread(this).start();
   }

   /** Answers on its own thread, as a sent SMS is answered later. */
   public void run() {
      try {
         Thread.sleep(500L);
      } catch (InterruptedException e) {
      }
      this.callback.handleKey(-1);
   }
}
