import com.tencent.mbox.cp.ResponseListener;

/**
 * Gets GameSession's results (onResult: type 2 score upload, 3 rank text, 1/4/6 messages and
 * payments) and, through ResponseListener, the QQ api replies (onResponse, types 7..11).
 */
public interface ResultListener extends ResponseListener {
    void onResult(int resultType, boolean error, String result);
}
