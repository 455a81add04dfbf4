/*
 * Shows the account statement for a date range in a list with a header and footer. On create it
 * sets up two date pickers in dialogs, defaults the range to the last three days and starts a
 * GetBalanceTask. The task requests the "account_statement" action off the main thread, then
 * parses the JSON rows on the main thread into BalanceItems, fills the adapter and writes the
 * range, balances and totals into the labels. Tapping a match or virtual-goods row opens a web
 * page for that item; onPause cancels the running task.
 */
package com.syvavex.base.manageaccount;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.manageaccount.BalanceCell.BalanceItem;
import com.syvavex.base.manageaccount.BalanceCell.BalanceItemType;
import com.syvavex.base.support.WebViewActivity;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends ListActivity {

	EditText startEdit;
	EditText endEdit;
	DatePicker startDatePicker;
	DatePicker endDatePicker;
	TextView headerText;
	TextView totalLabel;
	TextView addedTitcketsLabel;
	TextView withdrawnTitcketsLabel;
	ListView lv;

	/**
	 * Shared by all instances and built once when the class loads, with the month name abbreviated
	 * in the app's locale resource.
	 */
	static SimpleDateFormat df;

	static {
		String locale = BaseApplication.getInstance().getString(R.string.locale);
		df = new SimpleDateFormat("MMM dd yyyy", new Locale(locale));
		df.setTimeZone(TimeZone.getDefault());
	}

	List<BalanceItem> list;
	Adapter adapter;
	GetBalanceTask async;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_layout);
		lv = (ListView) findViewById(android.R.id.list);
		// Header and footer are added before setListAdapter, so the list positions seen in the
		// click listener are offset by the header count.
		View view = LayoutInflater.from(this).inflate(R.layout.balance_list_header, null);
		lv.addHeaderView(view);
		view = LayoutInflater.from(this).inflate(R.layout.balance_list_footer, null);
		// Clickable with an empty listener, so taps on the footer trigger nothing.
		view.setClickable(true);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		lv.addFooterView(view);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions count the header view, adapter indexes don't
				int index = position - lv.getHeaderViewsCount();
				if (index < 0 || index >= adapter.getCount()) return;
				HTTPClient client = HTTPClient.getInstance();
				BalanceItem item = adapter.getItem(index);
				String url;
				// Only MATCH and VIRTUAL_GOODS rows open a page; TOURNEY and UNKNOWN rows ignore
				// taps.
				switch (item.getType()) {
				case MATCH:
					// The user name is URL-encoded and the session is inserted unchanged into the
					// query string.
					url = String
							.format("https://www.gaming-site.example/cgi-bin/show_mt.plx?tid=%s&partner=GC&a_usr=%s&a_sid=%s",
									item.getId(), URLEncoder.encode(client.getUser()), client.getSession());
					Intent i = new Intent(BalanceActivity.this, WebViewActivity.class);
					i.putExtra("url", url);
					startActivity(i);
					break;
				case VIRTUAL_GOODS:
					url = String.format("https://www.gaming-site.example/cgi-bin/vgoodinfo.plx?id=%s&a_usr=%s&a_sid=%s",
							item.getId(), URLEncoder.encode(client.getUser()), client.getSession());
					i = new Intent(BalanceActivity.this, WebViewActivity.class);
					i.putExtra("url", url);
					startActivity(i);
					break;
				default:
					break;
				}
			}
		});
		list = new ArrayList<BalanceItem>();
		adapter = new Adapter(this, list);
		setListAdapter(adapter);

		initControls();
		firstUpdate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// async is always set by firstUpdate during onCreate, so a task exists to cancel here.
		async.cancel(true);
	}

	private void initControls() {
		headerText = (TextView) findViewById(R.id.balance_header_text);
		startEdit = (EditText) findViewById(R.id.startEdit);
		endEdit = (EditText) findViewById(R.id.endEdit);
		addedTitcketsLabel = (TextView) findViewById(R.id.addedTitcketsLabel);
		withdrawnTitcketsLabel = (TextView) findViewById(R.id.withdrawnTitcketsLabel);
		totalLabel = (TextView) findViewById(R.id.totalLabel);

		withdrawnTitcketsLabel.setTextColor(0xFFF00000);
		addedTitcketsLabel.setTextColor(0xFF008000);

		// The pickers are built in code and live inside the dialogs; onSubmit reads them directly,
		// not the edit fields.
		startDatePicker = new DatePicker(this);
		endDatePicker = new DatePicker(this);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setCancelable(true);
		dialogBuilder.setView(startDatePicker);
		dialogBuilder.setTitle(R.string.from);
		dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The legacy Date constructor counts years from 1900, hence the subtraction; the
				// picker's month is already zero-based like Date's.
				Date start = new Date(startDatePicker.getYear() - 1900, startDatePicker.getMonth(),
						startDatePicker.getDayOfMonth());
				startEdit.setText(df.format(start.getTime()));
			}
		});
		dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Each dialog is built once and reshown on every tap, so the picker keeps its last value
		// between openings.
		final Dialog startDialog = dialogBuilder.create();

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setCancelable(true);
		dialogBuilder.setView(endDatePicker);
		dialogBuilder.setTitle(R.string.To);
		dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Date end = new Date(endDatePicker.getYear() - 1900, endDatePicker.getMonth(),
						endDatePicker.getDayOfMonth());
				endEdit.setText(df.format(end.getTime()));
			}
		});
		dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		final Dialog endDialog = dialogBuilder.create();

		startEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDialog.show();
			}
		});
		endEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endDialog.show();
			}
		});
	}

	/**
	 * The range comes from the pickers' current state, whether or not OK was pressed in their
	 * dialogs.
	 */
	public void onSubmit(View v) {
		refresh(
				new GregorianCalendar(startDatePicker.getYear(), startDatePicker.getMonth(), startDatePicker
						.getDayOfMonth()),
				new GregorianCalendar(endDatePicker.getYear(), endDatePicker.getMonth(), endDatePicker.getDayOfMonth()));
	}

	private void firstUpdate() {
		Calendar now = new GregorianCalendar();
		Calendar threeDaysAgo = new GregorianCalendar();
		// The start is three days before today; both pickers are initialized to this range so a
		// later onSubmit starts from it.
		threeDaysAgo.add(Calendar.DAY_OF_MONTH, -3);

		startDatePicker.init(threeDaysAgo.get(Calendar.YEAR), threeDaysAgo.get(Calendar.MONTH),
				threeDaysAgo.get(Calendar.DATE), null);
		endDatePicker.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), null);

		refresh(threeDaysAgo, now);
	}

	/**
	 * Each call replaces async, so onPause cancels only the most recent task.
	 */
	public void refresh(Calendar dateStart, Calendar dateEnd) {
		async = new GetBalanceTask();
		async.execute(dateStart, dateEnd);
	}

	public void buyTickets(View v) {
		MainHallActivity.buyTickets(this);
	}

	/**
	 * Runs one statement request and keeps the requested dates so onPostExecute can print them in
	 * the header and edit fields.
	 */
	private class GetBalanceTask extends AsyncTask<Calendar, Void, Map<String, String>> {
		ProgressDialog pD;
		Calendar dateStart;
		Calendar dateEnd;

		@Override
		protected void onPreExecute() {
			pD = ProgressDialog.show(BalanceActivity.this, getString(R.string.loading), getString(R.string.wait));
			super.onPreExecute();
		}

		@Override
		protected Map<String, String> doInBackground(Calendar... params) {

			dateStart = params[0];
			dateEnd = params[1];

			Integer fy = new Integer(dateStart.get(Calendar.YEAR));
			// Calendar months are zero-based, so one is added for the request; January gives MONTH
			// 0 and fm "1".
			Integer fm = new Integer(dateStart.get(Calendar.MONTH) + 1);
			Integer fd = new Integer(dateStart.get(Calendar.DATE));
			Integer ty = new Integer(dateEnd.get(Calendar.YEAR));
			Integer tm = new Integer(dateEnd.get(Calendar.MONTH) + 1);
			Integer td = new Integer(dateEnd.get(Calendar.DATE));

			Map<String, String> p = new HashMap<String, String>();
			p.put("fy", fy.toString());
			p.put("ty", ty.toString());
			p.put("fm", fm.toString());
			p.put("tm", tm.toString());
			p.put("fd", fd.toString());
			p.put("td", td.toString());

			// Any exception leaves map null, which onPostExecute shows as a retry error.
			Map<String, String> map = null;
			try {
				map = ApiWrapper.requestAction("account_statement", p);
			} catch (Exception e) {
				if (Log.LOG_ENABLED) {
					Log.d("Cannot request account statement");
					e.printStackTrace();
				}

			}
			return map;
		}

		/**
		 * Without this, a cancelled task would leave the progress dialog on screen, since
		 * onPostExecute is not called.
		 */
		@Override
		protected void onCancelled() {
			pD.dismiss();
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			super.onPostExecute(result);
			pD.dismiss();
			if (result != null) {
				// A code of 0 means success; any other code shows the server's "descr" text.
				if (Integer.parseInt(result.get("code")) == 0) {
					// The old rows are removed before parsing, so on a JSON error the list ends up
					// empty.
					BalanceActivity.this.adapter.clear();
					List<BalanceItem> items = new ArrayList<BalanceItem>();

					try {
						JSONArray ja = new JSONArray(result.get("rows"));
						double plusTotal = 0.0;
						double minusTotal = 0.0;
						boolean isFirstRow = true;
						// The first row's acct_stamp becomes the end balance and the last row's
						// the start balance, so rows are read newest first.
						String startBalance = "";
						String endBalance = "";
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jo = ja.getJSONObject(i);
							BalanceItemType type;
							// A missing or null type becomes UNKNOWN, and such rows ignore taps.
							if (jo.isNull("type")) {
								type = BalanceItemType.UNKNOWN;
							} else {
								String typeStr = jo.getString("type");
								type = BalanceItemType.fromString(typeStr);
							}
							BalanceItem balance = new BalanceItem(jo.getString("event_id"), jo
									.getString("description"),
									String.format("%s %s, %s", getString(R.string.account_statement_time),
											jo.getString("date"), jo.getString("time")), jo.getString("amount"),
									String.format("%s %s", getString(R.string.account_statement_balance), jo
											.getString("acct_stamp")), type);
							items.add(balance);
							// Positive amounts add to plusTotal; zero and negative ones add to
							// minusTotal, so amounts 5, -2, 0 give plus 5.0 and minus -2.0.
							if (jo.getDouble("amount") > 0.0) {
								plusTotal += jo.getDouble("amount");
							} else {
								minusTotal += jo.getDouble("amount");
							}
							if (isFirstRow == true) {
								isFirstRow = false;
								endBalance = jo.getString("acct_stamp");
							}
							startBalance = jo.getString("acct_stamp");
						}
						String header2 = getResources().getString(R.string.balance_header2);
						// The header format takes start date, start balance, end date and end
						// balance in that order.
						header2 = String.format(header2, df.format(dateStart.getTime()), startBalance, df.format(dateEnd
								.getTime()), endBalance);
						headerText.setText(header2);

						Log.d(df.format(dateStart.getTime()));

						startEdit.setText(df.format(dateStart.getTime()));
						endEdit.setText(df.format(dateEnd.getTime()));
						// The total count is the number of JSON rows parsed.
						totalLabel.setText(String.format(getResources().getString(R.string.balance_footer1), ja
								.length()));

						addedTitcketsLabel.setText(String.format(getResources().getString(R.string.balance_footer2),
								plusTotal));
						withdrawnTitcketsLabel.setText(String.format(getResources().getString(R.string.balance_footer3),
								minusTotal));
					} catch (JSONException e) {
						if (Log.LOG_ENABLED) {
							Log.d("Cannot get account statement");
							e.printStackTrace();
						}
						// Rows parsed before the failure are dropped so a partial statement is not
						// shown.
						items.clear();
						MessageBox.show(BalanceActivity.this, R.string.error, R.string.try_again);
					}
					for (BalanceItem item : items) {
						adapter.add(item);
					}
				} else {
					MessageBox.show(BalanceActivity.this, R.string.error, result.get("descr"));
				}
			} else {
				MessageBox.show(BalanceActivity.this, R.string.error, R.string.try_again);
			}
		}
	}

	/**
	 * Binds each BalanceItem to a BalanceCell; R.layout.balance_cell must have a BalanceCell as
	 * its root for the casts to hold.
	 */
	private class Adapter extends ArrayAdapter<BalanceItem> {

		public Adapter(Context context, List<BalanceItem> objects) {
			super(context, R.layout.balance_cell, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			BalanceCell cell = null;

			// A recycled view is reused as is and simply rebound to the new item.
			if (convertView != null) {
				cell = (BalanceCell) convertView;
			} else {
				cell = (BalanceCell) getLayoutInflater().inflate(R.layout.balance_cell, null);
			}

			BalanceItem item = getItem(position);
			cell.setBalance(item);

			return cell;

		}
	}
}
