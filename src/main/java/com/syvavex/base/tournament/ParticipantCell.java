package com.syvavex.base.tournament;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.model.Tournament;

/**
 * View showing a tournament participant's avatar, name and rating.
 */
public class ParticipantCell extends LinearLayout
{
	private Tournament.Participant participant;
	private ImageView avatarView;
	private TextView nameView;
	private TextView ratingView;
	
	public ParticipantCell(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
		
	@Override
	protected void onFinishInflate() 
	{
		super.onFinishInflate();
		
		avatarView = (ImageView)findViewById(R.id.player_avatar);
		nameView = (TextView)findViewById(R.id.player_name);
		ratingView = (TextView)findViewById(R.id.player_rate);
	}
	
	public Tournament.Participant getParticipant() 
	{
		return this.participant;
	}

	public void setParticipant(final Tournament.Participant participant) 
	{
		this.participant = participant;
		this.nameView.setText(participant.name);
		this.ratingView.setText(Integer.toString(participant.rating));
		
		AvatarsManager.INSTANCE.loadAvatar(participant.userId, new AvatarsManager.OnAvatarLoadedListener() 
		{
			@Override
			public void onAvatartLoaded(final long id, final Bitmap avatar) 
			{
				/*
				 * Make sure that the avatar belongs to the participant currently shown by this cell.
				 * A cell may be reused for another participant before an earlier load completes;
				 * such late images are ignored.
				 */
				if(id == ParticipantCell.this.participant.userId)
				{
					avatarView.setImageBitmap(avatar);
				}
			}
		});
	}
}
