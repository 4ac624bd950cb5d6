/*
 * Runs a mortgage calculator that can be shown as a dialog or as a screen: the user enters price,
 * down payment, interest rate, loan term, taxes, insurance and dues, and sees the monthly payment
 * with a breakdown and a graph. Starting values come from the arguments built by newInstance or
 * from values saved through MortgageUtils. onCreate stages them in a MortgageInputs holder, and
 * setupCalculator pushes them into the row widgets on the first run. After that the rows hold the
 * real state, and updateSummary reads every row back, recomputes the payment and refreshes both
 * detail views and the graph. EditFlags lets each field report an analytics event at most once,
 * and never while values are being recalculated.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.DimenIds;
import com.aldevex.IdRes;
import com.aldevex.LayoutIds;
import com.aldevex.PluralIds;
import com.aldevex.ResourceIds;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.MessageEvent;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.MortgageUtils;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.MortgageCalculatorDetailsView;
import com.aldevex.widgets.MortgageCalculatorEditText;
import com.aldevex.widgets.MortgageCalculatorEditText.EntryType;
import com.aldevex.widgets.MortgageCalculatorGraphView;
import com.aldevex.widgets.MortgageCalculatorRow;
import com.aldevex.widgets.MortgageCalculatorScrollView;
import com.aldevex.widgets.TextLinkSpan;
import com.aldevex.widgets.WebImage;

/**
 * Acts as its own scroll listener, so scrolling drives the graph scaling and the sticky details
 * view. It also acts as the link listener for the disclaimer text.
 */
public class MortgageCalculatorFragment extends BaseDialogFragment implements ViewTreeObserver.OnScrollChangedListener, TextLinkSpan.LinkClickListener {

	/**
	 * Also returned as the screen title by getScreenTitle.
	 */
	public static final String TAG = MortgageCalculatorFragment.class.getSimpleName();

	/**
	 * Inflated in createContentView. Every setup method, listener and updateSummary finds its
	 * views through it, so none of them may run before createContentView.
	 */
	protected View rootView;
	protected MortgageCalculatorScrollView scrollView;
	protected MortgageCalculatorGraphView graphView;
	protected MortgageCalculatorDetailsView detailsView;
	/**
	 * Shown over the content once the user scrolls past the graph. updateSummary writes exactly
	 * the same values into it as into detailsView, so the two always match.
	 */
	private MortgageCalculatorDetailsView stickyDetailsView;
	/**
	 * Loan length in years. It comes from saved preferences or saved state. The dialog offers 1 to
	 * 35 years in Canadian mode, and only 15 or 30 years otherwise.
	 */
	protected int loanTerm;
	/**
	 * Reference height for the graph scale. If it is still zero when animateGraph first runs, it
	 * is taken from the graph's measured height.
	 */
	private float graphHeight = 0;
	protected boolean hideTitle = false;
	protected boolean advancedOptionsOpen = false;
	/**
	 * While true, focus changes on the tax and insurance rows skip the currency/percent buttons
	 * and move focus to the divider instead.
	 */
	protected boolean inputLocked = false;
	/**
	 * True between onOverScroll and onOverScrollEnd. updateGraph skips rescaling while it is set,
	 * so a normal scroll update cannot undo the stretch from the pull.
	 */
	protected boolean overScrolling = false;
	/**
	 * Used only for the first-run setup of the rows. Once the rows are set up, updateSummary and
	 * the listeners read values from the rows and never from here.
	 */
	private MortgageInputs inputs = new MortgageInputs();
	protected EditFlags editFlags = new EditFlags();

	/**
	 * Holds the starting values before the rows exist. A downPaymentAmount of -1 means the percent
	 * is used instead. A zero taxesAmount or insuranceAmount means the percent is used and no
	 * dollar amount is locked.
	 */
	class MortgageInputs {
		String mlsNumber;
		int propertyPrice;
		double downPaymentAmount;
		double downPaymentPercent;
		double interestRate;
		double taxesPercent;
		double insurancePercent;
		int hoaDues;
		double taxesAmount;
		double insuranceAmount;
	}

	/**
	 * editing stays false until setupCalculator has set up the rows, so the callbacks fired by the
	 * initial values are not tracked. updateSummary also clears it for the length of its own
	 * recalculation. Each Changed flag only ever goes from false to true.
	 */
	class EditFlags {
		boolean editing = false;
		boolean downPaymentChanged = false;
		boolean propertyPriceChanged = false;
		boolean interestChanged = false;
		boolean loanTermChanged = false;
		boolean taxesChanged = false;
		boolean insuranceChanged = false;
		boolean hoaChanged = false;
		boolean mortgageInsuranceChanged = false;
		boolean cmhcInsuranceChanged = false;
	}

	/**
	 * Callbacks for the two buttons shown by setActionButtonsVisible. Primary matches the currency
	 * entry type and secondary matches percentage, following the press-state switch there.
	 */
	protected interface SelectionListener {

		void onPrimaryPressed();

		void onSecondaryPressed();
	}

	/**
	 * The button becomes visible only when visible is requested and a request URL is configured;
	 * in every other case an existing button is hidden. The focus listeners pass !isInFocus, so
	 * the button disappears while a field is being edited.
	 */
	private void setMortgageRequestVisible(boolean visible) {
		View requestView = rootView.findViewById(IdRes.mortgageRequestButton);
		if (requestView != null && !TextUtils.isEmpty(AppConfig.getInstance().getValue("mraMortgageRequestUrl")) && visible) {
			requestView.setVisibility(View.VISIBLE);
		} else if (requestView != null)
			requestView.setVisibility(View.GONE);
	}

	/**
	 * Visible children are reset through ViewUtils before the group itself is shown. Children that
	 * were already hidden stay hidden.
	 */
	private void showChildren(ViewGroup group) {
		if (group == null)
			return;
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i).getVisibility() == View.VISIBLE)
				ViewUtils.resetView(group.getChildAt(i));
		}
		group.setVisibility(View.VISIBLE);
	}

	/**
	 * Visible children are animated out first. The group is set to GONE only 250 ms later, unless
	 * the options were opened again meanwhile, which gives the child animations time to play.
	 */
	private void hideChildren(final ViewGroup group) {
		if (group == null)
			return;
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i).getVisibility() == View.VISIBLE)
				ViewUtils.animateVisibility(group.getChildAt(i), false);
		}
		group.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!advancedOptionsOpen)
					group.setVisibility(View.GONE);
			}
		}, 250);
	}

	/**
	 * The one-shot layout listener runs updateSummary with animation once the views have sizes,
	 * then removes itself. It uses the older removal method on releases before Jelly Bean. The
	 * rows are set up synchronously before editing is switched on, so only later user changes
	 * count as filter events.
	 */
	private void setupCalculator(boolean firstRun) {
		if (rootView == null)
			return;
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						updateSummary(true);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							rootView.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						} else {
							rootView.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					}
				});
		setupRows(firstRun);
		editFlags.editing = true;
	}

	/**
	 * Same as the two-argument overload with the title kept visible.
	 */
	public static MortgageCalculatorFragment newInstance(
			HomeAnnotation annotation) {
		return newInstance(annotation, false);
	}

	/**
	 * When an annotation is given, its listing values are packed into the arguments. With a null
	 * annotation only hideTitle is stored, and onCreate falls back to saved values. Whether the
	 * "mlsNumber" key is present later decides how the insurance value is chosen.
	 */
	public static MortgageCalculatorFragment newInstance(
			HomeAnnotation annotation, boolean hideTitle) {
		MortgageCalculatorFragment fragment = new MortgageCalculatorFragment();
		Bundle args = new Bundle();
		if (annotation != null) {
			args.putString("mlsNumber", annotation.getMlsNumber());
			args.putInt("propertyPrice", annotation.getPrice());
			args.putInt("hoaDues", MortgageUtils.getHoaDues(annotation));
			args.putDouble("propertyTaxes",
					MortgageUtils.getPropertyTaxes(annotation));
		}
		args.putBoolean("hideTitle", hideTitle);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Each click flips the section and sets the label to the action the next click will perform.
	 * The initial state is applied from advancedOptionsOpen, which onCreate restores, so a
	 * recreated fragment keeps the section open.
	 */
	private void setupAdvancedToggle() {
		final Button toggle = (Button) rootView.findViewById(IdRes.advancedOptionsButton);
		toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (advancedOptionsOpen) {
					toggle.setText(getString(ResourceIds.showAdvancedOptions));
					collapseAdvancedOptions();
					HsAnalytics.trackEvent("mortgage calculator",
							"close advanced options");
				} else {
					toggle.setText(getString(ResourceIds.hideAdvancedOptions));
					expandAdvancedOptions();
					HsAnalytics.trackEvent("mortgage calculator",
							"open advanced options");
				}
			}
		});
		if (advancedOptionsOpen) {
			toggle.setText(getString(ResourceIds.hideAdvancedOptions));
			expandAdvancedOptions();
		} else {
			toggle.setText(getString(ResourceIds.showAdvancedOptions));
			collapseAdvancedOptions();
		}
	}

	/**
	 * The container is only ever made visible here, and only when both a URL and the image view
	 * exist.
	 */
	private void setupPoweredBy() {
		View poweredByView = rootView.findViewById(IdRes.poweredByContainer);
		String poweredByUrl = AppConfig.getInstance().getValue(
				"mraMortgagePoweredByUrl");
		WebImage image = (WebImage) rootView.findViewById(IdRes.poweredByImage);
		if (!TextUtils.isEmpty(poweredByUrl) && image != null) {
			image.load(poweredByUrl);
			poweredByView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts the configured disclaimer value into the placeholder of the string resource and turns
	 * its links into spans that report to onLinkClick. LinkMovementMethod is what lets those
	 * spans receive taps. Nothing happens when the config value is null.
	 */
	private void setupDisclaimer() {
		String disclaimer = AppConfig.getInstance().getValue(
				"mraMortgageCalcDisclaimer");
		if (disclaimer != null) {
			TextView view = (TextView) rootView.findViewById(IdRes.disclaimerText);
			view.setText(ViewUtils.applyLinks(
					getString(ResourceIds.mortgageDisclaimer).replace(
							"{MORTGAGE_CALCULATOR_DISCLAIMER_LINK}",
							disclaimer), this));
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * The down payment has an amount field, a percent field and a slider. On the first run all
	 * three are configured with values. On later runs the row already holds its values, so only
	 * the listeners and field ids are attached again.
	 */
	private void setupDownPaymentRow(boolean firstRun) {
		final MortgageCalculatorRow row = (MortgageCalculatorRow) rootView
				.findViewById(IdRes.downPaymentRow);
		final CompoundButton mortgageInsuranceToggle = (CompoundButton) rootView
				.findViewById(IdRes.mortgageInsuranceToggle);
		final CompoundButton cmhcToggle = (CompoundButton) rootView
				.findViewById(IdRes.cmhcInsuranceToggle);
		MortgageCalculatorEditText.ValueChangeListener valueListener = new MortgageCalculatorEditText.ValueChangeListener() {

			@Override
			public void onEditStart() {
				dismissActionButtons();
			}

			@Override
			public void onFocusChanged(boolean isInFocus) {
				setMortgageRequestVisible(!isInFocus);
				if (!isInFocus)
					row.updateDisplay();
			}

			@Override
			public void onValueChanged(EntryType type, double value, String formattedValue,
					int cursorPosition, boolean apply) {
				// A typed amount is converted to a percent of the current price: $40,000 on a
				// $200,000 price gives 20%. A zero price gives 0 instead of dividing by zero.
				double downPaymentPercent = 0;
				if (type == EntryType.Currency) {
					if (getPropertyPrice() > 0)
						downPaymentPercent = value / getPropertyPrice() * 100d;
					else
						downPaymentPercent = 0;
				} else
					downPaymentPercent = value;
				// Moves the slider to follow the typed value.
				int sliderValue = MortgageUtils.downPaymentToSliderProgress(downPaymentPercent);
				row.setSliderProgress(sliderValue);
				// Saves the value in the form the user typed it. The cursor is then restored in
				// the field that was edited: the secondary field for a percent, the primary field
				// for an amount.
				if (type == EntryType.Percentage) {
					MortgageUtils.savePercentDownPayment(getActivity(),
							(float) value);
					row.setPercentage(downPaymentPercent, true);
					row.getSecondaryEditText().setSelection(cursorPosition);
				} else if (type == EntryType.Currency) {
					MortgageUtils.saveAmountDownPayment(getActivity(),
							(float) value);
					row.setAmount(value, true);
					row.getEditText().setSelection(cursorPosition);
				}
				// Reports the first change to this field only, and only once setup has finished.
				if (editFlags.editing && !editFlags.downPaymentChanged) {
					trackFilter("down payment");
					editFlags.downPaymentChanged = true;
				}
				updateSummary(false);
			}

			@Override
			public void onEditDone() {
				createDivider();
			}
		};
		MortgageCalculatorRow.SliderChangeListener sliderListener = new MortgageCalculatorRow.SliderChangeListener() {

			@Override
			public void onSliderChanged(int value, boolean fromUser) {
				// The percentage is rewritten only when isDownPaymentPercentMatch says the current
				// value does not already fit this slider position. A typed value that the slider
				// merely followed is therefore not overwritten.
				double oldDownPaymentPercent = row.getPercentage();
				double downPaymentPercent = MortgageUtils.sliderToDownPaymentPercent(value);
				if (!MortgageUtils.isDownPaymentPercentMatch(
						oldDownPaymentPercent, value)) {
					row.setPercentage(downPaymentPercent, true);
				}
				MortgageUtils.savePercentDownPayment(getActivity(),
						(float) downPaymentPercent);
				// Mortgage insurance applies below 20% down
				if (oldDownPaymentPercent >= 20d && downPaymentPercent < 20d) {
					// Only the region's toggle is enabled, as set by setupInsuranceToggles, so
					// this check picks the Canadian or the other toggle.
					if (cmhcToggle.isEnabled())
						cmhcToggle.setChecked(true);
					else if (mortgageInsuranceToggle.isEnabled())
						mortgageInsuranceToggle.setChecked(true);
				}
				// Insurance is switched on only when the percent crosses below 20%, but it is
				// switched off whenever the percent is at or above 20%. Going from 25% to 15%
				// checks the toggle, from 15% to 10% leaves it as it is, and from 15% to 20%
				// unchecks it.
				if (downPaymentPercent >= 20d) {
					if (cmhcToggle.isEnabled())
						cmhcToggle.setChecked(false);
					else if (mortgageInsuranceToggle.isEnabled())
						mortgageInsuranceToggle.setChecked(false);
				}
			}
		};
		// The row gets the price before any amount or percent, so it has the base for converting
		// between the two fields.
		if (firstRun) {
			row.setupPrimaryEditText(IdRes.downPaymentAmountInput, EntryType.Currency,
					MortgageUtils.getDefaultDownPayment(), 100,
					MortgageCalculatorEditText.DecimalPlaces.ONE, valueListener);
			row.setupSecondaryEditText(IdRes.downPaymentPercentInput, EntryType.Percentage,
					MortgageUtils.getDefaultDownPayment(), 100,
					MortgageCalculatorEditText.DecimalPlaces.ONE, valueListener);
			row.setPropertyPrice(getPropertyPrice());
			// A saved amount takes priority over the percent. The -1 value staged in inputs means
			// no amount applies.
			if (inputs.downPaymentAmount != -1) {
				row.setAmount(inputs.downPaymentAmount, true);
			} else {
				row.setPercentage(inputs.downPaymentPercent, true);
			}
			row.setUseExtraEditText(true);
			// Applies the same below-20% insurance rule to the starting value.
			if (inputs.downPaymentPercent < 20d) {
				if (cmhcToggle.isEnabled())
					cmhcToggle.setChecked(true);
				else if (mortgageInsuranceToggle.isEnabled())
					mortgageInsuranceToggle.setChecked(true);
			}
			// The slider range ends at the position for 50% down.
			int sliderInitialValue = MortgageUtils.downPaymentToSliderProgress(inputs.downPaymentPercent);
			row.setupSlider(MortgageUtils.downPaymentToSliderProgress(50.0), sliderInitialValue,
					sliderListener);
		} else {
			row.setEditTextListener(valueListener);
			row.setSecondaryEditTextListener(valueListener);
			row.setEditTextId(IdRes.downPaymentAmountInput);
			row.setSecondaryEditTextId(IdRes.downPaymentPercentInput);
			row.setSliderListener(sliderListener);
		}
	}

	/**
	 * HOA dues are a whole monthly amount with no percent form.
	 */
	private void setupHoaRow(boolean firstRun) {
		final MortgageCalculatorRow row = (MortgageCalculatorRow) rootView
				.findViewById(IdRes.hoaRow);
		MortgageCalculatorEditText.ValueChangeListener valueListener = new MortgageCalculatorEditText.ValueChangeListener() {

			@Override
			public void onEditStart() {
				dismissActionButtons();
			}

			@Override
			public void onFocusChanged(boolean isInFocus) {
				setMortgageRequestVisible(!isInFocus);
			}

			@Override
			public void onValueChanged(EntryType type, double value, String formattedValue,
					int cursorPosition, boolean apply) {
				// Rounds to whole units, so 149.6 becomes 150.
				int hoaDues = (int) Math.round(value);
				int sliderValue = MortgageUtils.hoaDuesToSliderProgress(hoaDues);
				row.setSliderProgress(sliderValue);
				MortgageUtils.saveHoaDues(getActivity(), hoaDues);
				row.setAmount(hoaDues, true);
				// The cursor is restored only if it lies within the formatted text, because
				// EditText.setSelection rejects positions past the end.
				if (formattedValue.length() >= cursorPosition) {
					row.getEditText().setSelection(cursorPosition);
				}
				if (editFlags.editing && !editFlags.hoaChanged) {
					trackFilter("hoa dues");
					editFlags.hoaChanged = true;
				}
				updateSummary(false);
			}

			@Override
			public void onEditDone() {
				createDivider();
			}
		};
		MortgageCalculatorRow.SliderChangeListener sliderListener = new MortgageCalculatorRow.SliderChangeListener() {

			@Override
			public void onSliderChanged(int value, boolean fromUser) {
				double oldHoaAmount = row.getAmount();
				double hoaDues = MortgageUtils.sliderToHoaDues(value);
				if (!MortgageUtils.isHoaSliderMatch((int) oldHoaAmount, value)) {
					row.setAmount(hoaDues, true);
				}
				MortgageUtils.saveHoaDues(getActivity(), (int) hoaDues);
			}
		};
		if (firstRun) {
			// Dues can range from 0 upward, and a null decimal setting is passed for them.
			row.setupPrimaryEditText(IdRes.hoaInput, EntryType.Currency, 0, Double.MAX_VALUE,
					null, valueListener);
			row.getEditText().setMinAmount(0d);
			row.getEditText().setMaxAmount(Double.MAX_VALUE);
			row.setPeriodText(getStringOrNull(ResourceIds.hoaPeriod));
			row.setAmount(inputs.hoaDues, true);
			int sliderInitialValue = MortgageUtils.hoaDuesToSliderProgress(inputs.hoaDues);
			// The slider range ends at the position for 10,000.
			row.setupSlider(MortgageUtils.hoaDuesToSliderProgress(10000),
					sliderInitialValue, sliderListener);
		} else {
			row.setEditTextListener(valueListener);
			row.setEditTextId(IdRes.hoaInput);
			row.setSliderListener(sliderListener);
		}
	}

	/**
	 * Insurance works like taxes: it can be shown as currency or percent, and it can be locked to
	 * a fixed dollar amount.
	 */
	private void setupInsuranceRow(boolean firstRun) {
		final MortgageCalculatorRow row = (MortgageCalculatorRow) rootView
				.findViewById(IdRes.insuranceRow);
		MortgageCalculatorEditText.ValueChangeListener valueListener = new MortgageCalculatorEditText.ValueChangeListener() {

			@Override
			public void onEditStart() {
				dismissActionButtons();
			}

			@Override
			public void onFocusChanged(boolean isInFocus) {
				if (!inputLocked) {
					setMortgageRequestVisible(!isInFocus);
					setActionButtonsVisible(isInFocus, row.getEditText()
							.getEntryType(), new SelectionListener() {

						@Override
						public void onPrimaryPressed() {
							row.selectPrimary();
							row.clearSelection();
							row.updateDisplay();
						}

						@Override
						public void onSecondaryPressed() {
							row.selectSecondary();
							row.clearSelection();
							row.updateDisplay();
						}

					}, row.getEditText());
				} else {
					createDivider();
				}
			}

			@Override
			public void onValueChanged(EntryType type, double value, String formattedValue,
					int cursorPosition, boolean apply) {
				// A positive cursor position counts as typing, so any locked amount is cleared
				// before the value is converted again. It is locked anew further down.
				if (cursorPosition > 0) {
					row.setLockedAmount(0);
				}
				// $1,500 on a $300,000 price gives 0.5%. A zero price gives 0.
				double insurancePercent = 0;
				if (type == EntryType.Currency) {
					if (getPropertyPrice() > 0)
						insurancePercent = value / getPropertyPrice() * 100d;
					else
						insurancePercent = 0;
				} else
					insurancePercent = value;
				int sliderValue = MortgageUtils
						.insurancePercentToSliderProgress(insurancePercent);
				row.setSliderProgress(sliderValue);
				// When the value is applied while the field is in currency mode, only the slider
				// moves. In every other case the percentage, the cursor, the tracking and the
				// summary are updated.
				if (!apply || row.getEditText().getEntryType() != EntryType.Currency) {
					row.setPercentage(insurancePercent, true);
					if (formattedValue.length() >= cursorPosition) {
						row.getEditText().setSelection(cursorPosition);
					}
					if (editFlags.editing && !editFlags.insuranceChanged) {
						trackFilter("home owners insurance");
						editFlags.insuranceChanged = true;
					}
					// Locks the dollar amount equal to the percent of the current price, for
					// example 0.5% of $300,000 = $1,500, and saves it so the next session starts
					// from that amount.
					if (cursorPosition > 0) {
						double amount = computeLockedAmount(insurancePercent);
						row.setLockedAmount(amount);
						MortgageUtils.saveInsuranceAmount(getActivity(), amount);
					}
					updateSummary(false);
				}
			}

			@Override
			public void onEditDone() {
				createDivider();
			}
		};
		MortgageCalculatorRow.SliderChangeListener sliderListener = new MortgageCalculatorRow.SliderChangeListener() {

			@Override
			public void onSliderChanged(int value, boolean fromUser) {
				// Only a drag by the user clears and resets the lock. Slider moves made by code
				// keep the existing locked amount.
				if (fromUser) {
					row.setLockedAmount(0);
				}
				double oldPercentage = row.getPercentage();
				double insurancePercent = MortgageUtils
						.sliderToInsurancePercent(value);
				if (!MortgageUtils.isInsurancePercentMatch(oldPercentage,
						value)) {
					row.setPercentage(insurancePercent, true);
				}
				if (fromUser) {
					double amount = computeLockedAmount(insurancePercent);
					row.setLockedAmount(amount);
					MortgageUtils.saveInsuranceAmount(getActivity(), amount);
				}
			}
		};
		if (firstRun) {
			row.setupPrimaryEditText(IdRes.insuranceInput, EntryType.Currency, 0,
					Double.MAX_VALUE,
					MortgageCalculatorEditText.DecimalPlaces.TWO, valueListener);
			row.setPropertyPrice(getPropertyPrice());
			row.setPeriodText(getStringOrNull(ResourceIds.taxAndInsurancePeriod));
			// With no staged amount the percent is used directly. Otherwise the amount is locked,
			// and refreshLockedState lets the row derive what it shows from that amount.
			if (inputs.insuranceAmount == 0) {
				row.setPercentage(inputs.insurancePercent, true);
			} else {
				row.setLockedAmount(inputs.insuranceAmount);
				row.refreshLockedState();
			}
			int sliderInitialValue = MortgageUtils
					.insurancePercentToSliderProgress(inputs.insurancePercent);
			// The slider range ends at the position for 2%.
			row.setupSlider(
					MortgageUtils.insurancePercentToSliderProgress(2.0),
					sliderInitialValue, sliderListener);
		} else {
			row.setEditTextListener(valueListener);
			row.setEditTextId(IdRes.insuranceInput);
			row.setSliderListener(sliderListener);
		}
	}

	/**
	 * Both toggles recalculate the summary and report their first change. The region decides which
	 * toggle is visible and enabled. updateSummary also checks the region, so a checked toggle for
	 * the other region has no effect.
	 */
	private void setupInsuranceToggles() {
		((CompoundButton) rootView.findViewById(IdRes.mortgageInsuranceToggle))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						updateSummary(false);
						if (editFlags.editing
								&& !editFlags.mortgageInsuranceChanged) {
							trackFilter("mortgage insurance");
							editFlags.mortgageInsuranceChanged = true;
						}
					}
				});
		((CompoundButton) rootView.findViewById(IdRes.cmhcInsuranceToggle))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						updateSummary(false);
						if (editFlags.editing
								&& !editFlags.cmhcInsuranceChanged) {
							trackFilter("cmhc insurance");
							editFlags.cmhcInsuranceChanged = true;
						}
					}
				});
		// The enabled state set here is what the down payment logic checks before it checks or
		// unchecks a toggle. For that reason this must run before the rows are set up.
		if (MortgageUtils.getInstance().isCanadian()) {
			rootView.findViewById(IdRes.mortgageInsuranceContainer).setVisibility(View.GONE);
			rootView.findViewById(IdRes.mortgageInsuranceToggle)
					.setEnabled(false);
			rootView.findViewById(IdRes.cmhcInsuranceContainer)
					.setVisibility(View.VISIBLE);
			rootView.findViewById(IdRes.cmhcInsuranceToggle).setEnabled(true);
		} else {
			rootView.findViewById(IdRes.mortgageInsuranceContainer)
					.setVisibility(View.VISIBLE);
			rootView.findViewById(IdRes.mortgageInsuranceToggle).setEnabled(true);
			rootView.findViewById(IdRes.cmhcInsuranceContainer).setVisibility(View.GONE);
			rootView.findViewById(IdRes.cmhcInsuranceToggle)
					.setEnabled(false);
		}
	}

	/**
	 * Interest is entered only as a percent, with three decimals and a limit of 0 to 100. The
	 * slider range ends at 10%.
	 */
	private void setupInterestRow(boolean firstRun) {
		final MortgageCalculatorRow row = (MortgageCalculatorRow) rootView
				.findViewById(IdRes.interestRow);
		MortgageCalculatorEditText.ValueChangeListener valueListener = new MortgageCalculatorEditText.ValueChangeListener() {

			@Override
			public void onEditStart() {
				dismissActionButtons();
			}

			@Override
			public void onFocusChanged(boolean isInFocus) {
				setMortgageRequestVisible(!isInFocus);
			}

			@Override
			public void onValueChanged(EntryType type, double value, String formattedValue,
					int cursorPosition, boolean apply) {
				int sliderValue = MortgageUtils.interestToSliderProgress(value);
				row.setSliderProgress(sliderValue);
				MortgageUtils.saveInterestRate(getActivity(), (float) value);
				row.setPercentage(value, true);
				if (formattedValue.length() >= cursorPosition) {
					row.getEditText().setSelection(cursorPosition);
				}
				if (editFlags.editing && !editFlags.interestChanged) {
					trackFilter("interest rate");
					editFlags.interestChanged = true;
				}
				updateSummary(false);
			}

			@Override
			public void onEditDone() {
				createDivider();
			}
		};
		MortgageCalculatorRow.SliderChangeListener sliderListener = new MortgageCalculatorRow.SliderChangeListener() {

			@Override
			public void onSliderChanged(int value, boolean fromUser) {
				double oldPercentage = row.getPercentage();
				double interestPercent = MortgageUtils.sliderToInterest(value);
				if (!MortgageUtils.isInterestMatch(oldPercentage, value)) {
					row.setPercentage(interestPercent, true);
				}
				MortgageUtils.saveInterestRate(getActivity(),
						(float) interestPercent);
			}
		};
		if (firstRun) {
			row.setupPrimaryEditText(IdRes.interestInput, EntryType.Percentage, 0, 100,
					MortgageCalculatorEditText.DecimalPlaces.THREE,
					valueListener);
			row.setPercentage(inputs.interestRate, true);
			int sliderInitialValue = MortgageUtils.interestToSliderProgress(inputs.interestRate);
			row.setupSlider(MortgageUtils.interestToSliderProgress(10.0),
					sliderInitialValue, sliderListener);
		} else {
			row.setEditTextListener(valueListener);
			row.setEditTextId(IdRes.interestInput);
			row.setSliderListener(sliderListener);
		}
	}

	/**
	 * Shows the term through the plural resource, and a tap opens the choice dialog.
	 */
	private void setupLoanTermRow() {
		TextView view = (TextView) rootView.findViewById(IdRes.loanTermValue);
		view.setText(getResources().getQuantityString(PluralIds.loanTermYears,
				loanTerm, loanTerm));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoanTermDialog();
			}
		});
	}

	/**
	 * Only wired and shown when a request URL is configured. A tap opens
	 * ListingDetailsActionActivity with the request-form widget action and asks it to use the
	 * dialog theme.
	 */
	private void setupRequestButton() {
		final View requestView = rootView.findViewById(IdRes.mortgageRequestButton);
		if (requestView != null && !TextUtils.isEmpty(AppConfig.getInstance()
				.getValue("mraMortgageRequestUrl"))) {
			requestView.setVisibility(View.VISIBLE);
			requestView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							ListingDetailsActionActivity.class);
					intent.putExtra(
							"widgetAction",
							new WidgetActionEvent(new Action(
									"mortgage-request-form")));
					intent.putExtra("useDialogTheme", true);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * The price row is the base for the down payment, tax and insurance rows. updateSummary passes
	 * each new price on to them.
	 */
	private void setupPriceRow(boolean firstRun) {
		final MortgageCalculatorRow row = (MortgageCalculatorRow) rootView
				.findViewById(IdRes.priceRow);
		MortgageCalculatorEditText.ValueChangeListener valueListener = new MortgageCalculatorEditText.ValueChangeListener() {

			@Override
			public void onEditStart() {
				dismissActionButtons();
			}

			@Override
			public void onFocusChanged(boolean isInFocus) {
				setMortgageRequestVisible(!isInFocus);
				if (!isInFocus)
					row.updateDisplay();
			}

			@Override
			public void onValueChanged(EntryType type, double value, String formattedValue,
					int cursorPosition, boolean apply) {
				// Rounded to whole units before it drives the slider, the row and the saved value.
				int price = (int) Math.round(value);
				int sliderPosition = MortgageUtils.priceToSliderProgress(price);
				row.setSliderProgress(sliderPosition);
				row.setAmount(price, true);
				MortgageUtils.savePropertyPrice(getActivity(), price);
				if (formattedValue.length() >= cursorPosition) {
					row.getEditText().setSelection(cursorPosition);
				}
				if (editFlags.editing && !editFlags.propertyPriceChanged) {
					trackFilter("property price");
					editFlags.propertyPriceChanged = true;
				}
				updateSummary(false);
			}

			@Override
			public void onEditDone() {
				createDivider();
			}
		};
		MortgageCalculatorRow.SliderChangeListener sliderListener = new MortgageCalculatorRow.SliderChangeListener() {

			@Override
			public void onSliderChanged(int value, boolean fromUser) {
				int oldPrice = (int) row.getAmount();
				int price = MortgageUtils.sliderToPrice(value);
				if (!MortgageUtils.isPriceMatch(oldPrice, value)) {
					row.setAmount(price, true);
				}
				MortgageUtils.savePropertyPrice(getActivity(), price);
			}
		};
		if (firstRun) {
			row.setupPrimaryEditText(IdRes.priceInput, EntryType.Currency, 0, Integer.MAX_VALUE,
					null, valueListener);
			// The field is created with an Integer.MAX_VALUE limit, but its range is then narrowed
			// to 0 to 2,000,000, which matches the end of the slider.
			row.getEditText().setMaxAmount(2000000);
			row.getEditText().setMinAmount(0);
			row.setAmount(inputs.propertyPrice, true);
			int sliderInitialValue = MortgageUtils.priceToSliderProgress(inputs.propertyPrice);
			row.setupSlider(MortgageUtils.priceToSliderProgress(2000000),
					sliderInitialValue, sliderListener);
		} else {
			row.setEditTextListener(valueListener);
			row.setEditTextId(IdRes.priceInput);
			row.setSliderListener(sliderListener);
		}
	}

	/**
	 * Taxes can be shown as currency or percent and can be locked to a fixed dollar amount. A
	 * listing's tax value arrives as such a locked amount.
	 */
	private void setupTaxRow(boolean firstRun) {
		final MortgageCalculatorRow row = (MortgageCalculatorRow) rootView
				.findViewById(IdRes.taxesRow);
		MortgageCalculatorEditText.ValueChangeListener valueListener = new MortgageCalculatorEditText.ValueChangeListener() {

			@Override
			public void onEditStart() {
				dismissActionButtons();
			}

			@Override
			public void onFocusChanged(boolean isInFocus) {
				if (!inputLocked) {
					setMortgageRequestVisible(!isInFocus);
					setActionButtonsVisible(isInFocus, row.getEditText()
							.getEntryType(), new SelectionListener() {

						@Override
						public void onPrimaryPressed() {
							row.selectPrimary();
							row.clearSelection();
							row.updateDisplay();
						}

						@Override
						public void onSecondaryPressed() {
							row.selectSecondary();
							row.clearSelection();
							row.updateDisplay();
						}

					}, row.getEditText());
				} else {
					createDivider();
				}
			}

			@Override
			public void onValueChanged(EntryType type, double value, String formattedValue,
					int cursorPosition, boolean apply) {
				// A positive cursor position counts as typing, so the old lock is dropped and
				// replaced further down.
				if (cursorPosition > 0) {
					row.setLockedAmount(0);
				}
				// $3,000 on a $300,000 price gives 1%. A zero price gives 0.
				double taxPercent = 0;
				if (type == EntryType.Currency) {
					if (getPropertyPrice() > 0)
						taxPercent = value / getPropertyPrice() * 100d;
					else
						taxPercent = 0;
				} else
					taxPercent = value;
				int sliderValue = MortgageUtils
						.taxPercentToSliderProgress(taxPercent);
				row.setSliderProgress(sliderValue);
				// When the value is applied while the field is in currency mode, only the slider
				// is updated. In every other case the percentage, the lock and the summary follow
				// the input.
				if (!apply || row.getEditText().getEntryType() != EntryType.Currency) {
					row.setPercentage(taxPercent, true);
					if (formattedValue.length() >= cursorPosition) {
						row.getEditText().setSelection(cursorPosition);
					}
					if (editFlags.editing && !editFlags.taxesChanged) {
						trackFilter("property taxes");
						editFlags.taxesChanged = true;
					}
					// Locks percent × price / 100 and saves it: 1% of $300,000 = $3,000.
					if (cursorPosition > 0) {
						double amount = computeLockedAmount(taxPercent);
						row.setLockedAmount(amount);
						MortgageUtils.saveTaxesAmount(getActivity(), amount);
					}
					updateSummary(false);
				}
			}

			@Override
			public void onEditDone() {
				createDivider();
			}
		};
		MortgageCalculatorRow.SliderChangeListener sliderListener = new MortgageCalculatorRow.SliderChangeListener() {

			@Override
			public void onSliderChanged(int value, boolean fromUser) {
				// A drag by the user replaces the locked amount with one derived from the new
				// percent. Slider moves made by code leave the lock untouched.
				if (fromUser) {
					row.setLockedAmount(0);
				}
				double oldPercentage = row.getPercentage();
				double taxPercent = MortgageUtils.sliderToTaxPercent(value);
				if (!MortgageUtils.isTaxPercentMatch(oldPercentage, value)) {
					row.setPercentage(taxPercent, true);
				}
				if (fromUser) {
					double amount = computeLockedAmount(taxPercent);
					row.setLockedAmount(amount);
					MortgageUtils.saveTaxesAmount(getActivity(), amount);
				}
			}
		};
		if (firstRun) {
			row.setupPrimaryEditText(IdRes.taxesInput, EntryType.Currency, 0,
					Double.MAX_VALUE,
					MortgageCalculatorEditText.DecimalPlaces.TWO, valueListener);
			row.setPropertyPrice(getPropertyPrice());
			row.setPeriodText(getStringOrNull(ResourceIds.taxAndInsurancePeriod));
			// A zero staged amount means the percent is used. Otherwise the amount is locked and
			// the row derives its display from it.
			if (inputs.taxesAmount == 0) {
				row.setPercentage(inputs.taxesPercent, true);
			} else {
				row.setLockedAmount(inputs.taxesAmount);
				row.refreshLockedState();
			}
			int sliderInitialValue = MortgageUtils
					.taxPercentToSliderProgress(inputs.taxesPercent);
			// The slider range ends at the position for 5%.
			row.setupSlider(MortgageUtils.taxPercentToSliderProgress(5.0),
					sliderInitialValue, sliderListener);
		} else {
			row.setEditTextListener(valueListener);
			row.setEditTextId(IdRes.taxesInput);
			row.setSliderListener(sliderListener);
		}
	}

	/**
	 * The graph rests at graphViewHeight and can stretch up to graphViewMaxHeight while the user
	 * pulls past the top. With a rest height of 200, a maximum of 300 and a pullProgress of 0.5,
	 * the graph becomes 250 tall and animateGraph gets -50. That scales it above 1 when the
	 * reference height is 200.
	 */
	private void setupScrollView() {
		final float graphViewTransformHeight = getResources().getDimension(
				DimenIds.graphViewHeight);
		final float graphViewStartHeight = getResources().getDimension(DimenIds.graphViewMaxHeight);
		scrollView = (MortgageCalculatorScrollView) rootView
				.findViewById(IdRes.calculatorScrollView);
		scrollView
				.setOverScrollListener(new MortgageCalculatorScrollView.OverScrollListener() {
					@Override
					public void onOverScroll(float pullProgress) {
						overScrolling = true;
						float height = pullProgress
								* (graphViewStartHeight - graphViewTransformHeight);
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) graphView
								.getLayoutParams();
						lp.height = (int) (graphViewTransformHeight + height);
						graphView.setLayoutParams(lp);
						animateGraph((int) -height, false);
					}

					@Override
					public void onScrollBegin() {
						animateGraph(scrollView.getScrollY(), false);
					}

					// Snaps an enlarged graph back to its rest height. It scrolls by the
					// (negative) difference so the content below does not jump, then rescales the
					// graph for the current scroll.
					@Override
					public void onOverScrollEnd() {
						overScrolling = false;
						if (graphView.getHeight() > graphViewTransformHeight) {
							LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) graphView
									.getLayoutParams();
							int diff = (int) (graphViewTransformHeight - lp.height);
							lp.height = (int) graphViewTransformHeight;
							graphView.setLayoutParams(lp);
							scrollView.scrollBy(0, diff);
						}
						updateGraph(true);
					}

					@Override
					public void onScrollFinish() {
						animateGraph(scrollView.getScrollY(), false);
					}
				});
		// Reports every scroll to onScrollChanged. The platform overscroll effect is turned off
		// because the pull is handled by the listener above.
		scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
		scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		scrollView.scrollTo(0, 0);
	}

	/**
	 * The price row must be set up first: the down payment, tax and insurance rows read
	 * getPropertyPrice from it during their first-run setup.
	 */
	private void setupRows(boolean firstRun) {
		setupPriceRow(firstRun);
		setupDownPaymentRow(firstRun);
		setupInterestRow(firstRun);
		setupLoanTermRow();
		setupTaxRow(firstRun);
		setupInsuranceRow(firstRun);
		setupHoaRow(firstRun);
	}

	/**
	 * The flag changes at once, even though hideChildren hides the groups only after 250 ms.
	 */
	protected void collapseAdvancedOptions() {
		View advancedTaxes = rootView.findViewById(IdRes.advancedTaxes);
		View advancedInsurance = rootView.findViewById(IdRes.advancedInsurance);
		View advancedHoa = rootView.findViewById(IdRes.advancedHoa);
		View advancedMortgageInsurance = rootView.findViewById(IdRes.advancedMortgageInsurance);
		hideChildren((ViewGroup) advancedTaxes);
		hideChildren((ViewGroup) advancedInsurance);
		hideChildren((ViewGroup) advancedHoa);
		hideChildren((ViewGroup) advancedMortgageInsurance);
		advancedOptionsOpen = false;
	}

	/**
	 * Ignored once the fragment is detached. Otherwise it gives EventBusManager.post a
	 * MessageEvent with the URL and the link title.
	 */
	@Override
	public void onLinkClick(String url) {
		if (getActivity() == null) {
			return;
		}
		EventBusManager.post(new MessageEvent(url, ResourceIds.linkTitle));
	}

	@Override
	public String getScreenTitle() {
		return MortgageCalculatorFragment.TAG;
	}

	/**
	 * In Canadian mode there are 35 entries in descending order, and entry i stands for 35 - i
	 * years: entry 0 is 35 years and entry 34 is 1 year. The click handler relies on that same 35.
	 * Otherwise only 15 and 30 years are offered.
	 */
	protected void showLoanTermDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final String[] options;
		if (MortgageUtils.getInstance().isCanadian()) {
			int min = 1;
			int max = 35;
			options = new String[max - min + 1];
			for (int i = 0; i < options.length; i++) {
				int years = max - i;
				options[i] = getResources().getQuantityString(PluralIds.loanTermYears, years,
						years);
			}
		} else {
			options = new String[2];
			options[0] = getResources().getQuantityString(PluralIds.loanTermYears, 15, 15);
			options[1] = getResources().getQuantityString(PluralIds.loanTermYears, 30, 30);
		}
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Every choice is saved, shown on the label, tracked once and fed into a new
				// summary.
				if (MortgageUtils.getInstance().isCanadian()) {
					loanTerm = 35 - which;
				} else {
					switch (which) {
					case 0:
						loanTerm = 15;
						break;
					case 1:
						loanTerm = 30;
						break;
					}
				}
				MortgageUtils.saveLoanTerm(getActivity(), loanTerm);
				TextView view = (TextView) rootView.findViewById(IdRes.loanTermValue);
				view.setText(getResources().getQuantityString(PluralIds.loanTermYears,
						loanTerm, loanTerm));
				if (editFlags.editing && !editFlags.loanTermChanged) {
					trackFilter("loan term");
					editFlags.loanTermChanged = true;
				}
				updateSummary(false);
			}
		});
		builder.show();
	}

	/**
	 * While the buttons are visible the window resizes for the keyboard instead of panning, and
	 * the pan mode comes back when they are hidden. The pressed state after a click is applied 100
	 * ms later, not immediately.
	 */
	protected void setActionButtonsVisible(boolean visible,
			MortgageCalculatorEditText.EntryType entryType, final SelectionListener listener, final MortgageCalculatorEditText text) {
		final View actionView = rootView.findViewById(IdRes.actionButtonsContainer);
		if (visible) {
			if (getActivity() != null)
				getActivity().getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			final Button primaryButton = (Button) rootView
					.findViewById(IdRes.currencyButton);
			final Button secondaryButton = (Button) rootView
					.findViewById(IdRes.percentageButton);
			actionView.setVisibility(View.VISIBLE);
			primaryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onPrimaryPressed();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							primaryButton.setPressed(true);
							secondaryButton.setPressed(false);
						}
					}, 100);
				}
			});
			secondaryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onSecondaryPressed();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							primaryButton.setPressed(false);
							secondaryButton.setPressed(true);
						}
					}, 100);
				}
			});
			// The initial pressed button matches the field's current entry type.
			switch (entryType) {
			case Currency:
				primaryButton.setPressed(true);
				secondaryButton.setPressed(false);
				break;
			case Percentage:
				primaryButton.setPressed(false);
				secondaryButton.setPressed(true);
				break;
			}
			// Scroll so the buttons do not cover the edited field
			actionView.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Runs 500 ms later and only if the buttons are still visible. The bottom edge
					// is the field top plus its height plus an offset: with a top of 400, a height
					// of 60 and an offset of 20 it is 480. Buttons at 450 then cause a scroll of
					// 30.
					if (actionView.getVisibility() == View.VISIBLE) {
						int editLoc[] = { 0, 0 }, buttonLoc[] = { 0, 0 };
						text.getLocationOnScreen(editLoc);
						actionView.getLocationOnScreen(buttonLoc);
						int bottomEdge = editLoc[1]
								+ text.getHeight()
								+ (int) getResources().getDimension(DimenIds.actionButtonsOffset);
						if (buttonLoc[1] < bottomEdge)
							scrollView.smoothScrollBy(0, bottomEdge
									- buttonLoc[1]);
					}
				}
			}, 500);
		} else {
			actionView.setVisibility(View.GONE);
			if (getActivity() != null)
				getActivity().getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
	}

	/**
	 * All filter events share one category and action and differ only by the field label.
	 */
	protected void trackFilter(String filterTitle) {
		HsAnalytics.trackEvent("mortgage calculator",
				"filter mortgage calculator", filterTitle);
	}

	@Override
	public int getPhoneThemeResId() {
		return IdRes.mortgageCalculator;
	}

	@Override
	public int getTabId() {
		return ResourceIds.mortgageCalculatorTitle;
	}

	/**
	 * Moving focus to the divider takes it away from the edit field. That fires the focus
	 * listeners with false, which brings back the request button and hides the tax and insurance
	 * action buttons.
	 */
	protected void createDivider() {
		if (rootView != null) {
			View dividerLine = rootView.findViewById(IdRes.dividerLine);
			if (dividerLine != null)
				dividerLine.requestFocus();
		}
	}

	public String getMlsNumber() {
		return inputs.mlsNumber;
	}

	/**
	 * Reads the live price row and truncates it to an int. Every percent-to-amount conversion
	 * depends on this value.
	 */
	protected int getPropertyPrice() {
		return (int) ((MortgageCalculatorRow) rootView.findViewById(IdRes.priceRow))
				.getAmount();
	}

	/**
	 * The return value tells the caller whether anything was hidden. Unlike
	 * setActionButtonsVisible, this does not restore the soft input mode.
	 */
	public boolean dismissActionButtons() {
		View actionView = rootView.findViewById(IdRes.actionButtonsContainer);
		if (actionView.getVisibility() == View.VISIBLE) {
			actionView.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	/**
	 * percent × price / 100. For example, 1.25% of $400,000 is $5,000.
	 */
	protected double computeLockedAmount(double percent) {
		return (percent * getPropertyPrice()) / 100d;
	}

	/**
	 * Reads every input back from the rows, so it gives the right result whichever row changed.
	 * The pieces are then subtracted from the total to get principal and interest.
	 */
	protected void updateSummary(boolean animate) {
		TextView view = (TextView) rootView.findViewById(IdRes.monthlyPaymentText);
		MortgageCalculatorRow downPaymentRow = (MortgageCalculatorRow) rootView
				.findViewById(IdRes.downPaymentRow);
		MortgageCalculatorRow interestRow = (MortgageCalculatorRow) rootView
				.findViewById(IdRes.interestRow);
		MortgageCalculatorRow taxesRow = (MortgageCalculatorRow) rootView
				.findViewById(IdRes.taxesRow);
		MortgageCalculatorRow insuranceRow = (MortgageCalculatorRow) rootView
				.findViewById(IdRes.insuranceRow);
		MortgageCalculatorRow hoaRow = (MortgageCalculatorRow) rootView
				.findViewById(IdRes.hoaRow);
		CompoundButton mortgageInsuranceToggle = (CompoundButton) rootView
				.findViewById(IdRes.mortgageInsuranceToggle);
		CompoundButton cmhcInsuranceToggle = (CompoundButton) rootView
				.findViewById(IdRes.cmhcInsuranceToggle);

		int propertyPrice = getPropertyPrice();
		// Brings any locked dollar amount in line with the current price before the percentages
		// are read below.
		taxesRow.setPropertyPrice(propertyPrice);
		insuranceRow.setPropertyPrice(propertyPrice);
		taxesRow.refreshLockedState();
		insuranceRow.refreshLockedState();

		double downPaymentPercent = downPaymentRow.getPercentage();
		double interestRate = interestRow.getPercentage();
		double taxesPercent = taxesRow.getPercentage();
		double insurancePercent = insuranceRow.getPercentage();
		int hoaDues = (int) hoaRow.getAmount();
		MortgageUtils utils = MortgageUtils.getInstance();
		// Suppress filter tracking while values are recalculated
		boolean oldEditFlag = editFlags.editing;
		editFlags.editing = false;
		// A toggle counts only for its own region, so a checked toggle for the other region is
		// ignored.
		boolean useMortgageInsurance = mortgageInsuranceToggle.isChecked()
				&& !utils.isCanadian();
		boolean useCmhcInsurance = cmhcInsuranceToggle.isChecked()
				&& utils.isCanadian();
		double monthlyPayment = utils.calculateMonthlyPayment(propertyPrice,
				downPaymentPercent, interestRate, loanTerm, taxesPercent,
				insurancePercent, hoaDues, useMortgageInsurance,
				useCmhcInsurance);
		view.setText(MortgageUtils.currencyFormat.format(monthlyPayment));

		// For example, a 1.2% tax on a $300,000 price gives 360,000 divided by getPercentBase().
		double propertyTaxesMonthlyAmount = (taxesPercent * propertyPrice)
				/ MortgageUtils.getPercentBase();
		double insuranceMonthlyAmount = (insurancePercent * propertyPrice)
				/ MortgageUtils.getPercentBase();
		double pmiAmount = MortgageUtils.calculatePmi(propertyPrice,
				downPaymentPercent, MortgageUtils.getTermInMonths(loanTerm));
		// The PMI amount counts only when the non-Canadian toggle is on. A CMHC premium is not
		// split out here, so it stays inside principal and interest.
		if (!useMortgageInsurance) {
			pmiAmount = 0;
		}
		// Whatever is not taxes, insurance, PMI or dues counts as principal and interest: 1,800 -
		// 300 - 100 - 0 - 150 = 1,250.
		double principalAndInterest = monthlyPayment
				- propertyTaxesMonthlyAmount - insuranceMonthlyAmount
				- pmiAmount - hoaDues;
		detailsView
				.setPrincipalAndInterest((int) Math
						.round(principalAndInterest));
		detailsView.setHomeInsurance((int) Math.round(insuranceMonthlyAmount));
		detailsView.setHoa(hoaDues);
		detailsView
				.setPropertyTaxes((int) Math.round(propertyTaxesMonthlyAmount));
		stickyDetailsView
				.setPrincipalAndInterest((int) Math
						.round(principalAndInterest));
		stickyDetailsView
				.setHomeInsurance((int) Math.round(insuranceMonthlyAmount));
		stickyDetailsView.setHoa(hoaDues);
		stickyDetailsView.setPropertyTaxes((int) Math
				.round(propertyTaxesMonthlyAmount));

		TextView pmiLabel = (TextView) rootView.findViewById(IdRes.pmiLabel);
		if (useMortgageInsurance) {
			pmiLabel.setText(String.format(
					getString(ResourceIds.pmiIncludedFormat),
					MortgageUtils.currencyFormat.format(pmiAmount)));
			detailsView.setPmi((int) Math.round(pmiAmount));
			stickyDetailsView.setPmi((int) Math.round(pmiAmount));
		} else {
			pmiLabel.setText(ResourceIds.pmiNotIncluded);
			detailsView.setPmi(0);
			stickyDetailsView.setPmi(0);
		}
		// The PMI line is hidden whenever the amount is zero, including when the toggle is on but
		// calculatePmi returned zero.
		if (pmiAmount == 0) {
			detailsView.hidePmi();
			stickyDetailsView.hidePmi();
		} else {
			detailsView.showPmi();
			stickyDetailsView.showPmi();
		}
		// The dues line shows only for a non-zero amount.
		if (hoaDues == 0) {
			detailsView.hideHoa();
			stickyDetailsView.hideHoa();
		} else {
			detailsView.showHoa();
			stickyDetailsView.showHoa();
		}
		// Gives the new price to the dependent rows, so their amount and percent displays follow a
		// price change.
		downPaymentRow.setPropertyPrice(propertyPrice);
		downPaymentRow.updateDisplay();
		taxesRow.setPropertyPrice(propertyPrice);
		taxesRow.updateDisplay();
		insuranceRow.setPropertyPrice(propertyPrice);
		insuranceRow.updateDisplay();
		graphView.setBreakdown(monthlyPayment, propertyTaxesMonthlyAmount,
				insuranceMonthlyAmount, pmiAmount, hoaDues, animate);
		// Puts back the flag that was suspended for the recalculation.
		editFlags.editing = oldEditFlag;
	}

	/**
	 * scale = 1 - (scroll offset + adjustment) / graphHeight. With graphHeight 200, a scroll of 50
	 * gives 0.75. A scroll of 180 gives 0.1, which GraphScaleAnimation raises to its minimum of
	 * 0.3. The adjustment removes the extra height of a stretched graph while scrolling forward
	 * without animation.
	 */
	protected void animateGraph(int scrollViewContentDiff,
			boolean animate) {
		if (graphHeight == 0) {
			graphHeight = graphView.getHeight();
		}
		int heightAdjust = 0;
		if (graphView.getHeight() > graphHeight
				&& scrollViewContentDiff >= 0 && !animate) {
			heightAdjust = (int) (graphHeight - graphView.getHeight());
		}
		float newScale = 1f
				- ((scrollViewContentDiff + heightAdjust) / graphHeight);
		Animation scaleAnimation = new GraphScaleAnimation(newScale,
				graphView.getWidth(), 0.3f);
		// A zero duration with fill-after applies the transform at once and keeps it until the
		// next call replaces it.
		scaleAnimation.setDuration(0);
		scaleAnimation.setFillAfter(true);
		graphView.startAnimation(scaleAnimation);
	}

	/**
	 * Does nothing during an over-scroll, so the pull handler keeps control of the graph.
	 */
	protected void updateGraph(boolean animate) {
		if (!overScrolling) {
			animateGraph(scrollView.getScrollY(), animate);
		}
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Reports the screen only when an activity is attached.
		if (getActivity() != null)
			HsAnalytics.trackScreen(getActivity(),
					"mortgage calculator");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation only the term, listing number, advanced state and title flag come from
		// the bundle. The rows keep their own values, and setupCalculator then runs in its
		// non-first-run path.
		if (savedInstanceState != null) {
			loanTerm = savedInstanceState.getInt("loanTerm");
			inputs.mlsNumber = savedInstanceState.getString("mlsNumber");
			advancedOptionsOpen = savedInstanceState
					.getBoolean("advancedOptions");
			hideTitle = savedInstanceState.getBoolean("hideTitle");
		} else {
			Bundle args = getArguments();
			if (args == null) {
				args = new Bundle();
			}
			hideTitle = args.getBoolean("hideTitle");
			String mlsNumber = args.getString("mlsNumber");
			// Null becomes an empty string so that equals can be called on it. On a new instance
			// inputs.mlsNumber is null, so the branch below always runs in that case.
			if (mlsNumber == null) {
				mlsNumber = "";
			}
			advancedOptionsOpen = false;
			inputs.taxesAmount = 0;
			inputs.insuranceAmount = 0;
			if (!mlsNumber.equals(inputs.mlsNumber)) {
				// Uses the listing price when it is given, and the saved price otherwise.
				inputs.propertyPrice = args.getInt("propertyPrice",
						MortgageUtils.getSavedPropertyPrice(getActivity()));
				loanTerm = MortgageUtils.getSavedLoanTerm(getActivity());
				inputs.downPaymentAmount = MortgageUtils
						.getSavedDownPaymentAmount(getActivity());
				inputs.downPaymentPercent = MortgageUtils
						.getSavedDownPaymentPercent(getActivity());
				inputs.interestRate = MortgageUtils
						.getSavedInterestRate(getActivity());
				// A listing tax percent becomes a locked amount: 1.25% of $400,000 = $5,000.
				// Without one the saved amount is used, and the default percent is used only when
				// no amount was saved.
				if (args.containsKey("propertyTaxes")) {
					inputs.taxesPercent = args.getDouble("propertyTaxes");
					inputs.taxesAmount = (inputs.taxesPercent * inputs.propertyPrice)
							/ 100d;
				} else {
					inputs.taxesAmount = MortgageUtils
							.getSavedTaxesAmount(getActivity());
					if (inputs.taxesAmount == 0) {
						inputs.taxesPercent = MortgageUtils
								.getDefaultTaxesPercent();
					}
				}
				// When a listing was given, insurance always starts at the default percent and any
				// saved amount is ignored.
				if (args.containsKey("mlsNumber")) {
					inputs.insurancePercent = MortgageUtils
							.getDefaultInsurancePercent();
				} else {
					inputs.insuranceAmount = MortgageUtils
							.getSavedInsuranceAmount(getActivity());
					if (inputs.insuranceAmount == 0) {
						inputs.insurancePercent = MortgageUtils
								.getDefaultInsurancePercent();
					}
				}
				// Listing dues take priority over saved dues.
				if (args.containsKey("hoaDues")) {
					inputs.hoaDues = args.getInt("hoaDues");
				} else {
					inputs.hoaDues = MortgageUtils.getSavedHoaDues(getActivity());
				}
				inputs.mlsNumber = mlsNumber;
			}
		}
	}

	/**
	 * The loan term, listing number, advanced state and title flag saved here are the keys
	 * onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("loanTerm", loanTerm);
		outState.putString("mlsNumber", inputs.mlsNumber);
		outState.putBoolean("advancedOptions", advancedOptionsOpen);
		outState.putDouble("propertyPrice", getPropertyPrice());
		outState.putBoolean("hideTitle", hideTitle);
	}

	@Override
	public void onScrollChanged() {
		// Past the graph's height the sticky details appear. The main details are hidden 100 ms
		// later, and only after a recheck, so a quick scroll back does not leave them hidden.
		if (scrollView.getScrollY() > graphView.getHeight()) {
			stickyDetailsView.setVisibility(View.VISIBLE);
			stickyDetailsView.onShow();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (scrollView.getScrollY() > graphView.getHeight()) {
						detailsView.setVisibility(View.INVISIBLE);
					}
				}
			}, 100);
		} else {
			stickyDetailsView.setVisibility(View.GONE);
			stickyDetailsView.onHide();
			detailsView.setVisibility(View.VISIBLE);
		}
		// Rescales the graph on every scroll; outside an over-scroll this is an immediate
		// transform.
		updateGraph(false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// In dialog mode the calculator is set up here as a first run. The disclaimer is applied
		// again on every start.
		if (isAlertDialog()) {
			setupCalculator(true);
		}
		setupDisclaimer();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// It counts as a first run only when there is no saved state. Otherwise the restored rows
		// only get new listeners.
		setupCalculator(savedInstanceState == null);
	}

	@Override
	public void onDestroyView() {
		if (scrollView != null && scrollView.getViewTreeObserver().isAlive())
			scrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
		super.onDestroyView();
	}

	@Override
	protected Dialog createAlertDialog(Bundle savedInstanceState) {
		Dialog dialog = super.createAlertDialog(savedInstanceState);
		// The dialog window resizes when the keyboard opens, so the fields stay reachable.
		if(dialog.getWindow() != null){
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		return dialog;
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(LayoutIds.mortgageCalculatorLayout, container,
				false);
		// The title is hidden in dialog mode, on non-phone devices, or when the caller asked for
		// it.
		if (isAlertDialog() || !BaseApplication.isPhone() || hideTitle) {
			View screenTitleView = rootView.findViewById(IdRes.screenTitle);
			if (screenTitleView != null)
				screenTitleView.setVisibility(View.GONE);
		}
		setupScrollView();
		setupInsuranceToggles();
		setupAdvancedToggle();
		setupDisclaimer();
		setupPoweredBy();
		setupRequestButton();
		stickyDetailsView = (MortgageCalculatorDetailsView) rootView
				.findViewById(IdRes.stickyDetailsView);
		detailsView = (MortgageCalculatorDetailsView) rootView
				.findViewById(IdRes.detailsView);
		// Seeds the graph reference height. animateGraph replaces it with the graph's real height
		// if it is still zero.
		graphHeight = detailsView.getTop();
		graphView = (MortgageCalculatorGraphView) rootView
				.findViewById(IdRes.graphView);
		// Canadian mode relabels the loan term and the dues row.
		if (MortgageUtils.getInstance().isCanadian()) {
			((TextView) rootView.findViewById(IdRes.loanTermLabel))
					.setText(ResourceIds.canadianLoanTermLabel);
			((TextView) ((MortgageCalculatorRow) rootView
					.findViewById(IdRes.hoaRow)).findViewById(IdRes.rowTitle))
					.setText(ResourceIds.canadianHoaLabel);
		}
		return rootView;
	}

	/**
	 * Sets the flag at once, in the same way collapseAdvancedOptions does.
	 */
	protected void expandAdvancedOptions() {
		View advancedTaxes = rootView.findViewById(IdRes.advancedTaxes);
		View advancedInsurance = rootView.findViewById(IdRes.advancedInsurance);
		View advancedHoa = rootView.findViewById(IdRes.advancedHoa);
		View advancedMortgageInsurance = rootView.findViewById(IdRes.advancedMortgageInsurance);
		showChildren((ViewGroup) advancedTaxes);
		showChildren((ViewGroup) advancedInsurance);
		showChildren((ViewGroup) advancedHoa);
		showChildren((ViewGroup) advancedMortgageInsurance);
		advancedOptionsOpen = true;
	}

	/**
	 * Ignores interpolatedTime and applies one fixed transform. The scale is never allowed below
	 * minScale. The horizontal shift keeps the scaled graph centred: a width of 400 at 0.75 scale
	 * shifts it by 50. The vertical shift by scrollY keeps it pinned at the top of the viewport.
	 */
	class GraphScaleAnimation extends Animation {

		private float startScale;
		private float startWidth;
		private float minScale;

		public GraphScaleAnimation(float startScale, float startWidth,
				float minScale) {
			this.startScale = startScale;
			this.startWidth = startWidth;
			this.minScale = minScale;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			Matrix matrix = t.getMatrix();
			float newScale = Math.max(startScale, minScale);
			matrix.postScale(newScale, newScale);
			matrix.postTranslate(startWidth * (1f - newScale) / 2f, scrollView.getScrollY());
		}

		/**
		 * Returning true tells the framework that this animation changes the matrix and not only
		 * alpha.
		 */
		@Override
		public boolean willChangeTransformationMatrix() {
			return true;
		}
	}
}
