package com.syvavex.base.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;

/**
 * This view is intended to display the ticket amount of a BaseTable
 * Subscribes to table events to update ticket amount when it changes it options
 */
public class TicketView extends RelativeLayout implements BaseTable.OnTableChangedListener, Player.OnAccountChangedListener {

   private TextView priceValue;
   private TextView balanceValue;
   private BaseTable table;
   private boolean isListeningToState;

   public TicketView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   protected void onFinishInflate() {
      super.onFinishInflate();
      priceValue = (TextView) findViewById(R.id.priveValue);
      balanceValue = (TextView) findViewById(R.id.balanceValue);
   }

   /**
    * Subscribe to updates of the table related state events 
    */
   private void startListening() {
      // Both subscriptions are added and removed together under one flag, and only when a table is
      // set.
      if (!isListeningToState) {
         isListeningToState = true;
         if (table != null) {
            table.addOnTableChangedListener(this);
            TCPClient.getSharedClient().getDataProvider().getCurrentPlayer().addOnAccountChangedListener(this);
         }
      }
   }

   /**
    * Unsubscribe from updates of the table related state events
    */
   private void stopListening() {
      if (isListeningToState) {
         isListeningToState = false;
         if (table != null) {
            table.removeOnTableChangedListener(this);
            TCPClient.getSharedClient().getDataProvider().getCurrentPlayer().removeOnAccountChangedListener(this);
         }
      }
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      startListening();
   }

   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      stopListening();
   }

   /**
    * Returns table to which this ticket view is related to
    */
   public BaseTable getTable() {
      return table;
   }

   /**
    * Sets the table which this ticket view will be associated with.
    * If any table was assosiated with the view before - the listener
    * will be correctly removed 
    */
   public void setTable(BaseTable table) {
      // The old table is unsubscribed before the swap. Both values are then refreshed at once,
      // because the listeners report only later changes. The table must not be null here, because
      // onOptionsChanged reads it.
      stopListening();
      this.table = table;
      if (getWindowToken() != null) {
         startListening();
      }
      onOptionsChanged();
      onAccountChanged(TCPClient.getSharedClient().getDataProvider().getCurrentPlayer().getAccount());
   }

   @Override
   public void onPlayersChanged() {
      // Players changes - don't care
      // When table options will be changed - options changed will be raised
   }

   @Override
   public void onOptionsChanged() {
      // Before inflation the views are null and this update is dropped until the next event.
      if (priceValue != null) {
         priceValue.setText(table.getTicketString());
      }
   }

   @Override
   public void onAccountChanged(float newValue) {
      if (balanceValue !=null){
         // Two decimals in the default locale: 12.5 prints as "12.50", or "12,50" where the comma
         // is the decimal separator.
         balanceValue.setText(String.format("%.2f", newValue));
      }
   }

   @Override
   public void onPlayersSwap() {
      // Players changes - don't care
      // When table options will be changed - options changed will be raised
   }
}
