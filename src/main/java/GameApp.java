/*
 * Reads the application's descriptor properties into static settings, persists sound, progress and
 * HUD data in a fixed-size record, and runs the frame loop that updates and paints the game.
 * midlet must be set before any property is read, and readConfig should run before createCanvas
 * because resizeBuffers depends on doubleBuffer. resumeGame starts a thread on the canvas, and
 * runGameLoop lets only one thread run the loop at a time through the gameThread/loopThread pair.
 * Updates and paints both lock midlet, and the loop hands frames to paintFrame through
 * readyToPaint, forceRedraw and needsFullRepaint.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameApp {
   /**
    * Index 0 is true only when upsell is enabled and its URL is non-empty; index 2 is true when
    * demo mode is enabled.
    */
   public static final boolean[] featureFlags = new boolean[3];
   public static GameCanvas canvas;
   public static Ninjas99 midlet;
   /**
    * Milliseconds between frames above which the loop calls pauseGame(false); 0 turns the check
    * off.
    */
   private static int idleThreshold = 0;
   public static Thread[] threads = new Thread[4];
   private static boolean readyToPaint = true;
   public static boolean paused = true;
   /**
    * Set by pauseGame and cleared at the start of each loop pass; while set, paintFrame draws the
    * background again after the game.
    */
   private static boolean forceRedraw = false;
   public static Display display;
   public static int bufferHeight;
   public static int bufferWidth;
   public static int halfBufferHeight;
   public static int halfBufferWidth;
   private static boolean doubleBuffer;
   private static Image backBuffer = null;
   private static Graphics backGraphics = null;
   public static String pendingUrl = null;
   private static long lastFrameTime;
   private static long lastDelta;
   private static long totalTime;
   public static int yieldCount = 0;
   private static Thread gameThread;
   private static Thread loopThread;
   public static String demoUrl;
   private static String upgradePrompt;
   public static String demoInfoText;
   public static String playExpiredText;
   private static String timeExpiredText;
   public static int demoPlayLimit;
   public static int demoPlaysLeft;
   public static int demoTimeLimit;
   public static int demoCounter;
   public static int demoGameLimit;
   public static String defaultSettings;
   public static String wapType;
   public static String upsellUrl;
   public static boolean cheatsEnabled;
   public static boolean ignoreNotify = true;
   private static int canvasVariance;
   public static String appVersion;
   public static String statusText;
   public static boolean needsFullRepaint = true;
   /**
    * Raw gap of the latest frame, taken before gaps over a second are replaced.
    */
   static long frameDelta = 1L;

   public static GameCanvas createCanvas() {
      canvas = new GameCanvas();
      display = Display.getDisplay(midlet);
      // Added to the canvas height in resizeBuffers; a non-numeric value makes parseInt throw.
      canvasVariance = Integer.parseInt(readProperty("Glu-Canvas-Variance", "0"));
      resizeBuffers(canvas.getWidth(), canvas.getHeight());
      return canvas;
   }

   public static void collectGarbage() {
      System.gc();
   }

   public static void readConfig() {
      appVersion = readProperty("MIDlet-Version", "1.0.0");
      Localization.setLocale(readProperty("Glu-Locale", null));
      // The defaults -6, -7 and -11 apply only when the property is absent.
      KeyConfig.leftKeyCode = Integer.parseInt(readProperty("Glu-Left-Key-Code", String.valueOf(-6)));
      KeyConfig.rightKeyCode = Integer.parseInt(readProperty("Glu-Right-Key-Code", String.valueOf(-7)));
      KeyConfig.backKeyCode = Integer.parseInt(readProperty("Glu-Back-Key-Code", String.valueOf(-11)));
      KeyConfig.releaseAllKeys = StringUtils.parseBoolean(readProperty("Glu-Release-All-Keys", null));
      KeyConfig.setSoftkeyReverse(StringUtils.parseBoolean(readProperty("Glu-Softkey-Reverse", null)));
      ignoreNotify = StringUtils.parseBoolean(readProperty("Glu-Ignore-Notify", null));
      wapType = readProperty("Glu-Wap-Type", "0");
      // "push" is accepted as an alias for "2".
      if(wapType.equals("push")) {
         wapType = "2";
      }

      featureFlags[0] = StringUtils.parseBoolean(readProperty("Glu-Upsell-Enabled", null));
      if(featureFlags[0]) {
         upsellUrl = readProperty("Glu-Upsell-URL", null);
         if(upsellUrl == null || upsellUrl.length() == 0) {
            featureFlags[0] = false;
         }
      }

      doubleBuffer = StringUtils.parseBoolean(readProperty("Glu-Use-Double-Buffer", null));
      cheatsEnabled = StringUtils.parseBoolean(readProperty("Glu-Cheats-Enable", null));
      Localization.testLocalisation = StringUtils.parseBoolean(readProperty("Glu-Test-Localisation", null));
      idleThreshold = Integer.parseInt(readProperty("Glu-Idle-Threshold", "0"));
   }

   public static void loadDemoConfig() {
      featureFlags[2] = StringUtils.parseBoolean(readProperty("Glu-Demo-Enabled", null));
      if(featureFlags[2]) {
         demoUrl = readProperty("Glu-Demo-URL", null);
         Game.dialogTexts[3] = readProperty("Glu-Demo-Menu", Localization.getString(570360224));
         demoPlayLimit = Integer.parseInt(readProperty("Glu-Demo-Play-Limit", "0"));
         demoTimeLimit = Integer.parseInt(readProperty("Glu-Demo-Time-Limit", "0"));
         demoGameLimit = Integer.parseInt(readProperty("Glu-Demo-Game-Limit", "0"));
         String infoText = readProperty("Glu-Demo-Info-Text", Localization.getString(570360188));
         int start = 0;
         Vector partList = new Vector();

         // split the info text on '|'
         int separator;
         // For "A|B|C" this adds "A" and "B", and the line below adds the trailing "C"; text
         // without a separator yields one part.
         while((separator = infoText.indexOf(124, start)) != -1) {
            partList.addElement(infoText.substring(start, separator));
            start = separator + 1;
         }

         partList.addElement(infoText.substring(start));
         String[] parts = new String[partList.size()];
         partList.copyInto(parts);
         // parts[0] through parts[4] are indexed, so the info text needs at least five segments.
         demoInfoText = parts[0] + "|";
         if(demoGameLimit != 0) {
            demoInfoText += StringUtils.substituteArgs(parts[1], new String[]{"" + demoGameLimit});
         }

         if(demoTimeLimit != 0) {
            // The limit is held in milliseconds and shown in seconds, e.g. 300000 becomes "300".
            demoInfoText += StringUtils.substituteArgs(parts[2], new String[]{"" + demoTimeLimit / 1000});
         }

         if(demoPlayLimit != 0) {
            demoInfoText += StringUtils.substituteArgs(parts[3], new String[]{"" + demoPlayLimit});
         }

         // When no limit is configured, the demo falls back to a one-game limit.
         if(demoGameLimit == 0 && demoTimeLimit == 0 && demoPlayLimit == 0) {
            demoGameLimit = 1;
            demoInfoText += StringUtils.substituteArgs(parts[1], new String[]{"" + demoGameLimit});
         }

         demoInfoText = demoInfoText + " " + parts[4];
         playExpiredText = readProperty("Glu-Demo-Play-Exp", Localization.getString(570360325));
         timeExpiredText = readProperty("Glu-Demo-Time-Exp-Prompt", Localization.getString(570360337));
         upgradePrompt = readProperty("Glu-Demo-Upgrade-Prompt", Localization.getString(570360324));
         playExpiredText += upgradePrompt;
         timeExpiredText += upgradePrompt;
         readProperty("Glu-Demo-Unavailable-Text", Localization.getString(570360318));
         // Plays left come from the first byte of record 2, or start at the full play limit when
         // that record does not exist.
         if(SaveStore.hasRecord(2)) {
            demoPlaysLeft = SaveStore.readRecord(2, 1)[0];
         } else {
            demoPlaysLeft = demoPlayLimit;
         }
      }

   }

   /**
    * Reads record 0 in the same order saveData writes it: the sound flag, then ProgressData, then
    * Hud. An IOException deletes the record, and defaults are applied with sound off.
    */
   public static void loadSaveData() {
      boolean loaded = false;
      if(SaveStore.hasRecord(0)) {
         try {
            byte[] data = SaveStore.readRecord(0, 1);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            Sound.enabled = input.readBoolean();
            ProgressData.load(input);
            Hud.load(input);
            loaded = true;
         } catch (IOException e) {
            SaveStore.deleteRecord(0);
         }
      }

      if(!loaded) {
         Sound.enabled = false;
         ProgressData.reset();
         Hud.settings = defaultSettings;
         Hud.apply();
      }

      if(featureFlags[2]) {
         if(SaveStore.hasRecord(2)) {
            demoPlaysLeft = SaveStore.readRecord(2, 1)[0];
         } else {
            demoPlaysLeft = demoPlayLimit;
         }
      }

   }

   /**
    * The write order must match loadSaveData. If an IOException occurs, nothing is written and the
    * error is ignored.
    */
   public static void saveData() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
         DataOutputStream output = new DataOutputStream(bytes);
         output.writeBoolean(Sound.enabled);
         ProgressData.save(output);
         Hud.save(output);

         // pad the record to a fixed 512 bytes
         for(int padding = 512 - bytes.size(); padding-- > 0; bytes.write(0)) {
            ;
         }

         bytes.close();
         SaveStore.writeRecord(0, 1, bytes.toByteArray());
      } catch (IOException e) {
         ;
      }

   }

   /**
    * The back image is replaced only under double buffering, when none exists or the new size is
    * larger, so a shrink keeps the bigger image. With variance 10, 240x320 becomes 240x330 with
    * halves 120 and 165.
    */
   public static void resizeBuffers(int width, int height) {
      height += canvasVariance;
      if(doubleBuffer && (backBuffer == null || height > bufferHeight || width > bufferWidth)) {
         backBuffer = null;
         backBuffer = Image.createImage(width, height);
         backGraphics = backBuffer.getGraphics();
      }

      bufferWidth = width;
      halfBufferWidth = width >>> 1;
      bufferHeight = height;
      halfBufferHeight = height >>> 1;
   }

   /**
    * A thread that finds another loop running spins while holding the canvas lock. It gives up if
    * it is no longer gameThread; otherwise it claims loopThread once that is cleared.
    */
   public static void runGameLoop() {
      Thread currentThread = Thread.currentThread();
      synchronized(canvas) {
         while(loopThread != null) {
            if(gameThread != currentThread) {
               return;
            }

            MathUtil.sleep(0L);
         }

         loopThread = currentThread;
      }

      do {
         forceRedraw = false;

         long now;
         long delta;
         // Busy-waits until at least 10 ms have passed since the previous frame.
         while((delta = (now = System.currentTimeMillis()) - lastFrameTime) < 10L) {
            ;
         }

         lastFrameTime = now;
         if(idleThreshold > 0 && delta > idleThreshold) {
            pauseGame(false);
         }

         frameDelta = delta;

         try {
            // A fixed 65 ms sleep each pass caps the frame rate, on top of the later sleep.
            Thread.sleep(65L);
         } catch (Exception e) {
            ;
         }

         // A gap over a second, such as after a suspension, reuses the previous delta; resumeGame
         // seeds it with 1000.
         if(delta > 1000L) {
            delta = lastDelta;
         }

         lastDelta = delta;
         if(paused) {
            MathUtil.sleep(0L);
         } else {
            // The same midlet lock is taken by paintFrame, so a paint never sees a half-finished
            // update.
            synchronized(midlet) {
               Device.update();
               KeyConfig.update();
               Game.update((int)delta);
            }

            // State 38 ends the application; a pending URL is opened before destroying, and if
            // that request throws the URL is cleared and the app is destroyed all the same.
            if(Game.state == 38) {
               // Clearing gameThread makes this loop exit at its final check.
               gameThread = null;
               if(pendingUrl != null) {
                  try {
                     midlet.platformRequest(pendingUrl);
                     midlet.notifyDestroyed();
                  } catch (Exception e) {
                     midlet.notifyDestroyed();
                  }

                  pendingUrl = null;
               } else {
                  midlet.notifyDestroyed();
               }
            }
         }

         if(!paused) {
            // paintFrame draws the game only while this is set, then clears it.
            readyToPaint = true;
            // Under double buffering the frame is drawn into the back image here, so a paint of
            // other graphics just copies that image.
            if(doubleBuffer && backGraphics != null) {
               paintFrame(backGraphics);
            }

            canvas.repaint();
            canvas.serviceRepaints();
         }

         long sleepTime = 0L;
         // sleepTime starts at 0, so the result is always 5 ms when yieldCount is 0; any other
         // yieldCount means no sleep here.
         if(yieldCount == 0) {
            sleepTime = Math.max(sleepTime - delta, 5L);
         }

         totalTime += delta;
         if(sleepTime > 0L) {
            MathUtil.sleep(sleepTime);
         }

         // A new or cleared gameThread ends this loop, and it releases loopThread so a waiting
         // thread can take over.
         if(gameThread != currentThread) {
            loopThread = null;
            return;
         }
      } while(true);

   }

   /**
    * All exceptions raised while painting are swallowed.
    */
   public static void paintFrame(Graphics graphics) {
      try {
         synchronized(midlet) {
            if(doubleBuffer && graphics != backGraphics) {
               graphics.drawImage(backBuffer, 0, 0, 0);
            } else {
               if(!readyToPaint) {
                  return;
               }

               // After a pause the whole background is cleared and redrawn once before the game
               // paints over it.
               if(needsFullRepaint) {
                  Background.clear(graphics);
                  Background.draw(graphics, 0);
                  needsFullRepaint = false;
               }

               Game.paint(graphics);
               KeyConfig.draw(graphics);
               if(forceRedraw) {
                  Background.clear(graphics);
                  Background.draw(graphics, 0);
               }
            }

            readyToPaint = false;
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * With stopLoop false, only the redraw and key state are reset. With true, the loop thread is
    * also stopped, paused is set, text is locked and sound stops. forceRedraw is set even when the
    * game is already paused.
    */
   protected static void pauseGame(boolean stopLoop) {
      if(!paused) {
         if(stopLoop) {
            gameThread = null;
            paused = true;
            Localization.textLocked = true;
            Sound.stop();
         }

         ProgressData.needsRedraw = true;
         KeyConfig.reset(-1);
         needsFullRepaint = true;
         TextView.enabled = true;
      }

      forceRedraw = true;
   }

   /**
    * Runs only while paused. It resets frame timing so the first delta is small and starts a new
    * thread on the canvas; any loop still running sees gameThread change and exits.
    */
   protected static void resumeGame() {
      TextView.enabled = true;
      if(paused) {
         paused = false;
         Localization.textLocked = false;
         Game.scheduleMusic();
         lastFrameTime = System.currentTimeMillis();
         lastDelta = 1000L;
         gameThread = new Thread(canvas);
         gameThread.start();
      }

   }

   /**
    * Returns the property trimmed, or the default untrimmed when the property is absent.
    */
   private static String readProperty(String key, String defaultValue) {
      String value;
      if((value = midlet.getAppProperty(key)) == null) {
         return defaultValue;
      } else {
         return value.trim();
      }
   }

   public static void startMainThread() {
      threads[0] = new Thread(midlet);
      threads[0].start();
   }
}
