/*
 * Acts as the SceneRenderer that the node framework calls to run each screen. It covers the
 * per-frame step in handleKeyPress, painting, screen entry and exit, key events, commands, text
 * lookup, and loading or freeing assets in steps. Statics shared with other screens hold the game
 * progress: three per-mode progress arrays, three per-mode cleared-flag arrays, chosenMode,
 * selectedIndex and currentValue. saveGameData and loadGameData write and read these to the
 * "gamedata" record in one fixed field order. Music is chosen by updateMusic from the screen id
 * and game state, with currentTrack preventing needless restarts. The constructor loads saved data
 * before NodeState.init.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 implements SceneRenderer {
    /**
     * Holds -1 until a mode is chosen. Command 7 sets it only while it is still -1, command 4 sets
     * it every time, and resetGameData puts it back to -1. hasFeature(57) is true only while it is
     * -1.
     */
    public static int chosenMode = -1;

    /**
     * Each array holds 40 flags for one mode. Save and load write and read them as 40 booleans per
     * array, in mode 0, 1, 2 order.
     */
    public static boolean[] mode0Cleared = new boolean[40];
    public static boolean[] mode1Cleared = new boolean[40];
    public static boolean[] mode2Cleared = new boolean[40];
    /**
     * Copied back into selectedIndex when screen 41 or 44 is entered from screen 54. Its saved
     * slot is read back into selectedIndex, not into this field.
     */
    public static int savedIndex;
    /**
     * Set to 3 or 0 by applySoundMode, and by commands 18 and 26 to the value read from the
     * current screen.
     */
    public static int lastChoice;
    /**
     * Set once the key sequence matches on screen 0. While it is set, saveGameData writes nothing,
     * and key 48 on screens 19 and 25 raises progress to 10.
     */
    public static boolean cheatActive;
    public static boolean finalNoticeShown;
    public static boolean pauseRequested;

    private MenuPanel menuPanel;
    private ShopPanel shopPanel;
    /**
     * Owns the game screen. It receives keys for screens 29, 30, 34 and 37–39 and gives the
     * per-frame result for screen 34.
     */
    private GameCanvas gameState;
    private ImageBundle pauseScreen;
    private ImageBundle helpScreen;
    private ImageBundle headerBanner;
    private ImageBundle hintLabel;

    private Font2 boldFont;
    private static Font2 defaultFont;

    /**
     * Counts down by each frame's delta only while hintMode is non-zero. A key press sets it to
     * 100.
     */
    private int hintTimer;
    /**
     * Chosen by the last hint key (1, 2, 4, 8 or 16). Only 1 and 2 change the frame that paintHint
     * draws.
     */
    private int hintKind;
    /**
     * Screen 28 leaves by itself once this drops below zero. enterScreen sets it back to 20000
     * each time screen 28 is entered.
     */
    private int idleTimeout;

    /**
     * True between prefetch(0, 0) and releaseResources(0). While it is true, getSetting(0) returns
     * 0.
     */
    private boolean isTrial;
    /**
     * Set by a soft key on screens 27, 28 and 42. On 27 and 28 the next frame consumes it and
     * returns -2. enterScreen clears it.
     */
    private boolean backPressed;
    /**
     * Set when a pending reset is consumed off the fast path. The next handleKeyEvent clears it
     * and restarts music.
     */
    private boolean inputReset;
    /**
     * Set by pause() and consumed by the next handleKeyPress.
     */
    private boolean resetRequested;
    /**
     * Set by queueSkipKey. The next handleKeyPress consumes it and returns 0 without updating
     * anything.
     */
    private boolean skipNextKey;
    /**
     * Set when screen 4 releases its assets. paintProgress then draws the splash and text instead
     * of the progress bar.
     */
    private boolean showingLoading;

    private long lastFrameTime;
    private SoftKeyHandler deviceUi;
    private NodeState currentScreen;
    public static int currentScreenId;
    /**
     * The track last passed to playSound, or -1. Setting it to -1 makes the next updateMusic start
     * its track even if the track is unchanged.
     */
    private int currentTrack;

    /**
     * A circular buffer of the last cheatSequence.length mapped keys. It is allocated on first
     * use, and keyIndex counts the presses written to it.
     */
    private int[] keyHistory;
    private int keyIndex;
    /**
     * True when the device UI reports state 4. It swaps node 3's first label to text 26 and gives
     * node 0's first entry timings and the bold font.
     */
    private boolean compactLayout;
    private boolean supportsSave;
    private static boolean promptShownA;
    private static boolean promptShownB;
    private int hintMode;

    /**
     * A notice built when the key sequence matches. It is painted over screen 0 and disposed once
     * overlayTimer runs out.
     */
    private NodeState overlay;
    private int overlayTimer;
    /**
     * Set by the first soft key on screens 19 or 25. It is saved, loaded and cleared with the rest
     * of the progress.
     */
    private static boolean bonusUnlocked;

    /**
     * The seven mapped key codes, oldest first, that the last seven presses on screen 0 must
     * equal. They are filled in the static block.
     */
    private static final int[] cheatSequence;

    /**
     * The static block has already run, so commandPrimary and commandSecondary hold 800 and 801
     * when they are registered below.
     */
    public GameCanvas2(GameMidlet host, Font2 fontA, Font2 fontB, Font2 fontC) {
        this.idleTimeout = 20000;
        this.compactLayout = false;
        this.currentTrack = -1;

        this.gameState = new GameCanvas(fontA, fontB, fontC);

        // Kept in a static field, so prepareState, paintProgress and command 11 use the fallback
        // font without an instance.
        defaultFont = fontC;

        this.deviceUi = Platform.getSoftKeyHandler();
        // Layout and save support are fixed from the device UI here. handleKeyPress can refresh
        // compactLayout later.
        this.compactLayout = (this.deviceUi.getState() == 4);
        this.supportsSave = this.deviceUi.query(2);

        try {
            Font nativeFont = Font.getFont(32, 0, 8);
            new Font2(nativeFont, 0, -1);
        } catch (IOException e) {
        }

        // The renderer is registered before saved data is loaded and before NodeState.init, so
        // nodes built during init call back into this object.
        NodeState.setRenderer(this);

        // Either restores every saved static or, when the record is missing or cannot be read,
        // resets them all, before any screen is built.
        loadGameData();

        // -1 makes the first updateMusic call start its track.
        this.currentTrack = -1;
        Platform.registerCommand(commandPrimary, -2, null, 0);
        Platform.registerCommand(commandSecondary, 50, null, 0);

        NodeState.init();
    }

    /**
     * Only records the request. The next handleKeyPress acts on it, and the cleared currentTrack
     * makes the following music update restart playback.
     */
    public final void pause() {
        this.resetRequested = true;
        this.currentTrack = -1;
    }

    /**
     * Runs once per frame with the elapsed delta. It returns -1 to stay on the screen, 0 for a
     * skipped frame, or a result code from the active screen, panel or reset.
     */
    public final int handleKeyPress(int screenId, int delta) {
        // skipNextUpdate is set unless the game screen is idle: stage 0, no dialog, and no level
        // intro before phase 7. It is set on every other screen id. Nothing here clears it.
        if (this.gameState.stage != 0 || GameCanvas.dialogShown
                || (GameCanvas.levelActive && GameCanvas.introPhase < 7)) {
            GameMidlet.skipNextUpdate = true;
        }
        if (currentScreenId != 34) {
            GameMidlet.skipNextUpdate = true;
        }

        // The frame after loading is swallowed whole, so its long delta reaches no timer or
        // animation.
        if (this.skipNextKey) {
            this.skipNextKey = false;
            return 0;
        }

        // A pending reset is consumed by the first call. On a game screen at stage 0 with no
        // dialog it ends the screen with 12 at once. Otherwise inputReset makes the next
        // handleKeyEvent re-run updateMusic.
        if (this.resetRequested) {
            this.resetRequested = false;
            if (screenId == 34 && this.gameState.stage == 0 && !GameCanvas.dialogShown) {
                return 12;
            }
            this.inputReset = true;
            this.currentTrack = -1;
            GameCanvas.subState = 1;
        }

        // A subState of 2 asks for one music refresh, and updateMusic sets subState back to 0.
        if (GameCanvas.subState == 2) {
            updateMusic(screenId);
        }

        // The hint timer only runs while hintMode is non-zero. paintHint clears hintKind once
        // it drops below zero.
        if (this.hintMode != 0) {
            this.hintTimer -= delta;
        }

        int screenResult;
        switch (screenId) {
        case 29:
        case 30:
        case 37:
        case 38:
        case 39:
        case 45:
            // The splash screens hand their own result straight back, with -1 meaning they keep
            // running.
            screenResult = SplashScreen.update(delta);
            if (screenResult != -1) {
                return screenResult;
            }
            break;

        case 27:
            // The pause image plays until its animation finishes or a soft key is pressed, then
            // the screen returns -2.
            if (!this.backPressed && !this.pauseScreen.isFinished()) {
                this.pauseScreen.update(delta);
            } else {
                this.backPressed = false;
                return -2;
            }
            break;

        case 28:
            // The help screen closes itself. With frames of 50 the timeout reaches exactly 0 after
            // 400 frames, and it only returns -2 on the 401st, when the value goes below zero.
            this.idleTimeout -= delta;
            if (this.idleTimeout < 0) {
                return -2;
            }
            if (this.backPressed) {
                return -2;
            }
            break;

        case 31:
        case 32:
        case 33:
        case 35:
        case 36:
            int handlerResult;
            // A non-zero device UI result ends these screens and also records whether it came back
            // in state 4. Screen 33 returns -3, and the others return -2.
            if ((handlerResult = this.deviceUi.update(delta)) != 0) {
                this.compactLayout = (handlerResult == 4);
                if (screenId == 33) {
                    return -3;
                }
                return -2;
            }
            break;

        case 34:
            int gameResult;
            // Result 1 becomes 12. Results 15 and 16 are saved first. Result 15, result 16 at
            // currentValue 9, and result 14 at currentValue 3 all divert to 11 with a tickCount
            // when PurchaseCheck requires it. Result 15 diverts even without that check.
            if ((gameResult = this.gameState.update(delta)) == 1) {
                return 12;
            }
            if (gameResult != 0) {
                if (gameResult == 16 || gameResult == 15) {
                    saveGameData();
                    if (gameResult == 15) {
                        GameCanvas.tickCount = 3;
                        return 11;
                    }
                    if (gameResult == 16 && currentValue == 9 && PurchaseCheck.isRequired()) {
                        GameCanvas.tickCount = 3;
                        return 11;
                    }
                }
                if (gameResult == 14 && currentValue == 3 && PurchaseCheck.isRequired()) {
                    GameCanvas.tickCount = 2;
                    return 11;
                }
                return gameResult;
            }
            break;

        case 41:
            screenResult = this.menuPanel.update(delta);
            // Only results 6 and 24 from the menu panel leave the screen, and every other value is
            // ignored.
            if (screenResult == 6 || screenResult == 24) {
                return screenResult;
            }
            break;

        case 43:
        case 44:
            int shopResult;
            if ((shopResult = this.shopPanel.update(delta)) != 0) {
                // Result 7 applies the purchase to the game state before the result is returned.
                if (shopResult == 7) {
                    this.gameState.applyPurchase();
                }
                return shopResult;
            }
            break;
        }

        // The cheat notice lives for overlayTimer delta units. Its NodeState is disposed and
        // dropped as soon as the timer reaches zero.
        if (this.overlayTimer > 0) {
            this.overlayTimer -= delta;
            if (this.overlayTimer <= 0 && this.overlay != null) {
                this.overlay.dispose();
                this.overlay = null;
            }
        }

        // currentScreenId, not screenId, decides here, so the title animation advances only while
        // the title screen is the current one.
        if (currentScreenId == 0 && DCHaunted.titleAnimation != null) {
            DCHaunted.titleAnimation.update(delta);
        }

        return -1;
    }

    /**
     * Draws the node for screenId. Unlisted ids, and 42 and 65536, draw nothing here.
     */
    public final void paintNode(int screenId, Graphics g) {
        switch (screenId) {
        case 29:
        case 30:
        case 37:
        case 38:
        case 39:
        case 40:
            g.setColor(0);
            g.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
            break;

        case 65536:
            break;

        case 41:
            this.menuPanel.paint(g);
            break;

        case 45:
            SplashScreen.render(g);
            break;

        case 42:
            break;

        case 43:
        case 44:
            this.shopPanel.paint(g);
            break;

        case 31:
        case 32:
        case 33:
        case 35:
        case 36:
            paintBackground(g);
            this.deviceUi.paint(g);
            break;

        case 27:
            g.setColor(16777215);
            g.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
            // The pause image is drawn at the screen centre, because >> 1 halves the width and
            // height.
            this.pauseScreen.draw(g, Platform.getScreenWidth() >> 1, Platform.getScreenHeight() >> 1);
            break;

        case 28:
            g.setColor(16777215);
            g.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
            this.helpScreen.draw(g, 0, 0);
            if (HauntedGameCanvas.promoImage != null) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the promo image's top-left corner
                // sits at (15, 15).
                g.drawImage(HauntedGameCanvas.promoImage, 15, 15, 20);
            }
            break;

        case 34:
            this.gameState.paint(g);
            break;
        }
    }

    /**
     * Called with the previous and new screen ids. It resets the per-screen input state and
     * applies the entry rules for each screen, then refreshes music and records the new current
     * screen.
     */
    public final void enterScreen(int prevScreen, int screenId, NodeState state) {
        this.backPressed = false;
        this.hintKind = 0;
        this.hintMode = 0;

        // Only a node whose id is 101 turns the hint on, and every other entry leaves hintMode at
        // 0.
        if (state != null && state.getId() == 101) {
            this.hintMode = 5;
        }

        switch (screenId) {
        case 41:
            if (prevScreen == 54) {
                selectedIndex = savedIndex;
            }
            this.menuPanel.show();
            break;

        case 19:
            // The stored mode is preselected. An unset mode (-1) selects entry 0, the same as mode
            // 0.
            if (chosenMode == 2) {
                state.select(2);
            } else if (chosenMode == 1) {
                state.select(1);
            } else {
                state.select(0);
            }
            break;

        case 44:
            if (prevScreen == 54) {
                selectedIndex = savedIndex;
            }
            this.shopPanel.open((byte) 0);
            break;

        case 4:
            if (prevScreen == 23) {
                state.select(5);
            }
            break;

        case 40:
            // Progress is written before quitting is flagged, so it is stored before the
            // application closes.
            saveGameData();
            GameMidlet.instance.quitting = true;
            break;

        case 43:
            // Entering from the menu or the other shop screen reloads currentValue from the
            // current mode's progress array at selectedIndex. A mode outside 0–2 leaves it
            // unchanged.
            if (prevScreen == 44 || prevScreen == 41) {
                if (GameCanvas.getMode() == 0) {
                    currentValue = mode0Progress[selectedIndex];
                } else if (GameCanvas.getMode() == 1) {
                    currentValue = mode1Progress[selectedIndex];
                } else if (GameCanvas.getMode() == 2) {
                    currentValue = mode2Progress[selectedIndex];
                }
            }
            // Entries in the modeNProgress arrays can hold 10 after the cheat. Clamping keeps
            // currentValue in 0..9 before the shop opens.
            if (currentValue >= 10) {
                currentValue = 9;
            }
            this.shopPanel.open((byte) 1);
            break;

        case 28:
            this.idleTimeout = 20000;
            break;
        }

        // updateMusic runs before currentScreenId changes, so the track is chosen from screenId
        // directly. paintBackground reads currentScreenId only after this update.
        updateMusic(screenId);
        this.currentScreen = state;
        currentScreenId = screenId;
    }

    /**
     * Translates the key once. It updates the hint state, then sends the event to whatever handles
     * the screen.
     */
    public final void handleKeyEvent(int screenId, int keyCode, int pressKind) {
        int mapped = Platform.translateKey(keyCode);
        // A press counts as a soft key either when it is a press (kind 0) of mapped code 53, or
        // when it is a kind 3 event whose event kind is 0.
        boolean isSoftKey = (pressKind == 0 && mapped == 53) || (pressKind == 3 && Platform.getEventKind(keyCode) == 0);

        if (this.inputReset) {
            this.inputReset = false;
            // This answers a reset consumed by handleKeyPress: the first key afterwards restores
            // the music for this screen.
            updateMusic(screenId);
        }

        if (this.hintMode != 0 && this.currentScreen != null) {
            // Mapped codes 52 and 54 set hint kinds 1 and 2, and codes 50 and 56 do so only in
            // hint modes 3 and 4. Each of these, like a soft key, restarts the timer at 100.
            if (pressKind == 0 && mapped == 50) {
                if (this.hintMode == 3 || this.hintMode == 4) {
                    this.hintKind = 4;
                    this.hintTimer = 100;
                }
            } else if (pressKind == 0 && mapped == 56) {
                if (this.hintMode == 3 || this.hintMode == 4) {
                    this.hintKind = 8;
                    this.hintTimer = 100;
                }
            } else if (pressKind == 0 && mapped == 52) {
                this.hintKind = 1;
                this.hintTimer = 100;
            } else if (pressKind == 0 && mapped == 54) {
                this.hintKind = 2;
                this.hintTimer = 100;
            } else if (isSoftKey) {
                this.hintKind = 16;
                this.hintTimer = 100;
            }
        }

        switch (screenId) {
        case 0:
            // Compare the most recent key presses with the cheat sequence
            if (pressKind == 0 && Platform.getProperty(16) != null) {
                if (this.keyHistory == null) {
                    this.keyHistory = new int[cheatSequence.length];
                }

                // keyIndex modulo the sequence length picks the slot, so the buffer always holds
                // the last seven mapped keys.
                this.keyHistory[this.keyIndex % cheatSequence.length] = mapped;

                boolean mismatch = false;
                // Reading starts one slot past the newest, which is the oldest entry. With
                // keyIndex 6, slot 6 was just written, so i = 0 reads slot 0 and i = 6 reads slot
                // 6. A match needs the last seven presses in order, and a buffer still holding
                // zeros cannot match because no sequence value is 0.
                for (int i = 0; i < cheatSequence.length && !mismatch; i++) {
                    int recent = this.keyHistory[(this.keyIndex + i + 1) % cheatSequence.length];
                    if (recent != cheatSequence[i]) {
                        mismatch = true;
                    }
                }

                if (!mismatch) {
                    cheatActive = true;

                    this.gameState.onCheatActivated();

                    int w = Platform.getScreenWidth();
                    int h = Platform.getScreenHeight();
                    // The notice takes three quarters of each dimension, less the soft key height,
                    // and is centred. On a 240×320 screen with a 20-pixel soft key bar: cellW 180,
                    // cellH 220, cellX 30, cellY 50.
                    int cellW = w - (w >> 2);
                    int cellH = h - (h >> 2);
                    int labelH = Platform.getSoftKeyHeight();
                    cellH -= labelH;

                    int cellX = (w - cellW) >> 1;
                    int cellY = (h - cellH) >> 1;

                    this.overlayTimer = 2000;
                    this.overlay = new NodeState();
                    this.overlay.configure(1, 1, 3);
                    this.overlay.addItem(0, 1, Platform.getText(27), null, -1);
                    this.overlay.setStyle(1, 0);
                    this.overlay.setMode(4);
                    this.overlay.setBounds(cellX, cellY, cellW, cellH);
                }

                // The index advances after the check, so the next press overwrites what is now the
                // oldest slot.
                ++this.keyIndex;
            }
            break;

        case 8:
        case 31:
        case 32:
        case 33:
        case 35:
        case 36:
            this.deviceUi.handleKey(keyCode, pressKind);
            break;

        case 29:
        case 30:
        case 34:
        case 37:
        case 38:
        case 39:
            this.gameState.handleKey(keyCode, pressKind);
            break;

        case 41:
            this.menuPanel.handleKey(keyCode, pressKind);
            break;

        case 43:
        case 44:
            this.shopPanel.handleKey(keyCode, pressKind);
            break;

        case 19:
        case 25:
            // The first soft key on these screens sets bonusUnlocked, and later presses leave it
            // set.
            if (isSoftKey && !bonusUnlocked) {
                bonusUnlocked = true;
            }
            // This compares the raw keyCode, not the mapped code. With the cheat active, a press
            // of 48 sets the first four progress entries of all three modes to 10.
            switch (keyCode) {
            case 48:
                if (cheatActive && pressKind == 0) {
                    for (int i = 0; i < 4; i++) {
                        mode0Progress[i] = 10;
                    }
                    for (int i = 0; i < 4; i++) {
                        mode1Progress[i] = 10;
                    }
                    for (int i = 0; i < 4; i++) {
                        mode2Progress[i] = 10;
                    }
                }
                break;
            }
            break;

        case 45:
            SplashScreen.onGameEvent(keyCode, pressKind);
            break;

        case 42:
        case 27:
        case 28:
            // The flag is only raised here. handleKeyPress acts on it for screens 27 and 28.
            if (isSoftKey) {
                this.backPressed = true;
            }
            break;

        case 65536:
            break;
        }
    }

    /**
     * Answers feature queries from the node system. Ids that are not listed, and 46, 51, 52 and
     * 55, return false.
     */
    public final boolean hasFeature(int featureId) {
        boolean result = false;
        switch (featureId) {
        case 46:
            break;

        case 47:
            result = this.supportsSave;
            break;

        case 48:
            result = true;
            break;

        case 49:
            result = this.deviceUi.query(3);
            break;

        case 50:
            result = this.deviceUi.query(5);
            break;

        case 51:
            break;

        case 52:
            break;

        case 53:
            result = true;
            break;

        case 54:
            result = true;
            break;

        case 55:
            break;

        case 57:
            // True only while no mode has been chosen.
            if (chosenMode != -1) {
                break;
            }
            result = true;
            break;

        case 58:
            result = true;
            break;

        case 59:
            // Stays true while the fourth entry of both mode 0 and mode 1 is at most 9. It turns
            // false as soon as either reaches 10.
            if (mode0Progress[3] <= 9 && mode1Progress[3] <= 9) {
                result = true;
            }
            break;

        case 60:
            result = promptShownA;
            break;

        case 61:
            result = promptShownB;
            break;

        case 62:
            if (GameCanvas.tickCount != 0) {
                result = true;
            }
            break;

        case 63:
            result = true;
            break;
        }

        return result;
    }

    /**
     * The overlay is painted last so the cheat notice covers the title node. It appears on screen
     * 0 only.
     */
    public final void paintWithOverlay(int screenId, Graphics g, NodeState state) {
        paintBackground(g);
        state.paint(g);

        if (screenId == 0 && this.overlay != null) {
            this.overlay.paint(g);
        }
    }

    /**
     * Chooses its look from currentScreenId. The title screen gets a gradient, the title
     * animation, and the promo image aligned to the top of the animation's first rectangle.
     * Screens 7 and 8 get a solid fill. Other screens get the gradient when no background image is
     * loaded, or else the background drawn inside a clip of the game's screen size.
     */
    private static void paintBackground(Graphics g) {
        if (currentScreenId == 0) {
            NodeState.fillGradient(g, 0, 0, Platform.getScreenWidth(), Platform.getScreenHeight(), -15856625, -13091524, 1);
            DCHaunted.titleAnimation.draw(g, 0, 0);
            PositionInfo position = DCHaunted.titleAnimation.getRect(0);
            int top = position.top;
            g.drawImage(HauntedGameCanvas.promoImage, 15, top, 20);
        } else if (currentScreenId == 7 || currentScreenId == 8 || DCHaunted.background == null) {
            if (currentScreenId == 7 || currentScreenId == 8) {
                g.setColor(16777215);
                g.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
            } else {
                NodeState.fillGradient(g, 0, 0, Platform.getScreenWidth(), Platform.getScreenHeight(), -15856625, -13091524, 1);
            }
        } else {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(5947);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            DCHaunted.background.draw(g, 0, 0);
        }
    }

    /**
     * Applies a node command id to the shared game and sound state. Ids that are not listed, and
     * 2, do nothing.
     */
    public final void onCommand(int action) {
        switch (action) {
        case 2:
            break;

        case 9:
            // tickCount becomes 1 only for currentValue 0 or 4, and 0 for every other value.
            if (currentValue == 0) {
                GameCanvas.tickCount = 1;
            } else if (currentValue == 4) {
                GameCanvas.tickCount = 1;
            } else {
                GameCanvas.tickCount = 0;
            }
            break;

        case 7:
            // Both prompt flags are raised. The mode is taken from the current selection, applied
            // and saved only the first time, while chosenMode is still -1.
            if (!promptShownA) {
                promptShownA = true;
            }
            if (!promptShownB) {
                promptShownB = true;
            }
            if (chosenMode == -1) {
                chosenMode = this.currentScreen.getSelection();
                GameCanvas.setMode(chosenMode);
                saveGameData();
            }
            break;

        case 11:
            SplashScreen.setFont(defaultFont);
            break;

        case 15:
            saveGameData();
            break;

        case 30:
        case 32:
        case 34:
            applySoundMode(true);
            break;

        case 18:
        case 26:
            // Command 26 reads value slot 0 and command 18 reads slot 1. A non-zero value turns
            // sound and music on, then a sound is played as feedback.
            int valueSlot = (action == 26) ? 0 : 1;
            lastChoice = this.currentScreen.getValue(valueSlot);
            applySoundMode(lastChoice != 0);
            Platform.playSound(65579, 1);
            break;

        case 33:
            applySoundMode(false);
            break;

        case 3:
            GameCanvas.setMode(chosenMode);
            break;

        case 17:
            GameCanvas.resetAndRefresh();
            break;

        case 22:
            this.gameState.quit();
            Platform.stopSound();
            // This forces the next music update to restart a track after playback was stopped.
            this.currentTrack = -1;
            break;

        case 4:
            // Unlike command 7, this overwrites any mode already chosen before applying and saving
            // it.
            promptShownA = true;
            promptShownB = true;
            chosenMode = this.currentScreen.getSelection();
            GameCanvas.setMode(chosenMode);
            saveGameData();
            break;

        case 23:
            GameCanvas.tickCount = 0;
            break;

        case 19:
        case 20:
        case 21:
        case 25:
        case 27:
        case 28:
        case 29:
        case 31:
            // Every one of these commands wipes the progress, but only command 25 writes a fresh
            // save straight after the wipe.
            resetGameData();
            if (action == 25) {
                saveGameData();
            }
            break;

        case 14:
            // currentValue is refreshed and saved before the level code below is computed from it.
            if (GameCanvas.getMode() == 0) {
                currentValue = mode0Progress[selectedIndex];
            } else if (GameCanvas.getMode() == 1) {
                currentValue = mode1Progress[selectedIndex];
            } else if (GameCanvas.getMode() == 2) {
                currentValue = mode2Progress[selectedIndex];
            }
            saveGameData();
            // The level is encoded as selectedIndex * 10 + currentValue, so index 2 with value 7
            // gives 27. updateMusic compares this code against 30 on screen 45.
            GameState.level = selectedIndex * 10 + currentValue;
            break;
        }
    }

    /**
     * Looks up text for a node entry. Empty strings from the text table come back as null, so the
     * caller can treat them as no text.
     */
    public final String getText(int node, int textId, int itemKey) {
        if (node == 10 && itemKey == 3) {
            // Node 10's entry 3 gets a fixed two-space label instead of table text.
            return "  ";
        } else if (node == 3) {
            if (itemKey == 0 && this.compactLayout) {
                textId = 26;
            }
        } else if (node == 0) {
            if (textId == -2) {
                // Node 0 uses this fixed literal when no text id is given.
                return "\u79ef\u5206\u699c\u5355";
            }
            if (itemKey == 0) {
                // Node 0's first entry shows the device UI's own label.
                return this.deviceUi.getLabel();
            }
        } else if (textId != -2
                || ((node != 4 || itemKey != 3) && (node != 10 || itemKey != 3))) {
            if (textId != -2) {
                if (textId == -2) {
                    String[] params = { itemKey + "" };
                    return Platform.formatText(Platform.getText(textId), params);
                }
            }
        }

        String text = Platform.getText(textId);
        if (text != null && text.length() == 0) {
            text = null;
        }
        return text;
    }

    /**
     * Action 1 gives screens 7 and 8 the fallback font. Action 2 copies the sound state into a
     * two-way option: 0 when soundLevel is 0, and 1 for any other level. Action 0 and any other
     * action do nothing.
     */
    public final void prepareState(int screenId, NodeState state, int action) {
        if (action != 0) {
            if (action == 1) {
                switch (screenId) {
                case 7:
                case 8:
                    state.setFonts(null, defaultFont, defaultFont);
                    return;
                }
                return;
            }
            if (action != 2) {
                return;
            }

            int soundLevel = Platform.soundLevel;
            int soundOption;
            if (soundLevel == 0) {
                soundOption = 0;
            } else {
                soundOption = 1;
            }

            switch (screenId) {
            case 4:
                state.setOption(0, soundOption);
                break;

            case 10:
                state.setOption(1, soundOption);
                break;
            }
        }
    }

    public final boolean recordsHistory(int screenId) {
        // Every screen is kept in the navigation history except screen 9.
        return screenId != 9;
    }

    public final boolean sharesResources(int kindA, int kindB) {
        // Two kinds share resources whenever either of them is kind 1.
        if (kindA == 1 || kindB == 1) {
            return true;
        }
        return false;
    }

    public final int getSetting(int resourceId) {
        switch (resourceId) {
        case 0:
            // Setting 0 is 0 during the trial period set by prefetch(0, 0), and 1 otherwise. Ids
            // that are not listed return 0.
            return this.isTrial ? 0 : 1;
        case 2:
            return GameCanvas.countMenuItems();
        case 3:
            return 3;
        case 4:
            return 20;
        case 5:
            return 2;
        case 7:
            return 100;
        default:
            return 0;
        }
    }

    /**
     * Loads one step, mode, of a screen's assets. Step 0 builds objects, and later steps load into
     * them, so the steps must run in order.
     */
    public final void prefetch(int screenId, int mode) {
        switch (screenId) {
        case 5:
            // The panels are created only on step 0. Later steps reload the instances made then.
            if (mode == 0) {
                this.menuPanel = new MenuPanel();
            }
            if (this.menuPanel != null) {
                this.menuPanel.load();
            }
            if (mode == 0) {
                this.shopPanel = new ShopPanel();
            }
            this.shopPanel.load(mode);
            break;

        case 3:
            if (mode == 0 && this.supportsSave) {
                this.deviceUi.open();
            }
            if (mode != 1) {
                if (mode == 2) {
                    return;
                }
            }
            break;

        case 2:
            this.gameState.selectMenuItem(mode);
            break;

        case 4:
            if (mode == 0) {
                // Screen 4 loads in steps: 0 the pause image, 1 the header and help images, 2 two
                // sounds, 3 the splash, the loading text and the sound player. Step 4 loads
                // nothing.
                this.pauseScreen = new ImageBundle(AssetLoader.loadDefault(131079), false);
            } else if (mode == 1) {
                this.headerBanner = new ImageBundle(AssetLoader.load(getLocaleId(), false), false);
                this.helpScreen = new ImageBundle(AssetLoader.load(196780, false), false);
            } else if (mode == 2) {
                Platform.preloadSound(65578);
                Platform.preloadSound(65579);
            } else if (mode == 3) {
                splashImage = new ImageBundle(AssetLoader.load(196785, true), true);
                this.loadingText = Platform.getText(235);
                this.headerBanner = new ImageBundle(AssetLoader.load(getLocaleId(), true), false);
                this.loadingText = Platform.getText(235);
                SoundPlayer.load();
                SoundPlayer.prepare();
            } else if (mode == 4) {
                break;
            }
            break;

        case 0:
            this.headerBanner = new ImageBundle(AssetLoader.load(getLocaleId(), false), false);

            NodeState.setDecorations(new ImageBundle(AssetLoader.load(196774, false), false),
                    null, new ImageBundle(AssetLoader.load(196775, false), false));

            // These are shared statics in DCHaunted. They are only built when null, so a
            // background loaded earlier is reused. releaseResources(0) frees the title animation,
            // but not the background.
            if (DCHaunted.titleAnimation == null) {
                DCHaunted.titleAnimation = new ImageBundle(AssetLoader.load(196787, false), true);
            }

            if (DCHaunted.background == null) {
                DCHaunted.background = new ImageBundle(196777);
            }

            if (mode == 0) {
                // The fallback font is set first. If building the bold font throws an IOException,
                // boldFont stays as the fallback.
                this.boldFont = defaultFont;
                Font nativeBold = Font.getFont(32, 1, 8);
                try {
                    this.boldFont = new Font2(nativeBold, 0, 16711680);
                } catch (IOException e) {
                }
                this.hintLabel = new ImageBundle(196776);
                // The trial flag starts only on the first step for screen 0. releaseResources(0)
                // clears it.
                this.isTrial = true;
            }
            break;
        }
    }

    /**
     * Frees what prefetch loaded for a screen. Fields are set to null so that the next prefetch
     * builds them again.
     */
    public final void releaseResources(int screenId) {
        switch (screenId) {
        case 0:
            this.boldFont = null;

            if (this.helpScreen != null) {
                this.helpScreen.release();
                this.helpScreen = null;
            }

            if (this.headerBanner != null) {
                this.headerBanner.release();
                this.headerBanner = null;
            }

            if (DCHaunted.titleAnimation != null) {
                DCHaunted.titleAnimation.release();
                DCHaunted.titleAnimation = null;
            }

            this.hintLabel.release();
            this.isTrial = false;
            break;

        case 5:
            this.menuPanel.release();
            this.menuPanel = null;
            break;

        case 2:
            // The game's shared resources are freed only while tickCount is 0.
            if (GameCanvas.tickCount == 0) {
                GameCanvas.releaseResources();
            }
            break;

        case 4:
            this.pauseScreen.release();
            this.pauseScreen = null;

            if (this.helpScreen != null) {
                this.helpScreen.release();
                this.helpScreen = null;
            }

            // From now on, paintProgress draws the splash and loading text instead of the bar.
            this.showingLoading = true;
            break;
        }
    }

    /**
     * Gives a fixed count for each screen, with screen 34 deferring to GameCanvas. Screens that
     * are not listed return 0.
     */
    public final int getPendingCount(int screenId) {
        switch (screenId) {
        case 29:
        case 30:
        case 33:
        case 39:
            return 100;
        case 34:
            return GameCanvas.getDefaultSelection();
        case 45:
            return 1;
        default:
            return 0;
        }
    }

    /**
     * Returning to the foreground stops and resumes sound and clears currentTrack, so the next
     * music update starts the right track again. Going to the background pauses the MIDlet.
     */
    public final void setForeground(boolean isForeground) {
        if (isForeground) {
            Platform.stopSound();
            Platform.resume();
            this.currentTrack = -1;
        } else {
            GameMidlet.instance.pauseApp();
        }
    }

    /**
     * Runs one pending load step for a screen. Screens 29, 30 and 33 act only on step 1, screen 45
     * only on step 0, and screens 34 and 39 pass every step to the game.
     */
    public final void loadPendingStep(int screenId, int mode) {
        switch (screenId) {
        case 29:
        case 30:
        case 33:
            if (mode == 1) {
                this.deviceUi.query(4);
                this.deviceUi.open();
            }
            break;

        case 34:
        case 39:
            this.gameState.runAction(mode);
            break;

        case 45:
            if (mode == 0) {
                SplashScreen.init();
            }
            break;
        }
    }

    public static int getLocaleId() {
        // compareTo returning 0 means the strings are equal. Each of the five listed language
        // codes selects its own image, while "en" and every other code share one default.
        String region = Platform.getLocale();
        int imageId;
        if (region.compareTo("fr") == 0) {
            imageId = 131080;
        } else {
            if (region.compareTo("es") == 0) {
                imageId = 262150;
            } else if (region.compareTo("it") == 0) {
                imageId = 262152;
            } else if (region.compareTo("de") == 0) {
                imageId = 262149;
            } else if (region.compareTo("pt") == 0) {
                imageId = 262151;
            } else if (region.compareTo("en") == 0) {
                imageId = 262148;
            } else {
                imageId = 262148;
            }
        }
        return imageId;
    }

    public final void leaveNode(int screenId) {
        // A screen's soft keys leave with it; the next screen sets its own.
        Platform.clearSoftKeys();
        switch (screenId) {
        case 45:
            SplashScreen.releaseLayers();
            break;
        }
    }

    /**
     * Sound and music always get the same level: 3 when on and 0 when off. lastChoice is set to
     * match.
     */
    private static void applySoundMode(boolean enabled) {
        int mode;
        if (enabled) {
            mode = 3;
            lastChoice = 3;
        } else {
            mode = 0;
            lastChoice = 0;
        }

        Platform.setSoundLevel(mode);
        Platform.setMusicLevel(mode);
    }

    private void updateMusic(int screenId) {
        // This clears subState, so the subState == 2 request in handleKeyPress triggers exactly
        // one music update.
        GameCanvas.subState = 0;
        int trackId = -1;
        int loops = -1;

        // The menu and other non-game screens all use one track, with loops left at -1.
        switch (screenId) {
        case 44:
        case 3:
        case 42:
        case 0:
        case 1:
        case 22:
        case 2:
        case 16:
        case 5:
        case 19:
        case 18:
        case 26:
        case 28:
        case 15:
        case 41:
        case 43:
        case 17:
        case 25:
            trackId = 65578;
            break;

        // The game screen picks its track by stage first, then by currentValue, then by
        // selectedIndex. An index outside 0..3 leaves trackId at -1, which stops playback.
        case 34:
            // Once the game is at stage 2, the result decides the track: status 5 returns to the
            // menu track, and outcomes 0 and 1 play their own track with loops 0. Any other
            // outcome leaves trackId at -1, so playback stops.
            if (this.gameState.stage == 2) {
                if (OptionsData.status == 5) {
                    trackId = 65578;
                } else if (OptionsData.outcome == 0) {
                    trackId = 131075;
                    loops = 0;
                } else if (OptionsData.outcome == 1) {
                    trackId = 131076;
                    loops = 0;
                }
            } else if (currentValue != 4 && currentValue != 9) {
                if (selectedIndex == 0) {
                    trackId = 65580;
                } else if (selectedIndex == 1) {
                    trackId = 65581;
                } else if (selectedIndex == 2) {
                    trackId = 65582;
                } else if (selectedIndex == 3) {
                    trackId = 65583;
                }
            } else {
                trackId = 131072;
            }
            break;

        case 45:
            // The level code from command 14 decides this. selectedIndex 3 with currentValue 0
            // gives 30, which picks the other track.
            if (GameState.level != 30) {
                trackId = 131074;
            } else {
                trackId = 131073;
            }
            break;
        }

        // With no track chosen, playback stops. A track is only restarted when it differs from the
        // one recorded in currentTrack, so repeated calls for the same screen do not restart it.
        if (trackId == -1) {
            Platform.stopSound();
        } else if (trackId != this.currentTrack) {
            Platform.playSound(trackId, loops);
        }

        // Setting currentTrack to -1 elsewhere forces the next call to restart the track even if
        // it is unchanged.
        this.currentTrack = trackId;
    }

    /**
     * Puts every persisted static back to its starting value, then hands the record name to
     * Platform.saveRecord with no data and flag 1.
     */
    private static void resetGameData() {
        for (int i = 0; i < 4; i++) {
            mode0Progress[i] = 0;
        }

        for (int i = 0; i < 4; i++) {
            mode1Progress[i] = 0;
        }

        for (int i = 0; i < 4; i++) {
            mode2Progress[i] = 0;
        }

        selectedIndex = 0;
        savedIndex = 0;
        currentValue = 0;

        // The progress that GameCanvas keeps is reset together with the arrays here.
        GameCanvas.initProgress();

        // The 40 here must match the length of the modeNCleared arrays and the 40-entry loops in
        // the save and load code.
        for (int i = 0; i < 40; i++) {
            mode0Cleared[i] = false;
        }

        for (int i = 0; i < 40; i++) {
            mode1Cleared[i] = false;
        }

        for (int i = 0; i < 40; i++) {
            mode2Cleared[i] = false;
        }

        chosenMode = -1;
        GameCanvas.bonusActive = false;
        GameCanvas.tutorialDone = false;
        OptionsData.remainingA = 2;

        // When purchase3 or purchase8 is set, the DifficultyTable entries are replaced with the
        // fixed arrays shown, so they match the purchase after every reset.
        if (HauntedGameCanvas.purchase3) {
            DifficultyTable.bankIncome = new int[]{60, 40, 20};
            DifficultyTable.bankIncomeLabels = new String[]{"+60", "+40", "+20"};
        }

        if (HauntedGameCanvas.purchase8) {
            DifficultyTable.cooldownTimes = new int[]{1, 1, 1, 1, 1, 1, 1, 1};
        }

        OptionsData.remainingB = 2;
        OptionsData.remainingC = 2;
        GameState.level = 0;
        bonusUnlocked = false;
        promptShownA = false;
        promptShownB = false;
        dataLoaded = false;

        Platform.saveRecord("gamedata", null, 1);
    }

    /**
     * Writes every persisted static to "gamedata". The field order here must stay the same as in
     * loadGameData, because the reader depends on position alone.
     */
    private static void saveGameData() {
        // Nothing is written while the device UI is in state 4, or while the cheat is active, so
        // progress changed by the cheat is never stored.
        if (Platform.getSoftKeyHandler().getState() == 4) {
            return;
        }
        if (cheatActive) {
            return;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            // A leading 0 byte, which loadGameData reads and ignores.
            dos.write(0);

            for (int i = 0; i < 4; i++) {
                dos.writeInt(mode0Progress[i]);
            }

            for (int i = 0; i < 4; i++) {
                dos.writeInt(mode1Progress[i]);
            }

            for (int i = 0; i < 4; i++) {
                dos.writeInt(mode2Progress[i]);
            }

            // savedIndex is written in the slot that loadGameData reads back into selectedIndex.
            dos.writeInt(savedIndex);
            dos.writeInt(currentValue);
            // storedValue is copied into savedValue first, so the field and the record agree.
            savedValue = GameState.storedValue;
            dos.writeInt(savedValue);

            // GameCanvas writes its block in the middle of the record. readState must consume
            // exactly as much for the fields after it to line up.
            GameCanvas.writeState(dos);

            for (int i = 0; i < 40; i++) {
                dos.writeBoolean(mode0Cleared[i]);
            }

            for (int i = 0; i < 40; i++) {
                dos.writeBoolean(mode1Cleared[i]);
            }

            for (int i = 0; i < 40; i++) {
                dos.writeBoolean(mode2Cleared[i]);
            }

            dos.writeBoolean(GameCanvas.bonusActive);
            dos.writeBoolean(GameCanvas.tutorialDone);
            dos.writeInt(OptionsData.remainingA);
            dos.writeInt(chosenMode);
            dos.writeBoolean(bonusUnlocked);
            dos.writeBoolean(promptShownA);
            dos.writeBoolean(promptShownB);
            dos.writeInt(OptionsData.remainingB);
            dos.writeInt(OptionsData.remainingC);
            dos.writeBoolean(dataLoaded);

            // If an IOException occurs, it is swallowed and no record is written, so the previous
            // save stays as it was.
            dos.close();
            byte[] data = baos.toByteArray();
            Platform.saveRecord("gamedata", data, 0);
        } catch (IOException e) {
        }
    }

    /**
     * Restores every static in saveGameData's order. A missing record, or any exception while
     * reading, falls through to resetGameData. That wipes all state, including fields already read
     * from a truncated record.
     */
    private void loadGameData() {
        byte[] data = Platform.loadRecord("gamedata");
        if (data != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                // The leading byte is read but not checked.
                dis.read();

                for (int i = 0; i < 4; i++) {
                    mode0Progress[i] = dis.readInt();
                }

                for (int i = 0; i < 4; i++) {
                    mode1Progress[i] = dis.readInt();
                }

                for (int i = 0; i < 4; i++) {
                    mode2Progress[i] = dis.readInt();
                }

                selectedIndex = dis.readInt();
                currentValue = dis.readInt();
                savedValue = dis.readInt();
                GameState.storedValue = savedValue;

                GameCanvas.readState(dis);

                for (int i = 0; i < 40; i++) {
                    mode0Cleared[i] = dis.readBoolean();
                }

                for (int i = 0; i < 40; i++) {
                    mode1Cleared[i] = dis.readBoolean();
                }

                for (int i = 0; i < 40; i++) {
                    mode2Cleared[i] = dis.readBoolean();
                }

                GameCanvas.bonusActive = dis.readBoolean();
                GameCanvas.tutorialDone = dis.readBoolean();
                OptionsData.remainingA = dis.readInt();
                chosenMode = dis.readInt();
                // The loaded mode, including -1, is passed on to GameCanvas at once.
                GameCanvas.setMode(chosenMode);
                bonusUnlocked = dis.readBoolean();
                promptShownA = dis.readBoolean();
                promptShownB = dis.readBoolean();
                OptionsData.remainingB = dis.readInt();
                OptionsData.remainingC = dis.readInt();
                dataLoaded = dis.readBoolean();
                return;
            } catch (Exception e) {
            }
        }

        resetGameData();
    }

    public final void queueSkipKey() {
        this.skipNextKey = true;
    }

    /**
     * After a node change the first handleKeyPress is skipped, so the time spent loading does
     * not reach the new screen.
     */
    public final void setLoading(boolean loading) {
        if (!loading) {
            queueSkipKey();
        }
    }

    /** Every frame's work runs in handleKeyPress. */
    public final void update() {
    }

    /** Every node of a kind is built when the kind is entered. */
    public final boolean shouldPreload(int screenId) {
        return true;
    }

    /**
     * Screens and entries not listed here are allowed.
     */
    private boolean isEntryShown(int screenId, int entryId) {
        // Screen 0's entry 0 is shown only when the device UI has a label, and its entry 10 only
        // when Player.count is above 1.
        switch (screenId) {
        case 4:
            if (entryId == 0) {
                return true;
            } else if (entryId == 1) {
                return false;
            } else if (entryId == 2) {
                return false;
            } else if (entryId == 4) {
                return false;
            } else if (entryId == 6) {
                return true;
            } else if (entryId == 3) {
                return false;
            }
            break;

        case 0:
            if (entryId == 8) {
                return true;
            } else if (entryId == 1) {
                return false;
            } else if (entryId == 7) {
                return true;
            } else if (entryId == 0) {
                String buttonText = this.deviceUi.getLabel();
                if (buttonText != null) {
                    return true;
                } else {
                    return false;
                }
            } else if (entryId == 12) {
                return false;
            } else if (entryId == 5) {
                return true;
            } else if (entryId == 10) {
                if (Player.count > 1) {
                    return true;
                } else {
                    return false;
                }
            } else if (entryId == 3) {
                return false;
            } else if (entryId == 4) {
                return false;
            } else if (entryId == 2) {
                return true;
            }
            break;

        case 2:
            if (entryId == 4) {
                return true;
            } else if (entryId == 6) {
                return true;
            }
            break;

        case 10:
            if (entryId == 1) {
                return true;
            } else if (entryId == 2) {
                return false;
            } else if (entryId == 4) {
                return false;
            } else if (entryId == 3) {
                return true;
            }
            break;
        }

        return true;
    }

    public final void setLayout(NodeState state, int id, int count, int align) {
        state.configure(id, count, align);
    }

    public final void setTitleAnimated(int node, NodeState state, String text, ImageBundle image, int align) {
        // The text is passed only when there is no image, so an image title always replaces the
        // text.
        state.setTitle(image == null ? text : null, image, align);
    }

    public final void setTitleImage(NodeState state, String text, Image image, int align) {
        state.setTitleImage(image == null ? text : null, image, align);
    }

    public final void setSoftKey(NodeState state, int command, int slot) {
        state.setStyle(command, slot);
    }

    public final void addItem(int node, NodeState state, int entryId, int itemKey, String text, ImageBundle image, Image[] images, int target) {
        // Hidden entries are skipped entirely. An image bundle takes precedence over the frame
        // array.
        if (this.isEntryShown(node, entryId)) {
            if (image != null) {
                state.addBundleItem(entryId, itemKey, text, image, target);
            } else {
                state.addItem(entryId, itemKey, text, images, target);
            }

            if (node == 0) {
                boolean useBold = false;
                // Only node 0's first entry, in compact layout, gets the six-step timing table and
                // the bold font.
                if (entryId == 0 && this.compactLayout) {
                    useBold = true;
                }
                if (useBold) {
                    state.setTimings(entryId, new int[] { 300, 300, 300, 300, 1000, 300 });
                    state.setItemFont(entryId, this.boldFont);
                }
            }
        }
    }

    public final void addChoiceItem(int node, NodeState state, int index, String question, ImageBundle allowImage, Image[] allowImages,
            String[] answers, ImageBundle disallowImage, Image[] disallowImages, int target) {
        if (this.isEntryShown(node, index)) {
            // The bundle variant is used when either the allow image or the disallow image is a
            // bundle.
            if (allowImage != null || disallowImage != null) {
                state.addBundleChoice(index, question, allowImage, answers, disallowImage, target);
            } else {
                state.addChoice(index, question, allowImages, answers, disallowImages, target);
            }
        }
    }

    public final void setStyle(NodeState state, int style) {
        state.setMode(style);
    }

    /**
     * Fills the screen by default. Layout types 4 and 5 are instead sized by the state and centred
     * above the soft key bar. For example, on 240×320 with a 20-pixel bar and a preferred size of
     * 200×100, x is 20 and y is 100.
     */
    public final void finishState(NodeState state) {
        int width = Platform.getScreenWidth();
        int height = Platform.getScreenHeight();
        int y = 0;
        int x = 0;

        int layoutType = state.getType();
        boolean useBounds = (layoutType == 4 || layoutType == 5);
        if (useBounds) {
            int fullWidth = Platform.getScreenWidth();
            int softkeyH = Platform.getSoftKeyHeight();
            int fullHeight = Platform.getScreenHeight();
            int menuH = fullHeight - softkeyH;
            width = state.getPreferredWidth(fullWidth);
            height = state.getPreferredHeight(width, menuH);
            x = (fullWidth - width) >> 1;
            y = (menuH - height) >> 1;
        }

        state.setBounds(x, y, width, height);
    }

    public final boolean showsSoftKeys(int screenId) {
        switch (screenId) {
        case 42:
        case 7:
        case 8:
        case 27:
        case 28:
            return false;
        default:
            return true;
        }
    }

    /**
     * Draws a loading frame. currentTrack is cleared on every call, so music restarts once loading
     * ends.
     */
    public final void paintProgress(Graphics g, int progress) {
        int screenW = Platform.getScreenWidth();
        int screenH = Platform.getScreenHeight();
        this.currentTrack = -1;

        if (this.showingLoading) {
            g.setColor(1052687);
            g.fillRect(0, 0, screenW, screenH);

            long now = System.currentTimeMillis();
            // The delta is measured from the last splash update. A delta of zero or less is
            // treated as 100, and frames under 34 skip the update. Larger deltas are capped at
            // 100, so the very first call, when lastFrameTime is 0, advances the splash by 100.
            int delta = (int) (now - this.lastFrameTime);
            if (delta <= 0) {
                delta = 100;
            }
            if (delta > 33) {
                int deltaMs = Math.min(delta, 100);
                splashImage.update(deltaMs);
                this.lastFrameTime = System.currentTimeMillis();
            }

            if (splashImage != null) {
                splashImage.draw(g, Platform.getScreenWidth() / 2, Platform.getScreenHeight() / 2);
            }

            defaultFont.drawString(g, this.loadingText, Platform.getScreenWidth() / 2, Platform.getScreenHeight() / 2 + splashImage.getHeight(), 17);
        } else {
            g.setColor(1052687);
            g.fillRect(0, 0, screenW, screenH);

            // The bar is half the screen wide and one sixty-fourth of it tall, but never under 10
            // pixels. Since - binds tighter than >>, the start is (screenW - boxW) >> 1. On
            // 240×320 at progress 50: box 120×10 at (60, 155) with a fill width of 58.
            int boxW = screenW >> 1;
            int boxH = screenH >> 6;
            if (boxH < 10) {
                boxH = 10;
            }

            int startX = screenW - boxW >> 1;
            int startY = screenH - boxH >> 1;
            int fillW = (boxW - 4) * progress / 100;

            g.setColor(16776960);
            g.drawRect(startX, startY, boxW - 1, boxH - 1);
            g.setColor(13395456);
            g.fillRect(startX + 2, startY + 2, fillW, boxH - 4);
        }
    }

    /**
     * Draws the hint label centred horizontally at y = hintArea + screenH. Hint kinds 1 and 2
     * select frames 1 and 2, other non-zero kinds keep the current frame, and no hint selects
     * frame 0.
     */
    public final void paintHint(Graphics g, int unused, int hintArea) {
        int screenW = Platform.getScreenWidth();
        int screenH = Platform.getScreenHeight();
        ImageBundle hint = this.hintLabel;

        if (this.hintKind != 0) {
            switch (this.hintKind) {
            case 1:
                hint.setFrame(1);
                break;

            case 2:
                hint.setFrame(2);
                break;
            }

            // The hint kind is kept until the timer that handleKeyPress counts down goes negative,
            // and only then reset.
            if (this.hintTimer < 0) {
                this.hintKind = 0;
            }
        } else {
            hint.setFrame(0);
        }

        hint.draw(g, 0 + (screenW >> 1), hintArea + screenH);
    }

    static {
        // Static initialisers run in source order, so the arrays with initialisers declared after
        // this block are assigned after it runs.
        mode0Records = new byte[8];
        mode1Records = new byte[8];
        mode2Records = new byte[8];
        commandPrimary = 800;
        commandSecondary = 801;
        // These are the mapped key codes that keyHistory is compared against, oldest first.
        int[] sequence = new int[7];
        sequence[0] = 52;
        sequence[1] = 50;
        sequence[2] = 56;
        sequence[3] = 54;
        sequence[4] = 56;
        sequence[5] = 51;
        sequence[6] = 51;
        cheatSequence = sequence;
    }

    /**
     * Four entries per mode, indexed by selectedIndex. resetGameData zeroes them and the cheat
     * raises them to 10.
     */
    public static int[] mode0Progress = new int[4];
    public static int[] mode1Progress = new int[4];
    public static int[] mode2Progress = new int[4];
    /**
     * The entry chosen in the current mode. It indexes the progress arrays, the music choice and
     * the level code.
     */
    public static int selectedIndex;
    /**
     * The progress value of the chosen entry. The shop clamps it to 9, and it picks the music and
     * purchase rules on the game screen.
     */
    public static int currentValue;
    private static int savedValue;

    public static byte[] mode0Records;
    public static byte[] mode1Records;
    public static byte[] mode2Records;

    public static int commandPrimary;
    public static int commandSecondary;

    /**
     * Saved and loaded with the other progress flags, and cleared by resetGameData.
     */
    public static boolean dataLoaded;

    /**
     * Loaded by screen 4's step 3, and drawn and animated by paintProgress once showingLoading is
     * set.
     */
    private static ImageBundle splashImage;
    private String loadingText;
}
