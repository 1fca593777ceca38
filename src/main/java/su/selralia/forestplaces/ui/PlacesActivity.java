package su.selralia.forestplaces.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.LocationServices;
import com.google.android.material.tabs.TabLayout;

import su.selralia.forestplaces.Constants;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.utils.PreferencesTools;
import su.selralia.forestplaces.vm.PlaceListViewModel;

import timber.log.Timber;

/**
 * Launcher screen: the tabs Points and Tracks, and the main menu that acts on the tab shown.
 */
public class PlacesActivity extends AppCompatActivity {

    /** Implemented by the tabs: re-sorts the list; false when it could not be sorted. */
    public interface SortablePlaces {
        boolean setSortOrder(int sortOrderId, Location currentLocation);
    }

    /** Implemented by the tabs: the main menu's operations on the picked places. */
    public interface GroupOperationWithPlaces {
        void deletePlaces();
        void showPlacesOnMap();
    }

    static final int TAB_TRACKS = 1;

    private ViewPager mViewPager;
    private PlacesPagerAdapter mAdapter;
    private Location mCurrentLocation;
    private int mSortOrderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_places);

        mSortOrderId = PreferencesTools.getSortOrder(this);
        if (savedInstanceState != null) {
            mSortOrderId = savedInstanceState.getInt(Constants.INSTANCE_SORT_ORDER_ID, mSortOrderId);
            mCurrentLocation = savedInstanceState.getParcelable(Constants.INSTANCE_CURRENT_LOCATION);
        }

        mAdapter = new PlacesPagerAdapter(getSupportFragmentManager(), this, mCurrentLocation, mSortOrderId);
        mViewPager = findViewById(R.id.view_pager);
        mViewPager.setAdapter(mAdapter);
        // The Delete item depends on the tab shown
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidateOptionsMenu();
            }
        });
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        getMyLocation();
    }

    /**
     * Asks for the location permission if missing; onRequestPermissionsResult calls back here once
     * it is granted. The last known fix goes to the tab shown and is kept for later sorts.
     */
    private void getMyLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    Constants.REQUEST_PERMISSIONS_REQUEST_LOCATION);
            return;
        }
        LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                .addOnSuccessListener(this, location -> {
                    if (location != null) {
                        mCurrentLocation = location;
                        getShownTab().setSortOrder(mSortOrderId, mCurrentLocation);
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.REQUEST_PERMISSIONS_REQUEST_LOCATION) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getMyLocation();
            } else {
                // Without a location the lists can still be sorted by time
                Timber.w("Location permission was denied or request was cancelled.");
            }
        }
    }

    /** The fragment of the tab shown (the adapter returns the live one). */
    private SortablePlaces getShownTab() {
        return (SortablePlaces) mAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
    }

    /** The choice is kept only when the tab shown could apply it. */
    private void setSortOrder(int sortOrderId) {
        if (getShownTab().setSortOrder(sortOrderId, mCurrentLocation)) {
            mSortOrderId = sortOrderId;
            PreferencesTools.setSortOrder(this, sortOrderId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_places, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Deletion is offered for tracks only
        menu.findItem(R.id.action_delete).setVisible(mViewPager.getCurrentItem() == TAB_TRACKS);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sort_by_distance:
                setSortOrder(Constants.ORDER_BY_DISTANCE);
                return true;
            case R.id.action_sort_by_time:
                setSortOrder(Constants.ORDER_BY_TIME);
                return true;
            case R.id.action_map:
                ((GroupOperationWithPlaces) getShownTab()).showPlacesOnMap();
                return true;
            case R.id.action_delete:
                ((GroupOperationWithPlaces) getShownTab()).deletePlaces();
                return true;
            case R.id.action_backup:
                startActivityForResult(new Intent(this, BackupActivity.class), Constants.REQUEST_BACKUP_RESTORE);
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // BackupActivity sets no result code, so every return from it may follow a restore:
        // reopen the database, and let the tabs observe its lists when they start again.
        if (requestCode == Constants.REQUEST_BACKUP_RESTORE) {
            ViewModelProviders.of(this).get(PlaceListViewModel.class).resetData(getApplication());
            recreate();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt(Constants.INSTANCE_SORT_ORDER_ID, mSortOrderId);
        outState.putParcelable(Constants.INSTANCE_CURRENT_LOCATION, mCurrentLocation);
        super.onSaveInstanceState(outState);
    }
}
