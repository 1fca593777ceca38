package su.selralia.forestplaces.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import su.selralia.forestplaces.AppExecutors;
import su.selralia.forestplaces.Constants;
import su.selralia.forestplaces.DataRepository;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.db.AppDatabase;
import su.selralia.forestplaces.db.Track;
import su.selralia.forestplaces.db.TrackHeader;
import su.selralia.forestplaces.db.TrackPoint;
import su.selralia.forestplaces.utils.PreferencesTools;
import su.selralia.forestplaces.vm.TrackListViewModel;

import timber.log.Timber;

public class TracksFragment extends Fragment implements TracksAdapter.ItemClickListener,
        TracksAdapter.PopUpMenuItemClickListener,
        PlacesActivity.GroupOperationWithPlaces,
        PlacesActivity.SortablePlaces{

    public final static String ARG_PAGE = "arg_page";

    private RecyclerView mRecyclerView;
    private View mEmptyTextView;
    private TracksAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private Parcelable mSavedRecyclerLayoutState = null;
    private static final String BUNDLE_RECYCLER_LAYOUT =
            "Tracks.mRecyclerView.layout";
    private TrackListViewModel mTrackListViewModel;
    private List<TrackHeader> mTrackHeaders = null;
    private List<Long> mPickedTracks = null;
    private Location mCurrentLocation = null;
    private int mSortOrderId = Constants.ORDER_BY_DISTANCE;

    //The only public API to get access to this Fragment
    public static TracksFragment newInstance(int page, Location location, int sortOrderId) {
        // Each call makes a new instance with its own arguments: the pager asks only for a page
        // its fragment manager does not hold, and an instance of another activity cannot be
        // added again.
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        args.putParcelable(PointsFragment.ARG_LOCATION, location);
        args.putInt(PointsFragment.ARG_SORT_ORDER_ID, sortOrderId);
        TracksFragment fragment = new TracksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Retain fragment across configuration changes
        setRetainInstance(true);
        if (getArguments() != null) {
            mCurrentLocation = getArguments().getParcelable(PointsFragment.ARG_LOCATION);
            mSortOrderId = getArguments().getInt(PointsFragment.ARG_SORT_ORDER_ID);
        }

        // Picked IDs restored here are passed to the adapter in onCreateView. This restore must
        // run before the view is created.
        if(savedInstanceState != null && savedInstanceState.containsKey(Constants.INSTANCE_LIST_OF_PICKED_TRACKS)) {
            long[] pickedTracksArray = savedInstanceState.getLongArray(Constants.INSTANCE_LIST_OF_PICKED_TRACKS);
            if (pickedTracksArray != null) {
                //Convert saved array to the List of track IDs
                mPickedTracks = new ArrayList(pickedTracksArray.length);
                for(long trackId : pickedTracksArray) {
                    mPickedTracks.add(trackId);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setupViewModel();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tracks, container, false);
        mEmptyTextView = rootView.findViewById(R.id.empty_text);
        mRecyclerView = rootView.findViewById(R.id.rv_track_list);
        //Instantiate adapter without track data. Data will be added in setupViewModel as reacting on LiveData
        //It will allow keep it in sync in any place - Activity or ViewModel after just one call of setupViewModel()
        mAdapter = new TracksAdapter(getActivity(), this,
                                     this, mPickedTracks);
        mRecyclerView.setAdapter(mAdapter);

        //TODO May be better create the layout manager in onCreate and then not recreate it again
        //when the Fragment recreated on rotation
        if(getResources().getBoolean(R.bool.isPortrait)){
            //One column of list
            mLayoutManager = new LinearLayoutManager(getActivity());
        } else {
            mLayoutManager = new GridLayoutManager(getActivity(), 2);
        }
        mRecyclerView.setLayoutManager(mLayoutManager);

        return rootView;
    }


    @Override
    public void onItemClickListener(View view, TrackHeader trackHeader) {
        showMapActivity(trackHeader);
    }

    private void showMapActivity(TrackHeader selectedTrackHeader) {
        showOneTrackOnMapActivity(selectedTrackHeader);
    }

    @Override
    public void onLockItemClickListener(View view, TrackHeader trackHeader) {
        // A locked track is never unlocked without confirmation. An unlocked track is locked
        // immediately with no dialog.
        if(trackHeader.getLocked() > 0){
            //Fairly complicated situation. The track already locked, so yhe press cannot be but as Unlock
            //but these clicks mey be very random. That is why we just show question about unlocking.
            //and show button result in case if user still click on it.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.unlock_track_for_deletion)
                    .setPositiveButton(R.string.yes, (dialog, whichButton) -> {
                        trackHeader.setLocked(0);
                        mTrackListViewModel.updateTrackHeader(trackHeader);
                    })
                    .setNegativeButton(R.string.no, (dialog, whichButton) -> {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        } else {
            trackHeader.setLocked(1);
            mTrackListViewModel.updateTrackHeader(trackHeader);
        }
    }

    @Override
    public void onDelItemClickListener(View view, TrackHeader trackHeader) {
        deleteTrack(trackHeader);
    }

    private void nameTrackDialog(TrackHeader selectedTrackHeader){
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_name_track, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogLayout);
        EditText editText = dialogLayout.findViewById(R.id.et_name);
        CheckBox checkBox = dialogLayout.findViewById(R.id.cb_lock);
        editText.setText(selectedTrackHeader.getName());
        checkBox.setChecked(selectedTrackHeader.getLocked() > 0);
        dialogBuilder.setPositiveButton(R.string.save,(dialog, which) -> { });
        dialogBuilder.setNegativeButton(android.R.string.cancel,(dialog, which) -> { });

        AlertDialog nameDialog = dialogBuilder.create();
        // The positive button's click handler is replaced after the dialog is shown. This way it
        // can save and then dismiss explicitly, instead of relying on the builder's empty
        // listener.
        nameDialog.setOnShowListener(dialog -> {
            Button btn = nameDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btn.setOnClickListener(v -> {
                if(editText.getText() != null) {
                    selectedTrackHeader.setName(editText.getText().toString());
                }
                if (checkBox.isChecked()) {
                    selectedTrackHeader.setLocked(1);
                } else {
                    selectedTrackHeader.setLocked(0);
                }
                mTrackListViewModel.updateTrackHeader(selectedTrackHeader);
                nameDialog.dismiss();
            });
        });
        nameDialog.show();
    }

    @Override
    public void onPopUpMenuItemClickListener(View view, int menuItemId, TrackHeader selectedTrackHeader) {
        switch (menuItemId) {
            case R.id.menu_item_map:
                showMapActivity(selectedTrackHeader);
                break;
            case R.id.menu_item_delete:
                deleteTrack(selectedTrackHeader);
                break;
            case R.id.menu_item_name:
//      TODO Avoid layoutinflater and Dialog usage - Use it only when we show custom fragment with dismiss on rotation
                nameTrackDialog(selectedTrackHeader);
                break;
        }
    }

    private void deleteTrack(TrackHeader selectedTrackHeader) {
        // Locked tracks are refused with a toast and never reach the delete confirmation.
        if(selectedTrackHeader.getLocked() > 0){
            Toast.makeText(getActivity(),
                    getString(R.string.track_protected_from_deletion),
                    Toast.LENGTH_LONG).show();
        } else {
            showDeleteConfirmationDialog(selectedTrackHeader);
        }
    }

    private void showOneTrackOnMapActivity(TrackHeader trackHeader) {
        if (trackHeader == null){
            return;
        }
        // The query runs on the disk executor. The activity is also started from that thread.
        AppExecutors.getInstance().diskIO().execute(() -> {
            List<TrackPoint> trackPoints = AppDatabase.getInstance(getContext())
                    .trackDao().getTrackById(trackHeader.getTrackId());
            // A null result means no points, so no map is shown for this track.
            if (trackPoints != null) {
                Intent mapIntent = new Intent(getActivity(), MapActivity.class);
                mapIntent.putParcelableArrayListExtra(Constants.INSTANCE_TRACK_POINTS,
                        (ArrayList<? extends Parcelable>) trackPoints);
                startActivity(mapIntent);
            } else {
                Toast.makeText(getActivity(), "No data for this track.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showTracksOnMapActivity(List<Long> pickedTrackIDs) {
        // With no picked tracks, a prompt is shown and no background work starts.
        if (pickedTrackIDs == null || pickedTrackIDs.size() == 0){
            Toast.makeText(getActivity(), getString(R.string.pick_tracks_for_map), Toast.LENGTH_SHORT).show();
            return;
        }

        //Building a list of track header+points might be time consuming job.
        //So run it at other thread
        AppExecutors.getInstance().diskIO().execute(() -> {
            AppDatabase db = AppDatabase.getInstance(getContext());

            List<Track> listStoredTracks = new ArrayList<>();
            List<TrackPoint> trackPoints;
            TrackHeader trackHeader;

            // Each picked ID is used both as the points key and as the header key.
            for (long recordId : pickedTrackIDs){
                trackPoints = db.trackDao().getTrackById(recordId);
                trackHeader = db.trackHeaderDao().getTrackHeaderById(recordId);

                Track storedTrack = new Track(trackHeader, trackPoints);

                // Tracks whose bounds are null are skipped. If none remain, the prompt below is
                // shown instead of a map.
                if (storedTrack.getBounds() != null){
                    listStoredTracks.add(storedTrack);
                }
            }

            if(listStoredTracks.size() > 0) {
                Intent mapIntent = new Intent(getActivity(), MapActivity.class);
                mapIntent.putParcelableArrayListExtra(Constants.INSTANCE_STORED_TRACKS, (ArrayList<? extends Parcelable>) listStoredTracks);
                startActivity(mapIntent);
            } else {
                //If there is not points then we reach this place and toast informing about this fact
                //will be shown. Run Toast at UI thread to be sure everything is correct
                getActivity().runOnUiThread(() -> {
                        Toast.makeText(getContext(), getString(R.string.pick_tracks_for_map), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void showDeleteConfirmationDialog(TrackHeader selectedTrackHeader) {
        // Create an AlertDialog.Builder and set the message, and click listeners
        // for the positive and negative buttons on the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // An empty name falls back to a generic prompt instead of formatting an empty name into
        // the message.
        if(selectedTrackHeader.getName().isEmpty()) {
            builder.setMessage(getString(R.string.delete_track) + "?");
        } else {
            builder.setMessage(String.format(Locale.getDefault(), getString(R.string.msg_delete_dialog), selectedTrackHeader.getName()));
        }

        builder.setPositiveButton(R.string.delete, (dialog, which) -> {
            mTrackListViewModel.deleteTrack(selectedTrackHeader.getTrackId());
        });
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            if (dialog != null) {
                dialog.dismiss();
            }
        });

        // Create and show the AlertDialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void setupViewModel(){
        if(mTrackListViewModel == null) {
            mTrackListViewModel = ViewModelProviders.of(this).get(TrackListViewModel.class);
        }
        //This observer will be notified when the list of track headers changes. It replaces the
        //observer of an earlier start.
        mTrackListViewModel.getAllTrackHeaders().removeObservers(this);
        mTrackListViewModel.getAllTrackHeaders().observe(this, trackDataList -> {
            Timber.d("Updating list of tracks from LiveData in ViewModel from TrackFragment");
            // The view may not exist yet. Headers are not stored until an adapter is there to
            // receive them.
            if(mAdapter == null){
                return;
            }

            mTrackHeaders = trackDataList;
            mAdapter.setTrackList(trackDataList, mCurrentLocation, mSortOrderId);

            if(mAdapter.getItemCount() < 1){
                mRecyclerView.setVisibility( View.GONE );
                mEmptyTextView.setVisibility( View.VISIBLE );
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyTextView.setVisibility( View.GONE );
            }

            // Layout state is restored after the first data update, because the scroll position
            // only makes sense once items exist; later updates keep the user's scroll position.
            if (mSavedRecyclerLayoutState != null && mLayoutManager != null) {
                mLayoutManager.onRestoreInstanceState(mSavedRecyclerLayoutState);
                mSavedRecyclerLayoutState = null;
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The scroll state is read here and applied later, when the observer delivers data.
        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_RECYCLER_LAYOUT))
            mSavedRecyclerLayoutState = savedInstanceState.getParcelable(BUNDLE_RECYCLER_LAYOUT);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        //Save state of selected items (frequently used group operation is survive on rotation)
        if(mAdapter != null && mAdapter.getPickedItems() != null){
            mPickedTracks = mAdapter.getPickedItems();
            long[] pickedTracksIDsArray = new long[mPickedTracks.size()];
            for(int i = 0; i < mPickedTracks.size(); i++){
                pickedTracksIDsArray[i] = mPickedTracks.get(i);
            }
            outState.putLongArray(Constants.INSTANCE_LIST_OF_PICKED_TRACKS, pickedTracksIDsArray);
        }

        // Save list state
        outState.putParcelable(BUNDLE_RECYCLER_LAYOUT, mRecyclerView.getLayoutManager().onSaveInstanceState());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean setSortOrder(int sortOrderId, Location location){
        mCurrentLocation = location;
        mSortOrderId = sortOrderId;

        // The list is sorted once it has loaded; the first load sorts by the order and location
        if(mAdapter != null && mTrackHeaders != null) {
            return mAdapter.setTrackList(mTrackHeaders, mCurrentLocation, mSortOrderId);
        }
        return false;
    }

    // Delete tracks older then xx days from the database
    private void deleteOldTracksDialog(){
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_del_old_tracks, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogLayout);

        EditText etDays = dialogLayout.findViewById(R.id.et_days);
        // The field is set again below with the same preference value.
        etDays.setText(String.valueOf(PreferencesTools.getDaysForTrackDeletion(getContext())));
        TextView tvLabel = dialogLayout.findViewById(R.id.tv_days);
        int days = PreferencesTools.getDaysForTrackDeletion(getContext());
        etDays.setText(String.valueOf(days));
        // The quantity string receives days twice, once to pick the plural form and once as the
        // format argument.
        tvLabel.setText(getResources().getQuantityString(R.plurals.OlderThenDays, days, days));

        etDays.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String daysString = s.toString();
                int enteredDays;
                // An empty field or a value below 1 is replaced with 1. The resulting setText
                // fires this watcher again, and that second pass takes the first branch with "1".
                // The saved preference and the plural label therefore never hold a value under 1.
                if(!daysString.isEmpty() &&  Integer.valueOf(daysString) >= 1) {
                    enteredDays = Integer.valueOf(daysString);
                } else {
                    etDays.setText("1");
                    enteredDays = 1;
                }

                PreferencesTools.setDaysForTrackDeletion(getContext(), enteredDays);
                tvLabel.setText(getResources().getQuantityString(R.plurals.OlderThenDays, enteredDays, enteredDays));
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        dialogBuilder.setPositiveButton(R.string.delete,(dialog, which) -> { });
        dialogBuilder.setNegativeButton(android.R.string.cancel,(dialog, which) -> { });

        AlertDialog customDialog = dialogBuilder.create();
        customDialog.setOnShowListener(dialog -> {
            // The button is overridden after show so the last-chance dialog opens before this one
            // is dismissed.
            Button btn = customDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btn.setOnClickListener(v -> {
                //Show confirmation dialog before performing actual operation
                deleteOldTracksLastChanceDialog();
                customDialog.dismiss();
            });
        });
        customDialog.show();
    }

    private void deleteOldTracksLastChanceDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        int days = PreferencesTools.getDaysForTrackDeletion(getContext());
        // The first factor is long, so the whole product is long and the int days cannot overflow.
        // For example, 30 days is 2,592,000,000 ms, which is above Integer.MAX_VALUE. Keep the
        // long literal in this product.
        long dateTime = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
        // The cutoff is computed once and shown to the user. The same value is what gets deleted,
        // so the text and the action always match.
        String formatDateAndTime = getString(R.string.format_date_and_time);

        SimpleDateFormat sdf = new SimpleDateFormat(formatDateAndTime, Locale.getDefault());
        builder.setMessage(String.format(Locale.getDefault(),
                                   getString(R.string.msg_del_old_track_last_chance),
                                   sdf.format(new Date(dateTime))));
        builder.setPositiveButton(R.string.delete, (dialog, which) -> {
            deleteTracksOlderThen(dateTime);
        });
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            //User cancelled the dialog
            if (dialog != null) {
                dialog.dismiss();
            }
        });

        // Create and show the AlertDialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void deleteTracksOlderThen(long date) {
        DataRepository.getInstance(getContext()).deleteTracksWithHeadersOlderThen(date);
    }

    @Override
    public void deletePlaces() {
        // If any tracks are picked, only those are offered for deletion. Otherwise this falls back
        // to deleting by age.
        if(mAdapter != null) {
            mPickedTracks = mAdapter.getPickedItems();
            if (mPickedTracks != null && mPickedTracks.size() > 0) {
                deletePickedTracksDialog();
                return;
            }
        }

        deleteOldTracksDialog();
    }

    /**
     * Prompt the user to confirm that they want to delete these of tracks.
     */
    private void deletePickedTracksDialog() {
        // Create an AlertDialog.Builder and set the message, and click listeners
        // for the positive and negative buttons on the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.msg_del_selected_records));
        builder.setPositiveButton(R.string.delete, (dialog, id) -> deletePickedTracks());
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            //User cancelled the dialog
            if (dialog != null) {
                dialog.dismiss();
            }
        });

        // Create and show the AlertDialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Perform the deletion of picked tracks from data source.
     */
    private void deletePickedTracks() {
        // Nothing to delete if no tracks have been picked
        if(mPickedTracks == null){
            return;
        }

        // Each ID is deleted through the repository one call at a time. Every call removes the
        // track together with its header.
        for (long trackId : mPickedTracks) {
            DataRepository.getInstance(getContext()).deleteTrackWithHeader(trackId);
        }
        // Deleted ids must not stay picked, or Delete would never reach the older-than dialog
        mPickedTracks.clear();
        mAdapter.notifyDataSetChanged();
    }

    ////////////////////////Implement PlacesActivity.GroupOperationWithPlaces
//  interface to react to commands groups menu commands
    ////////////////////////////////////////////////////////////////////////
    @Override
    public void showPlacesOnMap(){
        if(mAdapter != null) {
            // The picked list is refreshed from the adapter so that the map shows the current
            // selection.
            mPickedTracks = mAdapter.getPickedItems();
            showTracksOnMapActivity(mPickedTracks);
        }
    }
}
