/**
 * Keeps five countdown timers, each with an active flag, remaining time and reload value.
 * startTimer makes a one-shot timer, and startDefaultTimer makes timer 1 repeat every 250.
 * tickTimer subtracts the elapsed time and reports at most one firing per call. A repeating timer
 * keeps its overshoot: remaining 20 with elapsed 30 gives -10 + 250 = 240. A one-shot timer is
 * deactivated when it fires.
 */
public final class TimerBank {
   private static boolean[] active = new boolean[5];
   private static int[] remaining = new int[5];
   private static int[] reload = new int[5];

   /** Stops every timer, then starts the default one: timer 1, repeating every 250. */
   public static void resetAll() {
      for(int timer = 0; timer < 5; ++timer) {
         active[timer] = false;
      }
      startDefaultTimer();
   }

   public static boolean isFirstActive() {
      return active[0];
   }

   public static void startTimer(int timer, int duration) {
      reload[timer] = 0;
      remaining[timer] = duration;
      active[timer] = true;
   }

   public static void startDefaultTimer() {
      startTimer(1, 250);
      reload[1] = 250;
   }

   public static boolean tickTimer(int timer, int elapsed) {
      boolean fired = false;
      if(active[timer]) {
         remaining[timer] -= elapsed;
         if(remaining[timer] <= 0) {
            if(reload[timer] > 0) {
               remaining[timer] += reload[timer];
            } else {
               active[timer] = false;
            }

            fired = true;
         }
      }

      return fired;
   }
}
