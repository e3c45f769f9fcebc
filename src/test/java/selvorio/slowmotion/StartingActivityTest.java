/*
 * Runs StartingActivity under Robolectric against the in-memory media store stub registered under
 * the authority "media". The tests check that the launcher intent reaches StartingActivity, and
 * that granted read permission lists the stored paths. They also check that a tap passes the
 * tapped path on, and that without permission the activity asks for it and fills the list on the
 * next resume. VideoViewActivityTest also uses addVideo to seed rows.
 */
package selvorio.slowmotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.ListView;

import media.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import selvorio.slowmotion.Extra.StartingActivity;

/** Also the start command: the app opens on its launcher with the media store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartingActivityTest {
    Application app;

    @Before
    public void setUp() {
        // Each registration makes a new provider instance whose onCreate builds a new, empty
        // table, so rows never carry over between tests.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        app = RuntimeEnvironment.getApplication();
    }

    static void addVideo(String path) {
        ContentValues values = new ContentValues();
        values.put("_data", path);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    ActivityController<StartingActivity> launch() {
        // Resolves the manifest's launcher entry and asserts that it is StartingActivity, so the
        // tests also cover the manifest declaration. setup() runs create, start and resume, so the
        // list is already filled when launch returns.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(StartingActivity.class, intent).setup();
    }

    @Test
    public void listsTheVideosAndOpensTheTappedOne() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        addVideo("/sdcard/a.mp4");
        addVideo("/sdcard/b.mp4");
        StartingActivity activity = launch().get();
        // Permission was granted before launch, so onCreate must not request it.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ListView list = activity.getListView();
        assertEquals(2, list.getCount());
        // The first path inserted is the first item in the list.
        assertEquals("/sdcard/a.mp4", list.getItemAtPosition(0));
        // Clicking position 1 must carry the second path, "/sdcard/b.mp4", in the extra.
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("/sdcard/b.mp4", started.getStringExtra("VideoPath"));
    }

    @Test
    public void emptyStoreGivesAnEmptyList() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(0, launch().get().getListView().getCount());
    }

    @Test
    public void asksForStorageWhereNotGranted() {
        addVideo("/sdcard/a.mp4");
        ActivityController<StartingActivity> controller = launch();
        StartingActivity activity = controller.get();
        // Only the first of the two requested permissions is checked.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The store has a row, but without read permission onResume skips the query.
        assertEquals(0, activity.getListView().getCount());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Granting alone changes nothing; the pause and resume rerun onResume, which is where the
        // query happens.
        controller.pause().resume();
        assertEquals(1, activity.getListView().getCount());
    }
}
