/*
 * Gathers Android resource identifiers into int constants in one holder, so other code can name
 * layouts and strings through ResourceIds rather than through R directly. Most fields copy a value
 * from R.layout or R.string, while a large middle block assigns fixed integer literals under
 * letter-based names. There are no methods and no mutable state, and every field is public static
 * final, so reading one is a plain field access with no call order to respect. Fields set from R
 * take their values when the class initializes. The literal fields are compile-time constants that
 * Java copies into the code that reads them.
 */
package com.aldevex;

/**
 * Declared final so no subclass can add or shadow constants; callers read the static fields
 * directly and never need an instance.
 */
public final class ResourceIds {
    /**
     * Layout ids are meant for inflation or setContentView-style calls, and each one simply
     * mirrors the matching R.layout entry.
     */
    public static final int propertyGrid = R.layout.property_grid;
    public static final int fragmentMapLegend = R.layout.fragment_map_legend;

	/**
	 * Contact-related layouts are grouped here; header, empty and item are separate resources, so
	 * a list that shows all three states needs each id.
	 */
	public static final int fragmentAgentBranding = R.layout.fragment_agent_branding;
	public static final int contactList = R.layout.contact_list;
	public static final int contactListHeader = R.layout.contact_list_header;
	public static final int contactListEmpty = R.layout.contact_list_empty;
	public static final int contactListItem = R.layout.contact_list_item;
	public static final int contactVerificationLayout = R.layout.contact_verification;
    /**
     * The balloon and info-window layouts are distinct resources even though both serve the map,
     * so swapping one for the other changes which view tree is built.
     */
    public static final int map_balloon = R.layout.map_balloon;
    public static final int infoWindowLayout = R.layout.map_info_window;


	/**
	 * Chat screens use these four layouts; like the rest, they are only ids, and no view is
	 * created until some caller inflates them.
	 */
	public static final int chatContainerLayout = R.layout.chat_container;
	public static final int conversationListLayout = R.layout.conversation_list;
	public static final int fragment_chat = R.layout.fragment_chat;
	public static final int item_participant = R.layout.item_participant;

	/**
	 * Unlike the fields above, these are raw int literals, not references to R, so they are
	 * compile-time constants. javac inlines each value into every class that reads it, so a
	 * changed number here only reaches those classes once they are recompiled.
	 */
	public static final int resourceIdA = 2131492938;
	/**
	 * Each uppercase letter has three fields, the plain name plus 0 and 1 variants, and each
	 * variant keeps its own unrelated value. For example, resourceIdA is 2131492938, resourceIdA0
	 * is 2131492991 and resourceIdA1 is 2131493223.
	 */
	public static final int resourceIdA0 = 2131492991;
	public static final int resourceIdA1 = 2131493223;
	public static final int resourceIdB = 2131492939;
	public static final int resourceIdB0 = 2131492992;
	public static final int resourceIdB1 = 2131493224;
	public static final int resourceIdC = 2131492940;
	public static final int resourceIdC0 = 2131492993;
	public static final int resourceIdC1 = 2131493225;
	public static final int resourceIdD = 2131492941;
	public static final int resourceIdD0 = 2131492994;
	public static final int resourceIdD1 = 2131493226;
	public static final int resourceIdE = 2131492942;
	public static final int resourceIdE0 = 2131492995;
	public static final int resourceIdE1 = 2131493227;
	public static final int resourceIdF = 2131492943;
	public static final int resourceIdF0 = 2131492996;
	public static final int resourceIdF1 = 2131493228;
	public static final int resourceIdG = 2131492944;
	/**
	 * The 0 series is not one contiguous run. resourceIdF0 is 2131492996 but resourceIdG0 is
	 * 2131493091, so stepping from one variant to the next by adding 1 gives the wrong id.
	 */
	public static final int resourceIdG0 = 2131493091;
	public static final int resourceIdG1 = 2131493230;
	public static final int resourceIdH = 2131492945;
	public static final int resourceIdH0 = 2131493092;
	public static final int resourceIdH1 = 2131493231;
	public static final int resourceIdI = 2131492946;
	public static final int resourceIdI0 = 2131493093;
	public static final int resourceIdI1 = 2131493232;
	public static final int resourceIdJ = 2131492947;
	public static final int resourceIdJ0 = 2131493094;
	public static final int resourceIdJ1 = 2131493233;
	public static final int resourceIdK = 2131492948;
	public static final int resourceIdK0 = 2131493095;
	public static final int resourceIdK1 = 2131493235;
	public static final int resourceIdL = 2131492949;
	public static final int resourceIdL0 = 2131493096;
	public static final int resourceIdL1 = 2131493237;
	public static final int resourceIdM = 2131492950;
	public static final int resourceIdM0 = 2131493097;
	public static final int resourceIdM1 = 2131493238;
	public static final int resourceIdN = 2131492951;
	public static final int resourceIdN0 = 2131493099;
	public static final int resourceIdN1 = 2131493239;
	public static final int resourceIdO = 2131492952;
	public static final int resourceIdO0 = 2131493100;
	public static final int resourceIdO1 = 2131493240;
	public static final int resourceIdP = 2131492953;
	public static final int resourceIdP0 = 2131493101;
	public static final int resourceIdP1 = 2131493241;
	public static final int resourceIdQ = 2131492954;
	public static final int resourceIdQ0 = 2131493102;
	public static final int resourceIdQ1 = 2131493242;
	public static final int resourceIdR = 2131492955;
	public static final int resourceIdR0 = 2131493103;
	public static final int resourceIdR1 = 2131493243;
	public static final int resourceIdS = 2131492956;
	public static final int resourceIdS0 = 2131493104;
	public static final int resourceIdS1 = 2131493244;
	public static final int resourceIdT = 2131492957;
	public static final int resourceIdT0 = 2131493105;
	public static final int resourceIdT1 = 2131493245;
	/**
	 * The plain series skips a value here: resourceIdT is 2131492957 and resourceIdU is
	 * 2131492959. Code must not compute a letter's id from resourceIdA plus an offset.
	 */
	public static final int resourceIdU = 2131492959;
	public static final int resourceIdU0 = 2131493106;
	public static final int resourceIdU1 = 2131493247;
	public static final int resourceIdV = 2131492960;
	public static final int resourceIdV0 = 2131493107;
	public static final int resourceIdV1 = 2131493249;
	public static final int resourceIdW = 2131492961;
	public static final int resourceIdW0 = 2131493108;
	public static final int resourceIdW1 = 2131493250;
	public static final int resourceIdX = 2131492962;
	public static final int resourceIdX0 = 2131493109;
	public static final int resourceIdX1 = 2131493251;
	public static final int resourceIdY = 2131492963;
	public static final int resourceIdY0 = 2131493110;
	public static final int resourceIdY1 = 2131493252;
	public static final int resourceIdZ = 2131492964;
	public static final int resourceIdZ0 = 2131493111;
	public static final int resourceIdZ1 = 2131493253;

	/**
	 * The lowercase block has four fields per letter (plain, 0, 1 and 2) only for a through p.
	 * From q onward only plain, 0 and 1 exist, so any lookup that expects a 2 variant must stop at
	 * p.
	 */
	public static final int resourceIdLowerA = 2131492892;
	public static final int resourceIdLowerA0 = 2131492965;
	public static final int resourceIdLowerA1 = 2131493112;
	public static final int resourceIdLowerA2 = 2131493254;
	public static final int resourceIdLowerB = 2131492893;
	public static final int resourceIdLowerB0 = 2131492966;
	public static final int resourceIdLowerB1 = 2131493113;
	public static final int resourceIdLowerB2 = 2131493255;
	public static final int resourceIdLowerC = 2131492894;
	public static final int resourceIdLowerC0 = 2131492967;
	public static final int resourceIdLowerC1 = 2131493114;
	public static final int resourceIdLowerC2 = 2131493256;
	public static final int resourceIdLowerD = 2131492895;
	public static final int resourceIdLowerD0 = 2131492968;
	public static final int resourceIdLowerD1 = 2131493115;
	/**
	 * The 2 series also has gaps: resourceIdLowerC2 is 2131493256 while resourceIdLowerD2 is
	 * 2131493259.
	 */
	public static final int resourceIdLowerD2 = 2131493259;
	public static final int resourceIdLowerE = 2131492896;
	public static final int resourceIdLowerE0 = 2131492969;
	public static final int resourceIdLowerE1 = 2131493116;
	public static final int resourceIdLowerE2 = 2131493260;
	public static final int resourceIdLowerF = 2131492897;
	public static final int resourceIdLowerF0 = 2131492970;
	public static final int resourceIdLowerF1 = 2131493117;
	public static final int resourceIdLowerF2 = 2131493261;
	public static final int resourceIdLowerG = 2131492898;
	public static final int resourceIdLowerG0 = 2131492971;
	public static final int resourceIdLowerG1 = 2131493118;
	public static final int resourceIdLowerG2 = 2131493262;
	public static final int resourceIdLowerH = 2131492899;
	public static final int resourceIdLowerH0 = 2131492972;
	public static final int resourceIdLowerH1 = 2131493119;
	public static final int resourceIdLowerH2 = 2131493263;
	public static final int resourceIdLowerI = 2131492900;
	public static final int resourceIdLowerI0 = 2131492973;
	public static final int resourceIdLowerI1 = 2131493120;
	public static final int resourceIdLowerI2 = 2131493264;
	public static final int resourceIdLowerJ = 2131492901;
	public static final int resourceIdLowerJ0 = 2131492974;
	public static final int resourceIdLowerJ1 = 2131493121;
	public static final int resourceIdLowerJ2 = 2131493265;
	public static final int resourceIdLowerK = 2131492902;
	public static final int resourceIdLowerK0 = 2131492975;
	public static final int resourceIdLowerK1 = 2131493122;
	public static final int resourceIdLowerK2 = 2131493266;
	public static final int resourceIdLowerL = 2131492903;
	public static final int resourceIdLowerL0 = 2131492976;
	public static final int resourceIdLowerL1 = 2131493123;
	public static final int resourceIdLowerL2 = 2131493267;
	public static final int resourceIdLowerM = 2131492904;
	public static final int resourceIdLowerM0 = 2131492977;
	/**
	 * The 1 series jumps from resourceIdLowerL1 at 2131493123 to resourceIdLowerM1 at 2131493170,
	 * another point where consecutive letters do not hold consecutive values.
	 */
	public static final int resourceIdLowerM1 = 2131493170;
	public static final int resourceIdLowerM2 = 2131493268;
	public static final int resourceIdLowerN = 2131492905;
	public static final int resourceIdLowerN0 = 2131492978;
	public static final int resourceIdLowerN1 = 2131493171;
	public static final int resourceIdLowerN2 = 2131493269;
	public static final int resourceIdLowerO = 2131492906;
	public static final int resourceIdLowerO0 = 2131492979;
	public static final int resourceIdLowerO1 = 2131493172;
	public static final int resourceIdLowerO2 = 2131493270;
	public static final int resourceIdLowerP = 2131492907;
	public static final int resourceIdLowerP0 = 2131492980;
	public static final int resourceIdLowerP1 = 2131493173;
	public static final int resourceIdLowerP2 = 2131493271;
	/**
	 * The first letter with no 2 variant; referring to resourceIdLowerQ2 or any later 2 name fails
	 * at compile time because no such field is declared.
	 */
	public static final int resourceIdLowerQ = 2131492908;
	public static final int resourceIdLowerQ0 = 2131492981;
	public static final int resourceIdLowerQ1 = 2131493174;
	public static final int resourceIdLowerR = 2131492909;
	public static final int resourceIdLowerR0 = 2131492982;
	public static final int resourceIdLowerR1 = 2131493175;
	public static final int resourceIdLowerS = 2131492910;
	public static final int resourceIdLowerS0 = 2131492983;
	public static final int resourceIdLowerS1 = 2131493179;
	public static final int resourceIdLowerT = 2131492911;
	public static final int resourceIdLowerT0 = 2131492984;
	public static final int resourceIdLowerT1 = 2131493216;
	public static final int resourceIdLowerU = 2131492912;
	public static final int resourceIdLowerU0 = 2131492985;
	public static final int resourceIdLowerU1 = 2131493217;
	public static final int resourceIdLowerV = 2131492913;
	public static final int resourceIdLowerV0 = 2131492986;
	public static final int resourceIdLowerV1 = 2131493218;
	/**
	 * The plain lowercase run skips from resourceIdLowerV at 2131492913 to resourceIdLowerW at
	 * 2131492917, and again from resourceIdLowerX at 2131492918 to resourceIdLowerY at 2131492936.
	 */
	public static final int resourceIdLowerW = 2131492917;
	public static final int resourceIdLowerW0 = 2131492987;
	public static final int resourceIdLowerW1 = 2131493219;
	public static final int resourceIdLowerX = 2131492918;
	public static final int resourceIdLowerX0 = 2131492988;
	public static final int resourceIdLowerX1 = 2131493220;
	public static final int resourceIdLowerY = 2131492936;
	public static final int resourceIdLowerY0 = 2131492989;
	public static final int resourceIdLowerY1 = 2131493221;
	public static final int resourceIdLowerZ = 2131492937;
	public static final int resourceIdLowerZ0 = 2131492990;
	public static final int resourceIdLowerZ1 = 2131493222;
	
	/**
	 * Listing-detail screens draw on the tab, photo and map layouts from here on; each is a
	 * separate resource and is referenced through R, so it follows whatever value R holds.
	 */
	public static final int listingDetailsTabLayout = R.layout.listing_details_tab_layout;
	public static final int fragment_photo_viewer = R.layout.fragment_photo_viewer;
	public static final int activityListingDetailsPhotos = R.layout.activity_listing_details_photos;
	public static final int activityListingDetailsMap = R.layout.activity_listing_details_map;
	/**
	 * The date picker, contact method, property list, pin entry and login ids are all layouts,
	 * even where the field name omits the word layout.
	 */
	public static final int datePicker = R.layout.date_picker;
	public static final int contactMethodLayout = R.layout.contact_method;
	public static final int propertyListLayout = R.layout.property_list_dialog;
	public static final int fragment_home_spotter = R.layout.fragment_home_spotter;
	public static final int pinLayout = R.layout.pin_entry;
	public static final int loginForm = R.layout.login_form;
	public static final int loginLayout = R.layout.login_agent;
	/**
	 * The field name drops the prefix and double underscore that appear in the resource name, so
	 * searching by the R name finds this constant only by its value.
	 */
	public static final int webFragmentLayout = R.layout.hs__fragment_web_tab;
	public static final int agentRosterLayout = R.layout.agent_roster;
	public static final int agentBrandingLayout = R.layout.agent_branding;
	public static final int profilePhotoLayout = R.layout.profile_photo;
	/**
	 * From here to canadianHoaLabel the ids come from R.string, not R.layout. They must go to a
	 * string lookup such as getString, not to a layout inflater, even though every field here has
	 * the same int type.
	 */
	public static final int showAdvancedOptions = R.string.showAdvancedOptions;
	public static final int hideAdvancedOptions = R.string.hideAdvancedOptions;
	/**
	 * The disclaimer, period labels and calculator title are text only; which of them a caller
	 * shows is decided outside this holder.
	 */
	public static final int mortgageDisclaimer = R.string.mortgageDisclaimer;
	public static final int hoaPeriod = R.string.hoaPeriod;
	public static final int taxAndInsurancePeriod = R.string.taxAndInsurancePeriod;
	public static final int linkTitle = R.string.linkTitle;
	public static final int mortgageCalculatorTitle = R.string.mortgageCalculatorTitle;
	/**
	 * pmiIncludedFormat and pmiNotIncluded are separate strings, so a caller picks one by id
	 * instead of editing a single message.
	 */
	public static final int pmiIncludedFormat = R.string.pmiIncludedFormat;
	public static final int pmiNotIncluded = R.string.pmiNotIncluded;
	public static final int canadianLoanTermLabel = R.string.canadianLoanTermLabel;
	public static final int canadianHoaLabel = R.string.canadianHoaLabel;
	/**
	 * Layout ids resume after the string block; field order has no meaning, since every constant
	 * is read by name.
	 */
	public static final int activityListingDetailsAction = R.layout.activity_listing_details_action;
	public static final int mortgageRequestLayout = R.layout.mortgage_request;
	public static final int fragment_commute_time = R.layout.fragment_commute_time;
    /**
     * The list layouts here come as a heading, a section and an item, each a separate resource, so
     * a list using all three row kinds needs all three ids.
     */
    public static final int fragmentMlsList = R.layout.fragment_mls_list;
    public static final int listItemMlsHeading = R.layout.list_item_mls_heading;
    public static final int listItemMlsSection = R.layout.list_item_mls_section;
    public static final int listItemMls = R.layout.list_item_mls;
    /**
     * Like every R-based field, this takes its value during class initialization rather than being
     * inlined at compile time, unlike the literal block above.
     */
    public static final int vowTermsLayout = R.layout.vow_terms;

	/**
	 * contactListLayout points at contact_list_layout, a different resource from contactList at
	 * contact_list. The two names differ by one word, and swapping them inflates the wrong view.
	 */
	public static final int contactListLayout = R.layout.contact_list_layout;
	public static final int contactDetailLayout = R.layout.contact_detail_layout;
	public static final int contactCartItem = R.layout.contact_cart_item;
	public static final int fragmentEditContact = R.layout.fragment_edit_contact;
	/**
	 * The carts list and its row item are separate layouts; code building the list needs both.
	 */
	public static final int mlsCartsLayout = R.layout.mls_carts_layout;
	public static final int cartListItem = R.layout.cart_list_item;
    public static final int fragmentVowAccount = R.layout.fragment_vow_account;
    public static final int fragmentPhotoEdit = R.layout.fragment_photo_edit;
    /**
     * The field name differs from its resource: suggestionItem maps to photo_suggestion_item.
     */
    public static final int suggestionItem = R.layout.photo_suggestion_item;
    /**
     * The sign-up, phone-confirmation and country-code layouts close the class and follow the same
     * rule as the other R-based fields.
     */
    public static final int fragmentSignUp = R.layout.fragment_sign_up;
    public static final int fragment_confirm_phone_number = R.layout.fragment_confirm_phone_number;
    public static final int item_country_code = R.layout.item_country_code;
}
