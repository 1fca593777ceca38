/*
 * Starts the app the way a launcher would, resolving the launcher activity through the package
 * manager, and checks what a fresh start produces: the places screen with its two tabs, the first
 * track id and the queued photo clean-up work. It then walks the visible view tree to print its
 * texts. With native graphics, so that real pixels are drawn, it renders the window into a PNG
 * file.
 */
package su.selralia.forestplaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import su.selralia.forestplaces.ui.PlacesActivity;
import su.selralia.forestplaces.utils.HCGCWorker;
import su.selralia.forestplaces.utils.PreferencesTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 1: the app starts as a device starts it, from the manifest's launcher activity. Also the
 * README's start command: it prints what the screen shows and writes target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        // Drops the singletons kept from other tests, so the first track id and the queued work
        // come from this start alone.
        TestSupport.resetSingletons();
    }

    @Test
    public void job01_appStartOpensPointsAndTracksTabs() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ForestPlacesApp);
        // Resolved from the manifest, so a change of launcher activity or of its intent filter
        // shows up here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        assertEquals(PlacesActivity.class, launcher);
        // setup() runs create, start and resume, as a device does before the screen is shown;
        // settle then lets database loads and posted UI work finish.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        TestSupport.settle();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertTrue(tabs.getTabAt(0).getText().toString().contains("Points"));
        assertTrue(tabs.getTabAt(1).getText().toString().contains("Tracks"));
        // On fresh preferences the first track to be recorded gets id 1.
        assertEquals(1, PreferencesTools.getNextTrackId(app));
        // The start enqueues the clean-up worker tagged with its class name; get() blocks until
        // WorkManager answers.
        List<WorkInfo> work = WorkManager.getInstance(app)
                .getWorkInfosByTag(HCGCWorker.class.getName()).get();
        assertFalse(work.isEmpty());

        View root = activity.getWindow().getDecorView();
        StringBuilder screen = new StringBuilder();
        describe(root, screen);
        System.out.println("Screen of " + launcher.getSimpleName() + ":\n" + screen);
        // Sized from the decor view after layout; a zero width or height here would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Depth first, in child order. A view that is not VISIBLE is skipped with its whole subtree,
     * and each non-empty text gets its own indented line.
     */
    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
        }
    }
}
