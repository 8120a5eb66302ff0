import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 4: the in-game purchase dialogs and the SMS fee screens, played in level 1 of a new game
 * against the billing stand-in (unpaid; the last two tests switch it to paid).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BillingTest {
    private static final int ARSENAL = 48, BOMB = 42;

    /** Main menu 开始游戏 -> mode 19 -> level select 41 -> level choice 43 -> story 45 -> the game 34. */
    @BeforeClass
    public static void enterLevel() {
        Emulator.start();
        Emulator.waitFor("main menu", 35000, () -> ScriptEngine.currentNode == 0);
        for (int node : new int[] {19, 41, 43, 45, 34}) {
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor("node " + node, 5000, () -> ScriptEngine.currentNode == node);
        }
        // fire steps through the level's intro banners until the level runs
        for (int i = 0; i < 20 && (GameCanvas.levelActive || Platform.softKeyCommands[1] != 9); i++) {
            Emulator.press(Emulator.FIRE);
            Emulator.sleep(300);
        }
        Emulator.waitFor("the level", 1000, () -> !GameCanvas.levelActive && Platform.softKeyCommands[1] == 9);
    }

    /** BillingScreen's state: 0 fee page, 1 sending, 2 success, 3 failure. */
    private static int state() {
        return (Integer) Emulator.field(HauntedGameCanvas.paymentHandler, "state");
    }

    /** A billing scene is showing (DCHaunted paints paymentHandler instead of the level). */
    private static boolean scene() {
        return HauntedGameCanvas.featureTwoOn || HauntedGameCanvas.featureThreeOn
                || HauntedGameCanvas.featureFiveOn || HauntedGameCanvas.featureEightOn;
    }

    private static void awaitState(int s) {
        Emulator.waitFor("billing state " + s, 3000, () -> scene() && state() == s);
    }

    private static void awaitLevel() {
        Emulator.waitFor("back in the level", 3000, () -> !scene() && !GameCanvas.dialogShown && Billing.dialogType == 0);
    }

    /** Builds at the next row up with too little gold: the coins dialog. */
    private static void openCoins() {
        GameState.gold = 0;
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("coins dialog", 3000, () -> Billing.dialogType == 2);
    }

    private static int records() throws Exception {
        RecordStore store = RecordStore.openRecordStore("mDollors_ZYH", true);
        int n = store.getNumRecords();
        store.closeRecordStore();
        return n;
    }

    @Test
    public void t1DialogsOpenWhereTheGameOpensThemAndClose() {
        // quick restore: a second build while the type cools down; the right soft key on 返回游戏
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("quick restore dialog", 3000, () -> Billing.dialogType == 1);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Billing.selection);
        Emulator.press(Emulator.RIGHT_SOFT);
        awaitLevel();
        // coins: two entries, up and down both flip
        Emulator.waitFor("cooldown over", 5000, () -> ((int[]) Emulator.staticField(GameState.class, "cooldown"))[3] <= 0);
        openCoins();
        Emulator.press(Emulator.UP);
        assertEquals(1, Billing.selection);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Billing.selection);
        Emulator.press(Emulator.RIGHT_SOFT);
        awaitLevel();
        // arsenal: three entries that wrap; the right soft key is its OK: it closes the dialog
        // and offers the chosen item
        Emulator.press(ARSENAL);
        assertEquals(4, Billing.dialogType);
        Emulator.press(Emulator.UP);
        assertEquals(2, Billing.selection);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Billing.selection);
        Emulator.press(Emulator.RIGHT_SOFT);
        awaitState(0);
        assertEquals(0, Billing.dialogType);
        assertEquals(3, HauntedGameCanvas.sceneId);
        Emulator.press(Emulator.RIGHT_SOFT);
        awaitLevel();
        // bomb: not bought, so * opens its dialog; the left soft key closes it without an offer
        Emulator.press(BOMB);
        assertEquals(3, Billing.dialogType);
        Emulator.press(Emulator.LEFT_SOFT);
        awaitLevel();
        assertEquals(0, Billing.dialogType);
        assertFalse(scene());
    }

    @Test
    public void t2PaidItemShowsFeePageFailsUnpaidRetriesAndReturns() throws Exception {
        Emulator.press(BOMB);
        Emulator.press(Emulator.RIGHT_SOFT);
        awaitState(0);
        assertEquals(2, HauntedGameCanvas.sceneId);
        String body = (String) Emulator.field(HauntedGameCanvas.paymentHandler, "body");
        assertTrue(body, body.contains("\u7edd\u5730\u8f70\u70b8"));
        // the level stands still behind the fee page, and the page is offered only once
        int countdown = GameState.pendingCount;
        Emulator.sleep(400);
        assertEquals(countdown, GameState.pendingCount);
        assertEquals(0, state());
        // 购买: sending, the stand-in answers unpaid, the failure page
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(1, state());
        awaitState(3);
        // 重试 offers it again, 返回 goes back to the level, which goes on
        Emulator.press(Emulator.LEFT_SOFT);
        awaitState(0);
        Emulator.press(Emulator.LEFT_SOFT);
        awaitState(3);
        Emulator.press(Emulator.RIGHT_SOFT);
        awaitLevel();
        Emulator.waitFor("the countdown going on", 3000, () -> GameState.pendingCount < countdown);
        // nothing unlocked, nothing recorded
        assertFalse(HauntedGameCanvas.purchase2 || HauntedGameCanvas.purchase3 || HauntedGameCanvas.purchase8
                || HauntedGameCanvas.fullPurchase);
        assertEquals(0, HauntedGameCanvas.paidSms2);
        assertEquals(30, DifficultyTable.bankIncome[0]);
        assertEquals(3000, DifficultyTable.cooldownTimes[3]);
        assertEquals(0, records());
    }

    @Test
    public void t3LongFeeTextScrollsAndBuysOnlyAtItsEnd() {
        Emulator.press(ARSENAL);
        Emulator.press(Emulator.RIGHT_SOFT);
        awaitState(0);
        String text = (String) Emulator.field(HauntedGameCanvas.paymentHandler, "body");
        HauntedGameCanvas.paymentHandler.show("", text + text + text + text);
        int lines = ((byte[]) Emulator.field(HauntedGameCanvas.paymentHandler, "lineLengths"))[0];
        assertTrue(lines > 13);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(0, state());
        for (int i = 0; i < 3 * lines && (Integer) Emulator.field(HauntedGameCanvas.paymentHandler, "scrollOffset") < lines - 13; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(lines - 13, Emulator.field(HauntedGameCanvas.paymentHandler, "scrollOffset"));
        Emulator.press(Emulator.DOWN);
        assertEquals(lines - 13, Emulator.field(HauntedGameCanvas.paymentHandler, "scrollOffset"));
        Emulator.press(Emulator.LEFT_SOFT);
        awaitState(3);
        Emulator.press(Emulator.RIGHT_SOFT);
        awaitLevel();
    }

    @Test
    public void t4PaidScenesGrantTheirItems() {
        Emulator.setPaid(true);
        int[] scenes = {2, 3, 8};
        for (int i = 0; i < 3; i++) {
            Emulator.press(ARSENAL);
            for (int d = 0; d < i; d++) {
                Emulator.press(Emulator.DOWN);
            }
            Emulator.press(Emulator.RIGHT_SOFT);
            awaitState(0);
            assertEquals(scenes[i], HauntedGameCanvas.sceneId);
            Emulator.press(Emulator.LEFT_SOFT);
            awaitState(2);
            Emulator.press(Emulator.LEFT_SOFT);
            awaitLevel();
        }
        assertTrue(HauntedGameCanvas.purchase2 && HauntedGameCanvas.purchase3 && HauntedGameCanvas.purchase8
                && HauntedGameCanvas.fullPurchase);
        assertFalse(GameState.bombUsed);
        assertArrayEquals(new int[] {60, 40, 20}, DifficultyTable.bankIncome);
        assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1, 1, 1}, DifficultyTable.cooldownTimes);
        // coins are bought again each time: 9999 gold, and the dialog stays until it is left
        openCoins();
        Emulator.press(Emulator.RIGHT_SOFT);
        awaitState(0);
        Emulator.press(Emulator.LEFT_SOFT);
        awaitState(2);
        assertEquals(9999, GameState.gold);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("coins dialog again", 3000, () -> !scene() && Billing.dialogType == 2);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT_SOFT);
        awaitLevel();
        // an owned item is applied again without a fee page, and * no longer asks to buy
        Emulator.press(ARSENAL);
        Emulator.press(Emulator.RIGHT_SOFT);
        awaitLevel();
        assertFalse(scene());
        Emulator.press(BOMB);
        assertEquals(0, Billing.dialogType);
        Emulator.setPaid(false);
    }

    @Test
    public void t5PurchaseRecordIsWrittenAfterPaidResultsAndReadAtStart() throws Exception {
        assertEquals(1, records());
        HauntedGameCanvas.purchase2 = HauntedGameCanvas.purchase3 = HauntedGameCanvas.purchase8 = false;
        HauntedGameCanvas.fullPurchase = false;
        HauntedGameCanvas.paidSms2 = HauntedGameCanvas.paidSms5 = 0;
        java.lang.reflect.Method reader = HauntedGameCanvas.class.getDeclaredMethod("loadRecordState");
        reader.setAccessible(true);
        reader.invoke(null);
        assertTrue(HauntedGameCanvas.purchase2 && HauntedGameCanvas.purchase3 && HauntedGameCanvas.purchase8
                && HauntedGameCanvas.fullPurchase);
        assertEquals(1, HauntedGameCanvas.paidSms2);
        assertEquals(1, HauntedGameCanvas.paidSms5);
    }
}
