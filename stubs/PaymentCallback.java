// Stand-in for the SMS / Q-coin billing SDK's result callback (BillingScreen implements it).

/** Receives the answer to a send or payment: 1 paid, -1 not paid. */
public interface PaymentCallback {
   void handleKey(int result);
}
