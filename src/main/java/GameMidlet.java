/*
 * Drives a MIDlet game loop by re-posting itself through Display.callSerially, so each run call
 * does one frame on the display's event thread. The first run loads resources; later runs finish a
 * pending resume, time the frame in an eight-slot ring buffer, tick the soft-key handler and call
 * update with the averaged frame time. startApp, pauseApp and destroyApp set flags and call
 * Platform, and run reads those flags to post another frame or finish teardown. Subclasses receive
 * setState 2 after loading, 1 on resume, 0 on pause and 3 on teardown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {
   /**
    * Must stay a power of two: the index wraps with & (FRAME_HISTORY - 1), and the average divides
    * by a shift of 3, which assumes eight.
    */
   private static final int FRAME_HISTORY = 8;
   /**
    * Per-frame cap in the running sum, so one long stall cannot dominate the average.
    */
   private static final int MAX_FRAME_MS = 500;

   private long lastTickTime;
   private int frameIndex;
   private int[] frameTimes;
   private int frameTimeSum;
   private boolean started;
   private boolean resourcesLoaded;
   protected boolean quitting;
   private boolean forcedDestroy;
   private boolean paused;
   private boolean resumePending;
   /**
    * Set while a run is posted or running and guarded by this object's lock, so startApp never
    * posts a second chain.
    */
   private boolean runScheduled;

   static GameMidlet instance;
   /**
    * Skips the soft-key tick for one frame; cleared on every active frame.
    */
   static boolean skipNextUpdate;
public static Platform canvas;
   protected GameMidlet() {
      // instance is set before Platform.attach and initResources, so anything they run can already
      // reach it.
      instance = this;
      Platform.attach(this);
      HauntedGameCanvas.initResources();
   }

   public void run() {
      try {
         if (!this.resourcesLoaded) {
            // frameTimes is allocated before resetTiming, which writes into it.
            this.frameTimes = new int[FRAME_HISTORY];
            this.resetTiming();
            Platform.loadResources();
            this.setState(2);
            this.resourcesLoaded = true;
         }

         if (this.resumePending) {
            this.setState(1);
            Platform.setPhase(1);
            this.paused = false;
            this.resumePending = false;
            Platform.flush();
         }

         if (!this.paused && !this.quitting) {
            long currentTime = System.currentTimeMillis();
            int elapsedMs = (int)(currentTime - this.lastTickTime);
            this.lastTickTime = currentTime;
            // The oldest value leaves the sum capped the same way it entered, so the sum stays the
            // capped total of all eight slots. Example: a 900 ms stall adds 500 and raises the
            // average by 62.
            this.frameTimeSum -= Math.min(this.frameTimes[this.frameIndex], MAX_FRAME_MS);
            this.frameTimeSum += Math.min(elapsedMs, MAX_FRAME_MS);
            this.frameTimes[this.frameIndex] = elapsedMs;
            // Parsed as (frameIndex + 1) & 7, since + binds tighter than &, so index 7 wraps to 0.
            this.frameIndex = this.frameIndex + 1 & FRAME_HISTORY - 1;
            int averageFrameMs = this.frameTimeSum >> 3;
            if (!GameMidlet.skipNextUpdate) {
               SoftKeyHandler softKeys = Platform.getSoftKeyHandler();
               // The slot just written sits before the advanced index and holds the raw, uncapped
               // time.
               int lastSlot = this.frameIndex - 1;
               if (lastSlot < 0) {
                  lastSlot = FRAME_HISTORY - 1;
               }

               softKeys.tick(this.frameTimes[lastSlot]);
            }

            GameMidlet.skipNextUpdate = false;
            Platform.beginFrame();
            this.update(averageFrameMs);
            Platform.setPhase(2);
            Platform.flush();
         }

         Thread.yield();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // Each pass re-posts itself through callSerially. When paused or quitting the chain stops
         // and runScheduled is cleared, so startApp can post exactly one new run. Both are decided
         // under the lock, so a resume that startApp asked for meanwhile keeps the chain going.
         synchronized(this) {
            if (!this.quitting && (!this.paused || this.resumePending)) {
               Display.getDisplay(this).callSerially(this);
            } else {
               this.runScheduled = false;
            }
         }
      }

      // destroyApp(true) sets forcedDestroy, so only a conditional quit ends here with setState(3)
      // and notifyDestroyed.
      if (this.quitting && !this.forcedDestroy) {
         Platform.stop();
         Platform.release();
         this.setState(3);
         this.notifyDestroyed();
      }
   }

   protected void destroyApp(boolean unconditional) {
      Platform.stop();
      Platform.release();
      this.forcedDestroy = unconditional;
      this.quitting = true;
      if (unconditional) {
         this.setState(3);
      }
   }

   protected void pauseApp() {
      // The paused flag makes repeated pause calls do nothing.
      if (!this.paused) {
         Platform.pause();
         Platform.stop();
         this.setState(0);
         Platform.setPhase(0);
         this.paused = true;
      }
   }

   protected void startApp() {
   canvas = Platform.current;
   System.out.println("canvas ======================= "+canvas);
      Display display = Display.getDisplay(this);
      if (this.started && this.paused) {
         // lastTickTime is reset so the pause is not timed as one long frame; a run is posted only
         // if none is pending.
         this.lastTickTime = System.currentTimeMillis();
         this.resumePending = true;
         synchronized(this) {
            if (this.paused && !this.runScheduled) {
               this.runScheduled = true;
               display.callSerially(this);
            }
         }
      } else if (!this.started) {
         Platform.setActive(true);
         synchronized(this) {
            if (!this.runScheduled) {
               this.runScheduled = true;
               display.callSerially(this);
            }
         }

         this.started = true;
      }

   }

   public abstract void paint(Graphics g);

   public abstract void update(int ms);
   
   public abstract void handleTouch(int event, int ms);

   public abstract void setState(int state);

   public final void resetTiming() {
      // Requires frameTimes to be allocated.
      this.lastTickTime = System.currentTimeMillis();
      this.frameIndex = 0;

      for(int i = 0; i < FRAME_HISTORY; ++i) {
         this.frameTimes[i] = 0;
      }

      this.frameTimeSum = 0;
   }

   public static boolean openUrl(String url) {
      // Returns false only if platformRequest throws; destroyApp(false) sets quitting, so the loop
      // stops and run finishes shutdown.
      boolean opened = true;

      try {
         // platformRequest reports whether the app must exit before handling the request
         if (instance.platformRequest(url)) {
            instance.destroyApp(false);
         }
      } catch (Exception e) {
         opened = false;
      }

      return opened;
   }
}
