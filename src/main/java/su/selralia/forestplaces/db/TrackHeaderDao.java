package su.selralia.forestplaces.db;

import androidx.lifecycle.LiveData;

import java.util.List;

/**
 * Access to the track_header table. Not a Room @Dao: its implementation is the hand-kept
 * TrackHeaderDao_Impl, which AppDatabase hands out.
 */
public interface TrackHeaderDao {
    void insertTrackHeader(TrackHeader trackHeader);

    void updateTrackHeader(TrackHeader trackHeader);

    void deleteTrackHeaderById(long trackId);

    LiveData<List<TrackHeader>> loadAllTrackHeaders();

    TrackHeader getTrackHeaderById(long trackId);

    /** Unlocked headers whose track finished before the given time. */
    List<TrackHeader> getTrackHeadersOlderThen(long time);
}
