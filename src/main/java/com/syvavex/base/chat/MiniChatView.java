/*
 * A chat list that polls a ChatDataSource once a second while it is attached to a window, and
 * rebuilds its rows only when the source's list version differs from the last one shown. Setting
 * the source or the participant filter sets the stored version back to -1 so the next poll
 * rebuilds. With a participant list, only lines whose sender and receiver are both in the list are
 * kept.
 */
package com.syvavex.base.chat;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ListView;

import com.syvavex.base.model.ChatDataSource;
import com.syvavex.base.model.ChatLine;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class MiniChatView extends ListView{

    private ChatDataSource dataSource;
    private List<Integer> privateParticipants = null;
    private ChatActivity.ChatMessageAdapter adapter;
    private List<ChatLine> messageList = new ArrayList<ChatLine>();
    /**
     * -1 marks "nothing shown for the current settings", which makes the next poll rebuild the
     * list.
     */
    private int messageVersion = -1;
    /**
     * Created on the thread that builds the view, so the polling Runnable runs on that thread's
     * looper.
     */
    private Handler handler = new Handler();

    public void setPrivateParticipants(List<Integer> privateParticipants) {
        this.privateParticipants = privateParticipants;
        messageVersion = -1;
    }

    public ChatDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(ChatDataSource dataSource) {
        this.dataSource = dataSource;
        messageVersion = -1;
    }

    public MiniChatView(Context context, AttributeSet attrs){
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        int p = DIPConvertor.dptopx(2);
        setPadding(p, p, p, p);

        // The adapter is given messageList; rows are then added and cleared only through the
        // adapter.
        adapter = new ChatActivity.ChatMessageAdapter(context, messageList);
        // New lines scroll the list to the bottom every time.
        setTranscriptMode(TRANSCRIPT_MODE_ALWAYS_SCROLL);
        setStackFromBottom(false);
        setAdapter(adapter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The layout editor preview has no data, so polling only starts in a running app.
        if(!this.isInEditMode()) {
            handler.post(updateMessages);
            Log.d("on attach mini view");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(!this.isInEditMode()) {
            handler.removeCallbacks(updateMessages);
            // The adapter is cleared on detach, so the version is reset as well; otherwise a
            // reattached view would keep an empty list until the source changed.
            messageVersion = -1;
            adapter.clear();
            Log.d("on dettach mini view");
        }
    }

    private Runnable updateMessages = new Runnable() {
        @Override
        public void run() {
            if(dataSource != null) {
                if(messageVersion != dataSource.getMessagesListVersion()) {
                    adapter.clear();
                    List<ChatLine> messages = dataSource.getMessages();

                    for(ChatLine line : messages) {
                        // in private mode only lines between the participants are shown
                        if(privateParticipants != null && !(privateParticipants.contains(line.recieverPid) && privateParticipants.contains(line.senderPid))) {
                            continue;
                        }
                        adapter.add(line);
                    }

                    messageVersion = dataSource.getMessagesListVersion();
                }
            }
            // Schedules itself again every second even when there is no source, until
            // onDetachedFromWindow removes it.
            handler.postDelayed(updateMessages, 1000);
        }
    };
}
