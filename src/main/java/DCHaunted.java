import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The start class. Once the resources are loaded it creates the fonts, the renderer, the menu
 * script and the score pages; each frame then runs and paints either the publisher screen that is
 * showing or the script.
 */
public final class DCHaunted extends GameMidlet {
    /** Resource id of the menu script, "/r/327680.bin". */
    private static final int MENU_SCRIPT = 327680;

    public static ImageBundle titleAnimation;
    public static ImageBundle background;
    static GameCanvas2 renderer;
    static ScriptEngine script;

    /** Shows, in this order: intro, exit confirm, overlay state, rank page, more games, billing, script. */
    public void paint(Graphics g) {
        HauntedGameCanvas canvas = HauntedGameCanvas.instance;
        switch (screen()) {
        case 1:
            HauntedGameCanvas.paintIntro(g);
            break;
        case 2:
            HauntedGameCanvas.paintExitConfirm(g);
            break;
        case 3:
            HauntedGameCanvas.paintState(g);
            break;
        case 4:
            canvas.payment.paintRank(canvas.selectedIndex, g);
            break;
        case 5:
            canvas.paintMenu(g);
            break;
        case 6:
            HauntedGameCanvas.paymentHandler.paint(g);
            break;
        default:
            script.paint(g);
            break;
        }
    }

    /** The publisher screens work while painting; only the script is advanced here. */
    public void update(int ms) {
        if (screen() == 0) {
            script.advance(ms);
            script.update();
        }
    }

    /** Publisher screens read HauntedGameCanvas.lastKey/heldKey; the script gets (key, kind). */
    public void handleTouch(int key, int kind) {
        if (screen() == 0) {
            script.onPointer(key, kind);
        }
    }

    /** 0 paused, 1 resumed, 2 resources loaded, 3 destroyed. */
    public void setState(int state) {
        switch (state) {
        case 0:
            script.pause();
            break;
        case 1:
            renderer.setForeground(true);
            break;
        case 3:
            // ScriptEngine shows "more games" instead of entering the quit node 40, so the MIDlet's
            // end enters it here: GameCanvas2 stores the progress there.
            renderer.enterScreen(ScriptEngine.currentNode, 40, null);
            break;
        case 2:
            try {
                Font2 large = new Font2(Font.getFont(32, 1, 16), 0, -1);
                Font2 small = new Font2(Font.getFont(32, 0, 8), 0, -1);
                Font2 text = new Font2(Font.getFont(32, 0, 0), 0, -1);
                renderer = new GameCanvas2(this, large, small, text);
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
            script = new ScriptEngine(MENU_SCRIPT, renderer);
            HauntedGameCanvas.instance.payment = new ScorePage(this, Display.getDisplay(this), Platform.current,
                    -6, -7, 0, HauntedGameCanvas.screenWidth, 0, HauntedGameCanvas.screenHeight, HauntedGameCanvas.instance);
            break;
        }
    }

    /** 1 intro, 2 exit confirm, 3 overlay state, 4 rank page, 5 more games, 6 billing, 0 the script. */
    private static int screen() {
        if (!HauntedGameCanvas.introDone) {
            return 1;
        }
        if (HauntedGameCanvas.exitRequested) {
            return 2;
        }
        if (HauntedGameCanvas.pendingState != -1) {
            return 3;
        }
        if (HauntedGameCanvas.instance.selectedIndex != -1) {
            return 4;
        }
        if (HauntedGameCanvas.nextState == 2) {
            return 5;
        }
        return billingOpen() ? 6 : 0;
    }

    /** The feature flag of the scene whose purchase is offered. */
    private static boolean billingOpen() {
        switch (HauntedGameCanvas.sceneId) {
        case 0:
            return HauntedGameCanvas.featureZeroOn;
        case 2:
            return HauntedGameCanvas.featureTwoOn;
        case 3:
            return HauntedGameCanvas.featureThreeOn;
        case 4:
            return HauntedGameCanvas.featureFourOn;
        case 5:
            return HauntedGameCanvas.featureFiveOn;
        case 7:
            return HauntedGameCanvas.featureSevenOn;
        case 8:
            return HauntedGameCanvas.featureEightOn;
        default:
            return false;
        }
    }
}
