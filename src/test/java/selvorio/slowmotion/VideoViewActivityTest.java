/*
 * Drives VideoViewActivity under Robolectric with one empty file, clip.mp4, in external storage,
 * registered in the media store stub and passed as "VideoPath". setUp fakes a 125-second clip for
 * ShadowMediaPlayer and fires the video view's prepared listener by hand, so every test starts
 * from the prepared state. The tests then check play and pause, seek-bar syncing through
 * main-looper idling, back and lifecycle handling, the share, WhatsApp and delete flows, and two
 * public static helpers.
 */
package selvorio.slowmotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import media.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import selvorio.slowmotion.Extra.StartingActivity;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest {
    File video;
    ActivityController<VideoViewActivity> controller;
    VideoViewActivity activity;
    VideoView videoView;
    ShadowVideoView shadowVideo;
    /**
     * A separate player, never the video view's own, used only as the argument handed to the
     * listeners captured from the shadow.
     */
    MediaPlayer player = new MediaPlayer();

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots in a static cache, and each test has its own external directory.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        video = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        video.getParentFile().mkdirs();
        // The file is empty; only its existence matters, for the FileProvider URI and the delete
        // check, while the duration comes from the media info below.
        video.createNewFile();
        StartingActivityTest.addVideo(video.getPath());
        controller = Robolectric.buildActivity(VideoViewActivity.class, new Intent().putExtra("VideoPath", video.getPath())).setup();
        activity = controller.get();
        videoView = activity.findViewById(R.id.vvScreen);
        shadowVideo = shadowOf(videoView);
        // Registers a duration of 125000 ms for this path before setDataSource and prepare, so the
        // player reports that duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(125000, 0));
        player.setDataSource(video.getPath());
        player.prepare();
        // The video view is not prepared by itself here, so the captured listener is called
        // directly; this is what sets the seek maximum and the duration label.
        shadowVideo.getOnPreparedListener().onPrepared(player);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    SeekBar seekBar() {
        return activity.findViewById(R.id.seekVideo);
    }

    ImageView preview() {
        return activity.findViewById(R.id.ivBtnPreview);
    }

    /**
     * Advances the main looper's clock by millis and runs the tasks that fall due, which is how
     * the activity's periodic seek updates get to run.
     */
    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The still frame means position 1000 ms with the seek bar and left label still at zero, so
     * the bar and label are set apart from the player position.
     */
    void assertStillFrame() {
        assertEquals(1000, videoView.getCurrentPosition());
        assertFalse(videoView.isPlaying());
        assertEquals(R.drawable.video_play, shadowOf(preview().getDrawable()).getCreatedFromResId());
        assertEquals(0, seekBar().getProgress());
        assertEquals("00:00", text(R.id.tvSeekLeft));
    }

    Intent assertStartedTheList() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartingActivity.class.getName(), intent.getComponent().getClassName());
        // The flags must be exactly NEW_TASK and CLEAR_TOP, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
        return intent;
    }

    @Test
    public void preparedShowsTheOneSecondFrameAndTheDuration() {
        assertEquals(video.getPath(), shadowVideo.getVideoPath());
        assertStillFrame();
        assertEquals(125000, seekBar().getMax());
        // 125000 ms is 2 min 5 s, so the label reads "02:05".
        assertEquals("02:05", text(R.id.tvSeekRight));
    }

    @Test
    public void playAndPauseToggleTheSeekUpdates() {
        preview().performClick();
        assertTrue(videoView.isPlaying());
        assertEquals(View.GONE, preview().getVisibility());
        videoView.seekTo(4000);
        // 100 ms is enough for at least one update to copy position 4000 into the bar and "00:04"
        // into the label.
        idle(100);
        assertEquals(4000, seekBar().getProgress());
        assertEquals("00:04", text(R.id.tvSeekLeft));
        activity.findViewById(R.id.rlScreenView).performClick();
        assertFalse(videoView.isPlaying());
        assertEquals(View.VISIBLE, preview().getVisibility());
        assertEquals(R.drawable.video_play, shadowOf(preview().getDrawable()).getCreatedFromResId());
        // After the pause, a seek to 9000 plus 300 ms of idling leaves the bar at 4000, so the
        // updates stop while paused.
        videoView.seekTo(9000);
        idle(300);
        assertEquals(4000, seekBar().getProgress());
    }

    @Test
    public void onlyTheUsersSeekMovesThePlayer() {
        // fromUser true moves the player to 65000 and sets "01:05"; the setProgress below reports
        // fromUser false, so the player stays at 65000.
        activity.onProgressChanged(seekBar(), 65000, true);
        assertEquals(65000, videoView.getCurrentPosition());
        assertEquals("01:05", text(R.id.tvSeekLeft));
        seekBar().setProgress(30000);
        assertEquals(65000, videoView.getCurrentPosition());
    }

    @Test
    public void completionReturnsToTheStillFrame() {
        preview().performClick();
        idle(100);
        shadowVideo.getOnCompletionListener().onCompletion(player);
        assertStillFrame();
        assertEquals(View.VISIBLE, preview().getVisibility());
    }

    @Test
    public void errorShowsTheToast() {
        // Returning true tells the player that the error was handled.
        assertTrue(shadowVideo.getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertEquals("Video Player Supporting issue.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backPausesAndReturnsToTheList() {
        preview().performClick();
        activity.onBackPressed();
        assertFalse(videoView.isPlaying());
        assertTrue(activity.isFinishing());
        assertStartedTheList();
        preview().performClick();
        // The on-screen back button must pause playback and reopen the list just as the system
        // back did.
        activity.findViewById(R.id.ivBtnBack).performClick();
        assertFalse(videoView.isPlaying());
        assertStartedTheList();
    }

    @Test
    public void leavingResumesOnlyRunningPlayback() {
        // Pausing the activity stops playback and resuming restarts it, but only when it was
        // playing at the pause; after the user's own pause, a pause and resume leaves it stopped.
        preview().performClick();
        controller.pause();
        assertFalse(videoView.isPlaying());
        controller.resume();
        assertTrue(videoView.isPlaying());
        activity.findViewById(R.id.rlScreenView).performClick();
        controller.pause().resume();
        assertFalse(videoView.isPlaying());
    }

    @Test
    public void resultsOpenTheListOrConfirmTheShare() {
        // Request code 99 with RESULT_CANCELED and no data reopens the list; request code 98 with
        // RESULT_OK shows the share toast.
        activity.onActivityResult(99, Activity.RESULT_CANCELED, null);
        assertStartedTheList();
        activity.onActivityResult(98, Activity.RESULT_OK, null);
        assertEquals("Share Successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersAChooser() {
        activity.findViewById(R.id.ivBtnShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share to", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        // The text must end with the app's package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=selvorio.slowmotion"));
        // The URI uses the FileProvider authority and a root named "external" for external
        // storage, which is why setUp clears the provider's root cache.
        assertEquals("content://selvorio.slowmotion.provider/external/clip.mp4", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void whatsAppGetsTheFileProvidersUri() {
        // With activity checking on, starting an intent that no activity matches fails, so the
        // first click, with no WhatsApp present, shows the not-installed toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.ivwhats).performClick();
        assertEquals("WhatsApp doesn't installed", ShadowToast.getTextOfLatestToast());
        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.Share");
        IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, "video/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(whatsApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(whatsApp, filter);
        activity.findViewById(R.id.ivwhats).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content://selvorio.slowmotion.provider/external/clip.mp4", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    AlertDialog confirmDelete() {
        activity.findViewById(R.id.ivBtnDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure to delete this video?", shadowOf(dialog).getMessage());
        // The delete dialog's window must span the full width.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().width);
        return dialog;
    }

    @Test
    public void deleteAsksThenRemovesTheVideoFromTheList() {
        // A second row plus read permission lets the list built afterwards show that only the
        // clip's row was removed.
        StartingActivityTest.addVideo("/sdcard/other.mp4");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AlertDialog dialog = confirmDelete();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertTrue(video.exists());
        // The negative button, and below that a cancel, dismiss the dialog and leave the video
        // view in its RESUME state with the file kept.
        assertEquals(ShadowVideoView.RESUME, shadowVideo.getCurrentVideoState());
        confirmDelete().cancel();
        idle(0);
        assertEquals(ShadowVideoView.RESUME, shadowVideo.getCurrentVideoState());
        confirmDelete().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(video.exists());
        // Nothing starts at once after the delete; the list intent appears only once up to 2000 ms
        // have been idled.
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(2000);
        // Builds the list from the intent the activity started; a count of 1 shows the clip's
        // media store row was deleted, not just its file.
        ListView list = Robolectric.buildActivity(StartingActivity.class, assertStartedTheList()).setup().get().getListView();
        assertEquals(1, list.getCount());
        assertEquals("/sdcard/other.mp4", list.getItemAtPosition(0));
    }

    @Test
    public void publicCalls() {
        assertEquals("02:05", VideoViewActivity.formatTimeUnit(125000));
        // 3725000 ms is 62 min 5 s, and the minutes are not folded into hours.
        assertEquals("62:05", VideoViewActivity.formatTimeUnit(3725000));
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.getInstance());
    }
}
