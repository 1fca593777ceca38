package su.selralia.forestplaces;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import su.selralia.forestplaces.db.AppDatabase;
import su.selralia.forestplaces.ui.PointsFragment;
import su.selralia.forestplaces.ui.TracksFragment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers shared by the tests. Robolectric keeps the app's static singletons from one test to the
 * next, so each test starts by dropping them.
 */
public final class TestSupport {

    public static void resetSingletons() throws Exception {
        AppDatabase.destroyInstance();
        setStatic(DataRepository.class, "sInstance");
        setStatic(PointsFragment.class, "sPointsFragment");
        setStatic(TracksFragment.class, "sTracksFragment");
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Waits until the disk executor has run every task posted so far, then runs the main looper. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            AppExecutors.getInstance().diskIO().execute(latch::countDown);
            latch.await(10, TimeUnit.SECONDS);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
