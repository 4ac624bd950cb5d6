/*
 * Runs a property search in the background: doInBackground locks the shared MapHost, loads it if
 * needed, lets prepareCriteria adjust the criteria, and has applyCriteria copy the bounds and
 * filter values into the protected fields. findMatchingIds scans the packed tile records with
 * cheap bucket and flag checks. Annotations cached on the host are used directly, the rest are
 * fetched through AnnotationListService and cached, and filterAnnotations applies the exact
 * filters. The result, a reached limit, a cancellation or an error is then reported to the
 * SearchListener on the UI thread. Subclasses, built by create through reflection, hook in through
 * prepareCriteria, shouldSkipBlock, acceptTileIds, shouldSkipAnnotation and acceptAnnotation.
 */
package com.aldevex.search;

import android.os.AsyncTask;

import com.aldevex.FilterCriteria;
import com.aldevex.config.AppConfig;
import com.aldevex.http.AnnotationListService;
import com.aldevex.http.BaseWebService;
import com.aldevex.session.DeviceInfo;
import com.aldevex.session.FavoritesManager;
import com.aldevex.util.TaskCallback;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONTokener;

import timber.log.Timber;

/**
 * Implements TaskCallback so that fetchAnnotations can register the task itself with the web
 * service it runs. As an AsyncTask, an instance executes only once, so every filter field below
 * starts at its default for each search and is never reset.
 */
public class PropertyDatabaseSearchTask extends AsyncTask<FilterCriteria, Void, List<HomeAnnotation>> implements TaskCallback {
    private static final String TAG = PropertyDatabaseSearchTask.class.getSimpleName();

    protected MapHost propertyDatabase;
    protected FilterCriteria criteria;

    /**
     * Owned by this task and used only by matchesOpenHouse on the background thread. It parses
     * year-month-day strings in the device's default locale and time zone, so a parsed day becomes
     * local midnight.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Set when doInBackground catches an exception. onPostExecute checks it before limitReached,
     * so a failure is reported even if a partial list was built.
     */
    private Exception error;
    /**
     * Set by findMatchingIds or filterAnnotations. Once it is true, doInBackground skips the
     * listener's result processing and onPostExecute reports onLimitReached instead of the
     * results.
     */
    private boolean limitReached;
    /**
     * Caps the number of raw records findMatchingIds may collect, whatever maxResults is. create
     * also copies it into maxResults when zoom level enhancements are enabled.
     */
    private int enhancedMaxResults = 400;
    /**
     * Caps how many annotations filterAnnotations keeps; reaching it sets limitReached.
     */
    private int maxResults = MapSearchController.getMaxPlaces();

    /**
     * Null means no MLS id filter. Entries that could not be parsed as integers hold -1.
     */
    protected int[] mlsIds;
    /**
     * Positions in the configured status list, compared with the status bits of each record's
     * flags. Null means every status passes.
     */
    protected ArrayList<Integer> statusIds;
    /**
     * Positions in the configured property type list, compared with the 3-bit type field of each
     * record's flags. Null means every type passes.
     */
    protected ArrayList<Integer> propertyTypeIds;
    /**
     * Bucket indexes from the MapHost bucket tables, compared with the small range fields packed
     * into each record's flags; -1 means that bound is not used.
     */
    protected int minPriceIndex = -1;
    protected int maxPriceIndex = -1;
    protected int minSqFtIndex = -1;
    protected int maxSqFtIndex = -1;
    protected int minYearIndex = -1;
    protected int maxYearIndex = -1;
    protected int minBedroomsIndex = -1;
    protected int minBathroomsIndex = -1;
    /**
     * Exact bounds checked by filterAnnotations. The MIN_VALUE and MAX_VALUE sentinels mean unset
     * and are detected by equality.
     */
    protected int minPrice = Integer.MIN_VALUE;
    protected int maxPrice = Integer.MAX_VALUE;
    protected int minSqFt = Integer.MIN_VALUE;
    protected int maxSqFt = Integer.MAX_VALUE;
    protected int minYearBuilt = Integer.MIN_VALUE;
    protected int maxYearBuilt = Integer.MAX_VALUE;
    protected int minBedrooms = Integer.MIN_VALUE;
    protected int minBathrooms = Integer.MIN_VALUE;
    /**
     * Acre bounds use the int sentinels widened to double, and filterAnnotations compares them
     * against the same widened values.
     */
    protected double minAcres = Integer.MIN_VALUE;
    protected double maxAcres = Integer.MAX_VALUE;
    /**
     * Search box in degrees. applyCriteria may narrow it to the bounding box of the map polygons.
     */
    protected double minLatitude;
    protected double minLongitude;
    protected double maxLatitude;
    protected double maxLongitude;
    /**
     * When false, filterAnnotations drops contingent listings.
     */
    protected boolean includeContingent = false;
    /**
     * -1 means no filter. Any other value is compared with a single flag bit, so 1 keeps only
     * records with the bit set; applyCriteria only ever assigns 1.
     */
    protected int foreclosureFilter = -1;
    protected int featuredFilter = -1;
    protected int openHouseFilter = -1;
    /**
     * Epoch milliseconds the listing date must be strictly after; -1 disables the check.
     */
    protected long minListingDate = -1;
    /**
     * Open house window in epoch milliseconds, with from inclusive, to exclusive and -1 meaning
     * open on that side.
     */
    protected long openHouseFrom = -1;
    protected long openHouseTo = -1;
    /**
     * Chooses whether matchesOpenHouse looks at public dates, broker dates or both.
     */
    protected HomeOptions.OpenHouseType openHouseType = HomeOptions.OpenHouseType.BOTH;
    protected Set<String> extraBooleanFields;
    protected Set<String> extraDateFields;
    protected Set<String> extraRangeFields;
    /**
     * Field name, then clause key ('&' or '|' plus group), then the wanted values, as built by
     * buildExtraOptionMap. Null when the criteria name no option fields.
     */
    protected Map<String, Map<String, List<String>>> extraOptionFields;
    /**
     * Region handed to MapHost.getTileIds; applyCriteria replaces it with the narrowed box when
     * polygons are present.
     */
    protected CoordinateRegion searchRegion;

    /** Called from doInBackground() before the search starts. The default implementation
     * merely returns crit, but is exposed here to enable subclasses to make modifications to the criteria.
     *
     * @param crit filter criteria passed to the task, may be modified and returned by subclasses
     * @return the filter criteria to search with
     */
    protected FilterCriteria prepareCriteria(FilterCriteria crit) {
        return crit;
    }

    /** Called for each annotation that passed all other filters, allowing subclasses to exclude a property
     * from the search results.
     *
     * @param crit criteria being used in the current search
     * @param ann annotation being checked
     * @return true if this property matches the filter criteria and should be included in the search results
     */
    protected boolean acceptAnnotation(FilterCriteria crit, HomeAnnotation ann) {
        return true;
    }

    /**
     * Creates the app's own search.PropertyDatabaseSearchTask subclass if one can be loaded,
     * otherwise a default instance of this class.
     *
     * @param host   property database to search
     */
    public static PropertyDatabaseSearchTask create(MapHost host) {
        AppConfig cfg = AppConfig.getInstance();
        PropertyDatabaseSearchTask task;
        try {
            // The class name is formed from the configured app package, so for a package p the
            // subclass must be p.search.PropertyDatabaseSearchTask.
            String className = String.format("%s.search.PropertyDatabaseSearchTask", cfg.getAppPackage());
            Class<?> clazz = Class.forName(className);
            // getConstructor finds only public constructors, so the subclass needs a public
            // no-argument one. A missing class or constructor, a failed instantiation or a failed
            // cast all land in the catch and fall back to this class.
            Constructor<?> constructor = clazz.getConstructor();
            task = (PropertyDatabaseSearchTask) constructor.newInstance();
        } catch (Exception e) {
            task = new PropertyDatabaseSearchTask();
        }
        // Must be set before execute, because doInBackground synchronizes on this host and
        // dereferences it.
        task.propertyDatabase = host;
        // With the config flag set, filterAnnotations may keep up to 400 annotations, the same
        // number findMatchingIds allows as raw records.
        if (cfg.getBoolean("mraEnableZoomLevelEnhancements")) {
            task.maxResults = task.enhancedMaxResults;
        }

        return task;
    }

    /**
     * Protected, so callers go through create; a subclass loaded there must still declare its own
     * public no-argument constructor.
     */
    protected PropertyDatabaseSearchTask() {
        super();
    }

    /**
     * Called for each record of the local property database that lies within the search bounds.
     * Return true to include the record without applying the flag based filters.
     *
     * @param crit   current filter criteria for the search
     * @param offset id of the record
     * @param addr   packed flag bits of the record
     * @return true to include the record without further filtering, false otherwise
     */
    protected boolean shouldSkipBlock(FilterCriteria crit, int offset, int addr) {
        return false;
    }

    /**
     * Called for each annotation before the filters are applied. Return true to include the
     * annotation in the results without any further filtering.
     *
     * @param crit          current filter criteria for the search
     * @param data          annotation being checked
     * @return true if the annotation should be included without further filtering; false otherwise
     */
    protected boolean shouldSkipAnnotation(FilterCriteria crit, HomeAnnotation data) {
        return false;
    }

    /**
     * Final check for a record of the local property database after the flag based filters,
     * allowing subclasses to exclude the record.
     *
     * @param crit         current filter criteria for the search
     * @param statusFilter property status id of the record
     * @param typeFilter   property type id of the record
     * @return false to exclude the record, true otherwise
     */
    protected boolean acceptTileIds(FilterCriteria crit, int statusFilter, int typeFilter) {
        return true;
    };

    /**
     * Searches the local property database, fetches missing annotations from the web service
     * and filters them.
     *
     * @param params some filter criteria to search with
     * @return the matching annotations, or null if cancelled or too many were found
     */
    @Override
    protected List<HomeAnnotation> doInBackground(FilterCriteria... params) {
        // Only the first criteria object is used; any further arguments are ignored.
        criteria = params[0];
        List<HomeAnnotation> matches = null;
        // Any exception from loading, scanning, fetching or filtering is logged and stored in
        // error. matches keeps whatever it held at that point, but onPostExecute reports the
        // failure instead.
        try {
            // there's only one database, only allow one search to access it at a time
            synchronized (propertyDatabase) {
                // load the property database if it isn't loaded yet
                if (!propertyDatabase.isLoaded()) {
                    // Loading inside the lock keeps two tasks from loading the same host at once.
                    propertyDatabase.load();
                }

                // The adjusted criteria drive applyCriteria and filtering, while the criteria
                // field keeps the original object that is passed to every listener callback.
                FilterCriteria crit = prepareCriteria(criteria);
                applyCriteria(crit);

                // quick search of the local device database for possible matches
                List<Integer> results = findMatchingIds(crit);
                // findMatchingIds returns null when the limit is hit. After a cancellation
                // AsyncTask calls onCancelled instead of onPostExecute, and with a limit
                // onPostExecute reports onLimitReached, so the null is never read as a list.
                if (isCancelled() || this.limitReached) {
                    return null;
                }

                if (results == null || results.size() <= 0) {
                    matches = new ArrayList<>(0);
                } else {
                    // use the annotations already stored on the device, collect the ids that must be fetched
                    int matchingIndex;
                    matches = new ArrayList<>(results.size());
                    List<Integer> incomplete = new ArrayList<>(results.size());
                    for (int i = 0; i < results.size() && !isCancelled(); i++) {
                        matchingIndex = results.get(i);
                        // getAnnotation returns null for records not yet cached on the device;
                        // their ids are collected and fetched in one request.
                        HomeAnnotation ann = this.propertyDatabase.getAnnotation(matchingIndex);
                        if (ann != null) {
                            matches.add(ann);
                        } else {
                            incomplete.add(matchingIndex);
                        }
                    }

                    if (incomplete.size() > 0 && !isCancelled()) {
                        // fetch the missing annotations from the web service
                        List<HomeAnnotation> newResults = fetchAnnotations(incomplete);
                        if (newResults != null) {
                            matches.addAll(newResults);
                        }
                    }

                    if (!isCancelled()) {
                        // Cached and fetched annotations are filtered together; this can set
                        // limitReached when more than maxResults pass.
                        matches = filterAnnotations(crit, matches);
                    }
                    if (!isCancelled() && !this.limitReached) {
                        if (this.listener != null) {
                            // The listener may replace the list. It is called only when the search
                            // was neither cancelled nor limited, and its return value is what
                            // onPostExecute hands to onSearchCompleted.
                            matches = listener.onProcessResults(criteria, matches, matches.size());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e, "Error in searching for properties");
            this.error = e;
        }

        return matches;
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute once the task is cancelled, so a cancelled
        // search gets only this callback.
        if (this.listener != null) {
            this.listener.onSearchCancelled(criteria);
        }
    }

    @Override
    protected void onPostExecute(List<HomeAnnotation> results) {
        if (this.listener != null) {
            // Only one callback is made, in order of priority: failure, then limit, then
            // completion with the list and its size.
            if (this.error != null) {
                this.listener.onSearchFailed(this.criteria, this.error);
            } else if (this.limitReached) {
                this.listener.onLimitReached(criteria);
            } else {
                this.listener.onSearchCompleted(this.criteria, results, results.size());
            }
        }
    }

    /**
     * Read in doInBackground and on the UI thread, so it should be set before execute.
     */
    private SearchListener listener;

    public void setListener(SearchListener l) {
        this.listener = l;
    }

    private List<Integer> findMatchingIds(FilterCriteria crit) throws IOException {
        // A set, so an id reached through more than one tile pointer is returned once; the order
        // of the returned ids is not kept.
        Set<Integer> slowList = new HashSet<>();
        int blockIndex;
        int recordCount;
        int annotationPointer;
        int annotationDataIndex;
        int annotationDataOffset;
        int annotationId;
        byte[] dataBuffer;
        byte[] annotationBuffer;
        int tileIndex;
        int tileLatitude;
        int tileLongitude;
        int blockLatitude;
        int blockLongitude;
        // Flooring gives the whole-degree tile holding each bound, for example -74.3 becomes -75,
        // which is the longitude the tile decoded from the id starts at.
        int minBlockLatitude = (int)Math.floor(minLatitude);
        int minBlockLongitude = (int)Math.floor(minLongitude);
        int maxBlockLatitude = (int)Math.floor(maxLatitude);
        int maxBlockLongitude = (int)Math.floor(maxLongitude);
        int minLatitudeOffset;
        int maxLatitudeOffset;
        int minLongitudeOffset;
        int maxLongitudeOffset;
        int flags;
        int annotationStatusId;
        int annotationTypeId;
        int rangeIndex;
        List<CoordinateRegionPolygon> polygons = crit.getMapPolygonRegions();

        // Only tiles covering searchRegion are read, so narrowing it in applyCriteria cuts the
        // scan.
        List<Integer> tiles = this.propertyDatabase.getTileIds(searchRegion);

        // Counts records that passed, across all tiles, for the raw result cap below.
        int result = 0;
        for (int t = 0; t < tiles.size() && !isCancelled(); t++) {
            blockIndex = tiles.get(t);
            dataBuffer = this.propertyDatabase.readTile(blockIndex);
            // A tile with no data has no records to scan.
            if (dataBuffer.length < 1) {
                continue;
            }

            // the low 16 bits of a tile id encode the tile's whole degree latitude and longitude
            tileIndex = blockIndex & 0xFFFF;
            // The index packs (latitude + 90) * 360 + (longitude + 180); for example index 46905
            // gives 46905 / 360 - 90 = 40 and 46905 % 360 - 180 = -75.
            tileLatitude = tileIndex / 360 - 90;
            tileLongitude = tileIndex % 360 - 180;
            // The record count is read at byte 4 and the 3-byte record pointers start at byte 6.
            recordCount = ByteReader.readShort(dataBuffer, 4);
            // bounds within the tile, only needed for the tiles on the edges of the search region
            if (tileLatitude == minBlockLatitude) {
                minLatitudeOffset = MapHost.toTileOffset(minLatitude);
            } else {
                minLatitudeOffset = -1;
            }
            if (tileLatitude == maxBlockLatitude) {
                maxLatitudeOffset = MapHost.toTileOffset(maxLatitude);
            } else {
                maxLatitudeOffset = -1;
            }
            if (tileLongitude == minBlockLongitude) {
                minLongitudeOffset = MapHost.toTileOffset(minLongitude);
            } else {
                minLongitudeOffset = -1;
            }
            if (tileLongitude == maxBlockLongitude) {
                maxLongitudeOffset = MapHost.toTileOffset(maxLongitude);
            } else {
                maxLongitudeOffset = -1;
            }
            for (int n = 0; n < recordCount && !isCancelled(); n++) {
                // records are 14 bytes: id at 0, latitude offset at 7, longitude offset at 9, flags at 11
                annotationPointer = ByteReader.readInt24(dataBuffer, 6 + n * 3) * 14;
                annotationDataIndex = annotationPointer / 14000;
                annotationDataOffset = annotationPointer % 14000;
                annotationBuffer = this.propertyDatabase.readAnnotationBlock(annotationDataIndex);
                annotationId = ByteReader.readInt24(annotationBuffer, annotationDataOffset + 0);
                blockLatitude = ByteReader.readShort(annotationBuffer, annotationDataOffset + 7);
                blockLongitude = ByteReader.readShort(annotationBuffer, annotationDataOffset + 9);
                // The 24 flag bits are consumed from the low end: an optional open house bit, the
                // foreclosure bit, the status bits, an optional featured bit, and then year (bits
                // 0-2), square footage (3-5), type (6-8), bathrooms (9-10), bedrooms (11-12) and
                // price (13-15) of what remains.
                flags = ByteReader.readInt24(annotationBuffer, annotationDataOffset + 11);
                // skip records outside the search bounds of this tile
                if ((minLatitudeOffset == -1 || blockLatitude >= minLatitudeOffset)
                        && (maxLatitudeOffset == -1 || blockLatitude <= maxLatitudeOffset)
                        && (minLongitudeOffset == -1 || blockLongitude >= minLongitudeOffset)
                        && (maxLongitudeOffset == -1 || blockLongitude <= maxLongitudeOffset)) {
                    // subclasses may include a record without the flag based filters
                    if (!shouldSkipBlock(crit, annotationId, flags)) {
                        if (this.propertyDatabase.hasOpenHouseFlag()) {
                            // The lowest bit is the open house flag; a filter of -1 lets every
                            // record through.
                            if (openHouseFilter != -1 && openHouseFilter != (0x1 & flags >> 0)) {
                                continue;
                            }
                            // remove openhouse flag from flags variable
                            flags >>= 1;
                        }

                        // With the open house bit shifted out, or absent for this database, the
                        // lowest bit is now the foreclosure flag.
                        if (foreclosureFilter != -1 && foreclosureFilter != (0x1 & flags >> 0)) {
                            continue;
                        }

                        flags >>= 1;
                        // The mask keeps the status bits, whose width comes from the database;
                        // with 3 bits the mask is 7, so remaining flags 45 (binary 101101) give
                        // status 5.
                        annotationStatusId = (1 << propertyDatabase.getStatusBitCount()) - 1 & flags;
                        if (statusIds != null && !statusIds.contains(annotationStatusId)) {
                            continue;
                        }
                        // remove the status bits
                        flags = flags >> propertyDatabase.getStatusBitCount();

                        if (this.propertyDatabase.hasFeaturedFlag()) {
                            if (featuredFilter != -1 && featuredFilter != (0x1 & flags >> 0)) {
                                continue;
                            }

                            // The featured bit is shifted out only when the database carries it,
                            // so the range fields below always start at bit 0.
                            flags >>= 1;
                        }

                        annotationTypeId = 7 & flags >> 6;
                        if (propertyTypeIds != null && !propertyTypeIds.contains(annotationTypeId)) {
                            continue;
                        }

                        // skip on price/bedroom/sqft/etc.
                        rangeIndex = 7 & flags >> 13;
                        if (minPriceIndex != -1 && rangeIndex < minPriceIndex) {
                            continue;
                        }
                        if (maxPriceIndex != -1 && maxPriceIndex < rangeIndex) {
                            continue;
                        }
                        // Bedrooms and bathrooms are 2-bit buckets from 0 to 3 with only a minimum
                        // bound.
                        rangeIndex = 3 & flags >> 11;
                        if (minBedroomsIndex != -1 && rangeIndex < minBedroomsIndex) {
                            continue;
                        }
                        rangeIndex = 3 & flags >> 9;
                        if (minBathroomsIndex != -1 && rangeIndex < minBathroomsIndex) {
                            continue;
                        }

                        rangeIndex = 7 & flags >> 3;
                        if (minSqFtIndex != -1 && rangeIndex < minSqFtIndex) {
                            continue;
                        }
                        if (maxSqFtIndex != -1 && maxSqFtIndex < rangeIndex) {
                            continue;
                        }

                        rangeIndex = 7 & flags >> 0;
                        if (minYearIndex != -1 && rangeIndex < minYearIndex) {
                            continue;
                        }
                        if (maxYearIndex != -1 && maxYearIndex < rangeIndex) {
                            continue;
                        }
                        // The polygon test uses the position rebuilt from the tile and its
                        // offsets; filterAnnotations repeats it with the annotation's exact
                        // coordinate.
                        if (polygons != null && !polygons.isEmpty()) {
                            double poiLatitude = MapHost.toCoordinate(tileLatitude, blockLatitude);
                            double poiLongitude = MapHost.toCoordinate(tileLongitude, blockLongitude);
                            if (!CoordinateRegionPolygon.containsPoint(polygons, poiLatitude, poiLongitude)) {
                                continue;
                            }
                        }
                        // let subclasses exclude the record
                        if (!acceptTileIds(crit, annotationStatusId, annotationTypeId)) {
                            continue;
                        }
                    }

                    slowList.add(annotationId);
                    // The post-increment compares the count from before this record, so the 401st
                    // passing record triggers the limit and the whole scan returns null.
                    if (result++ >= enhancedMaxResults) {
                        this.limitReached = true;
                        return null;
                    }
                }
            }
        }

        // Copied into a list because doInBackground reads the ids by position.
        return new ArrayList<>(slowList);
    }

    private List<HomeAnnotation> fetchAnnotations(List<Integer> results) throws Exception {
        List<HomeAnnotation> anns = null;
        {
            // fetch returns its result directly, so the request runs synchronously on this
            // background thread while the database lock is held.
            BaseWebService<List<Integer>, JSONTokener, Void, List<HomeAnnotation>> service =
                    new AnnotationListService(propertyDatabase.getContext());
            service.setTaskCallback(this);
            anns = service.fetch(results);
            // A null response leaves nothing cached, and doInBackground then adds nothing for the
            // missing ids.
            if (anns != null) {
                for (HomeAnnotation ann : anns) {
                    // Caching lets getAnnotation return these records in later searches, so they
                    // skip the network.
                    propertyDatabase.cacheAnnotation(ann);
                }
            }
        }

        return anns;
    }

    private List<HomeAnnotation> filterAnnotations(FilterCriteria crit, List<HomeAnnotation> anns) {
        List<HomeAnnotation> filtered = new ArrayList<>(anns.size());

        AppConfig.getInstance();
        FavoritesManager favs = FavoritesManager.getInstance();
        HomeAnnotation data;
        int n = 0;
        List<CoordinateRegionPolygon> polygons = crit.getMapPolygonRegions();

        for (int i = 0; i < anns.size() && !isCancelled(); i++) {
            data = anns.get(i);
            // The favorite flag is refreshed on every annotation visited, including ones filtered
            // out below, and the objects are the ones cached on the host.
            data.setFavorite(DeviceInfo.isFavoritesEnabled() && favs.isFavorite(data.getMlsNumber()));

            // subclasses may include an annotation without any filtering
            if (shouldSkipAnnotation(crit, data)) {
                filtered.add(data);
                if (++n >= this.maxResults) {
                    this.limitReached = true;
                    break;
                }
                continue;
            }
            // favorites only / hidden listings only
            if ((crit.isFavoritesOnly() && !data.isFavorite())
                    || (crit.isHiddenListingsOnly() && !data.isHiddenListing())) {
                continue;
            }

            // check the exact coordinates against the search bounds
            if (minLatitude > data.getCoordinate().getLatitude() || maxLatitude < data.getCoordinate().getLatitude()) {
                continue;
            }
            if (minLongitude > data.getCoordinate().getLongitude() || maxLongitude < data.getCoordinate().getLongitude()) {
                continue;
            }
            if (polygons != null && !polygons.isEmpty()
                    && !CoordinateRegionPolygon.containsPoint(polygons, data.getCoordinate().getLatitude(),
                    data.getCoordinate().getLongitude())) {
                continue;
            }

            // exact values for price, size, year built, bedrooms, etc.
            if (minPrice != Integer.MIN_VALUE && minPrice > data.getPrice()) {
                continue;
            }
            if (maxPrice != Integer.MAX_VALUE && maxPrice < data.getPrice()) {
                continue;
            }
            if (minSqFt != Integer.MIN_VALUE && minSqFt > data.getSquareFootage()) {
                continue;
            }
            if (maxSqFt != Integer.MAX_VALUE && maxSqFt < data.getSquareFootage()) {
                continue;
            }
            if (minYearBuilt != Integer.MIN_VALUE && minYearBuilt > data.getYearBuilt()) {
                continue;
            }
            if (maxYearBuilt != Integer.MAX_VALUE && maxYearBuilt < data.getYearBuilt()) {
                continue;
            }
            if (minBedrooms != Integer.MIN_VALUE && minBedrooms > data.getBedrooms()) {
                continue;
            }
            // Bathrooms are truncated, so 2.5 is compared as 2 and a minimum of 3 rejects it.
            if (minBathrooms != Integer.MIN_VALUE && minBathrooms > (int) data.getBathrooms()) {
                continue;
            }
            if (minAcres != Integer.MIN_VALUE && minAcres > data.getAcres()) {
                continue;
            }
            if (maxAcres != Integer.MAX_VALUE && maxAcres < data.getAcres()) {
                continue;
            }
            // With a floor set, an annotation without a listing date is dropped, and one listed
            // exactly at the floor is dropped too.
            if (minListingDate >= 0 && (data.getListingDate() == null || data.getListingDate().getTime() <= minListingDate)) {
                continue;
            }
            // The open house check runs only when applyCriteria enabled it for a database carrying
            // the open house flag.
            if (openHouseFilter == 1 && !matchesOpenHouse(openHouseType, openHouseFrom, openHouseTo, data)) {
                continue;
            }
            if (!includeContingent && data.isContingency()) {
                continue;
            }

            // more advanced filtering for values not found in the property database
            if (this.mlsIds != null) {
                if (!containsInt(mlsIds, data.getMlsId())) {
                    continue;
                }
            }
            if (!matchesBooleanFields(extraBooleanFields, crit, data)) {
                continue;
            }
            if (!matchesDateFields(extraDateFields, crit, data)) {
                continue;
            }
            if (!matchesRangeFields(extraRangeFields, crit, data)) {
                continue;
            }
            if (!matchesExtraOptions(extraOptionFields, data)) {
                continue;
            }

            // let subclasses exclude the annotation
            if (!acceptAnnotation(crit, data)) {
                continue;
            }

            filtered.add(data);
            // On reaching maxResults the loop stops and returns the list so far; doInBackground
            // then skips the listener's processing and onPostExecute reports the limit instead.
            if (++n >= this.maxResults) {
                this.limitReached = true;
                break;
            }
        }

        return filtered;
    }

    /**
     * Linear scan; the id list is usually short.
     */
    protected boolean containsInt(int[] mlsIds, int mlsId) {
        for (int id : mlsIds) {
            if (id == mlsId) {
                return true;
            }
        }
        return false;
    }

    protected boolean matchesBooleanFields(Set<String> fieldNames, FilterCriteria criteria,
                                           HomeAnnotation data) {
        // The outcome is set by the last field visited: a differing value stops the loop with
        // false, a field the annotation lacks leaves false and moves on, and a matching value sets
        // true. The name all_with_search gives true in the first two cases, and an empty set gives
        // true.
        boolean matches = true;
        for (String shortName : fieldNames) {
            matches = shortName.equals("all_with_search");
            if (!data.hasExtraCheckbox(shortName))
                continue;
            if (criteria.getBooleanValue(shortName) != data.isExtraChecked(shortName)) {
                break;
            }
            matches = true;
        }
        return matches;
    }

    protected boolean matchesDateFields(Set<String> fieldNames, FilterCriteria criteria,
                                        HomeAnnotation data) {
        boolean matches = true;
        Date afterDate;
        Date extraDate;
        for (String shortName : fieldNames) {
            // Each field needs a date on the annotation, a criteria date with a positive time, and
            // an annotation date strictly after it; the first field that fails stops the loop with
            // false, and an empty set gives true.
            matches = data.hasExtraDate(shortName)
                    && (afterDate = criteria.getDateValue(shortName)) != null
                    && afterDate.getTime() > 0L
                    && (extraDate = data.getExtraDate(shortName)) != null
                    && extraDate.after(afterDate);
            if (!matches) {
                break;
            }
        }
        return matches;
    }

    protected boolean matchesRangeFields(Set<String> fieldNames, FilterCriteria criteria,
                                         HomeAnnotation data) {
        boolean matches = true;
        RangeValue range;
        for (String shortName : fieldNames) {
            // Each field needs a range value on the annotation. A field with no range in the
            // criteria passes, and otherwise the range must contain the annotation's value.
            if (!data.hasExtraRange(shortName)
                    || ((range = criteria.getRangeValue(shortName)) != null && !range.contains(data.getExtraRange(shortName)))) {
                matches = false;
                break;
            }
        }
        return matches;
    }

    protected boolean matchesOpenHouse(HomeOptions.OpenHouseType searchOpenHouseType,
                                       long searchOpenHouseFrom, long searchOpenHouseTo, HomeAnnotation data) {
        long houseOpenTime;

        // match on public or broker or both
        if (searchOpenHouseType == HomeOptions.OpenHouseType.PUBLIC || searchOpenHouseType == HomeOptions.OpenHouseType.BOTH) {
            ArrayList<String> openHouses = data.getOpenHouseDates();
            if (openHouses != null) {
                for (String house : openHouses) {
                    try {
                        // Unparseable entries are skipped. A parsed day is local midnight, so a
                        // window ending exactly at that midnight excludes it because the upper
                        // bound is exclusive.
                        houseOpenTime = dateFormat.parse(house).getTime();
                        if ((searchOpenHouseFrom == -1 || searchOpenHouseFrom <= houseOpenTime)
                                && (searchOpenHouseTo == -1 || houseOpenTime < searchOpenHouseTo)) {
                            return true;
                        }
                    } catch (ParseException e) {
                        continue;
                    }
                }
            }
        }

        if (searchOpenHouseType == HomeOptions.OpenHouseType.BROKER || searchOpenHouseType == HomeOptions.OpenHouseType.BOTH) {
            ArrayList<String> brokerOpenHouses = data.getBrokerOpenHouseDates();
            if (brokerOpenHouses != null) {
                for (String house : brokerOpenHouses) {
                    try {
                        houseOpenTime = dateFormat.parse(house).getTime();
                        if ((searchOpenHouseFrom == -1 || searchOpenHouseFrom <= houseOpenTime)
                                && (searchOpenHouseTo == -1 || houseOpenTime < searchOpenHouseTo)) {
                            return true;
                        }
                    } catch (ParseException e) {
                        continue;
                    }
                }
            }
        }
        // Reached when no listed date falls in the window or the annotation has no dates of the
        // requested type.
        return false;
    }

    protected boolean matchesExtraOptions(Map<String, Map<String, List<String>>> fieldNames,
                                          HomeAnnotation data) {
        if (fieldNames != null) {
            // every clause of every field must match; a clause key prefixed with '&' needs all
            // of its values, one prefixed with '|' needs any of them
            Map<String, List<String>> crit;
            List<String> vals;
            boolean all;
            for (String key : fieldNames.keySet()) {
                crit = fieldNames.get(key);
                vals = data.getExtraOptionList(key);
                // A requested option field that the annotation has no values for fails the whole
                // match.
                if (vals == null || vals.isEmpty()) {
                    return false;
                }

                crit.keySet().size();
                for (String criterion : crit.keySet()) {
                    // Keys built by buildExtraOptionMap always start with '&' or '|'; any key not
                    // starting with '&' is treated as an any-of clause.
                    all = criterion.charAt(0) == '&';
                    if (!matchesAnyOption(crit.get(criterion), vals, all)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    protected boolean matchesAnyOption(List<String> criteria, List<String> objValues,
                                       boolean matchAll) {
        // An empty criteria list returns false. For criteria [a, b] and values [a], all-of mode
        // stops at b with false, while any-of mode stops at a with true.
        boolean matches = false;
        for (String criterion : criteria) {
            matches = objValues.contains(criterion);
            if (matchAll) {
                /* In AND criteria, if no matches, no need to continue */
                if (!matches) {
                    break;
                }
            } else /* in OR criteria, if matches, no need to continue */ if (matches) {
                break;
            }
        }
        return matches;
    }

    /**
     * Reads the search bounds and the filter values from the criteria.
     *
     * @param crit criteria to search with
     */
    protected void applyCriteria(FilterCriteria crit) {
        double minLat;
        double minLong;
        double maxLat;
        double maxLong;
        RangeValue rangeValue;

        // The region's box is the starting bounds before any polygon narrowing.
        searchRegion = crit.getLocationSearchRegion();
        minLatitude = searchRegion.getMinLatitude();
        minLongitude = searchRegion.getMinLongitude();
        maxLatitude = searchRegion.getMaxLatitude();
        maxLongitude = searchRegion.getMaxLongitude();

        List<CoordinateRegionPolygon> polygons = crit.getMapPolygonRegions();
        if (polygons != null && !polygons.isEmpty()) {
            // The first polygon seeds every bound through the first flag, so the zero starting
            // values never take part in a comparison.
            minLat = maxLat = minLong = maxLong = 0;
            boolean first = true;
            for (CoordinateRegionPolygon poly : polygons) {
                if (first || poly.getMinLatitude() < minLat) {
                    minLat = poly.getMinLatitude();
                }
                if (first || poly.getMaxLatitude() > maxLat) {
                    maxLat = poly.getMaxLatitude();
                }
                if (first || poly.getMinLongitude() < minLong) {
                    minLong = poly.getMinLongitude();
                }
                if (first || poly.getMaxLongitude() > maxLong) {
                    maxLong = poly.getMaxLongitude();
                }
                first = false;
            }

            // The search box becomes the intersection of the region and the polygons' bounding
            // box; for example, region latitudes 40 to 42 with polygons at 41 to 43 give 41 to 42.
            minLatitude = Math.max(minLatitude, minLat);
            maxLatitude = Math.min(maxLatitude, maxLat);
            minLongitude = Math.max(minLongitude, minLong);
            maxLongitude = Math.min(maxLongitude, maxLong);

            // Replacing the region makes getTileIds return only tiles covering the narrowed box.
            searchRegion = new CoordinateRegionMinMax(minLatitude, minLongitude, maxLatitude, maxLongitude);
        }

        statusIds = getPropertyStatusIds(crit);
        propertyTypeIds = getPropertyTypeIds(crit);
        foreclosureFilter = getForeclosureFilter(crit);

        // featuredFilter is only ever set to 1 here, so turning the featured option off leaves the
        // default -1.
        if (crit.isFeaturedOnly()) {
            featuredFilter = 1;
        }
        includeContingent = crit.getBooleanValue(PropertyField.CONTINGENCY);

        // Rent is used as the price range when no price range is set.
        rangeValue = crit.getRangeValue(PropertyField.PRICE);
        if (rangeValue == null) {
            rangeValue = crit.getRangeValue(PropertyField.RENT);
        }
        if (rangeValue != null) {
            minPrice = rangeValue.getMinInt();
            if (minPrice != Integer.MIN_VALUE) {
                // The bucket index drives the tile scan, and the exact minimum is kept for
                // filterAnnotations.
                minPriceIndex = MapHost.priceBuckets.getIndex(minPrice);
            }
            maxPrice = rangeValue.getMaxInt();
            if (maxPrice != Integer.MAX_VALUE) {
                maxPriceIndex = MapHost.priceBuckets.getIndex(maxPrice);
            }
        }

        rangeValue = crit.getRangeValue(PropertyField.SQR_FOOTAGE);
        if (rangeValue != null) {
            minSqFt = rangeValue.getMinInt();
            if (minSqFt != Integer.MIN_VALUE) {
                minSqFtIndex = MapHost.squareFootageBuckets.getIndex(minSqFt);
            }
            maxSqFt = rangeValue.getMaxInt();
            if (maxSqFt != Integer.MAX_VALUE) {
                maxSqFtIndex = MapHost.squareFootageBuckets.getIndex(maxSqFt);
            }
        }

        rangeValue = crit.getRangeValue(PropertyField.YEAR_BUILT);
        if (rangeValue != null) {
            minYearBuilt = rangeValue.getMinInt();
            if (minYearBuilt != Integer.MIN_VALUE) {
                minYearIndex = MapHost.yearBuiltBuckets.getIndex(minYearBuilt);
            }
            maxYearBuilt = rangeValue.getMaxInt();
            if (maxYearBuilt != Integer.MAX_VALUE) {
                maxYearIndex = MapHost.yearBuiltBuckets.getIndex(maxYearBuilt);
            }
        }

        rangeValue = crit.getRangeValue(PropertyField.BEDROOMS);
        if (rangeValue != null) {
            minBedrooms = rangeValue.getMinInt();
            if (minBedrooms != Integer.MIN_VALUE) {
                minBedroomsIndex = MapHost.bedroomBuckets.getIndex(minBedrooms);
            }
        }

        rangeValue = crit.getRangeValue(PropertyField.BATHROOMS);
        if (rangeValue != null) {
            minBathrooms = rangeValue.getMinInt();
            if (minBathrooms != Integer.MIN_VALUE) {
                minBathroomsIndex = MapHost.bathroomBuckets.getIndex(minBathrooms);
            }
        }

        rangeValue = crit.getRangeValue(PropertyField.ACRES);
        // Lot size serves as the acre range when no acre range is set.
        if (rangeValue == null) {
            rangeValue = crit.getRangeValue(PropertyField.LOT_SIZE);
        }
        if (rangeValue != null) {
            minAcres = rangeValue.getMinDouble();
            maxAcres = rangeValue.getMaxDouble();
        }

        // Databases without the open house flag get no open house filtering at all, neither in the
        // tile scan nor in filterAnnotations.
        if (this.propertyDatabase.hasOpenHouseFlag() && crit.isOpenHousesOnly()) {
            openHouseFilter = 1;
            openHouseType = crit.getOpenHouseType();
        }

        // listing date cannot converted to an index value, instead store a floor value
        OptionItem item = crit.getFirstOptionValue(PropertyField.LISTING_DATE);
        if (item != null) {
            // The option's numeric value is a number of days back from now; 7 gives the current
            // time minus 604,800,000 milliseconds.
            minListingDate = System.currentTimeMillis() - (item.getNumericValue() * 24L * 60 * 60 * 1000);
        } else {
            // Used when no relative option is chosen, taking an absolute date from the criteria.
            minListingDate = crit.getDateMilliseconds(PropertyField.LISTING_DATE);
        }

        List<OptionItem> mlsid = crit.getOptionValues(PropertyField.MLS_ID);
        if (mlsid != null && !mlsid.isEmpty()) {
            this.mlsIds = new int[mlsid.size()];
            for (int i = 0; i < mlsid.size(); i++) {
                try {
                    // An id that is not a number is stored as -1, so it matches no real record.
                    this.mlsIds[i] = Integer.parseInt(mlsid.get(i).getValue());
                } catch (NumberFormatException e) {
                    this.mlsIds[i] = -1;
                }
            }
        }

        extraBooleanFields = crit.getExtraBooleanFieldNames();
        extraDateFields = crit.getExtraDateFieldNames();
        extraRangeFields = crit.getExtraRangeFieldNames();
        // The extra field sets come straight from the criteria, and the option values are
        // regrouped into clause maps.
        extraOptionFields = buildExtraOptionMap(crit);
    }

    protected int getForeclosureFilter(FilterCriteria crit) {
        // An explicit foreclosure boolean wins: true gives 1, while false leaves -1, meaning no
        // filtering rather than excluding foreclosures.
        int pForeclosureFilter = -1;
        OptionList propertyStatuses;
        List<OptionItem> selectedValues;
        if (crit.hasBooleanValue(PropertyField.FORECLOSED)) {
            if (crit.getBooleanValue(PropertyField.FORECLOSED))
                pForeclosureFilter = 1;
        } else {
            AppConfig cfg = AppConfig.getInstance();
            // Without that boolean, selecting any status whose configured name maps to FORECLOSURE
            // turns the filter on.
            propertyStatuses = cfg.getOptionList("mraFilterPropertyStatusList");
            selectedValues = crit.getOptionValues(PropertyField.PROPERTY_STATUS);
            if (propertyStatuses != null && selectedValues != null) {
                for (int i = 0; i < selectedValues.size(); i++) {
                    // determine which status was selected
                    OptionItem statusItem = selectedValues.get(i);
                    OptionItem definition = propertyStatuses.findByValue(statusItem.getValue());
                    if (HomeOptions.PropertyStatus.fromString(definition.getName()) == HomeOptions.PropertyStatus.FORECLOSURE) {
                        pForeclosureFilter = 1;
                        break;
                    }
                }
            }
        }
        return pForeclosureFilter;
    }

    protected ArrayList<Integer> getPropertyTypeIds(FilterCriteria crit) {
        AppConfig cfg = AppConfig.getInstance();
        // Selected values are mapped to their positions in the configured type list; values that
        // are not in the list, or have a negative index, are dropped.
        OptionList propertyTypes = cfg.getOptionList("mraPropertyTypeList");
        List<OptionItem> selectedValues = crit.getOptionValues(PropertyField.PROPERTY_TYPE);
        ArrayList<Integer> pPropertyTypeIds = null;
        if (propertyTypes != null && selectedValues != null && selectedValues.size() > 0) {
            pPropertyTypeIds = new ArrayList<Integer>(selectedValues.size());
            for (OptionItem item : selectedValues) {
                OptionItem definition = propertyTypes.findByValue(item.getValue());
                if (definition != null) {
                    int i = definition.getIndex();
                    if (i >= 0) {
                        pPropertyTypeIds.add(i);
                    }
                }
            }

            // no known type selected, don't filter by type
            if (pPropertyTypeIds.size() == 0) {
                pPropertyTypeIds = null;
            }
        }

        return pPropertyTypeIds;
    }

    protected ArrayList<Integer> getPropertyStatusIds(FilterCriteria crit) {
        AppConfig cfg = AppConfig.getInstance();
        OptionList propertyStatuses = cfg.getOptionList("mraFilterPropertyStatusList");
        // With no configured status list, or no statuses selected, the method returns null and
        // statuses are not filtered.
        if (propertyStatuses == null) {
            return null;
        }
        List<OptionItem> selectedValues = crit.getOptionValues(PropertyField.PROPERTY_STATUS);
        ArrayList<Integer> pPropertyStatusIds = null;
        int count = selectedValues != null ? selectedValues.size() : 0;
        // fill in the ids of the selected property statuses
        if (count > 0) {
            pPropertyStatusIds = new ArrayList<Integer>(count);
            if (selectedValues != null) {
                for (OptionItem item : selectedValues) {
                    // The configured position becomes the status id compared with the status bits
                    // of each record's flags.
                    int i = propertyStatuses.findByValue(item.getValue()).getIndex();
                    if (i >= 0) {
                        pPropertyStatusIds.add(i);
                    }
                }
            }

            // no known status selected, don't filter by status
            if (pPropertyStatusIds.size() == 0) {
                pPropertyStatusIds = null;
            }
        }

        return pPropertyStatusIds;
    }

    protected Map<String, Map<String, List<String>>> buildExtraOptionMap(
            FilterCriteria crit) {
        Set<String> fieldOptions = crit.getExtraOptionFieldNames();
        Map<String, Map<String, List<String>>> extraOptionFields;
        String key;
        List<String> res;
        // Returns null when the criteria name no option fields; fields with no selected values get
        // no entry.
        if (!fieldOptions.isEmpty()) {
            extraOptionFields = new HashMap<String, Map<String, List<String>>>();
            for (String shortName : fieldOptions) {
                // get a list of values
                ArrayList<OptionItem> limits = crit.getOptionValues(shortName);
                if (limits.isEmpty()) {
                    continue;
                }

                Map<String, List<String>> clauseMap = new HashMap<String, List<String>>();
                extraOptionFields.put(shortName, clauseMap);

                for (OptionItem limit : limits) {
                    // values are grouped into clauses; the key prefix '&' marks a clause that needs all
                    // of its values, '|' one that needs any of them
                    if (limit.getMatchType() == OptionItem.MatchType.ALL) {
                        key = "&" + limit.getGroup();
                    } else {
                        key = "|" + limit.getGroup();
                    }

                    // Values of the same match type and group share one list, so each clause is
                    // tested once by matchesAnyOption.
                    res = clauseMap.get(key);
                    if (res == null) {
                        res = new ArrayList<String>();
                        clauseMap.put(key, res);
                    }
                    res.add(limit.getValue());
                }
            }
        } else {
            extraOptionFields = null;
        }
        return extraOptionFields;
    }
}
