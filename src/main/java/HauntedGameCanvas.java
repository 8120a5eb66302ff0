/*
 * Draws a game's pop-up screens, start-up logo, "more games" carousel and purchase prompts, and
 * keeps purchase flags in the phone's record store. `initResources` must run first: it creates
 * `instance`, loads the images, reads the saved purchase record and builds the two billing
 * screens. `enterState` picks a modal screen and prepares its wrapped `dialogLines`, and
 * `paintState` redraws that screen every frame and reacts to `lastKey`. On the purchase path,
 * `offerPurchase` stores `sceneId` and shows the prompt. `sendPaymentForScene`, `unlockFeature`,
 * `lockFeature` and `resetFeature` all read that same `sceneId` later, so it must be set first.
 * Almost all state is static and shared between these paths; only the carousel animation,
 * `payment` and `selectedIndex` live on the instance.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Almost everything is static, so callers reach the screens through the class itself, and the
 * single `instance` only carries carousel animation state, the score page and the selected index.
 */
public final class HauntedGameCanvas implements MenuBar {
    /**
     * Chooses which horizontal half of `spriteImages[7]` the carousel draws, and on key -7 in
     * `paintMenu` makes the midlet quit instead of returning to the game.
     */
    boolean flipSprite;
    /**
     * Set by `paintMenu` on keys 53, -5 and -6 right after `Platform.prepareExit`, and cleared
     * again by `paintExitConfirm` when the player backs out with -7.
     */
    public static boolean exitRequested;
    /**
     * Ten carousel images loaded by `loadMoreGameImages` from "/moregame/0000.png" to
     * "/moregame/0009.png". `paintMenu` uses index 0 for the arrows, 2 and 7 as two-frame sprites,
     * 3 as a strip of 4-pixel glyph cells, 4 to 6 as the page pictures, 8 as the page marker and 9
     * as the scrolling banner.
     */
    private Image[] spriteImages = new Image[10];
    /**
     * Current carousel page, always kept in 1..3 by wrap-around. It selects the title, the
     * `pageLines` row, picture `spriteImages[3 + pageIndex]` and the "Tj<n>Url" property opened
     * from the exit screen.
     */
    private int pageIndex;
    /**
     * Counts frames for the two-frame sprite: after each increment, values 1 to 4 show the top
     * half and 5 to 11 the bottom half, and at 11 it drops back to 0.
     */
    private int frameCounter;
    /**
     * Three lines of text per carousel page, indexed by `pageIndex - 1`.
     */
    private String[][] pageLines;
    /**
     * Bounds of the rectangular path the trail runs round the page picture, set once when
     * `trailPoints` is first created.
     */
    private int trackLeft;
    private int trackTop;
    private int trackRight;
    private int trackBottom;
    /**
     * Sixteen x/y points of the running trail, head at index 0. It is created lazily in
     * `paintMenu` and stays allocated even when the sprite images are dropped.
     */
    private int[][] trailPoints;
    /**
     * Per-step movement of the trail head, always one of 0, 2 or -2 on each axis.
     */
    private int trailDx;
    private int trailDy;
    /**
     * Outward shift of the two bouncing arrows; `drawBouncingArrow` keeps it between 0 and 5 by
     * flipping `bounceStep` at either end.
     */
    private int bounceOffset;
    private int bounceStep;
    /**
     * X position of the banner, moved 2 pixels left per frame and put back at the right edge once
     * the whole image has left the screen.
     */
    private int scrollX;
    /**
     * Cell size and grid size of the black squares that cover the page picture and shrink away as
     * `animTick` grows.
     */
    private static int tileWidth;
    private static int tileHeight;
    private static int tileCols;
    private static int tileRows;
    /**
     * Index chosen through `showPage`, where -1 means nothing is chosen; the score upload in
     * screen 4 sends it, and the return and cancel handlers put it back to -1.
     */
    public int selectedIndex;
    /**
     * Score page used to submit and upload scores and to show the payment status line; it is not
     * assigned anywhere in this class.
     */
    ScorePage payment;
    /**
     * Created on every `initResources` call; the static screens read its `payment`,
     * `selectedIndex`, `pageIndex` and `flipSprite` through it.
     */
    public static HauntedGameCanvas instance;
    private static BillingScreen gameService;
    /**
     * Target of the instance drawing methods (`drawBackground`, `setLeftText`, `setRightText`); it
     * must be assigned before they are called.
     */
    public static Graphics screenGraphics;
    private static boolean recordSaved;
    /**
     * Modal screen `paintState` draws: 0 to 10 are screens, and -1 draws nothing.
     */
    public static int pendingState;
    public static boolean running;
    public static boolean visible;
    public static final int screenWidth;
    public static final int screenHeight;
    /**
     * A 128-pixel-wide screen selects the smaller layout sizes below.
     */
    private static boolean smallScreen;
    private static int titleHeight;
    private static int listItemHeight;
    private static int buttonHeight;
    private static int itemGap;
    private static int menuY;
    /**
     * Start-up logo phase, stepping 0, 10, 1, 20, 2 and finally -1 once the logo images are
     * released.
     */
    private static int introPhase;
    private static int introCounter;
    /**
     * Shared by two animations: the intro counts it up to 20, and `paintMenu` resets and advances
     * it to drive the picture reveal. The carousel reveal therefore starts from wherever the intro
     * left it until a page change resets it to 0.
     */
    private static int animTick;
    public static Font font;
    /**
     * Font height plus 2 pixels; it is the line pitch for every block of wrapped text and the bar
     * height in the splash fallback.
     */
    private static int lineHeight;
    private static Image logoImage;
    private static Image logoFlashImage;
    public static boolean drawEnabled;
    public static boolean introDone;
    public static int canvasWidth;
    public static int canvasHeight;
    /**
     * Both start at 0xFFFFFFF, a value none of the key cases in the screens matches.
     */
    public static int keyCode;
    public static int heldKey;
    public static int colorC;
    public static int colorD;
    /**
     * Baseline for the outlined bottom texts, 20 pixels above the screen bottom; for example, a
     * 320-pixel screen gives 300.
     */
    private static int bottomY;
    /**
     * Purchase scene last passed to `offerPurchase`; the payment sender and the unlock, lock and
     * reset handlers all branch on it.
     */
    public static int sceneId;
    /**
     * Chooses both the wording of the exit confirmation and whether it opens the page URL or the
     * game-centre URL.
     */
    public static boolean connecting;
    public static boolean networkReady;
    /**
     * Payment flow step written by the payment handlers: 1 after SMS or finish, 6 during the
     * alternative payment, 3 for scene 22 and -1 when leaving the carousel.
     */
    public static int nextState;
    private static String noticeText;
    private static String retryText;
    private static String extraText;
    public static boolean awaitingResponse;
    public static int selectedItem;
    public static int scrollOffset;
    public static boolean soundEnabled;
    public static boolean vibrateEnabled;
    /**
     * Number of messages the scene-0 prompt asks for, minus those already counted in `paidSms1`;
     * with 2 and 0 paid, the prompt says 2.
     */
    public static int maxSmsCount;
    /**
     * `pricePack3` and `pricePack5` feed the scene 4 and scene 7 prompts. For example,
     * `pricePack5` 2 with `paidSms7` 0 gives 2 messages and a doubled figure of 4.
     */
    public static int pricePack1;
    public static int pricePack2;
    public static int pricePack3;
    public static int pricePack4;
    public static int pricePack5;
    public static int pricePack6;
    /**
     * Bought flags, saved by `saveProgress` and read back by `loadRecordState`: bytes 0 to 6 hold
     * `adPurchased` to `purchase8`, byte 14 holds `fullPurchase` and byte 15 holds
     * `coinBoostBought`.
     */
    public static boolean adPurchased;
    public static boolean purchase2;
    public static boolean purchase3;
    private static boolean skillUpgradeBought;
    private static boolean moneyPackBought;
    public static boolean purchase7;
    public static boolean purchase8;
    public static boolean fullPurchase;
    private static boolean coinBoostBought;
    /**
     * Per-scene feature switches that only `lockFeature` and `resetFeature` touch in this class,
     * and only ever to false.
     */
    public static boolean featureZeroOn;
    public static boolean featureTwoOn;
    public static boolean featureThreeOn;
    public static boolean featureFourOn;
    public static boolean featureFiveOn;
    public static boolean featureSevenOn;
    public static boolean featureEightOn;
    /**
     * Paid message counters kept in record bytes 7 to 13; they are stored as single bytes, so
     * values above 127 come back negative.
     */
    public static int paidSms1;
    public static int paidSms2;
    public static int paidSms3;
    public static int paidSms4;
    public static int paidSms5;
    public static int paidSms7;
    public static int paidSms8;
    private static SaveState textProvider;
    /**
     * One-element staging buffer for the saved flag before it is copied into `saveData[0]`.
     */
    private static int[] savedFlagBuffer;
    /**
     * Bytes written to record 1 of the "Haunted" store by `saveRecord`; `checkSaveResult` sets its
     * first byte to 1 on success.
     */
    private static byte[] saveData;
    /**
     * Scratch list for `wrapText`, created at the start of each call and set back to null at the
     * end.
     */
    private static Vector lineBuffer;
    /**
     * Wrapped text prepared by `enterState` and drawn by `paintState`; it must be filled before a
     * text screen is painted.
     */
    private static String[] dialogLines;
    /**
     * First visible line of the scrolling notice screens. `enterState` does not reset it, so a new
     * notice opens at the previous scroll position.
     */
    private static int scrollIndex;
    /**
     * The key every screen in this class tests; `resetKeyState` overwrites it so one press is
     * acted on only once.
     */
    public static int lastKey;
    private static Image splashBack;
    private static Image splashLogo;
    private static Image splashFront;
    public static Image promoImage;
    /**
     * Score in game units; every prompt and submission multiplies it by 100.
     */
    public static int scoreCount;
    /**
     * Frame counter of the activation spinner, cycling 0 to 29.
     */
    private static int spinnerTick;
    public static BillingScreen paymentHandler;

    static {
        visible = true;
        // Screen size is read once at class load, so every layout value below is fixed for the
        // whole run.
        screenWidth = Platform.getScreenWidth();
        screenHeight = Platform.getScreenHeight();
        smallScreen = screenWidth == 128;
        titleHeight = smallScreen ? 52 : 77;
        listItemHeight = smallScreen ? 79 : 116;
        buttonHeight = smallScreen ? 37 : 54;
        // Spacing between menu items. For example, a 240x320 screen gives (320 - 77 - 64) / 3 =
        // 59, so `menuY` = 77 + 118 = 195.
        itemGap = (screenHeight - titleHeight - (smallScreen ? 50 : 64)) / 3;
        menuY = titleHeight + (itemGap << 1);
        introPhase = 0;
        animTick = 0;
        // Measures the small, medium and large system fonts so the one nearest to 18 pixels tall
        // can be chosen.
        int[] heights = new int[] {
            Font.getFont(0, 0, 8).getHeight() // SMALL
            , Font.getFont(0, 0, 0).getHeight() // MEDIUM
            , Font.getFont(0, 0, 16).getHeight() // LARGE
        };
        // Starting at 100 guarantees the first font is taken, and the strict less-than keeps the
        // earlier font on a tie. For example, heights 14, 16 and 22 give differences 4, 2 and 4,
        // so medium wins.
        int bestDiff = 100;
        int bestIndex = -1;
        for (int idx = 0; idx < 3; idx++) {
            if (Math.abs(heights[idx] - 18) < bestDiff) {
                bestIndex = idx;
                bestDiff = Math.abs(heights[idx] - 18);
            }
        }
        // Maps the chosen index back to the MIDP size constant (8 small, 0 medium, 16 large) and
        // records its height plus 2 as the line pitch.
        lineHeight = (font = Font.getFont(
            0, 0 // FACE_SYSTEM, STYLE_PLAIN
            , bestIndex == 0 ? 8 // SMALL
                : bestIndex == 1 ? 0 // MEDIUM
                : 16 // LARGE
        ))
            .getHeight() + 2;
        logoImage = null;
        logoFlashImage = null;
        drawEnabled = true;
        introDone = false;
        canvasWidth = Platform.getScreenWidth();
        canvasHeight = Platform.getScreenHeight();
        keyCode = 0xFFFFFFF;
        heldKey = 0xFFFFFFF;
        colorC = 0xFFFFFFF;
        colorD = 0xFFFFFFF;
        // Two pixels above an 18-pixel bottom band.
        bottomY = screenHeight - 18 - 2;
        sceneId = -1;
        connecting = false;
        networkReady = false;
        nextState = 0;
        noticeText = "";
        retryText = "";
        extraText = "";
        awaitingResponse = false;
        selectedItem = 0;
        scrollOffset = 0;
        soundEnabled = true;
        vibrateEnabled = false;
        maxSmsCount = 2;
        pricePack1 = 1;
        pricePack2 = 1;
        pricePack3 = 1;
        pricePack4 = 1;
        pricePack5 = 2;
        pricePack6 = 1;
        adPurchased = false;
        purchase2 = false;
        purchase3 = false;
        skillUpgradeBought = false;
        moneyPackBought = false;
        purchase7 = false;
        purchase8 = false;
        fullPurchase = false;
        coinBoostBought = false;
        featureZeroOn = false;
        featureTwoOn = false;
        featureThreeOn = false;
        featureFourOn = false;
        featureFiveOn = false;
        featureSevenOn = false;
        featureEightOn = false;
        savedFlagBuffer = new int[1];
        lineBuffer = null;
        scrollIndex = 0;
        lastKey = 0xFFFFFFF;
        String[] texts = {
            "\u62db\u5175\u4e70\u9a6c", "\u5c0f\u805a\u8d22\u5bcc", "\u521d\u9047\u50f5\u5c38", "\u6218\u706b\u59cb\u71c3", "\u6765\u52bf\u6c79\u6c79", "\u56db\u9762\u695a\u6b4c", "\u5b64\u519b\u594b\u6218", "\u516b\u9762\u57cb\u4f0f",
                    "\u72ec\u6311\u5927\u6881", "\u5c0f\u4e11\u6740\u624b", "\u767e\u5e74\u597d\u5408", "\u5929\u964d\u5927\u793c", "\u706b\u7206\u73b0\u573a", "\u4e27\u5bb6\u4e4b\u72ac", "\u65b0\u5a18\u6765\u88ad", "\u5f3a\u654c\u62a5\u5230",
                    "\u524d\u7ebf\u544a\u6025", "\u5f3a\u654c\u731b\u653b", "\u4e00\u592b\u5f53\u5173", "\u65b0\u5a18\u5927\u519b", "\u964d\u5996\u9664\u9b54", "\u65b0\u578b\u6b66\u5668", "\u5468\u800c\u590d\u59cb", "\u6b7b\u6d3b\u4e0d\u8bba",
                    "\u732a\u5934\u606f\u6012", "\u5f3a\u52bf\u731b\u653b", "\u524d\u4ec6\u540e\u7ee7", "\u51f6\u7130\u6ed4\u5929", "\u884c\u4e91\u6d41\u6c34", "\u732a\u5934\u518d\u4e34", "\u8282\u65e5\u5e86\u5178", "\u8282\u54c0\u987a\u53d8",
                    "\u86db\u4e1d\u9a6c\u8ff9", "\u641c\u5bfb\u8e2a\u8ff9", "\u5c0f\u5fc3\u5934\u9876", "\u5168\u6c11\u52a8\u5458", "\u4e00\u5df1\u4e4b\u529b", "\u62fc\u6b7b\u53cd\u6251", "\u72ec\u5584\u5176\u8eab", "\u91cd\u83b7\u65b0\u751f"
        };
        // Taller screens get 16-pixel cover cells, and screens 160 pixels high or less get
        // 10-pixel cells.
        tileWidth = screenHeight > 160 ? 16 : 10;
        tileHeight = screenHeight > 160 ? 16 : 10;
        // Columns needed to cover a 120- or 170-pixel-wide picture, plus one more. For example,
        // height 320 gives 170 / 16 = 10, plus 1, so 11 columns.
        tileCols = (screenHeight < 320 ? 120 : 170) / tileWidth + ((screenHeight < 320 ? 120 : 170) / tileWidth == 0 ? 0 : 1);
        tileRows = (screenHeight < 320 ? 50 : 110) / tileHeight + ((screenHeight < 320 ? 110 : 50) / tileHeight == 0 ? 0 : 1);
        gameService = null;
        pendingState = -1;
    }

    /**
     * Starts the carousel on page 1, with the banner 34 pixels left of the right edge and the
     * arrows ready to move outward.
     */
    public HauntedGameCanvas() {
        super();
        flipSprite = false;
        pageIndex = 1;
        pageLines = new String[][] {
                { "\u81f3\u5c0a\u9b54\u5854\uff0c\u6311", "\u6218\u6781\u9650\uff0c\u7ecf\u5178\u56de", "\u987e\uff0c\u4e0d\u5bb9\u9519\u8fc7\uff01" },
                { "\u53f2\u4e0a\u6700\u706b\u7206\u6e38\u620f", "\u201c\u6c34\u679c\u5fcd\u8005\u201d\u6b63", "\u5f0f\u7248\u767b\u9646QQ\u6e38\u620f" }, { "\u201c\u6355\u9c7c\u8fbe\u4eba2\u201d", "\u5168\u65b0\u8c6a\u534e\u5347\u7ea7\u7248", "\u706b\u70ed\u767b\u573a\uff01" }
        };
        trackLeft = 0;
        trackTop = 0;
        trackRight = 0;
        trackBottom = 0;
        trailDx = 0;
        trailDy = 0;
        bounceOffset = 0;
        bounceStep = 1;
        scrollX = HauntedGameCanvas.screenWidth - 34;
        selectedIndex = -1;
    }

    /**
     * Turns the outcome reported by `SaveState.succeeded` into a result screen. On success it
     * writes flag byte 1 into `saveData`, stores it and shows screen 8; on failure it shows screen
     * 9. Both screens then pick their labels from the same flag.
     */
    public static void checkSaveResult() {
        if (SaveState.succeeded) {
            recordSaved = true;
            savedFlagBuffer[0] = recordSaved ? 1 : 0;
            int flagValue = savedFlagBuffer[0];
            for (int k = 0; k < 1; k++) {
                saveData[0] = (byte) (0xFF & flagValue);
            }
            saveRecord();
            enterState(8);
        } else {
            enterState(9);
        }
    }

    /**
     * Must run before any painting. Images load only while `logoImage` is null; the intro clears
     * it once it ends, so a later call loads them all again. One failed load stops the remaining
     * loads, and `drawSplash` then uses its plain fallback if `splashBack` is still null.
     */
    public static void initResources() {
        instance = new HauntedGameCanvas();
        if (logoImage == null) {
            try {
                logoImage = Image.createImage("/logores/0000.png");
                logoFlashImage = Image.createImage("/logores/0001.png");
                splashBack = Image.createImage("/0000.png");
                splashLogo = Image.createImage("/0001.png");
                splashFront = Image.createImage("/0002.png");
                promoImage = Image.createImage("/0006.png");
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // The saved purchase record is read only when the logo image loaded.
        if (logoImage != null) {
            loadRecordState();
        }

        // Each billing screen is built once and kept across later calls.
        if (gameService == null) {
            gameService = new BillingScreen();
        }
        if (paymentHandler == null) {
            paymentHandler = new BillingScreen();
        }
    }

    /**
     * Clears the pending key first, so the press that opened a screen is not read again by that
     * new screen. When `TitleFlags.networkMode` is 0 or less, requests for screens 0 and 1 are
     * dropped and `pendingState` keeps its old value. Text is wrapped to `canvasWidth - 20`, and
     * `wrapText` takes off 20 more, so a 240-wide canvas wraps at 200 pixels.
     */
    private static void enterState(int state) {
        resetKeyState();
        if (TitleFlags.networkMode <= 0 && (state == 0 || state == 1)) {
            return;
        }
        pendingState = state;
        switch (state) {
            // Resumes the game and leaves `pendingState` at -1, where `paintState` draws nothing.
            case -1: {
                Platform.resumeGame();
                return;
            }
            case 0:
                dialogLines = wrapText("\u9700\u8981\u8054\u7f51\u624d\u80fd\u4f7f\u7528\u4e92\u52a8\u529f\u80fd\uff0c\u662f\u5426\u7acb\u523b\u8054\u7f51\uff1f", '|', canvasWidth - 20);
                return;
            case 1:
                return;
            case 2:
                // Screen 2 submits the score scaled by 100 the moment it is entered, and draws
                // nothing itself.
                instance.payment.submitScore(HauntedGameCanvas.scoreCount * 100, "", "");
                return;
            case 3:
                return;
            case 4:
                if (TitleFlags.networkMode > 0) {
                    // The prompt text embeds the scaled score, so a score of 12 shows 1200.
                    dialogLines = wrapText("\u60a8\u5f53\u524d\u79ef\u5206\u4e3a\uff1a" + HauntedGameCanvas.scoreCount * 100 + "|\u662f\u5426\u63d0\u4ea4\u6210\u7ee9\uff1f", '|', canvasWidth - 20);
                } else {
                    dialogLines = wrapText("\u60a8\u5f53\u524d\u79ef\u5206\u4e3a\uff1a" + HauntedGameCanvas.scoreCount * 100 + "|\u662f\u5426\u63d0\u4ea4\u6210\u7ee9\uff1f", '|', canvasWidth - 20);
                }
                return;
            case 5:
                // The notice and retry screens request a repaint before their text is wrapped.
                Platform.refresh();
                dialogLines = wrapText(noticeText, '|', canvasWidth - 20);
                return;
            case 6:
                Platform.refresh();
                dialogLines = wrapText(retryText, '|', canvasWidth - 20);
                return;
            case 7:
                spinnerTick = 0;
                return;
            case 8:
            case 9:
                // Result text for both success and failure comes from `textProvider`'s message.
                dialogLines = wrapText(textProvider.getMessage(), '|', canvasWidth - 20);
                return;
            case 10:
                dialogLines = wrapText("\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", '|', canvasWidth - 20);
                return;
        }
    }

    /**
     * Runs once per frame. It first sleeps 100 ms, which caps this screen path at roughly ten
     * frames a second. It then clears the screen, draws the screen chosen by `pendingState` and
     * reacts to `lastKey`. Key -6 acts on the label drawn by `drawLeftLabel` and -7 on the one
     * drawn by `drawRightLabel`.
     */
    public static void paintState(Graphics graphics) {
        int lineY;

        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }
        switch (pendingState) {
            case 0: {
                Graphics g = graphics;
                graphics.setColor(0);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                // Anchor 17 is HCENTER plus TOP, so each line is centred on x; 20 (LEFT plus TOP)
                // is the left-aligned form used elsewhere.
                drawLines(g, dialogLines, canvasWidth / 2, 100, 16777215, 17);
                drawLeftLabel(g, "\u662f", 16777215);
                drawRightLabel(g, "\u5426", 16777215);
                switch (lastKey) {
                    case -7:
                        if (0 == 2) {
                            enterState(-1);
                        }
                        enterState(-1);
                        return;
                    case -6:
                        // Moves to screen 1, which paints nothing and only exists when network
                        // mode is positive.
                        enterState(1);
                        return;
                    default:
                        return;
                }
            }
            case 1:
                return;

            case 2:
                return;

            case 3:
                return;

            case 4: {
                Graphics g = graphics;
                graphics.setColor(0);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                drawSplash(g);
                drawLines(g, dialogLines, 10, 50, 16777215, 20);
                drawLeftLabel(g, "\u662f", 16777215);
                drawRightLabel(g, "\u5426", 16777215);
                switch (lastKey) {
                    case -7:
                        if (0 == 2) {
                            enterState(-1);
                        }
                        enterState(-1);
                        return;
                    case -6:

                        // Confirm submits the scaled score and uploads it with the chosen index.
                        // The screen stays on 4, and the key is cleared so one press uploads once.
                        instance.payment.submitScore(HauntedGameCanvas.scoreCount * 100, "", "");
                        instance.payment.uploadScore(instance.selectedIndex);
                        resetKeyState();
                        Platform.refresh();
                        return;

                    default:
                        return;

                }
            }

            case 5:
            case 6: {
                Graphics g = graphics;
                graphics.setColor(15265527);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);

                String[] lines = dialogLines;

                // Text area height: a 10-pixel top margin and 30 pixels kept for the soft-key
                // labels. For example, a 320 canvas with an 18-pixel line pitch gives 280 / 18 =
                // 15 visible rows.
                int h = canvasHeight - 10 - 30;
                lineY = 10;
                g.setFont(font);
                g.setColor(0);
                int maxRows = h / lineHeight;
                // Text that fits is drawn whole with no scroll bar; a line count equal to
                // `maxRows` goes to the scrolling branch.
                if (lines.length < maxRows) {
                    for (int idx = 0; idx < lines.length; idx++) {
                        g.drawString(lines[idx], 5, lineY, 20);
                        lineY += lineHeight;
                    }
                } else {
                    for (int idx = scrollIndex; idx < Math.min(lines.length, scrollIndex + maxRows); idx++) {
                        g.drawString(lines[idx], 5, lineY, 20);
                        lineY += lineHeight;
                    }

                    // scroll bar
                    int barLeft = canvasWidth - 8;
                    int barLen = lines.length;
                    int barPos = scrollIndex;
                    int barHeight = h;
                    int barTop = 10;
                    int barVisible = barHeight / lineHeight;
                    g.setColor(11501077);
                    g.drawRect(barLeft, barTop, 6, barHeight);
                    g.setColor(11501077);
                    // Thumb top is `scrollIndex * h / lines.length` below the bar top, and its
                    // height is the visible share of `h`. For example, 30 lines, h 280, 15 visible
                    // and `scrollIndex` 5 give a top at 10 + 46 and a height of 140.
                    g.fillRect(barLeft + 2, barTop + barPos * barHeight / barLen, 3, (barVisible > barLen ? barLen : barVisible) * barHeight / barLen);
                    // Scroll keys: 56 and 50 are the digit 8 and 2 key codes, 6 and 1 are the DOWN
                    // and UP game-action values, and -2 and -1 are the direction key codes. Key -6
                    // does not scroll and reaches the confirm switch below.
                    switch (lastKey) {
                        case -6:
                            if (!"nokia".equals("Motorola")) {
                                break;
                            }
                            // falls through to scrolling down
                        case 56:
                        case 6:
                        case -2:
                            // Scrolling down stops once the last line is already in view.
                            if (scrollIndex + maxRows < lines.length) {
                                scrollIndex++;
                            }
                            resetKeyState();
                            break;
                        case 50:
                        case 1:
                        case -1:
                            // Scrolling up is clamped at the first line.
                            scrollIndex--;
                            if (scrollIndex < 0) {
                                scrollIndex = 0;
                            }
                            resetKeyState();
                            break;

                        default:
                            break;
                    }
                }
                drawLeftLabel(g, "\u786e\u8ba4", 0);
                drawRightLabel(g, "\u8fd4\u56de", 0);
                // In both the short and the scrolling layout, back returns to the game and sends
                // the script to node 0, and confirm moves on to the activation spinner.
                switch (lastKey) {
                    case -7:
                        enterState(-1);
                        ScriptEngine.pendingNode = 0;
                        return;
                    case -6:
                        enterState(7);
                        return;
                }
                return;
            }

            case 7: {
                Graphics g = graphics;
                graphics.setColor(0);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                g.setColor(0xFFFFFF);
                int lineH = lineHeight + 2;
                int cx = canvasWidth / 2;
                int cy = canvasHeight / 2 - lineH;
                g.drawString("\u6fc0\u6d3b\u4e2d", cx, cy, 17);
                // The tick runs 0 to 29, and one dot is drawn per five ticks, 8 pixels apart
                // starting 17 pixels left of centre. For example, tick 17 draws 3 dots at cx-17,
                // cx-9 and cx-1. This screen reads no keys.
                spinnerTick = ++spinnerTick % 30;
                for (int dot = 0; dot < spinnerTick / 5; dot++) {
                    g.fillRect(cx - 1 - 16 + (dot << 3), cy + lineH + 5, 2, 2);
                }
                return;
            }
            case 8:
            case 9: {
                Graphics g = graphics;
                // Success shows a single continue action; failure offers retry and back.
                boolean hasSave = SaveState.succeeded;
                graphics.setColor(0);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);

                drawLines(g, dialogLines, 5, 10, 16777215, 20);
                if (hasSave) {
                    drawLeftLabel(g, "\u7ee7\u7eed", 16777215);
                } else {
                    drawLeftLabel(g, "\u91cd\u8bd5", 16777215);
                    drawRightLabel(g, "\u8fd4\u56de", 16777215);
                }
                switch (lastKey) {
                    case -7:
                        if (!hasSave) {
                            enterState(-1);
                            ScriptEngine.pendingNode = 0;
                            return;
                        }
                        return;
                    // -5 (the select key) is accepted like -6. On failure, retry goes back to
                    // notice screen 5 and re-wraps `noticeText`.
                    case -6:
                    case -5:
                        if (hasSave) {
                            enterState(-1);
                            return;
                        } else {
                            enterState(5);
                            return;
                        }
                    default:
                        return;

                }
            }

            case 10: {
                Graphics g = graphics;
                graphics.setColor(0);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                drawLines(g, dialogLines, canvasWidth / 2, canvasHeight / 2 - 20, 16777215, 17);

                drawLeftLabel(g, "\u662f", 16777215);
                drawRightLabel(g, "\u5426", 16777215);

                switch (lastKey) {
                    case -7:
                        enterState(-1);
                        return;
                    case -6:
                        // Confirm only asks the script engine for node 34 and leaves this screen
                        // as the pending one.
                        ScriptEngine.pendingNode = 34;
                        return;
                    default:
                        return;
                }
            }

        }
    }

    /**
     * Overwrites record 1 of the "Haunted" store with `saveData`. If record 1 does not exist,
     * `setRecord` throws, the exception is printed, and the close call after it is not reached.
     */
    private static void saveRecord() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("Haunted", true)) == null) {
                return;
            }
            store.setRecord(1, saveData, 0, saveData.length);
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits text into lines at '|' and '\n' characters and wherever the measured width would pass
     * `maxWidth - 20`. The character that would overflow starts the next line. Consecutive or
     * trailing separators produce empty lines, empty text gives one empty line, and a single
     * character wider than the limit yields an empty line before it. For example, a limit of 200
     * with 12-pixel characters breaks after 16 characters (192 pixels), because the 17th would
     * reach 204.
     */
    private static String[] wrapText(String text, char delim, int maxWidth) {
        maxWidth -= 20;
        int idx = 0;
        int start = 0;
        int lineWidth = 0;
        int len = text.length();
        if (lineBuffer == null) {
            lineBuffer = new Vector<String>();
        }
        lineBuffer.removeAllElements();
        for (;;) {
            if (idx >= len) {
                break;
            }
            char ch = text.charAt(idx);
            // The separator's width is also added, but the separator branch resets the width to 0
            // right after.
            lineWidth += font.charWidth(ch);
            if (ch == '|' || ch == '\n') {
                lineBuffer.addElement(text.substring(start, idx));
                lineWidth = 0;
                idx++;
                start = idx;
            } else {
                if (lineWidth > maxWidth) {
                    lineBuffer.addElement(text.substring(start, idx));
                    lineWidth = font.charWidth(ch);
                    start = idx;
                    idx++;
                } else {
                    idx++;
                }
            }
        }
        // Whatever follows the last break becomes the final line, even when it is empty.
        lineBuffer.addElement(text.substring(start, idx));
        int count = lineBuffer.size();
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = (String) lineBuffer.elementAt(i);
        }
        lineBuffer.removeAllElements();
        // The scratch list is dropped and a collection is requested after every call, to keep
        // memory low on the handset.
        lineBuffer = null;
        System.gc();
        return result;
    }

    /**
     * Centres the logo at a fixed (120, 160), the middle of a 240x320 screen, whatever the real
     * canvas size. Phase 10 shows the first logo for 20 frames, and phase 1 shows the flash image
     * while `introCounter` runs from 19 down to -1 (21 frames). Phase 20 then lasts one frame, and
     * phase 2 counts `animTick` to 20. After that the images are released and `introDone` is set;
     * the caller must stop calling once `introDone` is true, because the logo is drawn before the
     * phase switch.
     */
    public static void paintIntro(Graphics g) {

        int halfW = 240 >> 1;
        int halfH = 320 >> 1;
        fillBackground(0xFFFFFF, g);
        g.drawImage(logoImage, halfW, halfH, 3);

        switch (introPhase) {
            case 0:
                introPhase = 0xA;
                return;
            case 0xA:
                introCounter++;
                if (introCounter == 0x14) {
                    introPhase = 1;
                }
                break;
            case 1:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(logoFlashImage, halfW, halfH, 3);
                if (--introCounter < 0) {
                    introPhase = 0x14;
                }
                break;
            case 0x14:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(logoFlashImage, halfW, halfH, 3);
                introPhase = 2;
                return;
            case 2:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(logoFlashImage, halfW, halfH, 3);
                animTick++;
                if (animTick == 20) {
                    logoImage = null;
                    logoFlashImage = null;
                    System.gc();
                    introPhase = -1;
                    introDone = true;
                }
                break;
        }
    }

    /**
     * Draws each line one `lineHeight` below the one before, starting at y, with the given colour
     * and anchor.
     */
    private static void drawLines(Graphics g, String[] lines, int x, int y, int color, int anchor) {
        g.setFont(font);
        g.setColor(color);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y, anchor);
            y += lineHeight;
        }
    }

    /**
     * Returns line breaks as a byte array: index 0 holds the line count and indices 1..n the
     * character count of each line. A line always takes at least `chunk` characters and grows
     * while the next character still fits within `maxWidth`. The array length `len / chunk + 2`
     * holds because every line but the last has at least `chunk` characters. For example,
     * "abcdefghij" with chunk 3, 10-pixel glyphs and maxWidth 45 gives [3, 4, 4, 2].
     */
    public static byte[] wrapToBytes(String text, int maxWidth, int chunk) {
        int len = text.length();
        int lineLength = chunk;
        byte[] out = new byte[len / chunk + 2];
        int offset = 0;
        int idx = 0;
        do {
            // This check guarantees offset + lineLength + 1 <= len, which keeps the substringWidth
            // call below within the string.
            if (len <= offset + lineLength) {
                break;
            }
            // Tests the current line plus one more character: if that overflows, the current
            // length is recorded and the next line starts at `chunk` again.
            if (font.substringWidth(text, offset, lineLength + 1) > maxWidth) {
                idx++;
                out[idx] = (byte) lineLength;
                offset += lineLength;
                lineLength = chunk;
            } else {
                lineLength++;
            }
        } while (true);
        idx++;
        // The remaining characters form the last line, and the stored counts are single bytes, so
        // lines over 127 characters wrap negative.
        out[idx] = (byte) (len - offset);
        out[0] = (byte) idx;
        return out;
    }

    private static void fillBackground(int color, Graphics g) {
        g.setColor(color);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Both keys are cleared to 0xFFFFFF, which none of the key cases matches, so screens see no
     * press until the next key event.
     */
    public static void resetKeyState() {
        lastKey = keyCode = 0xFFFFFF;
    }

    /**
     * Asks the platform to open the URL and then marks the midlet as quitting, even if the request
     * threw.
     */
    private static void openUrlAndExit(String url, boolean newTab) {
        try {
            GameMidlet.instance.platformRequest(url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        GameMidlet.instance.quitting = true;
    }

    /**
     * Anchor 36 (LEFT plus BOTTOM) pins the label 5 pixels in from the bottom-left corner; the
     * right label uses 40 (RIGHT plus BOTTOM) for the opposite corner.
     */
    private static void drawLeftLabel(Graphics g, String text, int color) {
        g.setColor(color);
        g.drawString(text, 5, canvasHeight - 5, 36);
    }

    private static void drawRightLabel(Graphics g, String text, int color) {
        g.setColor(color);
        g.drawString(text, canvasWidth - 5, canvasHeight - 5, 40);
    }

    /**
     * Draws the text four times, shifted one pixel left, right, up and down, in the outline
     * colour, then draws it once on top in the fill colour.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int fillColor, int outlineColor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Despite the name, it draws near the bottom-left at x 6 and `bottomY` plus the offset. The
     * text is left-top anchored, in the given colour with a fixed dark outline.
     */
    public static void drawTopLeftText(String text, int color, int yOffset, Graphics g) {
        g.setColor(color);
        drawOutlinedText(g, text, 6, bottomY + yOffset, 20, color, 147813);
    }

    /**
     * Right-top anchored at 6 pixels from the right edge on the `bottomY` line.
     */
    public static void drawBottomRightText(String text, int color, int yOffset, Graphics g) {
        g.setColor(color);
        drawOutlinedText(g, text, screenWidth - 6, bottomY, 24, color, 147813);
    }

    public static void setSceneId(int id) {
        sceneId = id;
    }

    /**
     * Reads record 1 of the purchase store, using the byte layout that `saveProgress` writes. The
     * store is created if missing; with no records, the statics keep their class-load defaults,
     * and the zeroed local array is not used further. Only `RecordStoreException` is caught, so a
     * record shorter than 16 bytes throws out of this method.
     */
    private static void loadRecordState() {
        RecordStore store;
        byte[] rec;
        try {
            rec = new byte[16];
            if ((store = RecordStore.openRecordStore("mDollors_ZYH", true)).getNumRecords() > 0) {
                rec = store.getRecord(1);
                adPurchased = rec[0] != 0;
                purchase2 = rec[1] != 0;
                purchase3 = rec[2] != 0;
                skillUpgradeBought = rec[3] != 0;
                moneyPackBought = rec[4] != 0;
                purchase7 = rec[5] != 0;
                purchase8 = rec[6] != 0;
                fullPurchase = rec[14] != 0;
                coinBoostBought = rec[15] != 0;
                paidSms1 = rec[7];
                paidSms2 = rec[8];
                paidSms3 = rec[9];
                paidSms4 = rec[10];
                paidSms5 = rec[11];
                paidSms7 = rec[12];
                paidSms8 = rec[13];
            } else {
                rec[0] = 0;
                rec[1] = 0;
                rec[2] = 0;
                rec[3] = 0;
                rec[4] = 0;
                rec[5] = 0;
                rec[6] = 0;
                rec[7] = 0;
                rec[8] = 0;
                rec[9] = 0;
                rec[10] = 0;
                rec[11] = 0;
                rec[12] = 0;
                rec[13] = 0;
            }
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Layers background, centred logo and foreground images. If `splashBack` failed to load, it
     * paints a yellow screen with black bars one `lineHeight` tall at the top and bottom.
     */
    public static void drawSplash(Graphics g) {
        if (splashBack != null) {
            g.drawImage(splashBack, 0, 0, 0);
            g.drawImage(splashLogo, screenWidth / 2 + 4, 15, 17);
            g.drawImage(splashFront, 0, 0, 0);
        } else {
            g.setColor(0xff, 0xff, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, lineHeight);
            g.fillRect(0, screenHeight - lineHeight, screenWidth, lineHeight);
        }
    }

    /**
     * Loads the ten carousel images only while slot 0 is empty, so leaving the carousel (which
     * empties every slot) makes the next visit reload them. If one load fails, the later slots
     * stay null, and because slot 0 is already filled they are not retried. The page always
     * restarts at 1.
     */
    protected final void loadMoreGameImages() {
        try {
            if (spriteImages[0] == null) {
                for (int idx = 0; idx < spriteImages.length; idx++) {
                    spriteImages[idx] = Image.createImage("/moregame/000" + idx + ".png");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        pageIndex = 1;
    }

    /**
     * Redraws the whole "more games" carousel each frame: header and footer bars, the scrolling
     * banner, the sprites, the page title, and the page picture uncovered by shrinking black
     * squares. It also draws a 16-point trail running round the picture with the border filling in
     * behind it, the page markers, the bouncing arrows and three text lines. Keys then change page
     * or leave. It dereferences `spriteImages` directly, so `loadMoreGameImages` must have run
     * first.
     */
    protected final void paintMenu(Graphics g) {
        fillBackground(0, g);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(6710886);
        g.fillRect(0, screenHeight - 22, screenWidth, 22);
        g.setColor(3355443);
        g.fillRect(1, 1, screenWidth - 2, 20);
        g.fillRect(1, screenHeight - 22 + 1, screenWidth - 2, 20);

        Image banner = spriteImages[9];

        // The clip keeps the banner inside its strip under the header while it scrolls.
        g.setClip(0, 5, screenWidth, banner.getHeight());
        g.setColor(16777215);
        g.drawImage(banner, scrollX, 5, 0x14);
        scrollX -= 2;
        if (scrollX < -banner.getWidth()) {
            scrollX = screenWidth;
        }
        g.setClip(0, 0, screenWidth, screenHeight);

        frameCounter++;
        if (frameCounter < 5) {
            g.drawRegion(spriteImages[2], 0, 0, spriteImages[2].getWidth(), spriteImages[2].getHeight() / 2, 0, 4, screenHeight - 4, 36);
        } else {
            g.drawRegion(spriteImages[2], 0, spriteImages[2].getHeight() / 2, spriteImages[2].getWidth(), spriteImages[2].getHeight() / 2, 0, 4, screenHeight - 4, 36);
        }
        if (frameCounter > 10) {
            frameCounter = 0;
        }
        g.drawRegion(spriteImages[7], flipSprite ? spriteImages[7].getWidth() / 2 : 0, 0, spriteImages[7].getWidth() / 2, spriteImages[7].getHeight(), 0, screenWidth - 4, screenHeight - 4, 40);

        // Title line: 172 for screens taller than 320, 37 for taller than 220, otherwise 27.
        int titleY = 22 + (screenHeight > 320 ? 150 : screenHeight > 220 ? 15 : 5);
        drawOutlinedText(g, pageIndex == 1 ? "\u9b54\u5854-\u82f1\u96c4\u8054\u76df" : pageIndex == 2 ? "\u6c34\u679c\u6b66\u58eb-\u7ec8\u6781\u6311\u6218" : pageIndex == 3 ? "\u4eba\u9c7c\u51fa\u6c34-\u65b0\u6355\u9c7c\u8fbe\u4eba" : "", screenWidth / 2,
                titleY, 17, 0xFFFFFF, 16711680);
        // Picture top sits 18 pixels below the title plus the same height-based gap; for example,
        // a 240-high screen gives 37 + 18 + 15 = 70.
        int iconY = titleY + 0x12 + (screenHeight > 320 ? 150 : screenHeight > 220 ? 15 : 5);
        Image pageImage = null;
        if (screenHeight > 160) {
            // Pages 1 to 3 map to images 4 to 6; on screens 160 pixels high or less no picture is
            // drawn and `pageImage` stays null.
            pageImage = spriteImages[4 + pageIndex - 1];
            g.drawImage(pageImage, screenWidth / 2, iconY, 17);
            g.setColor(0);
            for (int col = 0; col < tileCols; col++) {
                for (int row = 0; row < tileRows; row++) {
                    // Each cell's black square shrinks as `animTick` grows, and cells with a
                    // smaller row plus column shrink first, so the cover clears diagonally from
                    // the top-left. For example, 16-pixel cells at tick 10 give cell (0,0) a 9x9
                    // square centred in its cell. Squares with a negative size are skipped, and a
                    // size of 0 draws nothing.
                    int dw = (row + col + tileWidth - animTick) + 3;
                    int dh = (row + col + tileHeight - animTick) + 3;
                    if (dw < 0 || dh < 0) {
                        continue;
                    }
                    if (dw > tileWidth) {
                        dw = tileWidth;
                    }
                    if (dh > tileHeight) {
                        dh = tileHeight;
                    }
                    g.fillRect((screenWidth - pageImage.getWidth()) / 2 + col * tileWidth + (tileWidth - dw >> 1), iconY + row * tileHeight + (tileHeight - dh >> 1), dw, dh);
                }
            }

            // Narrow screens advance the reveal twice as fast.
            if (screenWidth > 208) {
                animTick++;
            } else {
                animTick += 2;
            }
            // Trail and track bounds are fixed from the picture that is showing the first time,
            // with every point starting at the top-left corner of the track.
            if (trailPoints == null) {
                trailPoints = new int[16][2];

                trailDx = 0;
                trailDy = 2;

                trackLeft = (screenWidth - pageImage.getWidth()) / 2 - 3;
                trackTop = iconY - 3;
                trackRight = (screenWidth + pageImage.getWidth()) / 2;
                trackBottom = iconY + pageImage.getHeight();

                for (int idx = 0; idx < trailPoints.length; idx++) {
                    trailPoints[idx][0] = (screenWidth - pageImage.getWidth()) / 2 - 3;
                    trailPoints[idx][1] = iconY - 3;
                }
            }
            // Moves the head three 2-pixel steps per frame, turning at each corner: down the left
            // side, right along the bottom, up the right side and left along the top. The corner
            // tests use 10-pixel windows, so the head turns as soon as it enters one.
            for (int step = 0; step < 3; step++) {
                if (trailPoints[0][0] < trackLeft + 2 && trailPoints[0][1] < trackTop + 10) {
                    trailDx = 0;
                    trailDy = 2;
                } else if (trailPoints[0][1] <= trackTop && trailPoints[0][0] < trackRight + 10) {
                    trailDx = -2;
                    trailDy = 0;
                }
                if (trailPoints[0][0] >= trackRight && trailPoints[0][1] > trackBottom - 10) {
                    trailDx = 0;
                    trailDy = -2;
                } else if (trailPoints[0][1] >= trackBottom && trailPoints[0][0] > trackLeft - 10) {
                    trailDx = 2;
                    trailDy = 0;
                }
                trailPoints[0][0] += trailDx;
                trailPoints[0][1] += trailDy;
                // Each body point takes the position of the one ahead of it, so the 16 points
                // follow the head's path.
                for (int idx = trailPoints.length - 1; idx >= 1; idx--) {
                    trailPoints[idx][0] = trailPoints[idx - 1][0];
                    trailPoints[idx][1] = trailPoints[idx - 1][1];
                }
                // Where the tail is decides how much border is drawn solid: a part of the left
                // side, then the left side plus part of the bottom, and so on. The solid border
                // therefore builds up behind the trail over one lap.
                if (trailPoints[trailPoints.length - 1][0] == trackLeft) {
                    g.setColor(16737843);
                    g.fillRect(trackLeft, trackTop, 2, trailPoints[trailPoints.length - 1][1] - trackTop);
                } else if (trailPoints[trailPoints.length - 1][1] == trackBottom + 1) {
                    g.setColor(16737843);
                    g.fillRect(trackLeft, trackTop, 2, trackBottom + 1 - trackTop);
                    g.fillRect(trackLeft, trackBottom + 1, trailPoints[trailPoints.length - 1][0] - trackLeft, 2);
                } else if (trailPoints[trailPoints.length - 1][0] == trackRight + 1) {
                    g.setColor(16737843);
                    g.fillRect(trackLeft, trackTop, 2, trackBottom + 1 - trackTop);
                    g.fillRect(trackLeft, trackBottom + 1, trackRight + 3 - trackLeft, 2);
                    g.fillRect(trackRight + 1, trailPoints[trailPoints.length - 1][1], 2, trackBottom + 1 - trailPoints[trailPoints.length - 1][1]);
                } else if (trailPoints[trailPoints.length - 1][1] == trackTop) {
                    g.setColor(16737843);
                    g.fillRect(trackLeft, trackTop, 2, trackBottom + 1 - trackTop);
                    g.fillRect(trackLeft, trackBottom + 1, trackRight + 3 - trackLeft, 2);
                    g.fillRect(trackRight + 1, trackTop, 2, trackBottom + 1 - trackTop);
                    g.fillRect(trailPoints[trailPoints.length - 1][0], trackTop, trackRight + 3 - trailPoints[trailPoints.length - 1][0], 2);
                }
                for (int idx = 0; idx < trailPoints.length; idx++) {
                    // Tail to head, each pair of points adds 0x1300 more to the base colour, so
                    // the head (index 0) gets 8 × 4864 more green than the tail.
                    g.setColor(16737843 + (trailPoints.length - idx) / 2 * 4864);
                    g.fillRect(trailPoints[idx][0], trailPoints[idx][1], 2, 2);
                }

                // A white double frame flashes round the picture while the head is within the
                // first 18 pixels past the top-left corner on the top edge.
                if (trailPoints[0][0] >= trackLeft + 2 && trailPoints[0][0] <= trackLeft + 20 && trailPoints[0][1] < trackTop + 10) {
                    g.setColor(0xFFFFFF);
                    g.drawRect((screenWidth - pageImage.getWidth()) / 2 - 2, iconY - 2, pageImage.getWidth() + 1 + 2, pageImage.getHeight() + 1 + 2);
                    g.drawRect((screenWidth - pageImage.getWidth()) / 2 - 3, iconY - 3, pageImage.getWidth() + 5, pageImage.getHeight() + 5);
                }
                // The head landing exactly two pixels right of the left edge near the top counts
                // as a finished lap: the page advances with wrap-around and the reveal restarts.
                if (trailPoints[0][0] == trackLeft + 2 && trailPoints[0][1] < trackTop + 10) {
                    pageIndex = pageIndex == 3 ? 1 : pageIndex + 1;
                    animTick = 0;
                }
            }
            g.setColor(0xFFFFFF);
            // White strip holding the three 17x8 page markers 18 pixels apart; the current page's
            // marker is red and carries sprite 8.
            g.fillRect(trackLeft + 2, trackBottom - 10, 56, 10);
            Image imageNumbers = spriteImages[3];
            for (int dot = 0; dot < 3; dot++) {
                if (pageIndex - 1 == dot) {
                    g.setColor(16711680);
                } else {
                    g.setColor(3355443);
                }
                g.fillRect(trackLeft + dot * 18 + 4, trackBottom - 9, 17, 8);
                if (pageIndex - 1 == dot) {
                    g.drawImage(spriteImages[8], trackLeft + dot * 18 + 10, trackBottom - 9, 36);
                }
                int dotX = trackLeft + dot * 18 + 10;
                int dotY = trackBottom - 7;
                // Clipping to one 4x5 cell and shifting the strip left by `dot * 4` shows cell
                // number `dot` of the glyph strip on each marker.
                g.setClip(dotX, dotY, 4, 5);
                g.drawImage(imageNumbers, dotX - (dot << 2), dotY, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            g.setColor(0xFFFFFF);
            g.drawRect((screenWidth - pageImage.getWidth()) / 2 - 1, iconY - 1, pageImage.getWidth() + 1, pageImage.getHeight() + 1);
            g.drawRect((screenWidth - pageImage.getWidth()) / 2 - 4, iconY - 4, pageImage.getWidth() + 7, pageImage.getHeight() + 7);
            // Arrows sit 20 pixels outside each side of the picture, vertically centred on it.
            drawBouncingArrow(g, (screenWidth - pageImage.getWidth()) / 2 - 20, (screenWidth + pageImage.getWidth()) / 2 + 20, iconY + pageImage.getHeight() / 2, 6, 10);

            // Moves the text position to 15 pixels below the picture.
            iconY = iconY + spriteImages[4].getHeight() + 15;
        } else {
            // Small screens skip the picture and trail and show three 4x5 strip cells near the
            // bottom, the leftmost being the cell for the current page, with arrows on either
            // side.
            g.drawRegion(spriteImages[3], 20, 0, 4, 5, 0, screenWidth >> 1, screenHeight - 25 - 2, 33);
            g.drawRegion(spriteImages[3], 8, 0, 4, 5, 0, (screenWidth >> 1) + 8, screenHeight - 25 - 2, 33);
            g.drawRegion(spriteImages[3], 4 * (pageIndex - 1), 0, 4, 5, 0, (screenWidth >> 1) - 8, screenHeight - 25 - 2, 33);
            drawBouncingArrow(g, (screenWidth - 15) / 2 - 20, (screenWidth + 15) / 2 + 20, screenHeight - 25, 36, 40);
        }
        // The three page lines are centred 23 pixels apart, in white with a blue outline.
        for (int line = 0; line < 3; line++) {
            drawOutlinedText(g, pageLines[pageIndex - 1][line], screenWidth / 2, iconY, 17, 0xFFFFFF, 26265);
            iconY += 0x12 + 5;
        }
        // Keys 56, -2, -4 and 54 go to the next page and 52, 50, -1 and -3 to the previous one,
        // wrapping between 1 and 3. On the larger layout a page change also moves the trail head
        // back to the top-left corner, heading down, and restarts the reveal.
        switch (lastKey) {
            case 56:
            case -2:
            case -4:
                pageIndex = pageIndex == 3 ? 1 : pageIndex + 1;
                if (screenHeight > 160) {
                    trailPoints[0][0] = (screenWidth - pageImage.getWidth()) / 2 - 3;
                    trailPoints[0][1] = trackTop;
                    trailDx = 0;
                    trailDy = 2;
                    animTick = 0;
                }
                break;
            case 54:
                pageIndex = pageIndex == 3 ? 1 : pageIndex + 1;
                if (screenHeight > 160) {
                    trailPoints[0][0] = (screenWidth - pageImage.getWidth()) / 2 - 3;
                    trailPoints[0][1] = trackTop;
                    trailDx = 0;
                    trailDy = 2;
                    animTick = 0;
                }
                break;
            case 52:
            case 50:
            case -1:
            case -3:
                pageIndex = pageIndex == 1 ? 3 : pageIndex - 1;
                if (screenHeight > 160) {
                    trailPoints[0][0] = (screenWidth - pageImage.getWidth()) / 2 - 3;
                    trailPoints[0][1] = trackTop;
                    trailDx = 0;
                    trailDy = 2;
                    animTick = 0;
                }
                break;
            case 53:
                // Keys 53, -5 and -6 all prepare exit and raise `exitRequested`.
                Platform.prepareExit();
                exitRequested = true;
                break;

            case -5:
                Platform.prepareExit();
                exitRequested = true;
                break;

            case -6:
                Platform.prepareExit();
                exitRequested = true;
                break;
            // Back either quits the midlet (when `flipSprite` is set) or returns to the game at
            // script node 0 and drops every carousel image to free memory.
            case -7:
                if (flipSprite) {
                    GameMidlet.instance.quitting = true;
                    break;
                }

                ScriptEngine.pendingNode = 0;
                Platform.resumeGame();
                nextState = -1;
                connecting = false;
                for (int idx = 0; idx < spriteImages.length; idx++) {
                    spriteImages[idx] = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the arrow image on the left and the same image turned 180 degrees (transform 3) on the
     * right, each pushed outward by `bounceOffset`. The offset runs 1 to 5 and back to 0,
     * reversing at either end, so the arrows pulse outward and back.
     */
    private void drawBouncingArrow(Graphics g, int leftX, int rightX, int y, int leftAnchor, int rightAnchor) {
        g.drawImage(spriteImages[0], leftX - bounceOffset, y, leftAnchor);
        g.drawRegion(spriteImages[0], 0, 0, spriteImages[0].getWidth(), spriteImages[0].getHeight(), 3, rightX + bounceOffset, y, rightAnchor);
        bounceOffset += bounceStep;
        if (bounceOffset >= 5 || bounceOffset <= 0) {
            bounceStep = -bounceStep;
        }
    }

    /**
     * Stores `purchaseId` in `sceneId` before anything else, even when nothing is offered, because
     * the later payment and unlock calls read it. A prompt is shown only for scenes 0, 2, 3, 4, 5,
     * 7 and 8 whose bought flag is still false, and the method returns whether the billing screen
     * was shown. The first prompt string is always empty.
     */
    public static boolean offerPurchase(int purchaseId) {
        sceneId = purchaseId;
        String prompt1 = "";
        String prompt2 = "";
        boolean shouldOffer = false;
        switch (purchaseId) {
            case 0:
                if (!adPurchased) {
                    prompt1 = "";
                    System.out.println("DColor.sms ===" + null);
                    // Scene 0 uses a fixed one-message text when the pay type is 1, and otherwise
                    // a text counting the messages still due.
                    if (BillingScreen.controller.getPayType() == 1) {
                        prompt2 = "\u8bd5\u73a9\u7ed3\u675f\uff0c\u6700\u70ed\u5356\u8de8\u5e73\u53f0\u70ae\u5854\u9632\u5fa1\u6e38\u620f\u7b49\u4f60\u6765\u706b\u70ed\u52a0\u76df\uff01\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\uff0c\u5373\u53ef\u5f00\u542f\u6e38\u620f\u5b8c\u6574\u7248\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c4\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002";
                    } else {
                        prompt2 = "\u8bd5\u73a9\u7ed3\u675f\uff0c\u6700\u70ed\u5356\u8de8\u5e73\u53f0\u70ae\u5854\u9632\u5fa1\u6e38\u620f\u7b49\u4f60\u6765\u706b\u70ed\u52a0\u76df\uff01\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\uff0c\u5373\u53ef\u5f00\u542f\u6e38\u620f\u5b8c\u6574\u7248\uff0c\u8fd8\u9700\u53d1\u9001"
                                 + (maxSmsCount - paidSms1) + "\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002";
                    }
                    shouldOffer = true;
                }
                break;
            case 2:
                if (!purchase2) {
                    prompt1 = "";
                    prompt2 = "\u6211\u519b\u5371\u5728\u65e6\u5915\uff0c\u60f3\u8d77\u6b7b\u56de\u751f\uff0c\u723d\u5feb\u6740\u654c\uff1f\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143"
                           + "\uff0c\u6bcf\u5173\u90fd\u53ef\u4f7f\u7528\u4e00\u6b21\u201c\u7edd\u5730\u8f70\u70b8\u201d\uff0c\u5168\u5c4f\u6740\u654c\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1"
                           + "\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002";
                    shouldOffer = true;
                }
                break;
            case 3:
                if (!purchase3) {
                    prompt1 = "";
                    prompt2 = "\u94f6\u884c\u751f\u94b1\u592a\u6162\u4e86\uff0c\u60f3\u8d22\u6e90\u6eda\u6eda\u6765\u5417\uff1f\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c"
                           + "\u5373\u53ef\u83b7\u5f97\u94f6\u884c\u8d5a\u94b1\u901f\u5ea6\u7ffb\u500d\u3002\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002";
                    shouldOffer = true;
                }
                break;
            case 4:
                if (!skillUpgradeBought) {
                    prompt1 = "";
                    prompt2 = "\u6280\u80fd\u5347\u7ea7\u592a\u6162\u4e86\uff1f\u4e0d\u7528\u6015\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c"
                            + "\u5373\u53ef\u5c06\u6240\u6709\u88c5\u5907\u5c5e\u6027\u5168\u90e8\u5347\u81f3\u9876\u7ea7\uff0c\u9700\u53d1\u90011"
                            + "\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u6216\u652f\u4ed8" + ((pricePack3 - paidSms4) << 1) + "Q\u5e01\u3002";
                    shouldOffer = true;
                }
                break;
            case 5:
                if (!moneyPackBought) {
                    prompt1 = "";
                    prompt2 = "\u94b1\u592a\u5c11\u4e86\uff1f\u6ca1\u95ee\u9898\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c"
                            + "\u5373\u53ef\u83b7\u5f979999\u91d1\u5e01\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u6216\u652f\u4ed82Q\u5e01\u3002";
                    shouldOffer = true;
                }
                break;
            case 7:
                if (!purchase7) {
                    prompt1 = "";
                    prompt2 = "\u6e38\u620f\u8d2d\u4e70\u5927\u4f18\u60e0!\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\uff0c\u5373\u53ef\u5f00\u542f\u519b\u706b\u5e93\u4e2d\u7684\u6240\u6709\u529f\u80fd\uff0c\u6210\u4e3a\u6218\u4e89\u4e4b\u738b\uff0c"
                             + "\u8fd8\u9700\u53d1\u9001" + (pricePack5 - paidSms7) + "\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002"
                             + "\u6216\u652f\u4ed8" + ((pricePack5 - paidSms7) << 1) + "Q\u5e01\u3002";
                    shouldOffer = true;
                }
                break;
            case 8:
                if (!purchase8) {
                    prompt1 = "";
                    prompt2 = "\u751f\u4ea7\u7ec4\u7ec7\u592a\u6162\u4e86\uff0c\u7b49\u5230\u82b1\u513f\u4e5f\u8c22\u4e86?\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c"
                           + "\u5373\u53ef\u83b7\u5f97\u77ac\u95f4\u6062\u590d\u51b7\u5374\u65f6\u95f4\uff0c\u6781\u901f\u751f\u4ea7\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002";
                    shouldOffer = true;
                }
                break;
            default:
                break;
        }
        // Only a prompt that was actually built reaches the billing screen.
        if (shouldOffer) {
            paymentHandler.show(prompt1, prompt2);

            return true;
        }
        return false;
    }

    /**
     * Starts the payment for the scene stored by `offerPurchase`. With pay type 1 it sends a fixed
     * SMS command for the scene; otherwise it calls `pay` with type 2 and two scene-specific
     * codes. Scenes not listed do nothing.
     */
    public static void sendPaymentForScene() {
        switch (sceneId) {
            case 0:
                if (BillingScreen.controller.getPayType() == 1) {
                    BillingScreen.controller.sendSms(
                            "10600000000000",
                            "YX,APP_ID,1,PAY_CODE_1,CHANNEL_ID"
                            );
                } else {
                   BillingScreen.controller.pay(
                           2,
                           "01",
                           "01"
                           );
                }
                break;
            case 2:
                if (BillingScreen.controller.getPayType() == 1) {
                    BillingScreen.controller.sendSms(
                            "10600000000000",
                            "YX,APP_ID,3,PAY_CODE_3,CHANNEL_ID"
                            );
                } else {
                   BillingScreen.controller.pay(
                           2,
                           "16", "04");
                }
                break;
            case 3:
                if (BillingScreen.controller.getPayType() == 1) {
                    BillingScreen.controller.sendSms(
                            "10600000000000",
                           "YX,APP_ID,3,PAY_CODE_3,CHANNEL_ID"
                           );
                } else {
                   BillingScreen.controller.pay(
                           2,
                           "14", "02");
                }
                break;
            case 4:
                if (BillingScreen.controller.getPayType() == 1) {
                    BillingScreen.controller.sendSms(
                            "10600000000000",
                           "YX,APP_ID,3,PAY_CODE_3,CHANNEL_ID"
                           );
                } else {
                   BillingScreen.controller.pay(
                           2,
                           "15", "05");
                }
                break;
            case 5:
                if (BillingScreen.controller.getPayType() == 1) {
                    BillingScreen.controller.sendSms(
                            "10600000000000",
                           "YX,APP_ID,3,PAY_CODE_3,CHANNEL_ID"
                           );
                } else {
                   BillingScreen.controller.pay(
                           2,
                           "06", "03");
                }
                break;
            case 7:
                if (BillingScreen.controller.getPayType() == 1) {
                    BillingScreen.controller.sendSms(
                            "10600000000000",
                           "YX,APP_ID,3,PAY_CODE_3,CHANNEL_ID"
                           );
                } else {
                   BillingScreen.controller.pay(
                           2,
                           "17", "06");
                }
                break;
            case 8:
                if (BillingScreen.controller.getPayType() == 1) {
                    BillingScreen.controller.sendSms(
                            "10600000000000",
                           "YX,APP_ID,4,PAY_CODE_4,CHANNEL_ID"
                           );
                } else {
                   BillingScreen.controller.pay(
                           2,
                           "02", "07");
                }
                break;
        }
    }

    /**
     * Steps forward; past the end it wraps to 0 or stays on the last index. For example, (4, 5,
     * true) gives 0 and (4, 5, false) gives 4. A `max` of 0 with clamping returns -1.
     */
    public static int nextIndex(int current, int max, boolean wrap) {
        current++;
        if (current >= max) {
            current = wrap ? 0 : max - 1;
        }
        return current;
    }

    /**
     * Steps back; below 0 it wraps to `max - 1` or stays at 0, so (0, 5, true) gives 4.
     */
    public static int prevIndex(int current, int max, boolean wrap) {
        current--;
        if (current < 0) {
            current = wrap ? max - 1 : 0;
        }
        return current;
    }

    /**
     * Writes all bought flags and paid counters as one 16-byte record, in the layout
     * `loadRecordState` reads. The store is deleted and recreated so the new record is its first
     * one, which RMS numbers 1. `deleteRecordStore` throws if the store is missing or still open,
     * which ends the save before the write; `loadRecordState` creates and closes the store at
     * start-up.
     */
    public static void saveProgress() {
        RecordStore store;

        try {
            byte[] rec = new byte[16];
            rec[0] = (byte) (adPurchased ? 1 : 0);
            rec[1] = (byte) (purchase2 ? 1 : 0);
            rec[2] = (byte) (purchase3 ? 1 : 0);
            rec[3] = (byte) (skillUpgradeBought ? 1 : 0);
            rec[4] = (byte) (moneyPackBought ? 1 : 0);
            rec[5] = (byte) (purchase7 ? 1 : 0);
            rec[6] = (byte) (purchase8 ? 1 : 0);
            rec[14] = (byte) (fullPurchase ? 1 : 0);
            rec[15] = (byte) (coinBoostBought ? 1 : 0);
            rec[7] = (byte) paidSms1;
            rec[8] = (byte) paidSms2;
            rec[9] = (byte) paidSms3;
            rec[10] = (byte) paidSms4;
            rec[11] = (byte) paidSms5;
            rec[12] = (byte) paidSms7;
            rec[13] = (byte) paidSms8;

            RecordStore.deleteRecordStore("mDollors_ZYH");
            (store = RecordStore.openRecordStore("mDollors_ZYH", true)).addRecord(rec, 0, rec.length);
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * These instance methods all draw on `screenGraphics`, so it must be set before any of them is
     * called.
     */
    public final void drawBackground() {
        drawSplash(screenGraphics);
    }

    public final void setLeftText(String message, int color) {
        drawTopLeftText(message, color, 0, screenGraphics);
    }

    public final void setRightText(String message, int color) {
        drawBottomRightText(message, color, 0, screenGraphics);
    }

    /**
     * Returns to the game and clears the waiting flag, the score page's refresh flag and the
     * chosen index.
     */
    public final void returnToGame() {
        Platform.resumeGame();
        awaitingResponse = false;
        ScorePage.refreshFlag = false;
        selectedIndex = -1;
        System.out.println("11111111111111111111111");
    }

    /**
     * Asks the script engine for node 0 unless it is already there, and clears the selection.
     */
    public final void returnToMenu() {
        if (ScriptEngine.currentNode != 0) {
            ScriptEngine.pendingNode = 0;
        }
        selectedIndex = -1;
    }

    /**
     * Asks for node 10 unless the script is already there, and saves the purchase record before
     * clearing the selection.
     */
    public final void cancelUpload() {
        if (ScriptEngine.currentNode != 10) {
            ScriptEngine.pendingNode = 0xA;
        }
        saveProgress();
        selectedIndex = -1;
    }

    /**
     * Choice 0 puts the billing screen in state 1 and starts the payment for the current scene.
     * Choice 1 shows a status line on the score page and moves the flow to step 6 before sending
     * the same payment. Any other choice does nothing.
     */
    public final void selectPayment(int choice) {
        if (choice == 0) {
            paymentHandler.setState(1);
            nextState = 1;
            sendPaymentForScene();
        } else if (choice == 1) {
            payment.setStatus(0, "Q\u5e01\u652f\u4ed8\u4e2d...");
            nextState = 6;
            sendPaymentForScene();
        }
    }

    public final void exitPay() {
        resetFeature();
    }

    /**
     * Marks the flow finished, passes key 1 to the billing screen and moves it to state 2.
     */
    public final void finishPayment() {
        nextState = 1;
        paymentHandler.handleKey(1);
        paymentHandler.setState(2);
    }

    /**
     * Choosing the same index again changes nothing.
     */
    public final void showPage(int index) {
        if (selectedIndex == index) {
            return;
        }
        selectedIndex = index;
    }

    /**
     * Applies the purchase for the stored `sceneId` and saves the record; scene 22 only sets the
     * flow step and saves nothing. Scene 7 turns on several purchases at once. Scenes 5 and 7 add
     * 9999 gold on every call, so calling twice adds it twice. Scene 3 replaces the bank income
     * table, and scene 8 sets every cooldown to 1.
     */
    public static void unlockFeature() {
        switch (HauntedGameCanvas.sceneId) {
            case 0:
                adPurchased = true;
                saveProgress();
                break;
            case 2:
                purchase2 = true;
                fullPurchase = true;
                saveProgress();
                GameState.bombUsed = false;
                break;
            case 3:
                purchase3 = true;
                fullPurchase = true;
                DifficultyTable.bankIncome = new int[] { 60, 40, 20 };
                DifficultyTable.bankIncomeLabels = new String[] { "+60", "+40", "+20" };
                saveProgress();
                break;
            case 4:
                fullPurchase = true;
                skillUpgradeBought = true;
                saveProgress();
                break;
            case 5:
                coinBoostBought = true;
                fullPurchase = true;
                GameState.gold += 9999;
                saveProgress();
                break;
            case 7:
                purchase7 = true;
                purchase2 = true;
                skillUpgradeBought = true;
                purchase3 = true;
                GameState.gold += 9999;
                purchase8 = true;
                saveProgress();
                break;
            case 8:
                System.out.println("\u6210\u529f\u5f00\u542f\u79d2\u901f\u590d\u539f");
                fullPurchase = true;
                purchase8 = true;
                DifficultyTable.cooldownTimes = new int[] { 1, 1, 1, 1, 1, 1, 1, 1 };
                saveProgress();
                break;
            case 22:
                nextState = 3;
                break;
        }

    }

    /**
     * Clears the feature switch for the stored scene and leaves the bought flags and the saved
     * record unchanged. Scene 2 also clears the game canvas's pending choice.
     */
    public static void lockFeature() {
        switch (sceneId) {
            case 22:
                nextState = 3;
                break;
            case 0:
                featureZeroOn = false;
                break;
            case 2:
                GameCanvas.pendingChoice = 0;
                featureTwoOn = false;
                break;
            case 3:
                featureThreeOn = false;
                break;
            case 4:
                featureFourOn = false;
                break;
            case 5:
                featureFiveOn = false;
                break;
            case 7:
                featureSevenOn = false;
                break;
            case 8:
                featureEightOn = false;
                break;
        }
    }

    /**
     * Same per-scene clearing as `lockFeature`, except that scene 0 also sends the script to node
     * 0 and scene 2 leaves the pending choice alone.
     */
    public static void resetFeature() {
        switch (sceneId) {
            case 22:
                nextState = 3;
                break;
            case 0:
                featureZeroOn = false;
                ScriptEngine.pendingNode = 0;
                break;
            case 2:
                featureTwoOn = false;
                break;
            case 3:
                featureThreeOn = false;
                break;
            case 4:
                featureFourOn = false;
                break;
            case 5:
                featureFiveOn = false;
                break;
            case 7:
                featureSevenOn = false;
                break;
            case 8:
                featureEightOn = false;
                break;
        }
    }

    public static void initPayment() {
        BillingScreen.applyStage();
    }

    /**
     * Exit confirmation, drawn over the splash at a fixed x of 120. Its wording depends on
     * `connecting`. Back returns to the game and clears the exit and connecting flags. Confirm
     * opens either the current carousel page's "Tj<n>Url" property or the game-centre property,
     * and then quits, so `instance` must exist.
     */
    public static void paintExitConfirm(Graphics g) {
        drawSplash(g);
        drawOutlinedText(g, connecting ? "\u8fde\u63a5\u4e0b\u8f7d\u7f51\u5740\u4f1a" : "\u8fde\u63a5QQ\u6e38\u620f\u4e2d\u5fc3\u4f1a", 120, 130, 17, 0, 1048575);
        drawOutlinedText(g, connecting ? "\u9000\u51fa\u6e38\u620f\uff0c\u786e\u8ba4?" : "\u9000\u51fa\u6e38\u620f\uff0c\u786e\u5b9a\uff1f", 120, 150, 17, 0, 1048575);
        drawLeftLabel(g, "\u786e\u8ba4", 16777215);
        drawRightLabel(g, "\u8fd4\u56de", 16777215);
        switch (lastKey) {
            case -7:

                ScriptEngine.currentNode = 0;
                Platform.resumeGame();
                exitRequested = false;
                // Leaves more games as its -7 does, so the game centre asks for GameCenterUrl next.
                connecting = false;
                return;
            case -6:

                Platform.refresh();
                if (connecting) {
                    String url = GameMidlet.instance.getAppProperty("Tj" + instance.pageIndex + "Url");

                    openUrlAndExit(url, instance.flipSprite);
                    return;
                }
                openUrlAndExit(GameMidlet.instance.getAppProperty("GameCenterUrl"), false);
                return;
            default:
                return;
        }
    }
}
