// Stand-in for the SMS / Q-coin billing SDK's payment interface (BillingScreen.controller).

import javax.microedition.midlet.MIDlet;

/** Sends a purchase SMS or a Q-coin payment; the answer reaches the PaymentCallback. */
public interface PaymentService {
   void attach(MIDlet midlet);

   /** 1 pays by SMS (sendSms), anything else by pay(). */
   int getPayType();

   /** 1 when activation needs a single SMS. */
   int getSmsMode();

   void sendSms(String number, String text);

   void pay(int kind, String itemCode, String payCode);
}
