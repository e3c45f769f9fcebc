/*
 * Plays one video whose path arrives in the "VideoPath" intent extra, and offers playback,
 * seeking, sharing and deletion. onCreate stores the path in the shared Glob.videopath, binds the
 * views and listeners, then hands the path to the VideoView. The prepared, completion and error
 * listeners set up and reset the player and the controls. While the video plays, seekrunnable
 * reposts itself on the main-thread handler every 100 ms to move the seek bar and the elapsed-time
 * label, and each pause path removes it. Deleting and going back both end in runnable, which opens
 * StartingActivity and finishes this screen.
 */
package selvorio.slowmotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import selvorio.slowmotion.Extra.StartingActivity;
import selvorio.slowmotion.TokanData.Glob;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own seek bar listener. The buttons and the screen container use the listener objects
 * held in the fields below.
 */
public class VideoViewActivity extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    Context ctx;
    ImageView ivBtnBack, ivBtnPreview, ivwhats, ivBtnShare, ivBtnDelete;
    Context mContext;
    Toolbar mToolBar;
    RelativeLayout rlScreenView;
    SeekBar seekVideo;
    TextView tvSeekLeft, tvSeekRight;
    VideoView videoview;
    /**
     * Length of the loaded video in milliseconds, set once the player is prepared. It is also the
     * seek bar maximum, so progress values are milliseconds.
     */
    int duration = 0;
    /**
     * Created with the activity on the main thread, so every runnable posted here updates views on
     * the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Set to true when the player prepares and to false when it reports an error.
     */
    boolean isVgood = true;
    /**
     * Set only when onPause interrupts playback that is running, so onResume restarts only the
     * playback that onPause stopped.
     */
    boolean ispause = false;
    View.OnClickListener onclickBack = new BackClickListener();
    View.OnClickListener onclickDelete = new DeleteClickListener();
    View.OnClickListener onclickPreview = new PlayPauseClickListener();

    class BackClickListener implements View.OnClickListener {
        public void onClick(View view) {
            // After finishing, it runs onBackPressed, which pauses playback and moves to
            // StartingActivity through runnable.
            VideoViewActivity.this.finish();
            VideoViewActivity.this.onBackPressed();
        }
    }

    class PlayPauseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            if (videoview == null) {
                return;
            }
            // Acts as a toggle. A playing video pauses, shows the play icon and stops the seek
            // updates. Otherwise the video starts, the overlay button is hidden and the 100 ms
            // update loop begins.
            if (videoview.isPlaying()) {
                videoview.pause();
                ivBtnPreview.setVisibility(View.VISIBLE);
                ivBtnPreview.setImageResource(R.drawable.video_play);
                handler.removeCallbacks(seekrunnable);
                return;
            }
            videoview.start();
            ivBtnPreview.setImageResource(R.drawable.video_pause);
            ivBtnPreview.setVisibility(View.GONE);
            handler.postDelayed(seekrunnable, 100);
        }
    }

    class ShareClickListener implements View.OnClickListener {
        public void onClick(View view) {
            if (videoview != null && videoview.isPlaying()) {
                videoview.pause();
            }
            Log.e("@@v", "==" + Glob.videopath);
            if (Build.VERSION.SDK_INT >= 24) {
                Intent share = new Intent("android.intent.action.SEND");
                share.setType("video/*");
                share.putExtra("android.intent.extra.TEXT", "Create By :https://play.google.com/store/apps/details?id=" + getPackageName());
                share.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(VideoViewActivity.this, getPackageName() + ".provider", new File(Glob.videopath)));
                startActivity(Intent.createChooser(share, "Share to"));
                return;
            }
            Intent share2 = new Intent("android.intent.action.SEND");
            share2.setType("video/*");
            share2.putExtra("android.intent.extra.TEXT", "Create By :https://play.google.com/store/apps/details?id=" + getPackageName());
            share2.putExtra("android.intent.extra.STREAM", Uri.fromFile(new File(Glob.videopath)));
            startActivity(Intent.createChooser(share2, "Share to"));
        }
    }

    View.OnClickListener onclickShare = new ShareClickListener();
    ProgressDialog pd = null;

    class PreparedListener implements MediaPlayer.OnPreparedListener {
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Starting, seeking to 1000 ms and then pausing leaves the frame at one second on
            // screen as a still preview instead of an empty view.
            videoview.start();
            videoview.seekTo(1000);
            videoview.pause();
            ivBtnPreview.setImageResource(R.drawable.video_play);
            seekVideo.setProgress(0);
            tvSeekLeft.setText("00:00");
            // The duration is in milliseconds and becomes the seek bar maximum, so a progress
            // value is a playback position. A 90000 ms clip gives a bar running from 0 to 90000
            // and a right label of "01:30".
            duration = mediaPlayer.getDuration();
            seekVideo.setMax(duration);
            try {
                tvSeekRight.setText(formatTimeUnit(duration));
            } catch (Exception e) {
            }
            isVgood = true;
        }
    }

    class SeekUpdateRunnable implements Runnable {
        public void run() {
            // The runnable posts itself again only while the video is playing, so the loop stops
            // by itself once playback pauses or ends.
            if (videoview != null && videoview.isPlaying()) {
                int progress = videoview.getCurrentPosition();
                seekVideo.setProgress(progress);
                try {
                    tvSeekLeft.setText(formatTimeUnit(progress));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                handler.postDelayed(seekrunnable, 100);
            }
        }
    }

    class CompletionListener implements MediaPlayer.OnCompletionListener {
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Goes back to the same one-second preview frame that onPrepared shows, and resets the
            // bar and the elapsed label to zero.
            videoview.start();
            videoview.seekTo(1000);
            videoview.pause();
            ivBtnPreview.setVisibility(View.VISIBLE);
            ivBtnPreview.setImageResource(R.drawable.video_play);
            seekVideo.setProgress(0);
            tvSeekLeft.setText("00:00");
            handler.removeCallbacks(seekrunnable);
        }
    }

    class ErrorListener implements MediaPlayer.OnErrorListener {
        public boolean onError(MediaPlayer mediaPlayer, int i, int j) {
            isVgood = false;
            Toast.makeText(mContext, "Video Player Supporting issue.", Toast.LENGTH_LONG).show();
            try {
                handler.removeCallbacks(seekrunnable);
            } catch (Exception e) {
            }
            // Returning true marks the error as handled, so VideoView shows no default error
            // dialog and the completion listener is not called.
            return true;
        }
    }

    Runnable seekrunnable = new SeekUpdateRunnable();

    class ReturnToStartRunnable implements Runnable {
        public void run() {
            // The delete confirmation schedules this runnable 2000 ms after OK, and back runs it
            // directly. It cancels any other pending copy and then replaces this screen with
            // StartingActivity.
            handler.removeCallbacks(runnable);
            Intent intent = new Intent(VideoViewActivity.this, StartingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            VideoViewActivity.this.startActivity(intent);
            VideoViewActivity.this.finish();
        }
    }

    class DeleteClickListener implements View.OnClickListener {
        public void onClick(View view) {
            // Suspending frees the player while the confirmation dialog is open. The cancel
            // listener resumes it.
            if (videoview != null) {
                if (videoview.isPlaying()) {
                    videoview.pause();
                }
                handler.removeCallbacks(seekrunnable);
                videoview.suspend();
            }
            final File videoFile = new File(Glob.videopath);
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AppDialogTheme);
            builder.setMessage("Are you sure to delete this video?");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (videoFile.exists()) {
                        try {
                            // The MediaStore row is removed only after the file itself has been
                            // deleted. The row is matched on its stored _data path, so the gallery
                            // stops listing the file.
                            if (videoFile.delete()) {
                                getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{Glob.videopath});
                            } else {
                                Toast.makeText(mContext, "Video could not be deleted", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(mContext, "Video could not be deleted", Toast.LENGTH_LONG).show();
                        }
                    }
                    dialog.dismiss();
                    // The return to StartingActivity is scheduled in every case, also when the
                    // file was already missing or could not be deleted.
                    handler.postDelayed(runnable, 2000);
                }
            });
            builder.setNegativeButton("Cancel", new CancelClickListener());
            // Cancelling, by the button, back or a touch outside, resumes the suspended player.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    videoview.resume();
                }
            });
            Dialog dialog = builder.create();
            dialog.show();
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            // Screens at least 720 px wide get a fixed 320 dp dialog; narrower ones match the
            // parent. With a density of 2.0, 320 dp is 640 px.
            if (getScreenWidth() >= 720) {
                layoutParams.width = dpToPx(320);
            } else {
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.horizontalMargin = dpToPx(8);
            }
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(layoutParams);
        }

        class CancelClickListener implements DialogInterface.OnClickListener {

            public void onClick(DialogInterface dialogInterface, int i) {
                // Calling cancel instead of dismiss fires the dialog's OnCancelListener, so the
                // player resumes.
                dialogInterface.cancel();
            }
        }
    }

    Runnable runnable = new ReturnToStartRunnable();

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps the display on while this screen is open. onDestroy clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Stores the path in the shared static field that the player setup, share and delete code
        // read later.
        Glob.videopath = getIntent().getStringExtra("VideoPath");
        ctx = this;
        setContentView(R.layout.activity_view_share);
        mContext = this;
        mToolBar = (Toolbar) findViewById(R.id.maintoolbar);
        // The views must be bound before initVideoView runs, because it uses videoview.
        FindByID();
        initVideoView();
    }

    private void FindByID() {
        ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);
        ivBtnBack.setOnClickListener(onclickBack);
        ivBtnShare = (ImageView) findViewById(R.id.ivBtnShare);
        ivBtnShare.setOnClickListener(onclickShare);
        ivwhats = (ImageView) findViewById(R.id.ivwhats);
        ivBtnDelete = (ImageView) findViewById(R.id.ivBtnDelete);
        ivBtnDelete.setOnClickListener(onclickDelete);
        rlScreenView = (RelativeLayout) findViewById(R.id.rlScreenView);
        rlScreenView.setOnClickListener(onclickPreview);
        videoview = (VideoView) findViewById(R.id.vvScreen);
        ivBtnPreview = (ImageView) findViewById(R.id.ivBtnPreview);
        ivBtnPreview.setOnClickListener(onclickPreview);
        seekVideo = (SeekBar) findViewById(R.id.seekVideo);
        seekVideo.setOnSeekBarChangeListener(this);
        tvSeekLeft = (TextView) findViewById(R.id.tvSeekLeft);
        tvSeekRight = (TextView) findViewById(R.id.tvSeekRight);
        // Sends the video straight to a single app package. If that app is not installed,
        // startActivity throws and the catch shows the toast.
        ivwhats.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (Build.VERSION.SDK_INT >= 24) {

                        Intent share = new Intent("android.intent.action.SEND");
                        share.setType("video/*");
                        share.setPackage("com.whatsapp");
                        share.putExtra("android.intent.extra.TEXT", "Create By :https://play.google.com/store/apps/details?id=" + getPackageName());
                        File videoFile = new File(Glob.videopath);
                        // On API 24+ the file is exposed through FileProvider. This authority must
                        // match a provider declared for this package.
                        String PROVIDER_AUTHORITY = getPackageName() + ".provider";
                        share.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(VideoViewActivity.this, PROVIDER_AUTHORITY, videoFile));
                        startActivity(share);
                    } else {
                        Intent share2 = new Intent("android.intent.action.SEND");
                        share2.setType("video/*");
                        share2.setPackage("com.whatsapp");
                        share2.putExtra("android.intent.extra.TEXT", "Create By :https://play.google.com/store/apps/details?id=" + getPackageName());
                        share2.putExtra("android.intent.extra.STREAM", Uri.fromFile(new File(Glob.videopath)));
                        startActivity(share2);
                    }
                } catch (Exception e) {
                    Toast.makeText(ctx, "WhatsApp doesn't installed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initVideoView() {
        // The video loads asynchronously. The prepared listener runs once the file is ready, and
        // the error listener runs if the file cannot be played.
        videoview.setVideoPath(Glob.videopath);
        videoview.setOnPreparedListener(new PreparedListener());
        videoview.setOnErrorListener(new ErrorListener());
        videoview.setOnCompletionListener(new CompletionListener());
    }

    /**
     * Splits milliseconds into whole minutes and the seconds left over. For 125000 ms that is 2
     * minutes and 125 - 120 = 5 seconds, giving "02:05". Minutes do not wrap at an hour, so
     * 3725000 ms gives "62:05".
     */
    public static String formatTimeUnit(long millis) throws ParseException {
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis), TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 99 goes back to StartingActivity. Code 98 shows a toast on RESULT_OK and
        // writes a log entry otherwise.
        if (requestCode == 99) {
            Intent intent = new Intent(this, StartingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (requestCode == 98) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(mContext, "Share Successfully", Toast.LENGTH_LONG).show();
            } else {
                Log.i("Share", "Unsccessfully ");
            }
        }
    }

    public void onBackPressed() {
        if (videoview != null && videoview.isPlaying()) {
            videoview.pause();
            seekVideo.setProgress(0);
        }
        try {
            handler.removeCallbacks(seekrunnable);
        } catch (Exception e) {
        }
        // Runs the return-to-start runnable directly instead of calling super, so back opens
        // StartingActivity and finishes this screen.
        runnable.run();
    }

    protected void onPause() {
        super.onPause();
        // Only playback that is running gets paused and remembered. A video the user had already
        // paused stays paused after onResume.
        if (videoview != null && videoview.isPlaying()) {
            videoview.pause();
            ispause = true;
            handler.removeCallbacks(seekrunnable);
            ivBtnPreview.setImageResource(R.drawable.video_play);
        }
    }

    protected void onResume() {
        super.onResume();
        if (videoview != null && ispause) {
            ispause = false;
            videoview.start();
            ivBtnPreview.setImageResource(R.drawable.video_pause);
            ivBtnPreview.setVisibility(View.GONE);
            handler.postDelayed(seekrunnable, 100);
        }
    }

    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Only user drags, where the flag is true, seek the video. The update loop's own
        // setProgress calls arrive with false, so they never seek the player.
        if (b) {
            videoview.seekTo(i);
            try {
                tvSeekLeft.setText(formatTimeUnit(i));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public static int dpToPx(int dp) {
        // Uses the system display density and truncates the result. With a density of 1.5, 8 dp
        // gives 12 px and 320 dp gives 480 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenWidth() {
        // Width in pixels from the system display metrics. The delete dialog compares it against
        // 720 to choose its width.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public void onClick(View v) {
        // Shows the overlay button again when the screen container is the tapped view while the
        // video is playing.
        if (v == rlScreenView && videoview.isPlaying()) {
            ivBtnPreview.setVisibility(View.VISIBLE);
        }
    }
}
