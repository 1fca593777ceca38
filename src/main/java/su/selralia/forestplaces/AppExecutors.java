package su.selralia.forestplaces;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Global executors. diskIO runs database and file work off the main thread, one task at a time,
 * in the order the tasks were posted.
 */
public class AppExecutors {
    private static final AppExecutors sInstance = new AppExecutors();

    private final Executor mDiskIO = Executors.newSingleThreadExecutor();

    public static AppExecutors getInstance() {
        return sInstance;
    }

    public Executor diskIO() {
        return mDiskIO;
    }
}
