package com.syvavex.base.game.model;

import android.os.Handler;
import android.os.Looper;

import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.zenberel.utils.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * Per-side countdown in whole seconds, ticked once a second on the main thread by the Handler
 * reposting this Runnable. The BLACK side is kept in redSeconds.
 */
public class Clock implements Runnable {
   private int timePerMove;

   private int whiteSeconds;
   private int redSeconds;
   private Color activeColor;
   private Handler mainThreadHandler;
   private List<OnClockListener> listeners;

   private BaseGameState gameState;

   private long lastUrge;

   private static final long URGE_DELAY = 4 * 1000; //4 sec;

   /**
    * Both sides start with the full timePerMove.
    */
   Clock(BaseGameState gameState, int timePerMove) {
      this.mainThreadHandler = new Handler(Looper.getMainLooper());
      this.listeners = new LinkedList<OnClockListener>();
      this.gameState = gameState;
      this.timePerMove = timePerMove;
      this.whiteSeconds = timePerMove;
      this.redSeconds = timePerMove;
   }

   /**
    * Stops the game timer. No clock would be ticking after this function is
    * called
    */
   public void stopClock() {
      // With no active color, run decrements nothing. The pending tick is also cancelled.
      activeColor = null;
      mainThreadHandler.removeCallbacks(this);
      for (OnClockListener listener : listeners) {
         listener.onClockStoped();
      }
   }

   /**
    * Starts the clock for the specified color
    * 
    * @param color
    *           - the color whose clock must be started, if null - all clocks are
    *           stopped
    * @param restart
    *           - true if time for the color must be restarted, false if time
    *           must be continued
    */
   public void startClock(Color color, boolean restart) {
      if (color == null) {
         stopClock();
      } else {
         activeColor = color;
         if (restart) {
            if (activeColor == Color.WHITE) {
               whiteSeconds = timePerMove;
            } else {
               redSeconds = timePerMove;
            }
         }
         // Removing before posting keeps repeated starts from stacking several ticks per second.
         mainThreadHandler.removeCallbacks(this);
         mainThreadHandler.postDelayed(this, 1000);
         for (OnClockListener listener : listeners) {
            listener.onClockActivated(activeColor);
         }
      }
   }

   /**
    * Sets the time for the specified color
    * 
    * @param color
    *           - color to change time
    * @param timeRemaining
    *           - new time remaining
    */
   public void setTime(Color color, int timeRemaining) {
      Log.d("set time " + timeRemaining + " for color " + color);
      if (color == null) {
         throw new NullPointerException();
      }
      if (color == Color.WHITE) {
         // Negative values clamp to 0, so -3 is stored as 0.
         whiteSeconds = Math.max(0, timeRemaining);
      } else {
         redSeconds = Math.max(0, timeRemaining);
      }
   }

   /**
    * Returns the remaining time for the specified color
    * 
    * @param color
    *           - color to returns time
    * @return time remaining for the color (in seconds)
    */
   public int getRemainingTime(Color color) {
      // Any color other than WHITE, including null, reads the BLACK counter.
      return (color == Color.WHITE) ? whiteSeconds : redSeconds;
   }

   /**
    * Returns the elapsed time for the specified color
    * 
    * @param color
    *           - color to returns time
    * @return time elapsed for the color (in seconds)
    */
   public int getElapsedTime(Color color) {
      // If setTime gave more than timePerMove, this is negative. For example, 60 - 75 = -15.
      return timePerMove - getRemainingTime(color);
   }

   /**
    * Returns the color that has the clock ticking for this moment
    * 
    * @return Color for which current timer is ticking for
    */
   public Color getActiveClock() {
      return activeColor;
   }

   /**
    * Sends CHECK_TIME only for the opponent's color, only while this player is in a running game,
    * and at most once per URGE_DELAY. Because lastUrge starts at 0, the first urge goes out at
    * once.
    */
   private void urgePlayer(Color c){
      if (gameState.shouldUrgeOtherPlayer()){
         TCPClient client = TCPClient.getSharedClient();
         Player me = client.getDataProvider().getCurrentPlayer();
         BaseTable table = client.getDataProvider().getMyTable();
         if ((me != null) && (table != null) && table.getGameState().isGameInProgress() && me.isPlaying(table) && table.getGameState().getMyColor() != c && lastUrge + URGE_DELAY < System.currentTimeMillis()) {
            Log.d("Sending check time");
            client.sendPlay(TCPClient.PlayCommand.CHECK_TIME, me.getPid(), table.getTid());
            lastUrge = System.currentTimeMillis();
         }
      }
   }

   @Override
   public void run() {
      if (activeColor == Color.WHITE) {
         int prev = whiteSeconds;
         whiteSeconds--;
         // While a counter stays at 0, every tick tries to urge again, throttled to once per 4
         // seconds.
         if (whiteSeconds <= 0) {
            whiteSeconds = 0;
            urgePlayer(Color.WHITE);
         }
         // prev > 0 limits expiry handling to the single tick that reaches zero.
         if ((whiteSeconds == 0) && (prev > 0)) {
            // Seems like someone's time has expired
            TCPClient client = TCPClient.getSharedClient();
            Player me = client.getDataProvider().getCurrentPlayer();
            BaseTable table = client.getDataProvider().getMyTable();
            // Returning here skips both the repost and the tick event, so only startClock resumes
            // the clock.
            if ((me == null) || (table == null) || !table.getGameState().isGameInProgress() || !me.isPlaying(table)) {
               // Not playing this game - the clock stops ticking here
               return;
            }
            // So it was MY expired call
            if (table.getGameState().getMyColor() == Color.WHITE) {
               // Only this player's own expiry is reported; the opponent's expiry is handled
               // through the urge requests.
               gameState.onMyTimeExpired();
            }
         }
      }
      if (activeColor == Color.BLACK) {
         int prev = redSeconds;
         redSeconds--;
         if (redSeconds <= 0) {
            redSeconds = 0;
            urgePlayer(Color.BLACK);
         }
         if ((redSeconds == 0) && (prev > 0)) {
            // Seems like someone's time has expired
            TCPClient client = TCPClient.getSharedClient();
            Player me = client.getDataProvider().getCurrentPlayer();
            BaseTable table = client.getDataProvider().getMyTable();
            if ((me == null) || (table == null) || !table.getGameState().isGameInProgress() || !me.isPlaying(table)) {
               // Not playing this game - the clock stops ticking here
               return;
            }
            // So it was MY expired call
            if (table.getGameState().getMyColor() == Color.BLACK) {
               gameState.onMyTimeExpired();
            }
         }

      }
      // The next tick is posted before listeners run, so a listener calling stopClock cancels it.
      mainThreadHandler.postDelayed(this, 1000);
      // Listeners must not add or remove themselves during a callback, because the list is being
      // iterated.
      for (OnClockListener listener : listeners) {
         listener.onClockTick(activeColor);
      }
   }

   public void addOnClockListener(OnClockListener listener) {
      // Duplicates are ignored, so each listener is notified once.
      if (!listeners.contains(listener)) {
         listeners.add(listener);
      }
   }

   public void removeOnClockListener(OnClockListener listener) {
      listeners.remove(listener);
   }

}
