/*
 * A single-line numeric field that reads its text as a number, clamps it, and reports it to its
 * listener as the user types (with apply false) and on the Done key (with apply true, followed by
 * onEditDone). The editing flag makes the first change after a focus or entry type change also
 * fire onEditStart. The show method writes a formatted value, and the updating flag keeps that
 * write from being reported. The base field is set from outside and turns a currency field's
 * default and limits into percents of it.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * A field of the mortgage calculator holding an amount or a percent. It reports each typed value
 * (empty counts as its default, kept within its limits) and the Done key. In a row with a price,
 * the default and limits of a currency field are percents of that price.
 */
public class MortgageCalculatorEditText extends AppCompatEditText implements TextWatcher {

	public enum EntryType {
		Currency, Percentage
	}

	public enum DecimalPlaces {
		ONE, TWO, THREE
	}

	public interface ValueChangeListener {
		void onEditStart();

		void onFocusChanged(boolean inFocus);

		void onValueChanged(EntryType type, double value, String formattedValue, int cursorPosition, boolean apply);

		void onEditDone();
	}

	private EntryType entryType = EntryType.Currency;
	private DecimalPlaces decimalPlaces;
	/**
	 * Only maxAmount gets an initial value; defaultAmount and minAmount start at 0.
	 */
	private double defaultAmount, minAmount, maxAmount = Double.MAX_VALUE;
	double base;
	private ValueChangeListener listener;
	private boolean updating;
	boolean editing;

	public MortgageCalculatorEditText(Context context) {
		super(context);
		setSingleLine();
		setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		setImeOptions(EditorInfo.IME_ACTION_DONE);
		addTextChangedListener(this);
		setOnFocusChangeListener((v, hasFocus) -> {
			editing = false;
			if (listener != null) {
				listener.onFocusChanged(hasFocus);
			}
		});
		setOnEditorActionListener((v, actionId, event) -> {
			if (listener != null) {
				listener.onValueChanged(entryType, getValue(), format(getValue()), 0, true);
				listener.onEditDone();
			}
			return true;
		});
	}

	void setup(int id, EntryType type, double defaultAmount, double maxAmount, DecimalPlaces decimals,
			ValueChangeListener listener) {
		setId(id);
		this.entryType = type;
		this.defaultAmount = defaultAmount;
		this.maxAmount = maxAmount;
		this.decimalPlaces = decimals;
		this.listener = listener;
	}

	void setListener(ValueChangeListener listener) {
		this.listener = listener;
	}

	public EntryType getEntryType() {
		return entryType;
	}

	void setEntryType(EntryType entryType) {
		this.entryType = entryType;
		editing = false;
	}

	public void setMinAmount(double minAmount) {
		this.minAmount = minAmount;
	}

	public void setMaxAmount(double maxAmount) {
		this.maxAmount = maxAmount;
	}

	/** The typed value; empty or unreadable text gives the default. */
	double getValue() {
		// With a base, the default and limits of a currency field are percents of it: a base of
		// 300000 gives scale 3000, so a default of 20 becomes 60000.
		double scale = entryType == EntryType.Currency && base > 0 ? base / 100d : 1;
		// Keeps only digits and dots, so $1,234.50 parses as 1234.50, while text with two dots
		// fails to parse and falls back to the default.
		String digits = String.valueOf(getText()).replaceAll("[^0-9.]", "");
		double value;
		try {
			value = Double.parseDouble(digits);
		} catch (NumberFormatException e) {
			value = defaultAmount * scale;
		}
		return Math.max(minAmount * scale, Math.min(maxAmount * scale, value));
	}

	String format(double value) {
		// Null decimal places give 0, and ONE, TWO and THREE give 1, 2 and 3; a percent of 3.5
		// with TWO reads 3.50%.
		int decimals = decimalPlaces == null ? 0 : decimalPlaces.ordinal() + 1;
		if (entryType == EntryType.Percentage) {
			return String.format(Locale.US, "%." + decimals + "f%%", value);
		}
		NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
		format.setMinimumFractionDigits(decimals);
		format.setMaximumFractionDigits(decimals);
		return format.format(value);
	}

	/** Shows the value without reporting it. */
	void show(double value) {
		updating = true;
		setText(format(value));
		updating = false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (updating || listener == null) {
			return;
		}
		if (!editing) {
			editing = true;
			listener.onEditStart();
		}
		double value = getValue();
		// The cursor position is never negative, because getSelectionEnd can be -1 when there is
		// no selection.
		listener.onValueChanged(entryType, value, format(value), Math.max(0, getSelectionEnd()), false);
	}
}
