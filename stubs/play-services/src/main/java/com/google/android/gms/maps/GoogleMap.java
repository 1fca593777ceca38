// Stand-in for Google Maps' GoogleMap: keeps what the code adds, the camera, map type and listeners; nothing is drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user's gestures reach the code through the listeners set here; a run reads what is drawn
 * through getMarkers, getCircles, getPolylines and getMapType.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraMoveStartedListener {
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 0f, 0f, 0f);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;

    private OnCameraMoveStartedListener mOnCameraMoveStartedListener;
    private OnCameraIdleListener mOnCameraIdleListener;
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, mCircles);
        mCircles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mPolylines);
        mPolylines.add(polyline);
        return polyline;
    }

    public void clear() {
        mMarkers.clear();
        mCircles.clear();
        mPolylines.clear();
    }

    /**
     * The real GoogleMap has no getter for its markers, circles or polylines; these three exist
     * only in this stub.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    public List<Circle> getCircles() {
        return Collections.unmodifiableList(mCircles);
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(mPolylines);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /** The camera moves at once, telling the camera listeners that it started and stopped. */
    public void moveCamera(CameraUpdate update) {
        mCamera = update.change.apply(mCamera);
        if (mOnCameraMoveStartedListener != null) {
            mOnCameraMoveStartedListener.onCameraMoveStarted(
                    OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        if (mOnCameraIdleListener != null) {
            mOnCameraIdleListener.onCameraIdle();
        }
    }

    /** Nothing is drawn, so an animation is a move. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    /**
     * Stores the flag with no permission check, while the real map throws SecurityException when
     * no location permission is granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        mOnCameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    /**
     * The long-click, marker-click and info-window listeners are only stored: the real map calls
     * them on the user's touches, but nothing here ever calls them.
     */
    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }
}
