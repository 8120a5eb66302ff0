/*
 * Runs the in-level screen of the game: update advances one clamped frame, handleKey records
 * input, and paint draws the result. Each frame passes, in order, through the options overlay, any
 * modal dialog, the level intro (a sliding title card, then an optional text strip, stepped by
 * introPhase 0 to 7), the win or loss banner, and then particles, side panels and units. State is
 * shared through statics. keyState and lastKey are cleared after each consumer. nextStep queues a
 * stage change that advanceStep applies on the next update. The one NodeState menu is laid out
 * again for every title card and dialog. selectMenuItem is an incremental loader whose total step
 * count comes from countMenuItems.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas
{
    /**
     * Evaluated once, when the class is first used, from Platform's sizes and not from
     * screenWidth/screenHeight. paint and showDialogWithIcon compare it with 200400 to draw a
     * wider frame or a taller dialog on larger screens.
     */
    public static int screenArea = Platform.getScreenWidth() * Platform.getScreenHeight();
    public static Font2 fontLarge;
    public static Font2 fontSmall;
    public static Font2 fontText;
    /**
     * Stage applied by advanceStep from nextStep. update and paint treat 2 as the options overlay
     * and any value below 2 as the running level. updateStage picks soft keys per value.
     */
    public int stage;
    public static int tickCount;
    public static int screenWidth;
    public static int screenHeight;
    public static GameCanvas instance;
    /**
     * Chooses which of the three unlock arrays and which progress table are used. Level intros are
     * only started in modes 0 and 1.
     */
    private static int mode;
    /**
     * While true, update only steps the dialog and returns early. paint draws the level only if
     * dirty is also set, then draws the dialog on top.
     */
    public static boolean dialogShown;
    /**
     * Per-mode unlock flags, indexed by slot 0–7: unlockedUnits for mode 0, unlockedUnitsAlt for
     * mode 1, unlockedUnitsExtra for mode 2. They are null until initProgress or readState
     * allocates them.
     */
    public static boolean unlockedUnits[];
    public static boolean unlockedUnitsAlt[];
    public static boolean unlockedUnitsExtra[];
    public static boolean dirty;
    /**
     * Last key reported with up == 3, or -1 for none. clearKeyState resets it, so each value is
     * seen for one update at most.
     */
    private static int lastKey = -1;
    /**
     * -1 means no pending stage. Any other value makes the next update call advanceStep and skip
     * that frame's work.
     */
    private static int nextStep;
    private static String messageLines[];
    /**
     * -1 means no banner is up. showMessage sets 2 and refuses new text until update or
     * clearMessage puts it back to -1.
     */
    private static int messageState;
    /**
     * Milliseconds the banner has been up, counted to 2500. paint only draws the text once it
     * passes 100, which is why a dismissed banner is pinned at 101.
     */
    private static int messageTimer;
    private static int messageHeight;
    private static int messageWidth;
    private static int messageX;
    private static int messageY;
    private int frameAccum;
    /**
     * Kind passed to showMessage. When the banner ends, kind 1 queues stage 2 for the next update,
     * kind 2 opens it at once, and kind 4 starts a 3000 ms reward timer. Kind 4 also picks the
     * banner's gradient.
     */
    private static int messageKind;
    /**
     * Shared layout object for every title card and dialog. Its three items (0 to 2) are refilled
     * by showTitleCard and showDialogWithIcon.
     */
    public static NodeState menu;
    private static ImageBundle leftSprite;
    private static ImageBundle rightSprite;
    /**
     * Top-left corner of the laid-out menu, written by showTitleCard and showDialogWithIcon. The
     * intro bar slides toward originY.
     */
    public static int originX;
    public static int originY;
    public static boolean messageDismissed;
    public static int subState;
    public static boolean bonusActive;
    public static boolean tutorialDone;
    public static boolean needsRedraw;
    /**
     * The two panels created by load step 0 after the icon loads. update and paint index them
     * without a null check, so loading must reach that step first.
     */
    public static LoadingPanel sprites[];
    private static boolean waitingReward;
    /**
     * Layout the menu currently holds: 0 is a title card and -1 is a text dialog. update and
     * updateStage treat 3 as a two-choice dialog whose answer goes to pendingChoice.
     */
    private static int messageType;
    /**
     * -1 means no answer. A two-choice dialog sets 0 or 1 on close, and some update paths set 0
     * directly.
     */
    public static int pendingChoice;
    /**
     * Text ids indexed by unlock slot 0–7, used by checkRewardUnlock.
     */
    private static final int messageKeys[] = {
        145, 153, 157, 161, 165, 149, 168, 171
    };
    /**
     * Levels that have an intro. The position of a level here becomes introIndex, a row in both
     * levelMessageIds and levelStates.
     */
    private static int stageIds[] = {
        0, 1, 2, 4, 5, 6, 9, 10, 14, 19, 
        20, 24, 29, 30, 34, 39
    };
    // bit flags of the currently held keys
    public static int keyState;
    /**
     * Text ids for each step of each intro. advanceLevel indexes this and levelStates with the
     * same stepIndex, so each row must be as long as the matching levelStates row.
     */
    private static final int levelMessageIds[][] = {
        {
            191, 207, 208, 211, 209
        }, {
            192, 210
        }, {
            193
        }, {
            194
        }, {
            195
        }, {
            196
        }, {
            197
        }, {
            198
        }, {
            199
        }, {
            200
        }, 
        {
            201
        }, {
            202
        }, {
            203
        }, {
            204
        }, {
            205
        }, {
            206
        }
    };
    /**
     * Starting introPhase for each intro step. 0 runs the full slide-in title card, and 7 shows
     * only the one-line text strip.
     */
    private static final int levelStates[][] = {
        {
            0, 7, 7, 7, 7
        }, {
            0, 7
        }, {
            0
        }, {
            0
        }, {
            0
        }, {
            0
        }, 
        {
            0
        }, {
            0
        }, {
            0
        }, {
            0
        }, {
            0
        }, {
            0
        }, 
        {
            0
        }, {
            0
        }, {
            0
        }, {
            0
        }
    };
    /**
     * True while an intro runs. update then drives introPhase, and handleKey drops all input
     * during phases 0 and 1.
     */
    public static boolean levelActive;
    public static boolean restartPending;
    public static int introPhase;
    /**
     * Current intro step. It is reset to -1 before an intro, because advanceLevel increments
     * before use and the first step must be 0.
     */
    public static int stepIndex = -1;
    /**
     * Row of the running intro in stageIds, or -1 when the current level has none. advanceLevel
     * needs a valid value.
     */
    public static int introIndex;
    public static boolean introRunning;
    // intro positions, fixed point with 15 fractional bits
    private int scrollOffsetX;
    private int barYFixed;
    private int barHeightFixed;
    private int spriteXFixed;
    /**
     * Texts for every step of the current intro. The phase-7 strip draws the entry at stepIndex.
     */
    private static String levelNames[];
    /**
     * Pixel width of the strip text, or -1 when there is none. paint skips the strip at -1.
     */
    private static int textWidth;
    /**
     * Strip x position in 15-bit fixed point.
     */
    private static int textPosX;
    /**
     * Milliseconds left before a too-wide strip starts scrolling.
     */
    private static int textDelay;
    public static ImageBundle bossImage;
    /**
     * Asset ids loaded by load steps into menuIconImages at the same index. checkRewardUnlock also
     * reads that array by unlock slot, so both need eight entries.
     */
    private static int[] menuIconIds = new int[] {
        131290, 131282, 131284, 131288, 131286, 131280, 131276, 131278
    };
    private static ImageBundle[] menuIconImages = new ImageBundle[menuIconIds.length];
    /**
     * Per particle group: a negative value counts up to 0 as a respawn delay, and 0 or more means
     * the group is live.
     */
    private int particleTimers[];
    /**
     * Five groups of ten particles, each an int[7] laid out as described at resetParticle.
     */
    private int particles[][][];
    private long effectEndTime;
    public static boolean effectActive = false;
    private static ImageBundle effectSprite;

    /**
     * Must run before the static helpers that use instance, fonts or menu. menu is configured for
     * three items, the indices 0 to 2 that the layout methods fill.
     */
    public GameCanvas(Font2 font, Font2 font1, Font2 font2)
    {
        GameCanvas.instance = this;
        fontLarge = font;
        fontSmall = font1;
        fontText = font2;
        SoundPlayer.init();
        screenWidth = Platform.getScreenWidth();
        screenHeight = Platform.getScreenHeight();
        PurchaseCheck.init();
        menu = new NodeState();
        menu.configure(1, 3, 3);
        menu.setPadding(5);
        menu.setFonts(fontText, fontText, fontText);
        dirty = true;
    }

    public static void setMode(int newMode) {
    	mode = newMode;
	}
    
    public static int getMode() {
		return mode;
	}

	/**
	 * Total number of selectMenuItem steps: the options loader's steps, the game state's steps, 39
	 * wave images, one per menu icon, and 8 steps of this class. With 3 and 4 loader steps that
	 * gives 3+4+39+8+8 = 62. Clearing playedStage makes getDefaultSelection return 5 until load
	 * step 0 records the level again.
	 */
	public static int countMenuItems()
    {
        LevelMap.playedStage = -1;
        dirty = true;
        return OptionsData.getLoadSteps()+
        	   GameState.getLoadSteps() + 
        	   39 + 
        	   menuIconIds.length +
        	   8;
    }

    /**
     * Returns 0 when the level last recorded by load step 0 is the current one, and 5 otherwise.
     */
    public static int getDefaultSelection()
    {
        dirty = true;
        if(LevelMap.playedStage == GameState.level)
            return 0;
        else
            return 5;
    }

    /**
     * Commands 0 to 3 repeat this class's load steps 1 to 4 one at a time. Command 0 also marks
     * the intro as seen. Command 4 scrolls to the start, resets hint and effects, and runs stage 0
     * immediately through advanceStep. Every command ends with GameState.refresh.
     */
    public final void runAction(int commandId)
    {
        if(commandId == 0)
        {
            pendingChoice = -1;
            Waves.reset();
            levelActive = false;
            restartPending = true;
            introRunning = false;
        } else
        if(commandId == 1)
        {
            LevelMap.load(GameState.level);
        } else
        if(commandId == 2)
            GameState.start();
        else
        if(commandId == 3)
        {
            clearMessage();
            Scene.reset();
        } else
        if(commandId == 4)
        {
            // Scrolls to the start row, counting 36 per row and pulling back 72. With rowCount 20
            // and startRow 5 that is 15*36-72 = 468. The view offset of 72 applies only when play
            // starts at row 0.
            PurchaseCheck.scrollTo((LevelMap.rowCount - LevelMap.startRow) * 36 - 72);
            if(LevelMap.startRow == 0)
                Scene.setView(0, PurchaseCheck.scrollY, 0, 72);
            else
                Scene.setView(0, PurchaseCheck.scrollY, 0, 0);
            needsRedraw = true;
            GameState.showHint = true;
            effectActive = false;
            nextStep = 0;
            // State 1 is set before advanceStep, which may then start the level's intro and lock
            // the controls.
            GameState.setState(1);
            advanceStep();
            Platform.clearSoftKeys();
            OptionsData.screen = -1;
        }
        GameState.refresh();
    }

    /**
     * Maps one flat load index onto successive ranges. Each range subtracts its length before the
     * next test, so with 3 options steps and 4 game steps, index 3+4+39+2 = 48 loads menu icon 2.
     */
    public final void selectMenuItem(int i)
    {
        // Index 0 records the played level and marks the intro seen, then falls through to options
        // step 0 as well.
        if(i == 0)
        {
            LevelMap.playedStage = GameState.level;
            levelActive = false;
            restartPending = true;
            introRunning = false;
        }
        int j = OptionsData.getLoadSteps();
        if(i < j)
        {
            OptionsData.loadStep(i);
            return;
        }
        i -= j;
        int k = GameState.getLoadSteps();
        if(i < k)
        {
            GameState.loadStep(i);
            return;
        }
        i -= k;
        if(i < 39)
        {
            Waves.loadImage(i);
            return;
        }
        i -= 39;
        int iconCount = menuIconIds.length;
        if(i < iconCount)
        {
            menuIconImages[i] = new ImageBundle(AssetLoader.load(menuIconIds[i], false), false);
            return;
        }
        i -= iconCount;
        // This class's own steps, after the icons: 0 builds the panels, 1 resets waves, 2 loads
        // the map, 3 starts the level, 4 clears the banner, 5 scrolls to the start, 6 does
        // nothing, 7 loads the effect sprite and resets the scene.
        if(i == 0)
        {
            sprites = new LoadingPanel[2];
            sprites[0] = new LoadingPanel(1);
            sprites[1] = new LoadingPanel(0);
            return;
        }
        
        if(i==1){
        	pendingChoice = -1;
            Waves.reset();
            
        }else if(i==2){
            LevelMap.load(GameState.level);
		
        }else if(i==3){
        	
        	GameState.start();
            
        }else if(i==4) {
        	clearMessage();
        }else if(i==5) {
        	PurchaseCheck.scrollTo((LevelMap.rowCount - LevelMap.startRow)*36-72);
            if(LevelMap.startRow==0)
            	Scene.setView(0, PurchaseCheck.scrollY, 0, 72);
            else
            	Scene.setView(0, PurchaseCheck.scrollY, 0, 0);
        }else if(i==7) {
			// The effect sprite is kept across loads until releaseResources nulls it.
			if (effectSprite == null)
			  {
			    effectSprite = new ImageBundle(AssetLoader.load(131141, false), false);
			  }
            effectActive = false;
            nextStep = 0;
            stage = 0;
            Scene.reset();
        }
    }

    /**
     * Frees level assets. Nulling effectSprite makes the next load step 7 load it again.
     */
    public static void releaseResources()
    {
        LevelMap.unload();
        GameState.release();
        Waves.release();
        Waves.clear();
        OptionsData.release();
        if(effectSprite != null)
        {
            effectSprite.release();
            effectSprite = null;
        }
        UnitPool.clear();
        LevelMap.reset();
    }

    /**
     * Applies nextStep. Step 0 decides whether the current level's intro starts, and step 2 opens
     * the options overlay. It then commits stage, clears nextStep and input, and rebuilds the soft
     * keys. Any other value only changes the stage.
     */
    private void advanceStep()
    {
        
    	switch(nextStep)
        {
        default:
            break;

        case 0: // '\0'
            levelActive = false;
            introIndex = -1;
            boolean hasIntro = false;
            // Intros play only in modes 0 and 1. In mode 2, introIndex stays -1.
            if(mode == 0 || mode == 1)
            {
                for(int i = 0; i < stageIds.length; i++)
                {
                    // restartPending makes the intro skip. It is set when the intro finishes
                    // (advanceLevel), by command 0 and by load step 0. GameState.start (a level's
                    // start or restart) clears it, so the intro plays once per start.
                    if(stageIds[i] != GameState.level || restartPending)
                        continue;
                    introIndex = i;
                    hasIntro = true;
                    // stepIndex still holds the last intro's final value here, so controls are
                    // only disabled while it is below 2.
                    if(stepIndex < 2)
                        Controls.enabled = false;
                    GameState.refresh();
                    break;
                }

            }
            // Without an intro, the break still reaches the stage commit below.
            if(!hasIntro)
                break;
            stepIndex = -1;
            // advanceLevel nulls leftSprite when an intro ends, so testing it alone reloads both
            // side images.
            if(leftSprite == null)
            {
                leftSprite = new ImageBundle(AssetLoader.load(262147, true), false);
                rightSprite = new ImageBundle(AssetLoader.load(196632, true), false);
            }
            int nameCount = levelMessageIds[introIndex].length;
            // Only intro 0 loads bossImage. advanceLevel releases it when the intro finishes.
            if(introIndex == 0 && bossImage == null)
                bossImage = new ImageBundle(AssetLoader.load(196610, true), true);
            levelNames = new String[nameCount];
            for(int k = 0; k < nameCount; k++)
                levelNames[k] = Platform.getText(levelMessageIds[introIndex][k]);

            // Moves stepIndex from -1 to 0, sets introPhase from levelStates and lays out the
            // first title card. originY and menu height are then known for the start positions
            // below.
            advanceLevel(true);
            // Starts the panel one screen width off the left: with width 240, -240 << 15 =
            // -7864320. Unary minus binds before the shift.
            scrollOffsetX = -screenWidth << 15;
            // Addition binds tighter than <<, so this is (originY + height/2) << 15: a zero-height
            // bar at the card's vertical centre.
            barYFixed = originY + menu.getHeight() / 2 << 15;
            barHeightFixed = 0;
            spriteXFixed = scrollOffsetX;
            Controls.enabled = false;
            levelActive = introRunning = true;
            break;

        case 2: // '\002'
            OptionsData.open();
            Platform.resetInput();
            if(OptionsData.screen == 0){
                Platform.playSound(131075, 1);
                break;
            }
            if(OptionsData.screen == 1)
                Platform.playSound(131076, 1);
            break;
        }
        stage = nextStep;
        nextStep = -1;
        clearKeyState();
        updateStage();
    }

    /**
     * Runs one frame and returns 0, except that a non-zero options result is passed back and
     * lastKey 9 returns 1. A pending nextStep takes the whole call.
     */
    public final int update(int delay)
    {
        if(nextStep != -1 )
        {
            advanceStep();
            return 0;
        }
        
        if(needsRedraw)
        {
            updateStage();
            needsRedraw = false;
        }
        // Short calls add up until 16 ms have passed; for example delays of 10 and 10 run one
        // frame of 20. Frames are capped at 333 ms, so a stall cannot jump the intro or particles
        // far ahead.
        frameAccum += delay;
        
        if(frameAccum < 16) {
        	return 0;
        }  
        
        int realDelay;
        if((realDelay = frameAccum) > 333)
            realDelay = 333;
        frameAccum = 0;
        SoundPlayer.update(realDelay);
        
        // The options overlay gets the frame first. A non-zero result leaves at once, skipping the
        // level update.
        if(stage == 2)
        {
            int m;
            if((m = OptionsData.update(realDelay)) != 0)
            {
                return m;
            }
            clearKeyState();
        }
        // Modal dialog: only the dialog and menu advance. The confirm bit (0x10) or any pending
        // lastKey closes it, but the first key during a reward wait only ends the wait and keeps
        // the dialog open.
        if(dialogShown)
        {
        	GameState.updateDialog(realDelay);
        	if(GameState.rewardTimer <= 0) {
        		GameState.showHint = false;
        	}
        	menu.update(realDelay);
        	boolean hasDialogInput = (keyState & 0x10) != 0 || lastKey > -1;
        	if (hasDialogInput) {
        		if (waitingReward && GameState.rewardTimer > 0) {
        			waitingReward = false;
	               clearKeyState();
	               GameState.rewardTimer = 0;
	               needsRedraw = true; 
	               return 0;
	             }
    			// In a two-choice dialog, lastKey 2 or confirm gives 0 and lastKey 7 gives 1. Any
    			// other key closes the dialog without changing pendingChoice.
    			if (messageType == 3) {
                    if (lastKey == 2 || (keyState & 0x10) != 0)
                        pendingChoice = 0;
                    else
                    if (lastKey == 7)
                        pendingChoice = 1;
                }
        		dialogShown = false;
        		needsRedraw = true;
        		
        		if(subState == 1)
        			subState = 2;
        		// Level 4 brings back the hint and its soft keys each time a dialog closes.
        		if(GameState.level == 4)
                {
                	GameState.showHint = true;
        			GameState.setSoftKeys();
                }
                clearKeyState();
        	}
            return 0;
        }
        if(lastKey == 9)
        {
            clearKeyState();
            return 1;
        }
        if(levelActive)
        {
            int deltaTime = realDelay;
            // Undoes the lock advanceLevel applies in state 4, but only for the first step of
            // intro 0.
            if(introIndex == 0 && stepIndex == 0 && GameState.state == 4){
            	GameState.lockInput = false;
            	GameState.lockScroll = false;
            }
            if(stepIndex < 2)
                Controls.enabled = false;
            
            // Intro state machine: 0 slides the panel in, 1 grows the bar, 2 slides the sprite in,
            // 3 waits for a key, 4 to 6 reverse the slides, and 7 shows the text strip. 24576 per
            // ms in 15-bit fixed point is 0.75 px/ms, so a 20 ms frame moves 491520, or 15 px.
            switch(introPhase)
            {
	            case 0: // '\0'
			            scrollOffsetX += deltaTime * 24576;
			            if(scrollOffsetX > 0)
			            {
			                scrollOffsetX = 0;
			                introPhase++;
			            }
			            break;
	
	            case 1: // '\001'
			            // The top moves at half the growth rate, so the bar grows about its
			            // centre.
			            barYFixed -= deltaTime * 24576 / 2;
			            barHeightFixed += deltaTime * 24576;
			
			            int originYFixed = originY << 15;
			            if(barYFixed < originYFixed)
			            {
			                // Clamps at the card's top and sets the exact laid-out height.
			                barYFixed = originYFixed;
			                barHeightFixed = menu.getHeight() << 15;
			                introPhase++;
			            }
			            break;
	
	            case 2: // '\002'
			            spriteXFixed += deltaTime * 24576;
			            if(spriteXFixed > 0)
			            {
			                spriteXFixed = 0;
			                introPhase++;
			                // Entering phase 3 rebuilds the soft keys for the waiting title card.
			                updateStage();
			            }
			            break;
	
	            case 3: // '\003'
	            	menu.update(deltaTime);
			            // Confirm, or command 15, the soft key updateStage assigns to a plain
			            // title card, closes the card.
			            if((keyState & 0x10) != 0 || lastKey == 15)
			            {
			                introPhase++;
			                // Levels 2 and 4 go straight to state 4, and the others go to
			                // GameState.nextState.
			                if(GameState.level == 2 || GameState.level == 4){
			                	
			                	GameState.setState(4);
			                }
			                else{
			                	
			                	GameState.setState(GameState.nextState);
			                }
			                
			                clearKeyState();
			                updateStage();
			                if(subState == 1)
			                    subState = 2;
			            }
			            break;
	
	            case 4: // '\004'
			            spriteXFixed -= deltaTime * 24576;
			            if(spriteXFixed < -screenWidth << 15)
			                introPhase++;
			            break;
	
	            case 5: // '\005'
			            barYFixed += deltaTime * 24576 / 2;
			            barHeightFixed -= deltaTime * 24576;
			            if(barHeightFixed <= 0)
			            {
			                barHeightFixed = 0;
			                // Resets the bar to the centre for the next title-card step.
			                barYFixed = originY + menu.getHeight() / 2 << 15;
			                introPhase++;
			            }
			            break;
	
	            case 6: // '\006'
			            scrollOffsetX -= deltaTime * 24576;
			            if(scrollOffsetX < -screenWidth << 15)
			            {
			                introPhase++;
			                updateStage();
			                // While stepIndex is in range, advanceLevel(true) moves to the next
			                // step. When that increment passes the last entry, advanceLevel ends
			                // the intro and frees its images. An unlock check follows each step
			                // change.
			                if(stepIndex < levelStates[introIndex].length)
			                    advanceLevel(true);
			                else
			                    advanceLevel(false);
			                checkRewardUnlock();
			            }
			            break;
	
	            case 7: // '\007'
			            // text wider than the screen scrolls after a short pause
			            if(textWidth > Platform.getScreenWidth()){
				            if(textDelay > 0)
				            {
				                textDelay -= deltaTime;
				            } else
			                {
				                // Scrolls left by 1638400/1000 fixed units per ms: 20 ms gives
				                // 32768, or 1 px. Once the text's right edge passes 0, it
				                // re-enters from the right edge. At the 333 ms cap the product
				                // stays below 2^31.
				                textPosX -= deltaTime * 1638400 / 1000;
				                if((textPosX >> 15) + textWidth <= 0)
				                    textPosX = screenWidth << 15;
			                }
			            	}
			            break;
            }
        }
        // Stages 0 and 1 run the level simulation and the win/loss checks.
        if(stage < 2)
        {
        	PurchaseCheck.update(realDelay);
            GameState.update(realDelay);

            // This condition is tested every frame it holds. Without the purchase and with the
            // trial flag set, it requests purchase 2. Otherwise it sets pendingChoice 0 and clears
            // GameState.pendingCount.
            if(Waves.current == null && Billing.channel == 48 && GameState.level >= 4) {
        		System.out.println("DColor.JDHZ ==="+HauntedGameCanvas.purchase2+"  DColor.isTryJDHZ ==="+Billing.bombingTrial);
    			if(!HauntedGameCanvas.purchase2 && Billing.bombingTrial){
		    		Billing.bombingRequested = true;
		    		Billing.payState = 1;
					Billing.purchase(2);
    			}else{
                    pendingChoice = 0;
                    GameState.pendingCount = 0;
    			}
            }
            // Results are only checked with no banner and no options screen. Setting
            // OptionsData.screen below keeps a result from being reported twice.
            if(messageState == -1 && OptionsData.screen == -1)
            {
                if (PurchaseCheck.isLevelLost())
                {
                    // Loss: kind 2 opens the options overlay as soon as the banner expires. Screen
                    // 1 makes advanceStep play the loss sound.
                    showMessage(Platform.getText(75), 2);
                    OptionsData.screen = 1;
                    PurchaseCheck.resultPending = false;
                    GameState.lockInput = false;
                    GameState.lockScroll = false;
                } else if (PurchaseCheck.isLevelWon())
                {
                	// The first win on level 39 shows text 242 once. The flag in GameCanvas2
                	// blocks repeats.
                	if(GameState.level==39&&!GameCanvas2.finalNoticeShown) {
                		showMessage(Platform.getText(242), 1);
                		GameCanvas2.finalNoticeShown=true;
                	}else {
                		showMessage(Platform.getText(74), 1);
                	}
                	if(PurchaseCheck.shouldCelebrate()){
                		initParticles(3000);
                	}
                    // Result 1 is kept only when the stage just played equals the selected group's
                    // progress plus index*10. With selectedIndex 2 and progress 3 that is 23:
                    // playing 23 gives 1, and replaying 21 gives 0.
                    OptionsData.result = 1;
                    if(mode==0){
                    	if(LevelMap.playedStage != GameCanvas2.mode0Progress[GameCanvas2.selectedIndex]+GameCanvas2.selectedIndex*10){
                    		OptionsData.result = 0;
            			}
            		}else if(mode==1){
            			if(LevelMap.playedStage != GameCanvas2.mode1Progress[GameCanvas2.selectedIndex]+GameCanvas2.selectedIndex*10){
                    		OptionsData.result = 0;
            			}
            		}
            		else if(mode==2){
            			if(LevelMap.playedStage != GameCanvas2.mode2Progress[GameCanvas2.selectedIndex]+GameCanvas2.selectedIndex*10){
                    		OptionsData.result = 0;
            			}
            		}
                    PurchaseCheck.resultPending = false;
                    GameState.lockInput = false;
                    GameState.lockScroll = false;
                    OptionsData.screen = 0;
                }
                
                if(OptionsData.screen != -1 ){
                    needsRedraw = true;
                } 
            }
            
            // A banner lasts 2500 ms. While messageDismissed is set, the timer is held at 101, so
            // the text stays drawn and the banner never expires.
            if(messageState > -1)
            {
                if(messageState == 2)
                {
                	if(!messageDismissed){
                		if((messageTimer += realDelay) >= 2500) {
                            messageTimer = 0;
                            messageState = -1;
                        }
                	}else {
                		messageTimer=101;
                	}
                }
                // These checks see messageState -1 only on the frame the banner expires, so each
                // runs once per banner.
                if(messageKind == 4 && messageState == -1)
                	GameState.rewardTimer = 3000;
                if(messageState == -1)
                {
                    if(messageKind == 1)
                    {
                        nextStep = 2;
                    } else
                    if(messageKind == 2)
                    {
                        nextStep = 2;
                        advanceStep();
                    }
                }
            }
        }
        if(effectActive)
            updateParticles(realDelay);
        // Exactly two panels are updated. Units are updated up to UnitPool.count in Scene.units.
        for(int i = 0; i < 2; i++)
            sprites[i].update(realDelay);

        for(int j = 0; j < UnitPool.count; j++){
            Scene.units[j].update(realDelay);
        }
        // Input is consumed once per frame, whether or not anything used it.
        clearKeyState();
        
        return 0;
    }

    /**
     * Clears to white, then draws the level, overlays, intro and dialog in that order, later
     * layers on top. Any exception skips the rest of the frame.
     */
    public final void paint(Graphics g)
    {
        try
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if(!dialogShown || dirty)
            {
                PurchaseCheck.paint(g);
                if(effectActive && stage == 0)
                    paintParticles(g);
                for(int i = 0; i < sprites.length; i++)
                    sprites[i].paint(g);
                GameState.paint(g);
                // The banner is hidden in stage 1, and its text waits until the timer passes 100
                // ms.
                if(messageState == 2 && stage != 1)
                {
                    if(messageKind == 4)
                        NodeState.fillGradient(g, messageX, messageY, messageWidth, messageHeight, 624564, 215907, 1);
                    else
                        NodeState.fillGradient(g, messageX, messageY, messageWidth, messageHeight, 210251, 428976, 1);
                    if(screenArea >= 200400)
                        SoundPlayer.drawFrame(g, messageX - 4, messageY, messageWidth + 4, messageHeight);
                    else
                        SoundPlayer.drawFrame(g, messageX, messageY, messageWidth, messageHeight);
                    if(messageState == 2 && messageTimer > 100)
                    {
                        int v = messageY + 4;
                        for(int i = 0; i < messageLines.length; i++)
                        {
                            // Each wrapped line is centred on its own width.
                            int textX = (screenWidth - fontText.stringWidth(messageLines[i])) / 2;
                            fontText.drawString(g, messageLines[i], textX, v, 20);
                            v += fontText.getHeight();
                        }
                    }
                }
            }
            if(stage == 2)
            {
                // The options overlay dims everything under it with half-alpha black before
                // drawing.
                SoundPlayer.fillAlpha(g, 0x80000000, 0, 0, screenWidth, screenHeight);
                if(effectActive)
                    paintParticles(g);
                OptionsData.paint(g);
            }
            if(levelActive)
            {
                if(introPhase == 7 && textWidth > -1)
                {
                    int lineHeight = fontText.getHeight();
                    // Subtraction binds before >>, so the strip is centred in the height above the
                    // panel. If it would reach within 18 px of the cursor, it is raised so its
                    // bottom sits 5 px above that limit. With textY 100, height 20 and limit 110,
                    // textY becomes 100-(120-110+5) = 85.
                    int textY = Platform.getScreenHeight() - GameState.panelHeight - lineHeight >> 1;
                    int limitY = PurchaseCheck.getScreenY(GameState.cursorY) - 18;
                    if(textY + lineHeight >= limitY)
                        textY -= textY + lineHeight - limitY + 5;
                    SoundPlayer.drawFrame(g, -20, textY, screenWidth + 40, lineHeight);
                    NodeState.fillGradient(g, 0, textY, screenWidth, lineHeight, 624564, 215907, 1);
                    g.setColor(0xffffff);
                    fontText.drawString(g, levelNames[stepIndex], textPosX >> 15, textY, 20);
                } else
                {
                    int spriteX = spriteXFixed >> 15;
                    int barHeight = barHeightFixed >> 15;
                    int barY = barYFixed >> 15;
                    int frameX = scrollOffsetX >> 15;
                    leftSprite.draw(g, spriteX, originY);
                    if(barHeight > 1)
                        NodeState.fillGradient(g, 0, barY, screenWidth, barHeight, 624564, 215907, 1);
                    SoundPlayer.drawFrame(g, frameX - 20, barY, screenWidth + 40, barHeight);
                    // The menu text and right sprite appear only while the card waits in phase 3.
                    // Errors there are ignored so the panels still draw.
                    if(introPhase == 3)
                    {
                        try
                        {
                            menu.paint(g, originX, originY);
                            if(messageType == 0)
                                rightSprite.draw(g, leftSprite.getWidth() - leftSprite.getWidth() / 3, barY);
                            else
                                rightSprite.draw(g, screenWidth, barY);
                        }
                        catch(Exception e) { }
                    }
                }
            }
            // The dialog is drawn last. The reward icon shows frame 0 while the hint is on and
            // frame 1 otherwise, anchored at the bottom-left.
            if(dialogShown)
            {
                paintHud(g);
                if(GameState.showRewardIcon)
                {
                    if(GameState.showHint)
                        GameState.rewardIcon.setFrame(0);
                    else
                        GameState.rewardIcon.setFrame(1);
                    GameState.rewardIcon.draw(g, 2, screenHeight - 2);
                }
            }
        }
        catch(Exception e) { }
    }

    /**
     * Uses the slot DifficultyTable gives for the current level (-1 means none) and the current
     * mode's flag array. Slot 6 gets a title card with a 3000 ms reward wait. The others get a
     * dialog with that slot's icon, so icon loading must be complete. A mode outside 0 to 2 does
     * nothing.
     */
    public static void checkRewardUnlock()
    {
        byte slot = DifficultyTable.unlockSlots[GameState.level];
        // Each slot is shown once per mode, because its unlocked flag is set here. initProgress
        // marks slot 3 unlocked, so slot 3 is never shown.
        if(mode == 0 )
        {
            if(slot > -1 && !unlockedUnits[slot])
            {
                if(slot == 6){
                	if(leftSprite == null)
                    {
                        leftSprite = new ImageBundle(AssetLoader.load( 262147, true), false);
                        rightSprite = new ImageBundle(AssetLoader.load(196632, true), false);
                    }
                    showTitleCard(Platform.getText(messageKeys[slot]), 0);
                    GameState.rewardTimer = 3000;
                    dialogShown = true;
                    waitingReward = true;
                }else{
                	showDialogWithIcon(Platform.getText(62), Platform.getText(messageKeys[slot]), menuIconImages[slot]);
                }
                unlockedUnits[slot] = true;
            }
        }
        else if(mode == 1)
        {
            if(slot > -1 && !unlockedUnitsAlt[slot])
            {
                if(slot == 6){
                	if(leftSprite == null)
                    {
                        leftSprite = new ImageBundle(AssetLoader.load(262147, true), false);
                        rightSprite = new ImageBundle(AssetLoader.load(196632, true), false);
                    }
                    showTitleCard(Platform.getText(messageKeys[slot]), 0);
                    GameState.rewardTimer = 3000;
                    dialogShown = true;
                    waitingReward = true;
                }else{
               		showDialogWithIcon(Platform.getText(62), Platform.getText(messageKeys[slot]), menuIconImages[slot]);
                }
                unlockedUnitsAlt[slot] = true;
            }
        }else 
        {
        	if(mode == 2)
        		if(slot > -1 && !unlockedUnitsExtra[slot])
        		{
        			if(slot == 6){
                    	if(leftSprite == null)
                        {
                            leftSprite = new ImageBundle(AssetLoader.load(262147, true), false);
                            rightSprite = new ImageBundle(AssetLoader.load(196632, true), false);
                        }
                        showTitleCard(Platform.getText(messageKeys[slot]), 0);
                        GameState.rewardTimer = 3000;
                        dialogShown = true;
                        waitingReward = true;
                    }else{
                   		showDialogWithIcon(Platform.getText(62), Platform.getText(messageKeys[slot]), menuIconImages[slot]);
                    }
        			
        			unlockedUnitsExtra[slot] = true;
        		}
        		
        }
    }

    /**
     * Lays out a title card with s as the only item. Width is 90% of the screen. Height is at
     * least a quarter of the screen, or two border heights plus two text lines if that is more.
     * The card is centred with the side sprite's height added, then raised to clear the soft keys.
     * On a 320-high screen with l 80 and a 60-high sprite, originY = (320-80+60) >> 1 = 150.
     * dialogShown is not set here.
     */
    private static void showTitleCard(String s, int i)
    {
        menu.setTitle(null, null, 3);
        menu.setItem(0, 1, s, null, 0);
        menu.setItem(1, 1, null, null, 0);
        menu.setItem(2, 1, null, null, 0);
        leftSprite.setOffset(0, 0, false);
        rightSprite.setOffset(0, 0, false);
        int j = screenWidth * 9 / 10;
        menu.setMaxSize(j, screenHeight);
        int k = screenHeight;
        k /= 4;
        k = Math.max(k, (NodeState.border.getHeight()<<1) + (fontText.getHeight()<<1));
        int l = menu.layout(j, k);
        originX = (screenWidth - j) / 2;
        originY = screenHeight - l;
        originY += leftSprite.getHeight();
        originY >>= 1;
        if(originY + l > screenHeight - Platform.getSoftKeyHeight())
            originY -= (originY + l) - (screenHeight - Platform.getSoftKeyHeight());
        // Shrinks the menu's maximum to the laid-out height, so later painting uses that size.
        menu.setMaxSize(j, l);
        GameMidlet.instance.resetTiming();
        needsRedraw = true;
        messageType = 0;
        clearKeyState();
    }

    public static void showMessage(String title, String text)
    {
        showDialogWithIcon(title, text, null);
    }

    /**
     * Builds a text dialog titled strTitle. With an icon, item 0 holds a single space and item 1
     * the icon; item 2 holds the text. The height limit is the screen minus two bars, and centring
     * leaves one bar below. Setting dialogShown and messageType -1 means update closes it on the
     * next key.
     */
    private static void showDialogWithIcon(String strTitle, String text, ImageBundle imageIcon)
    {
        menu.setTitle(strTitle, null, 3);
        if(imageIcon != null)
            menu.setItem(0, 1, " ", null, 0);
        else
            menu.setItem(0, 1, null, null, 0);
        menu.setItem(1, 1, null, imageIcon, 0);
        menu.setItem(2, 1, text, null, 0);
        
        int j = screenWidth * 9 / 10;
        int k = screenHeight - (SoundPlayer.getBarHeight()<<1);
        menu.setMaxSize(j, k);
        int l = menu.layout(j, k);
        originX = (screenWidth - j) / 2;
        originY = (screenHeight - SoundPlayer.getBarHeight() - l) / 2;
        // Larger screens get 40 extra pixels of bounds height below the laid-out text.
        if(screenArea >= 200400)
        	menu.setBounds(originX, originY, j, (l+40));
        else menu.setBounds(originX, originY, j, l);
        GameMidlet.instance.resetTiming();
        needsRedraw = true;
        dialogShown = true;
        messageType = -1;
    }

    /**
     * up 0 sets and up 1 clears a bit in keyState, and up 3 stores lastKey. Billing dialogs 1 to 4
     * handle actions 50 and 56 as selection moves and 53, or action 0 with up 3, as confirm. They
     * then redraw the dialog with the selection in asterisks.
     */
    public final void handleKey(int key, int up)
    {
        // no input while the intro panels slide in
        if(levelActive && (introPhase == 0 || introPhase == 1))
            return;
        if(stage == 2)
        {
            OptionsData.keyEvent(key, up);
            return;
        }
        
        if(dialogShown || levelActive && introPhase == 3)
        {
        	if(Billing.dialogType == 1){
        		int gameAction = Platform.translateKey(key);
        		System.out.println("gameAction = "+gameAction);
        		if(gameAction == 50 && up == 0){
            		
            		// With two entries, both move actions toggle between 0 and 1.
            		Billing.selection = (Billing.selection==0)? 1:0;
            	}else if(gameAction == 56 && up == 0){
            		
            		Billing.selection = (Billing.selection==0)? 1:0;
            	}else if(((gameAction == 53 && up == 0) ||
            			gameAction == 0 && up == 3)
            			&& Billing.selection == 0){
            		
            		// Confirming entry 0 requests purchase 8. If the purchase flag is already set,
            		// the listener gets 2. The dialog closes and the key stays out of keyState.
            		Billing.quickRestoreRequested = true;
            		Billing.payState = 1;
					Billing.purchase(8);
					if(HauntedGameCanvas.purchase8){
						Billing.listener.handle(2);
					}
					Billing.close();
					return;
            	}
            	switch (Billing.selection) {
				case 0:
					
					// The "\\n" in these literals is a backslash and an n, passed unchanged to the
					// dialog layout.
					showDialogWithIcon(
							Platform.getText(82), 
							Platform.getText(64)+"\\n*秒速复原*\\n返回游戏", null);

					break;
				case 1:
					
					showDialogWithIcon(
							Platform.getText(82), 
							Platform.getText(64)+"\\n秒速复原\\n*返回游戏*", null);

					break;
				default:
					break;
				}
            	
        	}else if(Billing.dialogType == 2){
        		int gameAction = Platform.translateKey(key);
        		if (gameAction == 50 && up == 0) {

					Billing.selection=Billing.selection==0?1:(Billing.selection-1);

				}else if (gameAction == 56 && up == 0) {

					Billing.selection=Billing.selection==1?0:(Billing.selection+1);

				} else if (((gameAction == 53 && up == 0) || 
						gameAction == 0 && up == 3) && Billing.selection == 0) {
						
					// The coin purchase returns without closing the dialog, unlike the other
					// confirmations.
					Billing.coinsRequested = true;
					Billing.purchase(5);
					Billing.payState=1;
					return;
				} 
            	switch (Billing.selection) {
				case 0:
					showDialogWithIcon(
							Platform.getText(82), 
							Platform.getText(63)+"\\n*9999金币*\\n返回游戏", null);
					break;
				case 1:
					showDialogWithIcon(
							Platform.getText(82), 
							Platform.getText(63)+"\\n9999金币\\n*返回游戏*", null);
					break;
				default:
					break;
				}
            	
        	} else if(Billing.dialogType == 3){
        		int gameAction = Platform.translateKey(key);
        		if ((gameAction == 53 && up == 0) || 
        				gameAction == 0 && key==1 && up == 3){
        			
        			Billing.bombingRequested = true;
        			Billing.payState = 1;
					Billing.purchase(2);
					if(HauntedGameCanvas.purchase2){
						Billing.listener.handle(2);
					}
					Billing.close();
					return;
				}
        	} else if(Billing.dialogType == 4){
        		int gameAction = Platform.translateKey(key);
        		if (gameAction == 50 && up == 0) {

					// Three entries wrap: 0 moving back becomes 2, and 2 moving forward becomes 0.
					Billing.selection= Billing.selection==0?2:(Billing.selection-1);

				} else if (gameAction == 56 && up == 0) {

					Billing.selection=Billing.selection==2?0:(Billing.selection+1);

				} else if ((gameAction == 53 && up == 0) ||
						gameAction == 0 && key==1 && up == 3) {
					switch (Billing.selection) {
					case 0:
						Billing.bombingRequested = true;
            			Billing.payState = 1;
    					Billing.purchase(2);
    					if(HauntedGameCanvas.purchase2){
    						Billing.listener.handle(2);
    					}
    					Billing.close();
						break;
					case 1:
						Billing.doubleMoneyRequested = true;
            			Billing.payState = 1;
    					Billing.purchase(3);
    					if(HauntedGameCanvas.purchase3){
    						Billing.listener.handle(2);
    					}
    					Billing.close();
						break;
					case 2:
						Billing.quickRestoreRequested = true;
	            		Billing.payState = 1;
						Billing.purchase(8);
						if(HauntedGameCanvas.purchase8){
							Billing.listener.handle(2);
						}
						Billing.close();
						break;
					default:
						break;
					}

					return;
				}
            	switch (Billing.selection) {
				case 0:
					showDialogWithIcon(
							"军火库", 
							"*1.绝地轰炸*\\n2.双倍赚钱\\n3.秒速复原\\n开启“绝地轰炸”，全屏杀敌", null);
					break;
				case 1:
					showDialogWithIcon(
							"军火库", 
							"1.绝地轰炸\\n*2.双倍赚钱*\\n3.秒速复原\\n获得银行赚钱速度翻倍", null);
					break;
				case 2:
					showDialogWithIcon(
							"军火库", 
							"1.绝地轰炸\\n2.双倍赚钱\\n*3.秒速复原*\\n获得瞬间恢复冷却时间", null);
					break;
				default:
					break;
				}
        	}
        	
            // After any billing handling, the dialog or title card also gets the raw key.
            menu.onPointer(key, up);
        }
        // Level input goes to GameState only with no dialog, in stage 0, and with no intro running
        // or the intro at its text strip.
        if(!dialogShown && stage == 0 && (!levelActive || levelActive && introPhase == 7))
            GameState.keyEvent(key, up);
        if(up == 0 || up == 1)
        {
            // map the key to a bit in keyState
            int gameAction = Platform.translateKey(key);
            int keyRecord = 0;
            switch(gameAction)
            {
            case 52: // '4'
                keyRecord = 1;
                break;
            case 54: // '6'
                keyRecord = 2;
                break;
            case 50: // '2'
                keyRecord = 4;
                break;
            case 56: // '8'
                keyRecord = 8;
                break;
            case 53: // '5'
                keyRecord = 16;
                break;
            case 42: // '*'
                keyRecord = 64;
                break;
            case 48: // '0'
                keyRecord = 128;
                break;
            }
            // A release clears the bit. Keys outside the listed actions map to 0 and leave
            // keyState unchanged.
            if(up != 0)
                keyState &= ~keyRecord;
            else
                keyState |= keyRecord;
        } else
        if(up == 3)
            lastKey = key;
    }

    public final void pause()
    {
        // update does not read this flag; it only requests the pause from GameCanvas2.
        GameCanvas2.pauseRequested = true;
    }

    /** Leaving the level for the menus: the next entry builds it afresh. */
    public final void quit()
    {
        LevelMap.playedStage = -1;
    }

    /** A shop upgrade changes the unit levels the level reads. */
    public final void applyPurchase()
    {
        GameState.refresh();
    }

    /** The cheat opens every unit type in all modes. */
    public final void onCheatActivated()
    {
        for(int i = 0; i < 8; i++)
            unlockedUnits[i] = unlockedUnitsAlt[i] = unlockedUnitsExtra[i] = true;
        GameState.refresh();
    }

    public static void resetAndRefresh()
    {
        clearKeyState();
        needsRedraw = true;
        GameMidlet.instance.resetTiming();
    }

    /**
     * Rewinds waves, map and game state, scrolls to the start, and clears every intro and effect
     * flag. Clearing restartPending lets advanceStep replay the level's intro, and advanceStep
     * runs immediately, after state 1 is set.
     */
    public final void restartLevel()
    {
    	Waves.restart();
    	LevelMap.restart();
        GameState.restart();
        
        Controls.reset();
        PurchaseCheck.reset();
        // This start scroll adds 72 plus half the screen instead of subtracting 72: rows 20, start
        // 5 and height 320 give 540+72+160 = 772.
        PurchaseCheck.scrollTo((LevelMap.rowCount - LevelMap.startRow) * 36 + 72 + screenHeight / 2);
        if(LevelMap.startRow == 0)
        	Scene.setView(0, PurchaseCheck.scrollY, 0, 72);
        else
        	Scene.setView(0, PurchaseCheck.scrollY, 0, 0);

        levelActive = false;
        restartPending = false;
        introRunning = false;
        effectActive = false;
        GameState.showHint = true;
        clearMessage();
        OptionsData.screen = -1;
        nextStep = 0;
        GameState.setState(1);
        advanceStep();
        Platform.clearSoftKeys();
        GameState.refresh();
        Scene.reset();
        Effects.reset();
    }

    public final void startGame()
    {
        // Only queues stage 0, which the next update applies through advanceStep.
        nextStep = 0;
    }

    public static void clearKeyState()
    {
        lastKey = -1;
        keyState = 0;
    }

    /**
     * Rebuilds soft keys for the current stage and hides the reward icon until a case turns it
     * back on. In stage 0 during a dialog or an intro before phase 7, messageType picks the keys.
     */
    private void updateStage()
    {
        Platform.clearSoftKeys();
        GameState.showRewardIcon = false;
        switch(stage)
        {
        default:
            break;

        case 0: // '\0'
            if(dialogShown || levelActive && introPhase < 7)
            {
                if(messageType == 3)
                {
                    Platform.setSoftKey(2, 1);
                    Platform.setSoftKey(7, 3);
                } else
                if(messageType == -1)
                    Platform.setSoftKey(1, 1);
                else
                if(GameState.rewardTimer > 0 && waitingReward)
                {
                    if(GameState.showHint)
                    	Platform.setSoftKey(GameCanvas2.commandPrimary, 1);
                    GameState.showRewardIcon = true;
                } else
                	Platform.setSoftKey(15, 1);
            } else
            {
                GameState.setSoftKeys();
            }
            break;

        case 1: // '\001'
            break;

        case 2: // '\002'
        	OptionsData.setSoftKeys();
            break;
        }
    }

    /**
     * Opens a full-width wrapped banner unless one is already up. Height is lines times font
     * height plus 8. It is centred above the bottom panel (ignored when the panel is off screen)
     * and then raised 36. With height 320, panel 60 and two 16-px lines: (320-60-40)/2-36 = 74.
     */
    public static void showMessage(String text, int kind)
    {
        if(messageState != -1)
        {
            return;
        } else
        {
            messageWidth = screenWidth;
            messageLines = NodeState.wrapText(text, fontText, messageWidth);
            messageState = 2;
            messageHeight = messageLines.length * fontText.getHeight() + 8;
            messageX = (screenWidth - messageWidth) / 2;
            int j = GameState.panelHeight;
            if(GameState.panelY >= screenHeight)
                j = 0;
            messageY = (screenHeight - j - messageHeight) / 2 - 36;
            messageKind = kind;
            return;
        }
    }

    public static void clearMessage()
    {
        messageState = -1;
        messageDismissed = false;
    }

    /**
     * Moves one intro step. State 4 locks input and scroll for every step except intro 0 step 0.
     * In range, it loads the step's phase: 0 lays out a title card, other values measure the
     * strip. Past the end, it frees the left sprite and boss image, marks the intro seen and
     * re-enables controls.
     */
    public static void advanceLevel(boolean forward)
    {
        if(forward)
            stepIndex++;
        else
            stepIndex--;
        if((introIndex != 0 || stepIndex != 0) && GameState.state == 4)
        {
            GameState.lockInput = true;
            GameState.lockScroll = true;
        }
        if(stepIndex < levelStates[introIndex].length)
        {
            introPhase = levelStates[introIndex][stepIndex];
            if(introPhase == 0)
            {
                showTitleCard(Platform.getText(levelMessageIds[introIndex][stepIndex]), 0);
            } else
            {
                if(introPhase == -1)
                    textWidth = -1;
                else
                    textWidth = fontText.stringWidth(levelNames[stepIndex]);
                // Text wider than the screen starts at x 0 and waits 2500 ms before scrolling.
                // Narrower text is centred and never moves: width 240 and text 100 give (120-50)
                // << 15, or 70 px.
                if(textWidth > Platform.getScreenWidth())
                {
                    textPosX = 0;
                    textDelay = 2500;
                } else
                {
                    textPosX = (screenWidth / 2 - textWidth / 2) << 15;
                    textDelay = 0;
                }
            }
        } else
        {
            if(leftSprite != null)
            {
                leftSprite.release();
                leftSprite = null;
            }
            if(bossImage != null)
            {
                bossImage.release();
                bossImage = null;
            }
            levelActive = false;
            restartPending = true;
            introRunning = false;
            levelActive = false;
            Controls.enabled = true;
        }
        GameState.refresh();
    }

    /**
     * Dims the screen, then draws the backdrop for the menu's layout. A title card (messageType 0
     * to 2) gets a full-width band with side sprites. Other layouts get a framed box whose title
     * band is separated by a white then a black 1-px line. Dialog types 3 and 4 also set soft keys
     * here, during paint.
     */
    public static void paintHud(Graphics g)
    {
        SoundPlayer.fillAlpha(g, 0x80000000, 0, 0, screenWidth, screenHeight);
        try{
	        int x = originX;
	        int y = originY;
	        int width = menu.getWidth();
	        int height = menu.getHeight();
	        int separatorHeight = menu.getTitleHeight();
	        Graphics g2 = g;
		     int k = separatorHeight;
		     int l = height;
		     int i1 = width;
		     int j1 = y;
		     int k1 = x;
	        
	        if(messageType > -1 && messageType < 3)
	        {
	            if(messageType == 0){
	            	leftSprite.draw(g2, 0, j1);
	            	NodeState.fillGradient(g2, 0, j1, screenWidth, l, 624564, 215907, 1);
	            }
	            else{
	            	leftSprite.draw(g2, screenWidth, j1);
	            	NodeState.fillGradient(g2, 0, j1, screenWidth, l, 624564, 215907, 1);
	            }
	            SoundPlayer.drawFrame(g2, (-20), j1, screenWidth+40, l);
	            
	            if(messageType == 0){
	            	rightSprite.draw(g2, leftSprite.getWidth() - leftSprite.getWidth() / 3, j1);
	            }
	            else{
	            	rightSprite.draw(g2, screenWidth, j1);
	            }
	        } else
	        {
	            if(k > 0)
	            {
	                NodeState.fillGradient(g2, k1, j1, i1, k, 624564, 215907, 1);
	                g2.setColor(0xFFFFFF);
	                // The black 1-px rectangle overwrites the lower half of the 2-px white one,
	                // leaving one white row and one black row before the body at k+2.
	                g2.fillRect(k1, j1 + k, i1, 2);
	                g2.setColor(0);
	                g2.fillRect(k1, j1 + k + 1, i1, 1);
	            }
	            NodeState.fillGradient(g2, k1, j1 + k + 2, i1, l - k - 2, 624564, 215907, 1);
	            SoundPlayer.drawFrame(g2, k1, j1, i1, l);
	        }
	        
	        // Screen 41 keeps the backdrop but skips the menu content.
	        if(GameCanvas2.currentScreenId != 41)
	        	menu.paint(g, originX, originY);
        }catch(Exception e){
        	
        }
        if(Billing.dialogType == 3)
        {
            Platform.setSoftKey(5, 3);
            return;
        }
        if(Billing.dialogType == 4)
        {
            Platform.setSoftKey(5, 3);
            Platform.setSoftKey(1, 1);
        }
    }

    private void initParticles(int i)
    {
        // Five groups of ten particles, each group with its own start timer.
        effectEndTime = System.currentTimeMillis() + 3000L;
        particleTimers = new int[5];
        particles = new int[5][10][7];
        for(int j = 0; j < particles.length; j++)
        {
            resetParticle(particles[j]);
            particleTimers[j] = SoundPlayer.random(500);
        }

        effectActive = true;
    }

    // particle layout: x, y, vx, vy, age, lifetime, kind
    private static void resetParticle(int group[][])
    {
        // The burst centre is a quarter of the width in from the left plus a SoundPlayer.random
        // offset of half the width. Vertically it is a sixteenth of the height down plus up to
        // three quarters, converted to fixed point.
        int centerX = SoundPlayer.toFixed((screenWidth >> 2) + SoundPlayer.random(screenWidth - (screenWidth >> 1)));
        int centerY = SoundPlayer.toFixed((screenHeight >> 4) + SoundPlayer.random(screenHeight - (screenHeight >> 2)));
        for(int k = 0; k < group.length; k++)
        {
            int particle[] = group[k];
            int maxSpeed = SoundPlayer.toFixed(1);
            int vx = SoundPlayer.random(maxSpeed) * (SoundPlayer.random(100) < 50 ? -1 : 1);
            int vy = SoundPlayer.random(maxSpeed) * (SoundPlayer.random(100) < 50 ? -1 : 1);
            // About half the particles become kind 1 or 3, with x speed divided by 8 and y speed
            // by 4. The rest are kind 0 at full speed.
            if(SoundPlayer.random(2) == 1)
            {
                if(SoundPlayer.random(2) == 1)
                    particle[6] = 1;
                else
                    particle[6] = 3;
                vx >>= 3;
                vy >>= 2;
            } else
            {
                particle[6] = 0;
            }
            particle[0] = centerX;
            particle[1] = centerY;
            particle[2] = vx;
            particle[3] = vy;
            particle[4] = 0;
            // Lifetime is 2000 ms, moved by SoundPlayer.random(500) minus 250.
            particle[5] = 2000 + (SoundPlayer.random(500) - 500/2);
        }
    }

    /**
     * Ages each live particle and marks it dead (-1) past its lifetime or more than an eighth of
     * the width off screen. Otherwise it moves by speed times delay/20 and adds a small downward
     * pull to vy. A group with no live particle is rebuilt, then waits a random negative timer
     * before it shows again.
     */
    private void updateParticles(int delay)
    {
        int margin = screenWidth >> 3;
        for(int k = 0; k < particles.length; k++)
        {
            if(particleTimers[k] < 0)
            {
                particleTimers[k] += delay;
                continue;
            }
            int group[][] = particles[k];
            boolean anyAlive = false;
            for(int l = 0; l < group.length; l++)
            {
                int particle[] = group[l];
                if(particle[4] == -1)
                    continue;
                particle[4] += delay;
                if(particle[4] > particle[5])
                    particle[4] = -1;
                else
                if(particle[0] < SoundPlayer.toFixed(-margin) || particle[0] > SoundPlayer.toFixed(screenWidth + margin) || particle[1] < SoundPlayer.toFixed(-margin) || particle[1] > SoundPlayer.toFixed(Platform.getScreenHeight() + margin))
                    particle[4] = -1;
                else
                {
                    anyAlive = true;
                    particle[0] += SoundPlayer.mul(particle[2], SoundPlayer.div(delay, 20));
                    particle[1] += SoundPlayer.mul(particle[3], SoundPlayer.div(delay, 20));
                    particle[2] = SoundPlayer.mul(particle[2], 32768);
                    particle[3] = SoundPlayer.mul(particle[3], 32768);
                    int gravity = SoundPlayer.div(1, 100);
                    particle[3] += gravity;
                }
            }

            if(!anyAlive)
            {
                resetParticle(group);
                particleTimers[k] = -SoundPlayer.random(500);
            }
        }
    }

    private final void paintParticles(Graphics g)
    {
        for(int i = 0; i < particles.length; i++)
        {
            if(particleTimers[i] < 0)
                continue;
            int group[][] = particles[i];
            for(int j = 0; j < group.length; j++)
            {
                int particle[] = group[j];
                if(particle[4] == -1)
                    continue;
                ImageBundle s = effectSprite;
                // Doubling the age modulo the lifetime plays the animation twice per life. Age
                // 1500, life 2000 and 9 frames give 3000 % 2000 = 1000, then 1000*8/2000 = frame
                // 4.
                int k = (particle[4] << 1) % particle[5];
                k = k * (s.getFrameCount() - 1) / particle[5];
                s.setFrame(k);
                s.draw(g, SoundPlayer.fromFixed(particle[0]), SoundPlayer.fromFixed(particle[1]));
            }

        }

    }

    /**
     * Fresh progress: all unlock flags and per-mode records are cleared before slot 3 is opened.
     * The records live in GameCanvas2 arrays, which must already be allocated.
     */
    public static void initProgress()
    {
        unlockedUnits = new boolean[8];
        unlockedUnitsAlt = new boolean[8];
        unlockedUnitsExtra = new boolean[8];
        for(int i = 0; i < 8; i++)
        {
            unlockedUnits[i] = false;
            unlockedUnitsAlt[i] = false;
            unlockedUnitsExtra[i] = false;
            
            GameCanvas2.mode0Records[i] = 0;
            GameCanvas2.mode1Records[i] = 0;
            GameCanvas2.mode2Records[i] = 0;
        }
        // Slot 3 starts unlocked in every mode.
        unlockedUnits[3] = true;
        unlockedUnitsAlt[3] = true;
        unlockedUnitsExtra[3] = true;
    }

    /**
     * The record is eight entries of three booleans and three bytes, 48 bytes in all. readState
     * reads them in the same order, so both must change together. writeByte keeps only the low 8
     * bits.
     */
    public static void writeState(DataOutputStream dataoutputstream)
        throws IOException
    {
        for(int i = 0; i < 8; i++)
        {
            dataoutputstream.writeBoolean(unlockedUnits[i]);
            dataoutputstream.writeBoolean(unlockedUnitsAlt[i]);
            dataoutputstream.writeBoolean(unlockedUnitsExtra[i]);
            
            dataoutputstream.writeByte(GameCanvas2.mode0Records[i]);
            dataoutputstream.writeByte(GameCanvas2.mode1Records[i]);
            dataoutputstream.writeByte(GameCanvas2.mode2Records[i]);
        }

    }

    /**
     * Allocates new flag arrays, then reads in writeState's order. readByte sign-extends, so a
     * stored 200 comes back as -56.
     */
    public static void readState(DataInputStream datainputstream)
        throws IOException
    {
        unlockedUnits = new boolean[8];
        unlockedUnitsAlt = new boolean[8];
        unlockedUnitsExtra = new boolean[8];
        for(int i = 0; i < 8; i++)
        {
            unlockedUnits[i] = datainputstream.readBoolean();
            unlockedUnitsAlt[i] = datainputstream.readBoolean();
            unlockedUnitsExtra[i] = datainputstream.readBoolean();
            
            GameCanvas2.mode0Records[i] = datainputstream.readByte();
            GameCanvas2.mode1Records[i] = datainputstream.readByte();
            GameCanvas2.mode2Records[i] = datainputstream.readByte();
        }

    }


}
