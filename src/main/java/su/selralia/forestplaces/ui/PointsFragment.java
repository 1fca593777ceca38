package su.selralia.forestplaces.ui;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.List;
import java.util.Locale;

import su.selralia.forestplaces.Constants;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.utils.PlaceTools;
import su.selralia.forestplaces.vm.PlaceDetailViewModel;
import su.selralia.forestplaces.vm.PlaceDetailViewModelFactory;
import su.selralia.forestplaces.vm.PlaceListViewModel;

import timber.log.Timber;

/**
 * Shows the list of saved points, limits how many can be added, and answers the sort and map
 * requests from the hosting activity.
 */
public class PointsFragment extends Fragment
        implements PointsAdapter.ItemClickListener,
        PointsAdapter.PopUpMenuItemClickListener,
        PlacesActivity.SortablePlaces,
        PlacesActivity.GroupOperationWithPlaces {

    public static final String ARG_PAGE = "arg_page";
    public static final String ARG_LOCATION = "arg_location";
    public static final String ARG_SORT_ORDER_ID = "arg_sort_order_id";

    private static final String BUNDLE_RECYCLER_LAYOUT = "Places.mRecyclerView.layout";
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private Parcelable mSavedRecyclerLayoutState = null;

    private PointsAdapter mAdapter;
    private PlaceListViewModel mViewModel;

    private List<PlaceEntity> mPoints = null;
    private View mEmptyTextView;

    private Location mCurrentLocation = null;
    private int mSortOrderId = Constants.ORDER_BY_DISTANCE;

    public PointsFragment() {
    }

    /**
     * New intsnce of PointsFragment
     *
     * @param page The object containing the arguments that will be set to the
     *                  fragment arguments.
     *
     * @param location The object containing the current location that will be set to the
     *                  fragment as an argument.
     *
     * @return A new PointsFragment instance.
     */
    public static PointsFragment newInstance(int page, Location location, int sortOrderId) {
        // Each call makes a new instance with its own arguments: the pager asks only for a page
        // its fragment manager does not hold, and an instance of another activity cannot be
        // added again.
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        args.putParcelable(ARG_LOCATION, location);
        args.putInt(ARG_SORT_ORDER_ID, sortOrderId);

        PointsFragment fragment = new PointsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called to do initial creation of a fragment. This is called after onAttach(Activity) and
     * before onCreateView(LayoutInflater, ViewGroup, Bundle).
     *
     *  Note that this can be called while the fragment's activity is still in the process of
     *  being created. As such, you can not rely on things like the activity's content view
     *  hierarchy being initialized at this point. If you want to do work once the activity
     *  itself is created, see onActivityCreated(Bundle).
     *
     *  Any restored child fragments will be created before the base Fragment.onCreate method
     *  returns.
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state,
     *                           this is the state.
     *
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance is retained across configuration changes, so fields such as mPoints and
        // mSortOrderId outlive the view.
        setRetainInstance(true);

        // Arguments seed the initial location and sort order; setSortOrder can replace them later.
        // A location that setSortOrder handed on before this fragment was created is kept.
        if (getArguments() != null) {
            if (mCurrentLocation == null) mCurrentLocation = getArguments().getParcelable(ARG_LOCATION);
            mSortOrderId = getArguments().getInt(ARG_SORT_ORDER_ID);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Observing starts in onStart; each call replaces the observer of the call before, so a
        // new view gets the list again.
        setupViewModel();
    }

    /**
     * Defines the layout to be inflated inside the fragment (it will be positioned inside
     * elements within a fragment).
     *
     * Here is created also OnClickListener for namedActionButton
     *
     * @param inflater who inflates the views of the fragment
     *
     * @param container ViewGroup will contain the generated view hierarchy by fragment
     *
     * @param savedInstanceState Usually always null but if the fragment is re-created from
     *                           a previous saved state, then it is non-null.
     *
     * @return View is root of fragment's layout.
     *
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_points, container, false);

        TextView emptyLinkTextView = rootView.findViewById(R.id.tv_empty_link);
        emptyLinkTextView.setOnClickListener(view -> goToFullVerAtGooglePlay(view));

        mEmptyTextView = rootView.findViewById(R.id.free_ver_empty_list);

        // Show the suggestion for those who would like to buy the full version
        rootView.findViewById(R.id.free_ver_empty_list).setVisibility(View.VISIBLE);

        TextView textView = rootView.findViewById(R.id.tv_empty_list);
        // The first placeholder of the limit message gets an empty string and the second gets the
        // places count limit.
        textView.setText(String.format("%s\n\n%s", getString(R.string.tap_a_plus_button_to_add_a_new_place), String.format(getString(R.string.warn_app_limits_for_list), "", getResources().getInteger(R.integer.places_count_limit))));

        emptyLinkTextView.setVisibility(View.VISIBLE);
        // Underline the text in the emptyLinkTextView element
        emptyLinkTextView.setPaintFlags(emptyLinkTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Get a handle to the RecyclerView.
        mRecyclerView = rootView.findViewById(R.id.rv_point_list);

        // Create an adapter and supply the data to be displayed.
        mAdapter = new PointsAdapter(getActivity(), this, this);
        // Connect the adapter with the RecyclerView.
        mRecyclerView.setAdapter(mAdapter);

        // Give the RecyclerView a default layout manager:
        // a linear list in portrait, a two-column grid otherwise.
        if (getResources().getBoolean(R.bool.isPortrait)) {
            // The isPortrait resource chooses between a single-column list and a two-column grid.
            mLayoutManager = new LinearLayoutManager(getActivity());
        } else {
            mLayoutManager = new GridLayoutManager(getActivity(), 2);
        }

        mRecyclerView.setLayoutManager(mLayoutManager);

        // Attach listener to the 'Add' button in the layout
        FloatingActionButton addFAB = rootView.findViewById(R.id.fab_add);
        addFAB.setOnClickListener(view -> addNewPlace());

        return rootView;
    }

    /**
     * Implemented listener from OnPointListItemClickListener - used the callback mechanism
     * by which the adapter notifies the recycler view when an item is clicked to look up the details of
     * a single task
     * contacts the details activity by creating the starting it
     *
     * @param placeId ID of the clicked item
     */
    @Override
    public void onItemClickListener(View view, long placeId) {
        Intent intent = new Intent(getActivity(), PlaceDetailActivity.class);
        // Pass through the point ID
        intent.putExtra(Constants.INSTANCE_PLACE_ID, placeId);
        // The shared-element transition needs Lollipop and a clicked view containing the
        // thumbnail; any other case starts the activity without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view != null) {
            View thumbnail = view.findViewById(R.id.iv_thumbnail_photo);
            if (thumbnail == null) {
                // Just open details activity without transition animation
                startActivity(intent);
            } else {
                // The thumbnail's transition name must match the one in the detail screen for the
                // shared element to animate.
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), thumbnail, thumbnail.getTransitionName());
                startActivity(intent, options.toBundle());
            }
        } else {
            // Open details activity without transition animation
            startActivity(intent);
        }
    }

    /**
     * Implemented listener from PopUpMenuItemClickListener to process popup option menu
     *
     * @param view is the clicked item view
     *
     * @param itemId is the id of the selected menu item
     *
     * @param entity is the place of the clicked item
     */
    @Override
    public void onPopUpMenuItemClickListener(View view, int itemId, PlaceEntity entity) {
        // Menu ids that are not listed here are ignored.
        switch (itemId) {
            case R.id.menu_item_open : onItemClickListener(view, entity.getId()); break;
            case R.id.menu_item_share : PlaceTools.sharePlace(getActivity(), entity); break;
            case R.id.menu_item_delete : showDeleteConfirmationDialog(entity); break;
        }
    }

    /**
     * Prompt the user to confirm that they want to delete this place record.
     */
    private void showDeleteConfirmationDialog(final PlaceEntity entity) {
        // Create an AlertDialog.Builder and set the message, and click listeners
        // for the postivie and negative buttons on the dialog.
        PlaceDetailViewModelFactory factory = new PlaceDetailViewModelFactory(getActivity().getApplication(), entity.getId());
        // Scoped to the activity, so the view model may already exist from an earlier request; it
        // is built with the id of this entity.
        final PlaceDetailViewModel viewModel = ViewModelProviders.of(getActivity(), factory).get(PlaceDetailViewModel.class);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(String.format(Locale.getDefault(), getString(R.string.msg_delete_dialog), entity.getPlaceName()));
        builder.setPositiveButton(R.string.delete, (dialog, id) -> {
            // The photo file is deleted before the record, so its relative path is still available
            // from the entity.
            if (!TextUtils.isEmpty(entity.getPreferredPhotoUri())) {
                File myDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                String photoFullPath = new File(myDir, entity.getPreferredPhotoUri()).getAbsolutePath();
                // Remove the old Preferred photo
                if (!TextUtils.isEmpty(photoFullPath)) {
                    File photoFile = new File(photoFullPath);
                    photoFile.delete();
                }
            }
            // User clicked the "Delete" button, so delete the place
            viewModel.delete(entity.getId());
        });
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            // User clicked the "Cancel" button, so dismiss the dialog
            if (dialog != null) {
                dialog.dismiss();
            }
        });

        // Create and show the AlertDialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void addNewPlace() {
        int placesCountLimit = getResources().getInteger(R.integer.places_count_limit);

        // The limit is counted from the adapter's item count, so it reflects the loaded list.
        if (mAdapter.getItemCount() >= placesCountLimit) {
            // Just show the warn message and offer extended version
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("");
            // Fills the version name and the places count limit into the warning text.
            builder.setMessage(String.format(getString(R.string.warn_app_limits), "2.1.0.4-Lite", placesCountLimit));
            builder.setPositiveButton(android.R.string.ok, (dialog, button) -> goToFullVerAtGooglePlay(null));
            builder.setNegativeButton(getString(android.R.string.cancel), (dialog, button) -> {

            });
            builder.create().show();
        } else {
            Intent intent = new Intent(getActivity(), PlaceDetailActivity.class);
            startActivity(intent);
        }
    }

    private void goToFullVerAtGooglePlay(View v) {
        Uri paidVerLink = Uri.parse(getString(R.string.link_to_paid_version));
        Intent intent = new Intent(Intent.ACTION_VIEW, paidVerLink);
        startActivity(intent);
    }

    /**
     * Method that prepares the viewModel for using with this fragment
     *
     */
    private void setupViewModel() {
        if (mViewModel == null) {
            mViewModel = ViewModelProviders.of(this).get(PlaceListViewModel.class);
        }
        mViewModel.getAllPlaces().removeObservers(this);
        mViewModel.getAllPlaces().observe(this, placeList -> {
            Timber.d("Updating list of places from LiveData in ViewModel from PointsFragment");
            // Updates that arrive before the view exists are dropped.
            if (mAdapter == null) return;

            mPoints = placeList;
            // Sort or resort by preset order
            mAdapter.setPlaceList(mPoints, mCurrentLocation, mSortOrderId);

            // If no data show the corresponding text view
            if (mAdapter.getItemCount() < 1) {
                mRecyclerView.setVisibility(View.GONE);
                mEmptyTextView.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyTextView.setVisibility(View.GONE);
            }

            // The saved scroll state is restored after the data is set, so positions exist to
            // scroll to. It is applied once, so later updates keep the user's scroll position.
            if (mSavedRecyclerLayoutState != null && mLayoutManager != null) {
                mLayoutManager.onRestoreInstanceState(mSavedRecyclerLayoutState);
                mSavedRecyclerLayoutState = null;
            }
        });
    }

    /**
     * Invoked after change of data model
     *
     * @param sortOrderId sort order id
     *
     * @param currentLocation current location
     *
     * @return true if the list was sorted and shown
     */
    @Override
    public boolean setSortOrder(int sortOrderId, Location currentLocation) {
        // Stored before the adapter check so that a later LiveData update uses the new order even
        // if the adapter does not exist yet.
        mCurrentLocation = currentLocation;
        mSortOrderId = sortOrderId;

        if (mAdapter != null && mPoints != null) {
            // Sort or resort by preset order
            return mAdapter.setPlaceList(mPoints, currentLocation, sortOrderId);
        }

        // Returns false when the view has not been created or the list not loaded yet.
        return false;
    }

    @Override
    public void deletePlaces() {
        //TODO: implement
    }

    @Override
    public void showPlacesOnMap() {
        showMapActivity();
    }

    private void showMapActivity() {
        Intent intent = new Intent(getActivity(), MapActivity.class);
        if (mCurrentLocation != null) {
            // Id 0 and an entity built from the current location stand for the user's own
            // position. Without a location, the map opens with no extras.
            intent.putExtra(Constants.INSTANCE_PLACE_ID, 0L);
            LatLng locationPoint = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
            intent.putExtra(Constants.INSTANCE_PLACE_ENTITY, new PlaceEntity(0L, PlaceTools.getPointCoordinates(locationPoint), locationPoint, 0));
            intent.putExtra(Constants.INSTANCE_CURRENT_LOCATION, mCurrentLocation);
        }

        startActivity(intent);
    }

    /**
     * Called when the Fragment's activity has been created and this fragment's view hierarchy
     * instantiated.
     *
     * @param savedInstanceState Bundle - if non-null, this fragment is being re-constructed from
     *                           a previous saved state
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the layout manager state is restored here; it is applied once data arrives.
        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_RECYCLER_LAYOUT)) {
            mSavedRecyclerLayoutState = savedInstanceState.getParcelable(BUNDLE_RECYCLER_LAYOUT);
        }

    }

    /**
     * Called to ask the fragment to save its current dynamic state, so it can later be
     * reconstructed in a new instance of its process is restarted.
     *
     * @param currentState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle currentState) {
        // Requires the view to exist, because it reads the layout manager from mRecyclerView.
        currentState.putParcelable(BUNDLE_RECYCLER_LAYOUT, mRecyclerView.getLayoutManager().onSaveInstanceState());
        super.onSaveInstanceState(currentState);
    }
}
