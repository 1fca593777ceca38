/*
 * Passes track operations from the UI to the DataRepository singleton. Headers and points come
 * back as LiveData to observe, or as a plain list for one track. New ids come from the repository.
 * Each Location is turned into a TrackPoint before it is inserted, and headers are written,
 * updated or deleted together with their track.
 */
package su.selralia.forestplaces.vm;

import android.app.Application;
import android.location.Location;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

import su.selralia.forestplaces.DataRepository;
import su.selralia.forestplaces.db.TrackHeader;
import su.selralia.forestplaces.db.TrackPoint;

public class TrackListViewModel extends AndroidViewModel {
    private final DataRepository mRepository;

    public TrackListViewModel(Application application) {
        super(application);
        mRepository = DataRepository.getInstance(application);
    }

    public LiveData<List<TrackHeader>> getAllTrackHeaders() {
        return mRepository.getAllTrackHeaders();
    }

    public long getNewTrackId() { return mRepository.getNewTrackId(); }

    public LiveData<List<TrackPoint>> loadTrack(long trackId) {
        return mRepository.loadTrackById(trackId);
    }

    public List<TrackPoint> getTrack(long trackId) {
        return mRepository.getTrackById(trackId);
    }

    public void insertTrackPoint(long trackId, long pointTime, Location location) {
        // The accuracy is cast to int, which drops the fraction. For example, 4.8 m is stored as
        // 4.
        TrackPoint trackPoint = new TrackPoint(trackId, pointTime, location.getLatitude(),
                location.getLongitude(), (int)location.getAccuracy());
        mRepository.insertTrackPoint(trackPoint);
    }

    public void deleteTrack(long trackId) {
        // deleteTrackWithHeader removes the header together with the points of the track.
        mRepository.deleteTrackWithHeader(trackId);
    }

    public void writeTrackHeader(long trackId) {
        mRepository.writeTrackHeader(trackId);
    }

    public void updateTrackHeader(TrackHeader trackHeader) {
        mRepository.updateTrackHeader(trackHeader);
    }
}
