package com.aldevex.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.aldevex.config.AppConfig;
import com.aldevex.search.HomeAnnotation;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * The mortgage calculator's sums, slider scales and the inputs saved between uses. Rates and
 * percents are annual; payments are monthly.
 */
public class MortgageUtils {
	public static final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
	private static final MortgageUtils instance = new MortgageUtils();

	public static MortgageUtils getInstance() {
		return instance;
	}

	/** Canadian markets offer 1 to 35 year terms and CMHC insurance instead of PMI. */
	public boolean isCanadian() {
		return AppConfig.getInstance().getBoolean("mraCanadianMortgage");
	}

	/**
	 * Principal and interest of the loan (price less the down payment, plus a CMHC premium when it
	 * applies) amortised monthly at the annual rate over the term, plus the monthly taxes,
	 * insurance, PMI and dues.
	 */
	public double calculateMonthlyPayment(int price, double downPaymentPercent, double interestRate, int years,
			double taxesPercent, double insurancePercent, int hoaDues, boolean usePmi, boolean useCmhc) {
		double loan = price * (1 - downPaymentPercent / 100d);
		if (useCmhc) {
			loan += loan * (downPaymentPercent < 10 ? 4.0 : downPaymentPercent < 15 ? 3.1 : downPaymentPercent < 20 ? 2.8 : 0) / 100d;
		}
		int months = getTermInMonths(years);
		double rate = interestRate / getPercentBase();
		double principalAndInterest = rate == 0 ? loan / months : loan * rate / (1 - Math.pow(1 + rate, -months));
		return principalAndInterest + (taxesPercent + insurancePercent) * price / getPercentBase()
				+ (usePmi ? calculatePmi(price, downPaymentPercent, months) : 0) + hoaDues;
	}

	/** An annual percent of an amount divided by this gives the monthly amount. */
	public static double getPercentBase() {
		return 1200d;
	}

	/** PMI below 20% down: 0.5% of the loan a year (0.25% on terms of 15 years or less). */
	public static double calculatePmi(int price, double downPaymentPercent, int months) {
		if (downPaymentPercent >= 20) {
			return 0;
		}
		return price * (1 - downPaymentPercent / 100d) * (months > 180 ? 0.5 : 0.25) / getPercentBase();
	}

	public static int getTermInMonths(int years) {
		return years * 12;
	}

	public static int getHoaDues(HomeAnnotation annotation) {
		return (int) Math.round(annotation.getAssociationDues());
	}

	/** The listing's yearly tax as a percent of its price. */
	public static double getPropertyTaxes(HomeAnnotation annotation) {
		return annotation.getPrice() > 0 ? annotation.getPropertyTax() * 100d / annotation.getPrice() : 0;
	}

	public static double getDefaultDownPayment() {
		return 20;
	}

	public static double getDefaultTaxesPercent() {
		return 1.2;
	}

	public static double getDefaultInsurancePercent() {
		return 0.4;
	}

	// Slider scales: price in $5,000 steps, down payment in 1% steps, interest in 1/8% steps,
	// taxes and insurance in 0.05% steps, dues in $10 steps.

	public static int priceToSliderProgress(int price) {
		return (int) Math.round(price / 5000d);
	}

	public static int sliderToPrice(int progress) {
		return progress * 5000;
	}

	public static boolean isPriceMatch(int price, int progress) {
		return priceToSliderProgress(price) == progress;
	}

	public static int downPaymentToSliderProgress(double percent) {
		return (int) Math.round(percent);
	}

	public static double sliderToDownPaymentPercent(int progress) {
		return progress;
	}

	public static boolean isDownPaymentPercentMatch(double percent, int progress) {
		return downPaymentToSliderProgress(percent) == progress;
	}

	public static int interestToSliderProgress(double rate) {
		return (int) Math.round(rate * 8);
	}

	public static double sliderToInterest(int progress) {
		return progress / 8d;
	}

	public static boolean isInterestMatch(double rate, int progress) {
		return interestToSliderProgress(rate) == progress;
	}

	public static int taxPercentToSliderProgress(double percent) {
		return (int) Math.round(percent * 20);
	}

	public static double sliderToTaxPercent(int progress) {
		return progress / 20d;
	}

	public static boolean isTaxPercentMatch(double percent, int progress) {
		return taxPercentToSliderProgress(percent) == progress;
	}

	public static int insurancePercentToSliderProgress(double percent) {
		return taxPercentToSliderProgress(percent);
	}

	public static double sliderToInsurancePercent(int progress) {
		return sliderToTaxPercent(progress);
	}

	public static boolean isInsurancePercentMatch(double percent, int progress) {
		return isTaxPercentMatch(percent, progress);
	}

	public static int hoaDuesToSliderProgress(int dues) {
		return (int) Math.round(dues / 10d);
	}

	public static double sliderToHoaDues(int progress) {
		return progress * 10;
	}

	public static boolean isHoaSliderMatch(int dues, int progress) {
		return hoaDuesToSliderProgress(dues) == progress;
	}

	// Saved inputs. A saved down payment amount outranks the percent until a percent is saved.

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("mortgage_calculator", Context.MODE_PRIVATE);
	}

	public static void savePropertyPrice(Context context, int price) {
		prefs(context).edit().putInt("propertyPrice", price).apply();
	}

	public static void savePercentDownPayment(Context context, float percent) {
		prefs(context).edit().putFloat("downPaymentPercent", percent).remove("downPaymentAmount").apply();
	}

	public static void saveAmountDownPayment(Context context, float amount) {
		prefs(context).edit().putFloat("downPaymentAmount", amount).apply();
	}

	public static void saveInterestRate(Context context, float rate) {
		prefs(context).edit().putFloat("interestRate", rate).apply();
	}

	public static void saveLoanTerm(Context context, int years) {
		prefs(context).edit().putInt("loanTerm", years).apply();
	}

	public static void saveTaxesAmount(Context context, double amount) {
		prefs(context).edit().putFloat("taxesAmount", (float) amount).apply();
	}

	public static void saveInsuranceAmount(Context context, double amount) {
		prefs(context).edit().putFloat("insuranceAmount", (float) amount).apply();
	}

	public static void saveHoaDues(Context context, int dues) {
		prefs(context).edit().putInt("hoaDues", dues).apply();
	}

	public static int getSavedPropertyPrice(Context context) {
		return prefs(context).getInt("propertyPrice", 300000);
	}

	public static int getSavedLoanTerm(Context context) {
		return prefs(context).getInt("loanTerm", 30);
	}

	/** -1 when no amount is saved. */
	public static double getSavedDownPaymentAmount(Context context) {
		return prefs(context).getFloat("downPaymentAmount", -1);
	}

	public static double getSavedDownPaymentPercent(Context context) {
		return prefs(context).getFloat("downPaymentPercent", (float) getDefaultDownPayment());
	}

	public static double getSavedInterestRate(Context context) {
		return prefs(context).getFloat("interestRate", 5f);
	}

	public static double getSavedTaxesAmount(Context context) {
		return prefs(context).getFloat("taxesAmount", 0);
	}

	public static double getSavedInsuranceAmount(Context context) {
		return prefs(context).getFloat("insuranceAmount", 0);
	}

	public static int getSavedHoaDues(Context context) {
		return prefs(context).getInt("hoaDues", 0);
	}
}
