/*
 * Runs the online score screens of the game: the leaderboard, the score upload, the challenge
 * player list, the challenge summary and the give-up result, plus a set of payment screens. Each
 * frame a paint method runs for the current page id, reads HauntedGameCanvas.lastKey or heldKey,
 * and moves its own state field forward or sends a request through GameSession and its api.
 * Replies come back through onResult, which passes a result type, an error flag and text, and
 * through onResponse, which passes a request type and a ResponseInfo code. Both set the mode,
 * state, phase or list fields that the next paint reads. The leaderboard, the payment status and
 * the payment message all share the lines array and scrollOffset, so whichever screen set lines
 * last decides what the others see.
 */
import com.tencent.mbox.cp.ResponseInfo;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * One page object that acts as both the RegionListener and the ResultListener. The GameSession and
 * the PlayerList built in the constructor receive this object, so their callbacks arrive here.
 */
public final class ScorePage implements RegionListener, ResultListener {
    // --- Constants ---
    private static final int  State_Confirmed          = 4;
    /**
     * Field selector for getDataText: it reads byte 0 of a player's data string as the level.
     */
    private static final int  Data_BladeLevel          = 0;
    /**
     * Field selector for getDataText: it reads byte 1 of a player's data string as weapon flag
     * bits.
     */
    private static final int  Data_Blade               = 1;
    /**
     * Its value 0 serves as the starting phase or state in showPlayers, startChallenge and
     * giveUpChallenge, as joinResult's "joined" value, and as the GameSession.requestState written
     * before an upload.
     */
    private static final int  ListBox_Confirm = 0;
    /**
     * Upload state 0: a prompt that offers the free upload or cancel. uploadScore(60001) sets it.
     */
    private static final int  State_Prompt    = 0;
    
    /**
     * Static, so the highlighted payment row outlives the page object. The code only gives it the
     * values 0 and 1, which select the highlight at y 130 or y 160.
     */
    private static int        payIndex        = 0;

    // --- Instance Fields ---
    private MenuBar           menu            = null;
    /**
     * Owns all network calls and caches the user, opponent and player list data that the paint
     * methods draw.
     */
    private GameSession                   session         = null;
    /**
     * Passed to the GameSession constructor and never reassigned in this class, so GameSession
     * always receives the empty string.
     */
    private String            label           = "";
    /**
     * Key and value stored by submitScore and sent with the score when setState reaches state 4.
     * scoreValue is also what getDataText returns for an unknown field.
     */
    private String            scoreKey;
    private String            scoreValue;
    /**
     * Rows of text for whichever screen set them last. Leaderboard entries look like
     * "score|nickname". Mode 3 and the payment screens store wrapped text here. paintPayMessage
     * sets it back to null on key -7.
     */
    private String[]          lines           = null;
    /**
     * Index of the first visible row of lines. drawScrollBar and the leaderboard key handling move
     * it. Nothing in this class resets it when lines is replaced.
     */
    private int               scrollOffset    = 0;
    /**
     * Upload page state: 0 prompt, 1 uploading, 2 failure message with a retry, 3 result text box,
     * 4 the upload decision in setState.
     */
    private int               state           = 0;
    private int               score           = 0;
    /**
     * Text drawn in upload state 2. setState also stores the prompt here for state 0, but paint
     * state 0 draws its own fixed text.
     */
    private String            message         = "";
    /**
     * Created on first use in setState(3) and laid out there before paint state 3 draws it.
     */
    private TextBox                   textPanel;
    /**
     * Leaderboard page mode: 1 loading, which polls the session; 2 a table of entries; 3 scrolled
     * wrapped text, such as an error or the "no data" notice.
     */
    private int               mode            = 0;
    /**
     * Decides where key -7 leads from the leaderboard: 0 to the menu, 1 back to the game. Any
     * other value leaves the page unchanged.
     */
    private int               rankType        = 0;
    /**
     * Set by onResult on a type 1 or type 6 error. paintPayMessage draws text only while this is
     * non-empty.
     */
    private String            errorText       = "";
    /**
     * Gates paintPayMessage. onResult sets it on a type 1 or type 6 error, and key -7 clears it.
     */
    public boolean            ready           = false;
    /**
     * paintPayStatus state: 0 and 1 each move on at the next paint, and 3 waits for key -7.
     */
    private int               status          = 0;
    public static boolean     refreshFlag         = false;
    /**
     * Player list page phase: 0 waiting for data, 1 list shown, 2 fetch error.
     */
    private int               phase           = 0;
    /**
     * Current player list page. The page keys keep it between 1 and 4, and each change refetches
     * through showPlayers.
     */
    private int               listPos         = 4;
    private int               listTop        = 57;
    /**
     * The space left below the list top after two 25 px bands: 320 - 57 - 25 - 25 = 213 px.
     */
    private final int         listHeight        = 320 - listTop - 25 - 25;
    /**
     * Challenge summary state: 0 connecting, 1 both players shown, 2 error with a retry, 3 the
     * opponent-busy notice with a give-up option.
     */
    private int               challengeState  = 0;
    /**
     * Give-up page state: 0 connecting, 1 success, 2 failure with a retry.
     */
    private int               giveUpState     = 0;
    /**
     * Counts painted frames of a non-empty list and wraps to 0 at 2147483646, so the increment
     * never overflows.
     */
    private int               frameCounter    = 0;
    private PlayerList                list;
    /**
     * Index into session.players of the chosen opponent. It is kept so that retry and continue
     * keys can repeat the same challenge.
     */
    private int               selectedIndex;
    private int               marginX         = 16;
    /**
     * Pixel width above which a nickname on the challenge summary is cut to its first six
     * characters.
     */
    private int               maxNameWidth    = 160;
    /**
     * Outcome of the last join request, read by onResponse case 8: 0 joined, 1 opponent busy, 2
     * set by upload state 4. It starts at -1.
     */
    private int               joinResult      = -1;
    /**
     * Read when a user info reply arrives, to decide whether the list is shown at once (1) or its
     * page is fetched (any other value). Starts at -1, and showPlayers sets it to 0.
     */
    private int               phaseAfterUserInfo = -1;

    /**
     * Builds the GameSession with this page as its listener and keeps the shared MenuBar. The
     * frame and action bounds other than iLeft and iRight are not used here.
     */
    public ScorePage(MIDlet mbmidlet, Display display, Displayable disp,  int frmleft, int frmright,
    				 int iLeft, int iRight,int acttop, int actbom, MenuBar menubar){
        session = new GameSession(mbmidlet,display,disp,-6,-7,iLeft, iRight, this,
                				  114, 64, label);
        menu = menubar;
        // The field has no initializer, so this creates the PlayerList on construction and passes
        // this page as its region listener.
        if (list == null) {
            list = new PlayerList(ListBox_Confirm, 1, 1, this);
        }
    }

    /**
     * Wraps body into lines at the given pixel width, using "\n" as the break string, and replaces
     * whatever lines held before.
     */
    private void setLines(String body, int width) {
        lines = TextBox.wrapToWidth(body, "\n", width);
    }

    /**
     * Besides drawing the scroll bar, this scrolls lines by one row on the key held in
     * HauntedGameCanvas.heldKey. lines must not be null. Rows are 22 px high, so visibleCount =
     * height / 22; for example, 265 / 22 = 12.
     */
    private void drawScrollBar(int top, int right, int height) {
        int visibleCount = height / 22;
        switch (HauntedGameCanvas.heldKey) {
            case -2:
            case 56:
                // The offset moves down only while rows remain past the visible window. With 20
                // lines and 12 visible rows, it can reach 8 at most.
                if ((scrollOffset + visibleCount < lines.length)) {
                    scrollOffset = HauntedGameCanvas.nextIndex(scrollOffset, lines.length,
                        false);
                }
                break;
            case -1:
            case 50:
                if ((scrollOffset > 0)) {
                    scrollOffset = HauntedGameCanvas.prevIndex(scrollOffset, lines.length,
                        false);
                }
                break;
        }
        // The bar appears only when not every line fits. The thumb starts at top +
        // offset*height/length and is visible*height/length long. For example, 24 lines in 265 px
        // with offset 6 give a thumb at top+66 that is 132 px long.
        if (visibleCount < lines.length) {
            HauntedGameCanvas.screenGraphics.setColor(0x254a);
            HauntedGameCanvas.screenGraphics.drawRect(right, top, 2, height);
            HauntedGameCanvas.screenGraphics.setColor(0xb607d);
            HauntedGameCanvas.screenGraphics.fillRect(1 + right, top, 1, height);
            HauntedGameCanvas.screenGraphics.setColor(0x49f9fa);
            HauntedGameCanvas.screenGraphics.fillRect(right + 1, top
                    + ((scrollOffset * height) / lines.length), 1, ((visibleCount * height) / lines.length));
        }
    }

    /**
     * Stores the new upload state first, then prepares that state's data. Case 4 can call this
     * method again with state 1, so state ends up as 1 or stays 4.
     */
    private void setState(int newState, String label) {
        state = newState;
        switch (state) {
            case State_Prompt:
            case 2:
                message = label;
                break;
            case 1:
                break;
            case 3:
                // The text box is built once and reused. It gets new text and is laid out at 200
                // by 130 each time state 3 is entered.
                if (textPanel == null) {
                    textPanel = new TextBox();
                }
                textPanel.setText(label);
                textPanel.resetIndent(0);
                textPanel.layout(200, 130);
                break;
            case 4:
                // Uploads at once when there is no user info, the user status is not 1, or
                // opponent info is already cached. It switches to the uploading state before
                // sending, so the next paint polls the session.
                if ((session.userInfo == null) || (session.userInfo.status != 1) || (session.oppUserInfo != null)) {
                    GameSession.requestState = ListBox_Confirm;
                    setState(1, "正在上传...");
                    session.uploadScore(score, scoreKey, scoreValue, "");
                    break;
                }

                // In this branch state stays 4. joinResult 2 matches neither branch in
                // onResponse case 8, so a successful reply starts no challenge from here.
                GameSession.requestState = 1;
                joinResult = 2;
                session.api.requestData(1002);
                break;
        }
    }

    /**
     * Prepares lines for the new leaderboard mode before storing it, so the next paintRank finds
     * data that matches the mode.
     */
    private void setMode(int newMode, String label) {
        switch (newMode) {
            case 1:
                // Mode 1 only tags the session's request type with 6. The rank request itself is
                // sent by uploadScore(60000).
                session.setRequestType(6);
                break;
            case 2:
            	// Splits the server text into one entry per "|#|". Each entry is later split at
            	// its first "|" into score and nickname.
            	lines = TextBox.splitLines(label,"|#|");
                break;
            case 3:
                setLines(label, 230);
                break;
        }
        mode = newMode;
    }

    /**
     * Draws the two payment choices with the payIndex row highlighted, then handles one key. -6
     * confirms the highlighted choice, any of eight direction keys toggles between the two rows,
     * and -7 leaves payment.
     */
    public final void paintPayButtons(Graphics g) {

        menu.drawBackground();
        g.setColor(255);
        g.fillRect(0, (payIndex == 0) ? 130 : 160, 240, 30);

        g.setColor(0);
        HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, "短信支付", 120, 135, 17, 0,
                16777215);
        HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, "Q币支付", 120, 165, 17, 0,
                16777215);
        menu.setLeftText("确定", 0);
        menu.setRightText("返回", 0);
        switch (HauntedGameCanvas.lastKey) {
            case -6:
                // Only choice 1 sets the payment status text before menu.selectPayment runs.
                // Choice 0 goes straight to selectPayment.
                if (payIndex == 1) {
                    setStatus(1, "正在支付...");
                }
                menu.selectPayment(payIndex);
                break;
            case -4:
            case 54:
            case -3:
            case 52:
            case -1:
            case 50:
            case -2:
            case 56:
                payIndex = (payIndex == 0) ? 1 : 0;
                break;
            case -7:
                menu.exitPay();
        }
    }

    /**
     * Draws a payment error message centered vertically. Key -7 clears lines and ready first, so
     * the same frame returns early and draws nothing.
     */
    public final void paintPayMessage(Graphics g) {
        if (HauntedGameCanvas.lastKey == -7) {
            lines = null;
            ready = false;
        }
        if (!ready) {
            return;
        }
        menu.drawBackground();
        g.setColor(0);
        if (errorText.length() > 0) {
            // Centers a block of 22 px rows whose last row has no 2 px gap. With 3 lines, y = (320
            // - 64) / 2 = 128.
            int y = (320 - ((22 * lines.length) - 2)) / 2;
            // One wrapped line draws errorText itself. Several lines draw each wrapped row 22 px
            // apart.
            if (lines.length == 1) {
                HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, errorText, 120, y,
                        17, 0, 16777215);

            } else {
                for (int i = 0; i < (lines.length); ++i) {
                    HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, lines[i], 120,
                            y + (22 * i), 17, 0, 16777215);
                }

            }

        }
    }

    /**
     * Changing status always rewraps the label into lines at 230 px, so the status screen and the
     * other users of lines share what is stored.
     */
    public final void setStatus(int status, String label) {
        this.status = status;
        setLines(label, 230);
    }

    /**
     * Draws the payment status title and divider, then advances status once per paint. Status 0
     * becomes 1 with the in-progress text, and status 1 becomes 3 with the failure text. After
     * that, status 3 only waits for key -7 to leave payment.
     */
    public final void paintPayStatus(Graphics g) {
        menu.drawBackground();
        g.setColor(16711680);
        HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, "Q币支付", 120, 15, 17, 0,
                16777215);
        g.setColor(0);
        g.drawLine(0, 50, 240, 50);

        g.setColor(0);
        switch (status) {
            case 0: {
                drawScrollBar(55, 230, 265);
                setStatus(1, "Q币支付中...");
                break;
            }
            case 1: {
                drawScrollBar(55, 230, 265);
                setStatus(3, "Q币支付失败。");
                break;

            }
            case 3: {
                drawScrollBar(55, 230, 265);
                menu.setRightText("返回", 0);
                switch (HauntedGameCanvas.lastKey) {
                    case -7:
                        menu.exitPay();
                        break;
                }
                break;
            }
        }
    }

    /**
     * Routes a result by type. On error, types 1 and 6 fill the payment message, 2 sets the upload
     * failure state, 3 shows the error as leaderboard text, and 4 sets the payment status to
     * failed with the reason. On success, 2 shows the result box, 3 fills the leaderboard, and 4
     * finishes payment. Types not listed do nothing.
     */
    public final void onResult(int resulttype, boolean error, String result) {
    	System.out.println("bError == "+error +"   result = " + result);
        if (error) {
            switch (resulttype) {
                case 1:
                case 6:
                    ready = true;
                    errorText = result;
                    this.lines = TextBox.wrapToWidth(errorText, "\n", 230);
                    break;
                case 2:
                    setState(2, result);
                    break;
                case 3:
                    setMode(3, result);
                    break;
                case 4:
                    setStatus(3, "Q币支付失败：" + result);
                    break;
            }
        } else {
            switch (resulttype) {
                case 2:
                    setState(3, result);
                    break;
                case 3:
                	// The server can send the literal text "null" as well as a null value. Both
                	// show the "no data" notice as mode 3 text instead of an empty table.
                	if( (result == null) || result.equals("null")) {
                		setMode(3, "无排行榜数据");
                	} else {
                		 setMode(2, result);
                	}
                	break;
                case 4:
                    menu.finishPayment();
                    break;
            }

        }
    }

    /**
     * The command values are the same ids that paintRank draws. 60000 starts loading the
     * leaderboard, and 60001 sets the upload prompt with the current score and sets the canvas's
     * awaiting-response flag. Any other command is ignored.
     */
    public final void uploadScore(int command) {
        switch (command) {
            case 60000:
                setMode(1, "");
                //提交获取排行数据请求
                session.requestRank();
                break;
            case 60001:
                // 上传成绩
            	System.out.println("000000000");
                setState(State_Prompt,
                        "本次成绩为："
                                + score
                                + "，强烈推荐您免费上传积分，联网挑战其他玩家！");
                HauntedGameCanvas.awaitingResponse = true;
                break;
            default:
                break;
        }
    }

    /**
     * Called each frame with the current page id. It draws that page and acts on the key from this
     * frame, often by switching pages or sending a request that a later callback answers.
     */
    public final void paintRank(int pageId, Graphics g) {
        switch (pageId) {
            case 60000: {
                // 积分排行成绩页面
                menu.drawBackground();
                g.setColor(16711680);
                HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, "积分排行榜", 120, 19, 17, 0,
                        16777215);
                
                g.setColor(0);
                g.drawLine(0, 44, 240, 44);
                
                g.setColor(0);
                switch (mode) {
                    case 1:
                        HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, "正在获取积分...", 120,
                                49, 17, 0, 16777215);
                        // While loading, each frame polls the session so that the rank reply can
                        // reach onResult and switch the mode.
                        session.update();
                        break;
                    case 2:
                        if (lines.length <= 0) {
                            HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, "无积分数据", 120, 49,
                                    17, 0, 16777215);
                            break;
                        }
                        int rankX = 15;
                        int scoreX = 105;
                        int nameX = 135;
                        int y = 49;
                        // The table shows 9 rows, so scrolling down stops once the last entry is
                        // in view. With 15 entries, the offset can reach 6.
                        switch (HauntedGameCanvas.heldKey) {
                            case -2:
                            case 56:
                                if ((scrollOffset + 9 < lines.length)) {
                                    scrollOffset = HauntedGameCanvas.nextIndex(scrollOffset,
                                            lines.length, false);
                                }
                                break;
                            case -1:
                            case 50:
                                if ((scrollOffset > 0)) {
                                    scrollOffset = HauntedGameCanvas.prevIndex(scrollOffset,
                                            lines.length, false);
                                }
                                break;
                        }
                        int rowTop = 71;
                        int x = 230;
                        int height = 214;

                        // The bar spans 214 px from y 71. With 18 entries, the thumb is 9 * 214 /
                        // 18 = 107 px and moves 214 / 18 = 11 px per row.
                        if (9 < lines.length) {
                            HauntedGameCanvas.screenGraphics.setColor(0x254a);
                            HauntedGameCanvas.screenGraphics.drawRect(x, rowTop, 2, height);
                            HauntedGameCanvas.screenGraphics.setColor(0xb607d);
                            HauntedGameCanvas.screenGraphics.fillRect(1 + x, rowTop, 1, height);
                            HauntedGameCanvas.screenGraphics.setColor(0x49f9fa);
                            HauntedGameCanvas.screenGraphics
                                    .fillRect(
                                            x + 1,
                                            rowTop + ((scrollOffset * height) / lines.length),
                                            1,
                                            ((9 * height) / lines.length));

                        }
                        HauntedGameCanvas.screenGraphics.setColor(0);
                        HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, "排名", rankX, y, 20,
                                0, 16777215);
                        HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, "分数", scoreX, y, 24,
                                0, 16777215);
                        HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, "QQ昵称", nameX, y,
                                20, 0, 16777215);

                        // Each row is 22 px below the last, starting at y 71. The rank shown is i
                        // + 1, the entry's position in the whole list, not in the window.
                        for (int i = scrollOffset; i < scrollOffset + 9
                                && i < lines.length; i++) {
                            int index = lines[i].indexOf("|");
                            // An entry without "|", or one that starts with it, draws nothing, but
                            // rowTop still advances, so its row stays blank.
                            if (index > 0) {
                                HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, (i + 1)
                                        + "", rankX, rowTop, 20, 0,
                                        16777215);
                                HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, lines[i]
                                        .substring(0, index), scoreX, rowTop, 24, 0,
                                        16777215);
                                String nickname = lines[i].substring(
                                        index + 1, lines[i].length());

                                // A nickname wider than 90 px is cut to its first four characters
                                // plus "...".
                                if (HauntedGameCanvas.font.stringWidth(nickname) > 90) {
                                    nickname = nickname.substring(0, 4)
                                            + "...";
                                }
                                HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, nickname,
                                        nameX, rowTop, 20, 0,
                                        16777215);
                            }

                            rowTop += 22;
                        }

                        break;

                    case 3:
                    	// 更多积分的多行文本框
                        for (int i = scrollOffset; i < scrollOffset + 12 && i < lines.length; i++) {
                            HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, lines[i], 120,
                                    49 + 22 * (i - scrollOffset), 17, 0, 16777215);
                        }
                        drawScrollBar(49, 230, 271);
                }
                
                // The soft keys appear only once the mode is 2 or 3. During loading, neither the
                // community key nor the back key does anything.
                if(mode > 1) {
                	menu.setLeftText("QQ社区", 0);
                	menu.setRightText("返回", 0);
                	switch (HauntedGameCanvas.lastKey) {
                	case -6:
                		// 打开QQ社区
                		session.openCommunity();
                		break;
                	case -7:
                		// 返回
                        if (rankType == 0) {
                            menu.returnToMenu();
                        }else if(rankType == 1){
                        	menu.returnToGame();
                        } 
                        break;
                	}
                }
                break;
            }
            case 60001: {
                // 积分排行上传成绩页面
                menu.drawBackground();
                g.setColor(13408563);
                g.fillRect(11, 95, 218, 3);
                
                HauntedGameCanvas.instance.drawBackground();
                switch (state) {
                	case 0:
                        // The session's own score line appears only when user info exists. The
                        // local score below it is always drawn.
                        if (session.userInfo != null) {
                            HauntedGameCanvas
                                    .drawOutlinedText(g, "恭喜获得："
                                            + session.userInfo.score + "积分", 120,
                                            110, 17,
                                            16777215,
                                            0);
                        }
                        HauntedGameCanvas.drawOutlinedText(g, "恭喜获得："
                                + score + "积分", 120, 135, 17,
									16777215,
									0);
                        
                        HauntedGameCanvas
				                .drawOutlinedText(g, "上传积分打败对手，",
				                        120, 170, 17,
				                        16777215,
				                        0);
                        HauntedGameCanvas
			                	.drawOutlinedText(g, "争做全国排行榜高手",
			                        120, 200, 17,
			                        16777215,
			                        0);

                        menu.setLeftText("免费上传", 16777215);
                        menu.setRightText("取消上传", 16777215);

                        // Both -5 and -6 start the upload through state 4. -7 cancels without
                        // sending anything.
                        switch (HauntedGameCanvas.lastKey) {
                            case -5:
                            case -6:
                                setState(State_Confirmed, "正在上传...");
                                break;
                            case -7:
                                menu.cancelUpload();
                                break;
                        }
                        break;

                    case 1:
                        HauntedGameCanvas.drawOutlinedText(g, "正在上传...",
                                120, 115, 17, 0, 16777215);
                        // State 1 waits for the reply: onResult sets state 2 with the failure
                        // text, which offers a retry through state 4, or state 3 on success.
                        session.update();
                        break;
                    case 2:
                        HauntedGameCanvas.drawOutlinedText(g, message, 120,
                                115, 17, 0, 16777215);
                        // The retry goes back through setState(4), so it applies the same
                        // upload-or-request check as the first attempt.
                        menu.setLeftText("重新上传", 16777215);
                        menu.setRightText("取消上传", 16777215);
                        switch (HauntedGameCanvas.lastKey) {
                            case -6:
                                setState(4, "正在上传...");
                                System.out.println("2222222222222222222222222");
                                break;
                            case -7:
                                menu.cancelUpload();
                                break;
                        }
                        break;
                    case 3:
                        g.setColor(13408563);
                        g.fillRect(11, 130, 218, 140);
                        // Key -7 closes the platform dialog before cancelling the upload. Key -6
                        // only closes the session.
                        textPanel.paint(20, 135, 1, 20);
                        switch (HauntedGameCanvas.lastKey) {
                            case -7:
                                Platform.closeDialog();
                                menu.cancelUpload();
                                break;
                            case -6:
                                session.close();
                        }
                        break;
                }
                break;
            }
            case 60002: {
                // 积分排行挑战入口页面
                menu.drawBackground();
                System.out.println("222222222222222");
                // When not logged in, the page asks for a QQ login. The confirm keys start the
                // MBox login and show this page again, so the login check runs once more.
                if(!session.api.isLogin()){
                	HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, "请先登录QQ",
            				120, 160, 17,
            					0, 0);
            		menu.setLeftText("确定", 0);
            		menu.setRightText("返回", 0);
            		
            		switch(HauntedGameCanvas.lastKey ){
            		case -6:
            		case 103:
            		case -5:
            		case 53:
        				session.api.startMBox(1, 0x00000011);
            			menu.showPage(60002);
            			break;
            		case -7:
            			menu.returnToMenu();
            			break;
            		}
                	break;
                }
                // 调用服务器接口获取其他QQ玩家数据:默认第一项
                showPlayers(1,ListBox_Confirm);
                break;
            }
            case 60003: {
                // 玩家列表页面
                menu.drawBackground();
                switch (phase) {
                    case 0:
                        HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, "数据获取中",
                                120, 160, 17, 0, 0);
                        break;
                    case 1: {
                        // An empty list shows a notice, but the key handling below still runs.
                        if(list.size() == 0) {
                            HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, "暂无数据",
                                    120, 160, 17, 0, 0);
                        } else {
                        	// 画框
                            g.setColor(13408563);
                            // The highlight box covers three row heights, starting at the selected
                            // row's position relative to the first visible row.
                            g.fillRect(11, listTop + PlayerList.rowHeight
                                    * (list.selected - list.firstVisible), 218,
                                    PlayerList.rowHeight * 3);
                            // 绘制列表
                            list.paint();

                            frameCounter++;
                            
                            if (frameCounter == 2147483646) {
                                frameCounter = 0;
                            }
                        }

                        switch (HauntedGameCanvas.lastKey) {
                            case -7:
                                menu.returnToMenu();
                                break;
                            case -5:
                            case 53:
                            case -6:
                                // getSelected can return a negative value when nothing is
                                // selected. In that case no challenge starts.
                                selectedIndex = list.getSelected();
                                if (selectedIndex >= 0) {
                                    startChallenge(selectedIndex,ListBox_Confirm);
                                }
                                break;
                            case -2:
                            case 56:
                            case 98:
                                list.moveDown(false);
                                break;
                            case -1:
                            case 50:
                            case 116:
                                list.moveUp(false);
                                break;
                        }
                        break;
                    }
                    case 2:
                        HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, "获取数据异常！",
                                120, 160, 17, 0, 0);
                        switch (HauntedGameCanvas.lastKey) {
                            case -7:
                                menu.returnToMenu();
                                break;
                            case -6:
                                // Retrying after a fetch error refetches the current page from the
                                // start of the flow.
                                showPlayers(listPos,ListBox_Confirm);
                        }
                }
                // The page keys work in every phase. The step results 5 and 0 are mapped to 1 and
                // 4, which keeps listPos between pages 1 and 4. Every change refetches with phase
                // 0.
                switch (HauntedGameCanvas.lastKey) {
                    case -4:
                    case 104:
                    case 54:
                        listPos = HauntedGameCanvas.nextIndex(listPos, 6, true);
                        if(listPos == 5) {
                        	listPos = 1;
                        }
                        showPlayers(listPos,ListBox_Confirm);
                        break;
                    case -3:
                    case 52:
                    case 102:
                        listPos = HauntedGameCanvas.prevIndex(listPos, 5, true);
                        if (listPos == 0) {
                            listPos = 4;
                        }
                        showPlayers(listPos,ListBox_Confirm);
                        break;
                }

                break;
            }
            case 60004: {
            	 /**
            	  * 挑战结果汇总
            	  */
            	System.out.println("3333333333333");
                menu.drawBackground();
                switch (challengeState) {
                    case 0:
                        HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, "正在连接服务器",
                                120, 160, 17, 0, 0);
                        break;
                    // Shows the opponent on the left and the user on the right. Each shows a
                    // level, a name, a score, weapon flags and a stage, decoded from the player's
                    // dataKey.
                    case 1: {
                    	 // 绘制双方玩家信息
                    	
                        HauntedGameCanvas.drawOutlinedText(g, "挑战等级："
                                + session.oppUserInfo.level, marginX, 45,
                                20, 0x66ffff, 0x333300);
                        g.setColor(13408563);
                        g.fillRect(11, 67, 218, 60);

                        String name = session.oppUserInfo.nickName;
                        if (HauntedGameCanvas.font.stringWidth(name) > maxNameWidth) {
                            name = session.oppUserInfo.nickName
                                    .substring(0, 6);
                        }
                        HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, name, marginX + 30,
                                68, 20, 0, 0);
                        HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics,
                                session.oppUserInfo.score + "分", 240
                                        - marginX, 68, 24, 0,
                                0);
                        
                        
                        TextBox.drawMarkedText("使用武器："+getDataText(
                                session.oppUserInfo.dataKey, Data_Blade),
                                marginX+40, 88, 0, 20);
                        
                        HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, "挑战关卡："
                                + getDataText(session.oppUserInfo.dataKey, Data_BladeLevel), marginX+40, 108, 20, 0, 0);
                        
                        HauntedGameCanvas.drawOutlinedText(g, "挑战等级："
                                + session.userInfo.level, 240
                                - marginX, 107,
                                24, 0x66ffff, 0x333300);
                        g.setColor(13408563);
                        g.fillRect(11, 127, 218, 60);

                        String userName = session.userInfo.nickName;
                        if (HauntedGameCanvas.font.stringWidth(userName) > maxNameWidth) {
                            userName = session.userInfo.nickName
                                    .substring(0, 6);
                        }
                        HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, userName,
                        		240 - marginX - 30, 128, 24, 0, 0);
                        HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics,
                                session.userInfo.score + "分", marginX, 128, 20,
                                0, 0);
                        System.out.println("this.getDataValue(qqnet.userInfo.dataKey, Data_Blade)======================= "+this.getDataText(
								session.userInfo.dataKey, Data_Blade));
						// Measures the weapon line so that its right edge ends at 240 - 16 - 40 =
						// 184 px, mirroring the opponent's line, which starts at 56 px.
						int weaponWidth = TextBox.measureText("使用武器："+this.getDataText(
								session.userInfo.dataKey, Data_Blade));
						
                        TextBox.drawMarkedText("使用武器："+getDataText(
                                session.userInfo.dataKey, Data_Blade), (240 - marginX)-40-weaponWidth, 148, 0, 20);
                        
                        HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, "挑战关卡："
                                + getDataText(session.userInfo.dataKey, Data_BladeLevel),(240 - marginX) - 40, 168, 24, 0, 0);
                        // -7 returns to the list with phase 1, which rebuilds it from the API's
                        // cached players without a new fetch. -6 does nothing here.
                        switch (HauntedGameCanvas.lastKey) {
                            case -7:
                                showPlayers(listPos,1);
                                break;
                            case -6:
                            	break;
                        }
                        break;
                    }
                    case 2:
                        HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, "挑战异常！",
                                120, 160, 17, 0, 0);
                        menu.setLeftText("重试", 0);
                        menu.setRightText("返回", 0);
                        switch (HauntedGameCanvas.lastKey) {
                            case -7:
                                showPlayers(listPos,1);
                                break;
                            case -6:
                                // The retry repeats the join for the same selectedIndex.
                                startChallenge(selectedIndex, ListBox_Confirm);
                        }
                        break;
                    case 3:
                        HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics,
                                "正在挑战其他选手，无法继续" + session.oppUserInfo.nickName,
                                120, 160, 17, 0, 0);
                        menu.setLeftText("继续挑战", 0);
                        menu.setRightText("放弃", 0);

                        switch (HauntedGameCanvas.lastKey) {
                            case -6:
                                break;
                            case -7:
                                // Giving up sends a request to abandon the current challenge with
                                // the busy opponent. The result appears on page 60005.
                                giveUpChallenge(ListBox_Confirm);
                                break;
                        }
                }

                break;
            }
            case 60005: {
				// 游戏放弃结果
				menu.drawBackground();
				System.out.println("111111111111");
				HauntedGameCanvas.screenGraphics.setColor(0);

				switch (giveUpState) {
				case 0:
					HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, "正在连接服务器",
							120, 160, 17
							, 0, 0);
					break;
					
				case 1: {
					HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, "放弃成功",
							120, 160, 17, 0, 0);
					menu.setLeftText("继续挑战", 0);
					
					switch (HauntedGameCanvas.lastKey) {
					case -6:
						// After a successful give-up, -6 joins the opponent chosen before.
						startChallenge(selectedIndex, ListBox_Confirm);
						break;
					}
					break;
				}
				case 2: {
					HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, "放弃失败",
							120, 160, 17, 0, 0);
					menu.setLeftText("重试", 0);
					menu.setRightText("返回", 0);
					switch (HauntedGameCanvas.lastKey) {
					case -6:
						giveUpChallenge(ListBox_Confirm);
						break;
					case -7:
						showPlayers(listPos,1);
						break;
					}
				}
				}
			}
        }
    }

    /**
     * Closes the session, then goes back to the menu for type 0 or to the game for type 1. Any
     * other type only closes the session.
     */
    public final void finishPay(int type) {
    	session.close();
    	if(type == 0) {
    		menu.returnToMenu();
    	}
    	if(type == 1) {
    		menu.returnToGame();
    	}
    }

    /**
     * Entry point for the leaderboard. type is later used by key -7 to choose between the menu and
     * the game.
     */
    public final void openMenu(int type) {
        rankType = type;
        menu.showPage(60000);
    }

    /**
     * Entry point for challenges. The page first checks the QQ login.
     */
    public final void openChallenge(int type) {
        rankType = type;
        menu.showPage(60002);
    }

    /**
     * Stores the score and its key and value for a later upload, then opens the upload page.
     */
    public final void submitScore(int score, String dataKey, String dataValue) {
        this.scoreKey = dataKey;
        this.scoreValue = dataValue;
        this.score = score;
        menu.showPage(60001);
    }

    /**
     * Shows the player list page and enters the given phase. Phase 0 asks for user info first if
     * there is none, and onResponse 7 calls back here. Otherwise it requests page listPos with 10
     * players, which onResponse 9 answers. Phase 1 loads the players and sets up the list. Phase 2
     * only shows the error in paint.
     */
    private void showPlayers(int pageNo, int newPhase) {
        menu.showPage(60003);
        phase = newPhase;
        listPos = pageNo;
        switch (phase) {
        case ListBox_Confirm:
			GameSession.requestState = 1;
			if (session.userInfo == null) {
				phaseAfterUserInfo = ListBox_Confirm;
				session.api.requestData(1001);
			} else {
				session.api.requestPlayerInfo(
						listPos, 10, 1);
			}
			break;
        case 1:
        	// Phase 1 always reloads players from the API, so going back from the challenge pages
        	// needs no new fetch.
        	session.players = session.api.getPlayersInfo();
        	for(int i =0;i<session.players.length;i++){
        		System.out.println("玩家数据"+session.players[i].dataKey);
        	}
            list.setType(0);
            list.setBounds(16, listTop, 208, listHeight);
            list.setGrid(session.players.length, 2);
            list.setItemHeight(30);
            // Visible rows are the height in rows minus two, which leaves room for the three-row
            // highlight of the selected item.
            list.setVisibleRows((listHeight / PlayerList.rowHeight) - 2);
            list.setItemCount(session.players.length);
            list.setColumnWidth(0, 60);
            list.setColumnWidth(1, 40);
            list.select(0);
        	break;
        }

    }

    /**
     * Shows the challenge page in the given state. Only state 0 sends the join, which uses the
     * chosen player's uid, dataValue and score. onResponse 10 answers it.
     */
    private void startChallenge(int selectedIndex, int newState) {
        menu.showPage(60004);

        challengeState = newState;
        switch (challengeState) {
        case ListBox_Confirm:
			GameSession.requestState = 1;
			System.out.println(" 挑战了==========" + session.players[selectedIndex].dataValue);
			session.api.joinChallenge(session.players[selectedIndex].uid,
					session.players[selectedIndex].dataValue,
					session.players[selectedIndex].score);
            break;
        }
    }

    /**
     * Refreshes the opponent info from the API before sending, so the give-up uses the uid of the
     * opponent the API holds now. onResponse 11 re-enters here with 1 or 2.
     */
    private void giveUpChallenge(int newState) {
        menu.showPage(60005);	
        session.oppUserInfo = session.api.getOppUserInfo();
        giveUpState = newState;
        switch (giveUpState) {
		case ListBox_Confirm:
			GameSession.requestState = 1;
			session.api.giveupChallenge(session.oppUserInfo.uid);
			break;
		}
    }

    /**
     * Turns a player's data string into display text. A null or empty string gives "未知". Otherwise
     * the string's bytes, in the platform default encoding, are read by position: Data_BladeLevel
     * needs at least one byte and Data_Blade at least two. Any other dataField returns scoreValue
     * unchanged.
     */
    private String getDataText(String data, int dataField) {
    	String text = scoreValue;
        // data为空时返回 未知
    	if(data == null) { 
    		return "未知";
    	}
    	if(data.length() == 0) {
    		return "未知";
    	}
        byte[] buf = data.getBytes();
        switch (dataField) {
            case Data_BladeLevel: // 关卡
            	// The level is byte 0 printed as a signed decimal. A first byte of 3 gives "3".
            	text = ""+buf[0];
                break;
            case Data_Blade: {
            	text = "";
                int weaponBits = buf[1];
                System.out.println("weaponBits ======================= "+weaponBits);
                
                // Only bits 2, 4 and 8 are checked. If none is set the text is "X". Otherwise each
                // set bit adds a name followed by "/". For example, a byte of 6 gives "@火@/无/".
                if((weaponBits&2) == 0 && (weaponBits&4) == 0 && (weaponBits&8) == 0 )
                {
                	text = "X";
                }
                else 
                {
	                if((weaponBits&2) != 0) {
	                	text += "@火@/";
	                }
	                if((weaponBits&4) != 0) {
	                	text += "无/";
	                }
	                
	                if((weaponBits&8) != 0) {
	                	text += "$冰$/";
	                }
                }

                break;
            }
        }
        return text;
    }

    /**
     * Dispatches an API reply by request type 7 to 11. A code of 0 is success in every case. Each
     * branch stores the fetched data and then re-enters showPlayers, startChallenge or
     * giveUpChallenge with the phase the reply leads to.
     */
    public final void onResponse(int requestType, ResponseInfo param) {
    	switch (requestType) {
		case 7:
		// 用户信息
			int resultCode;
			if((resultCode = param.getCode()) == 0) {
				session.userInfo =  session.api.getUserInfo();
				// phaseAfterUserInfo 1 shows the list straight from the API. Any other value, including
				// the 0 set in showPlayers, fetches the current page now that user info exists.
				if(phaseAfterUserInfo == 1){
					showPlayers(listPos,1);
				}
				else{
					showPlayers(listPos,ListBox_Confirm);
				}
				
			}
			else{
				// A failed user info fetch shows the list page's error phase, whose retry starts
				// again from phase 0.
				showPlayers(listPos,2);
			}
			break;
		case 8:
		// 对手信息
			if((resultCode = param.getCode()) == 0) {
				session.oppUserInfo = session.api.getOppUserInfo();
				// joinResult comes from the join reply in case 10. 0 shows both players, 1 shows
				// the "opponent busy" screen, and any other value leaves the page as it is.
				if(joinResult == ListBox_Confirm){
					startChallenge(selectedIndex,1);
				}
				else if(joinResult == 1){
					startChallenge(selectedIndex,3);
				}
			}
			else	
			startChallenge(selectedIndex, 2);
			break;
		case 9:
		// 玩家列表
			if((resultCode = param.getCode()) == 0) {
				session.players =  session.api.getPlayersInfo();
				showPlayers(listPos,1);
			}
			else{
				showPlayers(listPos,2);
			}
			break;
		case 10:
		// 加入挑战
			if((resultCode = param.getCode()) == 0) {
				joinResult = ListBox_Confirm;
				session.api.requestData(1002);
			}
			else if(resultCode == -1){
				joinResult = 1;
				session.api.requestData(1002);
			}
			else
			startChallenge(selectedIndex, 2);
			break;
		case 11:
		// 放弃挑战
			if((resultCode = param.getCode()) == 0) {
				giveUpChallenge(1);
			}
			else{
				giveUpChallenge(2);
			}
			break;
		}
	}

    /**
     * PlayerList's cell callback. Only type 0 is drawn. Column 0 shows the name, and for the
     * selected row also the weapon and stage lines. Column 1 shows the score aligned to the cell's
     * right edge. index must be valid in session.players.
     */
    public final void onRegionChanged(int x, int y, int width, int height, int index, int column,
            boolean selected, int type) {
		
		switch (type) {
		case 0:
            // 列表文字
            if (column == 0) {
                HauntedGameCanvas.screenGraphics.setColor(16777215);
                if (selected) {
                	String name =  session.players[index].nickName;
                	// Names wider than 118 px are cut to four characters plus "...", both in the
                	// selected row and in the other rows.
                	if(HauntedGameCanvas.font.stringWidth(name) > 118) {
                		name =  session.players[index].nickName.substring(0, 4)+"...";
                	}
                	
                    HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics,name,
                    		x+30, y + 15-10, 20, 0, 0);
                    // Without a dataKey the "unknown" lines are drawn directly, so getDataText and
                    // the marked-text drawing are skipped.
                    if (session.players[index].dataKey != null) {
                        TextBox.drawMarkedText( "使用武器："+getDataText(session.players[index].dataKey, Data_Blade),
                                x+40, y+30+(height-30)/4-10, 0, 20);
                        
                        HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, "挑战关卡："
                                + getDataText(session.players[index].dataKey,Data_BladeLevel),
                                x+40, y+30+((height-30)*3)/4-10, 20, 0, 0);
                    } else {
                        HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, "使用武器：未知",
                                x+40, y+30+(height-30)/4-10, 20, 0, 0);
                        HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, "挑战关卡：未知",
                                x+40, y+30+((height-30)*3)/4-10, 20, 0, 0);
                    }

                } else {
                	// Appending "" makes a null nickname print as "null" instead of failing in
                	// stringWidth.
                	String name = session.players[index].nickName +"";

                	if(HauntedGameCanvas.font.stringWidth(name) > 118) {
                		name =  session.players[index].nickName.substring(0, 4)+"...";
                	}
                    HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, name,
                            x+30, y+(height-20)/2, 20, 0, 0);
                }

            }
            // 得分
            if (column == 1) {
                HauntedGameCanvas.screenGraphics.setColor(16777215);
                if (selected) {
                	// The score of a selected row sits near the top of its taller cell. Other rows
                	// center it vertically with (height - 20) / 2.
                	HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, session.players[index].score
                            + "分", x + width, y + 15-10, 24, 0, 0);
                } else {
                	HauntedGameCanvas.drawOutlinedText(HauntedGameCanvas.screenGraphics, session.players[index].score
                            + "分", x + width, y+(height-20)/2, 24, 0, 0);
                }
            }

            break;
	}
	}
}
