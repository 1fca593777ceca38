package su.selralia.forestplaces;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.LiveData;

import java.util.List;

import su.selralia.forestplaces.db.AppDatabase;
import su.selralia.forestplaces.db.PlaceDao;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.db.TrackDao;
import su.selralia.forestplaces.db.TrackHeader;
import su.selralia.forestplaces.db.TrackHeaderDao;
import su.selralia.forestplaces.db.TrackPoint;

import timber.log.Timber;

/**
 * Places and Tracks data management.
 * <p>
 * Singleton.
 */
public class DataRepository {
    // Singleton
    private static DataRepository sInstance;

    /**
     * Replaced by resetInstance, so the lambdas below read the current database through this field
     * when they run.
     */
    private AppDatabase mDatabase;

    private PlaceDao mPlaceDao;
    private TrackDao mTrackDao;

    private LiveData<List<PlaceEntity>> mAllPlaces;
    private LiveData<List<TrackHeader>> mAllTrackHeaders;

    private DataRepository(Context context) {
        mDatabase = AppDatabase.getInstance(context);
        mPlaceDao = mDatabase.placeDao();
        mTrackDao = mDatabase.trackDao();
        TrackHeaderDao trackHeaderDao = mDatabase.trackHeaderDao();
        mAllPlaces = mPlaceDao.loadAllPlaces();
        mAllTrackHeaders = trackHeaderDao.loadAllTrackHeaders();
    }

    /**
     * @return ALL places from database in real time; they may be sorted via loadAllPlaces() query
     */
    public LiveData<List<PlaceEntity>> getAllPlaces() {
        return mAllPlaces;
    }

    /**
     * @return ALL track headers from database in real time; they may be sorted via loadAllTrackHeaders() query
     */
    public LiveData<List<TrackHeader>> getAllTrackHeaders() {
        return mAllTrackHeaders;
    }

    /**
     * Getting of a particular place from database
     *
     * @param placeId specifies id for place request
     * @return place which has this id (null if no place has this id)
     */
    public LiveData<PlaceEntity> loadPlaceById(long placeId) {
        return mPlaceDao.loadPlaceById(placeId);
    }

    /**
     * @return Number of places in database.
     */

    public int getPlacesCount() {
        // Returns 0 both before the first LiveData emission and when there really are no places,
        // so 0 does not prove the table is empty.
        if (mAllPlaces == null) {
            return 0;
        } else if (mAllPlaces.getValue() == null) {
            return 0;
        } else {
            return mAllPlaces.getValue().size();
        }
    }

    /**
     * Insert, update and delete run on the disk executor and return immediately; callers see the
     * change only through the LiveData.
     */
    public void insertPlace(final PlaceEntity placeEntity) {
        AppExecutors.getInstance().diskIO().execute(() -> {
            mDatabase.placeDao().insertPlace(placeEntity);
            Timber.i("A new place was added.");
        });
    }

    public void updatePlace(final PlaceEntity placeEntity) {
        AppExecutors.getInstance().diskIO().execute(() -> {
            mDatabase.placeDao().updatePlace(placeEntity);
            Timber.i("A place was updated.");
        });
    }

    public void deletePlace(long placeId) {
        AppExecutors.getInstance().diskIO().execute(() -> {
            mDatabase.placeDao().deletePlaceById(placeId);
            Timber.i("A place was deleted.");
        });
    }

    /**
     * Double-checked creation: only the first caller's context is used, and later contexts are
     * ignored.
     */
    public static DataRepository getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DataRepository.class) {
                if (sInstance == null) {
                    sInstance = new DataRepository(context);
                }
            }
        }

        return sInstance;
    }

    /**
     * After the database is recreated, observers of the previous mAllPlaces LiveData get no
     * further updates and must call getAllPlaces again.
     */
    public void resetInstance(Application application) {
        // Destroy database instance
        AppDatabase.destroyInstance();

        // Recreate database repository
        mDatabase = AppDatabase.getInstance(application);
        mPlaceDao = mDatabase.placeDao();
        mTrackDao = mDatabase.trackDao();

        // Reload all places and track headers
        mAllPlaces = mPlaceDao.loadAllPlaces();
        mAllTrackHeaders = mDatabase.trackHeaderDao().loadAllTrackHeaders();
    }

    /**
     * Getting point for the desired track  from database
     *
     * @param trackId specifies id for track request
     * @return array of points which belong to requested track (null if no track has this id)
     */
    public LiveData<List<TrackPoint>> loadTrackById(long trackId) {
        return mDatabase.trackDao().loadTrackById(trackId);
    }

    /**
     * Runs synchronously, unlike loadTrackById, so it must not be called on the main thread.
     */
    public List<TrackPoint> getTrackById(long trackId) {
        return mDatabase.trackDao().getTrackById(trackId);
    }


    public void insertTrackPoint(final TrackPoint trackPoint) {
        AppExecutors.getInstance().diskIO().execute(() -> {
            mDatabase.trackDao().insertPoint(trackPoint);
            Timber.i("A track point was added.");
        });

    }

    /**
     * A locked header (getLocked() != 0) keeps both the header and its points; with no header, the
     * points are not deleted either.
     */
    public void deleteTrackWithHeader(long trackId) {
        AppExecutors.getInstance().diskIO().execute(() -> {
            // Get track header for this track
            TrackHeader trackHeader = mDatabase.trackHeaderDao().getTrackHeaderById(trackId);

            // Header is not locked and must be present
            if (trackHeader != null && trackHeader.getLocked() == 0) {
                // Delete header
                mDatabase.trackHeaderDao().deleteTrackHeaderById(trackId);

                // Delete points
                mDatabase.trackDao().deleteTrackById(trackId);
                Timber.i("A track was deleted.");
            } else {
                Timber.i("A track was NOT deleted!");
            }
        });
    }

    /**
     * Only unlocked headers are queued, and each deletion is posted as a separate task, so the log
     * line here runs before any of them finish.
     */
    public void deleteTracksWithHeadersOlderThen(long pointTime) {
        AppExecutors.getInstance().diskIO().execute(() -> {
            // Get all track headers that are older then passed time
            List<TrackHeader> trackHeaderList = mDatabase.trackHeaderDao().getTrackHeadersOlderThen(pointTime);
            for (TrackHeader trackHeader : trackHeaderList) {
                if (trackHeader.getLocked() == 0) {
                    deleteTrackWithHeader(trackHeader.getTrackId());
                }
            }
            Timber.i("A tracks was deleted.");
        });
    }

    /**
     * Get a new id value for a new track.
     */
    public long getNewTrackId() {
        // Synchronous database query; call it off the main thread.
        return mDatabase.trackDao().getNewTrackId();
    }

    /**
     * Write the track header to the local database
     */
    public void writeTrackHeader(long trackId) {
        // Rebuilds the header from every stored point, so it can be called again after new points
        // arrive.
        AppExecutors.getInstance().diskIO().execute(() -> {

            // Get all points for this track's header
            List<TrackPoint> trackPointArray = mTrackDao.getTrackById(trackId);
            // Exit if for some reason data isn't available
            if (trackPointArray == null || trackPointArray.size() < 1) {
                return;
            }

            // Get first point for this track
            TrackPoint previousPoint = trackPointArray.get(0);

            // Initialize values to calculate
            long fromTime = trackPointArray.get(0).getPointTime();
            long toTime = trackPointArray.get(0).getPointTime();
            long totalDistance = 0;
            double westLongitude = trackPointArray.get(0).getLongitude();
            double eastLongitude = trackPointArray.get(0).getLongitude();
            double northLatitude = trackPointArray.get(0).getLatitude();
            // The bounding box starts at the first point. Its longitudes are plain minimum and
            // maximum values, so a track that crosses the antimeridian gets a box spanning almost
            // the whole globe.
            double southLatitude = trackPointArray.get(0).getLatitude();

            // Calculate track's header data
            for (TrackPoint trackPoint : trackPointArray) {
                // Accumulate a total distance of the track
                totalDistance += previousPoint.distanceTo(trackPoint);
                previousPoint = trackPoint;
                // Save the point's time as a track's start time or an end time
                if (trackPoint.getPointTime() < fromTime) {
                    fromTime = trackPoint.getPointTime();
                }
                if (trackPoint.getPointTime() > toTime) {
                    toTime = trackPoint.getPointTime();
                }
                if (westLongitude > trackPoint.getLongitude()) {
                    westLongitude = trackPoint.getLongitude();
                }
                if (eastLongitude < trackPoint.getLongitude()) {
                    eastLongitude = trackPoint.getLongitude();
                }
                if (southLatitude > trackPoint.getLatitude()) {
                    southLatitude = trackPoint.getLatitude();
                }
                if (northLatitude < trackPoint.getLatitude()) {
                    northLatitude = trackPoint.getLatitude();
                }
            }

            // Always written with an empty title and locked = 0, so an update overwrites any name
            // or lock set earlier.
            TrackHeader trackHeader = new TrackHeader(trackId, fromTime, toTime, totalDistance, "", 0);

            trackHeader.setMinLat(southLatitude);
            trackHeader.setMinLng(westLongitude);
            trackHeader.setMaxLat(northLatitude);
            trackHeader.setMaxLng(eastLongitude);

            // Insert or update is chosen by a separate read, so two concurrent calls for the same
            // id could both try to insert.
            if (mDatabase.trackHeaderDao().getTrackHeaderById(trackId) == null) {
                mDatabase.trackHeaderDao().insertTrackHeader(trackHeader);
                Timber.i("The track header was added.");
            } else {
                mDatabase.trackHeaderDao().updateTrackHeader(trackHeader);
                Timber.i("The track header was updated.");
            }
        });
    }

    public void updateTrackHeader(TrackHeader trackHeader) {
        AppExecutors.getInstance().diskIO().execute(() -> {
            mDatabase.trackHeaderDao().updateTrackHeader(trackHeader);
            Timber.i("The track header was updated.");
        });
    }

}
