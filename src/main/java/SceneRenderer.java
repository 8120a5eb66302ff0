import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game side of ScriptEngine: it builds each script node's NodeState, loads and releases the
 * resources of a node kind, runs and paints the current node and carries out the events.
 */
public interface SceneRenderer {
    /** Loads step step of the resources of kind kind; getSetting(kind) gives the step count. */
    void prefetch(int kind, int step);

    /** Step step of the getPendingCount(node) steps the node needs before it is entered. */
    void loadPendingStep(int node, int step);

    /** Phase 0 and 1 before and after the record is read, 2 and 3 around layout on entry. */
    void prepareState(int node, NodeState state, int phase);

    void setLayout(NodeState state, int mode, int itemCount, int param);

    void setStyle(NodeState state, int style);

    /** Puts command on soft key slot (0 left, 1 right); -1 is no key. */
    void setSoftKey(NodeState state, int command, int slot);

    /** The text to show for text id textId of item item (-1 the title); null for none. */
    String getText(int node, int textId, int item);

    void setTitleAnimated(int node, NodeState state, String title, ImageBundle bundle, int align);

    void setTitleImage(NodeState state, String title, Image image, int align);

    void addItem(int node, NodeState state, int item, int type, String text, ImageBundle bundle, Image[] icons, int target);

    void addChoiceItem(int node, NodeState state, int item, String text, ImageBundle bundle, Image[] icons,
            String[] options, ImageBundle optionBundle, Image[] optionIcons, int target);

    /** Sets the state's bounds once it is built. */
    void finishState(NodeState state);

    /** Runs the node for ms milliseconds; answers an event to dispatch, -2 or -3, or -1. */
    int handleKeyPress(int node, int ms);

    void paintProgress(Graphics g, int progress);

    void paintNode(int node, Graphics g);

    void paintWithOverlay(int node, Graphics g, NodeState state);

    /** The input (key, kind) while node is current. */
    void handleKeyEvent(int node, int key, int kind);

    /** Whether moving between the two kinds keeps both kinds' resources. */
    boolean sharesResources(int kindA, int kindB);

    void releaseResources(int kind);

    void leaveNode(int node);

    /** The number of prefetch steps of a kind. */
    int getSetting(int kind);

    int getPendingCount(int node);

    /** The condition of choice node node. */
    boolean hasFeature(int node);

    void onCommand(int event);

    void enterScreen(int previous, int node, NodeState state);

    boolean recordsHistory(int node);

    void update();

    void pause();

    void setLoading(boolean loading);

    /** Whether node is built with the other nodes of its kind. */
    boolean shouldPreload(int node);
}
