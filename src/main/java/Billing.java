/**
 * The in-game purchase dialogs GameCanvas shows: 1 quick restore, 2 coins, 3 bomb, 4 arsenal.
 * The game opens one by setting dialogType and selection; confirming an item calls purchase(id).
 * Whether an item is owned is HauntedGameCanvas's purchase flag (purchase2 bomb, purchase3 double
 * money, purchase8 quick restore); coins (scene 5) are bought again each time.
 */
public final class Billing {
    /** Told the result of an in-game purchase; 2 means the item is granted. */
    public interface Listener {
        void handle(int result);
    }

    /** The open dialog, 0 when none. */
    public static int dialogType;
    public static int selection;
    /** 1 once a purchase was asked for from a dialog. */
    public static int payState;
    public static int channel;
    public static boolean bombingRequested;
    public static boolean bombingTrial;
    public static boolean coinsRequested;
    public static boolean doubleMoneyRequested;
    public static boolean quickRestoreRequested;

    /**
     * GameCanvas calls handle(2) right after purchase(id) only when the item is already owned.
     * offerPurchase has set sceneId to that item, so unlockFeature applies it again in the game
     * (bomb ready, bank income, cooldowns).
     */
    public static Listener listener = new Listener() {
        public void handle(int result) {
            if (result == 2) {
                HauntedGameCanvas.unlockFeature();
            }
        }
    };

    /**
     * Shows the fee page of an item not owned yet and opens its billing scene, as the script's
     * target 60 does for scene 0. An owned item shows nothing.
     */
    public static void purchase(int id) {
        if (!HauntedGameCanvas.offerPurchase(id)) {
            return;
        }
        HauntedGameCanvas.nextState = 1;
        switch (id) {
        case 2:
            HauntedGameCanvas.featureTwoOn = true;
            break;
        case 3:
            HauntedGameCanvas.featureThreeOn = true;
            break;
        case 5:
            HauntedGameCanvas.featureFiveOn = true;
            break;
        case 8:
            HauntedGameCanvas.featureEightOn = true;
            break;
        }
    }

    /** Closes the dialog GameCanvas shows, so the level goes on once any fee page is left. */
    public static void close() {
        dialogType = 0;
        GameCanvas.dialogShown = false;
        GameCanvas.needsRedraw = true;
    }
}
