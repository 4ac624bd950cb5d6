/*
 * Builds five text lines in the order of LABELS, and each public setter writes one line by its
 * index, so the setter indices, LABELS and the show and hide methods must stay in step.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;

import java.text.NumberFormat;
import java.util.Locale;

/** The monthly payment's parts, one line each; the PMI and dues lines can be hidden. */
public class MortgageCalculatorDetailsView extends LinearLayout {
	private static final int[] LABELS = {R.string.mortgagePrincipalAndInterest, R.string.mortgageHomeInsurance,
			R.string.mortgageHoa, R.string.mortgagePropertyTaxes, R.string.mortgagePmi};
	private final TextView[] lines = new TextView[LABELS.length];

	public MortgageCalculatorDetailsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		for (int i = 0; i < lines.length; i++) {
			lines[i] = new TextView(context);
			addView(lines[i]);
		}
	}

	private void set(int line, int amount) {
		// US currency with no decimals, so 1234 shows as $1,234; the formatted amount is passed as
		// the argument of the line's string resource.
		NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
		format.setMaximumFractionDigits(0);
		lines[line].setText(getContext().getString(LABELS[line], format.format(amount)));
	}

	public void setPrincipalAndInterest(int amount) {
		set(0, amount);
	}

	public void setHomeInsurance(int amount) {
		set(1, amount);
	}

	public void setHoa(int amount) {
		set(2, amount);
	}

	public void setPropertyTaxes(int amount) {
		set(3, amount);
	}

	public void setPmi(int amount) {
		set(4, amount);
	}

	public void showPmi() {
		lines[4].setVisibility(VISIBLE);
	}

	public void hidePmi() {
		lines[4].setVisibility(GONE);
	}

	public void showHoa() {
		lines[2].setVisibility(VISIBLE);
	}

	public void hideHoa() {
		lines[2].setVisibility(GONE);
	}

	/** Fades in when shown again after onHide. */
	public void onShow() {
		// Animates from the current alpha to 1 over 150 ms.
		animate().alpha(1f).setDuration(150);
	}

	public void onHide() {
		// Cancelling first stops a fade from onShow that is still running, which would otherwise
		// keep raising the alpha after it was set to zero.
		animate().cancel();
		setAlpha(0f);
	}
}
