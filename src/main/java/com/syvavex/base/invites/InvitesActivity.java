/*
 * Shows the invitations DataProvider holds and lets the player accept one, decline one or switch
 * "do not disturb". The screen listens to DataProvider only between onResume and onPause. Each
 * resume reloads the list and the switch state, so changes made while the screen was hidden still
 * show. Every list change replaces the adapter's whole contents. accept checks that the player has
 * no table yet and that the invite can be accepted before acceptInvite sends the join.
 */
package com.syvavex.base.invites;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.zenberel.utils.MessageBox;

import java.util.List;

/**
 * The INVITES tab: tables the player is invited to. Tapping a row accepts the invite, its
 * decline button rejects it, and disturbButton turns "do not disturb" on or off.
 */
public class InvitesActivity extends BaseActivity implements DataProvider.OnInvitationsListChangeListener
{
	private ArrayAdapter<BaseTable> adapter;
	private CompoundButton disturbButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invites_layout);

		adapter = new InvitesAdapter();
		ListView listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				accept(adapter.getItem(position));
			}
		});

		disturbButton = (CompoundButton)findViewById(R.id.disturbButton);
		disturbButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// CompoundButton toggles itself before the click listener runs, so isChecked
				// already holds the new value sent here.
				getDataProvider().setDoNotDisturb(disturbButton.isChecked());
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		DataProvider data = getDataProvider();
		data.addOnInvitationsListChangeListener(this);
		disturbButton.setChecked(data.getDoNotDisturb());
		// Calling the listener method directly fills the list now rather than waiting for the next
		// change.
		onInvitationsListChanged(data.getInvitationsList());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// This pairs with the add in onResume, so a paused screen stops receiving list changes.
		getDataProvider().removeOnInvitationsListChangeListener(this);
	}

	@Override
	public void onInvitationsListChanged(List<BaseTable> invitations)
	{
		// Notify-on-change is off while the list is rebuilt, so clear and each add do not each
		// refresh the view. The single notifyDataSetChanged below refreshes it once and turns
		// notify-on-change back on.
		adapter.setNotifyOnChange(false);
		adapter.clear();
		for (BaseTable table : invitations)
			adapter.add(table);
		adapter.notifyDataSetChanged();
	}

	private static DataProvider getDataProvider()
	{
		return TCPClient.getSharedClient().getDataProvider();
	}

	private void accept(BaseTable table)
	{
		DataProvider data = getDataProvider();
		String title = String.format(getString(R.string.join_table_error_1s_2s),
			getString(R.string.join_l), table.getTableNumber());
		// The checks run in order: an existing table blocks first, then canAcceptInvite. Both
		// errors share one title, built from the join label and the table's number.
		if (data.getMyTable() != null)
			MessageBox.show(this, title, R.string.invite_only_1_table_allowed);
		else if (!data.canAcceptInvite(table))
			MessageBox.show(this, title, R.string.invite_cannot_accept);
		// Opened on its own (not as a tab), the screen closes once the join is sent.
		else if (data.acceptInvite(this, table.getTid(), false) && getParent() == null)
			finish();
	}

	private class InvitesAdapter extends ArrayAdapter<BaseTable>
	{
		InvitesAdapter()
		{
			// The row layout given here is not used for inflating, because getView below inflates
			// its rows itself.
			super(InvitesActivity.this, R.layout.invites_table_row);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled row is reused, and its texts and decline listener are all set again
			// below, so nothing of its former table stays.
			View row = convertView;
			if (row == null)
				row = getLayoutInflater().inflate(R.layout.invites_table_row, parent, false);
			final BaseTable table = getItem(position);
			// The owner may be unknown to DataProvider, in which case the name field is left
			// empty.
			Player owner = getDataProvider().getPlayer(table.getOwner());

			((TextView)row.findViewById(R.id.table_id)).setText(table.getTableNumber());
			((TextView)row.findViewById(R.id.name)).setText(owner != null ? owner.getMoneyUsername() : "");
			((TextView)row.findViewById(R.id.match)).setText(table.getMatchString());
			((TextView)row.findViewById(R.id.ladder)).setText(table.getLadderString());
			((TextView)row.findViewById(R.id.tickets)).setText(table.getTicketString());
			// The listener holds this row's table and replaces whatever listener the recycled row
			// had.
			row.findViewById(R.id.declineButton).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					getDataProvider().rejectInvite(table);
				}
			});
			return row;
		}
	}
}
