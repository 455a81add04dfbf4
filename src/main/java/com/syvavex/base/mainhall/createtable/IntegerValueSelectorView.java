/*
 * Shows a labeled button that opens a single-choice dialog over a list of NamedInteger values and
 * reports the picked one. setPossibleValues must supply the list before the button is clicked,
 * because the click handler reads it directly. Picking an entry goes through setSelectedValue, so
 * the button text and the stored selection stay in step, and then any registered listener is
 * notified.
 */
package com.syvavex.base.mainhall.createtable;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvavex.base.R;

import java.util.List;

public class IntegerValueSelectorView extends FrameLayout {

	public interface OnIntegerValueSelectedListener {
		void onIntegerValueSelected(NamedInteger value);
	}

	private TextView label;
	private Button button;

	private NamedInteger selectedValue;

	private List<NamedInteger> values;

	private OnIntegerValueSelectedListener listener;

	public IntegerValueSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.create_table_selector, this);
		button = (Button) findViewById(R.id.button);
		label = (TextView) findViewById(R.id.label);

		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dialog rows use each value's toString, the same text setSelectedValue puts on
				// the button.
				CharSequence[] names = new CharSequence[values.size()];
				for (int i = 0; i < values.size(); i++) {
					names[i] = values.get(i).toString();
				}
				// Preselects the row whose getVal matches the current selection; if none matches,
				// or nothing is selected, row 0 is checked, and if several match the last one
				// wins.
				int k = 0;
				for (int i = 0; i < values.size(); i++) {
					NamedInteger value = values.get(i);
					if (selectedValue != null && value.getVal() == selectedValue.getVal()) {
						k = i;
					}
				}
				AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
				alert.setSingleChoiceItems(names, k, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The row index equals the list index because names was built from values
						// in the same order.
						NamedInteger selectedValue = values.get(which);
						setSelectedValue(selectedValue);
						if (listener != null) {
							listener.onIntegerValueSelected(selectedValue);
						}
						dialog.dismiss();
					}
				});
				alert.create().show();
			}
		});

	}

	public void setLabel(String text) {
		label.setText(text);
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show up the next time the
	 * dialog opens.
	 */
	public void setPossibleValues(List<NamedInteger> values) {
		this.values = values;
	}

	/**
	 * Null clears the button text but keeps null as the selection.
	 */
	public void setSelectedValue(NamedInteger selectedValue) {
		this.selectedValue = selectedValue;
		if (selectedValue == null) {
			button.setText("");
		} else {
			button.setText(selectedValue.toString());
		}
	}

	public NamedInteger getSelectedValue() {
		return selectedValue;
	}

	public OnIntegerValueSelectedListener getListener() {
		return listener;
	}

	public void setListener(OnIntegerValueSelectedListener listener) {
		this.listener = listener;
	}
}
