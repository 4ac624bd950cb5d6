/*
 * Runs property searches for a map, picking between a search of the local property database and a
 * web service search, and caches the returned annotations so that later calls with equivalent
 * criteria can be answered without a new query. runSearch compares the new criteria with the last
 * ones, expands status toggles, then either re-filters the cache by polygon or starts an AsyncTask
 * whose listener runs postProcess (hidden-listing removal and coordinate clustering) and publishes
 * results. Each task is wrapped in a SearchListener that forwards events to the caller's listener.
 * The fields task, pendingCriteria, annotations and resultCount are shared state that these
 * callbacks update.
 */
package com.aldevex.search;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.FilterCriteria;
import com.aldevex.config.AppConfig;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.session.HiddenListingsManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class MapSearchController {
    /**
     * Result caps set once in the static initializer when the class loads; see the static block
     * for defaults and config overrides.
     */
    private static int maxPlaces;
    private static int favoriteMaxPlaces;
    private static int hiddenMaxPlaces;
    protected SearchListener listener;
    protected MapHost host;
    /**
     * Cached results of the last completed search, replaced as a whole by publishResults and never
     * set to null; a paging search prepends it to the next page.
     */
    protected volatile List<HomeAnnotation> annotations;
    protected FilterCriteria lastCriteria;
    /**
     * Criteria of the search currently in flight, cleared when a search completes or is handed
     * off; startServerSearch uses it to skip a duplicate request.
     */
    protected FilterCriteria pendingCriteria;
    protected int resultCount;
    protected AsyncTask task;
    protected AppConfig settings;
    private boolean clusterEnabled;
    private boolean serverSideSearch;

    public static MapSearchController create(MapHost host) {
        MapSearchController service;

        try {
            Class<? extends MapSearchController> serviceClass;
            // Loads a subclass named "<base package>.search.SearchService" by reflection and
            // builds it through its MapHost constructor; any exception, such as a missing class or
            // constructor, falls back to this base class.
            serviceClass = (Class<? extends MapSearchController>)Class.forName( String.format("%s.search.SearchService",AppConfig.getInstance().getBasePackage()));
            service = serviceClass.getConstructor(MapHost.class).newInstance(host);
        } catch (Exception ex) {
            service = new MapSearchController(host);
        }

        return service;
    }

    protected MapSearchController(MapHost host) {
        annotations = new ArrayList<>();
        lastCriteria = null;
        pendingCriteria = null;
        settings = AppConfig.getInstance();
        this.host = host;
        clusterEnabled = settings.getBoolean("mraEnableMarkerClusters");
        serverSideSearch = !settings.isLocalFilteringEnabled();
    }

    public static int getMaxFavoritePlaces() {
        return favoriteMaxPlaces;
    }

    public static int getMaxHiddenPlaces() {
        return hiddenMaxPlaces;
    }

    public static int getMaxPlaces(){
        return maxPlaces;
    }
    /**
     * Removes, in place, each annotation flagged hidden or listed by HiddenListingsManager, so the
     * list passed in must support Iterator.remove.
     */
    private void removeFiltered(List<HomeAnnotation> data){
        HiddenListingsManager hiddenListingsManager = HiddenListingsManager.getInstance();
        Iterator<HomeAnnotation> iter = data.iterator();

        while(iter.hasNext()){
            HomeAnnotation annotation = iter.next();
            if(annotation.isHidden() || hiddenListingsManager.isHidden(annotation.getListingId())){
                iter.remove();
            }
        }
    }

    public boolean cancelIfRunning() {
        if(isRunning()) {
            Timber.d("Cancelling search service");
            // Passes true so a task already running may be interrupted; returns false when nothing
            // is running.
            return task.cancel(true);
        }

        return false;
    }

    public ArrayList<HomeAnnotation> clusterAnnotations(List<HomeAnnotation> annotations) {
        // We group all annotations with the same coordinates into a cluster annotation marker
        final String genericClusterName = HomeOptions.PropertyType.GENERIC_CLUSTER.getName();
        final OptionItem genericClusterInfo = new OptionItem(genericClusterName, genericClusterName);
        // LinkedHashMap keeps markers in the order their coordinate keys were first seen. For
        // example, A, B and C sharing key "40.1,-75.2": A is stored as is, B turns it into a
        // cluster copy of A holding [A, B], and C is appended to that cluster.
        final Map<String,HomeAnnotation> annotationMap = new LinkedHashMap<String, HomeAnnotation>();

        for (final HomeAnnotation annotation : annotations) {
            // Append all annotations that have the same coordinates into one marker
            final String coordKey = annotation.getCoordinateKey();
            HomeAnnotation itemAnnotation = annotationMap.get(coordKey);

            if (itemAnnotation == null) {
                // Put the first annotation of its type
                annotationMap.put(coordKey, annotation);
            } else if (!HomeOptions.PropertyType.GENERIC_CLUSTER.equalsOptionItem(itemAnnotation.getPropertyType())) {
                // Generate a new cluster annotation marker
                // Merge the annotation detail data
                final HomeAnnotation cachedAnnotation = annotationMap.get(coordKey);
                // The cluster is a copy of the first annotation, so the stored original survives
                // unchanged as a sub-annotation.
                final HomeAnnotation clusterAnnotation = new HomeAnnotation(cachedAnnotation);

                clusterAnnotation.setPropertyType(genericClusterInfo);

                // Merge the annotation address
                if (cachedAnnotation.getAddress() != null) {
                    final String clusterAddress = cachedAnnotation.getAddress().replaceFirst("[#][0-9]+", ""); // Remove existing # 0000 from address
                    clusterAnnotation.setAddress(clusterAddress);
                }

                // Set the location to be the marker location
                final String[] coordValues = coordKey.split(",");
                // The key is split on commas with latitude first, so the cluster sits exactly on
                // the shared key position.
                final double latitude = Double.parseDouble(coordValues[0]);
                final double longitude = Double.parseDouble(coordValues[1]);

                clusterAnnotation.setCoordinate(new Coordinate(latitude, longitude));

                // Update the merged cluster data
                clusterAnnotation.addSubAnnotation(cachedAnnotation);
                clusterAnnotation.addSubAnnotation(annotation);

                clusterAnnotation.mergeClusterData(cachedAnnotation);
                clusterAnnotation.mergeClusterData(annotation);

                // Insert the cluster annotation marker
                annotationMap.put(coordKey, clusterAnnotation);
            } else {
                // Update the cluster data with the new annotation
                itemAnnotation.addSubAnnotation(annotation);
                itemAnnotation.mergeClusterData(annotation);
            }
        }

        // Entries typed as the generic cluster with isMerged() false add only their sole
        // sub-annotation, and only when they hold exactly one; every other entry is added
        // unchanged.
        final ArrayList<HomeAnnotation> result = new ArrayList<HomeAnnotation>(annotations.size());

        // Include all of the annotations that aren't a part of a cluster, or have a cluster with only one member
        for (final HomeAnnotation annotation : annotationMap.values()) {
            if ((annotation.getPropertyType() != null) && (annotation.getPropertyType().equals(genericClusterInfo)) && !annotation.isMerged()) { // Is a cluster annotation that hasn't been merged

                final List<HomeAnnotation> subAnnotEntries = annotation.getSubAnnotations();

                if (subAnnotEntries != null && subAnnotEntries.size() == 1) {
                    result.add(subAnnotEntries.get(0));
                }

            } else {
                result.add(annotation);
            }

        }

        return result;
    }

    protected List<HomeAnnotation> filterByPolygons(List<HomeAnnotation> data, List<CoordinateRegionPolygon> polygons) {
        // With null or empty polygons the same list is returned; otherwise a new list holds only
        // annotations whose coordinate lies inside the polygons, and annotations without a
        // coordinate are dropped.
        if (polygons != null && !polygons.isEmpty()) {
            List<HomeAnnotation> filterResults = new ArrayList<>(data.size());

            for (HomeAnnotation annotation : data) {
                Coordinate coordinate = annotation.getCoordinate();

                if (coordinate != null && CoordinateRegionPolygon.containsPoint(polygons, coordinate.getLatitude(), coordinate.getLongitude())) {
                    filterResults.add(annotation);
                }
            }
            data = filterResults;
        }
        return data;
    }

    public FilterCriteria getLastCriteria() {
        return this.lastCriteria;
    }

    public boolean isRunning() {
        // PENDING and RUNNING both count as running; a task that was never started leaves task
        // null.
        return (task != null && (task.getStatus() != AsyncTask.Status.FINISHED));
    }

    protected List<HomeAnnotation> postProcess(FilterCriteria finished, List<HomeAnnotation> data) {
        // Filter out filtered / hidden properties unless hidden listings, favorites or an MLS number are searched
        if (!serverSideSearch && !finished.isHiddenListingsOnly() && !finished.isFavoritesOnly()
                 && !finished.isMlsNumberSearch()) {
            removeFiltered(data);
        }

        // Clustering builds a new list, while the hidden-listing removal above edits the given
        // list in place.
        if(clusterEnabled) {
            return clusterAnnotations(data);
        }

        return data;
    }

    protected FilterCriteria applyStatusFilters(FilterCriteria criteria) {
        // When the criteria have no boolean fields the same instance is returned; otherwise
        // changes go to a copy, leaving the caller's criteria untouched.
        if(criteria.getBooleanFieldNames().size() > 0) {
            OptionList statusOptionList = AppConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
            // Names are copied before the loop so turning toggles off on the copy cannot affect
            // iteration.
            Set<String> toggleNames = new HashSet<>(criteria.getBooleanFieldNames());

            criteria = criteria.createCopy();

            ArrayList<OptionItem> statuses = new ArrayList<>();
            ArrayList<OptionItem> existingStatuses = criteria.getOptionValues(PropertyField.PROPERTY_STATUS);

            if (existingStatuses != null && !existingStatuses.isEmpty()) {
                for(String name : toggleNames) {
                    if (name != null && name.contains("PropertyStatusToggle")) {
                        if(criteria.getBooleanValue(name)) {
                            // A toggle such as "ActivePropertyStatusToggle" set to true looks up
                            // the option items named "Active"; the toggle is switched off only
                            // when that lookup finds items.
                            List<OptionItem> items = statusOptionList.getItems(name.replace("PropertyStatusToggle",""));

                            if(items != null){
                                statuses.addAll(items);
                                criteria.setBooleanValue(name, false);
                            }
                        }
                    }
                }
            }

            // Something was toggled
            if(!statuses.isEmpty()) {
                // Collected statuses replace, not extend, the existing status list; nothing is
                // expanded when the criteria had no status values to begin with.
                criteria.setOptionValues(PropertyField.PROPERTY_STATUS, statuses);
            }
        }

        return criteria;
    }

    protected synchronized void publishResults(List<HomeAnnotation> result, List<HomeAnnotation> previousResults) {
        if (result != null) {
            if (previousResults != null && !previousResults.isEmpty()) {
                // Prepending edits the result list itself, so callers that keep using result see
                // the earlier pages followed by the new one.
                result.addAll(0, previousResults);
            }

            annotations = result;
        } else {
            annotations = new ArrayList<>();
        }
    }

    public void setClusterEnabled(boolean clusterEnabled) {
        this.clusterEnabled = clusterEnabled;
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    protected AsyncTask startWebSearch(final FilterCriteria criteria, final List<HomeAnnotation> previousResults) {
        PropertySearchWebService webSvc = new PropertySearchWebService();

        webSvc.setListener(new SearchListener() {
            @Override
            public void onSearchCompleted(FilterCriteria finished, List<HomeAnnotation> result, int total) {
                // Publishing happens before polygon filtering, so the cache keeps the full result
                // set that runSearch can later re-filter with other polygons.
                publishResults(result, previousResults);

                List<CoordinateRegionPolygon> polygons = finished.getMapPolygonRegions();

                // Polygons filter on the client only when there are no query items.
                if (polygons != null && !polygons.isEmpty() && finished.getQueryItems().isEmpty()) {
                    result = filterByPolygons(result, polygons);
                }

                resultCount = 0;
                for (HomeAnnotation annotation : result) {
                    // A cluster counts as its member count and a plain annotation as one; three
                    // plain markers and one cluster of 5 give 8, and the listener receives
                    // max(total, 8).
                    resultCount += ((annotation.getClusterCount() == 0) ? 1 : annotation.getClusterCount());
                }

                pendingCriteria = null;
                if (listener != null) {
                    listener.onSearchCompleted(finished, result, Math.max(total, resultCount));
                }
            }

            @Override
            public List<HomeAnnotation> onProcessResults(FilterCriteria finished, List<HomeAnnotation> result, int total) {
                // Removal and clustering run here, before onSearchCompleted, so the completed list
                // already has clusters.
                result = postProcess(finished, result);

                if (listener != null) {
                    return listener.onProcessResults(finished, result, total);
                }

                return result;
            }

            @Override
            public void onSearchFailed(FilterCriteria finished, Exception ex) {
                if (listener != null) {
                    listener.onSearchFailed(finished, ex);
                }
            }

            @Override
            public void onSearchStarted(FilterCriteria criteria) {
                if (listener != null) {
                    listener.onSearchStarted(criteria);
                }
            }

            @Override
            public void onSearchCancelled(FilterCriteria criteria) {
                if (listener != null) {
                    listener.onSearchCancelled(criteria);
                }
            }
        });

        // Set before execution so a later startServerSearch can compare against this request; the
        // caller stores the returned task.
        pendingCriteria = criteria;
        webSvc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, criteria);

        return webSvc;
    }

    public int search(final FilterCriteria criteria) {
        return runSearch(criteria, false);
    }

    public int runSearch(final FilterCriteria criteria, boolean forceRefresh) {
        // 0 = no update needed, the cached results are reused
        // 2 = the cached results are cleared before searching
        int queryUpdateType = criteria.requiresUpdateSinceLastQuery(lastCriteria);

        // An update type of 0 with an empty cache is promoted to 1, forcing a real search; the
        // returned value reflects this promotion.
        if(queryUpdateType == 0 && annotations.size() == 0) {
            queryUpdateType = 1;
        }

        if(queryUpdateType == 2) {
            synchronized(this) {
                annotations.clear();
            }
        }

        if(settings.getBoolean("mraEnableMobileDbBypass")) {
            // This edits the caller's criteria, and the flag then rules out a local search and
            // makes startServerSearch sort by listing date.
            criteria.setBooleanValue("mraEnableZoomLevelEnhancements", true);
        }

        final FilterCriteria copyFc = applyStatusFilters(criteria);

        List<CoordinateRegionPolygon> repollPolygons;
        // Respect polygon filter, but don't requery web service
        if (queryUpdateType == 0 && !forceRefresh && annotations != null) {
            repollPolygons = copyFc.getMapPolygonRegions();
            // Only when the polygons differ from the last query are the cached results
            // re-filtered, using the count from the last search.
            if (repollPolygons != null && !repollPolygons.equals(lastCriteria.getMapPolygonRegions())) {
                List<HomeAnnotation> filterResults = filterByPolygons(annotations, repollPolygons);
                if (listener != null) {
                    listener.onSearchCompleted(copyFc, filterResults, resultCount);
                }
            } else if (listener != null) {
                // As after a web search, polygons filter on the client only when there are no query items.
                listener.onSearchCompleted(copyFc, copyFc.getQueryItems().isEmpty() ? filterByPolygons(annotations, repollPolygons) : annotations, resultCount);
            }
        } else {
            // The local database handles plain map searches; favorites, zoom enhancement mode or
            // an agent filter go to the server.
            boolean isLocalSearch = copyFc.isMapSearchMode()
                && !copyFc.getBooleanValue(PropertyField.FAVORITE)
                && !copyFc.getBooleanValue("mraEnableZoomLevelEnhancements")
                && TextUtils.isEmpty(copyFc.getAgent());

            if (isLocalSearch) {
                startLocalSearch(copyFc);
            } else {
                startServerSearch(copyFc);
            }
        }

        // The stored copy holds the status-expanded criteria, so the next comparison runs against
        // that expanded form.
        lastCriteria = copyFc.createCopy();

        return queryUpdateType;
    }

    protected void startLocalSearch(FilterCriteria filterCriteria) {
        // Any earlier task is cancelled first, so only one search feeds the cache at a time.
        cancelIfRunning();
        PropertyDatabaseSearchTask webSvc = PropertyDatabaseSearchTask.create(host);

        webSvc.setListener(new SearchListener() {
            @Override
            public void onSearchCompleted(FilterCriteria criteria, List<HomeAnnotation> results, int total) {
                // Unlike the web path, the count here is the total reported by the task, not a sum
                // of cluster sizes, and no previous page is prepended.
                resultCount = total;
                publishResults(results, null);
                pendingCriteria = null;
                if (listener != null) {
                    listener.onSearchCompleted(criteria, results, total);
                }
            }

            @Override
            public List<HomeAnnotation> onProcessResults(FilterCriteria finished, List<HomeAnnotation> results, int total) {
                results = postProcess(finished, results);

                if (listener != null) {
                    return listener.onProcessResults(finished, results, total);
                }

                return results;
            }

            @Override
            public void onSearchFailed(FilterCriteria finished, Exception ex) {
                if (listener != null) {
                    listener.onSearchFailed(finished, ex);
                }
            }

            @Override
            public void onSearchStarted(FilterCriteria criteria) {
                if (listener != null) {
                    listener.onSearchStarted(criteria);
                }
            }

            @Override
            public void onSearchCancelled(FilterCriteria criteria) {
                if (listener != null) {
                    listener.onSearchCancelled(criteria);
                }
            }

            @Override
            public void onLimitReached(FilterCriteria criteria) {
                // More matched than the cap: the server search returns the capped result and the total.
                pendingCriteria = null;
                // Clearing pendingCriteria first stops startServerSearch from treating this
                // hand-off as a duplicate of the local search.
                startServerSearch(criteria);
            }
        });

        task = webSvc;
        pendingCriteria = filterCriteria;

        webSvc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filterCriteria);
    }

    protected void startServerSearch(final FilterCriteria criteria) {
        FilterCriteria modCriteria;
        List<HomeAnnotation> previousResults = null;

        // An in-flight request whose criteria need no update is left running and this call
        // returns; otherwise it is cancelled and replaced.
        if (isRunning()) {
            if (criteria.requiresUpdateSinceLastQuery(pendingCriteria) == 0) {
                return;
            } else {
                task.cancel(true);
                pendingCriteria = null;
            }
        }

        modCriteria = criteria.createCopy();

        // Favorite and hidden map searches always use their own caps; other searches get maxPlaces
        // only when no size was requested.
        if (criteria.isMapSearchMode() && criteria.isFavoritesOnly()) {
            modCriteria.setSearchResultsSize(favoriteMaxPlaces);
        } else if (criteria.isMapSearchMode() && criteria.isHiddenListingsOnly()) {
            modCriteria.setSearchResultsSize(hiddenMaxPlaces);
        } else if (criteria.getSearchResultsSize() == 0) {
            modCriteria.setSearchResultsSize(maxPlaces);
        }

        // In zoom enhancement mode any sort order is replaced by newest listing date first.
        if (criteria.getBooleanValue("mraEnableZoomLevelEnhancements")) {
            modCriteria.clearSortFields();
            modCriteria.addSortField(PropertyField.LISTING_DATE.getName(), SortField.SortOrder.DESCENDING);
        }

        // A start index above zero means a further page, so the current cache is passed along to
        // be prepended when results arrive.
        if (criteria.getResultsStartIndex() > 0) {
            previousResults = annotations;
        }

        task = startWebSearch(modCriteria, previousResults);
    }

    static {
        // Defaults apply unless config gives a positive value; AppConfig must be available when
        // the class first loads, and hiddenMaxPlaces keeps its default here.
        maxPlaces = 150;
        favoriteMaxPlaces = 500;
        hiddenMaxPlaces = 500;

        final AppConfig settings = AppConfig.getInstance();
        int defaultMaxPlaces = settings.getInt("mraPropertyMapMaxPlaces");
        if(defaultMaxPlaces > 0) {
            maxPlaces = defaultMaxPlaces;
        }

        int defaultMaxFavoritePlaces = settings.getInt("mraPropertyMapMaxFavoritePlaces");
        if (defaultMaxFavoritePlaces > 0) {
            favoriteMaxPlaces = defaultMaxFavoritePlaces;
        }
    }
}
