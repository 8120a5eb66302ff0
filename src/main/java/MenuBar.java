/**
 * What ScorePage asks of the screen it is shown on (HauntedGameCanvas): the page background and
 * soft-key labels, the page to show, where to go when a page is left, and the payment steps.
 */
public interface MenuBar {
    void drawBackground();

    void setLeftText(String text, int color);

    void setRightText(String text, int color);

    /** Pays for the current item: 0 by SMS, 1 by Q coins. */
    void selectPayment(int choice);

    void exitPay();

    void finishPayment();

    void returnToMenu();

    void returnToGame();

    void cancelUpload();

    /** Shows ScorePage page pageId (60000..60005) on the next frames. */
    void showPage(int pageId);
}
