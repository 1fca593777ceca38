/*
 * Shows a map on which the user picks a target and then starts or stops guidance toward it. A
 * target can come from a stored place marker, a long press, intent extras, a link whose q
 * parameter is "lat,lng", or the last known position. Guidance runs through a bound location
 * service. Each time the target changes, the activity unbinds and binds again, passing the target
 * place and the current track id. Location broadcasts and changes to the shared preference flag
 * both call setGuidanceState, which reads that flag to learn whether guidance is on. While it is
 * on, the current track is drawn from a track view model, and a compass mode can turn the camera;
 * the place list observer clears and redraws every place, track and the temporary target whenever
 * it fires.
 */
package su.selralia.forestplaces.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.CustomCap;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import su.selralia.forestplaces.AppExecutors;
import su.selralia.forestplaces.Constants;
import su.selralia.forestplaces.LocationUpdatesService;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.db.PlaceLocation;
import su.selralia.forestplaces.db.Track;
import su.selralia.forestplaces.db.TrackPoint;
import su.selralia.forestplaces.utils.PlaceTools;
import su.selralia.forestplaces.utils.PreferencesTools;
import su.selralia.forestplaces.vm.NetworkStateViewModel;
import su.selralia.forestplaces.vm.PlaceDetailViewModel;
import su.selralia.forestplaces.vm.PlaceDetailViewModelFactory;
import su.selralia.forestplaces.vm.PlaceListViewModel;
import su.selralia.forestplaces.vm.TrackListViewModel;

import timber.log.Timber;

/**
 * Google Maps activity. Shows the view with target point and track points on it.
 *
 * Requires the permission:
 *
 * <uses-permission android:name="android.permission.ACCESS_FINE_LOCATION"/>
 *
 */
public class MapActivity extends FragmentActivity implements
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraIdleListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener,
        OnMapReadyCallback,
        SensorEventListener
{
    /**
     * Request code used only by setupMap; a grant answered with this code makes
     * onRequestPermissionsResult call setupMap again.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 77;

    /**
     * Start and stop button whose icon setButtonState chooses from mGuidanceStarted; it is looked
     * up in onCreate before any resume or map callback can call setGuidanceState.
     */
    private FloatingActionButton mGuidanceFab;
    /**
     * Marker of the current target; its tag holds mTargetPlaceId, and onInfoWindowClick offers to
     * save it only when that tag is 0.
     */
    private Marker mActivePlaceMarker;
    /**
     * Read from preferences in onCreate, flipped by the map type check box, and saved in instance
     * state; setupMap applies it.
     */
    private boolean mMapImageType = false; // MAP_TYPE_NORMAL or MAP_TYPE_HYBRID
    /**
     * Copy of the requesting-location-updates preference refreshed by setGuidanceState; while
     * true, long presses, marker clicks and info window clicks leave the target unchanged.
     */
    private boolean mGuidanceStarted = false;
    /**
     * mTrackLine is the blue line of the current track; mSightLine is the red dashed line between
     * the previous and latest flag markers.
     */
    private Polyline mTrackLine, mSightLine;

    /**
     * Starts from the fix stored in preferences or passed in the intent, then takes each broadcast
     * fix that passes the accuracy limit, which is also written back to preferences.
     */
    private Location mMyLocation;
    /**
     * Declination in degrees, computed once in onCreate from mMyLocation and added to every
     * compass azimuth; it is 0 when no location was known at that moment.
     */
    private float mDeclination;
    /**
     * A camera move sets this to manual, camera idle restores the saved preference, and the
     * rotation button steps it and saves it.
     */
    private int mMapRotationType; // 0 - manual / 1 - by compass

    /**
     * Looked up again by each showAdView call and hidden by setGuidanceState whenever guidance is
     * on.
     */
    private AdView mAdView;

    /**
     * Preference changes are heard only between onStart and onStop. When a target already exists,
     * the service is bound again here because onStop unbinds it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);

        if (mTargetPlace != null) {
            rebindLocationService();
        }
    }

    /**
     * Reads back the ids, target place and track lists written by onSaveInstanceState; onCreate
     * already restored the same keys, so this repeats that work with the same values.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mTargetPlaceId = savedInstanceState.getLong(Constants.INSTANCE_PLACE_ID);
        mCurrentTrackId = savedInstanceState.getLong(Constants.INSTANCE_TRACK_ID);

        if (savedInstanceState.containsKey(Constants.INSTANCE_PLACE_ENTITY)) {
            mTargetPlace = savedInstanceState.getParcelable(Constants.INSTANCE_PLACE_ENTITY);
        }

        if (savedInstanceState.containsKey(Constants.INSTANCE_TRACK_POINTS)) {
            mTargetTrack = savedInstanceState.getParcelableArrayList(Constants.INSTANCE_TRACK_POINTS);
        }

        if (savedInstanceState.containsKey(Constants.INSTANCE_STORED_TRACKS)) {
            mStoredTracks = savedInstanceState.getParcelableArrayList(Constants.INSTANCE_STORED_TRACKS);
        }

    }

    /**
     * Sensor events and location broadcasts reach the activity only while it is resumed; the
     * rotation sensor is sampled at UI rate. setGuidanceState then matches the button, ad and
     * lines to a flag that may have changed while paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mSensorManager != null) {
            mSensorManager.registerListener(this, mSensorManager
                            .getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                            SensorManager.SENSOR_DELAY_UI);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(myLocationReceiver,
                new IntentFilter(LocationUpdatesService.ACTION_BROADCAST));

        setGuidanceState();
    }

    /**
     * Undoes both registrations from onResume so no fix or sensor event arrives while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myLocationReceiver);
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    /**
     * onServiceDisconnected is not called for a deliberate unbind, so mBound is cleared here by
     * hand.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mBound) {
            // Unbind from the service.
            unbindService(mServiceConnection);
            mBound = false;
        }
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Check wether permission is required or not
     *
     * @return true if fine location permission is granted
     */
    private boolean checkLocationPermissions() {
        // Only fine location counts; a grant of coarse location alone returns false.
        return ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request permission to access the location services
     *
     */
    private void requestLocationPermissions() {
        // When the system says a rationale is due, the request waits for OK on an indefinite
        // snackbar; otherwise it is asked at once. Both paths use
        // Constants.REQUEST_PERMISSIONS_REQUEST_CODE, so the guidance branch of
        // onRequestPermissionsResult handles the answer.
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            Timber.i("Displaying permission rationale to provide additional context.");
            Snackbar.make(findViewById(R.id.map),
                    R.string.permission_rationale_location,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, view ->
                        // Request permission
                        ActivityCompat.requestPermissions(MapActivity.this,
                                new String[]{Manifest.permission
                                        .ACCESS_FINE_LOCATION},
                                Constants.REQUEST_PERMISSIONS_REQUEST_CODE)
                    )
                    .show();
        } else {
            Timber.i("Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and ticked the 'Don't ask again' checkbox.
            ActivityCompat.requestPermissions(MapActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    Constants.REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    /** Callback for the result from requesting permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Timber.i("onRequestPermissionResult");
        // The request made from setupMap (REQUEST_LOCATION_PERMISSION) sets the map up once granted.
        if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setupMap();
        }
        // Answer to requestLocationPermissions. An empty result means the dialog was cancelled. A
        // grant starts updates if a service is bound and sets the map up. A denial resets the
        // button icon and offers the settings screen on a snackbar.
        if (requestCode == Constants.REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Timber.i("User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The permission was granted.
                if (mService != null) {
                    // mService stays null until a binding made by rebindLocationService connects;
                    // then only setupMap runs.
                    mService.requestLocationUpdates();
                }
                setupMap();
            } else {
                // Permission denied.
                setButtonState();
                // Notify the user via a SnackBar that they have rejected a core permission for the
                // app, which makes the Activity useless. In a real app, core permissions would
                // typically be best requested during a welcome-screen flow.

                // Additionally, it is important to remember that a permission might have been
                // rejected without asking the user for permission (device policy or "Never ask
                // again" prompts). Therefore, a user interface affordance is typically implemented
                // when permissions are denied. Otherwise, your app could appear unresponsive to
                // touches or interactions which have required permissions.
                Snackbar.make(
                        findViewById(R.id.map),
                        R.string.permission_denied_explanation,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.settings, view -> {
                            // Build intent that displays the App settings screen.
                            Intent intent = new Intent();
                            // Opens the system details screen for the package named below so the
                            // permission can be granted by hand.
                            intent.setAction(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                            Uri uri = Uri.fromParts("package",
                                    "su.selralia.forestplaces.free", null);
                            intent.setData(uri);

                            // new TASK is required to start from non-activity
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        })
                        .show();
            }
        }
    }

    /**
     * Updates UI when activity resumes the state of the service for requesting location updates.
     * If service is on, the app wait location updates and display them.
     *
     */
    private void setGuidanceState() {
        // The preference is read, not the field, because the service or another screen may have
        // changed it. With guidance on, the ad is hidden; with it off, the sight line, direction
        // line, current track line and flags leave the map and the ad may return.
        mGuidanceStarted = PreferencesTools.requestingLocationUpdates(this);
        if (mGuidanceStarted) {
            // Setting GONE is skipped when the ad is already gone.
            if (mAdView != null && mAdView.getVisibility() != View.GONE) {
                mAdView.setVisibility(View.GONE);
            }
        } else {
            if (mSightLine != null) {
                mSightLine.remove();
            }
            removeDirectionLine();
            removeCurrentTrack();
            showAdView();
        }
        setButtonState();
    }

    /**
     * Pause icon while guiding, walking icon otherwise.
     */
    private void setButtonState() {
        if (mGuidanceStarted) {
            mGuidanceFab.setImageResource(R.drawable.ic_pause_octagon_white);
        } else {
            mGuidanceFab.setImageResource(R.drawable.ic_walk_white);
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

        // The target stays fixed while guiding, so the info window does nothing then.
        if (mGuidanceStarted)
            return;

        // A missing tag, 0 or -1 marks a point that is not a stored place; any other tag is a
        // place id. For example, tag 12 starts PlaceDetailActivity with id 12, while tag 0 on the
        // active marker opens the save dialog.
        if (marker.getTag() == null ||
                marker.getTag().equals(0L) ||
                marker.getTag().equals(-1L))
        {
            // Only the active marker tagged 0 can be saved; a -1 or untagged marker does nothing.
            // The new entity has id 0, and its name falls back to the new-place title when the
            // marker has none.
            if (marker.equals(mActivePlaceMarker) &&
                    marker.getTag() != null && marker.getTag().equals(0L))
            {
                String markerName = (marker.getTitle() != null) ?
                        marker.getTitle() : getString(R.string.title_new_place);
                showSaveMarkerDialog(new PlaceEntity(0L,
                        markerName, marker.getPosition(), 0));
            }
        } else {
            Intent placeIntent = new Intent(this, PlaceDetailActivity.class);
            placeIntent.putExtra(Constants.INSTANCE_PLACE_ID, (long) marker.getTag());
            startActivity(placeIntent);
        }
    }

    /**
     * It adds a place entered manually ot via long tap on the map
     *
     * @param placeEntity
     */
    private void showSaveMarkerDialog(PlaceEntity placeEntity) {
        // Only the coordinates are prefilled from the entity; the name and description fields
        // start empty.
        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_save_marker, null);
        AlertDialog.Builder builderSave = new AlertDialog.Builder(this);
        builderSave.setView(view);

        EditText etLatitude = view.findViewById(R.id.et_lat);
        EditText etLongitude = view.findViewById(R.id.et_lng);
        EditText etName = view.findViewById(R.id.et_name);
        TextInputEditText etDesc = view.findViewById(R.id.et_desc);

        etLatitude.setText(String.valueOf(placeEntity.getLatLng().latitude));
        etLongitude.setText(String.valueOf(placeEntity.getLatLng().longitude));

        // These handlers only create the buttons. The real positive click is attached in the show
        // listener below, because the default handler would dismiss the dialog even when a check
        // fails.
        builderSave.setPositiveButton(R.string.save, (dialog, which) -> {
                }
        );
        builderSave.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
        });

        AlertDialog dialogSave = builderSave.create();
        dialogSave.setOnShowListener(dialogInterface -> {

            // Dialog buttons exist only after show, which is why the positive button is fetched
            // inside the show listener.
            Button buttonSavePlace = dialogSave.getButton(DialogInterface.BUTTON_POSITIVE);
            buttonSavePlace.setOnClickListener(v -> {
                // A blank or whitespace-only name stops the save with a toast and leaves the
                // dialog open.
                if (etName.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getApplicationContext(), getApplicationContext()
                                    .getString(R.string.place_must_have_name),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                String lat = etLatitude.getText().toString();
                String lng = etLongitude.getText().toString();

                // The typed coordinates replace the entity's location, so an edit in the dialog
                // moves the place. The visit time is set to the moment of saving.
                if (isValidCoordinates(lat, lng)) {
                    placeEntity.setTimeOfVisit(System.currentTimeMillis());
                    placeEntity.setPlaceLocation(
                            new PlaceLocation(Double.valueOf(lat), Double.valueOf(lng), 0));
                    placeEntity.setPlaceName(etName.getText().toString());
                    // The description is set only when the field returns text.
                    if (etDesc.getText() != null) {
                        placeEntity.setDescription(etDesc.getText().toString());
                    }
                    // The dialog closes after this call even when addNewPlace refuses the place
                    // because of the limit.
                    addNewPlace(placeEntity);
                    dialogSave.dismiss();
                } else {
                    Toast.makeText(getApplicationContext(), getApplicationContext()
                                    .getString(R.string.invalid_coordinate_format),
                            Toast.LENGTH_LONG).show();
                }
            });
        });
        dialogSave.show();
    }

    /**
     * Both strings must parse as doubles, with latitude from -90 to 90 and longitude from -180 to
     * 180, ends included. For example, "91" fails the range and "abc" fails parsing.
     */
    private boolean isValidCoordinates(String lat, String lng) {
        try {
            double dLat = Double.parseDouble(lat);
            double dLng = Double.parseDouble(lng);
            return !(dLat < -90.0 || dLat > 90.0 || dLng < -180.0 || dLng > 180.0);
        } catch (NumberFormatException e) {
            return false;
        }
    }


    /**
     * The view model comes from a factory keyed by the current target id, but only its count and
     * insert are used here.
     */
    private void addNewPlace(PlaceEntity place) {
        int placesLimit = getResources().getInteger(R.integer.places_count_limit);
        PlaceDetailViewModel viewModel = ViewModelProviders.of(this,
                new PlaceDetailViewModelFactory(getApplication(), mTargetPlaceId))
                .get(PlaceDetailViewModel.class);
        // Inserts only while the stored count is below the places_count_limit resource; at the
        // limit, a toast quotes the limit and nothing is saved.
        if (viewModel.getPlacesCount() < placesLimit) {
            viewModel.insert(place);
            Timber.i("A new place was added.");
            Toast.makeText(this, getString(R.string.msg_place_added), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, String.format(getString(R.string.warn_app_limits_for_list),
                    "2.1.0.4-Lite",
                    placesLimit),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When temporary mark is set, assign it an ID of 0
     *
     * @param point
     */
    @Override
    public void onMapLongClick(LatLng point) {
        setTempPlaceMark(point);
    }

    /**
     * Temporary mark has ID = 0
     * @param point
     */
    private void setTempPlaceMark(LatLng point) {
        if (mGuidanceStarted) {
            return;
        }

        // Id 0 marks an unsaved target. markPositions tags the marker 0 so its info window can
        // offer the save dialog, and the place list observer draws it as its own marker.
        mTargetPlaceId = 0L;
        // The title is the coordinate text built by PlaceTools.
        String title = PlaceTools.getPointCoordinates(point);
        mTargetPlace = new PlaceEntity(0L, title, point, 0);

        markPositions(point, 0, title);

        // Binding again hands the new target to the service at once.
        rebindLocationService();
        setButtonState();
    }


    /**
     * Created in onCreate and registered only while resumed.
     */
    private MyLocationReceiver myLocationReceiver;

    /**
     * Stores new location points after guidance is started
     */
    private class MyLocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A fix is used only when its accuracy radius in meters is below the
            // accuracy_track_limit resource. With a limit of 30, a 12 m fix is taken and a 45 m
            // fix gets the no-signal toast; a missing fix gets the same toast.
            Location receivedLocation =
                    intent.getParcelableExtra(LocationUpdatesService.EXTRA_LOCATION);
            if (receivedLocation != null && receivedLocation.getAccuracy() <
                    getResources().getInteger(R.integer.accuracy_track_limit)) {
                mMyLocation = receivedLocation;
                // Storing the fix lets the next onCreate start from it.
                PreferencesTools.putLocationInSharedPreferences(getApplicationContext(),
                        Constants.PREF_MY_LATEST_LOCATION, mMyLocation);

                // A fix arriving means guidance may be on, so the UI is matched to the preference.
                setGuidanceState();
            } else {
                Toast.makeText(getApplicationContext(),
                        R.string.msg_no_navigation_signal, Toast.LENGTH_LONG).show();
            }
        }

    }

    //region Compass and map rotation

    private SensorManager mSensorManager;

    /**
     * Buffer reused for each sensor event; getRotationMatrixFromVector fills a 4x4 matrix when
     * given 16 entries.
     */
    private float[] mRotationMatrix = new float[16];
    /**
     * Azimuth in degrees, without declination, at the last camera turn; set to 0 when compass mode
     * is switched on.
     */
    private double mOldAngle = 0;

    /**
     * Compensate global magnetic field because location of location should be taken into account.
     * Accuracy of compass is important here
     *
     * @param event
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        // Events are dropped unless compass mode is on; because any camera move switches to
        // manual, a user gesture pauses compass turning until the camera is idle.
        if (mMapRotationType != Constants.MAP_ROTATION_BY_COMPASS) {
            return;
        }

        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR)
            return;

        // orientation[0] is the azimuth in radians from -pi to pi. It is turned into degrees, and
        // the declination is added so the bearing refers to true north.
        SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
        float[] orientation = new float[3];
        SensorManager.getOrientation(mRotationMatrix, orientation);
        // The camera only turns when the azimuth moves more than half a degree since the last
        // turn, which stops small sensor jitter from moving the map. For example, 10.3 to 10.6
        // degrees is ignored, but 10.3 to 10.9 turns the map.
        if (Math.abs(Math.toDegrees(orientation[0]) - mOldAngle) > 0.5) {
            float angle = (float) Math.toDegrees(orientation[0]) + mDeclination;
            updateCamera(angle);
            // The reference angle moves only with the camera, so a slow drift adds up to a turn.
            mOldAngle = Math.toDegrees(orientation[0]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    /**
     * Calculates the geomagnetic field which is specific to the location of place.
     * Should be done one time from high accuracy location
     *
     * @return value of declination
     */
    private float getDeclination() {
        // Returns 0 when no location is known, leaving the compass on magnetic north. The field
        // model is evaluated at the current time and at the fix's altitude in meters.
        float declination = 0;
        if (mMyLocation != null) {
            GeomagneticField geomagneticField = new GeomagneticField(
                    (float) mMyLocation.getLatitude(),
                    (float) mMyLocation.getLongitude(),
                    (float) mMyLocation.getAltitude(),
                    System.currentTimeMillis()
            );
            declination = geomagneticField.getDeclination();
        }
        return declination;
    }

    /**
     * Rotates the camera according angle value
     *
     * @param angle
     */
    private void updateCamera(float angle) {
        // Nothing turns before onMapReady has stored the map.
        if (mMap == null ) {
            return;
        }

        CameraPosition position = mMap.getCameraPosition();
        if (position == null) {
            return;
        }
        // Keeps target and zoom, replaces the bearing with the angle and flattens the tilt;
        // moveCamera jumps without animation.
        CameraPosition cp = CameraPosition.builder(position).bearing(angle).tilt(0).build();
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
    }

    /**
     * Called for every moving the map camera for any reason, including zoom,
     * tilt, pan, or rotate.
     *
     * @param onCameraMoveStartedReason
     */
    @Override
    public void onCameraMoveStarted(int onCameraMoveStartedReason) {
        // Any move, even a zoom, sets manual mode so that compass events are dropped while the
        // camera moves.
        mMapRotationType = Constants.MAP_ROTATION_MANUAL;
    }

    /**
     * Called repeatedly when the camera stops moving: after each dragging, animation or move operation.
     * The callback is not called if another animation or move operation is started before the
     * previous operation finishes, or while the map is being dragged.
     */
    @Override
    public void onCameraIdle() {
        // The saved mode is restored, not the in-memory one, so the mode chosen with the button
        // survives gestures.
        mMapRotationType = PreferencesTools.getMapRotationType(this);
    }

    // Click on the 2 states rotation type button
    public void onClickMapRotationType(View view) {
        // Steps manual to compass and wraps back to manual. The choice is saved at once so that
        // onCameraIdle restores it.
        if (mMapRotationType < Constants.MAP_ROTATION_BY_COMPASS) {
            mMapRotationType += 1;
        } else {
            mMapRotationType = Constants.MAP_ROTATION_MANUAL;
        }
        PreferencesTools.setMapRotationType(this, mMapRotationType);
        setMapRotationTypeIcon(mMapRotationType);
        if (mMapRotationType == Constants.MAP_ROTATION_BY_COMPASS) {
            // With the reference at 0, the first compass event turns the map unless the azimuth is
            // within half a degree of 0.
            mOldAngle = 0;
        }
        Toast.makeText(this, getString(R.string.map_rotation) + " " +
                PreferencesTools.getMapRotationTypeStr(this) , Toast.LENGTH_LONG).show();
    }

    private void setMapRotationTypeIcon(int iconIndex) {
        // Any value other than compass shows the manual icon.
        int iconId = (iconIndex == Constants.MAP_ROTATION_BY_COMPASS)
                ? R.drawable.ic_rotation_by_compass
                : R.drawable.ic_rotation_manual;
        AppCompatImageButton button = findViewById(R.id.btn_rotation_type);
        button.setImageResource(iconId);
    }

    //endregion

    /**
     * The currently selected target place stored as Markers
     * When target place sets, it is displayed as Markers and the Marker is its tag
     * @param marker
     * @return
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false while guiding keeps the default centring and info window but leaves the
        // target unchanged.
        if (mGuidanceStarted) {
            return false;
        }
        mActivePlaceMarker = marker;
        // The marker's tag becomes the target id: a stored place id, 0 for a temporary point, or
        // -1 for the default target.
        mTargetPlaceId = (Long) marker.getTag();

        // Redraws places and puts the active marker at this position with no accuracy circle,
        // tagged with the id just set.
        markPositions(marker.getPosition(), 0, marker.getTitle());
        mActivePlaceMarker.showInfoWindow();

        // The service receives the marker's position under the generic destination name; the
        // marker keeps its own title.
        mTargetPlace = new PlaceEntity(mTargetPlaceId,
                getString(R.string.destination), marker.getPosition(), 0);

        rebindLocationService();
        setButtonState();

        // Return false to indicate that we have not consumed the event and that we wish
        // for the default behavior to occur (which is for the camera to move such that the
        // marker is centered and for the marker's info window to open, if it has one).
        return false;
    }

    /**
     * Service must be binded and unbinded each time when a new point is setting
     */
    private void rebindLocationService() {
        // Unbinding first leaves one binding at a time. The new intent carries the target and the
        // current track id, and BIND_AUTO_CREATE creates the service if it is not running.
        if (mBound) {
            unbindService(mServiceConnection);
        }
        Intent intent = new Intent(this, LocationUpdatesService.class);
        intent.putExtra(LocationUpdatesService.EXTRA_TARGET_PLACE, mTargetPlace);
        intent.putExtra(LocationUpdatesService.EXTRA_TRACK_ID, mCurrentTrackId);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Keeps mService and mBound in step with the binding. The binder is cast to the service's
     * local binder, which works only for a service in this process.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mBound = false;

        }
    };

    /**
     * Null until the first connection; used to start and stop location updates.
     */
    private LocationUpdatesService mService = null;

    // Whether the service is bound
    private boolean mBound = false;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the guidance flag matters; changes to any other key are ignored.
        if (key.equals(PreferencesTools.KEY_REQUESTING_LOCATION_UPDATES)) {
            setGuidanceState();
        }
    }

    /**
     * The same keys are read back in onCreate and onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(Constants.INSTANCE_IMAGE_TYPE, mMapImageType);
        outState.putParcelable(Constants.INSTANCE_PLACE_ENTITY, mTargetPlace);
        outState.putLong(Constants.INSTANCE_PLACE_ID, mTargetPlaceId);
        outState.putLong(Constants.INSTANCE_TRACK_ID, mCurrentTrackId);
        // The list casts rely on the lists being ArrayLists, as lists read from an intent or
        // Bundle are; a null list is stored as null.
        outState.putParcelableArrayList(Constants.INSTANCE_TRACK_POINTS,
                (ArrayList<? extends Parcelable>) mTargetTrack);
        outState.putParcelableArrayList(Constants.INSTANCE_STORED_TRACKS,
                (ArrayList<? extends Parcelable>)mStoredTracks);
        if (mActivePlaceMarker != null) {
            // The destination position is written only when an active marker exists.
            outState.putParcelable(Constants.INSTANCE_DESTINATION, mActivePlaceMarker.getPosition());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // Feeds populateMapWithPlacesAndTrack, which redraws the map from the place list.
        mPlaceListViewModel = ViewModelProviders.of(this).get(PlaceListViewModel.class);

        // A stored fix lets declination and a default target be worked out before any new fix
        // arrives.
        mMyLocation = PreferencesTools.getLocationFromSharedPreferences(this, Constants.PREF_MY_LATEST_LOCATION);

        mMapRotationType = PreferencesTools.getMapRotationType(this);
        setMapRotationTypeIcon(mMapRotationType);

        AppCompatImageButton button = findViewById(R.id.btn_rotation_type);
        button.setOnClickListener(v -> onClickMapRotationType(v));

        button = findViewById(R.id.btn_mute);

        if (PreferencesTools.isVoiceEnabled(this)) {
            button.setImageResource(R.drawable.ic_volume_up);
        } else {
            button.setImageResource(R.drawable.ic_volume_off);
        }

        button.setOnClickListener(v -> {
            setSwitchMuteMode(v);
        });

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Computed once from whatever location is known at this point; later fixes do not change
        // it.
        mDeclination = getDeclination();

        NetworkStateViewModel networkStateViewModel = ViewModelProviders.of(this)
                .get(NetworkStateViewModel.class);
        networkStateViewModel.isNetworkAvailable().observe(this, networkStatus -> {
            if (!networkStatus)
                showTurnNetworkOnMessage();
        });

        // The method will not work below API 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23, the user is sent to the battery optimization exemption screen when the
            // app is not yet exempt. When it is exempt and the stored version code differs from
            // 73, a notice is shown instead. The code is then stored whichever branch ran.
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                } else {
                    if (73 != PreferencesTools.getAppVersionCode(this)) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        alertDialog.setTitle(R.string.attention)
                                .setMessage(getString(R.string.msg_version_was_changed))
                                .setPositiveButton(R.string.ok, null);
                        alertDialog.create().show();
                    }
                }
            }
            PreferencesTools.setAppVersionCode(this);
        }

        myLocationReceiver = new MyLocationReceiver();

        // When guidance was left on by an earlier run, a revoked permission is requested again.
        if (PreferencesTools.requestingLocationUpdates(this)) {
            if (!checkLocationPermissions()) {
                requestLocationPermissions();
            }
        }

        // Any stored type other than normal counts as hybrid.
        mMapImageType = !(PreferencesTools.getMapType(this) == GoogleMap.MAP_TYPE_NORMAL);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(Constants.INSTANCE_TRACK_POINTS)) {
                mTargetTrack = intent.getParcelableArrayListExtra(Constants.INSTANCE_TRACK_POINTS);
            }
            if (intent.hasExtra(Constants.INSTANCE_STORED_TRACKS)) {
                mStoredTracks = intent.getParcelableArrayListExtra(Constants.INSTANCE_STORED_TRACKS);
            }
            if (intent.hasExtra(Constants.INSTANCE_CURRENT_LOCATION)) {
                mMyLocation = intent.getParcelableExtra(Constants.INSTANCE_CURRENT_LOCATION);
            }

            // Target place passed in the intent extras
            if (mTargetPlaceId == -1L && intent.hasExtra(Constants.INSTANCE_PLACE_ID) ) {
                // A place id from the extras comes with its entity; -1 is the value that means no
                // id was set yet.
                mTargetPlaceId = intent.getLongExtra(Constants.INSTANCE_PLACE_ID, -1L);
                mTargetPlace = intent.getParcelableExtra(Constants.INSTANCE_PLACE_ENTITY);
            } else {
                // Or started via link tapped
                Uri uri = getIntent().getData();
                if (uri != null && uri.isHierarchical()) {
                    Timber.i("MapActivity started via link has been clicked: %s", getIntent().getDataString());
                    // For a link ending in ?q=55.75,37.61, latitude 55.75 and longitude 37.61
                    // become a temporary target with id 0.
                    String geo = uri.getQueryParameter("q");
                    if (geo != null) {
                        // The query is split as "lat,lng"; a value with no comma or a non-number
                        // leaves the map without a target from the link.
                        String[] values = geo.split(",");
                        try {
                            float latitude = Float.valueOf(values[0]);
                            float longitude = Float.valueOf(values[1]);
                            mTargetPlaceId = 0L;
                            mTargetPlace = new PlaceEntity(0L,
                                    getString(R.string.destination), new LatLng(latitude, longitude), 0);
                        } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignore) { }
                    }
                }
            }
        }
        // With a known position and nothing else to show, the user's own position becomes the
        // target entity, with id 0, while mTargetPlaceId stays -1.
        if (mMyLocation !=null && mTargetPlace == null && mTargetTrack == null && mStoredTracks == null) {
            mTargetPlace = new PlaceEntity(0L,
            getString(R.string.destination),
                    new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude()),
                    0);
        }

        // Saved state overrides values from the intent and the link, so a recreated activity keeps
        // the target the user picked.
        if (savedInstanceState != null) {
            mTargetPlaceId = savedInstanceState.getLong(Constants.INSTANCE_PLACE_ID);
            mCurrentTrackId = savedInstanceState.getLong(Constants.INSTANCE_TRACK_ID);

            if (savedInstanceState.containsKey(Constants.INSTANCE_PLACE_ENTITY)) {
                mTargetPlace = savedInstanceState.getParcelable(Constants.INSTANCE_PLACE_ENTITY);
            }

            if (savedInstanceState.containsKey(Constants.INSTANCE_TRACK_POINTS)) {
                mTargetTrack = savedInstanceState.getParcelableArrayList(Constants.INSTANCE_TRACK_POINTS);
            }

            if (savedInstanceState.containsKey(Constants.INSTANCE_STORED_TRACKS)) {
                mStoredTracks = savedInstanceState.getParcelableArrayList(Constants.INSTANCE_STORED_TRACKS);
            }
        }

        // A fresh start takes the next track id from preferences; a restored instance keeps its
        // own track id.
        if (mCurrentTrackId == 0) {
            mCurrentTrackId = PreferencesTools.getNextTrackId(getApplicationContext());
        }

        CheckBox switchButton = findViewById(R.id.btn_switch_map_type);
        switchButton.setChecked(mMapImageType);
        // Saves the choice, then setupMap applies the type and also redraws markers and binds
        // again.
        switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                PreferencesTools.setMapType(getApplicationContext(), GoogleMap.MAP_TYPE_HYBRID);
            } else {
                PreferencesTools.setMapType(getApplicationContext(), GoogleMap.MAP_TYPE_NORMAL);
            }
            mMapImageType = isChecked;
            setupMap();
        });

        mGuidanceFab = findViewById(R.id.fab_guidance);
        // Without a target, a toast asks for one. Otherwise a click stops the running track, or,
        // when permission is held, starts updates on a bound service and observes the current
        // track; without permission it only asks for it. setGuidanceState then reads the
        // preference flag.
        mGuidanceFab.setOnClickListener(view -> {
            if (mTargetPlace == null) {
                Toast.makeText(getApplication(),
                        getString(R.string.pick_target_place_on_map),
                        Toast.LENGTH_LONG).show();
            } else {
                if (mGuidanceStarted) {
                    stopTracking(mCurrentTrackId);
                } else {
                    if (!checkLocationPermissions()) {
                        requestLocationPermissions();
                    } else {
                        // Updates start only when the service is already bound.
                        if (mService != null) {
                            mService.requestLocationUpdates();
                        }
                        setupCurrentTrackViewModel();
                    }
                }
                setGuidanceState();
            }
        });

        mTrackListViewModel = ViewModelProviders.of(this).get(TrackListViewModel.class);

        // onMapReady runs once the fragment's map is ready; every drawing step waits for it.
        SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map));
                if (mapFragment != null)
            mapFragment.getMapAsync(this);

        showAdView();

        // The start count raises the ad chance in getAdChance.
        PreferencesTools.incNumberOfStarts(this);
    }

    private void showTurnNetworkOnMessage() {
        Toast.makeText(this, getString(R.string.msg_no_internet_for_map),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Flips the stored flag, so the branch tests the old value: voice on before means the icon and
     * toast now say off.
     */
    private void setSwitchMuteMode(View v) {
        boolean isVoiceEnabled = PreferencesTools.isVoiceEnabled(this);
        PreferencesTools.setVoiceEnabled(this, !isVoiceEnabled);

        int imageId;
        String message;
        if (isVoiceEnabled) {
            imageId = R.drawable.ic_volume_off;
            message = getString(R.string.voice_prompts_off);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else {
            imageId = R.drawable.ic_volume_up;
            message = getString(R.string.voice_prompts_on);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

        }
        AppCompatImageButton button = findViewById(R.id.btn_mute);
        button.setImageResource(imageId);
    }

    /**
     * Picks a whole number from 0 to 119 and returns true when it is below four times the start
     * count. Ten starts give 40 chances in 120, about one in three; 30 or more starts always
     * return true, and 0 starts never do.
     */
    private boolean getAdChance(int appStart) {
        int rand = (int)(Math.random() * 120);
        return appStart * 4 > rand;
    }

    /**
     * An ad is shown only in portrait, outside guidance, and when the chance allows; each time it
     * is shown, a new request is loaded.
     */
    private void showAdView() {
        boolean isPortrait = getResources().getBoolean(R.bool.isPortrait);
        mAdView = findViewById(R.id.adView_map);
        if (isPortrait && !mGuidanceStarted &&
                getAdChance(PreferencesTools.getNumberOfStarts(this))) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.setVisibility(View.VISIBLE);
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    private GoogleMap mMap;

    /**
     * Camera listeners are set as soon as the map exists; the other map listeners wait for
     * setupMap, which first needs the permission.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnCameraIdleListener(this);
        mMap.setOnCameraMoveStartedListener(this);

        PlaceDetailViewModelFactory placeDetailViewModelFactory =
                new PlaceDetailViewModelFactory(getApplication(), mTargetPlaceId);
        // A map re-created while guidance is on observes the current track again.
        if (PreferencesTools.requestingLocationUpdates(this)) {
            setupCurrentTrackViewModel();
        }

        // For a stored place id, the entity is loaded first and the map set up when it arrives.
        // The observer removes itself, so later edits to the place do not set the map up again.
        // Ids -1 and 0 skip loading.
        if (mTargetPlaceId != -1L && mTargetPlaceId != 0L) {
            mPlaceViewModel = ViewModelProviders.of(this, placeDetailViewModelFactory)
                    .get(PlaceDetailViewModel.class);

            mPlaceViewModel.getPlace().observe(this, new Observer<PlaceEntity>() {
                @Override
                public void onChanged(@Nullable PlaceEntity place) {
                    mPlaceViewModel.getPlace().removeObserver(this);
                    mTargetPlace = place;
                    setupMap();
                }
            });
        } else {
            setupMap();
        }
    }

    /**
     * Creates viewModel for current tracking data.
     * Fetches the route for the currently tracking person and renders it as Polyline.
     * Adds flags to it.
     */
    private void setupCurrentTrackViewModel() {

        // Drops the observer made by an earlier call before making a new one.
        if (mTrackObserver != null) {
            mTrackListViewModel.loadTrack(mCurrentTrackId).removeObserver(mTrackObserver);
            mTrackObserver = null;
        }

        mTrackObserver = trackPoints -> {

            // Nothing is drawn before the map exists or for an empty list.
            if (mMap == null || trackPoints == null) {
                return;
            }

            int items = trackPoints.size();
            if (items > 0) {
                // Lists whose first point belongs to another track id are skipped, so a finished
                // track is not drawn once the id has moved on.
                if (trackPoints.get(0).getTrackId() != mCurrentTrackId) {
                    return;
                }

                showCurrentTrackAndFlags(trackPoints);

                // The last point counts as the current position; the direction line runs from it
                // to the target.
                TrackPoint currentPoint = trackPoints.get(trackPoints.size()-1);
                LatLng currentLatLng = new LatLng(currentPoint.getLatitude(), currentPoint.getLongitude());
                showDirectionLine(currentLatLng);
            }
        };

        mTrackListViewModel.loadTrack(mCurrentTrackId).observe(this, mTrackObserver);
    }

    private Observer<List<TrackPoint>> mTrackObserver;
    private PlaceDetailViewModel mPlaceViewModel;

    /**
     * A single track from the intent or saved state; it is drawn in cyan and frames the camera
     * when there is no target.
     */
    private List<TrackPoint> mTargetTrack;
    /**
     * Tracks drawn together; their combined bounds frame the camera when there is neither a target
     * nor a single track.
     */
    private List<Track> mStoredTracks;
    private PlaceEntity mTargetPlace;
    /**
     * -1 means no target, 0 an unsaved point, and any other value a stored place id; markPositions
     * copies it into the active marker's tag.
     */
    private long mTargetPlaceId = -1L;
    private Circle mActivePlaceCircle;
    /**
     * Track the service records into; 0 until onCreate fetches the next id from preferences.
     */
    private long mCurrentTrackId = 0L;

    private Polyline mDirectionLine;
    private TrackListViewModel mTrackListViewModel;

    /**
     * Shows place's points as a Polyline and the flags at the first and last points.
     * Saves flags for the latest and previous points.
     * Calculates and shows the dashed line between previous and latest flags.
     * @param pointsList
     */
    private void showCurrentTrackAndFlags(List<TrackPoint> pointsList) {

        if (pointsList == null || pointsList.size() == 0) {
            return;
        }

        // Each observer call brings the whole track, so the old line and flags go first.
        removeCurrentTrack();

        List<LatLng> points = new ArrayList<>();
        for (TrackPoint point: pointsList) {
            points.add(new LatLng(point.getLatitude(), point.getLongitude()));
        }

        PolylineOptions polylineOptions = new PolylineOptions().addAll(points)
                .width(12).color(Color.BLUE);
        mTrackLine = mMap.addPolyline(polylineOptions);
        mTrackLine.setStartCap(new RoundCap());
        mTrackLine.setEndCap(new RoundCap());

        // Flag positions are read from preferences rather than from the track list; each flag, and
        // the sight line between them, is drawn only when its location is stored.
        Location prevLocation = PreferencesTools
                .getLocationFromSharedPreferences(this, Constants.PREF_PREV_MARKER_LOCATION);

        if (prevLocation != null) {
            if (mPrevMarker != null) mPrevMarker.remove();
            MarkerOptions m = new MarkerOptions()
                    .position(new LatLng(
                            prevLocation.getLatitude(),
                            prevLocation.getLongitude()
                    ))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_golf_course_red));
            mPrevMarker = mMap.addMarker(m);
        }

        Location latestLocation = PreferencesTools
                .getLocationFromSharedPreferences(this, Constants.PREF_LATEST_MARKER_LOCATION);

        if (latestLocation != null) {
            if (mLatestMarker != null) mLatestMarker.remove();
            MarkerOptions m = new MarkerOptions()
                    .position(new LatLng(
                            latestLocation.getLatitude(),
                            latestLocation.getLongitude()
                    ))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_golf_course_red));
            mLatestMarker = mMap.addMarker(m);
        }

        if (prevLocation != null && latestLocation != null) {
            if (mSightLine != null) {
                mSightLine.remove();
            }
            PolylineOptions sightLine = getDashedLineOptions(
                    new LatLng(
                            prevLocation.getLatitude(),
                            prevLocation.getLongitude()
                    ),
                    new LatLng(
                            latestLocation.getLatitude(),
                            latestLocation.getLongitude()
                    ));
            mSightLine = mMap.addPolyline(sightLine);
        }
    }

    private PolylineOptions getDashedLineOptions(LatLng from, LatLng to) {
        // The pattern repeats a 12-pixel gap and then a 36-pixel dash along a 6-pixel red line
        // between the two points.
        final int DASH_LENGTH = 36;
        final int GAP_LENGTH = 12;
        PatternItem DASH = new Dash(DASH_LENGTH);
        PatternItem GAP = new Gap(GAP_LENGTH);
        List<PatternItem> PATTERN_DASHED = Arrays.asList(GAP, DASH);

        return new PolylineOptions()
                .add(from)
                .add(to)
                .width(6)
                .pattern(PATTERN_DASHED)
                .color(Color.RED);
    }

    private void showStoredTrack(List<TrackPoint> track, @ColorInt int color) {
        if (track == null || track.size() == 0 ) {
            return; //nothing to draw: no points at all
        }

        List<LatLng> points = new ArrayList<>();
        LatLng latLng;
        Circle currentPosition = null;
        // The accuracy zones are an option read from preferences.
        boolean isShowAccuracyZone = PreferencesTools.isAccuracyOnTracks(this);

        boolean isFirst = true;
        for (TrackPoint point: track) {
            latLng = new LatLng(point.getLatitude(), point.getLongitude());
            points.add(latLng);
            // Add point to set the first one always visible on map. Wait for the second to enable the arrow
            if (!isFirst) {
                // Each point after the first gets a 0.2 m circle with a thick stroke that shows as
                // a dot; only the last dot is hidden afterwards, and a one-point track gets none.
                currentPosition = mMap.addCircle(new CircleOptions()
                        .center(latLng)
                        .radius(0.2)
                        .strokeWidth(16)
                        .strokeColor(color));
            }
            // The radius is the point's sigma in meters. The mask keeps the color's RGB and sets
            // alpha to 0x0d, about 5% opacity; for example, opaque 0xFF00FFFF becomes 0x0D00FFFF.
            if (isShowAccuracyZone) {
                mMap.addCircle(new CircleOptions()
                        .center(latLng)
                        .radius(point.getSigma())
                        .strokeColor(color)
                        .strokeWidth(1)
                        .fillColor(color & 0x0dffffff));
            }
            isFirst = false;
        }

        // Hides the dot on the last point, where the end cap arrow is drawn.
        if (currentPosition != null) {
            currentPosition.setVisible(false);
        }

        PolylineOptions polylineOptions = new PolylineOptions().addAll(points)
                .width(9)
                .color(color);
        // The line is added after the dots. Both caps are bitmaps with a reference stroke width of
        // 150 pixels, so on this 9-pixel line they are scaled by 9/150.
        Polyline path = mMap.addPolyline(polylineOptions);

        // Mirror images: up for end flag, down for start flag
        path.setStartCap(new CustomCap(
                BitmapDescriptorFactory.fromResource(R.mipmap.ic_arrow_down_cyan), 150));
        path.setEndCap(new CustomCap(
                        BitmapDescriptorFactory.fromResource(R.mipmap.ic_arrow_up_cyan), 150));
    }

    /**
     * Removes the current track line and both flags; the sight line and the direction line are
     * removed by their own calls.
     */
    private void removeCurrentTrack() {
        if (mTrackLine != null) {
            mTrackLine.remove();
        }
        if (mPrevMarker != null) {
            mPrevMarker.remove();
        }
        if (mLatestMarker != null) {
            mLatestMarker.remove();
        }
    }

    private void setupMap() {
        // setMyLocationEnabled needs the permission, so the check comes first. Without it, the
        // method asks with REQUEST_LOCATION_PERMISSION and returns; a grant calls it again.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_PERMISSION);
            setGuidanceState();
            return;
        } else {
            if (mMapImageType) {
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            mMap.setOnMapLongClickListener(this);
            mMap.setOnInfoWindowClickListener(this);
            mMap.setOnMarkerClickListener(this);
            UiSettings uiSettings = mMap.getUiSettings();
            mMap.setMyLocationEnabled(true);
            if (uiSettings != null) {
                uiSettings.setMapToolbarEnabled(true);
                uiSettings.setAllGesturesEnabled(true);
                uiSettings.setRotateGesturesEnabled(true);
                uiSettings.setZoomControlsEnabled(true);
                uiSettings.setMyLocationButtonEnabled(true);
                uiSettings.setCompassEnabled(true);
            }
        }

        // Tracks are drawn by the place list observer; markPositions below starts the same
        // observer again.
        if (mTargetTrack != null || mStoredTracks != null) {
            populateMapWithPlacesAndTrack();
        }

        // The accuracy radius is the sigma of the target's location; 0 draws no circle.
        if (mTargetPlace != null) {
            markPositions(mTargetPlace.getLatLng(),
                    mTargetPlace.getPlaceLocation().getSigma(),
                    mTargetPlace.getPlaceName());
            rebindLocationService();
        }

        // With a target, the camera animates to it at zoom 16; otherwise it frames the single
        // track, or the stored tracks. Because && binds tighter than ||, the size check applies
        // only to the stored list.
        if (mTargetPlace != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mTargetPlace.getLatLng(), 16));
        } else if (mTargetTrack != null || mStoredTracks != null && mStoredTracks.size() > 0) {
            LatLngBounds bounds;
            if(mTargetTrack != null) {
                // Shows one last track
                bounds = PlaceTools.getTrackBounds(mTargetTrack);
            } else {
                // has mStoredTracks info !
                bounds = PlaceTools.getBoundOfTracks(mStoredTracks);
            }
            if (bounds != null) {
                // The bounds fill the whole display with a padding of a quarter of its width; a
                // 1080 by 1920 display gives 270 pixels.
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;
                mMap.moveCamera(CameraUpdateFactory
                        .newLatLngBounds(bounds, width, height, width/4));
            }
        }
        setGuidanceState();
    }

    /**
     * Flag at the previous marker location
     */
    private Marker mPrevMarker;

    /**
     * Marks the target place with a marker and, when accuracy is known, an accuracy circle
     *
     * @param point
     * @param accuracy
     * @param title
     */
    private void markPositions(LatLng point, int accuracy, String title) {
        // Existing places and tracks are drawn first so that the active marker added below is not
        // the one being redrawn; the clear in the observer draws the target's marker again.
        populateMapWithPlacesAndTrack(); // to redraw marks when screen rotates
        if (point != null) {
            title = (title != null) ? title : "";
            // The previous active marker and circle are removed, so one target mark stays.
            if (mActivePlaceMarker != null) mActivePlaceMarker.remove();
            if (mActivePlaceCircle != null) mActivePlaceCircle.remove();

            mActivePlaceMarker = mMap
                                .addMarker(new MarkerOptions()
                                .position(point)
                                .title(title));
            // The circle's radius is the accuracy in meters; zero or less draws none.
            if (accuracy > 0) {
                mActivePlaceCircle = mMap.addCircle(new CircleOptions()
                        .center(point)
                        .radius(accuracy)
                        .strokeColor(Color.RED)
                        .strokeWidth(1)
                        .fillColor(Color.argb(15, 255, 0, 0)));
            }

            // Click handlers read this tag, so mTargetPlaceId must already hold the new id, as
            // both callers ensure.
            mActivePlaceMarker.setTag(mTargetPlaceId);
        }
    }

    private void showDirectionLine(LatLng currentPosition) {
        // Needs a target, a position and a map; the old line is removed first so only one is
        // shown.
        if (mTargetPlace == null || currentPosition == null || mMap == null) {
            return;
        }

        removeDirectionLine();

        // Runs from the given position to the target's stored coordinates, 9 pixels wide, with a
        // red arrow cap at the target end drawn at a reference width of 36 pixels.
        PolylineOptions polylineOptions = new PolylineOptions()
                .add(currentPosition, new LatLng(
                        mTargetPlace.getPlaceLocation().getLatitude(),
                        mTargetPlace.getPlaceLocation().getLongitude()))
                .width(9).color(Color.RED);
        mDirectionLine = mMap.addPolyline(polylineOptions);

        mDirectionLine.setEndCap(new CustomCap(BitmapDescriptorFactory
                .fromResource(R.mipmap.arrow_up_red_128), 36));
    }

    private Marker mLatestMarker;

    private PlaceListViewModel mPlaceListViewModel;

    private void populateMapWithPlacesAndTrack() {
        // The earlier observer is removed, so a change to the place list redraws the map once.
        mPlaceListViewModel.getAllPlaces().removeObservers(this);
        // Because of the clear below, every later change to the place list repaints the whole map,
        // not only the markers that changed.
        mPlaceListViewModel.getAllPlaces().observe(this, new Observer<List<PlaceEntity>>() {
            @Override
            public void onChanged(@Nullable List<PlaceEntity> placeEntities) {
                Timber.d("Updating list of places from LiveData in ViewModel from MapActivity");
                if (placeEntities == null) {
                    return;
                }
                // Clearing the map removes every marker, circle and polyline, including the active
                // marker and track lines, so they are drawn again below.
                mMap.clear();
                int color;

                for (PlaceEntity place: placeEntities) {
                    // Places other than the target are drawn azure at 70% opacity with cyan
                    // circles; the target place is red, with its info window open.
                    if (place.getId() != mTargetPlaceId) {
                        mMap.addMarker(new MarkerOptions()
                                .position(place.getLatLng())
                                .title(place.getPlaceName())
                                .icon(BitmapDescriptorFactory.defaultMarker(
                                        BitmapDescriptorFactory.HUE_AZURE)).alpha(0.7f))
                                .setTag(place.getId());
                        color = getResources().getColor(R.color.colorCyan);
                    } else {
                        Marker m = mMap.addMarker(new MarkerOptions()
                                .position(place.getLatLng())
                                .title(place.getPlaceName())
                                .icon(BitmapDescriptorFactory.defaultMarker(
                                        BitmapDescriptorFactory.HUE_RED)).alpha(0.7f));
                        m.setTag(place.getId());
                        m.showInfoWindow();
                        color = Color.RED;
                    }

                    // The accuracy circle uses the same 5% alpha mask as the track zones, in the
                    // marker's color.
                    if (place.getLocation().getAccuracy() > 0) {

                        mMap.addCircle(new CircleOptions()
                                .center(place.getLatLng())
                                .radius(place.getLocation().getAccuracy())
                                .strokeColor(color)
                                .strokeWidth(1)
                                .fillColor(color & 0x0dffffff));
                    }
                }

                // A target that is not a stored place (id 0) has its own marker
                if (mTargetPlace != null && mTargetPlace.getId() == 0L) {
                    // The tag is mTargetPlaceId: 0 after a long press or a link, -1 for the
                    // default target built from the user's position. Only 0 lets the info window
                    // offer saving.
                    mActivePlaceMarker = mMap.addMarker(new MarkerOptions()
                            .position(mTargetPlace.getLatLng())
                            .title(mTargetPlace.getPlaceName()));
                    mActivePlaceMarker.setTag(mTargetPlaceId);
                }

                // Both the stored tracks and the single track are drawn again after the clear, all
                // in cyan.
                if (mStoredTracks != null) {
                    for (Track track: mStoredTracks) {
                        showStoredTrack(track.getListOfPoints(), getResources().getColor(R.color.colorCyan));
                    }
                }

                if (mTargetTrack != null) {
                    showStoredTrack(mTargetTrack, getResources().getColor(R.color.colorCyan));
                }
            }
        });
    }

    private void removeDirectionLine() {
        if (mDirectionLine != null) {
            mDirectionLine.remove();
        }
    }

    /**
     * Leaving while guiding stops updates and writes the track header before the activity goes.
     */
    @Override
    public void onBackPressed() {
        if (mGuidanceStarted) {
            stopTracking(mCurrentTrackId);
        }
        super.onBackPressed();
    }

    /**
     * Stops location updates, switches to the next track id and writes the header
     * of the finished track.
     *
     * @param trackId id of the finished track
     */
    private void stopTracking(long trackId) {
        // Removes the sight line, stops updates on a bound service, moves to a new track id, and
        // writes the header for the id passed in.
        if (mSightLine != null) {
            mSightLine.remove();
        }
        if (mService != null) {
            mService.removeLocationUpdates();
        }
        // setNextTrackId stops observing the track held in mCurrentTrackId, so it runs while that
        // field still holds the finished id.
        setNextTrackId();
        mTrackListViewModel.writeTrackHeader(trackId);
    }



    private void setNextTrackId() {
        // Nothing happens before onCreate has created the track view model.
        if (mTrackListViewModel == null) {
            return;
        }

        // Stop observing the finished track
        mTrackListViewModel.loadTrack(mCurrentTrackId).removeObservers(this);

        // Fetch a new track id off the main thread
        AppExecutors.getInstance().diskIO().execute(() -> {
            // The view model supplies the new id on the disk thread; preferences are written only
            // when the value differs, so the next onCreate starts with it.
            long anotherTrackId = mTrackListViewModel.getNewTrackId();
            if (  anotherTrackId != PreferencesTools.getNextTrackId(getApplicationContext())) {
                PreferencesTools.setNextTrackId(getApplicationContext(), anotherTrackId);
            }
            // The id and the binding change on the main thread, where they are read; a map
            // stopped by then is unbound and does not bind again.
            runOnUiThread(() -> {
                mCurrentTrackId = anotherTrackId;
                // Binding again passes the new track id to the service; when unbound, the id is
                // sent at the next bind.
                if (mBound) rebindLocationService();
            });
        });
    }
}
