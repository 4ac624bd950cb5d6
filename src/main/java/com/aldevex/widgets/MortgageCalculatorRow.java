package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.content.res.TypedArray;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.widgets.MortgageCalculatorEditText.DecimalPlaces;
import com.aldevex.widgets.MortgageCalculatorEditText.EntryType;
import com.aldevex.widgets.MortgageCalculatorEditText.ValueChangeListener;

/**
 * One input of the mortgage calculator: its title (id rowTitle, the android:text of the row), one
 * or two fields, a period label and a slider. Once it has a property price it keeps the amount
 * and the percent of that price in step; a locked amount stays fixed when the price changes.
 * Its fields are rewritten only while the user is not typing in them.
 */
public class MortgageCalculatorRow extends LinearLayout {

	public interface SliderChangeListener {
		void onSliderChanged(int value, boolean fromUser);
	}

	private final MortgageCalculatorEditText editText;
	private final MortgageCalculatorEditText secondaryEditText;
	private final TextView periodText;
	private final SeekBar slider;
	private SliderChangeListener sliderListener;
	private boolean hasPrice;
	private int propertyPrice;
	private double amount, percentage, lockedAmount;
	private EntryType primaryType;

	public MortgageCalculatorRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		TextView title = new TextView(context);
		title.setId(R.id.rowTitle);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
		title.setText(a.getText(0));
		a.recycle();
		addView(title);
		LinearLayout fields = new LinearLayout(context);
		editText = new MortgageCalculatorEditText(context);
		secondaryEditText = new MortgageCalculatorEditText(context);
		secondaryEditText.setVisibility(GONE);
		periodText = new TextView(context);
		fields.addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		fields.addView(secondaryEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		fields.addView(periodText);
		addView(fields);
		slider = new SeekBar(context);
		addView(slider);
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (sliderListener != null) {
					sliderListener.onSliderChanged(progress, fromUser);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	public void setupPrimaryEditText(int id, EntryType type, double defaultAmount, double maxAmount,
			DecimalPlaces decimals, ValueChangeListener listener) {
		primaryType = type;
		editText.setup(id, type, defaultAmount, maxAmount, decimals, listener);
	}

	public void setupSecondaryEditText(int id, EntryType type, double defaultAmount, double maxAmount,
			DecimalPlaces decimals, ValueChangeListener listener) {
		secondaryEditText.setup(id, type, defaultAmount, maxAmount, decimals, listener);
	}

	public void setupSlider(int maxProgress, int initialProgress, SliderChangeListener listener) {
		slider.setMax(maxProgress);
		slider.setProgress(initialProgress);
		sliderListener = listener;
	}

	public void setEditTextListener(ValueChangeListener listener) {
		editText.setListener(listener);
	}

	public void setSecondaryEditTextListener(ValueChangeListener listener) {
		secondaryEditText.setListener(listener);
	}

	public void setEditTextId(int id) {
		editText.setId(id);
	}

	public void setSecondaryEditTextId(int id) {
		secondaryEditText.setId(id);
	}

	public void setSliderListener(SliderChangeListener listener) {
		sliderListener = listener;
	}

	public MortgageCalculatorEditText getEditText() {
		return editText;
	}

	public MortgageCalculatorEditText getSecondaryEditText() {
		return secondaryEditText;
	}

	public void setAmount(double amount, boolean show) {
		this.amount = amount;
		if (hasPrice) {
			percentage = propertyPrice > 0 ? amount * 100d / propertyPrice : 0;
		}
		if (show) {
			updateDisplay();
		}
	}

	public double getAmount() {
		return amount;
	}

	public void setPercentage(double percentage, boolean show) {
		this.percentage = percentage;
		if (hasPrice) {
			amount = percentage * propertyPrice / 100d;
		}
		if (show) {
			updateDisplay();
		}
	}

	public double getPercentage() {
		return percentage;
	}

	public void setSliderProgress(int progress) {
		slider.setProgress(progress);
	}

	/** The price the percent is of; the percent is kept and the amount follows. */
	public void setPropertyPrice(int price) {
		hasPrice = true;
		propertyPrice = price;
		editText.base = price;
		secondaryEditText.base = price;
		amount = percentage * price / 100d;
	}

	public void setUseExtraEditText(boolean use) {
		secondaryEditText.setVisibility(use ? VISIBLE : GONE);
	}

	public void setPeriodText(String text) {
		periodText.setText(text);
	}

	public void setLockedAmount(double amount) {
		lockedAmount = amount;
	}

	/** With a locked amount, the percent is worked out again from it. */
	public void refreshLockedState() {
		if (lockedAmount > 0) {
			setAmount(lockedAmount, false);
		}
	}

	public void updateDisplay() {
		show(editText);
		if (secondaryEditText.getVisibility() == VISIBLE) {
			show(secondaryEditText);
		}
	}

	private void show(MortgageCalculatorEditText field) {
		if (!field.editing) {
			field.show(field.getEntryType() == EntryType.Currency ? amount : percentage);
		}
	}

	/** The primary field shows its own kind of value (currency) again. */
	public void selectPrimary() {
		editText.setEntryType(primaryType);
	}

	/** The primary field shows the percent. */
	public void selectSecondary() {
		editText.setEntryType(EntryType.Percentage);
	}

	public void clearSelection() {
		editText.setSelection(editText.length());
	}
}
