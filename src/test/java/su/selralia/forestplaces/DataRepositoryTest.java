/*
 * Checks DataRepository's track writes against the Room database: the header built from a track's
 * points, the deletion of one track or of tracks finished before a cutoff with locked ones kept,
 * and a header list that follows a reopened database. Writes go through the repository and land on
 * the app's disk executor, so each step settles before reading. Reads go straight to the DAOs on
 * that same executor through query().
 */
package su.selralia.forestplaces;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import su.selralia.forestplaces.db.AppDatabase;
import su.selralia.forestplaces.db.TrackHeader;
import su.selralia.forestplaces.db.TrackPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The track rules of DataRepository that the Tracks tab rests on: the header written at stop,
 * and which tracks a deletion keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRepositoryTest {

    /**
     * A fixed base time in milliseconds; the fixes are placed whole or half minutes away from it.
     */
    private static final long T = 1_700_000_000_000L;
    private Application app;
    private DataRepository repository;

    @Before
    public void setUp() throws Exception {
        TestSupport.settle();
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        repository = DataRepository.getInstance(app);
    }

    @Test
    public void writeTrackHeader_takesTimesLengthAndBoxFromPointsAndRewritesIt() throws Exception {
        // Fixes stored out of time order; a second fix at the same time is dropped
        point(1, T + 60_000, 55.001, 37.0);
        point(1, T, 55.0, 37.0);
        point(1, T, 56.0, 38.0);
        point(1, T + 120_000, 55.001, 37.002);
        // Sorted by time the fixes are 55.0/37.0, 55.001/37.0 and 55.001/37.002. That is about 111
        // m north for 0.001° of latitude, then about 127 m east for 0.002° of longitude at 55°,
        // giving 238. The asserted box leaves out 56/38, so that fix never counted.
        repository.writeTrackHeader(1);
        // Track 2 has no points, so no header is written for it.
        repository.writeTrackHeader(2);
        TestSupport.settle();
        TrackHeader header = header(1);
        assertEquals(T, header.getStartTime());
        assertEquals(T + 120_000, header.getFinishTime());
        assertEquals(111 + 127, header.getLength());
        assertEquals(55.0, header.getMinLat(), 0);
        assertEquals(55.001, header.getMaxLat(), 0);
        assertEquals(37.0, header.getMinLng(), 0);
        assertEquals(37.002, header.getMaxLng(), 0);
        assertNull(header(2));

        // Written again after one more fix: the stored header follows
        point(1, T + 180_000, 54.999, 37.002);
        // The new fix lies 0.002° further south, which adds about 222 m and lowers the minimum
        // latitude; the header read back by id reflects it.
        repository.writeTrackHeader(1);
        TestSupport.settle();
        header = header(1);
        assertEquals(T + 180_000, header.getFinishTime());
        assertEquals(54.999, header.getMinLat(), 0);
        assertEquals(111 + 127 + 222, header.getLength());
    }

    @Test
    public void deleteTrackWithHeader_keepsLockedTrackAndSkipsUnknownId() throws Exception {
        track(1, T, false);
        track(2, T, true);
        // Track 1 is unlocked and goes with its points. Track 2 is locked and keeps its header and
        // both points. Id 9 has no header, and the call must pass without error.
        repository.deleteTrackWithHeader(1);
        repository.deleteTrackWithHeader(2);
        repository.deleteTrackWithHeader(9);
        TestSupport.settle();
        assertNull(header(1));
        assertEquals(0, points(1));
        assertNotNull(header(2));
        assertEquals(2, points(2));
    }

    @Test
    public void deleteTracksOlderThen_keepsTrackFinishedAtCutoffAndLockedOnes() throws Exception {
        track(1, T - 60_000, false);
        track(2, T - 60_000, true);
        track(3, T, false);
        // Track 1 finished a minute before the cutoff and is deleted. Track 3 finished exactly at
        // the cutoff and stays, so only strictly older tracks go. Locked track 2 stays despite its
        // age.
        repository.deleteTracksWithHeadersOlderThen(T);
        TestSupport.settle();
        assertNull(header(1));
        assertEquals(0, points(1));
        assertNotNull(header(2));
        assertNotNull(header(3));
        assertEquals(2, points(3));
    }

    @Test
    public void trackList_followsTheDatabaseReopenedAfterRestore() throws Exception {
        track(1, T, false);
        track(2, T, false);
        // Reopens the database; the header list asked for afterwards must come from the reopened
        // one.
        repository.resetInstance(app);
        List<Integer> shown = new ArrayList<>();
        repository.getAllTrackHeaders().observeForever(headers -> shown.add(headers.size()));
        TestSupport.settle();
        repository.deleteTrackWithHeader(1);
        TestSupport.settle();
        // One value per change: 2 from the first load, then 1 after the delete, so the list stays
        // live on the reopened database.
        assertEquals(Arrays.asList(2, 1), shown);
    }

    /** A track of two fixes 30 s apart, finishing at finish, locked as the lock icon locks it. */
    private void track(long id, long finish, boolean locked) throws Exception {
        // The two fixes are 0.001° of latitude apart, so each such track is about 111 m long.
        point(id, finish - 30_000, 55.0, 37.0);
        point(id, finish, 55.001, 37.0);
        repository.writeTrackHeader(id);
        TestSupport.settle();
        if (locked) {
            TrackHeader header = header(id);
            // Locked is stored as an int flag, with 1 meaning locked.
            header.setLocked(1);
            repository.updateTrackHeader(header);
            TestSupport.settle();
        }
    }

    private void point(long trackId, long time, double lat, double lng) {
        repository.insertTrackPoint(new TrackPoint(trackId, time, lat, lng, 5));
    }

    private TrackHeader header(long trackId) throws Exception {
        return query(() -> AppDatabase.getInstance(app).trackHeaderDao().getTrackHeaderById(trackId));
    }

    private int points(long trackId) throws Exception {
        return query(() -> AppDatabase.getInstance(app).trackDao().getTrackById(trackId).size());
    }

    /**
     * Runs the call on the app's disk executor and blocks for its result, which keeps DAO reads
     * off the test's main thread, where Room refuses them by default.
     */
    private static <T> T query(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        AppExecutors.getInstance().diskIO().execute(task);
        return task.get();
    }
}
