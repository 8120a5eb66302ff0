/**
 * The answer of the activation that HauntedGameCanvas.checkSaveResult reports: paintState's
 * states 8 (succeeded: continue) and 9 (failed: retry or back) show getMessage.
 */
public final class SaveState {
    public static boolean succeeded;

    public static String getMessage() {
        // "激活成功！" / "激活失败，请重试。"
        return succeeded ? "\u6fc0\u6d3b\u6210\u529f\uff01" : "\u6fc0\u6d3b\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002";
    }
}
