/*
 * Holds one real-estate listing drawn as a map annotation, or a cluster of several listings, and
 * turns it into labels, colors, price text, image urls and share messages. Fields arrive from
 * compact JSON objects, whose short keys getFieldAliases maps to PropertyField names for setField
 * to store, or from a Parcel, or from another instance. Fields defined in the app configuration go
 * into the extra maps according to their configured search field type. Status labels and colors
 * are resolved against the theme list and status option list read from AppConfig on each call.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.aldevex.search;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.auth.session.SessionManager;
import com.aldevex.config.AppConfig;
import com.aldevex.util.ValueConverter;

import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * For single listings, equality and hashCode depend only on propertyUrl, so two objects with the
 * same url count as one listing in sets such as relatedAnnotations, whatever their other fields
 * hold.
 */
public class HomeAnnotation implements Parcelable {
	/**
	 * Both open house lists start empty and are replaced by the setters or filled from JSON
	 * arrays; hasOpenHouse checks both lists.
	 */
	private ArrayList<String> openHouseDates = new ArrayList<String>();
	private ArrayList<String> brokerOpenHouseDates = new ArrayList<String>();
	/**
	 * Members of a cluster. The annotation counts as a cluster only when its type is the generic
	 * cluster option and this list holds more than one entry.
	 */
	private ArrayList<HomeAnnotation> clusteredAnnotations = new ArrayList<HomeAnnotation>();
	/**
	 * Other listings added through addRelated. It never holds this listing itself, and entries
	 * with the same property url collapse into one.
	 */
	private Set<HomeAnnotation> relatedAnnotations = new HashSet<HomeAnnotation>();

	private String address, city, state, zipCode, mlsNumber, propertyUrl, imageUrl, propertyUid, alternateUid,
		detailsJsonUrl, requestShowingUrl, emailFriendUrl;
	private String propertyStyle, listingAgentId, broker, foreclosureStatus, soldDate, coordinateString;
	private String customerShortCode;
	private String remarks;

	private int mlsId, imageCount, id18, imageWidth, imageHeight;
	protected int price;

	private double bathrooms, acres;
	private int bedrooms, squareFootage, yearBuilt;
	private double propertyTax, associationDues;
	private boolean availableForPurchase;

	private boolean featured, addressHidden;
	protected boolean hiddenListing;
	private Date date, listingDate;

	/**
	 * Values of configured extra search fields, keyed by field name and filled by setField
	 * according to the field's configured type.
	 */
	private Map<String, Double> extraRanges;
	private Map<String, Boolean> extraCheckboxes;
	private Map<String, Date> extraDates;
	private Map<String, List<String>> extraOptionLists;
	private Coordinate coordinate;

	protected boolean favorite;

	private String propertyStatus;
	private boolean newListing;
	private boolean contingency, prominentCourtesyOf;
	private boolean merged;

	/**
	 * The configured property type item for this listing. Rental checks and cluster detection both
	 * read it.
	 */
	protected OptionItem propertyOption;

	/**
	 * Pixel widths in ascending order, paired index by index with the size keys below, so index 2
	 * pairs 480 with "m". Both size pickers rely on the ascending order.
	 */
	private static final int[] imageSizes = new int[] { 133, 266, 480, 960, 1024, 2048 };
	private static final String[] imageSizeKeys = new String[] { "s", "s2x", "m", "m2x", "l", "l2x" };

	/**
	 * Starts with a coordinate of 0,0 and empty extra maps, so setField and the extra lookups
	 * never meet a null map.
	 */
	public HomeAnnotation() {
		coordinate = new Coordinate(0.0, 0.0);
		extraCheckboxes = new HashMap<String, Boolean>();
		extraRanges = new HashMap<String, Double>();
		extraDates = new HashMap<String, Date>();
		extraOptionLists = new HashMap<String, List<String>>();
	}

	/**
	 * Reads the option items grouped under the status's name and reports whether any item's value
	 * equals propertyStatus, ignoring case. A null list, a missing group or a null status gives
	 * false. For example, a group holding "A" and "AC" matches a status of "ac".
	 */
	private boolean hasStatus(OptionList ol, HomeOptions.PropertyStatus status) {
		if (ol != null) {
			List<OptionItem> options = ol.getItemsInGroup(status.getName());
			if (options != null) {
				for (OptionItem option : options) {
					if (option.getValue().equalsIgnoreCase(propertyStatus)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * A foreclosure status counts only when it is set, non-empty and not "0", so a feed that sends
	 * "0" is treated as not foreclosed.
	 */
	private boolean hasForeclosureStatus() {
		return foreclosureStatus != null && foreclosureStatus.length() > 0 && !"0".equals(foreclosureStatus);
	}

	public String getPropertyStatus() {
		return propertyStatus;
	}

	/**
	 * Returns the first label that is non-empty in the theme and whose condition holds. Open house
	 * is checked for every listing. For active listings only, the checks then go through new,
	 * price reduced, featured, foreclosed and finally the rental type's own label. Null means no
	 * special label applies and the caller falls back. alwaysGetDefault is passed straight to
	 * ThemeList.getLabel.
	 */
	protected String getThemedStatusLabel(ThemeList themes,
			boolean alwaysGetDefault) {
		String openHousePropertyStatus = themes.getLabel(OPEN_HOUSE, alwaysGetDefault);
		if (!TextUtils.isEmpty(openHousePropertyStatus) && hasOpenHouse()) {
			return openHousePropertyStatus;
		}
		if (isActive()) {
			String newPropertyStatus = themes.getLabel(NEW, alwaysGetDefault);
			if (!TextUtils.isEmpty(newPropertyStatus) && newListing) {
				return newPropertyStatus;
			}
			String reducedPropertyStatus = themes.getLabel(REDUCED, alwaysGetDefault);
			if (!TextUtils.isEmpty(reducedPropertyStatus) && this.isPriceReduced()) {
				return reducedPropertyStatus;
			}
			String featuredPropertyStatus = themes.getLabel(FEATURED, alwaysGetDefault);
			if (!TextUtils.isEmpty(featuredPropertyStatus) && this.isFeatured()) {
				return featuredPropertyStatus;
			}
			String foreclosedPropertyStatus = themes.getLabel(FORECLOSED, alwaysGetDefault);
			if (!TextUtils.isEmpty(foreclosedPropertyStatus) && this.hasForeclosureStatus()) {
				return foreclosedPropertyStatus;
			}
			// The rental label is keyed by the option's value, and that value must itself parse as
			// the RENTAL type.
			if (propertyOption != null) {
				String saleOrRentalStatus = propertyOption.getValue();
				if (saleOrRentalStatus != null && HomeOptions.PropertyType.fromString(saleOrRentalStatus) == HomeOptions.PropertyType.RENTAL) {
					String saleOrRental = themes.getLabel(saleOrRentalStatus, alwaysGetDefault);
					if (!TextUtils.isEmpty(saleOrRental)) {
						return saleOrRental;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Resolution order: a cluster gets an empty label; an active or contingent listing tries the
	 * themed label; then comes the display name of the matching status option; and last the raw
	 * status text, which may be null.
	 */
	public String getStatusLabel() {
		if (this.isCluster()) {
			return "";
		}
		AppConfig appConfig = AppConfig.getInstance();
		ThemeList themes = appConfig.getThemeList("mraPropertyThemeList");
		if (themes != null && (this.isActive() || this.isContingent())) {
			String themedStatus = getThemedStatusLabel(themes, false);
			if (null != themedStatus) {
				return themedStatus;
			}
		}
		OptionList options = appConfig.getOptionList("mraFilterPropertyStatusList");
		if (options != null) {
			OptionItem opt = options.findItem(propertyStatus);
			if (opt != null) {
				String name = opt.getDisplayName();
				if (!TextUtils.isEmpty(name)) {
					return name;
				}
			}
		}
		return getPropertyStatus();
	}

	/**
	 * Works like getStatusLabel, but asks the theme for default labels and, for any status, tries
	 * a theme label keyed by the raw status before returning the status itself. Returns null when
	 * no theme list is configured or the status is null.
	 */
	public String getThemedStatus() {
		AppConfig appConfig = AppConfig.getInstance();
		ThemeList themes = appConfig.getThemeList("mraPropertyThemeList");
		if (themes != null) {
			if (this.isActive() || this.isContingent()) {
				String themedStatus = getThemedStatusLabel(themes, true);
				if (null != themedStatus) {
					return themedStatus;
				}
			}
			if (propertyStatus != null) {
				String themedPropertyStatus = themes.getLabel(propertyStatus, true);
				if (!TextUtils.isEmpty(themedPropertyStatus)) {
					return themedPropertyStatus;
				}
				return propertyStatus;
			}
		}
		return null;
	}

	/**
	 * A listing is active when its status matches an item under either the ACTIVE or the RENTAL
	 * group of the configured status list. The configuration is read again on every call.
	 */
	public boolean isActive() {
		AppConfig appConfig = AppConfig.getInstance();
		OptionList list = appConfig.getOptionList("mraFilterPropertyStatusList");
		return list != null && (hasStatus(list, HomeOptions.PropertyStatus.ACTIVE) || hasStatus(list, HomeOptions.PropertyStatus.RENTAL));
	}

	/**
	 * Uses the CONTINGENT group of the same list. A missing list gives false through hasStatus.
	 */
	public boolean isContingent() {
		AppConfig appConfig = AppConfig.getInstance();
		OptionList list = appConfig.getOptionList("mraFilterPropertyStatusList");
		return hasStatus(list, HomeOptions.PropertyStatus.CONTINGENT);
	}

	public double getPropertyTax() {
		return propertyTax;
	}

	public double getAssociationDues() {
		return associationDues;
	}

	public Date getDate() {
		return date;
	}

	public Date getListingDate() {
		return listingDate;
	}

	public String getForeclosureStatus() {
		return foreclosureStatus;
	}

	public int getId18() {
		return id18;
	}

	public String getDetailsJsonUrl() {
		return detailsJsonUrl;
	}

	public String getCustomerShortCode() {
		return customerShortCode;
	}

	/**
	 * A cluster reports its member count, so 4 members gives "4 properties found". Otherwise beds,
	 * baths and area are joined: 3 bedrooms, 2.5 baths and 1800 square feet give "3 bed | 2.5 bath
	 * | 1,800 sf" in a locale that groups with commas. With 0 bedrooms the bed part is dropped.
	 */
	public String getSummary() {
		if (isCluster() && clusteredAnnotations.size() > 0) {
			return String.format("%s properties found", Integer.valueOf(clusteredAnnotations.size()));
		}
		return (getBedrooms() == 0 ? "" : getBedrooms() + " bed | ")
				+ (getBathroomsText().equals("") ? "" : getBathroomsText() + " bath | ")
				+ (!getFormattedSquareFootage().equals("") ? getFormattedSquareFootage() + " sf" : "");
	}

	public int getColor(ThemeItem.ColorType type) {
		return getColor(type, false);
	}

	/**
	 * Colors are ARGB ints, and 0 means "not themed"; every branch uses 0 to fall through to the
	 * next rule. The order is the inactive override, then the cluster color, then open house, then
	 * (for active listings) new, reduced, featured, foreclosed and rental type. After that come a
	 * color keyed by the raw status and then "Default". The result is 0 when nothing is themed or
	 * no theme list exists.
	 */
	public int getColor(ThemeItem.ColorType type, boolean inactive) {
		ThemeList themes = AppConfig.getInstance().getThemeList("mraPropertyThemeList");
		int clusterColor = 0;
		if (themes != null) {
			// The inactive override never applies to a cluster. A cluster passes the inactive flag
			// on to each member instead.
			if (inactive && !isCluster()) {
				int inactiveColor = themes.getColor("Inactive MLS", type);
				if (inactiveColor != 0) {
					return inactiveColor;
				}
				// Grey when no inactive color is themed
				return 0xFFA7A7A7;
			}
			// A cluster gets a shared color only when the theme has a non-zero default. Otherwise
			// it falls through to the single-listing rules below.
			int defaultColor = themes.getColor("Default", type);
			if (isCluster() && defaultColor != 0) {
				// A cluster uses its members' color when they all share one, else the default color
				for (HomeAnnotation annotation : clusteredAnnotations) {
					// While no color has been taken, a member whose color is 0 is passed over, so
					// the first member with a real color becomes the reference. Members 0, red,
					// red give red. Members red and blue give the default color.
					if (clusterColor == 0) {
						clusterColor = annotation.getColor(type, inactive);
						continue;
					}
					if (clusterColor != annotation.getColor(type, inactive)) {
						return defaultColor;
					}
				}
				// If every member's color is 0, this returns 0.
				return clusterColor;
			}
			if (isActive() || isContingent()) {
				int openHouseColor = themes.getColor(OPEN_HOUSE, type);
				if (openHouseColor != 0 && hasOpenHouse()) {
					return openHouseColor;
				}
				if (isActive()) {
					int newColor = themes.getColor(NEW, type);
					if (newColor != 0 && newListing) {
						return newColor;
					}
					int reducedColor = themes.getColor(REDUCED, type);
					if (reducedColor != 0 && isPriceReduced()) {
						return reducedColor;
					}
					int featuredColor = themes.getColor(FEATURED, type);
					if (featuredColor != 0 && isFeatured()) {
						return featuredColor;
					}
					int foreclosedColor = themes.getColor(FORECLOSED, type);
					if (foreclosedColor != 0 && hasForeclosureStatus()) {
						return foreclosedColor;
					}
					if (propertyOption != null) {
						// Unlike the label path, the rental color is keyed by the option's mapped
						// type.
						String mappedType = propertyOption.getMappedType();
						if (mappedType != null && HomeOptions.PropertyType.fromString(mappedType) == HomeOptions.PropertyType.RENTAL) {
							int rentalColor = themes.getColor(mappedType, type);
							if (rentalColor != 0) {
								return rentalColor;
							}
						}
					}
				}
			}
			// Any listing that reaches this point, including a sold or inactive one, can still get
			// a color keyed by its raw status text.
			if (propertyStatus != null) {
				int statusColor = themes.getColor(propertyStatus, type);
				if (statusColor != 0) {
					return statusColor;
				}
			}
			int fallbackColor = themes.getColor("Default", type);
			if (fallbackColor != 0) {
				return fallbackColor;
			}
		}
		return 0;
	}

	public int getBackgroundColor(boolean inactive) {
		return getColor(ThemeItem.ColorType.BACKGROUND, inactive);
	}

	/**
	 * Converts the raw JSON value with ValueConverter to the field's type and stores it. Fields
	 * without a case here, such as LATITUDE or OPEN_HOUSE_DATES, are ignored. fieldName is used
	 * only for EXTRA_FIELD, where it is both the key in the extra maps and the name looked up in
	 * the search field configuration.
	 */
	public void setField(PropertyField f, String fieldName, Object object) {
		String sValue;
		Date dValue;
		switch (f) {
		case MLS_ID:
			mlsId = ValueConverter.toInt(object);
			break;
		case MLS:
			mlsNumber = ValueConverter.toStringValue(object);
			break;
		case ADDRESS:
			address = ValueConverter.toStringValue(object);
			break;
		case ADDRESS_HIDDEN:
			addressHidden = ValueConverter.toBoolean(object);
			break;
		case CITY:
			city = ValueConverter.toStringValue(object);
			break;
		case STATE:
			state = ValueConverter.toStringValue(object);
			break;
		case ZIPCODE:
			zipCode = ValueConverter.toStringValue(object);
			break;
		case PROPERTY_TYPE:
			// The JSON carries a position in the configured property type list, not the item
			// itself. When no list is configured, propertyOption is left unchanged.
			setPropertyTypeByIndex(ValueConverter.toInt(object));
			break;
		case PRICE:
			price = ValueConverter.toInt(object);
			break;
		case PROPERTY_STATUS:
			sValue = ValueConverter.toStringValue(object);
			propertyStatus = sValue;
			break;
		case FORECLOSURE_STATUS:
			foreclosureStatus = ValueConverter.toStringValue(object);
			break;
		// Because this date fills listingDate only when it is empty, key order matters. A
		// LISTING_DATE read later still replaces it, but one read earlier is kept.
		case DATE:
			date = ValueConverter.toDate(object);
			if (listingDate == null) {
				// Fall back to this date when no listing date is set
				listingDate = date;
			}
			break;
		case LISTING_DATE:
			listingDate = ValueConverter.toDate(object);
			break;
		case NEW_LISTING:
			this.newListing = ValueConverter.toBoolean(object);
			break;
		case LISTING_AGENT_ID:
			sValue = ValueConverter.toStringValue(object);
			this.listingAgentId = sValue;
			break;
		case BROKER:
			broker = ValueConverter.toStringValue(object);
			break;
		case FEATURED:
			this.featured = ValueConverter.toBoolean(object);
			break;
		case CONTINGENCY:
			this.contingency = ValueConverter.toBoolean(object);
			break;
		case PROPERTY_URL:
			sValue = ValueConverter.toStringValue(object);
			propertyUrl = sValue;
			break;
		case DETAILS_JSON_URL:
			sValue = ValueConverter.toStringValue(object);
			this.detailsJsonUrl = sValue;
			break;
		case REQUEST_SHOWING_URL:
			this.requestShowingUrl = ValueConverter.toStringValue(object);
			break;
		case EMAIL_FRIEND_URL:
			this.emailFriendUrl = ValueConverter.toStringValue(object);
			break;
		case FAVORITE:
			this.favorite = ValueConverter.toBoolean(object);
			break;
		case HIDDEN_LISTING:
			this.hiddenListing = ValueConverter.toBoolean(object);
			break;
		case BEDROOMS:
			this.bedrooms = ValueConverter.toInt(object);
			break;
		case BATHROOMS:
			this.bathrooms = ValueConverter.toDouble(object);
			break;
		case SQR_FOOTAGE:
			this.squareFootage = ValueConverter.toInt(object);
			break;
		case PROPERTY_TAX:
			this.propertyTax = ValueConverter.toDouble(object);
			break;
		case ASSOCIATION_DUES:
			this.associationDues = ValueConverter.toDouble(object);
			break;
		case AVAILABLE_FOR_PURCHASE:
			this.availableForPurchase = ValueConverter.toBoolean(object);
			break;
		// LOT_SIZE and ACRES share the acres field, so whichever arrives last wins.
		case LOT_SIZE:
		case ACRES:
			this.acres = ValueConverter.toDouble(object);
			break;
		case YEAR_BUILT:
			this.yearBuilt = ValueConverter.toInt(object);
			break;
		case IMAGE_WIDTH:
			this.imageWidth = ValueConverter.toInt(object);
			break;
		case IMAGE_HEIGHT:
			this.imageHeight = ValueConverter.toInt(object);
			break;
		case IMAGE_COUNT:
			this.imageCount = ValueConverter.toInt(object);
			break;
		case IMAGE_URL:
			sValue = ValueConverter.toStringValue(object);
			this.imageUrl = sValue;
			break;
		case PROPERTY_UID:
			this.propertyUid = ValueConverter.toStringValue(object);
			break;
		case ALTERNATE_UID:
			this.alternateUid = ValueConverter.toStringValue(object);
			break;
		case ID18:
			this.id18 = ValueConverter.toInt(object);
			break;
		// The type comes from the search field configuration for this name. All three range types
		// store a single double, and types without a case are dropped.
		case EXTRA_FIELD:
			AppConfig appConfig = AppConfig.getInstance();
			SearchFieldType fieldType = appConfig.getSearchFieldType(fieldName);
			switch (fieldType) {
			case CHECKBOX:
				extraCheckboxes.put(fieldName, ValueConverter.toBoolean(object));
				break;
			case MIN_RANGE:
			case MAX_RANGE:
			case MIN_MAX_RANGE:
				extraRanges.put(fieldName, ValueConverter.toDouble(object));
				break;
			// The configured fieldSeparator is used as a regex followed by optional whitespace.
			// With ",", the value "Pool, Spa,Deck" becomes Pool, Spa and Deck. Without a separator
			// the whole text becomes one item. Arrays.asList gives a fixed-size list, so callers
			// cannot add to it.
			case OPTION_LIST:
				String s = ValueConverter.toStringValue(object);
				if (s != null) {
					String delimiter = null;
					Bundle searchFieldBundle = appConfig.getSearchFieldBundle(fieldName);
					if (searchFieldBundle != null) {
						delimiter = searchFieldBundle.getString("fieldSeparator");
					}
					List<String> selectedItems;
					if (delimiter == null) {
						selectedItems = new ArrayList<String>(1);
						selectedItems.add(s);
					} else {
						selectedItems = Arrays.asList(s.split(delimiter + "\\s*"));
					}
					extraOptionLists.put(fieldName, selectedItems);
				}
				break;
			// A value that doesn't convert to a date is not stored, so hasExtraDate stays false
			// for that field.
			case DATE:
				dValue = ValueConverter.toDate(object);
				if (dValue != null) {
					extraDates.put(fieldName, dValue);
				}
				break;
			}
			break;
		}
	}

	/**
	 * A missing checkbox reads as unchecked. Use hasExtraCheckbox to tell "absent" apart from
	 * "false".
	 */
	public boolean isExtraChecked(String extraName) {
		Boolean value = extraCheckboxes.get(extraName);
		return value == null ? false : value;
	}

	public boolean hasExtraCheckbox(String extraName) {
		return extraCheckboxes.containsKey(extraName);
	}

	public boolean hasExtraDate(String extraName) {
		return extraDates.containsKey(extraName);
	}

	public boolean hasExtraRange(String extraName) {
		return extraRanges.containsKey(extraName);
	}
	public boolean hasExtraOptionList(String extraName) {
		return extraOptionLists.containsKey(extraName);
	}

	/**
	 * Unboxes the stored Double, so a name with no stored range throws NullPointerException. Check
	 * hasExtraRange first.
	 */
	public double getExtraRange(String extraName) {
		return extraRanges.get(extraName);
	}

	/**
	 * Returns null when the field was not present in the listing.
	 */
	public List<String> getExtraOptionList(String extraName) {
		return extraOptionLists.get(extraName);
	}

	public Date getExtraDate(String extraName) {
		return extraDates.get(extraName);
	}

	/**
	 * 604800000 ms is 7 × 24 × 60 × 60 × 1000. The date comes from the configured
	 * "PriceReducedDate" extra field, so without that field no listing counts as reduced.
	 */
	public boolean isPriceReduced() {
		Date priceReducedDate = this.getExtraDate("PriceReducedDate");
		// Only listings reduced within the last week count as reduced
		return priceReducedDate != null && priceReducedDate.getTime() > System.currentTimeMillis() - 604800000L;
	}

	/**
	 * Builds once, and then reuses, the map from short JSON keys to PropertyField names, such as
	 * "lp" to PRICE's name. Configuration loaded after the first call is not seen. Fields from
	 * "mraSearchFieldList" are added last, so a configured listingJsonName equal to a built-in key
	 * replaces that alias.
	 */
	public static Map<String, String> getFieldAliases() {
		if (listingFieldAliases == null) {
			listingFieldAliases = new HashMap<String, String>();
			listingFieldAliases.put("mlsId", PropertyField.MLS_ID.getName());
			listingFieldAliases.put("mls", PropertyField.MLS.getName());
			listingFieldAliases.put("a", PropertyField.ADDRESS.getName());
			listingFieldAliases.put("ah", PropertyField.ADDRESS_HIDDEN.getName());
			listingFieldAliases.put("c", PropertyField.CITY.getName());
			listingFieldAliases.put("s", PropertyField.STATE.getName());
			listingFieldAliases.put("z", PropertyField.ZIPCODE.getName());
			listingFieldAliases.put("b", PropertyField.BROKER.getName());
			listingFieldAliases.put("aid", PropertyField.LISTING_AGENT_ID.getName());
			listingFieldAliases.put("lt", PropertyField.LATITUDE.getName());
			listingFieldAliases.put("ln", PropertyField.LONGITUDE.getName());
			listingFieldAliases.put("f", PropertyField.FEATURED.getName());
			listingFieldAliases.put("fc", PropertyField.FORECLOSURE_STATUS.getName());
			listingFieldAliases.put("fo", PropertyField.FORECLOSED.getName());
			listingFieldAliases.put("so", PropertyField.SOLD_DATE.getName());
			listingFieldAliases.put("n", PropertyField.NEW_LISTING.getName());
			listingFieldAliases.put("d", PropertyField.DATE.getName());
			listingFieldAliases.put("i", PropertyField.IMAGE_URL.getName());
			listingFieldAliases.put("iu", PropertyField.PROPERTY_UID.getName());
			listingFieldAliases.put("au", PropertyField.ALTERNATE_UID.getName());
			listingFieldAliases.put("ic", PropertyField.IMAGE_COUNT.getName());
			listingFieldAliases.put("iw", PropertyField.IMAGE_WIDTH.getName());
			listingFieldAliases.put("ih", PropertyField.IMAGE_HEIGHT.getName());
			listingFieldAliases.put("u", PropertyField.PROPERTY_URL.getName());
			listingFieldAliases.put("su", PropertyField.REQUEST_SHOWING_URL.getName());
			listingFieldAliases.put("eu", PropertyField.EMAIL_FRIEND_URL.getName());
			listingFieldAliases.put("id", PropertyField.ID18.getName());
			listingFieldAliases.put("fv", PropertyField.FAVORITE.getName());
			listingFieldAliases.put("hid", PropertyField.HIDDEN_LISTING.getName());
			listingFieldAliases.put("oh", PropertyField.OPEN_HOUSE_DATES.getName());
			listingFieldAliases.put("boh", PropertyField.BROKER_OPEN_HOUSE_DATES.getName());
			listingFieldAliases.put("co", PropertyField.CONTINGENCY.getName());
			listingFieldAliases.put("promco", PropertyField.PROMINENT_COURTESY_OF.getName());
			listingFieldAliases.put("ldp", PropertyField.DETAILS_JSON_URL.getName());
			listingFieldAliases.put("ptyr", PropertyField.PROPERTY_TAX.getName());
			listingFieldAliases.put("mthdue", PropertyField.ASSOCIATION_DUES.getName());
			listingFieldAliases.put("avalpur", PropertyField.AVAILABLE_FOR_PURCHASE.getName());
			listingFieldAliases.put("br", PropertyField.BEDROOMS.getName());
			listingFieldAliases.put("ba", PropertyField.BATHROOMS.getName());
			listingFieldAliases.put("fsf", PropertyField.SQR_FOOTAGE.getName());
			listingFieldAliases.put("ld", PropertyField.LISTING_DATE.getName());
			listingFieldAliases.put("lp", PropertyField.PRICE.getName());
			listingFieldAliases.put("pt", PropertyField.PROPERTY_TYPE.getName());
			listingFieldAliases.put("st", PropertyField.PROPERTY_STATUS.getName());
			listingFieldAliases.put("yb", PropertyField.YEAR_BUILT.getName());
			listingFieldAliases.put("ac", PropertyField.ACRES.getName());
			ArrayList<Bundle> searchFieldList = AppConfig.getInstance().getBundleList("mraSearchFieldList");
			if (searchFieldList != null) {
				for (Bundle searchField : searchFieldList) {
					String fn = searchField.getString("fieldName");
					String jn = searchField.getString("listingJsonName");
					if (fn != null && jn != null) {
						listingFieldAliases.put(jn, fn);
					}
				}
			}
		}
		return listingFieldAliases;
	}

	/**
	 * Replaces brace placeholders one pair at a time, always taking the first "{" and the first
	 * "}" in the current text. {br} becomes "<br/>". PRICE, ADDRESS, CITY, STATE, ZIPCODE,
	 * BEDROOMS, BATHROOMS, SQR_FOOTAGE and YEAR_BUILT are matched, ignoring case, against each
	 * PropertyField's toString. For example, "Hi{br}" becomes "Hi<br/>". The loop stops when no
	 * "{" or "}" remains, or when the counter passes the text length.
	 */
	private String fillTemplate(String info) {
		for (int i = 0; i < info.length(); i++) {
			int toA = info.indexOf("{");
			int toB = info.indexOf("}");
			if (info.contains("{") && info.contains("}")) {
				String fieldName = info.substring(toA + 1, toB);
				String beginning = info.substring(0, toA);
				String end = info.substring(toB + 1, info.length());
				if (fieldName.equalsIgnoreCase("br")) {
					// The counter is moved just past the inserted text. Each pass searches again
					// from the start, so the counter only limits how many passes run.
					i = toA + 5;
					info = beginning + "<br/>" + end;
				} else if (fieldName.equalsIgnoreCase(PropertyField.PRICE.toString())) {
					info = beginning + getPriceText() + end;
					i = toA + getPriceText().length();
				} else if (fieldName.equalsIgnoreCase(PropertyField.ADDRESS.toString())) {
					// A null address, city, state or zip code is inserted as an empty text.
					info = beginning + Objects.toString(getAddress(), "") + end;
					i = toA + Objects.toString(getAddress(), "").length();
				} else if (fieldName.equalsIgnoreCase(PropertyField.CITY.toString())) {
					info = beginning + Objects.toString(getCity(), "") + end;
					i = toA + Objects.toString(getCity(), "").length();
				} else if (fieldName.equalsIgnoreCase(PropertyField.STATE.toString())) {
					info = beginning + Objects.toString(getState(), "") + end;
					i = toA + Objects.toString(getState(), "").length();
				} else if (fieldName.equalsIgnoreCase(PropertyField.ZIPCODE.toString())) {
					info = beginning + Objects.toString(getZipCode(), "") + end;
					i = toA + Objects.toString(getZipCode(), "").length();
				} else if (fieldName.equalsIgnoreCase(PropertyField.BEDROOMS.toString())) {
					info = beginning + getBedrooms() + end;
					i = toA + String.valueOf(getBedrooms()).length();
				} else if (fieldName.equalsIgnoreCase(PropertyField.BATHROOMS.toString())) {
					info = beginning + getBathroomsText() + end;
					i = toA + getBathroomsText().length();
				} else if (fieldName.equalsIgnoreCase(PropertyField.SQR_FOOTAGE.toString())) {
					info = beginning + getFormattedSquareFootage() + end;
					i = toA + getFormattedSquareFootage().length();
				} else if (fieldName.equalsIgnoreCase(PropertyField.YEAR_BUILT.toString())) {
					info = beginning + getYearBuilt() + end;
					i = toA + String.valueOf(getYearBuilt()).length();
				}
			}// breaks out of for loop if there are no more placeholders to be replaced
			else {
				break;
			}
		}
		return info;
	}

	/**
	 * A rental listing, judged by the option's mapped type, uses the rental subject template. Both
	 * templates go through replaceAddressToken.
	 */
	public String getShareEmailSubject() {
		AppConfig appConfig = AppConfig.getInstance();
		if (propertyOption != null && HomeOptions.PropertyType.fromString(propertyOption.getMappedType()) == HomeOptions.PropertyType.RENTAL) {
			return replaceAddressToken(appConfig.getString("mraShareRentalEmailSubject"));
		}
		return replaceAddressToken(appConfig.getString("mraShareEmailSubject"));
	}

	/**
	 * An empty or null template gives "" instead of null.
	 */
	private String replaceAddressToken(String string) {
		if (!TextUtils.isEmpty(string)) {
			// The address replaces every "{ADDRESS}" token; a null address leaves it empty.
			return string.replaceAll("\\{" + PropertyField.ADDRESS.toString() + "\\}", Objects.toString(getAddress(), ""));
		}
		return "";
	}

	/**
	 * Builds an HTML body in this order: intro, property info, link text with emailFriendUrl,
	 * optional opt-out text with the stored username, and app link text, separated by "<br />".
	 * Rental templates fall back to the default ones piece by piece, so a rental intro can pair
	 * with the default link text. Property info appears only when includePriceAndBeds is true and
	 * the config doesn't omit it. It comes from the filled info template, or else from the price
	 * text followed by "<br />BR: 3<br />BA: 2.5<br />".
	 */
	public String buildShareEmailBody(boolean includePriceAndBeds) {
		AppConfig appConfig = AppConfig.getInstance();

		// Choose between default and rental email message templates based on property type
		String shareEmailIntro = null;
		String shareEmailLinkText = null;
		if (propertyOption != null && HomeOptions.PropertyType.fromString(propertyOption.getMappedType()) == HomeOptions.PropertyType.RENTAL) {
			shareEmailIntro = appConfig.getString("mraShareRentalEmailBody");
			shareEmailLinkText = appConfig.getString("mraShareRentalEmailLinkText");
		}
		if (shareEmailIntro == null) {
			shareEmailIntro = appConfig.getString("mraShareEmailBody");
		}
		if (shareEmailLinkText == null) {
			shareEmailLinkText = appConfig.getString("mraShareEmailLinkText");
		}

		String propertyInfo = null;
		if (!appConfig.getBoolean("mraShareEmailOmitPropertyInfo") && includePriceAndBeds) {
			String shareEmailInfo = appConfig.getString("mraShareEmailInfoBody");
			if (!TextUtils.isEmpty(shareEmailInfo)) {
				propertyInfo = fillTemplate(shareEmailInfo);
			} else {
				propertyInfo = getPriceText() + "<br />BR: " + bedrooms + "<br />BA: " + getBathroomsText() + "<br />";
			}
		}

		StringBuilder builder = new StringBuilder();
		builder.append("<html><body>");
		if (shareEmailIntro != null) {
			builder.append(shareEmailIntro).append("<br />");
		}
		if (propertyInfo != null) {
			builder.append(propertyInfo).append("<br />");
		}
		String url = getEmailFriendUrl();
		// These preferences are read only when opt-out is enabled, and the username is appended
		// directly after the opt-out text.
		SharedPreferences settings = BaseApplication.getAppPreferences();
		// Without an email-friend url, the link text is skipped as well.
		if (url != null) {
			if (shareEmailLinkText != null) {
				builder.append(shareEmailLinkText).append("<br />");
			}
			builder.append(url);
		}

		if (appConfig.getBoolean("mraOptOutAgentEmails")) {
			builder.append("<br />").append(appConfig.getString("mraOptOutAgentEmailBody"));
			builder.append(settings.getString("username", ""));
		}

		String shareEmailAppLinkText = appConfig.getString("mraShareEmailAppLinkText");
		if (!TextUtils.isEmpty(shareEmailAppLinkText)) {
			builder.append("<br />").append(shareEmailAppLinkText);
		}
		builder.append("</body></html>");

		return builder.toString();
	}

	/**
	 * A cluster shows the range of its member prices with "$###,###", so members at 250000 and
	 * 410000 give "$250,000 - $410,000". A single listing uses ValueConverter.formatPrice.
	 */
	public String getPriceText() {
		if (isCluster()) {
			double min = Double.MAX_VALUE;
			double max = Double.MIN_VALUE;
			double p = 0;
			if (clusteredAnnotations.size() > 0) {
				for (HomeAnnotation annotation : clusteredAnnotations) {
					p = annotation.getPrice();
					if (p < min) {
						min = p;
					}
					if (p > max) {
						max = p;
					}
				}
				NumberFormat formatter = new DecimalFormat("$###,###");
				return String.format("%s - %s", formatter.format(min), formatter.format(max));

			} else {
				return "";
			}
		} else {
			return ValueConverter.formatPrice(price);
		}
	}

	/**
	 * Short marker labels; a cluster gets none. Two modes are chosen by
	 * "mraMapMarkerRoundDownPrice". Rounding down: 1,234,567 gives "1.23m", 15,678,000 gives
	 * "15.6m", 123,456,789 gives "123m", 45,678 gives "45k" and 1,250 gives "1.2k". Prices under
	 * 1000 are shown as the plain number.
	 */
	public String getMapMarkerPrice() {
		if (isCluster()) {
			return "";
		}
		if (AppConfig.getInstance().getBoolean("mraMapMarkerRoundDownPrice")) {
			if (price >= 100000000) {
				return (int) Math.floor(price / 1000000f) + "m";
			} else if (price >= 10000000) {
				NumberFormat formatter = new DecimalFormat("#.#");
				formatter.setRoundingMode(RoundingMode.DOWN);
				return formatter.format(Math.floor(price / 1000f) / 1000) + "m";
			} else if (price >= 1000000) {
				return new DecimalFormat("#.00").format(Math.floor(price / 10000f) / 100) + "m";
			} else if (price >= 10000) {
				return (int) Math.floor(price / 1000f) + "k";
			} else if (price >= 1000) {
				return new DecimalFormat("#.0").format(Math.floor(price / 100f) / 10) + "k";
			}
		} else {
			// In rounding mode, the thresholds sit where rounding would reach the next unit.
			// 999,500 gives "1.00m" rather than "1000k", 9,950 gives "10k" while 9,949 stays
			// "9.9k", and 99,950,000 gives "100m".
			if (price >= 99950000) {
				return Math.round(price / 1000000f) + "m";
			} else if (price >= 9995000) {
				return new DecimalFormat("#.#").format(Math.round(price / 1000f) / 1000f) + "m";
			} else if (price >= 999500) {
				return new DecimalFormat("#.00").format(Math.round(price / 10000f) / 100f) + "m";
			} else if (price >= 9950) {
				return Math.round(price / 1000f) + "k";
			} else if (price >= 1000) {
				return new DecimalFormat("#.0").format(Math.round(price / 100f) / 10f) + "k";
			}
		}
		return String.valueOf(price);
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZipCode() {
		return zipCode;
	}

	/**
	 * A hidden address leaves only city, state and zip, giving " Springfield, IL 62701" with a
	 * leading space. A null city, state or zip becomes empty.
	 */
	public String getFullAddress() {
		String address = addressHidden ? "" : this.address;
		String city = this.city == null ? "" : this.city;
		String state = this.state == null ? "" : this.state;
		String zipCode = this.zipCode != null ? this.zipCode : "";
		return String.format(Locale.getDefault(), "%s %s, %s %s", address, city, state, zipCode);
	}

	public String getMlsNumber() {
		return mlsNumber;
	}

	public int getMlsId() {
		return mlsId;
	}

	public int getPrice() {
		return price;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * Chooses a size key from the width, either the largest size not wider than it or, with
	 * useImageAtLeast, the smallest size at least as wide. It then builds the url for that image.
	 */
	public String getImageUrlForSize(int width, int height, int imageIndex, boolean useImageAtLeast) {
		String sizeKey = null;
		if (useImageAtLeast) {
			sizeKey = getImageSizeKeyAtLeast(width, height);
		} else {
			sizeKey = getImageSizeKey(width, height);
		}
		return buildImageUrl(sizeKey, imageIndex);
	}

	/**
	 * Builds one url per image, for indexes 0 to imageCount - 1; an entry is null when
	 * buildImageUrl returns null. With no images the list holds a single "", so it is never empty.
	 */
	public List<String> getImageUrls(String sizeKey) {
		List<String> urls = new ArrayList<String>();
		for (int i = 0; i < getImageCount(); i++) {
			urls.add(buildImageUrl(sizeKey, i));
		}
		if (urls.size() == 0) {
			urls.add("");
		}
		return urls;
	}

	/**
	 * Returns null when there is no image or the url marks a missing photo. Returns the plain
	 * imageUrl when no sized url can be built: no uid, an index past imageCount, or no base.
	 * Otherwise the path is base, mlsId, size key, the uid minus its last three characters, then
	 * uid-(index+1).jpg, plus the source query. For example, mlsId 7, key "m", uid "ABC12345" and
	 * index 0 give base + "7/m/ABC12/ABC12345-1.jpg".
	 */
	public String buildImageUrl(String sizeKey, int imageIndex) {
		if (imageUrl == null || imageUrl.contains("no-photo-available")) {
			return null;
		}
		if (propertyUid == null || imageIndex >= imageCount) {
			return imageUrl;
		}
		URL url = null;
		String base = null;
		String query = "";
		try {
			url = new URL(imageUrl);
			// An image url containing "/listing/image/" keeps that path and adds a customer short
			// code: the listing's own, or else the configured "mraCustomerShortCode". Any other
			// url keeps only its scheme and authority.
			if (imageUrl.contains("/listing/image/")) {
				String shortCode = customerShortCode != null ? customerShortCode : AppConfig.getInstance().getString("mraCustomerShortCode");
				base = String.format("%s://%s/listing/image/%s/", url.getProtocol(), url.getAuthority(), shortCode);
			} else {
				base = String.format("%s://%s/", url.getProtocol(), url.getAuthority());
			}
			query = url.getQuery();
		} catch (MalformedURLException e) {
		}

		// A malformed imageUrl leaves base null at this point and query empty, so the build
		// continues from the configured base.
		if (base == null) {
			// Use the configured property image base url if available
			base = AppConfig.getInstance().getString("mraPropertyImageBaseUrl");
		}
		if (base == null || base.length() == 0) {
			return imageUrl;
		}

		StringBuilder builder = new StringBuilder(base);
		if (!base.endsWith("/")) {
			builder.append('/');

		}
		builder.append(mlsId).append('/');
		builder.append(sizeKey);
		builder.append('/');
		// The directory level is the uid without its last three characters. A uid of three
		// characters or fewer is used whole, so "AB1" stays "AB1".
		int uidLength = propertyUid.length();
		if (uidLength > 3) {
			uidLength -= 3;
		}
		builder.append(propertyUid.substring(0, uidLength));
		builder.append('/');
		builder.append(propertyUid);
		builder.append('-').append(imageIndex + 1);
		builder.append(".jpg");
		if (!TextUtils.isEmpty(query)) {
			// Pass on the query parameters of the original image url
			builder.append("?").append(query);
		}
		return builder.toString();
	}

	/**
	 * Walks down from the largest size and stops at the first width that fits. Index 0 is never
	 * tested, so a width under 133 still gets "s". For example, 500 px gives "m" (480) and 1000 px
	 * gives "m2x" (960).
	 */
	protected String getImageSizeKey(int widthPx, int heightPx) {
		int index = imageSizes.length - 1;
		// imageSize at index 0 will be the width of the smallest resolution image
		while (index > 0) {
			if (imageSizes[index] <= widthPx) {
				break;
			}
			index--;
		}
		return imageSizeKeys[index];
	}

	/**
	 * Walks up from the smallest size and stops at the first one at least as wide, so anything
	 * over 1024 gets "l2x". For example, 500 px gives "m2x" (960) and 100 px gives "s".
	 */
	protected String getImageSizeKeyAtLeast(int widthPx, int heightPx) {
		int index = 0;
		// imageSize at length of imageSizes.length-1 will be the width of the largest resolution image
		while (index < imageSizes.length - 1) {
			if (imageSizes[index] >= widthPx) {
				break;
			}
			index++;
		}
		return imageSizeKeys[index];
	}

	/**
	 * Returns the live list, so a caller's changes affect this listing and hasOpenHouse.
	 */
	public ArrayList<String> getOpenHouseDates() {
		return this.openHouseDates;
	}

	public ArrayList<String> getBrokerOpenHouseDates() {
		return this.brokerOpenHouseDates;
	}

	/**
	 * Either regular or broker open house dates count.
	 */
	public boolean hasOpenHouse() {
		return (this.getOpenHouseDates().size() > 0 || this.getBrokerOpenHouseDates().size() > 0);
	}

	public int getImageCount() {
		return imageCount;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public boolean isNewListing() {
		return newListing;
	}

	public String getSoldDate() {
		return soldDate;
	}

	public double getBathrooms() {
		return bathrooms;
	}

	/**
	 * Shows at most one decimal: 2.5 gives "2.5", 2.0 gives "2" and 2.75 gives "2.8".
	 */
	public synchronized String getBathroomsText() {
		return new DecimalFormat("#.#").format(bathrooms);
	}

	public double getAcres() {
		return acres;
	}

	public int getBedrooms() {
		return bedrooms;
	}

	public String getPropertyUid() {
		return propertyUid;
	}

	public String getAlternateUid() {
		return alternateUid;
	}

	public int getSquareFootage() {
		return squareFootage;
	}

	/**
	 * Groups digits for the default locale, so 1800 gives "1,800" in US English.
	 */
	public String getFormattedSquareFootage() {
		return NumberFormat.getIntegerInstance().format(squareFootage);
	}

	public int getYearBuilt() {
		return yearBuilt;
	}

	public String getPropertyStyle() {
		return propertyStyle;
	}

	// This returns the property url with the agent username attached if an agent is logged in.
	public String getPropertyUrlWithAgent() {
		if (propertyUrl == null) {
			return "";
		}
		String url = propertyUrl;
		SharedPreferences settings = BaseApplication.getAppPreferences();
		String agent = null;
		// The agent name comes first from the session, then from the stored "username", then from
		// "mraAgentId". Without an agent login the url is returned unchanged.
		if (settings.getBoolean("agentLoggedIn", false)) {
			agent = SessionManager.getAgentUsername();
			if (TextUtils.isEmpty(agent)) {
				agent = settings.getString("username", "");
			}
			if (TextUtils.isEmpty(agent)) {
				agent = settings.getString("mraAgentId", "");
			}
		}
		if (!TextUtils.isEmpty(agent)) {
			// A url that already carries agentusername is left as it is, without the edit and chat
			// flags being added. For example, "listing?id=5" with agent "jo smith" becomes
			// "listing?id=5&agentusername=jo+smith".
			if (!url.contains("agentusername=")) {
				if (url.contains("?")) {
					url += "&agentusername=";
				} else {
					url += "?agentusername=";
				}

				try {
					url += URLEncoder.encode(agent, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				AppConfig appConfig = AppConfig.getInstance();
				// Flag edit support when the app has it enabled
				if (appConfig.getBoolean("mraHasEditSupport")) {
					url += "&editsupport=1";
				}
				// Flag chat support when the app has it enabled
				if (appConfig.getBoolean("mraEnableChat")) {
					url += "&chat=2";
				}
			}
		}
		return url;
	}

	public String getRequestShowingUrl() {
		return requestShowingUrl;
	}

	public String getEmailFriendUrl() {
		return emailFriendUrl;
	}

	/**
	 * "0" is treated as no agent and becomes "", while null stays null.
	 */
	public String getListingAgentId() {
		return "0".equals(listingAgentId) ? "" : listingAgentId;
	}

	/**
	 * Never returns null; a missing broker gives "".
	 */
	public String getBroker() {
		return broker == null ? "" : broker;
	}

	public boolean isFeatured() {
		return featured;
	}

	public OptionItem getPropertyType() {
		return propertyOption;
	}

	public boolean isContingency() {
		return contingency;
	}

	public boolean isProminentCourtesyOf() {
		return prominentCourtesyOf;
	}

	public void setCoordinate(Coordinate coordinate) {
		this.coordinate = coordinate;
	}

	/**
	 * Once it has two members and its type is the generic cluster option, the listing becomes a
	 * cluster.
	 */
	public void addClusteredAnnotation(HomeAnnotation annotation) {
		clusteredAnnotations.add(annotation);
	}

	/**
	 * Ignores a listing equal to this one, so a listing never relates to itself. The set drops
	 * duplicates by property url.
	 */
	public void addRelated(HomeAnnotation annotation) {
		if (this.equals(annotation)) {
			return;
		}
		relatedAnnotations.add(annotation);
		for (HomeAnnotation relatedAnnotation : relatedAnnotations) {
			if (relatedAnnotation != null && !relatedAnnotations.contains(relatedAnnotation)) {
				relatedAnnotations.add(relatedAnnotation);
			}
		}
	}

	/**
	 * equals never matches a cluster with a single listing; matchesAnnotation called with true is
	 * needed for that.
	 */
	@Override
	public boolean equals(Object another) {
		return matchesAnnotation(another, false);
	}

	/**
	 * Tests whether the receiver and the provided object represent the same listing. Single listings match when they
	 * share the same property url; clusters match when they contain the same listings.
	 *
	 * @param object
	 *        the object to compare the receiver to.
	 * @param matchRelated
	 *        whether a cluster also matches a single listing it contains.
	 * @return <code>true</code> if the objects match; <code>false</code> if they do not.
	 */
	public boolean matchesAnnotation(Object object, boolean matchRelated) {
		if (this == object) {
			return true;
		}
		// null or not a HomeAnnotation
		if (object == null || !(object instanceof HomeAnnotation)) {
			return false;
		}

		HomeAnnotation otherAnnotation = (HomeAnnotation) object;
		if ((this.isCluster() && !otherAnnotation.isCluster()) || !this.isCluster() && otherAnnotation.isCluster()) {
			/*
			 * One object is a cluster and the other is not, see if we're willing to match a listing inside the cluster
			 */
			if (matchRelated) {
				if (// This cluster contains the other location
				(this.isCluster() && (this.getClusteredAnnotations().contains(otherAnnotation)))
						 // The other object is a cluster, and contains this location
						|| (!this.isCluster() && (otherAnnotation.getClusteredAnnotations().contains(this)))) {

					return true;
				}
			}
			return false;
		} // Both objects are clusters. Return true if their clustered annotations match
		else if (this.isCluster() && otherAnnotation.isCluster()) {
			// Cluster equality compares the member lists in order, member by member through
			// equals. The same listings in a different order don't match.
			return this.getClusterSize() == otherAnnotation.getClusterSize() &&
					this.getClusteredAnnotations().equals(otherAnnotation.clusteredAnnotations);
		} else {
			// Otherwise compare the property urls
			return (propertyUrl != null ? propertyUrl.equals(otherAnnotation.propertyUrl)
					: otherAnnotation.propertyUrl == null);
		}

	}

	/**
	 * Returns the string representation of the receiver.
	 *
	 * @return a string describing the receiver.
	 */
	@Override
	public String toString() {
		// Uses short tags close to the JSON aliases. The coordinate and the numeric fields are
		// always printed, while null strings are skipped.
		StringBuilder builder = new StringBuilder();
		builder.append("c-").append(coordinate.toString());
		if (null != propertyUrl) {
			builder.append("; u-").append(propertyUrl);
		}
		if (null != requestShowingUrl) {
			builder.append("; su-").append(requestShowingUrl);
		}
		if (null != emailFriendUrl) {
			builder.append("; eu-").append(emailFriendUrl);
		}
		if (null != address) {
			builder.append("; a-").append(address);
		}
		if (null != city) {
			builder.append("; c-").append(city);
		}
		if (null != state) {
			builder.append("; s-").append(state);
		}
		if (null != zipCode) {
			builder.append("; z-").append(zipCode);
		}
		if (null != mlsNumber) {
			builder.append("; mls-").append(mlsNumber);
		}
		builder.append("; lp-").append(price);
		if (null != imageUrl) {
			builder.append("; i-").append(imageUrl);
		}
		builder.append("; br-").append(bedrooms);
		builder.append("; ba-").append(bathrooms);
		builder.append("; fsf-").append(squareFootage);
		builder.append("; yb-").append(yearBuilt);
		if (null != propertyStyle) {
			builder.append("; sty-").append(propertyStyle);
		}
		if (null != listingAgentId) {
			builder.append("; aid-").append(listingAgentId);
		}
		if (null != broker) {
			builder.append("; b-").append(broker);
		}
		builder.append("; ftrd-").append(featured ? "true" : "false");
		builder.append("; new-").append(newListing ? "true" : "false");
		builder.append("; fav-").append(favorite ? "true" : "false");
		if (null != foreclosureStatus) {
			builder.append("; fcst-").append(foreclosureStatus);
		}
		if (null != propertyStatus) {
			builder.append("; st-").append(propertyStatus);
		}
		if (null != soldDate) {
			builder.append("; sodt-").append(soldDate);
		}
		if (null != date) {
			builder.append("; d-").append(date);
		}
		builder.append("; id-").append(id18);
		return builder.toString();
	}

	public int getClusterSize() {
		return clusteredAnnotations.size();
	}

	public int getClusterCount() { return getClusterSize(); }
	public List<HomeAnnotation> getSubAnnotations() { return getClusteredAnnotations(); }
	public void addSubAnnotation(HomeAnnotation annotation) { addClusteredAnnotation(annotation); }
	public void setPropertyType(OptionItem type) { setPropertyOption(type); }
	public boolean isHidden() { return isHiddenListing(); }
	public String getListingId() { return getMlsNumber(); }
	public String getListingKey() { return getMlsNumber(); }
	/**
	 * The MLS id as text, so 7 gives "7".
	 */
	public String getListingSource() { return String.valueOf(getMlsId()); }

	/** Marks this cluster as holding the merged listings (MapSearchController.clusterAnnotations). */
	public void mergeClusterData(HomeAnnotation annotation) {
		merged = true;
	}

	public boolean isMerged() {
		return merged;
	}

	/** "latitude,longitude" to five decimals, the same for listings at one place. */
	public String getCoordinateKey() {
		// Locale.US keeps a dot as the decimal separator, so keys compare the same on every
		// device; 40.123456, -73.5 gives "40.12346,-73.50000". Listings that agree to five
		// decimals share a key.
		return String.format(Locale.US, "%.5f,%.5f", coordinate.getLatitude(), coordinate.getLongitude());
	}

	/**
	 * A generic-cluster type with only one member is treated as a single listing everywhere.
	 */
	public boolean isCluster() {
		return HomeOptions.PropertyType.GENERIC_CLUSTER.equalsOptionItem(propertyOption) &&
				clusteredAnnotations != null && clusteredAnnotations.size() > 1;
	}

	@Override
	public int hashCode() {
		// Agrees with equals for single listings: the same url gives the same hash, and a null url
		// hashes to 0.
		return propertyUrl != null ? propertyUrl.hashCode() : 0;
	}

	/**
	 * Built by updateCoordinateString in the default locale, so its decimal separator follows the
	 * device, unlike getCoordinateKey.
	 */
	public String getCoordinateString() {
		return coordinateString;
	}

	public Coordinate getCoordinate() {
		return coordinate;
	}

	public boolean hasLocation() {
		return (!TextUtils.isEmpty(getCity()) && !TextUtils.isEmpty(getAddress()));
	}

	public boolean isHiddenListing() {
		return hiddenListing;
	}

	public List<HomeAnnotation> getClusteredAnnotations() {
		return clusteredAnnotations;
	}

	public List<HomeAnnotation> getRelatedAnnotations() {
		// Returns a fresh list on each call, so changes to it don't reach the set.
		return new ArrayList<HomeAnnotation>(relatedAnnotations);
	}

	public boolean isFavorite() {
		return favorite;
	}

	/**
	 * Does nothing when no type list is configured, keeping the previous option.
	 */
	public void setPropertyTypeByIndex(int optionListPosition) {
		AppConfig appConfig = AppConfig.getInstance();
		OptionList list = appConfig.getOptionList("mraPropertyTypeList");
		if (list != null) {
			propertyOption = list.getItemAt(optionListPosition);
		}
	}

	public void setPropertyOption(OptionItem opt) {
		propertyOption = opt;
	}

	public void setFavorite(boolean value) {
		favorite = value;
	}

	/**
	 * Keeps the caller's list itself, not a copy.
	 */
	public void setOpenHouseDates(ArrayList<String> dates) {
		this.openHouseDates = dates;
	}

	public void setBrokerOpenHouseDates(ArrayList<String> dates) {
		this.brokerOpenHouseDates = dates;
	}

	public void setAddress(String value) {
		address = value;
	}
	
	public void setRemarks(String value) {
		remarks = value;
	}

	public void setCustomerShortCode(String value) {
		customerShortCode = value;
	}

	public String getRemarks() {
		return remarks;
	}

	/**
	 * Used by Android to rebuild a listing from a Parcel through the Parcel constructor; newArray
	 * only allocates the array.
	 */
	public static final Parcelable.Creator<HomeAnnotation> CREATOR = new Parcelable.Creator<HomeAnnotation>() {
		@Override
		public HomeAnnotation createFromParcel(Parcel in) {
			return new HomeAnnotation(in);
		}

		@Override
		public HomeAnnotation[] newArray(int size) {
			return new HomeAnnotation[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order is the wire format. The Parcel constructor reads the same fields with the
	 * same types in the same order, so a field added here must be added at the same position
	 * there.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(propertyUrl);
		dest.writeString(detailsJsonUrl);
		dest.writeString(requestShowingUrl);
		dest.writeString(emailFriendUrl);
		dest.writeString(address);
		dest.writeString(city);
		dest.writeString(state);
		dest.writeString(zipCode);
		dest.writeString(mlsNumber);
		dest.writeString(imageUrl);
		dest.writeString(propertyUid);
		dest.writeString(alternateUid);
		dest.writeString(propertyStyle);
		dest.writeString(listingAgentId);
		dest.writeString(broker);
		dest.writeString(foreclosureStatus);
		dest.writeString(propertyStatus);
		dest.writeString(soldDate);
		// The coordinate is written as latitude and longitude
		dest.writeDouble(coordinate.getLatitude());
		dest.writeDouble(coordinate.getLongitude());
		dest.writeString(coordinateString);
		dest.writeDouble(bathrooms);
		dest.writeDouble(acres);
		// Dates travel as epoch milliseconds.
		dest.writeLong(date == null ? 0 : date.getTime());
		dest.writeLong(listingDate == null ? 0 : listingDate.getTime());
		dest.writeInt(mlsId);
		dest.writeInt(price);
		dest.writeInt(imageWidth);
		dest.writeInt(imageHeight);
		dest.writeInt(imageCount);
		dest.writeInt(bedrooms);
		dest.writeInt(squareFootage);
		dest.writeInt(yearBuilt);
		dest.writeInt(id18);
		// The type travels as its list index and is restored by position in "mraPropertyTypeList",
		// so both sides need the same configuration.
		dest.writeInt(propertyOption != null ? propertyOption.getIndex() : 0);
		dest.writeByte((byte) (featured ? 1 : 0));
		dest.writeByte((byte) (newListing ? 1 : 0));
		dest.writeByte((byte) (contingency ? 1 : 0));
		dest.writeByte((byte) (prominentCourtesyOf ? 1 : 0));
		dest.writeByte((byte) (addressHidden ? 1 : 0));
		dest.writeDouble(propertyTax);
		dest.writeDouble(associationDues);
		dest.writeByte((byte) (availableForPurchase ? 1 : 0));
		dest.writeStringList(openHouseDates);
		dest.writeStringList(brokerOpenHouseDates);
		dest.writeString(customerShortCode);
		dest.writeString(remarks);
		dest.writeMap(extraCheckboxes);
		dest.writeMap(extraRanges);
		dest.writeMap(extraDates);
		dest.writeMap(extraOptionLists);
		dest.writeByte((byte) (favorite ? 1 : 0));
		dest.writeByte((byte) (hiddenListing ? 1 : 0));
		dest.writeByte((byte) (merged ? 1 : 0));
		// Members are written recursively through their own writeToParcel.
		dest.writeTypedList(clusteredAnnotations);
	}

	/**
	 * Reads fields in writeToParcel's order. The field initializers have already created the open
	 * house and cluster lists that readStringList and readTypedList fill.
	 */
	public HomeAnnotation(Parcel in) {
		propertyUrl = in.readString();
		detailsJsonUrl = in.readString();
		requestShowingUrl = in.readString();
		emailFriendUrl = in.readString();
		address = in.readString();
		city = in.readString();
		state = in.readString();
		zipCode = in.readString();
		mlsNumber = in.readString();
		imageUrl = in.readString();
		propertyUid = in.readString();
		alternateUid = in.readString();
		propertyStyle = in.readString();
		listingAgentId = in.readString();
		broker = in.readString();
		foreclosureStatus = in.readString();
		propertyStatus = in.readString();
		soldDate = in.readString();
		// Latitude and longitude are held until the end, where the coordinate is built from them.
		Double lat = in.readDouble();
		Double lon = in.readDouble();
		coordinateString = in.readString();
		bathrooms = in.readDouble();
		acres = in.readDouble();
		Long date = in.readLong();
		Long listingDate = in.readLong();
		mlsId = in.readInt();
		price = in.readInt();
		imageWidth = in.readInt();
		imageHeight = in.readInt();
		imageCount = in.readInt();
		bedrooms = in.readInt();
		squareFootage = in.readInt();
		yearBuilt = in.readInt();
		id18 = in.readInt();
		setPropertyTypeByIndex(in.readInt());
		featured = in.readByte() == 1;
		newListing = in.readByte() == 1;
		contingency = in.readByte() == 1;
		prominentCourtesyOf = in.readByte() == 1;
		addressHidden = in.readByte() == 1;
		propertyTax = in.readDouble();
		associationDues = in.readDouble();
		availableForPurchase = in.readByte() == 1;
		in.readStringList(openHouseDates);
		in.readStringList(brokerOpenHouseDates);
		customerShortCode = in.readString();
		remarks = in.readString();
		// Each map is created fresh before readMap fills it, and the class loader lets Parcel
		// rebuild the stored values.
		extraCheckboxes = new HashMap<String, Boolean>();
		in.readMap(extraCheckboxes, Boolean.class.getClassLoader());
		extraRanges = new HashMap<String, Double>();
		in.readMap(extraRanges, Double.class.getClassLoader());
		extraDates = new HashMap<String, Date>();
		in.readMap(extraDates, Date.class.getClassLoader());
		extraOptionLists = new HashMap<String, List<String>>();
		in.readMap(extraOptionLists, String.class.getClassLoader());
		favorite = in.readByte() == 1;
		hiddenListing = in.readByte() == 1;
		merged = in.readByte() == 1;
		in.readTypedList(clusteredAnnotations, CREATOR);

		this.coordinate = new Coordinate(lat, lon);
		this.date = new Date(date);
		this.listingDate = new Date(listingDate);
	}

	/**
	 * Reads lt and ln first; JSONObject.get throws JSONException when either one is missing. Every
	 * other key is mapped through getFieldAliases, and keys without an alias are skipped. Open
	 * house arrays are copied here, and all other fields go through setField.
	 */
	public HomeAnnotation(JSONObject json, String replacePropertyUrl) throws JSONException {
		AppConfig.getInstance();
		extraCheckboxes = new HashMap<String, Boolean>();
		extraRanges = new HashMap<String, Double>();
		extraDates = new HashMap<String, Date>();
		extraOptionLists = new HashMap<String, List<String>>();
		id18 = 0;
		date = null;

		// Extract coordinate
		coordinate = new Coordinate(ValueConverter.toDouble(json.get("lt")), ValueConverter.toDouble(json.get("ln")));
		updateCoordinateString(coordinate);

		Map<String, String> fieldAliases = HomeAnnotation.getFieldAliases();

		// The order follows JSONObject.keys, which JSONObject does not guarantee, and setField's
		// DATE fallback depends on that order.
		for (Iterator<String> iter = json.keys(); iter.hasNext();) {
			String key = iter.next();
			String fieldName = fieldAliases.get(key);
			if (fieldName == null) {
				continue;
			}
			Object object = json.get(key);
			if (object == null) {
				continue;
			}

			JSONArray datesArray;

			PropertyField p = PropertyField.fromString(fieldName);
			switch (p) {
			// We handle lat and long above
			case LATITUDE:
			case LONGITUDE:
				break;
			// A value that isn't an array leaves the list empty, since optJSONArray then returns
			// null.
			case OPEN_HOUSE_DATES:
				openHouseDates.clear();
				datesArray = json.optJSONArray(key);
				for (int i = 0; datesArray != null && i < datesArray.length(); i++) {
					openHouseDates.add(datesArray.getString(i));
				}
				break;
			case BROKER_OPEN_HOUSE_DATES:
				brokerOpenHouseDates.clear();
				datesArray = json.optJSONArray(key);
				for (int i = 0; datesArray != null && i < datesArray.length(); i++) {
					brokerOpenHouseDates.add(datesArray.getString(i));
				}
				break;
			default:
				setField(p, fieldName, object);
				break;
			}
		}
	}

	/* Copy constructor */
	public HomeAnnotation(HomeAnnotation annotation) {
		// Lists and maps become new containers, but their elements, the coordinate and the
		// property option are shared with the source. Some fields pass through getters that change
		// them: a "0" listingAgentId becomes "" and a null broker becomes "".
		this.coordinate = annotation.getCoordinate();
		this.coordinateString = annotation.getCoordinateString();
		// take the property url with the logged-in agent attached
		this.propertyUrl = annotation.getPropertyUrlWithAgent();
		this.detailsJsonUrl = annotation.getDetailsJsonUrl();
		this.requestShowingUrl = annotation.getRequestShowingUrl();
		this.emailFriendUrl = annotation.getEmailFriendUrl();
		this.address = annotation.getAddress();
		this.city = annotation.getCity();
		this.state = annotation.getState();
		this.zipCode = annotation.getZipCode();
		this.mlsNumber = annotation.mlsNumber;
		this.mlsId = annotation.getMlsId();
		this.price = annotation.getPrice();
		this.imageUrl = annotation.getImageUrl();
		this.imageCount = annotation.getImageCount();
		this.imageWidth = annotation.getImageWidth();
		this.imageHeight = annotation.getImageHeight();
		this.propertyUid = annotation.getPropertyUid();
		this.alternateUid = annotation.getAlternateUid();
		this.bedrooms = annotation.getBedrooms();
		this.bathrooms = annotation.getBathrooms();
		this.acres = annotation.getAcres();
		this.squareFootage = annotation.getSquareFootage();
		this.yearBuilt = annotation.getYearBuilt();
		this.propertyStyle = annotation.getPropertyStyle();
		this.listingAgentId = annotation.getListingAgentId();
		this.broker = annotation.getBroker();
		this.featured = annotation.featured;
		this.addressHidden = annotation.addressHidden;
		this.hiddenListing = annotation.hiddenListing;
		this.foreclosureStatus = annotation.getForeclosureStatus();
		this.propertyStatus = annotation.getPropertyStatus();
		this.propertyOption = annotation.getPropertyType();
		this.newListing = annotation.newListing;
		this.soldDate = annotation.getSoldDate();
		this.favorite = annotation.favorite;
		this.contingency = annotation.contingency;
		this.prominentCourtesyOf = annotation.prominentCourtesyOf;
		this.propertyTax = annotation.propertyTax;
		this.associationDues = annotation.associationDues;
		this.availableForPurchase = annotation.availableForPurchase;
		this.listingDate = annotation.getListingDate();
		this.openHouseDates = new ArrayList<String>(annotation.getOpenHouseDates());
		this.brokerOpenHouseDates = new ArrayList<String>(annotation.getBrokerOpenHouseDates());
		this.clusteredAnnotations = new ArrayList<HomeAnnotation>(annotation.getClusteredAnnotations());
		this.relatedAnnotations = new HashSet<HomeAnnotation>(annotation.getRelatedAnnotations());
		this.date = annotation.getDate();
		this.id18 = annotation.getId18();
		this.customerShortCode = annotation.customerShortCode;
		this.remarks = annotation.remarks;
		this.extraCheckboxes = new HashMap<String, Boolean>();
		this.extraCheckboxes.putAll(annotation.extraCheckboxes);
		this.extraRanges = new HashMap<String, Double>();
		this.extraRanges.putAll(annotation.extraRanges);
		this.extraDates = new HashMap<String, Date>();
		this.extraDates.putAll(annotation.extraDates);
		this.extraOptionLists = new HashMap<String, List<String>>();
		this.extraOptionLists.putAll(annotation.extraOptionLists);
	}

	/**
	 * Fills coordinateString with five decimals in the default locale; the coordinate field itself
	 * is not changed.
	 */
	public void updateCoordinateString(Coordinate coordinate) {
		coordinateString = String.format(Locale.getDefault(), "%.5f,%.5f", coordinate.getLatitude(), coordinate.getLongitude());
	}

	public String buildInterestMessage() {
		String address = this.addressHidden ? "" : " at " + this.address;
		String city = this.city == null ? "" : this.city;
		String state = this.state == null ? "" : ", " + this.state;
		String zipCode = this.zipCode == null ? "" : ", " + this.zipCode;
		String mlsNumber = "";
		// When present, the ShortMlsNumber extra field wins over mlsNumber, and its first item is
		// used.
		if (hasExtraOptionList("ShortMlsNumber")) {
			mlsNumber = getExtraOptionList("ShortMlsNumber").get(0);
		} else if (this.mlsNumber != null) {
			mlsNumber = this.mlsNumber;
		}

		return String.format(Locale.getDefault(), "I am interested in MLS# %s%s in %s%s%s.",
				mlsNumber, address, city, state, zipCode);
	}

	/**
	 * Theme keys that look up labels and colors in the property theme list.
	 */
	private static final String OPEN_HOUSE = "Open House";
	private static final String FEATURED = "Featured";
	private static final String FORECLOSED = "Foreclosed";
	private static final String REDUCED = "Reduced";
	private static final String NEW = "New";
	/**
	 * Cache for getFieldAliases; it stays null until the first call.
	 */
	private static Map<String, String> listingFieldAliases = null;
}
