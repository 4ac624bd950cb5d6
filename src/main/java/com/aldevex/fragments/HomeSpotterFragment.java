/*
 * Shows nearby property listings as markers over a live camera view, placed by compass direction.
 * Resuming registers the event bus and sensors, reads the device location and calls performSearch,
 * which builds a search region around currentLocation and starts a MapSearchController query.
 * onSearchCompleted either widens the radius and searches again, or hands the results to
 * AnnotationSortTask; that task sorts them by distance, and buildAnnotations keeps the 25 nearest,
 * merges those in nearly the same direction, and passes them to the overlay. Sensor callbacks turn
 * accelerometer and magnetometer readings into smoothedOrientation, which SensorRenderThread
 * pushes to the overlay every frame. A status label opens an option dialog that rebuilds
 * filterCriteria, and event bus handlers open chat, listing and account screens.
 */
package com.aldevex.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.config.AppConfig;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.analytics.AnalyticsEvent;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.events.ChatMessageEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.homespotter.AnnotationPlacement;
import com.aldevex.homespotter.HomeSpotterOverlayView;
import com.aldevex.homespotter.HomeSpotterPreview;
import com.aldevex.search.CoordinateRegionCenterSpan;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.MapSearchController;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.SearchCriteriaBuilder;
import com.aldevex.search.SearchListener;
import com.aldevex.agent.AccountUtils;
import com.aldevex.util.ListingSwitcher;
import com.aldevex.util.LocationHelper;
import com.aldevex.util.PermissionUtil;
import com.aldevex.views.NavigationMenuView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class HomeSpotterFragment extends BaseDialogFragment implements SensorEventListener,
	SearchListener, HomeSpotterPreview.PreviewListener {
	
	/**
	 * Also returned as the screen title by getScreenTitle.
	 */
	public static final String TAG = HomeSpotterFragment.class.getSimpleName();
	
	/**
	 * Request code used when the preview reports that camera permission was denied.
	 */
	protected static final int REQUEST_PERMISSIONS_CAMERA = 4;
	
	/**
	 * clusterAnnotations merges two placements when their getBearing() values differ by less than
	 * this, compared directly with no unit conversion.
	 */
	protected static final double MAP_ANNOTATION_MAX_DISTANCE = 0.2;
	
	/**
	 * Search radius in meters; performSearch divides it by meters per degree. onSearchCompleted
	 * can grow it by 1.5 times up to 1600, so 1200 becomes 1800, which is capped to 1600.
	 */
	private static final int DEFAULT_SEARCH_RADIUS = 1200;
	
	/**
	 * Implemented by the host activity to be told when the fragment should be dismissed.
	 */
	public interface HomeSpotterFragmentListener {
		/**
		 * Called after a camera error, or when the user picks Close in the search failure dialog.
		 */
		void onDismissRequested();
	}

	
	/**
	 * The origin is copied from currentLocation when the comparator is built, so a location update
	 * during the background sort cannot change the order partway through.
	 */
	class HomeAnnotationDistanceComparator implements Comparator<HomeAnnotation> {
		private final Location origin = currentLocation;
		
		@Override
        public int compare(HomeAnnotation lhs, HomeAnnotation rhs) {
			double distL = lhs.getCoordinate().distanceTo(origin);
			double distR = rhs.getCoordinate().distanceTo(origin);
			// Ascending by distance to the location taken when the comparator was made, so the
			// nearest annotation comes first; currentLocation must be set before sorting.
			if (distL == distR) return 0;
			else if (distL > distR) return 1;
			else return -1;
        }

		/**
		 * Always false, so no two comparator instances are ever equal.
		 */
		@Override
        public boolean equals(Object object) {
	        return false;
        }
	}
	
	
	/**
	 * Sorts placements farthest first and reads currentLocation on every comparison.
	 * buildAnnotations runs it before clustering, so the farther placement of a close pair comes
	 * first in the loop and becomes the cluster head.
	 */
	class AnnotationDistanceDescComparator implements Comparator<AnnotationPlacement> {

        @Override
        public int compare(AnnotationPlacement lhs, AnnotationPlacement rhs) {
			double distL = lhs.getCoordinate().distanceTo(currentLocation);
			double distR = rhs.getCoordinate().distanceTo(currentLocation);
			if (distL == distR) return 0;
			else if (distL > distR) return -1;
			else return 1;
        }

		@Override
        public boolean equals(Object object) {
	        return false;
        }
	}

	
	/**
	 * Repaints the overlay on its own thread by pushing the latest smoothedOrientation and
	 * deviceRotation about every 16 ms, which is about 60 times a second, until stopThread clears
	 * the flag.
	 */
	class SensorRenderThread extends Thread {
		private boolean running = false;
		
		public SensorRenderThread() {}
		
		public void startThread() {
			running = true;
			super.start();
		}
		
		public void stopThread() {
			running = false;
			// The interrupt wakes the thread from sleep, so the loop sees running is false at once
			// instead of after the next sleep ends.
			interrupt();
			// A Java Thread can be started only once, so clearing the fragment's reference makes
			// onResume build a new thread.
			renderThread = null;
		}
		
		@Override
		public void run() {
			while (running) {
				try {
					overlayView.setOrientation(smoothedOrientation, deviceRotation);
					Thread.sleep(16);
				} catch (InterruptedException ie) { }
			}
		}
	}

	
	/**
	 * Sorts the search results nearest first off the UI thread, in place on the given list. Then,
	 * on the UI thread, it warns when nothing was found and shows the placements.
	 */
	class AnnotationSortTask extends AsyncTask<Void, Void, Void> {
		private List<HomeAnnotation> annotations;
		
		public AnnotationSortTask(List<HomeAnnotation> annotations) {
			this.annotations = annotations;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// sort the list by distance to current location
			Collections.sort(annotations, new HomeAnnotationDistanceComparator());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// An empty list still goes through buildAnnotations, so the overlay gets an empty
			// placement list instead of keeping old markers.
			if (this.annotations.isEmpty()) {
				if (getActivity() != null)
					Toast.makeText(getActivity(), "No properties within 1 mile", Toast.LENGTH_LONG).show();
			}
			// place the nearest annotations (clustered where they overlap) in the camera scene
			showAnnotations(buildAnnotations(annotations));
		}
	}
	
	
	/**
	 * Capacity of both sample ring buffers. It is also the divisor in smoothAngles, giving a step
	 * of 10 / 40 = 0.25.
	 */
	private static final int ROLL_SAMPLES = 40;
	private List<Float> pitchHistory = new ArrayList<Float>();	// recent pitch samples
	private List<float[]> matrixHistory = new ArrayList<float[]>();	// recent rotation matrix samples, used for the azimuth
	/**
	 * Next slot to write in pitchHistory, kept in 0..ROLL_SAMPLES-1; matrixIndex does the same for
	 * matrixHistory.
	 */
	private int pitchIndex;
	private int matrixIndex;
	
	// rotation of the device in degrees: 0=landscape, 90=portrait
	protected int deviceRotation = 0;
	
	/**
	 * Loaded once in onCreate. It is the source for every status lookup, the dialog's choices and
	 * the defaults.
	 */
	private OptionList propertyStatusOptions;
	
	/**
	 * Null until performSearch builds a default or setFilterCriteria supplies one.
	 * applyStatusOptions replaces it with an edited copy rather than changing it.
	 */
	private FilterCriteria filterCriteria;
	
	/**
	 * Stays null if the host activity does not implement the interface, so every call on it is
	 * null-checked.
	 */
	protected HomeSpotterFragmentListener listener;
	
	private HomeSpotterPreview previewView;
	protected HomeSpotterOverlayView overlayView;
	private NavigationMenuView navigationMenuView;
	private View loadingView;
	private TextView statusText;
	
	private SensorManager sensorManager;
	protected SensorRenderThread renderThread;
	/**
	 * getRotationMatrix fills this with the inclination matrix; the rotation itself goes into
	 * deviceRotationMatrix.
	 */
	private float[] rotationMatrix = new float[9];
	/**
	 * Angles in degrees. onSensorChanged writes them and the render thread reads them every frame;
	 * smoothAngles updates this same array in place.
	 */
	protected float[] smoothedOrientation = new float[3];
	/**
	 * Set by the first magnetometer event. Until then no rotation is computed, because
	 * magnetometerValues still holds its initial zeros.
	 */
	private boolean hasMagneticReading;
	/**
	 * Starts false, so the interference toast appears only after a reading in range is followed by
	 * one out of range.
	 */
	private boolean compassAccurate;
	private float[] accelerometerValues = new float[3];
	private float[] orientationAngles = new float[3];
	private float[] deviceRotationMatrix = new float[9];
	private float[] remappedMatrix = new float[9];
	private float[] magnetometerValues = new float[3];
	
	/**
	 * Null until the first fix; performSearch builds no region while it is null. It is replaced
	 * only when a new fix is more than 15 m away.
	 */
	protected Location currentLocation;
	private MapSearchController searchManager;
	protected int searchRadius;
	private int minRadius;
	/**
	 * Both start at 0. Since radii are positive, minRadius never changes, and maxRadius records
	 * the largest radius searched. onSearchCompleted widens only while searchRadius has reached
	 * maxRadius.
	 */
	private int maxRadius;
	
	
    @Override
    public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // A failed cast is only logged, so the fragment keeps working without a dismiss listener.
	    try {
	    	this.listener = (HomeSpotterFragmentListener)activity;
	    } catch (ClassCastException e) {
	    	Timber.e(e, "HomeSpotterFragmentListener must be implemented by the parent activity");
	    }
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    this.searchRadius = DEFAULT_SEARCH_RADIUS;
	    this.searchManager = MapSearchController.create(BaseApplication.getMapHost());
	    // Clustering at the controller is separate from the bearing-based merging done later in
	    // clusterAnnotations.
	    this.searchManager.setClusterEnabled(true);
	    this.sensorManager = (SensorManager)BaseApplication.getService(Context.SENSOR_SERVICE);
		
		this.propertyStatusOptions = AppConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
		
		// Only tablets take their rotation from the configuration here. Phones keep 0 unless
		// setDeviceOrientation is called.
		if (BaseApplication.isTablet() && getActivity() != null) {
			int orientation = getResources().getConfiguration().orientation;
			switch (orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				this.deviceRotation = 0;
				break;
			case Configuration.ORIENTATION_PORTRAIT: {
				this.deviceRotation = 90;
				break;
			}
			}
		}
    }

    @Override
    public void onDestroy() {
	    super.onDestroy();
	    // Releases the camera held by the preview; previewView must already have been set in
	    // createContentView.
	    stopPreview();
    }


    @Override
    public void onPause() {
	    super.onPause();
	    // renderThread was created and started in onResume, so it is not null here. Teardown runs
	    // in the reverse order of onResume's setup.
	    renderThread.stopThread();
	    unregisterSensors();
	    EventBusManager.unregister(this);
    }


    @Override
    public void onResume() {
	    super.onResume();
	    EventBusManager.register(this);
	    // registerSensors also sets this fragment as the search listener, so it must run before
	    // the onEvent call below starts a search.
	    registerSensors();
	    try {
	    	Location loc = new LocationHelper(getActivity()).getLocation();
	    	if (loc != null)
	    		onEvent(new LocationHelper.LocationEvent(loc));
	    } catch (PermissionDeniedException e) {
	    	// When permission is missing, it is requested with no rationale and request code 0,
	    	// and no search starts from here.
	    	PermissionUtil.requestPermission(getActivity(), null, 0, e.getNeededPermissions());
	    }
	    
	    // onPause's stopThread cleared the reference, so every resume after a pause builds a new
	    // thread.
	    if (renderThread == null) {
	    	renderThread = new SensorRenderThread();
	    }
	    renderThread.startThread();
	    
	    // if the filter criteria contains VOW restricted fields, check to see if the agreement has been accepted
	    if (this.filterCriteria != null && this.filterCriteria.requiresVowAgreement() && !AccountUtils.hasVowAgreement()) {
	    	// clear the restricted fields
	    	this.filterCriteria.clearVowRestrictedFields();
	    	// Passing null makes the label read the cleared criteria again, or fall back to the
	    	// configured defaults.
	    	updateStatusText(null);
	    }
    }


	@Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(ResourceIds.fragment_home_spotter, container, false);
    	if (view != null) {
    		this.previewView = (HomeSpotterPreview)view.findViewById(IdRes.home_spotter_preview);
    		// Routes viewing angle, camera error and permission callbacks from the preview to this
    		// fragment.
    		this.previewView.setHomeSpotterPreviewListener(this);
    		
    		this.overlayView = (HomeSpotterOverlayView)view.findViewById(IdRes.home_spotter_overlay);
            this.navigationMenuView = (NavigationMenuView)view.findViewById(IdRes.navigation_menu);
            if (this.navigationMenuView != null) {
            	this.navigationMenuView.setSelectedButton(NavigationMenuView.MenuButton.HomeSpotter);
            }
            this.loadingView = view.findViewById(IdRes.loading_view);
            
            this.statusText = (TextView)view.findViewById(IdRes.status_text);
            if (this.statusText != null) {
            	// Sets the first label from filterCriteria if present, otherwise from the
            	// configured defaults.
            	updateStatusText(null);
            	this.statusText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	onStatusFieldClicked();
                    }
                });
            }
    	}
        
        return view;
    }
    
    
    /**
     * If the config has no property status field, showOptionDialog gets null and no dialog opens.
     */
    protected void onStatusFieldClicked() {
    	showOptionDialog(findPropertyStatusField());
    }
    
    
    /**
     * Reads the "fieldName" and "multipleSelections" keys of a search field config bundle.
     * Preselects the current criteria's values, or every configured status option if the criteria
     * has none, and sends the user's choice to applyStatusOptions.
     */
    protected void showOptionDialog(Bundle fieldInfo) {
    	if (fieldInfo == null) return;
    	
        String fieldName = fieldInfo.getString("fieldName");
        
        // Setup Option Dialog
        OptionSelectDialogFragment dialog = new OptionSelectDialogFragment();
        dialog.setDialogTitle(getStringOrNull(ResourceIds2.status_dialog_title));
        dialog.setTitle(fieldName);
        dialog.setMultiSelect(fieldInfo.getBoolean("multipleSelections"));
        dialog.setOptionList(this.propertyStatusOptions);
        
        // Get the pre-selected choices
        List<OptionItem> selectedOptions = null;
        if (this.filterCriteria != null) {
	        selectedOptions = this.filterCriteria.getOptionValues(fieldName);
        }
        
        if (selectedOptions == null) {
        	// With no criteria values, every configured status option starts out selected.
        	selectedOptions = this.propertyStatusOptions.items;
        }
        
        if (selectedOptions != null && !selectedOptions.isEmpty()) {
        	dialog.setSelectedItems(selectedOptions);
        }
        
        dialog.setListener(new OptionSelectDialogFragment.OnSelectionListener() {
	        @Override
	        public void onSelection(OptionSelectDialogFragment dialog, List<OptionItem> selectedItems) {
	        	applyStatusOptions(selectedItems);
	        }
        });
        
        FragmentNavigator.show(getFragmentManager(), dialog);
    }
    
    
    /**
     * Does nothing until filterCriteria exists. An empty selection falls back to the configured
     * defaults. The change is made on a copy, so if the VOW agreement check fails and its dialog
     * opens, the current criteria, label and markers stay as they were.
     */
    protected void applyStatusOptions(List<OptionItem> statusOptions) {
    	if (this.filterCriteria == null) return;
    	
    	if (statusOptions == null || statusOptions.size() == 0) {
    		statusOptions = getDefaultStatusOptions(null);
    	}
    	
    	FilterCriteria newCriteria = this.filterCriteria.createCopy();
    	newCriteria.setOptionValues(PropertyField.PROPERTY_STATUS, new ArrayList<OptionItem>(statusOptions));
    	if (ensureVowAgreement(newCriteria)) {
    		this.filterCriteria = newCriteria;
    		updateStatusText(statusOptions);
    		performSearch(this.searchRadius);
    		// Old markers are cleared at once; the new ones arrive through onSearchCompleted.
    		this.overlayView.setAnnotations(null);
    	}
    }
    
    
    /**
     * Scans "mraSearchFieldList" for the entry whose fieldName matches the property status field.
     * Returns null if the list is missing or nothing matches.
     */
    private Bundle findPropertyStatusField() {
    	ArrayList<Bundle> searchFields = AppConfig.getInstance().getBundleList("mraSearchFieldList");
        if (searchFields != null) {
	        for (Bundle field : searchFields) {
	        	String fieldName = field.getString("fieldName");
	        	if (PropertyField.PROPERTY_STATUS.getName().equals(fieldName)) {
	        		return field;
	        	}
	        }
        }
        return null;
    }
    
    
    /**
     * Order of preference: with no field config, the single ACTIVE option; then
     * "defaultValueList"; then "defaultValue". A field with neither key gives an empty list.
     */
    private List<OptionItem> getDefaultStatusOptions(Bundle fieldInfo) {
    	if (fieldInfo == null) {
    		fieldInfo = findPropertyStatusField();
    	}
    	
    	List<OptionItem> options = new ArrayList<OptionItem>();
    	if (fieldInfo == null) {
    		options.add(this.propertyStatusOptions.findByName(HomeOptions.PropertyStatus.ACTIVE.getName()));
    	} else if(fieldInfo.containsKey("defaultValueList")) {
    		
    		ArrayList<String> values = fieldInfo.getStringArrayList("defaultValueList");
    		for (String value : values) {
    			OptionItem item = this.propertyStatusOptions.findByValue(value);
	            options.add(item);
            }
    	} else if (fieldInfo.containsKey("defaultValue")) {
    		String value = fieldInfo.getString("defaultValue");
    		OptionItem item = this.propertyStatusOptions.findByValue(value);
            options.add(item);
    	}
    	
    	return options;
    }
    
    
    /**
     * Does nothing without a status label. Given null, it takes the criteria's values, then the
     * defaults, and gives up when there is no status field config. One option shows its label. Any
     * other count, 0 included, shows the count format; three options show status_count_format
     * filled with 3.
     */
    private void updateStatusText(List<OptionItem> statusOptions) {
    	if (this.statusText == null) return;
    	
    	if (statusOptions == null) {
    		Bundle fieldInfo = findPropertyStatusField();
        	if (fieldInfo == null) return;
    		
    		String fieldName = fieldInfo.getString("fieldName");
    	    if (this.filterCriteria != null) {
	            statusOptions = this.filterCriteria.getOptionValues(fieldName);
            }
    	    
    	    if (statusOptions == null || statusOptions.size() == 0) {
    	    	statusOptions = getDefaultStatusOptions(fieldInfo);
    	    }
    	}
    	
        String text;
        // A single null entry falls to the count branch and shows a count of 1.
        if (statusOptions.size() == 1 && statusOptions.get(0) != null) {
        	text = String.format(getString(ResourceIds2.status_format), statusOptions.get(0).getLabel());
        } else {
        	String abbr = getString(ResourceIds2.status_count_format, statusOptions.size());
        	text = String.format(getString(ResourceIds2.status_format), abbr);
        }
        
        this.statusText.setText(text);
    }
    
    
    @Override
    public String getScreenTitle() {
    	return TAG;
    }
    
    
	@Override
	public int getTabId() {
		return ResourceIds2.home_spotter_tab;
	}
    
    
    /**
     * -1 means keep the current MLS; switching is also skipped when the id is already current.
     */
    protected void setSearchCategory(int mlsId) {
    	ListingSwitcher switcher = ListingSwitcher.getInstance();
		if (mlsId != -1 && mlsId != switcher.getCurrentId()) {
			// switch the global search MLS
			switcher.setCurrentId(mlsId);
		}
    }
    
    
    /**
     * Turns off each enabled boolean field whose name contains "PropertyStatusToggle" and whose
     * remainder names a configured status item. For example, "ActivePropertyStatusToggle" is
     * looked up as "Active". This runs only when the criteria already has a property status
     * selection.
     */
    private void clearPropertyStatusToggles() {
    	// get status toggle items from the config and clear them
    	FilterCriteria criteria = this.filterCriteria;
    	
    	// if there are no boolean fields then bail
    	if (criteria == null || criteria.getBooleanFieldNames().size() == 0) return;
    	
    	// get the status toggle items from the config
    	OptionList statusList = AppConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
    	
    	// get a list of booleans fields from the current criteria
    	Set<String> fieldNames = new HashSet<String>(criteria.getBooleanFieldNames());
    	
    	// if no property status is selected, skip iteration
    	ArrayList<OptionItem> items = criteria.getOptionValues(PropertyField.PROPERTY_STATUS);
    	if (items == null || items.isEmpty()) {
    		return;
    	}
    	
    	for (String name : fieldNames) {
    		// bypass any fields that aren't enabled status toggles
    		if (name == null || !name.contains("PropertyStatusToggle")
    			|| !criteria.getBooleanValue(name)) continue;
    		String optionItemName = name.replace("PropertyStatusToggle", "");
    		OptionItem item = statusList.findItem(optionItemName);
    		if (item != null) criteria.setBooleanValue(name, false);
    	}
    }
    
    
    /**
     * The criteria passed in must not be null, and overlayView must exist. The search starts at
     * once; without a location, performSearch builds no region.
     */
    public void setFilterCriteria(FilterCriteria filterCriteria) {
    	this.filterCriteria = filterCriteria;
    	ArrayList<OptionItem> statusOptions = filterCriteria.getOptionValues(PropertyField.PROPERTY_STATUS);
    	updateStatusText(statusOptions);
    	performSearch(this.searchRadius);
    	this.overlayView.setAnnotations(null);
    }
    
    
    /**
     * On the first call it builds the criteria from the configured category, or an empty one, then
     * removes status toggles and VOW fields and switches to map/GPS mode. A region and a search
     * follow only when a location is known.
     */
    public void performSearch(int radius) {
    	if (this.filterCriteria == null) {
			String searchCategory = AppConfig.getInstance().getStringValue("mraHomeSpotterCategory");
			if (searchCategory != null) {
				this.filterCriteria = SearchCriteriaBuilder.loadSearchCategory(searchCategory);
			}
			if (this.filterCriteria == null) {
				this.filterCriteria = new FilterCriteria();
			}
			
			// remove any toggled status
			clearPropertyStatusToggles();
			
			// remove any restricted fields if necessary
			if (!AccountUtils.hasVowAgreement()) {
				this.filterCriteria.clearVowRestrictedFields();
			}

			this.filterCriteria.setMapSearchMode(true);
			this.filterCriteria.setLocationSearchType(HomeOptions.SearchType.GPS);
			updateStatusText(null);
    	}
    	
    	if (currentLocation == null) return;

    	/*
    	 * Using the current latitude, calculate the meters per degree latitude
    	 * and longitude. From there, build a search region of the given radius
    	 * centered on the user's current location.
    	 */
    	double lat_rad = currentLocation.getLatitude() * 2 * Math.PI / 360;
		// At latitude 0, a degree of latitude is 111132.92 - 559.82 + 1.175 - 0.0023 ≈ 110574 m
		// and a degree of longitude ≈ 111319 m, so a 1200 m radius gives spans of about 0.01085°
		// and 0.01078°. At 60°, a degree of longitude is only about 55800 m, so the longitude span
		// roughly doubles.
		double m_per_d_lat = 111132.92 - 559.82 * Math.cos(2 * lat_rad) + 1.175 * Math.cos(4 * lat_rad) - 0.0023 * Math.cos(6 * lat_rad);
		double m_per_d_lon = (111412.84 * Math.cos(lat_rad) - 93.5 * Math.cos(3 * lat_rad) + 0.118 * Math.cos(5 * lat_rad));
    	this.filterCriteria.setLocationSearchRegion(new CoordinateRegionCenterSpan(currentLocation.getLatitude(), currentLocation.getLongitude(), radius / m_per_d_lat, radius / m_per_d_lon));
    	this.searchRadius = radius;
    	// radius must be in meters, the same unit as the meters-per-degree values above.
    	if (radius < minRadius) minRadius = radius;
    	else if (radius > maxRadius) maxRadius = radius;
		// The loading view is shown only when search() returns nonzero; onSearchCompleted hides it
		// again.
		if (this.searchManager.search(this.filterCriteria) != 0) {
			// show the loading view while the search runs
			if (this.loadingView != null) {
				this.loadingView.setVisibility(View.VISIBLE);
			}
		}
    }
    
    
	/**
	 * Passes the annotation placements to the overlay view for drawing.
	 *
	 * @param annotations The list of annotation placements.
	 */
	protected void showAnnotations(List<AnnotationPlacement> annotations) {
		if (this.overlayView != null) {
			this.overlayView.setAnnotations(annotations);
		}
	}

    
    /**
     * Expects the list already sorted nearest first, so the 25-element cut keeps the nearest.
     * subList is a view, so the price sort reorders those elements of the caller's list. The later
     * distance sort is stable, so price order only decides between placements at equal distance.
     */
    protected List<AnnotationPlacement> buildAnnotations(List<HomeAnnotation> annotations) {
	    List<AnnotationPlacement> placements = new ArrayList<AnnotationPlacement>();
	    
	    // keep at most 25 annotations and sort them by current price
	    if (annotations.size() > 25) {
	    	annotations = annotations.subList(0, 25);
	    }
	    Collections.sort(annotations, new Comparator<HomeAnnotation>() {
	    	@Override
	    	public int compare(HomeAnnotation lhs, HomeAnnotation rhs) {
	    		return lhs.getPrice() - rhs.getPrice();
	    	}
	    });
	    
	    for (HomeAnnotation annotation : annotations) {
	    	// Each annotation is copied, so clustering changes below never touch the search
	    	// results.
	    	placements.add(new AnnotationPlacement(new HomeAnnotation(annotation), currentLocation));
	    }
	    
	    Collections.sort(placements, new AnnotationDistanceDescComparator());
	    
	    // merge annotations lying in nearly the same direction into clusters
	    clusterAnnotations(placements);
	    
	    return placements;
    }
	
	
	/**
	 * Each placement not yet absorbed takes in every other unabsorbed placement whose bearing is
	 * within MAP_ANNOTATION_MAX_DISTANCE. For bearings 1.00, 1.15 and 1.30 in that order, the
	 * first absorbs the second (a gap of 0.15), but the third stays alone because its gaps are
	 * 0.30 to the head and the middle one is already taken. A head can never be absorbed later: if
	 * it were close to an earlier head, that head would have taken it first.
	 */
	private void clusterAnnotations(List<AnnotationPlacement> annotations) {
		// compare the angles of the placements and collect close ones into the first annotation's cluster
	    List<AnnotationPlacement> various = new ArrayList<AnnotationPlacement>();
	    
	    String mlsName =  HomeOptions.PropertyType.GENERIC_CLUSTER.getName();
	    OptionItem cluster = new OptionItem(mlsName, mlsName);
	    
	    for (int i = 0; i < annotations.size(); i++) {
	    	AnnotationPlacement thisAnnot = annotations.get(i);
	    	if (!various.contains(thisAnnot)) {
	    		for (int j = 0; j < annotations.size(); j++) {
	    			if (i != j) {
	    				AnnotationPlacement otherAnnot = annotations.get(j);
	    				if (!various.contains(otherAnnot) /* must not have already clustered the annotation */
	    						&& Math.abs(thisAnnot.getBearing() - otherAnnot.getBearing()) < MAP_ANNOTATION_MAX_DISTANCE /* Proximity */) {
	    					HomeAnnotation annot = thisAnnot.getAnnotation();
	    					// On its first merge, a placement that is not yet a cluster adds a
	    					// copy of itself as a member and turns into a generic cluster. A
	    					// cluster that came from the search keeps its members and is not added
	    					// again.
	    					if (thisAnnot.getAnnotation().getClusterSize() == 0) {
	    						annot.addClusteredAnnotation(new HomeAnnotation(annot));
	    						annot.setPropertyOption(cluster);
	    					}
	    					if (otherAnnot.getAnnotation().getClusterSize() == 0) {
	    						annot.addClusteredAnnotation(new HomeAnnotation(otherAnnot.getAnnotation()));
	    					} else {
	    						// An absorbed cluster gives up copies of its members, not itself,
	    						// so clusters never nest.
	    						List<HomeAnnotation> annotList = otherAnnot.getAnnotation().getClusteredAnnotations();
	    						for (HomeAnnotation annot2 : annotList) {
	    							HomeAnnotation temp = new HomeAnnotation(annot2);
	    							annot.addClusteredAnnotation(temp);
	    						}
	    					}
	    					various.add(otherAnnot);
	    				}
	    			}
	    		}
	    	}
	    }
	    
	    // Removal waits until after both loops so the indices stay valid while iterating.
	    for (AnnotationPlacement annotPlace : various) {
	    	annotations.remove(annotPlace);
	    }
    }
	
	
	/**
	 * If the criteria needs a VOW agreement the user has not accepted, the agreement dialog opens
	 * and false tells the caller to drop the change.
	 */
	protected boolean ensureVowAgreement(FilterCriteria newCriteria) {
		if (newCriteria.requiresVowAgreement() && !AccountUtils.hasVowAgreement()) {
			AccountUtils.showVowAgreementDialog(getFragmentManager(), newCriteria);
			return false;
		}
		return true;
	}
	
    
    /**
     * Hides the loading view, then either widens the search or sorts and shows the results.
     */
    @Override
    public void onSearchCompleted(FilterCriteria filter, List<HomeAnnotation> annotations, int resultCount) {
    	if (this.loadingView != null) {
    		this.loadingView.setVisibility(View.GONE);
    	}
    	Timber.d(annotations.size() + " results were found from the search query");
    	// too few results: widen the search radius, up to 1600 meters
    	if (annotations.size() < 25 && this.searchRadius >= this.maxRadius && this.searchRadius < 1600) {
    		int newRadius = (int)(this.searchRadius * 1.5);
    		performSearch(newRadius <= 1600 ? newRadius : 1600);
    		return;
    	}
    	// Sorting happens on a background thread; placing the markers happens back on the UI
    	// thread in onPostExecute.
    	new AnnotationSortTask(annotations).execute();
    }
    
    
    public void onFilterApplied(FilterCriteria filter) {
    }
    
    
    public void onFilterUpdated(FilterCriteria filter) {
    }
    
    
    /**
     * Nothing is shown if the fragment is detached. Try Again repeats the search with the same
     * radius; Close asks the host to dismiss.
     */
    @Override
    public void onSearchFailed(FilterCriteria source, Exception error) {
    	if (getActivity() != null) {
	    	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	        alert.setTitle(ResourceIds2.search_error_title).setMessage("There was a problem locating any homes in the area. Would you like to try searching the area again?")
	        	.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
	    			@Override
	                public void onClick(DialogInterface dialog, int which) {
	            		performSearch(searchRadius);
	                }
	    		}).setNeutralButton("Close", new DialogInterface.OnClickListener() {
	    			@Override
	                public void onClick(DialogInterface dialog, int which) {
	            		if (listener != null) listener.onDismissRequested();
	                }
	    		}).create().show();
    	}
    }
    
    
    /**
     * The preview reports the camera's viewing angles, which are passed to the overlay unchanged.
     */
    @Override
    public void onViewingAnglesChanged(float verticalAngle, float horizontalAngle) {
    	this.overlayView.setVerticalViewingAngle(verticalAngle);
    	this.overlayView.setHorizontalViewingAngle(horizontalAngle);
    }
    
    
    /**
     * Shows the error message, then asks the host to dismiss, since there is no camera view to
     * draw on.
     */
    @Override
    public void onCameraError(String message) {
    	Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    	if (this.listener != null) this.listener.onDismissRequested();
    }
    
    
	@Override
    public void onPermissionDenied() {
		// Asks again with a rationale string and the camera request code.
		PermissionUtil.requestPermission(getActivity(), getString(ResourceIds2.camera_permission_rationale), REQUEST_PERMISSIONS_CAMERA, Manifest.permission.CAMERA);
    }


    /**
     * Does nothing if the view was never created.
     */
    public void restartPreview() {
    	if (this.previewView != null) {
    		this.previewView.openCamera();
    		this.previewView.startPreview();
    	}
    }
    
    
    /**
     * Only called from onDestroy.
     */
    private void stopPreview() {
    	this.previewView.releaseCamera();
    }
    
    
    /**
     * Also attaches this fragment as the search listener. On API 19 and above, the fourth argument
     * to registerListener is the maximum report latency in microseconds, which lets events be
     * batched. The accelerometer runs at game rate and the magnetometer at UI rate; older APIs use
     * UI rate for both.
     */
    private void registerSensors() {
    	if (this.searchManager != null) {
    		this.searchManager.setListener(this);
    	}
    	
    	if (sensorManager != null) {
    		if (Build.VERSION.SDK_INT >= 19) {
    			this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI, 32);
    			this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME, 32);
    		} else {
	            // register this class as a listener for the accelerometer and magnetic sensors 
	    		this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
    			this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    		}
    	}
    }
    
    
	/**
	 * Detaches search callbacks and removes this listener from every sensor it was registered for.
	 */
	private void unregisterSensors() {
		if (this.searchManager != null) {
			this.searchManager.setListener(null);
		}

		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}


	/**
	 * Passes the search results through unchanged.
	 */
	@Override
	public List<HomeAnnotation> onProcessResults(FilterCriteria filterCriteria, List<HomeAnnotation> annotations, int resultCount) {
		return annotations;
	}


	/*
	 * The following functions average the recent samples to smooth the device orientation.
	 */
	// Based on the current pitch samples, return the average pitch.
	private float averagePitch(List<Float> samples) {
		float sum = 0;
		Iterator<Float> it = samples.iterator();
		while (it.hasNext()) {
			Float sample = it.next();
			sum += sample;
		}
		return sum / samples.size();
	}
	
	/**
	 * Element-wise mean of the stored 3x3 matrices. It also always runs on a non-empty history.
	 */
	private float[] averageMatrix(List<float[]> samples) {
		float[] average = new float[9];
		int matrixCount = samples.size();
		Iterator<float[]> it = samples.iterator();
		while (it.hasNext()) {
			float[] sample = it.next();
			for (int i = 0; i < 9; i++) {
				average[i] += sample[i];
			}
		}
		for (int i = 0; i < 9; i++) {
			average[i] /= matrixCount;
		}
		return average;
	}
	
	/**
	 * Called when the tilt leaves the usable range, so averaging starts again from fresh samples
	 * when it returns.
	 */
	private void clearHistory() {
		matrixHistory.clear();
		matrixIndex = 0;
		pitchHistory.clear();
		pitchIndex = 0;
	}
	
	/**
	 * Updates oldAngles in place and returns it. For example, with old 170 and new -170, the raw
	 * difference -340 wraps to 20, a quarter of that is 5, and the result is 175.
	 */
	private float[] smoothAngles(float[] newAngles, float[] oldAngles) {
		// move each old angle a quarter of the way towards the new angle, taking the shortest way around the circle
		for(int i = 0; i < newAngles.length; i++) {
			oldAngles[i] = (oldAngles[i] + normalizeAngle(normalizeAngle(newAngles[i] - oldAngles[i]) * ((float)10 / ROLL_SAMPLES)));
		}
		return oldAngles;
	}
	
    /**
     * Computes the azimuth from the averaged rotation matrix samples.
     */
	private float computeAzimuth() {
		float[] averageRotationMatrix = averageMatrix(matrixHistory);
		float azimuth = (float)Math.atan2(-averageRotationMatrix[2], -averageRotationMatrix[5]);
		
		return azimuth;
	}
	
	/**
	 * Mean of the stored tilt samples, in radians.
	 */
	private float averageRoll() {
		return averagePitch(pitchHistory);
	}


	private float normalizeAngle(float angle) {
		// bring the angle into the range [-180, 180)
		while (angle >= 180) angle -= 360;
		while (angle < -180) angle += 360;
		// For example, 370 becomes 10 and -190 becomes 170.
		return angle;
	}


	/**
	 * Ring buffer: once it holds ROLL_SAMPLES entries, the entry at pitchIndex is the oldest, so
	 * it is removed and the new sample goes in its place. The 41st sample replaces slot 0, the
	 * 42nd replaces slot 1, and so on.
	 */
	private void addPitchSample(float sample) {
		if (pitchHistory.size() == ROLL_SAMPLES) {
			pitchHistory.remove(pitchIndex);
		}
		
		pitchHistory.add(pitchIndex++, sample);
		pitchIndex %= ROLL_SAMPLES;
	}


	private void addMatrixSample(float[] sample) {
		if (matrixHistory.size() == ROLL_SAMPLES) {
			matrixHistory.remove(matrixIndex);
		}
		// The copy is needed because remappedMatrix is reused for every event; storing the
		// reference would make every history entry the same array.
		matrixHistory.add(matrixIndex++, sample.clone());
		matrixIndex %= ROLL_SAMPLES;
	}
    
    /**
     * Adopts the new fix only after a move of more than 15 m, but searches again on every event. A
     * 10 m move repeats the search around the old location.
     */
    public void onEvent(LocationHelper.LocationEvent locEvent) {
		if (currentLocation == null || currentLocation.distanceTo(locEvent.getLocation()) > 15) { // threshold for taking over the new location
			currentLocation = locEvent.getLocation();
		}
		performSearch(this.searchRadius);
    }
    
	
	/**
	 * Filters the readings, checks the compass, builds a rotation matrix remapped for
	 * deviceRotation, and derives a tilt and an azimuth averaged over recent samples. Then it
	 * moves smoothedOrientation toward them.
	 */
	@Override
    public void onSensorChanged(SensorEvent event) {
	    switch (event.sensor.getType()) {
	    case Sensor.TYPE_MAGNETIC_FIELD:
			magnetometerValues = lowPassFilter(event.values.clone(), magnetometerValues);
			hasMagneticReading = true;
			break;
	    case Sensor.TYPE_ACCELEROMETER:
			accelerometerValues = lowPassFilter(event.values.clone(), accelerometerValues);
			break;
	    default:
	    	return;
	    }
	   
	    // alert the user to compass errors
		if (magnetometerValues != null) {
			// check that the magnetic field strength is in a plausible range
			double deviceHeading = Math.sqrt(Math.pow(magnetometerValues[0], 2) + Math.pow(magnetometerValues[1], 2) + Math.pow(magnetometerValues[2], 2));
			// The toast fires only on the change from accurate to inaccurate, not on every bad
			// reading.
			if ((deviceHeading < 20 || deviceHeading > 70) && compassAccurate) {
				compassAccurate = false;
				Toast.makeText(getActivity(), "Compass heading may be inaccurate. Move away from any interference or re-calibrate your phone by waving it in a figure eight.", Toast.LENGTH_LONG).show();
			} else if (deviceHeading >= 20 && deviceHeading <= 70) {
				compassAccurate = true;
			}
		}
	   
		// Both arrays are always allocated, so hasMagneticReading is the check that actually holds
		// off computing until a magnetometer event has arrived.
		if (magnetometerValues != null && accelerometerValues != null && hasMagneticReading) {
		
			// getRotationMatrix returns false when the gravity reading is unusable, for example in
			// free fall.
			if (!SensorManager.getRotationMatrix(deviceRotationMatrix, rotationMatrix, accelerometerValues, magnetometerValues)) {
				// Cannot get device orientation...
				return;
			}
			
			// remap the axes according to the rotation of the device
			int orientationAxisX;
			int orientationAxisY;
			// 90, 180 and 270 pick matching axis remaps; any other value, 0 included, keeps the
			// device axes.
			switch (this.deviceRotation) {
				case 90: {
					orientationAxisX = SensorManager.AXIS_Y;
					orientationAxisY = SensorManager.AXIS_MINUS_X;
					break;
				}
				case 180: {
					orientationAxisX = SensorManager.AXIS_MINUS_X;
					orientationAxisY = SensorManager.AXIS_MINUS_Y;
					break;
				}
				case 270: {
					orientationAxisX = SensorManager.AXIS_MINUS_Y;
					orientationAxisY = SensorManager.AXIS_X;
					break;
				}
				default: {
					orientationAxisX = SensorManager.AXIS_X;
					orientationAxisY = SensorManager.AXIS_Y;
					break;
				}
			}
			
			SensorManager.remapCoordinateSystem(deviceRotationMatrix, orientationAxisX, orientationAxisY, remappedMatrix);
			
			// Get the phone's orientation based on the remapped rotation matrix 
			orientationAngles = SensorManager.getOrientation(remappedMatrix, orientationAngles);
			
			float roll = 0;
			// This is the angle between the screen normal and vertical: 0 when lying face up,
			// about 1.571 rad (90°) when upright, π when face down.
			float pitch = (float)Math.acos(remappedMatrix[8]);
			
			// only use the samples while the device is tilted between roughly 25 and 155 degrees
			if (pitch < 0.43633232F || pitch > 2.7052603F) {
				// Outside the range, the azimuth slot is 0 and the tilt stays the raw single
				// reading.
				roll = 0;
				this.clearHistory();
			} else {
				this.addMatrixSample(remappedMatrix);
				this.addPitchSample(pitch);
				roll = computeAzimuth();
				pitch = averageRoll();
			}
			
			// smooth out erratic angle changes
			orientationAngles[0] = (float)Math.toDegrees(roll);
			orientationAngles[1] = (float)Math.toDegrees(pitch);
			orientationAngles[2] = (float)Math.toDegrees(orientationAngles[2]);
			
			// smoothAngles returns the same array, so the render thread keeps reading one array
			// object.
			this.smoothedOrientation = smoothAngles(orientationAngles, this.smoothedOrientation);
		}
	}
	
	
	/**
	 * Simple low-pass filter over the first three sensor values.
	 */
	private float[] lowPassFilter(final float[] input, final float[] output) {
		final float a = 0.25f /* bias */ ;
		final float b = 0.75f /* bias */ ;
		output[0] = (output[0] * a) + (b * input[0]);
		output[1] = (output[1] * a) + (b * input[1]);
		output[2] = (output[2] * a) + (b * input[2]);
		return (output);
	}
	
	
	@Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}


	/**
     * @return true if the overlay is ready.
     */
    public boolean isOverlayReady() {
    	return !isAdded() || this.overlayView == null || this.overlayView.isOverlayEnabled();
    }
    
    
    public void shareConversation(ChatConversation conversation) {
    	showShareDialog(conversation, false);
    }


	/**
	 * Opens the chat fragment as an alert-style dialog titled for sharing a property.
	 */
	public void showShareDialog(ChatConversation conversation, boolean openConversation) {
	    ChatFragment shareFragment = ChatFragment.newInstance(conversation, false);
    	shareFragment.setAlertDialogMode(true);
	    shareFragment.setDialogTitle("Share Property...");
		shareFragment.show(getFragmentManager(), ChatFragment.TAG);
    }


	public void refreshNavigationMenu() {
	    if (this.navigationMenuView != null) this.navigationMenuView.refresh();
    }
	
    
    /**
     * Expects 0, 90, 180 or 270. Both the sensor remap and the render thread read it live.
     */
    public void setDeviceOrientation(int orientation) {
        this.deviceRotation = orientation;
    }
    
    
	/**
	 * Opens a chat for the event's conversation; events without a conversation are ignored.
	 */
	public void onEvent(ChatMessageEvent event) {
		if (event.getConversation() != null) {
			ChatFragment newFrag = ChatFragment.newInstance(event.getConversation(), false);
		    FragmentNavigator.show(getFragmentManager(), newFrag);
		}
	}
	
	
	/**
	 * A selected conversation is shared through the dialog; a list load is passed to
	 * onChatListLoaded.
	 */
	public void onEventMainThread(ChatListEvent event) {
		switch (event.getType()) {
			case ConversationSelected:
				shareConversation(event.getConversation());
				break;
			case ListLoaded:
				onChatListLoaded(event.isListLoaded());
				break;
			default:
				break;
		}
	}
	
	
	/**
	 * When MLS switching is enabled and the annotation belongs to another MLS, a selection
	 * switches the global MLS and refreshes any open property list instead of opening it.
	 * Otherwise, a cluster of more than one listing opens the list dialog, and anything else opens
	 * the listing details. Nothing happens while the fragment is detached.
	 */
	public void onEvent(AnnotationEvent event) {
		if (getActivity() != null) {
			HomeAnnotation annotation = event.getAnnotation();
			switch (event.getType()) {
				case Selected: {
					if (AppConfig.getInstance().isEnabled("mraMlsSwitchingEnabled") && !isVisibleAnnotation(annotation)) {
						setSearchCategory(annotation.getMlsId());
						PropertyListDialogFragment fragment = (PropertyListDialogFragment)FragmentNavigator.findFragment(getFragmentManager(), PropertyListDialogFragment.TAG);
						if (fragment != null) fragment.refreshList();
					} else {
						// A cluster holding exactly one listing goes straight to the details
						// screen.
						if (annotation.getClusterSize() > 1) {
							PropertyListDialogFragment fragment = PropertyListDialogFragment.newInstance(annotation);                    
							FragmentNavigator.show(getFragmentManager(), fragment);
						} else {
							openListingDetails(annotation);
						}
					}
					break;
				}
				default:
					break;
			}
		}
	}
	
	
	/**
	 * Clusters always count as visible; single listings count only when they belong to the current
	 * MLS.
	 */
	protected boolean isVisibleAnnotation(HomeAnnotation annotation) {
		return annotation != null && (annotation.isCluster() || annotation.getMlsId() == ListingSwitcher.getInstance().getCurrentId());
	}
	
    
    /**
     * Action 0 opens an account event fragment. Actions 1 and 4 add or remove the event's
     * annotation in the property list dialog, if that dialog is open.
     */
    public void onEvent(AccountEvent event) {
	    if (event.getAction() == 0) {
        	AccountEventFragment newFrag = AccountEventFragment.newInstance(event);
        	FragmentNavigator.show(getFragmentManager(), newFrag);
	    }
	    
		PropertyListDialogFragment propList = (PropertyListDialogFragment)FragmentNavigator.findFragment(getFragmentManager(), PropertyListDialogFragment.TAG);
		if (propList != null) {
			switch (event.getAction()) {
				case 1: {
					propList.addAnnotation(event.getAnnotation());
					break;
				}
				case 4: {
					propList.removeAnnotation(event.getAnnotation());
					break;
				}
			}
		}
    }
    
    
    public void onChatListLoaded(boolean success) {
	    // not interested in implementing anything here
    }

    
    /**
     * Starts the details activity for a result with request code 7, then records two analytics
     * events marking the augmented-reality view as the source.
     */
    private void openListingDetails(HomeAnnotation annotation) {
    	if (getActivity() != null) {
            Intent i = new Intent(getActivity(), ListingDetailsActivity.class);
            i.putExtra("com.aldevex.ANNOTATION", annotation);
            i.putExtra("navigationMenuButton", 7);
            getActivity().startActivityForResult(i, 7);
        	HsAnalytics.trackEvent("ldp", "open ldp", "from homespotter", "ViewListingDetails", null, annotation);
        	HsAnalytics.track(AnalyticsEvent.createFromAnnotation("Connect LDP Opened", annotation, "source", "ar"));
    	}
    }
}
