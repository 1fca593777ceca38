package su.selralia.forestplaces.vm;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

import su.selralia.forestplaces.DataRepository;
import su.selralia.forestplaces.db.PlaceEntity;

/**
 * Exposes the list of all places; the LiveData is obtained once in the constructor.
 */
public class PlaceListViewModel extends AndroidViewModel {

    private final LiveData<List<PlaceEntity>> mAllPlaces;
    private final DataRepository mRepository;

    public PlaceListViewModel(Application application) {
        super(application);
        mRepository = DataRepository.getInstance(application);
        mAllPlaces = mRepository.getAllPlaces();
    }

    public LiveData<List<PlaceEntity>> getAllPlaces() {
        return mAllPlaces;
    }

    public int getPlacesCount() {
        return mRepository.getPlacesCount();
    }

    /**
     * Resets the repository instance; mAllPlaces still refers to the LiveData taken before the
     * reset.
     */
    public void resetData(Application app) {
        mRepository.resetInstance(app);
    }
}
