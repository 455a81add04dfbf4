/*
 * A status bar that shows one game message and, when the message matches a ButtonType, an action
 * button beside the shortened text. Messages arrive through displayMessage or from the attached
 * BaseGameState via onStatusMessageChanged. A message set before inflation is kept in message and
 * applied in onFinishInflate. Registration with the state follows the window: attaching starts
 * listening, detaching stops it, and setState swaps registrations. Button clicks are routed by the
 * current buttonType to the OnStatusLineButtonClickListener.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.OnStatusMessageChangedListener;

public class StatusLine extends RelativeLayout implements OnStatusMessageChangedListener {
   public static final float DEFAULT_TEXT_SIZE = 14;
   public static final float SMALL_TEXT_SIZE = 11;
   private TextView mainLine;
   private Button button;
   /**
    * Last message passed to displayMessage, kept so onFinishInflate can show a message set before
    * the child views existed.
    */
   private CharSequence message;
   private BaseGameState state;

   /**
    * True while registered, or due to be registered, with state; it stops this listener from being
    * added or removed twice.
    */
   private boolean isListeningToState;
   /**
    * Type picked by the last non-empty displayMessage, and the click handler dispatches on it; an
    * empty message hides the button but leaves this value unchanged.
    */
   private ButtonType buttonType;

   public StatusLine(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   protected void onFinishInflate() {
      super.onFinishInflate();
      // The layout must provide children with ids mainLine and button; only displayMessage checks
      // that they exist before using them.
      mainLine = (TextView)findViewById(R.id.mainLine);
      button = (Button)findViewById(R.id.button);

      button.setOnClickListener(new OnClickListener() {

         @Override
         public void onClick(View v) {
            // A click does nothing until a message has produced a button type and a listener is
            // set; each type calls its own callback.
            if ((buttonType != null) && (onStatusLineButtonClickListener != null)) {
               switch (buttonType) {
               case CONTINUE:
                  onStatusLineButtonClickListener.onContinueClicked();
                  break;
               case NEWGAME:
                  onStatusLineButtonClickListener.onNewGameClicked();
                  break;
               case START:
                  onStatusLineButtonClickListener.onStartClicked();
                  break;
               case UNDO:
                  onStatusLineButtonClickListener.onUndoClicked();
                  break;
               case SHOW:
                  onStatusLineButtonClickListener.onShowClicked();
                  break;
               case CONFIRM:
                  onStatusLineButtonClickListener.onConfirmClicked();
                  break;
               case SCORE:
                  onStatusLineButtonClickListener.onScoreClicked();
                  break;
               case PASS:
                  onStatusLineButtonClickListener.onPassClicked();
                  break;
               case INVITE:
                  onStatusLineButtonClickListener.onInviteClicked();
                  break;
               case CANCEL:
                  onStatusLineButtonClickListener.onCancelClicked();
                  break;
               case KNOCK:
                  onStatusLineButtonClickListener.onKnockClicked();
                  break;
               default:
                  break;
               }
            }
         }
      });
      // isInEditMode is true in the layout editor preview, and there the stored message is not
      // applied.
      if (!isInEditMode()) {
         displayMessage(message);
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

   public BaseGameState getState() {
      return state;
   }

   /**
    * Resolves a string resource id and then shows it like any other message.
    */
   public void displayMessage(int res) {
      CharSequence message = getContext().getString(res);
      displayMessage(message);
   }

   @Override
   public void setLayoutParams(ViewGroup.LayoutParams params) {
      super.setLayoutParams(params);
   }

   public void displayMessage(CharSequence message) {
      this.message = message;
      if (mainLine != null) { // if not inflated - this will hold for later
         // Null and empty text both clear the line and hide the button.
         if (TextUtils.isEmpty(message)) {
            mainLine.setText("");
            button.setVisibility(View.GONE);
         } else {
            // When ButtonType recognizes the message, the button takes that type's text and
            // mainLine gets the text returned by messageWithoutButton; otherwise the whole message
            // goes to mainLine and the button is hidden.
            buttonType = ButtonType.buttonTypeForMessage(message);
            if (buttonType != null) {
               button.setVisibility(View.VISIBLE);
               button.setText(buttonType.text);

               mainLine.setText(buttonType.messageWithoutButton(message));
            } else {
               mainLine.setText(message);
               button.setVisibility(View.GONE);
            }
         }
      }
   }

   /**
    * Unregisters from the previous state before replacing it, shows the new state's current
    * message at once, then registers with the new state.
    */
   public void setState(BaseGameState state) {
      stopListening();
      this.state = state;
      displayMessage(state.getStatusMessage());
      startListening();
   }

   private void startListening() {
      if (!isListeningToState) {
         isListeningToState = true;
         if (state != null) {
            state.addOnStatusMessageChangedListener(this);
         }
      }
   }

   private void stopListening() {
      if (isListeningToState) {
         isListeningToState = false;
         if (state != null) {
            state.removeOnStatusMessageChangedListener(this);
         }
      }
   }

   public void setTextColor(int color) {
      mainLine.setTextColor(color);
      button.setTextColor(color);
   }

   /**
    * TextView.getTextSize reports pixels, while setTextSize takes dip, so the two values differ by
    * the screen density.
    */
   public float getTextSize() {
      return mainLine.getTextSize();
   }

   public void setTextSize(float size) {
      mainLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
      button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
   }

   @Override
   public void onStatusMessageChanged(String newStatusMessage, float fontSize) {
      this.setTextSize(fontSize);
      displayMessage(newStatusMessage);
   }

   public static interface OnStatusLineButtonClickListener {
      void onContinueClicked();

      void onUndoClicked();

      void onNewGameClicked();

      void onStartClicked();

      void onShowClicked();

      void onConfirmClicked();

      void onScoreClicked();

      void onPassClicked();

      void onInviteClicked();

      void onCancelClicked();

      void onKnockClicked();
   }

   /**
    * Every callback is empty, so a subclass can override only the buttons it handles.
    */
   public static class OnStatusLineClickDefaultListener implements OnStatusLineButtonClickListener {

      @Override
      public void onContinueClicked() {
      }

      @Override
      public void onUndoClicked() {
      }

      @Override
      public void onNewGameClicked() {
      }

      @Override
      public void onStartClicked() {
      }

      @Override
      public void onShowClicked() {
      }

      @Override
      public void onConfirmClicked() {
      }

      @Override
      public void onScoreClicked() {
      }

      @Override
      public void onPassClicked() {
      }

      @Override
      public void onInviteClicked() {
      }

      @Override
      public void onCancelClicked() {
      }

      @Override
      public void onKnockClicked() {
      }
   }

   protected OnStatusLineButtonClickListener onStatusLineButtonClickListener;

   public OnStatusLineButtonClickListener getOnStatusLineButtonClickListener() {
      return onStatusLineButtonClickListener;
   }

   public void setOnStatusLineButtonClickListener(OnStatusLineButtonClickListener onStatusLineButtonClickListener) {
      this.onStatusLineButtonClickListener = onStatusLineButtonClickListener;
   }
}
