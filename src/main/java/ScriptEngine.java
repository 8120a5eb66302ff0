/*
 * Runs a screen graph read from a binary script resource. load parses the header into node kinds,
 * record offsets, page branch lists and choice jump pairs. Each frame, advance turns key results
 * into events, and dispatchEvent maps each event to a target node, keeps a back-history stack and
 * sets the static pendingNode. enterNode resolves choice nodes and plans the loading work, and
 * runStateMachine moves mode through leaving, sliced loading and entering, while SceneRenderer
 * does the drawing and resource work.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Node indices form three ranges: script nodes in [0, nodeCount), pages in [pageStart, pageEnd)
 * and choice nodes from pageEnd for choiceCount entries. nodeKinds and nodeOffsets cover all
 * three, while nodeStates, nodeLinks and savedSelections cover script nodes only.
 */
public final class ScriptEngine {
   private SceneRenderer view;
   /**
    * The whole script resource; node records are read from it at the offsets in nodeOffsets.
    */
   private byte[] data;
   /**
    * Target node for each event index, read once in load; a target of -1 leaves navigation
    * unchanged.
    */
   private short[] eventTargets;
   private short[] nodeOffsets;
   /**
    * Resource kind of each node, used as an index into visited; -1 marks a node with no kind.
    */
   private byte[] nodeKinds;
   /**
    * Node on screen, or -1 before the first transition; it is static, so every instance shares it.
    */
   public static int currentNode = -1;
   /**
    * Node to move to next, or -1 when there is none; load sets it from the script header, so the
    * first idle advance starts a transition.
    */
   public static int pendingNode = -1;
   /**
    * State of currentNode while it is a script node; it is null for page and choice nodes and
    * between the leave and enter phases.
    */
   private NodeState current;
   /**
    * Branch events of the current page node; event -2 dispatches its first entry.
    */
   private int[] pageBranches;
   /**
    * The two events of the choice node being resolved: index 0 is used when view.hasFeature is
    * true, otherwise index 1.
    */
   private int[] choiceEvents;
   private NodeState[] nodeStates;
   /**
    * Per script node, flat pairs of soft key code and target event, or null when neither soft key
    * names a target.
    */
   private short[][] nodeLinks;
   /**
    * Branch events per page, indexed by node minus pageStart.
    */
   private int[][] branchTable;
   /**
    * Two jump events per choice node, indexed by node minus pageEnd.
    */
   private int[][] jumpTable;
   private int nodeCount;
   private int pageStart;
   private int pageCount;
   private int pageEnd;
   private int choiceCount;
   /**
    * True for forward navigation, which selects the first item on entry; back navigation restores
    * the saved selection instead.
    */
   private boolean movingForward;
   /**
    * Whether leaving the current node pushes it onto history; loadJumpTable turns it off for
    * choice nodes.
    */
   private boolean recordsHistory;
   /**
    * Back stack of node indices, sized for every node; historyLen is its depth.
    */
   private short[] history;
   private int historyLen;
   /**
    * Loading work of the transition: stepTotal steps, of which stepIndex are done. Once loading is
    * true, both count asset loads instead.
    */
   private int stepTotal;
   private int stepIndex;
   /**
    * The first prefetchCount steps prefetch the target kind, the next pendingCount steps run
    * view.loadPendingStep, and the remaining steps build one candidate node state each.
    */
   private int prefetchCount;
   private int pendingCount;
   /**
    * Share of the progress bar given to the asset loading phase; 75 leaves 25 for the node steps.
    */
   private int progressWeight;
   private boolean loading;
   /**
    * Script nodes whose states are built during the loading steps.
    */
   private short[] candidates;
   /**
    * Last selection per script node, stored as a byte and read back as 0 to 255, so larger
    * selections wrap.
    */
   private byte[] savedSelections;
   /**
    * Per kind, whether an earlier entry loaded its resources, which a later kind change then
    * releases.
    */
   private boolean[] visited;
   /**
    * Set during the final hold after loading; pauseStart records when the hold began.
    */
   private boolean paused;
   private long pauseStart;
   /**
    * Static cache of images and animations keyed by id, shared by all node builds of one
    * transition and dropped on entry or reset.
    */
   private static Hashtable imageCache;
   /**
    * Transition phase: 0 idle, 1 leave the current node, 3 load in slices, 4 enter pendingNode, 5
    * return to idle; phase 2 has no work of its own. Modes 2 to 4 count as transitioning.
    */
   private int mode;
   /**
    * Holds currentNode while enterNode moves it to resolve choice nodes.
    */
   private int savedNode;
   private int lastNode;
   /**
    * Set by events 31 and 25; the next leave then releases every script node state, and the next
    * plan rebuilds all states of the target kind.
    */
   private boolean resetRequested;
   /**
    * Shared empty branch list for pages with no branches.
    */
   private static final int[] EMPTY_INTS = new int[0];

   /**
    * An IOException from load ends construction quietly, leaving only the fields set before the
    * exception.
    */
   public ScriptEngine(int resource, SceneRenderer view) {
      try {
         this.load(resource, view);
      } catch (IOException e) {
         return;
      }
   }

   /**
    * Called once per frame. In mode 3 it runs loading steps and returns; when idle with a
    * pendingNode it starts a transition; otherwise it passes the key to the view and then to the
    * current state.
    */
   public final void advance(int key) {
      if (this.mode != 0) {
         GameMidlet.skipNextUpdate = true;
         if (this.mode == 3) {
            // Steps run in a time slice: the loop stops once 50 ms have passed, so each frame does
            // at least one step and long loads spread over several frames.
            if (this.stepIndex < this.stepTotal) {
               long start = System.currentTimeMillis();

               int elapsed;
               do {
                  // In the loading phase each step is one AssetLoader.loadStep call.
                  if (this.loading) {
                     AssetLoader.loadStep();
                  } else {
                     int step;
                     // The step index is split into ranges: with prefetchCount 2, pendingCount 1
                     // and 3 candidates, steps 0 and 1 prefetch, step 2 calls loadPendingStep with
                     // 0, and steps 3 to 5 build candidates[0] to candidates[2].
                     if ((step = this.stepIndex) < this.prefetchCount) {
                        this.view.prefetch(this.nodeKinds[pendingNode], step);
                     } else if ((step -= this.prefetchCount) < this.pendingCount) {
                        this.view.loadPendingStep(pendingNode, step);
                     } else {
                        short node = this.candidates[step - this.pendingCount];

                        // Builds the node's state from its record in the script data
                        try {
                           // readMedia needs the cache, and both entry and reset set it back to
                           // null.
                           if (imageCache == null) {
                              imageCache = new Hashtable();
                           }

                           short offset = this.nodeOffsets[node];
                           // The stream starts at the node record and runs to the end of data.
                           // Fields are read in a fixed order, so every read below must stay in
                           // this sequence.
                           DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.data, offset, this.data.length - offset));
                           int itemCount = in.read();
                           Vector links = new Vector();
                           Image[][] images = new Image[1][];
                           ImageBundle[] bundles = new ImageBundle[1];
                           int layoutMode = in.read();
                           int layoutParam = in.read();
                           NodeState state = new NodeState();
                           // prepareState phases: 0 before building, 1 after the items, and 2 and
                           // 3 around layout on entry.
                           this.view.prepareState(node, state, 0);
                           this.view.setLayout(state, layoutMode, itemCount, layoutParam);
                           int style = in.read();
                           this.view.setStyle(state, style);
                           int titleId = in.readInt();
                           // Item index -1 marks the title text.
                           String title = this.view.getText(node, titleId, -1);
                           readMedia(in, 1, images, bundles);
                           // images and bundles are one-element out-parameters that readMedia
                           // fills; at most one of them is non-null.
                           Image titleImage = images[0] == null ? null : images[0][0];
                           ImageBundle titleBundle = bundles[0];
                           int titleAlign = in.read();
                           // A title is set only when it has text or media, and an animated bundle
                           // takes precedence over a still image.
                           if (title != null || titleBundle != null || titleImage != null) {
                              if (titleBundle != null) {
                                 this.view.setTitleAnimated(node, state, title, titleBundle, titleAlign);
                              } else {
                                 this.view.setTitleImage(state, title, titleImage, titleAlign);
                              }
                           }

                           // Each soft key is a signed key byte followed by a target byte. A
                           // target of 255 stores no link pair, but setSoftKey is still called.
                           byte leftKey = in.readByte();
                           int leftTarget;
                           if ((leftTarget = in.read()) != 255) {
                              links.addElement(new Integer(leftKey));
                              links.addElement(new Integer(leftTarget));
                           }

                           this.view.setSoftKey(state, leftKey, 0);
                           byte rightKey = in.readByte();
                           int rightTarget;
                           if ((rightTarget = in.read()) != 255) {
                              links.addElement(new Integer(rightKey));
                              links.addElement(new Integer(rightTarget));
                           }

                           this.view.setSoftKey(state, rightKey, 1);

                           // Type 0 is text, 3 media entries and a target; type 1 adds an option
                           // list with per-option text and media. Types 2 and 3 are skipped by
                           // fixed lengths, and type 4 is text with one media entry, added as type
                           // 1 with no target. Other types consume no bytes.
                           for(int item = 0; item < itemCount; ++item) {
                              int type;
                              switch(type = in.read()) {
                              case 0: {
                                 int textId = in.readInt();
                                 String text = this.view.getText(node, textId, item);
                                 readMedia(in, 3, images, bundles);
                                 Image[] icons = images[0];
                                 ImageBundle bundle = bundles[0];
                                 // Some items of node 0 have their script text replaced by fixed
                                 // strings.
                                 if (node == 0) {
                                    if (item == 7) {
                                       text = "精彩游戏推荐";
                                    }

                                    if (item == 8) {
                                       text = "QQ游戏中心";
                                    }

                                    if (item == 5) {
                                       text = "QQ社区";
                                    }

                                    if (item == 10) {
                                       text = "积分榜单";
                                    }
                                 }

                                 int target = readOptionalByte(in);
                                 this.view.addItem(node, state, item, type, text, bundle, icons, target);
                                 break;
                              }
                              case 1: {
                                 int textId = in.readInt();
                                 String text = this.view.getText(node, textId, item);
                                 readMedia(in, 4, images, bundles);
                                 Image[] icons = images[0];
                                 ImageBundle bundle = bundles[0];
                                 int optionCount;
                                 // An option count byte, then one text id per option.
                                 String[] options = new String[optionCount = in.read()];

                                 for(int option = 0; option < optionCount; ++option) {
                                    int optionTextId = in.readInt();
                                    options[option] = this.view.getText(node, optionTextId, item);
                                 }

                                 // One media entry per option follows the option texts.
                                 readMedia(in, optionCount, images, bundles);
                                 Image[] optionIcons = images[0];
                                 ImageBundle optionBundle = bundles[0];
                                 int target = readOptionalByte(in);
                                 // Item 3 of node 10 also gets fixed text.
                                 if (node == 10 && item == 3) {
                                    text = "QQ社区";
                                 }

                                 this.view.addChoiceItem(node, state, item, text, bundle, icons, options, optionBundle, optionIcons, target);
                                 break;
                              }
                              case 2:
                                 // The skipped lengths must match the record layout, or every
                                 // later item is misread.
                                 in.skip(27L);
                                 break;
                              case 3:
                                 in.skip(26L);
                                 break;
                              case 4: {
                                 int textId = in.readInt();
                                 String text = this.view.getText(node, textId, item);
                                 readMedia(in, 1, images, bundles);
                                 Image[] icons = images[0];
                                 ImageBundle bundle = bundles[0];
                                 this.view.addItem(node, state, item, 1, text, bundle, icons, -1);
                                 break;
                              }
                              default:
                                 break;
                              }
                           }

                           this.view.prepareState(node, state, 1);
                           this.view.finishState(state);
                           // A newly built state starts on its first item; entry may later select
                           // a saved one.
                           state.select(0);
                           this.nodeStates[node] = state;
                           // Links are flattened to key, target, key, target; a node with no
                           // targets keeps a null entry.
                           if (links.size() > 0) {
                              short[] pairs = new short[links.size()];

                              for(int k = 0; k < links.size(); ++k) {
                                 pairs[k] = (short)((Integer)links.elementAt(k)).intValue();
                              }

                              this.nodeLinks[node] = pairs;
                           }
                        } catch (IOException e) {
                           // a broken record leaves the node without a state
                        }
                     }
                  }

                  // The step is counted even when its record failed to parse.
                  ++this.stepIndex;
                  elapsed = (int)(System.currentTimeMillis() - start);
               } while(this.stepIndex < this.stepTotal && elapsed < 50);
            } else {
               // When the node steps are done, pending asset loads start a second phase that
               // reuses stepIndex and stepTotal and runs from the next frame.
               int loads;
               if (!this.loading && (loads = AssetLoader.getPendingLoads()) > 0) {
                  this.stepIndex = 0;
                  this.stepTotal = loads;
                  this.loading = true;
                  return;
               }

               // With all work done, a short hold runs and then the transition finishes.
               this.updatePause();
            }

            return;
         }
      } else if (pendingNode != -1) {
         GameMidlet.skipNextUpdate = true;
         this.enterNode();
         return;
      }

      // The view sees the key first, and its event is dispatched before the state handles the key.
      this.dispatchEvent(this.view.handleKeyPress(currentNode, key));
      if (this.current != null) {
         int[] result = this.current.handleKey(key);
         // The selection is saved after every key so that back navigation can restore it.
         this.savedSelections[currentNode] = (byte)this.current.getSelection();
         if (result != null) {
            // result[0] of 1 means result[1] is an event; 0 means result[1] is a key code matched
            // against the node's soft key links.
            if (result[0] == 1) {
               this.dispatchEvent(result[1]);
            } else if (result[0] == 0) {
               boolean handled = false;
               short[] links;
               if ((links = this.nodeLinks[currentNode]) != null) {
                  int k = 0;

                  // Every matching pair is dispatched, not only the first.
                  while(k < links.length) {
                     short linkKey = links[k++];
                     short linkTarget = links[k++];
                     if (linkKey == result[1]) {
                        this.dispatchEvent(linkTarget);
                        handled = true;
                     }
                  }
               }

               if (!handled) {
                  int event = result[1];
                  // An unmatched key that Platform.getEventKind classifies as kind 2 navigates
                  // back.
                  if (event != -1 && Platform.getEventKind(event) == 2) {
                     this.dispatchEvent(-3);
                  }
               }
            }
         }

      }
   }

   /**
    * During modes 2 to 4 only the progress bar is drawn; otherwise the node is painted, then the
    * current state over it.
    */
   public final void paint(Graphics graphics) {
      if (this.isTransitioning()) {
         this.view.paintProgress(graphics, this.getProgress());
      } else {
         this.view.paintNode(currentNode, graphics);
         if (this.current != null) {
            this.view.paintWithOverlay(currentNode, graphics, this.current);
         }
      }

   }

   /**
    * Pointer input is ignored while mode is 1 to 4.
    */
   public final void onPointer(int x, int y) {
      boolean busy = this.mode != 0 && this.mode != 5;
      if (!busy) {
         if (this.current != null) {
            this.current.onPointer(x, y);
         }

         if (this.view != null) {
            this.view.handleKeyEvent(currentNode, x, y);
         }
      }

   }

   private boolean isTransitioning() {
      boolean transitioning = false;
      if (this.mode >= 2 && this.mode <= 4) {
         transitioning = true;
      }

      return transitioning;
   }

   /**
    * State and view updates pause during a transition.
    */
   public final void update() {
      if (!this.isTransitioning()) {
         if (this.current != null) {
            this.current.update();
         }

         this.view.update();
      }

   }

   public final void pause() {
      this.view.pause();
   }

   /**
    * Header layout: event count, a skipped byte, the event target shorts, kind count, node, page
    * and choice counts, one kind byte and one offset short per node, then the start node. Page and
    * choice records are parsed here; script node records are parsed later, during loading.
    */
   private void load(int resource, SceneRenderer view) throws IOException {
      this.view = view;
      this.data = Platform.loadResource(resource);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.data));
      int eventCount = in.read();
      in.read();
      this.eventTargets = new short[eventCount];

      for(int k = 0; k < eventCount; ++k) {
         this.eventTargets[k] = in.readShort();
      }

      // Sized by the kind count, so every kind byte must be below it.
      this.visited = new boolean[in.read()];
      this.nodeCount = in.read();
      this.pageStart = this.nodeCount;
      this.pageCount = in.read();
      this.pageEnd = this.pageStart + this.pageCount;
      this.choiceCount = in.read();
      int total = this.nodeCount + this.pageCount + this.choiceCount;
      this.nodeKinds = new byte[total];

      for(int k = 0; k < total; ++k) {
         this.nodeKinds[k] = in.readByte();
      }

      this.nodeOffsets = new short[total];

      for(int k = 0; k < total; ++k) {
         this.nodeOffsets[k] = in.readShort();
      }

      pendingNode = in.read();
      this.nodeStates = new NodeState[this.nodeCount];
      this.nodeLinks = new short[this.nodeCount][];
      this.branchTable = new int[this.pageCount][];
      this.jumpTable = new int[this.choiceCount][];
      this.savedSelections = new byte[this.nodeCount];
      // Pages follow script nodes, so node runs from pageStart to pageEnd here and then on through
      // the choice range.
      int node = this.nodeCount;

      for(int k = 0; k < this.pageCount; ++k) {
         this.loadPageBranches(node++);
      }

      for(int k = 0; k < this.choiceCount; ++k) {
         // This index reduces to node itself, because node starts at pageEnd in this loop.
         short offset = this.nodeOffsets[this.nodeCount + this.pageCount + (node - this.pageEnd)];
         DataInputStream entry = new DataInputStream(new ByteArrayInputStream(this.data, offset, this.data.length - offset));
         // Each choice record is two optional event bytes.
         int[] jumps = new int[2];
         jumps[0] = readOptionalByte(entry);
         jumps[1] = readOptionalByte(entry);
         this.jumpTable[node - this.pageEnd] = jumps;
         ++node;
      }

      // History can hold one entry per node.
      this.history = new short[this.nodeCount + this.choiceCount + this.pageCount];
      this.historyLen = 0;
      this.recordsHistory = false;
   }

   // Runs the transition steps from the current mode; stops at step 3 while there is loading work
   private void runStateMachine() {
      // Starts from the current mode and advances one phase per pass. From mode 0 with stepTotal 0
      // it leaves, enters and returns to mode 0 in one call; with stepTotal 6 it stops at mode 3
      // after leaving.
      int step = this.mode;
      boolean waitForLoad;
      do {
         switch(step) {
         case 1:
            if (currentNode != -1) {
               // A reset drops every script node state and the image cache before the usual
               // release.
               if (this.resetRequested) {
                  this.resetRequested = false;
                  int node = this.nodeCount;

                  while(--node >= 0) {
                     this.releaseNode(node);
                  }

                  imageCache = null;
                  this.current = null;
               }

               byte targetKind = this.nodeKinds[pendingNode];
               byte currentKind = currentNode != -1 ? this.nodeKinds[currentNode] : -1;
               // A node with no kind frees only its own state.
               if (currentKind == -1) {
                  if (this.isScriptNode(currentNode)) {
                     this.releaseNode(currentNode);
                  }
               } else if (currentKind != targetKind && !this.view.sharesResources(currentKind, targetKind)) {
                  // Moving to a kind that shares no resources frees every other visited kind,
                  // including its resources and the states of its script nodes.
                  int kind = this.visited.length;

                  while(--kind >= 0) {
                     if (this.visited[kind] && kind != targetKind) {
                        this.view.releaseResources(kind);
                        int node = this.nodeKinds.length;

                        while(--node >= 0) {
                           if (this.nodeKinds[node] == kind && this.isScriptNode(node)) {
                              this.releaseNode(node);
                           }
                        }

                        this.visited[kind] = false;
                     }
                  }
               }

               // Page and choice data are cleared as well, so nothing of the old node remains
               // during loading.
               this.view.leaveNode(currentNode);
               this.current = null;
               this.pageBranches = null;
               this.choiceEvents = null;
               Platform.collectGarbage();
            }
            break;
         case 4: {
            byte kind;
            // Marks the target kind as loaded so that a later kind change can release it.
            if ((kind = this.nodeKinds[pendingNode]) != -1) {
               this.visited[kind] = true;
            }

            imageCache = null;
            this.view.setLoading(false);
            int previous = currentNode;
            currentNode = pendingNode;
            pendingNode = -1;
            // If the new node is already in history, the stack is cut back to below it: history
            // [3, 7, 12] entering node 7 leaves [3].
            int index = this.historyLen;

            while(--index >= 0) {
               if (this.history[index] == currentNode) {
                  this.historyLen = index;
                  break;
               }
            }

            int node = currentNode;
            if (this.isScriptNode(node)) {
               this.current = this.nodeStates[node];
               // Forward entry selects the first item; back entry restores the saved byte, read as
               // unsigned.
               if (this.movingForward) {
                  this.current.select(0);
               } else {
                  this.current.select(this.savedSelections[currentNode] & 255);
               }

               this.view.prepareState(node, this.current, 2);
               this.current.layout();
               this.view.prepareState(node, this.current, 3);
               this.recordsHistory = this.view.recordsHistory(node);
            } else if (node >= this.pageStart && node < this.pageStart + this.pageCount) {
               this.pageBranches = this.branchTable[node - this.pageStart];
               this.recordsHistory = this.view.recordsHistory(node);
            } else {
               this.loadJumpTable(node);
            }

            this.view.enterScreen(previous, currentNode, this.current);
            break;
         }
         case 5:
            this.mode = 0;
            return;
         default:
            break;
         }

         ++step;
         // The loop stops before phase 3 only when there is loading work; otherwise phase 3 is
         // passed through.
         waitForLoad = step == 3 && this.stepTotal > 0;
      } while(!waitForLoad);

      switch(step) {
      // Loading begins with the node steps; loading stays false until asset loads start.
      case 3:
         this.view.setLoading(true);
         this.stepIndex = 0;
         this.loading = false;
         Platform.collectGarbage();
         break;
      default:
         break;
      }

      this.mode = step;
   }

   /**
    * Plans a transition to pendingNode: it resolves choice nodes, sets the prefetch, pending and
    * candidate step counts, then runs the state machine.
    */
   private void enterNode() {
      // This pair of nodes is redirected to node 0.
      if (currentNode == 28 && pendingNode == 61) {
         pendingNode = 0;
      }

      this.savedNode = currentNode;

      // Choice nodes are resolved at once by following one of their two events
      while(pendingNode >= this.pageStart + this.pageCount && pendingNode < this.pageStart + this.pageCount + this.choiceCount) {
         currentNode = pendingNode;
         this.loadJumpTable(pendingNode);
         if (this.view.hasFeature(pendingNode)) {
            this.dispatchEvent(this.choiceEvents[0]);
         } else {
            this.dispatchEvent(this.choiceEvents[1]);
         }
      }

      // currentNode was moved only to resolve choices, so it is restored here. Choice nodes never
      // enter the history because loadJumpTable clears recordsHistory.
      currentNode = this.savedNode;
      this.lastNode = pendingNode;
      this.prefetchCount = 0;
      // currentKind is -1 on reset or before the first node, so any kind with a value counts as a
      // change then.
      byte targetKind = this.nodeKinds[pendingNode];
      byte currentKind;
      if (!this.resetRequested && currentNode != -1) {
         currentKind = this.nodeKinds[currentNode];
      } else {
         currentKind = -1;
      }

      // A kind change builds every script node of the target kind that has no state (or every such
      // node on reset) and passes view.shouldPreload. Prefetch is skipped when the two kinds share
      // resources.
      if (targetKind != -1 && targetKind != currentKind) {
         if (this.view.sharesResources(targetKind, currentKind)) {
            this.prefetchCount = 0;
         } else {
            this.prefetchCount = this.view.getSetting(targetKind);
         }

         Vector nodes = new Vector();

         for(int node = 0; node < this.nodeKinds.length; ++node) {
            if (this.nodeKinds[node] == targetKind && this.isScriptNode(node) && (this.nodeStates[node] == null || this.resetRequested) && this.view.shouldPreload(node)) {
               nodes.addElement(new Short((short)node));
            }
         }

         int size = nodes.size();
         this.candidates = new short[size];

         for(int k = 0; k < size; ++k) {
            this.candidates[k] = ((Short)nodes.elementAt(k)).shortValue();
         }
      } else {
         // With the same kind, only the target itself is built, if it is a script node without a
         // state.
         int node = pendingNode;
         if (this.isScriptNode(node) && this.nodeStates[node] == null) {
            this.candidates = new short[]{(short)node};
         } else {
            this.candidates = new short[0];
         }
      }

      this.pendingCount = this.view.getPendingCount(pendingNode);
      this.stepTotal = this.prefetchCount + this.pendingCount + this.candidates.length;
      // progressWeight 75 gives the node steps the first 25 percent of the bar and asset loads the
      // rest.
      this.progressWeight = 75;
      this.runStateMachine();
   }

   /**
    * True for any index below nodeCount, negative ones included.
    */
   private boolean isScriptNode(int node) {
      boolean script = false;
      if (node < this.nodeCount) {
         script = true;
      }

      return script;
   }

   /**
    * Also turns off history recording, so a choice node is never pushed.
    */
   private void loadJumpTable(int node) {
      this.choiceEvents = this.jumpTable[node - this.pageEnd];
      this.recordsHistory = false;
   }

   /**
    * Reads count entries, each an int id and a type byte. If any type is 2 or 3, all entries
    * become one animated bundle, with id -1 replaced by GameCanvas2.getLocaleId(). Otherwise each
    * entry gets a still image: type 0 from Platform.loadImage, type 1 from AssetLoader.loadImage,
    * other types null. When every id is -1, both outputs stay null. imageCache must not be null.
    */
   private static void readMedia(DataInputStream in, int count, Image[][] images, ImageBundle[] bundles) throws IOException {
      // Cleared first so that an earlier call's result never carries into this one.
      images[0] = null;
      bundles[0] = null;
      int[] ids = new int[count];
      byte[] types = new byte[count];
      boolean animated = false;
      boolean present = false;

      for(int k = 0; k < count; ++k) {
         ids[k] = in.readInt();
         types[k] = in.readByte();
         if (types[k] == 2 || types[k] == 3) {
            animated = true;
         }

         if (ids[k] != -1) {
            present = true;
         }
      }

      if (present) {
         if (animated) {
            Animation[] animations = new Animation[count];

            for(int k = 0; k < count; ++k) {
               int id;
               if ((id = ids[k]) == -1) {
                  id = GameCanvas2.getLocaleId();
               }

               Integer cacheKey = new Integer(id);
               Animation animation;
               if ((animation = (Animation)imageCache.get(cacheKey)) == null) {
                  animation = AssetLoader.loadAnimation(id);
                  imageCache.put(cacheKey, animation);
               }

               animations[k] = animation;
            }

            bundles[0] = new ImageBundle(animations, true);
         } else {
            images[0] = new Image[count];

            for(int k = 0; k < count; ++k) {
               int id = ids[k];
               Integer cacheKey = new Integer(id);
               Image image;
               if ((image = (Image)imageCache.get(cacheKey)) == null) {
                  if (types[k] == 0) {
                     image = Platform.loadImage(id);
                  } else if (types[k] == 1) {
                     image = AssetLoader.loadImage(id);
                  }

                  // Missing images are not cached, so later calls try to load them again.
                  if (image != null) {
                     imageCache.put(cacheKey, image);
                  }
               }

               images[0][k] = image;
            }
         }
      }
   }

   /**
    * Reads a page record: a count byte, then that many optional event bytes; a count of 0 or less
    * shares EMPTY_INTS.
    */
   private void loadPageBranches(int node) throws IOException {
      int[] events = EMPTY_INTS;
      short offset = this.nodeOffsets[this.nodeCount + (node - this.pageStart)];
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.data, offset, this.data.length - offset));
      int count;
      if ((count = in.read()) > 0) {
         events = new int[count];

         for(int k = 0; k < count; ++k) {
            events[k] = readOptionalByte(in);
         }
      }

      this.branchTable[node - this.pageStart] = events;
   }

   /**
    * Maps 255 to -1; end of stream also gives -1, because read returns -1 there.
    */
   private static int readOptionalByte(DataInputStream in) throws IOException {
      int value;
      if ((value = in.read()) == 255) {
         return -1;
      }

      return value;
   }

   /**
    * Combines four bytes big-endian, with the first keeping its sign: 01 02 03 04 gives 16909060,
    * and FF FF FF FE gives -2.
    */
   public static int readBigEndianInt(byte[] bytes, int offset) {
      return bytes[offset++] << 24 | (bytes[offset++] & 255) << 16 | (bytes[offset++] & 255) << 8 | bytes[offset] & 255;
   }

   // -1 does nothing, -2 takes the page's first branch, -3 goes back in the history (if any)
   private void dispatchEvent(int event) {
      // previous is the top of history; below, moving to it is treated as going back.
      short previous = -1;
      if (this.historyLen > 0) {
         previous = this.history[this.historyLen - 1];
      }

      if (event != -1) {
         if (event == -2) {
            if (this.pageBranches != null && this.pageBranches.length > 0) {
               // The call is recursive, so the branch may itself be -2 or -3.
               this.dispatchEvent(this.pageBranches[0]);
            }
         } else if (event == -3 && this.historyLen > 0) {
            // Going back pops one entry; with an empty history, -3 does nothing.
            this.movingForward = false;
            pendingNode = previous;
            --this.historyLen;
         } else if (event >= 0) {
            short target = this.eventTargets[event];
            System.out.println("target ====" + target + "       event ====" + event);
            // Some targets and events are handled by the canvas. A target of -1 cancels
            // navigation. Where event also becomes -1, the reset check is skipped, and onCommand
            // receives -1.
            if (target == 60 && HauntedGameCanvas.vibrateEnabled && !HauntedGameCanvas.adPurchased) {
               HauntedGameCanvas.featureZeroOn = true;
               HauntedGameCanvas.nextState = 1;
               HauntedGameCanvas.offerPurchase(0);
               HauntedGameCanvas.soundEnabled = true;
               HauntedGameCanvas.vibrateEnabled = true;
               HauntedGameCanvas.resetKeyState();
               target = -1;
               event = -1;
            }

            if (target == 39) {
               System.out.println("联网挑战");
               Platform.stopSound();
               System.out.println("333333");
               HauntedGameCanvas.instance.payment.openChallenge(0);
               HauntedGameCanvas.resetKeyState();
               target = -1;
               event = -1;
            }

            if (target == 30) {
               System.out.println("精彩游戏推荐");
               HauntedGameCanvas.connecting = true;
               HauntedGameCanvas.nextState = 2;
               HauntedGameCanvas.instance.loadMoreGameImages();
               HauntedGameCanvas.instance.flipSprite = false;
               Platform.stopSound();
               HauntedGameCanvas.resetKeyState();
               target = -1;
            } else if (target == 29) {
               Platform.stopSound();
               HauntedGameCanvas.exitRequested = true;
               HauntedGameCanvas.resetKeyState();
               target = -1;
            } else if (target == 14) {
               Platform.stopSound();
               HauntedGameCanvas.instance.payment.openMenu(0);
               HauntedGameCanvas.resetKeyState();
               System.out.println("菜单2222222222");
               if (HauntedGameCanvas.instance.payment != null) {
                  HauntedGameCanvas.instance.payment.uploadScore(HauntedGameCanvas.instance.selectedIndex);
               }

               target = -1;
               event = -1;
            } else if (target == 40) {
               HauntedGameCanvas.connecting = true;
               HauntedGameCanvas.nextState = 2;
               HauntedGameCanvas.instance.loadMoreGameImages();
               HauntedGameCanvas.instance.flipSprite = true;
               HauntedGameCanvas.resetKeyState();
               target = -1;
            } else if (event == 20) {
               Platform.stopSound();
               System.out.println("333333");
               HauntedGameCanvas.instance.payment.openChallenge(1);
               HauntedGameCanvas.resetKeyState();
               target = -1;
               event = -1;
            } else if (event == 21) {
               Platform.stopSound();
               HauntedGameCanvas.instance.payment.openMenu(1);
               HauntedGameCanvas.resetKeyState();
               System.out.println("菜单2222222222");
               if (HauntedGameCanvas.instance.payment != null) {
                  HauntedGameCanvas.instance.payment.uploadScore(HauntedGameCanvas.instance.selectedIndex);
               }

               target = -1;
               event = -1;
            }

            // This case does not cancel navigation; it runs update once and then continues.
            if (target == 43 && event == 16 && HauntedGameCanvas.adPurchased && HauntedGameCanvas.instance.payment != null) {
               System.out.println("上传QQ积分");
               HauntedGameCanvas.instance.payment.uploadScore(HauntedGameCanvas.instance.selectedIndex);
               HauntedGameCanvas.resetKeyState();
               Platform.stopSound();
               this.update();
            }

            if (target != -1) {
               this.movingForward = true;
               pendingNode = target;
               // The selection of the node being left is saved for a later return.
               if (this.isScriptNode(currentNode)) {
                  this.savedSelections[currentNode] = (byte)this.current.getSelection();
               }

               // Moving to the node on top of history pops it as a back move; otherwise the node
               // being left is pushed if it records history.
               if (previous == target) {
                  this.movingForward = false;
                  --this.historyLen;
               } else if (this.recordsHistory) {
                  this.history[this.historyLen++] = (short)currentNode;
               }
            }

            // Events 31 and 25 request a reset and re-enter the current node when no target was
            // set. If a transition is in progress, it restarts from the leave phase at once.
            if (event == 31 || event == 25) {
               this.resetRequested = true;
               if (pendingNode == -1) {
                  pendingNode = currentNode;
               }

               if (this.mode != 0) {
                  this.mode = 1;
                  this.enterNode();
               }
            }

            this.view.onCommand(event);
         }
      }

   }

   /**
    * Releases and forgets a script node's state so that the next load rebuilds it.
    */
   private void releaseNode(int node) {
      if (this.nodeStates[node] != null) {
         this.nodeStates[node].release();
         this.nodeStates[node] = null;
      }

   }

   /**
    * Progress runs from 0 to 100 in mode 3 and is -1 otherwise; mode 3 is entered only with work,
    * so stepTotal is never 0 here. With 4 of 10 node steps done this gives 4*25/10 = 10, and with
    * 2 of 8 loads it gives 25 + 150/8 = 43. The hold shows 100.
    */
   public final int getProgress() {
      int progress = -1;
      if (this.mode == 3) {
         if (this.paused) {
            return 100;
         }

         int base = 100 - this.progressWeight;
         if (this.loading) {
            progress = base + this.stepIndex * this.progressWeight / this.stepTotal;
         } else {
            progress = this.stepIndex * base / this.stepTotal;
         }
      }

      return progress;
   }

   /**
    * Holds the finished load for 150 ms from the first call, then finishes the transition through
    * runStateMachine.
    */
   private void updatePause() {
      long now = System.currentTimeMillis();
      if (!this.paused) {
         this.paused = true;
         this.pauseStart = now;
      }

      if ((int)(now - this.pauseStart) >= 150) {
         this.paused = false;
         this.runStateMachine();
      }

   }
}
