/*
 * Shows, creates, edits and imports a single saved place (name, note, coordinates with accuracy,
 * visit time and one photo), switching its widgets between view, edit, add-new and
 * import-from-file modes. Startup decides the mode from saved state, an incoming file URI or a
 * place id extra. A stored place is then read once through PlaceDetailViewModel and copied into
 * the widgets by populateUI. In add-new mode fused location updates keep refreshing the coordinate
 * fields between onResume and onPause, and optional address lookup and speech input fill the text
 * fields. savePlace reads the values back from the widgets and inserts or updates through the view
 * model. Photos live as bare file names under the app's external Pictures directory, and the
 * camera, gallery, save and discard paths create or delete those files.
 */
package su.selralia.forestplaces.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import su.selralia.forestplaces.Constants;
import su.selralia.forestplaces.DataRepository;
import su.selralia.forestplaces.ErrorTrap;
import su.selralia.forestplaces.FetchAddressIntentService;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.db.PlaceLocation;
import su.selralia.forestplaces.utils.FileTools;
import su.selralia.forestplaces.utils.PlaceTools;
import su.selralia.forestplaces.utils.ZipManager;
import su.selralia.forestplaces.vm.NetworkStateViewModel;
import su.selralia.forestplaces.vm.PlaceDetailViewModel;
import su.selralia.forestplaces.vm.PlaceDetailViewModelFactory;

import timber.log.Timber;

/**
 * The screen's state is split between mPlaceId (which record), mCurrentMode (which widgets are
 * active) and the photo name and path fields, and most methods branch on one of these.
 */
public class PlaceDetailActivity extends AppCompatActivity {

    /**
     * Mode values kept in mCurrentMode and written to the saved-instance bundle; setMode is the
     * only method that assigns mCurrentMode.
     */
    final private int MODE_PLACE_ADD_NEW = 0;
    final private int MODE_PLACE_VIEW = 1;
    final private int MODE_PLACE_EDIT = 2;
    final private int MODE_PLACE_FROM_FILE = 3;
    /**
     * -1 means a new place not yet stored, 0 means a place read from an imported file and not yet
     * stored, and any other value is the id of a stored record; savePlace, onBackPressed and
     * showMapActivity all branch on these three cases.
     */
    private long mPlaceId = -1;
    private int mCurrentMode;
    /**
     * Stays null for a new place; holds the loaded record for a stored place, or the parsed entity
     * for an imported one, which savePlace then saves directly.
     */
    private PlaceEntity mPlace;
    /**
     * Only written by the location callback and the last-location task, so it stays null outside
     * add-new mode and until the first fix arrives.
     */
    private Location mCurrentLocation;
    /**
     * Visit time in milliseconds; savePlace stores it as the time of visit and takePhoto derives
     * the photo name from it.
     */
    private Long mCurrentTime;
    private TextView mAccuracyTextView;
    private ColorStateList mAccuracyColors;
    private TextView mLongitudeTextView;
    private TextView mLatitudeTextView;
    private TextView mDateVisitedTextView;
    private EditText mNameEditText;
    private EditText mNoteEditText;
    private TextView mNoteTextView;
    private AppCompatImageButton mGetAddressBtn;
    private AppCompatImageButton mVoiceInputBtn;
    private AddressResultReceiver mResultReceiver;
    private TextInputLayout mNoteTextInputLayout;
    private PlaceDetailViewModel mPlaceDetailViewModel;
    /**
     * Drives the unsaved-changes dialog on back and up; it starts true for new and imported places
     * and becomes true for stored ones once a text field is touched or a gallery photo is copied
     * in.
     */
    private boolean mHasChanged = false;
    /**
     * Bare file name inside the Pictures directory; mCurrentPhotoPath is the absolute path built
     * from it by setPicture or createPhotoFile.
     */
    private String mPhotoFileName = null;
    private String mCurrentPhotoPath;
    /**
     * Request codes matched in onActivityResult, beside the speech and GPS settings requests of
     * Constants.
     */
    private static final int REQUEST_TAKE_PHOTO = 88;
    private static final int REQUEST_CHOOSE_PHOTO = 89;
    private ImageView mTakePhotoImageView;
    private ImageView mDetailPhotoImageView;
    private FloatingActionButton mTakePhotoFab;
    private FloatingActionButton mDoneFab;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;
    /**
     * True only in add-new mode; onResume uses it to restart updates after each pause.
     */
    private boolean mRequestingLocationUpdates;
    /**
     * Returning false lets the touch still reach the EditText, so editing works as usual and the
     * listener only records that the user may have changed something.
     */
    private final View.OnTouchListener mTouchListener = (View v, MotionEvent event) -> {
        mHasChanged = true;
        return false;
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_detail);

        // isNetworkAvailable delivers once the activity is started, so setUiByNetworkState sees
        // the mode chosen later in onCreate.
        final NetworkStateViewModel networkStateViewModel =
                ViewModelProviders.of(this).get(NetworkStateViewModel.class);
        networkStateViewModel.isNetworkAvailable().observe(this, this::setUiByNetworkState);

        final AppBarLayout appBarLayout = findViewById(R.id.detail_appbar);
        mDateVisitedTextView = findViewById(R.id.tv_date);
        mLongitudeTextView = findViewById(R.id.tv_longitude);
        mLatitudeTextView = findViewById(R.id.tv_latitude);
        mAccuracyTextView = findViewById(R.id.tv_accuracy);
        mAccuracyColors = mAccuracyTextView.getTextColors();
        mNameEditText = findViewById(R.id.et_name);
        mNoteTextInputLayout = findViewById(R.id.til_description);
        mNoteEditText = findViewById(R.id.et_description);
        mNoteTextView = findViewById(R.id.tv_description);
        mTakePhotoImageView = findViewById(R.id.iv_take_a_photo);
        mDetailPhotoImageView = findViewById(R.id.iv_detail_photo);
        mTakePhotoFab = findViewById(R.id.btn_take_photo);
        mDoneFab = findViewById(R.id.btn_done);
        mGetAddressBtn = findViewById(R.id.btn_get_address);
        mVoiceInputBtn = findViewById(R.id.btn_voice_input);
        // Puts every widget in the read-only state first; the branches below only switch away from
        // it for restored, imported or new places.
        setMode(MODE_PLACE_VIEW);

        // Only onSaveInstanceState writes this key, so its presence marks a restore rather than a
        // first launch.
        if (savedInstanceState != null && savedInstanceState.containsKey(Constants.INSTANCE_PLACE_ID)) {
            // восстановление состояния
            mPlaceId = savedInstanceState.getLong(Constants.INSTANCE_PLACE_ID, -1);
            mPlace = savedInstanceState.getParcelable(Constants.INSTANCE_PLACE_ENTITY);
            mCurrentMode = savedInstanceState.getInt(Constants.INSTANCE_MODE, MODE_PLACE_VIEW);
            mHasChanged = savedInstanceState.getBoolean(Constants.INSTANCE_HAS_CHANGED, false);
            mPhotoFileName = savedInstanceState.getString(Constants.INSTANCE_PHOTO_FILE_NAME, null);
            // setMode has to run before populateUI, because populateUI only sets the window title
            // from the place name in view and import modes.
            setMode(mCurrentMode);
            populateUI(mPlace);
        } else {
            final Intent intent = getIntent();
            if (intent != null) {
                // импорт точки из файла
                final Uri fileUri = intent.getData();
                if (fileUri != null) {
                    setMode(MODE_PLACE_FROM_FILE);
                    // getPlaceFromFile may itself switch to view mode when the photo was imported
                    // before, which overrides the mode set just above.
                    mPlace = getPlaceFromFile(fileUri);
                    if (mPlace == null) {
                        Snackbar.make(mNoteTextView, R.string.msg_data_not_loaded, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.close, v -> finish())
                                .show();
                        return;
                    }
                    // Id 0 keeps the rest of onCreate from loading anything from the database and
                    // makes savePlace insert the parsed entity.
                    mPlaceId = mPlace.getId();  // равен 0
                    mHasChanged = true;
                    populateUI(mPlace);
                } else if (intent.hasExtra(Constants.INSTANCE_PLACE_ID)) {
                    // The extra shares the saved-state key, so a caller names a stored place by
                    // passing its id under Constants.INSTANCE_PLACE_ID.
                    if (mPlaceId == -1) {
                        // интент как будто от MainActivity
                        mPlaceId = intent.getLongExtra(Constants.INSTANCE_PLACE_ID, -1);
                    }
                }
            }
        }

        // инициализация модели представления
        final PlaceDetailViewModelFactory factory =
                new PlaceDetailViewModelFactory(getApplication(), mPlaceId);
        // The factory receives mPlaceId, so the view model is bound to one record;
        // ViewModelProviders keeps that instance across configuration changes.
        mPlaceDetailViewModel = ViewModelProviders.of(this, factory).get(PlaceDetailViewModel.class);
        // The limit check in savePlace counts the loaded list of places, so keep it loaded here
        // too: opened from a file, this screen may be the only one running. A new observer each
        // time, as LiveData refuses one observer for two activities.
        DataRepository.getInstance(getApplication()).getAllPlaces().observe(this, new Observer<List<PlaceEntity>>() {
            @Override
            public void onChanged(final List<PlaceEntity> places) {
            }
        });
        if (mPlace == null) {
            // Only a stored record is read; after a restore mPlace already came from the bundle,
            // so the database copy is skipped and user edits are kept.
            if (mPlaceId != -1 && mPlaceId != 0) {
                mPlaceDetailViewModel.
                        getPlace().
                        observe(this, new Observer<PlaceEntity>() {
                            @Override
                            public void onChanged(@Nullable final PlaceEntity placeEntity) {
                                // Detaching after the first value means later database changes,
                                // such as this screen's own update, never overwrite text the user
                                // is typing.
                                mPlaceDetailViewModel.getPlace().removeObserver(this);
                                mPlace = placeEntity;
                                populateUI(mPlace);
                            }
                        });
            }
        }

        // режим "новое место"
        if (mPlaceId == -1) {
            // Reached on a first launch without data and also after restoring a new place, so the
            // add-new widgets and a fresh visit time are applied both times.
            setMode(MODE_PLACE_ADD_NEW);
            mHasChanged = true;
            mCurrentTime = System.currentTimeMillis();
            final SimpleDateFormat df = new SimpleDateFormat(getResources().getString(R.string.format_date_and_time), Locale.getDefault());
            mDateVisitedTextView.setText(df.format(new Date(mCurrentTime)));
            // After a restore the photo taken before the restart is shown again from the restored
            // file name.
            if (!TextUtils.isEmpty(mPhotoFileName))
                setPicture(); // возьмет имя из мембера
            // The receiver is made only in add-new mode, matching fetchAddressButtonHandler, which
            // sends it only in that mode.
            mResultReceiver = new AddressResultReceiver(new Handler());
        }

        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        mNameEditText.setOnTouchListener(mTouchListener);
        mNoteEditText.setOnTouchListener(mTouchListener);

        // Opens the full-size photo in an external viewer; mCurrentPhotoPath is empty when no
        // photo is set, so the click then does nothing, as it does without a viewer app.
        mDetailPhotoImageView.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(mCurrentPhotoPath)) {
                final Intent intentView = new Intent();
                intentView.setAction(Intent.ACTION_VIEW);
                // The viewer reads the photo through the FileProvider, as the camera writes it.
                intentView.setDataAndType(FileProvider.getUriForFile(this,
                        "su.selralia.forestplaces.free" + ".fileprovider",
                        new File(mCurrentPhotoPath)), "image/*");
                intentView.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (intentView.resolveActivity(getPackageManager()) != null)
                    startActivity(intentView);
            }
        });

        mTakePhotoFab.setOnClickListener(v -> {
            // The same button takes a new picture for a new place and picks an existing JPEG while
            // editing; setMode gives it the matching icon.
            if (mCurrentMode == MODE_PLACE_EDIT)
                choosePhoto();
            else
                takePhoto();
        });

        mDoneFab.setOnClickListener(v -> savePlace());
        mGetAddressBtn.setOnClickListener(this::fetchAddressButtonHandler);
        mVoiceInputBtn.setOnClickListener(v -> {
            final Intent intentRecognizeSpeech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intentRecognizeSpeech.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intentRecognizeSpeech.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
            // An empty name field means the recognized text will become the name, otherwise it
            // replaces the note, as handled under REQUEST_SPEECH_2_TEXT.
            if (mNameEditText.getText().toString().isEmpty())
                intentRecognizeSpeech.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.name_the_place));
            else
                intentRecognizeSpeech.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.describe_the_place));
            try {
                startActivityForResult(intentRecognizeSpeech, Constants.REQUEST_SPEECH_2_TEXT);
            } catch (final ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), "Sorry your device not supported", Toast.LENGTH_SHORT).show();
            }
        });

        // The menu depends on mCurrentMode, which changed during onCreate, so onPrepareOptionsMenu
        // is asked to run again.
        invalidateOptionsMenu();

        // инициализация GPG
        mRequestingLocationUpdates = (mCurrentMode == MODE_PLACE_ADD_NEW);
        // Location is tracked only for a new place; stored and imported places keep the
        // coordinates they were saved with.
        if (mRequestingLocationUpdates) {
            initGPG();
        }

        // AdMod
        if (mCurrentMode == MODE_PLACE_VIEW && getResources().getBoolean(R.bool.isPortrait)) {
            // Evaluated with the mode settled above, so ads appear only for a stored place shown
            // read-only in a portrait layout.
            final AdView adView = findViewById(R.id.adView_det);
            final AdRequest adRequest = new AdRequest.Builder().build();
            adView.setVisibility(View.VISIBLE);
            adView.loadAd(adRequest);
        }
        if (mCurrentMode == MODE_PLACE_ADD_NEW) {
            // Expanding the app bar brings the photo area into view for a new place.
            appBarLayout.setExpanded(true, true);
        }
    }

    /**
     * Builds the fused location client, the callback that pushes each fix into mCurrentLocation
     * and the UI, and the request settings, then asks the user to turn GPS on if it is off.
     * Updates themselves start later in onResume or getMyLocation.
     */
    private void initGPG() {
        // инициализация клиента
        mFusedLocationClient = LocationServices
                .getFusedLocationProviderClient(this);
        // обратный вызов для приема последней локации
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(final LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                // getLastLocation gives the newest fix of the batch, so only that one is shown.
                mCurrentLocation = locationResult.getLastLocation();
                updateUI();
            }
        };
        mLocationRequest = new LocationRequest();
        // Asks for a fix about every 3000 ms, accepts them as often as every 1000 ms, and prefers
        // GPS-level accuracy.
        mLocationRequest.setInterval(3000)
                .setFastestInterval(1000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Stays false when the location service is missing or the check throws, so the prompt
        // below is shown in those cases too.
        boolean gps_enabled = false;
        try {
            if (locationManager != null) {
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        if (!gps_enabled) {
            Snackbar.make(findViewById(R.id.block_coordinates),
                    R.string.set_gps_on,
                    Snackbar.LENGTH_INDEFINITE).setAction("Ok", v -> {
                final Intent intentSs = new Intent();
                intentSs.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Returning from the settings screen arrives as REQUEST_CHECK_GPS_SETTINGS, which
                // calls getMyLocation to pick up a fix right away.
                startActivityForResult(intentSs, Constants.REQUEST_CHECK_GPS_SETTINGS);
            }).show();
        }
    }

    // установка заголовка окна
    private void setActivityTitle(final String title) {
        setTitle(title);
        final CollapsingToolbarLayout collapsingToolbarLayout =
                findViewById(R.id.collapsing_toolbar);
        if (collapsingToolbarLayout != null) {
            collapsingToolbarLayout.setTitle(title);
        }
    }

    /**
     * Copies a place into the widgets; null is ignored, which covers the database emitting no
     * record. It also sets mCurrentTime from the place, which savePlace then reuses as the visit
     * time.
     */
    private void populateUI(final PlaceEntity place) {
        if (place == null)
            return;
        mNameEditText.setText(place.getPlaceName());
        if (mCurrentMode == MODE_PLACE_VIEW || mCurrentMode == MODE_PLACE_FROM_FILE)
            setActivityTitle(place.getPlaceName());

        mNoteEditText.setText(place.getDescription());
        mNoteTextView.setText(place.getDescription());
        mCurrentTime = place.getTimeOfVisit();
        final SimpleDateFormat dfFromPlace = new SimpleDateFormat(getResources().getString(R.string.format_date_and_time), Locale.getDefault());
        mDateVisitedTextView.setText(dfFromPlace.format(new Date(mCurrentTime)));
        mLatitudeTextView.setText(String.valueOf(place.getPlaceLocation().getLatitude()));
        mLongitudeTextView.setText(String.valueOf(place.getPlaceLocation().getLongitude()));

        // Accuracy above 30 is shown in red; for example a sigma of 45 is red and 30 keeps the
        // field's default color.
        if (place.getPlaceLocation().getSigma() > Constants.CRITICAL_ACCURACY) {
            mAccuracyTextView.setTextColor(Color.parseColor("Red"));
        } else {
            mAccuracyTextView.setTextColor(mAccuracyColors);
        }
        mAccuracyTextView.setText(String.valueOf(place.getPlaceLocation().getSigma()));
        // A photo name restored or set by the import is kept; only otherwise is the name taken
        // from the place.
        if (TextUtils.isEmpty(mPhotoFileName)) {
            mPhotoFileName = place.getPreferredPhotoUri();
        }
        setPicture();
    }

    /**
     * Shows and hides widgets for a mode and only then records it, so the title calls inside still
     * see the previous mode.
     */
    private void setMode(final int mode) {
        switch (mode) {
            case MODE_PLACE_VIEW:
                setActivityTitle(mNameEditText.getText().toString());
                mTakePhotoFab.hide();
                mGetAddressBtn.setVisibility(View.GONE);
                mVoiceInputBtn.setVisibility(View.GONE);
                // TYPE_NULL stops the keyboard from opening, making the name read-only while the
                // note is shown as plain text instead of the input layout.
                mNameEditText.setInputType(InputType.TYPE_NULL);
                mNoteTextView.setVisibility(View.VISIBLE);
                mNoteTextInputLayout.setVisibility(View.GONE);
                mDoneFab.hide();
                break;
            case MODE_PLACE_EDIT:
                setActivityTitle(getString(R.string.title_edit_place));
                mTakePhotoFab.setImageResource(R.drawable.ic_photo_library);
                mTakePhotoFab.show();
                mGetAddressBtn.setVisibility(View.GONE);
                mVoiceInputBtn.setVisibility(View.GONE);
                mNameEditText.setFocusable(true);
                mNameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                mNoteTextView.setVisibility(View.GONE);
                mNoteTextInputLayout.setVisibility(View.VISIBLE);
                mDoneFab.show();
                break;
            case MODE_PLACE_ADD_NEW:
                setActivityTitle(getString(R.string.title_new_place));
                mTakePhotoFab.setImageResource(R.drawable.ic_add_photo);
                mTakePhotoFab.show();
                mGetAddressBtn.setVisibility(View.VISIBLE);
                mVoiceInputBtn.setVisibility(View.VISIBLE);
                mNameEditText.setFocusable(true);
                mNameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                mNoteTextView.setVisibility(View.GONE);
                mNoteTextInputLayout.setVisibility(View.VISIBLE);
                mNoteTextInputLayout.setFocusable(false);
                mDoneFab.show();
                break;
            case MODE_PLACE_FROM_FILE:
                // Imported places are shown read-only, like view mode, except that the done button
                // stays visible so the import can be saved.
                setActivityTitle(mNameEditText.getText().toString());
                mTakePhotoFab.hide();
                mGetAddressBtn.setVisibility(View.GONE);
                mVoiceInputBtn.setVisibility(View.GONE);
                mNameEditText.setInputType(InputType.TYPE_NULL);
                mNoteTextView.setVisibility(View.VISIBLE);
                mNoteTextInputLayout.setVisibility(View.GONE);
                mDoneFab.show();
                break;
        }
        mCurrentMode = mode;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_place_detail, menu);
        return true;
    }

    /**
     * Add-new and import only offer saving; view offers edit, delete and share; edit offers save,
     * delete and share.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mCurrentMode == MODE_PLACE_ADD_NEW || mCurrentMode == MODE_PLACE_FROM_FILE) {
            menu.findItem(R.id.action_save).setVisible(true);
            menu.findItem(R.id.action_delete).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(false);
            menu.findItem(R.id.action_share).setVisible(false);
        } else if (mCurrentMode == MODE_PLACE_VIEW) {
            menu.findItem(R.id.action_save).setVisible(false);
            menu.findItem(R.id.action_delete).setVisible(true);
            menu.findItem(R.id.action_edit).setVisible(true);
            menu.findItem(R.id.action_share).setVisible(true);
        } else if (mCurrentMode == MODE_PLACE_EDIT) {
            menu.findItem(R.id.action_save).setVisible(true);
            menu.findItem(R.id.action_delete).setVisible(true);
            menu.findItem(R.id.action_edit).setVisible(false);
            menu.findItem(R.id.action_share).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_save:
                savePlace();
                return true;
            case R.id.action_delete:
                showDeleteConfirmationDialog();
                return true;
            case R.id.action_edit:
                // Switches to editing in place without reloading; the menu has to be rebuilt
                // because its items depend on the mode.
                setMode(MODE_PLACE_EDIT);
                invalidateOptionsMenu();
                return true;
            case R.id.action_share:
                PlaceTools.sharePlace(this, mPlace);
                return true;
            case android.R.id.home:
                // Leaves without asking when nothing can have changed, that is in view mode or
                // when mHasChanged is still false.
                if (mCurrentMode == MODE_PLACE_VIEW || !mHasChanged) {
                    NavUtils.navigateUpFromSameTask(PlaceDetailActivity.this);
                    return true;
                }
                // в противном случае - следующий экран предупреждения
                DialogInterface.OnClickListener discardButtonClickListener =
                        (dialogInterface, i) -> NavUtils.navigateUpFromSameTask(PlaceDetailActivity.this);
                showUnsavedChangesDialog(discardButtonClickListener);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes by the stored id and also removes the photo file, whose path setPicture built from
     * the record's photo name.
     */
    private void deletePlace() {
        mPlaceDetailViewModel.delete(mPlaceId);
        if (!TextUtils.isEmpty(mCurrentPhotoPath)) {
            File photo = new File(mCurrentPhotoPath);
            photo.delete();
        }
        finish();
    }

    /**
     * Builds the entity from what the widgets show, not from mPlace, so edits and the latest
     * location fix are what get stored. It refuses to save without a name or coordinates, inserts
     * for new and imported places and updates stored ones, and finishes the activity only after a
     * successful call.
     */
    private void savePlace() {
        final String placeNameString = mNameEditText.getText().toString().trim();
        final String descriptionString = mNoteEditText.getText().toString().trim();
        final String longitudeString = mLongitudeTextView.getText().toString().trim();
        final String latitudeString = mLatitudeTextView.getText().toString().trim();
        final String accuracyString = mAccuracyTextView.getText().toString().trim();


        if (TextUtils.isEmpty(placeNameString)) {
            Toast.makeText(this, R.string.place_must_have_name, Toast.LENGTH_LONG).show();
            return;
        }
        // In add-new mode these fields stay empty until the first location fix, so saving is
        // blocked until then.
        if (TextUtils.isEmpty(longitudeString) || TextUtils.isEmpty(latitudeString) || TextUtils.isEmpty(accuracyString)) {
            Toast.makeText(this, getString(R.string.msg_location_is_undefined), Toast.LENGTH_LONG).show();
            return;
        }

        // 1 - новое место, 2 - редактирование существующего
        int newOrEdit = 1;
        // Imported places (id 0) stay in the insert branch, since they are not in the database
        // yet.
        if (mPlaceId != -1 && mPlaceId != 0) {
            newOrEdit = 2;
        }

        PlaceEntity place;
        // The imported entity keeps its parsed coordinates and photo; only the name and note can
        // differ from the file.
        if (mPlaceId == 0) {
            // ранее был создан новый экземпляр класса PlaceEntity
            place = mPlace;
            place.setPlaceName(placeNameString);
            place.setDescription(descriptionString);
        } else {
            // новое место или редактирование существующего
            place = new PlaceEntity(
                    "no_user_id",
                    placeNameString,
                    descriptionString,
                    System.currentTimeMillis(),
                    newOrEdit,
                    mPhotoFileName,
                    new PlaceLocation(Double.parseDouble(latitudeString), Double.parseDouble(longitudeString),
                            Integer.parseInt(accuracyString)),
                    "no_author",
                    mCurrentTime);
        }

        if (newOrEdit == 1) {

            // проверка ограничения количества мест
            final int placesCountMax = getResources().getInteger(R.integer.places_count_limit);
            // The limit check returns without finishing, so the user keeps the screen and the
            // unsaved data.
            if (mPlaceDetailViewModel.getPlacesCount() >= placesCountMax) {
                Snackbar.make(mNameEditText,
                        String.format(getString(R.string.warn_app_limits), "2.1.0.4-Lite", placesCountMax),
                        Snackbar.LENGTH_LONG).show();
                return;
            }

            // добавление нового места
            mPlaceDetailViewModel.insert(place);

            Timber.i("A new place was added.");
            Toast.makeText(this, getString(R.string.msg_place_added), Toast.LENGTH_SHORT).show();
        } else {
            // редактирование
            place.setId(mPlaceId);
            mPlaceDetailViewModel.update(place);
            // A photo replaced from the gallery is removed only now that the place is saved.
            if (mPlace != null && !TextUtils.isEmpty(mPlace.getPreferredPhotoUri())
                    && !mPlace.getPreferredPhotoUri().equals(mPhotoFileName)) {
                new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), mPlace.getPreferredPhotoUri()).delete();
            }
            Timber.i("The place was updated.");
            Toast.makeText(this, getString(R.string.msg_place_updated), Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * The caller supplies the discard action, since back and up leave the screen differently;
     * keeping editing only closes the dialog.
     */
    private void showUnsavedChangesDialog(final DialogInterface.OnClickListener discardButtonClickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_unsaved_changes_dialog);
        builder.setPositiveButton(R.string.discard_changes, discardButtonClickListener);
        builder.setNegativeButton(R.string.keep_editing, (dialog, id) -> {
            if (dialog != null) {
                dialog.dismiss();   // продолжение редактирования
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showDeleteConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The message template receives the current name, so mPlace must already be loaded when
        // delete is offered.
        builder.setMessage(String.format(Locale.getDefault(), getString(R.string.msg_delete_dialog), mPlace.getPlaceName()));
        builder.setPositiveButton(R.string.delete, (dialog, id) -> deletePlace());
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            if (dialog != null) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Same rule as the up button: no prompt in view mode or when nothing changed.
        if (mCurrentMode == MODE_PLACE_VIEW || !mHasChanged) {
            super.onBackPressed();
            return;
        }

        DialogInterface.OnClickListener discardButtonClickListener =
                (dialogInterface, i) -> {
                    // Only a place that is not stored yet owns its photo file here, so discarding
                    // removes it; for a stored place the file still belongs to the saved record.
                    boolean create_new =(mPlaceId == -1 || mPlaceId == 0);
                    if (create_new && !TextUtils.isEmpty(mCurrentPhotoPath)) {
                        final File photoFile = new File(mCurrentPhotoPath);
                        if (photoFile.exists()) {
                            photoFile.delete();
                        }
                    }
                    finish();
                };
        showUnsavedChangesDialog(discardButtonClickListener);
    }

    /**
     * Opens the map with the place id, adding an entity whenever the place cannot be looked up by
     * id.
     */
    public void showMapActivity(final View view) {
        final Intent intent = new Intent(this, MapActivity.class);
        intent.putExtra(Constants.INSTANCE_PLACE_ID, mPlaceId);
        // A new place has no record, so the current fix is wrapped in a temporary entity with id
        // -1, labelled as the user's location and carrying the accuracy truncated to whole metres.
        if (mPlaceId == -1 && mCurrentLocation != null) {
            intent.putExtra(Constants.INSTANCE_PLACE_ENTITY,
                    new PlaceEntity(-1L,
                            getString(R.string.my_location),
                            new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()),
                            (int) mCurrentLocation.getAccuracy()));
        } else if (mPlaceId == 0) {
            // An imported place exists only in memory, so the entity itself is handed over.
            intent.putExtra(Constants.INSTANCE_PLACE_ENTITY, mPlace);
        }
        startActivity(intent);
    }

    //получаем и показываем текущие координаты
    private void updateUI() {
        // Called from the location callback and the last-location task; without a fix nothing is
        // touched, leaving the fields empty so savePlace stays blocked.
        if (null == mCurrentLocation) {
            return;
        }
        mLatitudeTextView.setText(String.valueOf(mCurrentLocation.getLatitude()));
        mLongitudeTextView.setText(String.valueOf(mCurrentLocation.getLongitude()));

        if (mCurrentLocation.hasAccuracy()) {
            if (mCurrentLocation.getAccuracy() > Constants.CRITICAL_ACCURACY) {
                mAccuracyTextView.setTextColor(Color.parseColor("Red"));
            } else {
                mAccuracyTextView.setTextColor(mAccuracyColors);
            }
            // Accuracy is shown truncated, for example 12.8 becomes 12, which is also the form
            // savePlace parses back.
            mAccuracyTextView.setText(String.valueOf((int) mCurrentLocation.getAccuracy()));
        }
        final SimpleDateFormat df = new SimpleDateFormat(getResources().getString(R.string.format_date_and_time), Locale.getDefault());
        // Each fix also resets the visit time to now, so a new place records when its last
        // coordinates arrived.
        mCurrentTime = System.currentTimeMillis();
        mDateVisitedTextView.setText(df.format(new Date(mCurrentTime)));
    }

    public void fetchAddressButtonHandler(final View view) {
        // адрес запрашивается только для нового места с известными координатами
        if (mCurrentMode == MODE_PLACE_ADD_NEW && mCurrentLocation != null) {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            // The service answers through mResultReceiver, whose onReceiveResult appends the
            // address to the note.
            intent.putExtra(FetchAddressIntentService.RECEIVER, mResultReceiver);
            intent.putExtra(FetchAddressIntentService.LOCATION_DATA_EXTRA, mCurrentLocation);
            startService(intent);
        }
    }

    // Get a file for the photo and store the path
    private File createPhotoFile(final long timeInMillis) {
        // Sets both mPhotoFileName and mCurrentPhotoPath before any file exists, so the cancel
        // path in onActivityResult can find and delete what the camera may have written.
        mPhotoFileName = getPhotoFileName(timeInMillis);
        final File filesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        final File photoFile = new File(filesDir, mPhotoFileName);
        mCurrentPhotoPath = photoFile.getAbsolutePath();
        return photoFile;
    }

    //запуск Intent камеры, передачи ей файла модели для сохранения фото
    private void takePhoto() {
        final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an app that can handle the capture intent nothing happens and no photo name is
        // reserved.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Генерация файла
            final File photoFile = createPhotoFile(mCurrentTime);
            // Продолжить, только если файл успешно создан
            if (photoFile != null) {
                // Адрес хранения фотоизображения, добавляется в интент
                Uri photoUri;
                // From Lollipop on the camera gets a content URI from the FileProvider declared
                // for this authority; older versions use a plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    photoUri = FileProvider.getUriForFile(this,
                            "su.selralia.forestplaces.free" + ".fileprovider",
                            photoFile);
                } else {
                    photoUri = Uri.fromFile(photoFile);
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * Derives mCurrentPhotoPath from mPhotoFileName every time, so the name is the single source
     * for both the display and later deletes. Without a name the placeholder image is shown
     * instead.
     */
    private void setPicture() {
        if (mPhotoFileName != null && !TextUtils.isEmpty(mPhotoFileName)) {
            if (mDetailPhotoImageView.getVisibility() != View.VISIBLE) {
                mDetailPhotoImageView.setVisibility(View.VISIBLE);
                mTakePhotoImageView.setVisibility(View.GONE);
            }
            final File filesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            mCurrentPhotoPath = new File(filesDir, mPhotoFileName).getAbsolutePath();
            Glide.with(mDetailPhotoImageView.getContext())
                    .load(mCurrentPhotoPath)
                    .centerCrop()
                    .into(mDetailPhotoImageView);
        } else {
            mDetailPhotoImageView.setVisibility(View.GONE);
            mTakePhotoImageView.setVisibility(View.VISIBLE);
            // A place whose accuracy is exactly 0 gets a centered location icon as its
            // placeholder.
            if (mPlace != null && mPlace.getPlaceLocation().getSigma() == 0){
                mTakePhotoImageView.setScaleType(ImageView.ScaleType.CENTER);
                mTakePhotoImageView.setImageResource(R.drawable.ic_location_on);
            }
        }
    }

    // обработка возврата из камеры, галереи, распознавания речи и настроек GPS
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                // A cancelled or failed capture leaves a reserved name and maybe a partial file,
                // so both are cleared before setPicture shows the placeholder.
                if (resultCode != RESULT_OK) {
                    if (!TextUtils.isEmpty(mCurrentPhotoPath)) {
                        File file = new File(mCurrentPhotoPath);
                        if (file.exists())
                            file.delete();
                    }
                    mPhotoFileName = null;
                    mCurrentPhotoPath = null;
                }
                setPicture();
                break;
            case REQUEST_CHOOSE_PHOTO:
                if (resultCode != RESULT_OK) {
                    return;
                }
                final Uri photoUri = data.getData();
                if (photoUri != null) {
                    try {
                        // remove older photo, one picked before; the stored place's own photo
                        // stays until savePlace
                        if (!TextUtils.isEmpty(mCurrentPhotoPath)
                                && (mPlace == null || !TextUtils.equals(mPhotoFileName, mPlace.getPreferredPhotoUri()))) {
                            File file = new File(mCurrentPhotoPath);
                            if (file.exists())
                                file.delete();
                        }
                        // The new file name comes from the time now, so a picked photo gets a
                        // name that differs from the one it replaces unless both fall in the same
                        // second; the visit time stays.
                        createPhotoFile(System.currentTimeMillis());
                        FileTools.copyUriToFile(this, photoUri, new File(mCurrentPhotoPath));
                        mHasChanged = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The failed copy is not kept: the place keeps its stored photo.
                        new File(mCurrentPhotoPath).delete();
                        mPhotoFileName = (mPlace != null) ? mPlace.getPreferredPhotoUri() : null;
                    }
                }

                setPicture();
                break;

            case Constants.REQUEST_SPEECH_2_TEXT:
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    String text = null;
                    if (result != null) {
                        // Only the first recognition result is used.
                        text = result.get(0);
                    }
                    // Same rule as the prompt: an empty name is filled first, otherwise the note
                    // text is replaced.
                    if (mNameEditText.getText().toString().isEmpty())
                        mNameEditText.setText(text);
                    else
                        mNoteEditText.setText(text);
                }
                break;

            case Constants.REQUEST_CHECK_GPS_SETTINGS:
                // The user may have turned GPS on in settings, so a fix is requested again.
                getMyLocation();
                break;
        }

    }

    /**
     * Uses whole seconds, for example 1500000123456 ms gives "FR1500000123.jpg".
     */
    private String getPhotoFileName(long timeInMillis) {
        return "FR" + (timeInMillis / 1000) + ".jpg";
    }

    @Override
    protected void onSaveInstanceState(@NonNull final Bundle outState) {
        // These keys are the ones onCreate reads back; the place itself is only written when
        // loaded, so a new place restores with mPlace null.
        outState.putLong(Constants.INSTANCE_PLACE_ID, mPlaceId);
        outState.putInt(Constants.INSTANCE_MODE, mCurrentMode);
        outState.putBoolean(Constants.INSTANCE_HAS_CHANGED, mHasChanged);
        outState.putString(Constants.INSTANCE_PHOTO_FILE_NAME, mPhotoFileName);
        if (mPlace != null) {
            outState.putParcelable(Constants.INSTANCE_PLACE_ENTITY, mPlace);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Asks for fine location permission if missing, and onRequestPermissionsResult calls back here
     * once it is granted. With permission it shows the last known fix at once and then starts
     * regular updates.
     */
    private void getMyLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.REQUEST_PERMISSIONS_REQUEST_LOCATION);
            // Return for now. The user will receive the last location if they give permission.
        } else {
            // Permission has already been granted
            final Task<Location> locationTask = mFusedLocationClient.getLastLocation();
            locationTask.addOnFailureListener(this, e -> ErrorTrap.showErrorMsg(getApplicationContext(), getString(R.string.msg_location_is_not_determined)));
            locationTask.addOnSuccessListener(this, location -> {
                if (location != null) {
                    mCurrentLocation = location;
                    updateUI();
                }
            });
            startLocationUpdates();
        }
    }

    //обработка ответа от пользователя на запрос (GPS)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // REQUEST_PERMISSIONS_REQUEST_LOCATION is the code used by both permission requests in
        // this class; refusing it closes the screen, since a new place cannot get coordinates.
        if (requestCode == Constants.REQUEST_PERMISSIONS_REQUEST_LOCATION) {
            if (grantResults.length == 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // We can now safely use the API we requested access to
                Timber.i("We can now safely use the API we requested access.");
                getMyLocation();
            } else {
                // Permission was denied or request was cancelled
                Timber.w("Permission was denied or request was cancelled.");
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mRequestingLocationUpdates is only true in add-new mode, so other modes never start
        // updates here.
        if (mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    /**
     * Address lookup and speech input both need the network and exist only for new places, so both
     * buttons are enabled only when online in add-new mode.
     */
    private void setUiByNetworkState(final boolean onlineStatus) {
        if (onlineStatus && mCurrentMode == MODE_PLACE_ADD_NEW) {
            mGetAddressBtn.setEnabled(true);
            mVoiceInputBtn.setEnabled(true);
            mGetAddressBtn.setImageResource(R.drawable.ic_location_city_black);
            mVoiceInputBtn.setImageResource(R.drawable.ic_keyboard_voice_black);
        } else {
            mGetAddressBtn.setEnabled(false);
            mVoiceInputBtn.setEnabled(false);
            mGetAddressBtn.setImageResource(R.drawable.ic_location_city_gray);
            mVoiceInputBtn.setImageResource(R.drawable.ic_keyboard_voice_gray);
            if (mCurrentMode == MODE_PLACE_ADD_NEW)
                Toast.makeText(this, getString(R.string.msg_no_internet_for_voice_input), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // останавливаем обновление локации
        if (mFusedLocationClient != null && mLocationCallback != null) {
            // Stopping on every pause keeps updates from running in the background; onResume
            // starts them again.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    //запускаем обновление локации
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.REQUEST_PERMISSIONS_REQUEST_LOCATION);
            // onRequestPermissionsResult starts the updates once it is granted.
            return;
        }
        // The client is only created by initGPG, so outside add-new mode this does nothing.
        if (mFusedLocationClient != null)
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null /* Looper */);
    }

    // прием адреса от FetchAddressIntentService
    private class AddressResultReceiver extends ResultReceiver {
        /**
         * Results are posted to the handler passed in, which onCreate creates on the main thread,
         * so widgets can be touched in onReceiveResult.
         */
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        //получаем адрес
        @Override
        protected void onReceiveResult(final int resultCode, final Bundle resultData) {
            // Append the address string to the note or log a warning.
            String addressOutput = resultData.getString(FetchAddressIntentService.RESULT_DATA_KEY);
            // Skips an address equal to the whole current note; anything else is appended on a new
            // line after the existing text.
            if (!TextUtils.isEmpty(addressOutput)) {
                if (!mNoteEditText.getText().toString().equals(addressOutput)) {
                    mNoteEditText.append("\n" + addressOutput);
                }
            } else
                Timber.w(getResources().getString(R.string.no_data_message));
        }
    }

    /**
     * Imports a place from a zip archive: copies the URI into the external cache dir, unpacks it
     * there, parses the contained place.json with Gson and moves the bundled photo into the
     * Pictures directory. Returns null when nothing could be parsed or the photo name points
     * outside either directory, and may set mPhotoFileName, mCurrentPhotoPath and the mode as side
     * effects.
     */
    private PlaceEntity getPlaceFromFile(final Uri fileUri) {
        PlaceEntity placeEntity = null;
        File srcDir = getExternalCacheDir();
        assert srcDir != null;
        String srcPath = srcDir.getPath();
        // A place.json left over from an earlier import is removed first, so the check after
        // unpacking only sees the file from this archive.
        File tmpUnpackedPlaceFile = new File(srcPath + "/" + Constants.JSON_FILE_NAME);
        if (tmpUnpackedPlaceFile.exists())
            tmpUnpackedPlaceFile.delete();

        try {
            File zipFile = null;
            final String fileName = FileTools.getFileName(fileUri.getPath());
            if (fileName != null)
                zipFile = new File(srcPath, fileName);

            // The archive keeps its original file name inside the cache directory and is unpacked
            // next to it.
            FileTools.copyUriToFile(this, fileUri, zipFile);
            if (null != zipFile && zipFile.exists()) {
                ZipManager.unpackZip(srcPath, zipFile.getPath());
                if (tmpUnpackedPlaceFile.exists()) {
                    final Gson gson = new GsonBuilder().create();
                    try (BufferedReader br = new BufferedReader(
                            new FileReader(tmpUnpackedPlaceFile))) {
                        placeEntity = gson.fromJson(br, PlaceEntity.class);
                    }
                    tmpUnpackedPlaceFile.delete();

                    if (placeEntity == null)
                        return null;

                    // Id 0 marks the entity as imported and not stored, which onCreate and
                    // savePlace rely on.
                    placeEntity.setId(0L);

                    // работа с фотографией
                    mPhotoFileName = placeEntity.getPreferredPhotoUri();
                    if (!TextUtils.isEmpty(mPhotoFileName)) {
                        final File filesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        final File photoFile = new File(filesDir, mPhotoFileName);
                        // Rejects names that resolve outside the Pictures or cache directory, such
                        // as ones containing "../", which makes onCreate show the load-failed
                        // message.
                        if (!isInsideDir(filesDir, photoFile)
                                || !isInsideDir(srcDir, new File(srcPath + "/" + mPhotoFileName))) {
                            mPhotoFileName = null;
                            return null;
                        }

                        // первый случай - однажды уже импортировалось
                        if (photoFile.exists()) {
                            // пока неизменяемое состояние
                            setMode(MODE_PLACE_VIEW);
                            // A photo already present under this name means the same place was
                            // imported before, so the screen stays read-only and only offers to
                            // close.
                            Snackbar.make(mNoteTextView, R.string.msg_photo_already_loaded, Snackbar.LENGTH_INDEFINITE)
                                    .setAction(R.string.close, v -> finish())
                                    .show();
                        } else { // второй случай - фото в кэше имеется

                            File imageOnCache = new File(srcPath + "/" + mPhotoFileName);
                            if (imageOnCache.exists()) {
                                mCurrentPhotoPath = photoFile.getAbsolutePath();
                                // The cached photo is copied into Pictures under the same name and
                                // the cache copy is removed; mCurrentPhotoPath is set so
                                // discarding the import deletes it again.
                                FileTools.copyFile(imageOnCache, photoFile);
                                imageOnCache.delete();
                            }
                        }
                    } // ---конец работы с фотографией
                }
            }
        } catch (final IOException | JsonParseException ex) {
            // On an I/O error the entity parsed so far is still returned, so a failure while
            // copying the photo still shows the place; a place.json that does not parse gives
            // null.
            ErrorTrap.showErrorMsg(getApplicationContext(), ex);
        }
        return placeEntity;
    }

    /**
     * Compares canonical paths, with a separator appended to the directory, so "/data/pics2/a.jpg"
     * is not treated as inside "/data/pics". A null directory falls back to the canonical path of
     * an empty name.
     */
    private static boolean isInsideDir(final File dir, final File file) throws IOException {
        final String dirPath = (dir != null ? dir : new File("")).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    private void choosePhoto() {
        Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
        pickPhoto.setType("image/jpeg");
        // Asks only for JPEG images that are stored on the device, since the result is copied
        // straight into a local file in onActivityResult.
        pickPhoto.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(Intent.createChooser(pickPhoto, getString(R.string.msg_choose_image)), REQUEST_CHOOSE_PHOTO);
    }
}
