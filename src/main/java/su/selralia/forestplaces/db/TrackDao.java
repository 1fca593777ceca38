package su.selralia.forestplaces.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface TrackDao {
    /** The id after the largest stored one; 0 while there are no points. */
    @Query("SELECT COALESCE(MAX(track_id) + 1, 0) FROM track_points")
    long getNewTrackId();

    @Query("SELECT * FROM track_points WHERE track_id = :trackId ORDER BY point_time")
    LiveData<List<TrackPoint>> loadTrackById(long trackId);

    @Query("SELECT * FROM track_points WHERE track_id = :trackId ORDER BY point_time")
    List<TrackPoint> getTrackById(long trackId);

    // A second fix with the same track id and time is dropped rather than failing the disk thread.
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertPoint(TrackPoint trackPoint);

    @Query("DELETE FROM track_points WHERE track_id = :trackId")
    void deleteTrackById(long trackId);
}
