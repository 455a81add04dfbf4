/*
 * Counts down a reconnection limit on the main thread and, once the limit is reached, keeps asking
 * the server to act on the timeout. startTimer records a wall-clock start and posts timerLoop,
 * which reschedules itself and notifies tick listeners on each run until stopTimer removes it. The
 * pm flag selects which variant of each server command is sent, both by the loop and by takeWin,
 * abortGame and waitAgain. Those three methods also raise commandSent for fifteen seconds.
 */
package com.syvavex.base.game.model;

import android.os.Handler;
import android.os.Looper;

import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;

import java.util.LinkedList;
import java.util.List;

public class ReconnectionTimer {
   public enum TimerType {
      NORMAL(0), SHORT(1);

      public final int value;

      private TimerType(int value) {
         this.value = value;
      }

      /**
       * Searches the constants in order; an unknown value returns null.
       */
      public static TimerType fromValue(int value) {
         for (int i = 0; i < TimerType.values().length; i++) {
            TimerType currentValue = TimerType.values()[i];
            if (currentValue.value == value) {
               return currentValue;
            }
         }
         return null;
      }
   }

   public static interface OnTimerTickListener {
      void onTimerTick();

      void onTimerReady();
   }

   private long startTimeMs;
   private long timeElapsed;

   /**
    * Time limit, in milliseconds
    */
   private long timeLimitMs;

   /**
    * True once the timer is ready; listeners are notified when it is set
    */
   private boolean ready;

   /**
    * True while the timer loop is running
    */
   private boolean timerRunning;

   /**
    * Type of the timer
    */
   private TimerType type;

   /**
    * True if the PM variants of the commands are sent
    */
   private boolean pm;
   /**
    * True if a command has been sent to the server
    */
   private boolean commandSent;

   private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

   private Runnable timerLoop = new Runnable() {
      @Override
      public void run() {
         // step returns false once the elapsed time has reached the limit.
         boolean timeout = !step();

         if (timeout) {
            if (isPm()) {
               TCPClient.getSharedClient().sendPlay(TCPClient.PlayCommand.CHECK_TIME, myPid, myTid);
            } else {
               TCPClient.getSharedClient().sendService(TCPClient.ServiceType.R_TIMO, 0, myTid);
            }
            // After the timeout the loop keeps running, repeating the timeout request every 4
            // seconds instead of ticking each second.
            mainThreadHandler.postDelayed(this, 4000);
         } else {
            mainThreadHandler.postDelayed(this, 1000);
         }
         notifyListeners();
      }

   };

   private List<OnTimerTickListener> listeners = new LinkedList<OnTimerTickListener>();

   private int myPid;
   private int myTid;

   public TimerType getType() {
      return type;
   }

   public void setType(TimerType type) {
      // Null is stored as NORMAL, so getType returns null only before any setType call.
      this.type = type == null ? TimerType.NORMAL : type;
   }

   public boolean isReady() {
      return ready;
   }

   public void setReady(boolean ready) {
      this.ready = ready;
      // Listeners are told only when ready becomes true; clearing it notifies nobody.
      if (ready) {
         for (OnTimerTickListener listener : listeners) {
            listener.onTimerReady();
         }
      }
   }

   private static long RECONNECTION_LIMIT_MS = 120 * 1000; // 2 minutes (120
                                                           // sec)

   public static void setDefaultReconnectionTime(
      long timeMs) {
      // The value is read only in the constructor, so it changes the limit of timers created
      // afterwards, not of existing ones.
      RECONNECTION_LIMIT_MS = timeMs;
   }

   public ReconnectionTimer(int myPid, int myTid) {
      this.myPid = myPid;
      this.myTid = myTid;
      timeLimitMs = RECONNECTION_LIMIT_MS;
   }

   public void startTimer() {
      if (!timerRunning) {
         timerRunning = true;
         // Elapsed time is measured from this wall-clock start rather than by counting ticks, so
         // late handler callbacks do not make the timer drift.
         startTimeMs = System.currentTimeMillis();
         timeElapsed = 0;
         // Clears any leftover post before scheduling the first tick one second from now; a call
         // while already running is ignored above.
         mainThreadHandler.removeCallbacks(timerLoop);
         mainThreadHandler.postDelayed(timerLoop, 1000);
      }
   }

   public void stopTimer() {
      if (timerRunning) {
         timerRunning = false;
         mainThreadHandler.removeCallbacks(timerLoop);
      }
   }

   public boolean isPm() {
      return pm;
   }

   public void setPm(boolean pm) {
      this.pm = pm;
   }

   private boolean step() {
      timeElapsed = System.currentTimeMillis() - startTimeMs;
      boolean result = true;
      // Elapsed time is clamped to the limit, so the remaining time never goes negative.
      if (timeLimitMs <= timeElapsed) {
         result = false;
         timeElapsed = timeLimitMs;
      }
      return result;
   }

   public int getSecondsRemaining() {
      long timeRemainingMs = timeLimitMs - timeElapsed;
      // Rounds to the nearest second: with a 120000 ms limit and 1400 ms elapsed, the remaining
      // 118600 ms gives 119. Before the first tick elapsed is 0, so the full limit is reported.
      return (int)Math.round((double)timeRemainingMs / 1000);
   }

   private void notifyListeners() {
      for (OnTimerTickListener listener : listeners) {
         listener.onTimerTick();
      }
   }

   public void addOnTimerTickListener(OnTimerTickListener listener) {
      if (!listeners.contains(listener)) {
         listeners.add(listener);
      }
   }

   public void removeOnTimerTickListener(OnTimerTickListener listener) {
      listeners.remove(listener);
   }

   private void setCommandSent() {
      commandSent = true;
      // Each call schedules its own reset 15 seconds later.
      mainThreadHandler.postDelayed(new Runnable() {
         @Override
         public void run() {
            commandSent = false;
         }
      }, 15000); // 15 sec
   }

   public boolean isCommandSent() {
      return commandSent;
   }

   /**
    * Throws with the connection state and list sizes in the message when the player or their table
    * is missing, because callers use both right after this check.
    */
   private void checkValidity(Player me) {
      TCPClient client = TCPClient.getSharedClient();
      if (me == null) {
         throw new NullPointerException("No current player, " + client.isConnected() + " "
                  + client.getDataProvider().getPlayersList().size() + " "
                  + client.getDataProvider().getCurrentPlayerPid());
      } else if (me.getTable() == null) {
         throw new NullPointerException("No table " + client.isConnected() + " "
                  + client.getDataProvider().getTables().size());
      }
   }

   public void takeWin() {
      TCPClient client = TCPClient.getSharedClient();
      Player me = client.getDataProvider().getCurrentPlayer();
      checkValidity(me);
      client.sendTableOp(me.getPid(), me.getTable().getTid(), isPm() ? TCPClient.TableOpMode.WIN_PM : TCPClient.TableOpMode.WIN_R);
      setCommandSent();
   }

   public void abortGame() {
      TCPClient client = TCPClient.getSharedClient();
      Player me = client.getDataProvider().getCurrentPlayer();
      checkValidity(me);
      client.sendTableOp(me.getPid(), me.getTable().getTid(), isPm() ? TCPClient.TableOpMode.ABORT_PM : TCPClient.TableOpMode.ABORT_R);
      setCommandSent();
   }

   public void waitAgain() {
      TCPClient client = TCPClient.getSharedClient();
      Player me = client.getDataProvider().getCurrentPlayer();
      checkValidity(me);
      client.sendService(isPm() ? TCPClient.ServiceType.PM_WAIT : TCPClient.ServiceType.R_WAIT, 0, me.getTable().getTid());
      setCommandSent();
   }

}
