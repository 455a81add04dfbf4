/*
 * Shows a labelled checkbox bound to one NamedBoolean; each user change writes the new value into
 * that object and then notifies the optional listener.
 */
package com.syvavex.base.mainhall.createtable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvavex.base.R;

/**
 * Simple Boolean value selector: a checkbox with a label
 * 
 * 
 */
public class BooleanValueSelectorView extends FrameLayout {
	/**
	 * Inflates its layout into itself, so the checkbox and label lookups must come after the
	 * inflate call.
	 */
	public BooleanValueSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.create_table_checkbox, this);

		checkbox = (CheckBox) findViewById(R.id.checkbox);
		label = (TextView) findViewById(R.id.label);
	}

	private CheckBox checkbox;
	private TextView label;
	private NamedBoolean namedBoolean;

	private OnBooleanValueSelectedListener listener;

	/**
	 * Must be called before setValue, which uses the stored NamedBoolean. The box is checked
	 * before its change handler is installed, so the starting value does not reach the listener.
	 */
	public void setNamedBoolean(NamedBoolean namedBoolean) {
		this.namedBoolean = namedBoolean;
		label.setText(namedBoolean.toString());
		checkbox.setChecked(namedBoolean.getVal());

		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				BooleanValueSelectorView.this.namedBoolean.setVal(isChecked);
				if (listener != null) {
					listener.onBooleanValueSelected(BooleanValueSelectorView.this.namedBoolean);
				}
			}
		});
	}

	/**
	 * Changes the box through setChecked, so the change handler also runs and notifies the
	 * listener when the state actually changes.
	 */
	public void setValue(boolean value) {
		namedBoolean.setVal(value);
		checkbox.setChecked(namedBoolean.getVal());
	}
	/**
	 * Only the checkbox is enabled or disabled; super is not called, so the frame keeps its own
	 * state.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		checkbox.setEnabled(enabled);
	}

	public OnBooleanValueSelectedListener getListener() {
		return listener;
	}

	public void setListener(OnBooleanValueSelectedListener listener) {
		this.listener = listener;
	}

	public interface OnBooleanValueSelectedListener {
		public void onBooleanValueSelected(NamedBoolean value);

	}
}
