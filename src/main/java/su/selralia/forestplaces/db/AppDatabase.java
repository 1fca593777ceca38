package su.selralia.forestplaces.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's Room database, file forest_places_db. Singleton: destroyInstance closes it, so the
 * file can be copied or replaced, and the next getInstance opens it again.
 */
@Database(entities = {PlaceEntity.class, TrackPoint.class, TrackHeader.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase sInstance;

    private TrackHeaderDao mTrackHeaderDao;

    public abstract PlaceDao placeDao();

    public abstract TrackDao trackDao();

    /**
     * TrackHeaderDao_Impl is kept by hand, so Room does not generate it; one per database.
     */
    public synchronized TrackHeaderDao trackHeaderDao() {
        if (mTrackHeaderDao == null) {
            mTrackHeaderDao = new TrackHeaderDao_Impl(this);
        }
        return mTrackHeaderDao;
    }

    public static synchronized AppDatabase getInstance(Context context) {
        if (sInstance == null) {
            sInstance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class,
                    "forest_places_db").build();
        }
        return sInstance;
    }

    public static synchronized void destroyInstance() {
        if (sInstance != null) {
            sInstance.close();
            sInstance = null;
        }
    }
}
