package selvorio.slowmotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import selvorio.slowmotion.Extra.StartingActivity;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest {
    File video;
    ActivityController<VideoViewActivity> controller;
    VideoViewActivity activity;
    VideoView videoView;
    ShadowVideoView shadowVideo;
    MediaPlayer player = new MediaPlayer();

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        video = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        video.getParentFile().mkdirs();
        video.createNewFile();
        StartingActivityTest.addVideo(video.getPath());
        controller = Robolectric.buildActivity(VideoViewActivity.class, new Intent().putExtra("VideoPath", video.getPath())).setup();
        activity = controller.get();
        videoView = activity.findViewById(R.id.vvScreen);
        shadowVideo = shadowOf(videoView);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(125000, 0));
        player.setDataSource(video.getPath());
        player.prepare();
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

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void assertStillFrame() {
        assertEquals(1000, videoView.getCurrentPosition());
        assertFalse(videoView.isPlaying());
        assertEquals(R.drawable.video_play, shadowOf(preview().getDrawable()).getCreatedFromResId());
        assertEquals(0, seekBar().getProgress());
        assertEquals("00:00", text(R.id.tvSeekLeft));
    }

    void assertStarted(Class<? extends Activity> expected) {
        assertEquals(expected.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void preparedShowsTheOneSecondFrameAndTheDuration() {
        assertEquals(video.getPath(), shadowVideo.getVideoPath());
        assertStillFrame();
        assertEquals(125000, seekBar().getMax());
        assertEquals("02:05", text(R.id.tvSeekRight));
    }

    @Test
    public void playAndPauseToggleTheSeekUpdates() {
        preview().performClick();
        assertTrue(videoView.isPlaying());
        assertEquals(View.GONE, preview().getVisibility());
        videoView.seekTo(4000);
        idle(100);
        assertEquals(4000, seekBar().getProgress());
        assertEquals("00:04", text(R.id.tvSeekLeft));
        activity.findViewById(R.id.rlScreenView).performClick();
        assertFalse(videoView.isPlaying());
        assertEquals(View.VISIBLE, preview().getVisibility());
        assertEquals(R.drawable.video_play, shadowOf(preview().getDrawable()).getCreatedFromResId());
        videoView.seekTo(9000);
        idle(300);
        assertEquals(4000, seekBar().getProgress());
    }

    @Test
    public void onlyTheUsersSeekMovesThePlayer() {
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
        assertTrue(shadowVideo.getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertEquals("Video Player Supporting issue.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backPausesAndReturnsToTheList() {
        preview().performClick();
        activity.findViewById(R.id.ivBtnBack).performClick();
        assertFalse(videoView.isPlaying());
        assertTrue(activity.isFinishing());
        assertStarted(StartingActivity.class);
        preview().performClick();
        activity.onBackPressed();
        assertFalse(videoView.isPlaying());
        assertStarted(StartingActivity.class);
    }

    @Test
    public void leavingResumesOnlyRunningPlayback() {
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
        activity.onActivityResult(99, Activity.RESULT_CANCELED, null);
        assertStarted(StartingActivity.class);
        activity.onActivityResult(98, Activity.RESULT_OK, null);
        assertEquals("Share Successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void publicCalls() {
        assertEquals("02:05", VideoViewActivity.formatTimeUnit(125000));
        assertEquals("62:05", VideoViewActivity.formatTimeUnit(3725000));
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.getInstance());
    }
}
