package su.selralia.forestplaces;

import android.os.Looper;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.DefaultTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import su.selralia.forestplaces.db.AppDatabase;

import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers shared by the tests. Robolectric keeps the app's static singletons from one test to the
 * next, so each test starts by dropping them.
 */
public final class TestSupport {

    public static void resetSingletons() throws Exception {
        // A task of the previous test may still be using the database.
        drainDiskIO();
        AppDatabase.destroyInstance();
        setStatic(DataRepository.class, "sInstance");
        // Kept from an earlier test: the AndroidViewModel factory with that test's Application
        // (and so its database), and FileProvider's roots with its folders.
        setStatic(ViewModelProvider.AndroidViewModelFactory.class, "sInstance");
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private static void drainDiskIO() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        AppExecutors.getInstance().diskIO().execute(latch::countDown);
        latch.await(10, TimeUnit.SECONDS);
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Waits until the disk executor has run every task posted so far, then runs the main looper. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            drainDiskIO();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts with the database's queries held back until the main looper has run what start posted. */
    public static void withQueriesHeld(Runnable start) {
        List<Runnable> held = Collections.synchronizedList(new ArrayList<>());
        DefaultTaskExecutor device = new DefaultTaskExecutor();
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            @Override public void executeOnDiskIO(Runnable runnable) { held.add(runnable); }
            @Override public void postToMainThread(Runnable runnable) { device.postToMainThread(runnable); }
            @Override public boolean isMainThread() { return device.isMainThread(); }
        });
        try {
            start.run();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ArchTaskExecutor.getInstance().setDelegate(null);
        }
        for (Runnable runnable : held) device.executeOnDiskIO(runnable);
    }
}
