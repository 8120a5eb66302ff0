import com.tencent.mbox.cp.MBoxApi;
import com.tencent.mbox.cp.PlayerInfo;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The game's wrapper of the QQ game service: holds the service's api object and the player records
 * ScorePage shows, uploads scores and asks for the score rank. The rank request is answered by
 * update(), which the rank page calls on every frame while it waits; api replies go straight to the
 * listener's onResponse.
 */
public final class GameSession {
    /** Set by ScorePage before each request: 0 a score upload, 1 an api request. */
    public static int requestState;
    public PlayerInfo userInfo;
    public PlayerInfo oppUserInfo;
    public PlayerInfo[] players;
    public MBoxApi api;
    private ResultListener listener;
    private int requestType;
    /** The type of the request waiting for update(), 0 when none waits. */
    private int pending;

    public GameSession(MIDlet midlet, Display display, Displayable disp, int leftKey, int rightKey,
            int iLeft, int iRight, ResultListener listener, int x, int y, String label) {
        this.listener = listener;
        this.api = new MBoxApi(listener);
    }

    /** Reports the answer at once as result type 2: the text of the user's best score, or the error. */
    public void uploadScore(int score, String dataKey, String dataValue, String note) {
        if (this.api.uploadScore(score, dataKey, dataValue) == 0) {
            this.listener.onResult(2, false, "积分上传成功！当前积分：" + this.api.getUserInfo().score);
        } else {
            this.listener.onResult(2, true, "积分上传失败，请先登录QQ");
        }
    }

    public void setRequestType(int type) {
        this.requestType = type;
    }

    public void requestRank() {
        this.pending = this.requestType;
        this.api.requestRank();
    }

    /**
     * Once the service has the rank, answers the waiting request as result type 3: rows
     * "score|nickname", highest first, joined by "|#|"; null when the service knows no player.
     */
    public void update() {
        PlayerInfo[] rank;
        if (this.pending == 0 || (rank = this.api.getRank()) == null) {
            return;
        }
        this.pending = 0;
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < rank.length; i++) {
            text.append(i == 0 ? "" : "|#|").append(rank[i].score).append('|').append(rank[i].nickName);
        }
        this.listener.onResult(3, false, rank.length == 0 ? null : text.toString());
    }

    /** Opens the QQ game box's home page (logging the user in). */
    public void openCommunity() {
        this.api.startMBox(0, 0);
    }

    /** Drops the waiting request and the player records read so far. */
    public void close() {
        this.pending = 0;
        this.userInfo = null;
        this.oppUserInfo = null;
    }
}
