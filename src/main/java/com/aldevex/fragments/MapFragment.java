/*
 * Shows a Google map centred on one home annotation, with a custom-drawn home marker, optional
 * region outlines and amenity markers. onCreate reads the annotation from the arguments, sets up
 * the marker caches and font, and requests the map; onMapReady then draws the home marker and
 * regions. Amenities passed before the map exists are only stored, and onMapLoaded draws them and
 * zooms to fit. Because map.clear wipes everything, each redraw adds the home marker and regions
 * back before the amenities.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.config.AppConfig;
import com.aldevex.listingdetails.models.AmenityData;
import com.aldevex.maps.MapMarkerUtil;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

public class MapFragment 
		extends SupportMapFragment 
		implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, GoogleMap.OnMarkerClickListener {
	public static final String TAG = MapFragment.class.getSimpleName();
	
	Typeface typeface;
	HomeAnnotation annotation;
	GoogleMap map;
	
	List<AmenityData> amenities;
	List<CoordinateRegionPolygon> regionPolygons;

	Marker selectedMarker;
	Marker homeMarker;
	List<Marker> amenityMarkers;
	
	/**
	 * Type 1 is GoogleMap.MAP_TYPE_NORMAL; the value is kept so it can be applied once the map is
	 * ready and to choose the region colour.
	 */
	private int mapType = 1;
	/**
	 * Caches one marker icon per amenity type so each bitmap is drawn once.
	 */
	SparseArray<BitmapDescriptor> markerIcons;
	
	public static MapFragment newInstance(HomeAnnotation annotation) {
		Bundle args = new Bundle();
		args.putParcelable("com.aldevex.ANNOTATION", annotation);
		MapFragment fragment = new MapFragment();
		fragment.setArguments(args);
		fragment.setRetainInstance(true);
		return fragment;
	}

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (selectedMarker != null) {
            selectedMarker.hideInfoWindow();
            if (selectedMarker.equals(marker)) {
                selectedMarker = null;
                return true;
            }
        }

        marker.showInfoWindow();
		selectedMarker = marker;
        return true;
    }
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.setMapType(mapType);
		map.setOnMapLoadedCallback(this);
		map.setOnMarkerClickListener(this);
		
		addHomeMarker();
		drawRegionPolygons();
		
		Coordinate coordinate = annotation.getCoordinate();
		LatLng location = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 19));
	}

	/**
	 * Types 0 to 4 pick an icon resource. The bitmap is the icon area plus the shadow size in each
	 * direction; the icon is drawn at the top-left over a white circle centred on the icon area,
	 * with radius (larger side - shadow) / 2. For a 40 by 40 icon area and shadow 4, the bitmap is
	 * 44 by 44 and the circle has radius 18 at (20, 20), leaving room for the shadow layer.
	 */
	Bitmap createAmenityIcon(Context context, AmenityData amenity) {
		int type = amenity.getType();
		int drawable = 0;

		switch (type) {
			case 0:
				drawable = R.drawable.ic_amenity_grocery;
				break;
			case 1:
				drawable = R.drawable.ic_amenity_restaurant;
				break;
			case 2:
				drawable = R.drawable.ic_amenity_entertainment;
				break;
			case 3:
				drawable = R.drawable.ic_amenity_education;
				break;
			case 4:
				drawable = R.drawable.ic_amenity_shopping;
				break;
		}

		int size     = getResources().getDimensionPixelSize(R.dimen.amenity_marker_shadow);
		int iconSize = getResources().getDimensionPixelSize(R.dimen.amenity_marker_width);
		int radius   = getResources().getDimensionPixelSize(R.dimen.amenity_marker_height);
		Bitmap bmp = Bitmap.createBitmap(iconSize + size, radius + size, Bitmap.Config.ARGB_8888);
		
		Drawable icon = AppCompatResources.getDrawable(context, drawable);
		if (icon != null) {
			icon.setBounds(0, 0, iconSize, radius);

			// Before Lollipop the icon is tinted with the accent colour here.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				icon.setColorFilter(ContextCompat.getColor(context, R.color.map_accent), PorterDuff.Mode.SRC_IN);
			}

			Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
			shadow.setColor(0xFFFFFFFF);
			shadow.setShadowLayer(size, 0f, 1f, 0xAA000000);
			Canvas canvas = new Canvas(bmp);
			canvas.drawCircle(iconSize / 2, radius / 2, (Math.max(iconSize, radius) - size) / 2, shadow);
			icon.draw(canvas);
		}

		return bmp;
	}
	
	public int getMapType() {
		return mapType;
	}
	
	public void setRegionPolygons(List<CoordinateRegionPolygon> regions) {
		regionPolygons = regions;
	}
	
	public void setMapType(int type) {
		mapType = type;
		if (map != null) {
			map.setMapType(type);
		}
	}
	
	public void showAmenities(List<AmenityData> amenities, boolean resize) {
		this.amenities = amenities;
		
		// the map may not be ready yet.
		if (map == null) {
			return;
		}

		// clear removes every marker and polyline, so the home marker and regions are added back
		// and the old amenity markers dropped.
		map.clear();
		amenityMarkers.clear();
		addHomeMarker();
		drawRegionPolygons();

		for (AmenityData amenity : amenities) {
			int type = amenity.getType();
			BitmapDescriptor icon = markerIcons.get(type);
			if (icon == null) {
				Bitmap bmp = createAmenityIcon(getActivity(), amenity);
				icon = BitmapDescriptorFactory.fromBitmap(bmp);
				markerIcons.put(type, icon);	
			}

			MarkerOptions options = new MarkerOptions();
			options.position(new LatLng(amenity.getLatitude(), amenity.getLongitude()));
			options.icon(icon);
			options.title(amenity.getName());				
			amenityMarkers.add(map.addMarker(options));
		}
		// The home marker joins the list only so zoomToMarkers includes it; with it present, a
		// size above 1 means at least one amenity.
		if (homeMarker != null) {
			amenityMarkers.add(homeMarker);
		}
		
		if (resize && amenityMarkers.size() > 1) {
			zoomToMarkers();
		}
	}
	
	void drawRegionPolygons() {
		if (regionPolygons != null && regionPolygons.size() > 0) {
			int colorID;
			// Accent colour on the normal map type, white on every other type.
			if (mapType == 1) {
				colorID = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.map_accent);
			} else {
				colorID = ContextCompat.getColor(BaseApplication.getAppContext(), android.R.color.white);
			}
			int strokeWidth = BaseApplication.getAppResources().getDimensionPixelSize(R.dimen.region_stroke_width);
			for (CoordinateRegionPolygon r : regionPolygons) {
				if (r != null) {
					PolylineOptions lineOptions = new PolylineOptions();
					lineOptions.addAll(r.getPoints());
					lineOptions.color(colorID);
					lineOptions.width(strokeWidth);
					map.addPolyline(lineOptions);
				}
			}
		}
	}
	
	/**
	 * Replaces homeMarker without removing the previous marker; both callers shown run it on a
	 * fresh or just-cleared map.
	 */
	void addHomeMarker() {
		Coordinate coordinate = annotation.getCoordinate();
		LatLng location = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
		BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(MapMarkerUtil.createMarkerBitmap(annotation, typeface, getResources()));
		MarkerOptions options = new MarkerOptions();
		options.position(location);
		options.icon(icon);
		homeMarker = map.addMarker(options);
	}
	
	void zoomToMarkers() {
		if (map != null) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (Marker marker : amenityMarkers) {
				builder.include(marker.getPosition());
			}
			LatLngBounds bounds = builder.build();
			// The marker width is used as the padding in pixels around the bounds.
			int max = getResources().getDimensionPixelSize(R.dimen.amenity_marker_width);
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, max));
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the annotation argument set by newInstance; onMapReady and addHomeMarker read
		// it without a null check.
		annotation = getArguments().getParcelable("com.aldevex.ANNOTATION");
		amenityMarkers = new ArrayList<Marker>();
		markerIcons = new SparseArray<BitmapDescriptor>();
		
		String typefaceName = AppConfig.getInstance().getString("mraCustomFont");
		// An empty config value falls back to a default font file name.
		if (TextUtils.isEmpty(typefaceName)) {
			typefaceName = "Avenir-Roman.otf";
		}
		typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + typefaceName);
		
		getMapAsync(this);		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// With map null, a later showAmenities only stores its list and setMapType only stores the
		// type.
		map = null;
	}

	@Override
	public void onMapLoaded() {
		// Draws amenities stored before the map was ready, zooming to fit them.
		if (amenities != null && amenities.size() > 0) {
			showAmenities(amenities, true);
		}
	}

	
}
