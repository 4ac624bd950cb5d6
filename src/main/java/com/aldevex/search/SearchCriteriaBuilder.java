/*
 * Builds FilterCriteria for the app's fixed search categories, such as agent listings, hidden,
 * saved, cart, saved searches and a new search. Each factory first asks loadSearchCategory for a
 * matching bundle in the "mraSearchCategoryList" config. It falls back to hard-coded defaults only
 * when none matches, then overwrites the fields that identify the category, such as title, agent,
 * flags or property ids. loadSearchCategory turns a config bundle into criteria through
 * applySearchFieldValues, applySortOrder and parseSearchType. getOptionList chooses the option
 * list each field's values are resolved against.
 */
package com.aldevex.search;

import android.os.Bundle;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.ResourceIds2;
import com.aldevex.config.AppConfig;
import com.aldevex.models.RosterAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SearchCriteriaBuilder
{
  /**
   * Title and category become the name plus "'s Listings", for example "Sam" gives "Sam's
   * Listings". They and the agent id are set after either the config or default path.
   */
  private static FilterCriteria createAgentListingsCriteria(String agentListingsId, String agentName)
  {
    String categoryName = "Agent's Listings";
    FilterCriteria filterCriteria = loadSearchCategory(categoryName);
    if (filterCriteria == null)
    {
      filterCriteria = new FilterCriteria();
      filterCriteria.setMapSearchMode(false);
      filterCriteria.setStatusType(HomeOptions.PropertyStatus.ACTIVE);
      filterCriteria.setBooleanValue(PropertyField.CONTINGENCY, true);
    }
    filterCriteria.setAgent(agentListingsId);
    filterCriteria.setSearchCategory(agentName + "'s Listings");
    filterCriteria.setSearchTitle(agentName + "'s Listings");
    return filterCriteria;
  }

  /**
   * Status and type use app-wide config lists. Other fields read "optionList" from their own field
   * bundle and fall back to HomeOptions' default, so fieldData must be non-null for them.
   */
  public static OptionList getOptionList(AppConfig appConfig, String fieldName, Bundle fieldData)
  {
    OptionList optionList;
    if (PropertyField.PROPERTY_STATUS.getName().equalsIgnoreCase(fieldName))
      optionList = appConfig.getOptionList("mraFilterPropertyStatusList");
    else if (PropertyField.PROPERTY_TYPE.getName().equalsIgnoreCase(fieldName))
      optionList = appConfig.getOptionList("mraPropertyTypeList");
    else
    {
      optionList = fieldData.getParcelable("optionList");
      if (optionList == null)
        optionList = HomeOptions.getDefaultOptionList(fieldName);
    }
    return optionList;
  }

  /**
   * Returns null for an empty name, a missing category list or no match, and callers use that null
   * to choose their defaults. The loop does not stop at a match, so if several bundles match
   * case-insensitively, the last one wins. The category is stored with the caller's spelling, not
   * the bundle's.
   */
  public static FilterCriteria loadSearchCategory(String categoryName)
  {
    FilterCriteria filterCriteria = null;
    if (!TextUtils.isEmpty(categoryName))
    {
      ArrayList<Bundle> searchCategoryList = AppConfig.getInstance().getBundleList("mraSearchCategoryList");
      if (searchCategoryList != null)
      {
        Iterator<Bundle> iterator = searchCategoryList.iterator();
        while (iterator.hasNext())
        {
          Bundle bundle = iterator.next();
          if (categoryName.equalsIgnoreCase(bundle.getString("categoryName")))
          {
            filterCriteria = new FilterCriteria();
            filterCriteria.setSearchCategory(categoryName);
            filterCriteria.setHideButtonBar(bundle.getBoolean("hideButtonBar"));
            // Without "maxResults" the size stays at FilterCriteria's own default.
            if (bundle.containsKey("maxResults"))
              filterCriteria.setSearchResultsSize(bundle.getInt("maxResults"));
            applySearchFieldValues(filterCriteria, bundle.getParcelableArrayList("searchFieldValueList"));
            applySortOrder(filterCriteria, bundle.getString("listSort"));
            HomeOptions.SearchType searchType = parseSearchType(bundle.getString("searchType"));
            filterCriteria.setLocationSearchType(searchType);
            // GPS, LAST_MAP and REGION_MAP open in map mode. LIST and REGION_LIST stay in list
            // mode.
            switch (searchType)
            {
              case GPS:
              case LAST_MAP:
              case REGION_MAP:
                filterCriteria.setMapSearchMode(true);
                break;
              default:
                filterCriteria.setMapSearchMode(false);
            }
          }
        }
      }
    }
    return filterCriteria;
  }

  /**
   * The config is looked up as "Hidden Listings", but the result is titled "Hidden Homes". The
   * HIDDEN_LISTING flag and titles are applied after either path, so config cannot override them.
   */
  public static FilterCriteria createHiddenListingsCriteria()
  {
    String categoryName = "Hidden Listings";
    FilterCriteria filterCriteria = loadSearchCategory(categoryName);
    if (filterCriteria == null)
    {
      filterCriteria = new FilterCriteria();
      filterCriteria.setLocationSearchType(HomeOptions.SearchType.LIST);
      int maxResults = AppConfig.getInstance().getInt("mraPropertyMapMaxHiddenPlaces");
      // A configured value below 1 means unset, so MapSearchController's default limit (500) is used.
      filterCriteria.setSearchResultsSize(maxResults < 1 ? 500 : maxResults);
      filterCriteria.setMapSearchMode(false);
      filterCriteria.setOptionValues(PropertyField.PROPERTY_STATUS, null);
      filterCriteria.setOptionValues(PropertyField.PROPERTY_TYPE, null);
      filterCriteria.setBooleanValue(PropertyField.CONTINGENCY, true);
    }
    filterCriteria.setBooleanValue(PropertyField.HIDDEN_LISTING, true);
    filterCriteria.setSearchCategory("Hidden Homes");
    filterCriteria.setSearchTitle("Hidden Homes");
    return filterCriteria;
  }

  /**
   * The config is always looked up under "My Cart". categoryName only sets the displayed title and
   * category.
   */
  public static FilterCriteria createCartCriteria(String categoryName, List<String> propertyUids)
  {
    FilterCriteria filterCriteria = loadSearchCategory("My Cart");
    if (filterCriteria == null)
    {
      filterCriteria = new FilterCriteria();
      filterCriteria.setOptionValues(PropertyField.PROPERTY_STATUS, null);
      filterCriteria.setOptionValues(PropertyField.PROPERTY_TYPE, null);
      filterCriteria.setBooleanValue(PropertyField.CONTINGENCY, true);
      filterCriteria.setLocationSearchType(HomeOptions.SearchType.REGION_LIST);
      filterCriteria.setMapSearchMode(false);
    }
    filterCriteria.setSearchCategory(categoryName);
    filterCriteria.setSearchTitle(categoryName);
    // A null list empties any ids the config left. A non-null list is passed to the helper
    // together with the criteria's id list.
    if (propertyUids == null)
      filterCriteria.getPropertyUids().clear();
    else
      dev.percula.ktx.a.a(filterCriteria.getPropertyUids(), propertyUids);
    // The result size always equals the number of ids, for example 3 ids gives 3 and null gives 0,
    // replacing any configured maxResults.
    filterCriteria.setSearchResultsSize(propertyUids != null ? propertyUids.size() : 0);
    return filterCriteria;
  }

  /**
   * The agent id and "My Listings" titles are applied even when a configured category exists.
   */
  public static FilterCriteria createMyListingsCriteria(String agentListingsId)
  {
    FilterCriteria filterCriteria = loadSearchCategory("My Listings");
    if (filterCriteria == null)
    {
      filterCriteria = new FilterCriteria();
      filterCriteria.setStatusType(HomeOptions.PropertyStatus.ACTIVE);
      filterCriteria.setOptionValues(PropertyField.PROPERTY_TYPE, null);
      filterCriteria.setBooleanValue(PropertyField.CONTINGENCY, true);
      filterCriteria.setLocationSearchType(HomeOptions.SearchType.LIST);
      filterCriteria.setMapSearchMode(false);
    }
    filterCriteria.setAgent(agentListingsId);
    filterCriteria.setSearchCategory("My Listings");
    filterCriteria.setSearchTitle("My Listings");
    return filterCriteria;
  }

  /**
   * Only the agent's first name goes into the title.
   */
  public static FilterCriteria forAgent(RosterAgent agent)
  {
    return createAgentListingsCriteria(agent.getAgentListingsId(), agent.getFirstName());
  }

  /**
   * Looked up as "Saved Listings" but titled "Saved Homes". The FAVORITE flag is forced true on
   * both paths.
   */
  public static FilterCriteria createSavedListingsCriteria()
  {
    String categoryName = "Saved Listings";
    FilterCriteria filterCriteria = loadSearchCategory(categoryName);
    if (filterCriteria == null)
    {
      filterCriteria = new FilterCriteria();
      filterCriteria.setLocationSearchType(HomeOptions.SearchType.REGION_LIST);
      int maxResults = AppConfig.getInstance().getInt("mraPropertyMapMaxFavoritePlaces");
      // A configured value below 1 means unset, so MapSearchController's default limit (500) is used.
      filterCriteria.setSearchResultsSize(maxResults < 1 ? 500 : maxResults);
      filterCriteria.setMapSearchMode(false);
      filterCriteria.setOptionValues(PropertyField.PROPERTY_STATUS, null);
      filterCriteria.setOptionValues(PropertyField.PROPERTY_TYPE, null);
      filterCriteria.setBooleanValue(PropertyField.CONTINGENCY, true);
    }
    filterCriteria.setBooleanValue(PropertyField.FAVORITE, true);
    filterCriteria.setSearchCategory("Saved Homes");
    filterCriteria.setSearchTitle("Saved Homes");
    return filterCriteria;
  }

  /**
   * Works like createCartCriteria, except the config key is "Saved Searches" and the default
   * search type is LIST, not REGION_LIST.
   */
  public static FilterCriteria createSavedSearchCriteria(String categoryName, List<String> propertyUids)
  {
    FilterCriteria filterCriteria = loadSearchCategory("Saved Searches");
    if (filterCriteria == null)
    {
      filterCriteria = new FilterCriteria();
      filterCriteria.setMapSearchMode(false);
      filterCriteria.setLocationSearchType(HomeOptions.SearchType.LIST);
      filterCriteria.setOptionValues(PropertyField.PROPERTY_STATUS, null);
      filterCriteria.setOptionValues(PropertyField.PROPERTY_TYPE, null);
      filterCriteria.setBooleanValue(PropertyField.CONTINGENCY, true);
    }
    filterCriteria.setSearchCategory(categoryName);
    filterCriteria.setSearchTitle(categoryName);
    if (propertyUids == null)
      filterCriteria.getPropertyUids().clear();
    else
      dev.percula.ktx.a.a(filterCriteria.getPropertyUids(), propertyUids);
    filterCriteria.setSearchResultsSize(propertyUids != null ? propertyUids.size() : 0);
    return filterCriteria;
  }

  /**
   * A null input gives fresh criteria. Otherwise createCopy's result is cleared of everything
   * tying it to a category: result size, MLS number and id, property ids, saved search, agent, and
   * the favorite and hidden flags. Fields not reset here keep what createCopy returned.
   */
  public static FilterCriteria copyForNewSearch(FilterCriteria filterCriteria)
  {
    if (filterCriteria == null)
      filterCriteria = new FilterCriteria();
    else
      filterCriteria = filterCriteria.createCopy();
    filterCriteria.resetSearchItemFields();
    filterCriteria.setSearchResultsSize(0);
    filterCriteria.setMlsNumber("");
    filterCriteria.getPropertyUids().clear();
    filterCriteria.setSavedSearchId("");
    filterCriteria.setAgent("");
    filterCriteria.setMlsId(0);
    filterCriteria.setBooleanValue(PropertyField.FAVORITE, false);
    filterCriteria.setBooleanValue(PropertyField.HIDDEN_LISTING, false);
    // A new search always starts as a GPS map search titled from the newSearchTitle resource.
    filterCriteria.setLocationSearchType(HomeOptions.SearchType.GPS);
    filterCriteria.setMapSearchMode(true);
    String categoryName = BaseApplication.getAppResources().getString(ResourceIds2.newSearchTitle);
    filterCriteria.setSearchTitle(categoryName);
    filterCriteria.setSearchCategory(categoryName);
    return filterCriteria;
  }

  /**
   * Each bundle names a field under "fieldName" and its value under "fieldValue", or
   * "fieldValueList" when that is absent. Entries missing either, or whose field has no config
   * bundle, are skipped. A value whose Java type does not fit the field type is ignored without
   * error.
   */
  protected static void applySearchFieldValues(FilterCriteria filterCriteria, ArrayList<Bundle> searchFieldValues)
  {
    OptionItem item;
    AppConfig appConfig = AppConfig.getInstance();
    if (searchFieldValues != null)
    {
      Iterator<Bundle> iterator = searchFieldValues.iterator();
      while (iterator.hasNext())
      {
        Bundle fieldValue = iterator.next();
        String fieldName = fieldValue.getString("fieldName");
        Object fieldValueList = fieldValue.get("fieldValue");
        if (fieldValueList == null)
          fieldValueList = fieldValue.get("fieldValueList");
        if (fieldName != null && fieldValueList != null)
        {
          Bundle fieldData = appConfig.getFieldBundle(fieldName);
          if (fieldData == null)
            continue;
          switch (appConfig.getFieldType(fieldName))
          {
            case CHECKBOX:
              if (fieldValueList instanceof Boolean)
                filterCriteria.setBooleanValue(fieldName, ((Boolean)fieldValueList).booleanValue());
              break;
            case DATE:
              // Dates are stored as epoch milliseconds in a Long.
              if (fieldValueList instanceof Long)
                filterCriteria.setDateValue(fieldName, new Date(((Long)fieldValueList).longValue()));
              break;
            case MIN_RANGE:
            case MAX_RANGE:
            case MIN_MAX_RANGE:
              // Both ends are looked up by value in the field's option list. An end with no match
              // becomes null. The range is set only if at least one end matched.
              if (fieldValueList instanceof RangeValue)
              {
                RangeValue rangeValueList = (RangeValue)fieldValueList;
                OptionList optionList = fieldData.getParcelable("optionList");
                if (optionList == null)
                  optionList = HomeOptions.getDefaultOptionList(fieldName);
                OptionItem minValue = optionList.findItemByValue(rangeValueList.getMinValue());
                OptionItem maxValue = optionList.findItemByValue(rangeValueList.getMaxValue());
                if (minValue != null || maxValue != null)
                  filterCriteria.setRangeValue(fieldName, new RangeValue(minValue, maxValue));
              }
              break;
            case OPTION_LIST:
              OptionList optionList = getOptionList(appConfig, fieldName, fieldData);
              if (optionList != null)
              {
                ArrayList<String> codeList = null;
                // A single String is treated as a one-element list. Any other type leaves codeList
                // null and skips the field.
                if (fieldValueList instanceof ArrayList)
                  codeList = (ArrayList<String>)fieldValueList;
                else if (fieldValueList instanceof String)
                {
                  codeList = new ArrayList<String>(1);
                  codeList.add((String)fieldValueList);
                }
                if (codeList == null)
                  break;
                ArrayList<OptionItem> itemList = new ArrayList<OptionItem>(codeList.size());
                for (String code : codeList)
                {
                  // Codes that match no item are dropped, so the list can end up empty.
                  item = optionList.findItemByCode(code);
                  if (item != null)
                    itemList.add(item);
                }
                // A lone "any", compared case-insensitively, is special. An item labelled "any"
                // replaces the matches. Without one, a multiple-selection field gets every item.
                // Otherwise the code matches stand.
                if (!codeList.isEmpty() && codeList.get(0).toLowerCase().equals("any") && codeList.size() == 1)
                {
                  item = optionList.findItemByLabel("any");
                  if (item != null)
                  {
                    itemList.clear();
                    itemList.add(item);
                  }
                  else if (fieldData.getBoolean("multipleSelections"))
                    itemList = optionList.items;
                }
                filterCriteria.setOptionValues(fieldName, itemList);
              }
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * "none" (any case) adds a sort field named "none". Other values sort descending only if they
   * end with "Descending" (case-sensitive). The field is the first PropertyField, in enum order,
   * whose name is a prefix of the value, and no match adds nothing.
   */
  protected static void applySortOrder(FilterCriteria filterCriteria, String listSort)
  {
    if (!TextUtils.isEmpty(listSort))
    {
      if (listSort.equalsIgnoreCase("none"))
        filterCriteria.addSortField("none", SortField.SortOrder.ASCENDING);
      else
      {
        SortField.SortOrder sortOrder = SortField.SortOrder.ASCENDING;
        if (listSort.endsWith("Descending"))
          sortOrder = SortField.SortOrder.DESCENDING;
        PropertyField[] propertyFieldsList = PropertyField.values();
        PropertyField[] fields = propertyFieldsList;
        int count = fields.length;
        for (int index = 0; index < count; index++)
        {
          PropertyField field = fields[index];
          if (listSort.startsWith(field.getName()))
          {
            filterCriteria.addSortField(field.getName(), sortOrder);
            break;
          }
        }
      }
    }
  }

  /**
   * Matching is case-insensitive. Null, empty or unknown values give GPS.
   */
  protected static HomeOptions.SearchType parseSearchType(String searchTypeValue)
  {
    HomeOptions.SearchType type = HomeOptions.SearchType.GPS;
    if (!TextUtils.isEmpty(searchTypeValue))
    {
      if (searchTypeValue.equalsIgnoreCase("GPS"))
        type = HomeOptions.SearchType.GPS;
      else if (searchTypeValue.equalsIgnoreCase("LastMap"))
        type = HomeOptions.SearchType.LAST_MAP;
      else if (searchTypeValue.equalsIgnoreCase("RegionList"))
        type = HomeOptions.SearchType.REGION_LIST;
      else if (searchTypeValue.equalsIgnoreCase("RegionMap"))
        type = HomeOptions.SearchType.REGION_MAP;
      else if (searchTypeValue.equalsIgnoreCase("List"))
        type = HomeOptions.SearchType.LIST;
    }
    return type;
  }
}
