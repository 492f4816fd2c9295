/*
 * Plays an article's audio in the background, controlled through start intents and EventBus. Each
 * notification button is a PendingIntent back to this service. onStartCommand takes the article
 * extra, refreshes the notification and reposts the intent's action as a command PlayerEvent;
 * onPlayerEvent, registered in onCreate, carries it out and then posts a status PlayerEvent. A
 * MediaPlayer is used when an su binary is found in fixed system paths, otherwise an ExoPlayer;
 * isRooted is asked afresh on each call, and the two players, isPlaying and article are the state
 * all methods share. The end of the audio, a player error or skipping past the end calls
 * finishService, which posts STATUS_STOPPED, releases the player, leaves the foreground and stops
 * the service.
 */
package uk.co.syvovel.thechairmansbao.Other.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import uk.co.syvovel.thechairmansbao.Activities.SplashActivity;
import uk.co.syvovel.thechairmansbao.Database.Sugar.ArticleCache;
import uk.co.syvovel.thechairmansbao.R;

public class MediaService extends Service {
  private static final int REWIND_TIME = 5000;
  /**
   * ExoPlayer buffering uses 64 KiB segments. 256 of them cap the sample source at 64 × 1024 × 256
   * = 16,777,216 bytes (16 MiB).
   */
  private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
  private static final int BUFFER_SEGMENT_COUNT = 256;
  private static final int FAST_FORWARD_TIME = 5000;
  /**
   * Used by both startForeground and NotificationManager.notify, so the paused notification
   * replaces the playing one in place.
   */
  protected int NOTIFICATION_ID = 42857;
  /**
   * Shared by the content intent and every button's PendingIntent.
   */
  protected int REQUEST_CODE = 34016;
  private ExoPlayer exoPlayer;
  private MediaPlayer mediaPlayer;
  /**
   * The service's own play state, set by commands and player callbacks. It drives status posts,
   * the query reply and the notification's small icon.
   */
  private boolean isPlaying;
  /**
   * The last article delivered in an intent extra. It is kept when a later intent has none.
   */
  private ArticleCache article;

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    // No binding: the service is driven only by start intents and EventBus posts.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent.hasExtra("article")) {
      article = intent.getParcelableExtra("article");
    }
    // Runs on every start, before the action is dispatched, and shows a Pause button. With no
    // article yet it shows nothing.
    buildNotification(generateAction(R.drawable.ic_pause_white_24dp, "Pause", EVENT.ACTION_PAUSE.name()), true);
    // Action strings are matched against EVENT names, the same strings generateAction puts on the
    // buttons; a missing or unknown action posts nothing. Because this service is registered,
    // onPlayerEvent receives the post.
    if (intent.getAction() != null) {
      if (intent.getAction().equals(EVENT.ACTION_PLAY.name())) {
        EventBus.getDefault().post(new PlayerEvent(EVENT.ACTION_PLAY));
      } else if (intent.getAction().equals(EVENT.ACTION_PAUSE.name())) {
        EventBus.getDefault().post(new PlayerEvent(EVENT.ACTION_PAUSE));
      } else if (intent.getAction().equals(EVENT.ACTION_STOP.name())) {
        EventBus.getDefault().post(new PlayerEvent(EVENT.ACTION_STOP));
      } else if (intent.getAction().equals(EVENT.ACTION_REWIND.name())) {
        EventBus.getDefault().post(new PlayerEvent(EVENT.ACTION_REWIND));
      } else if (intent.getAction().equals(EVENT.ACTION_FAST_FORWARD.name())) {
        EventBus.getDefault().post(new PlayerEvent(EVENT.ACTION_FAST_FORWARD));
      }
    }

    // If the process is killed, the system does not restart the service until a new start intent
    // arrives.
    return START_NOT_STICKY;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Registered here, before any onStartCommand, so the commands the service posts to itself
    // reach onPlayerEvent.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onDestroy() {
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  /**
   * A PlayingEvent without an article counts as a query. The reply carries the current playing
   * flag and article; a service that holds no article yet gives none, as its reply would read as
   * a query again.
   */
  @Subscribe
  public void onPlayingEvent(PlayingEvent event) {
    if (event.current_article == null && this.article != null) {
      EventBus.getDefault().post(new PlayingEvent(this.isPlaying, this.article));
    }
  }


  /**
   * Status events, the service's own posts among them, carry no command and are ignored.
   */
  @Subscribe
  public void onPlayerEvent(PlayerEvent event) {
    if (event.event == null) {
      return;
    }
    switch (event.event) {
      case ACTION_PLAY:
        // Always starts a fresh player; startAudioExoPlayer releases any existing one first.
        isPlaying = true;
        startAudioExoPlayer();
        buildNotification(generateAction(R.drawable.ic_pause_white_24dp, "Pause", EVENT.ACTION_PAUSE.name()), true);
        break;
      case ACTION_PAUSE:
        // Toggles the player: a playing player is paused and a paused one resumed, and the
        // callback updates isPlaying and the notification. With no player, a new one is started
        // and neither callback runs, so isPlaying keeps its value.
        playPauseAudioExoPlayer(new PlayPauseCallback() {
          @Override
          public void onPlay() {
            isPlaying = true;
            buildNotification(generateAction(R.drawable.ic_pause_white_24dp, "Pause", EVENT.ACTION_PAUSE.name()), true);
          }

          @Override
          public void onPause() {
            isPlaying = false;
            // The Play button also sends ACTION_PAUSE, so pressing it toggles back. A non-ongoing
            // notification lets the service leave the foreground while the notification stays.
            buildNotification(generateAction(R.drawable.ic_play_arrow_white_24dp, "Play", EVENT.ACTION_PAUSE.name()), false);
          }
        });
        EventBus.getDefault().post(new PlayerEvent(isPlaying ? STATUS.STATUS_PLAYING : STATUS.STATUS_PAUSED, article));
        break;
      case ACTION_STOP:
        isPlaying = false;
        // finishService posts STATUS_STOPPED; no paused status follows it.
        finishService();
        return;
      case ACTION_REWIND:
        rewindAudioExoPlayer();
        break;
      case ACTION_FAST_FORWARD:
        fastForwardAudioExoPlayer();
        // With no player left the service has finished and posted STATUS_STOPPED.
        if (exoPlayer == null && mediaPlayer == null) {
          return;
        }
        break;
    }
    // Every other command ends with a status post carrying the article.
    EventBus.getDefault().post(new PlayerEvent(isPlaying ? STATUS.STATUS_PLAYING : STATUS.STATUS_PAUSED, article));
  }

  private void buildNotification(NotificationCompat.Action action, boolean ongoing) {
    // Without an article nothing is built, so the service does not enter the foreground.
    if (article != null) {
      PendingIntent pendingIntent = PendingIntent.getActivity(MediaService.this, REQUEST_CODE,
        new Intent(MediaService.this, SplashActivity.class), 0);
      android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle = new android.support.v4.media.app.NotificationCompat
        .MediaStyle();
      // Index 1 is the second action added below: the play/pause action passed in, between Rewind
      // (0) and Fast Forward (2).
      mediaStyle.setShowActionsInCompactView(1);

      // Each title falls back to the app name when the article's title is an empty string.
      String simplifiedTitle = getResources().getString(R.string.full_app_name);
      String englishTitle = getResources().getString(R.string.full_app_name);
      if (!article.getTitle_simplified().equals("")) {
        simplifiedTitle = article.getTitle_simplified();
      }
      if (!article.getTitle_english().equals("")) {
        englishTitle = article.getTitle_english();
      }

      // Copies the anonymous callback can capture, since the originals are reassigned and so are
      // not effectively final.
      String finalEnglishTitle = englishTitle;
      String finalSimplifiedTitle = simplifiedTitle;

      //Async loading of image
      Ion.with(this).load(article.getImage_url())
        .asBitmap()
        .setCallback(new FutureCallback<Bitmap>() {
                       @Override
                       public void onCompleted(Exception e, Bitmap result) {
                        // Runs once the image load completes. e is not checked, so result goes to
                        // setLargeIcon as delivered, and isPlaying is read now, not when
                        // buildNotification was called.
                        Notification notification = new NotificationCompat.Builder(MediaService.this)
                          .setContentTitle(finalEnglishTitle)
                          .setContentText(finalSimplifiedTitle)
                          .setSmallIcon(isPlaying ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_arrow_white_24dp)
                          .setLargeIcon(result)
                          .setOngoing(ongoing)
                          .setAutoCancel(ongoing)
                          .setStyle(mediaStyle)
                          .addAction(generateAction(R.drawable.ic_fast_rewind_white_24dp, "Rewind",
                            EVENT.ACTION_REWIND.name()))
                          .addAction(action)
                          .addAction(generateAction(R.drawable.ic_fast_forward_white_24dp, "Fast Forward",
                            EVENT.ACTION_FAST_FORWARD.name()))
                          .setContentIntent(pendingIntent)
                          .setPriority(Notification.PRIORITY_MAX)
                          .build();
                        // When ongoing, the service becomes foreground with this notification.
                        // Otherwise the notification is posted under the same ID, and
                        // stopForeground(false) leaves it shown while the service drops out of the
                        // foreground.
                        if (ongoing) {
                          startForeground(NOTIFICATION_ID, notification);
                        } else {
                          NotificationManager mNotificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                          mNotificationManager.notify(NOTIFICATION_ID, notification);
                          stopForeground(false);
                        }
                       }
                     }
        );
    }

  }

  /**
   * Every button shares REQUEST_CODE. Their intents differ by action, so each button still gets
   * its own PendingIntent; FLAG_UPDATE_CURRENT puts the current article in its extras.
   */
  private NotificationCompat.Action generateAction(int icon, String title, String intentAction) {
    // Targets this service, so a tap arrives in onStartCommand with intentAction as the action.
    Intent intent = new Intent(getApplicationContext(), MediaService.class);
    intent.setAction(intentAction);
    intent.putExtra("article", article);
    PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    return new NotificationCompat.Action.Builder(icon,
      title, pendingIntent).build();
  }

  private void startAudioExoPlayer() {
    // An article without audio starts no player.
    if (article.hasAudio()) {

      if (isRooted()) {
        // Releases the previous MediaPlayer before a new one is made, so the old one is not left
        // running.
        if (mediaPlayer != null) {
          deallocStreamMediaExoPlayer();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Completion and error both clear isPlaying, release the player and finish the service.
        // onError returns false, which makes MediaPlayer call the completion listener as well.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          @Override
          public void onCompletion(MediaPlayer mp) {
            isPlaying = false;
            deallocStreamMediaExoPlayer();
            finishService();
          }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
          @Override
          public boolean onError(MediaPlayer mp, int what, int extra) {
            isPlaying = false;
            deallocStreamMediaExoPlayer();
            finishService();
            return false;
          }
        });
        // prepareAsync returns at once; playback starts here when preparation is done.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
          @Override
          public void onPrepared(MediaPlayer mp) {
            mp.start();
          }
        });
        // Info events only trigger a status post.
        mediaPlayer.setOnInfoListener(new  MediaPlayer.OnInfoListener() {
          @Override
          public boolean onInfo(MediaPlayer mp, int what, int extra) {
            EventBus.getDefault().post(new PlayerEvent(isPlaying ? STATUS.STATUS_PLAYING : STATUS.STATUS_PAUSED, article));
            return false;
          }
        });
        // A data source that cannot be set is handled like a player error.
        try {
          mediaPlayer.setDataSource(article.getAudioUrl());
          mediaPlayer.prepareAsync();
        } catch (IOException e) {
          isPlaying = false;
          deallocStreamMediaExoPlayer();
          finishService();
          e.printStackTrace();
        }
      }
      else {
        if (exoPlayer != null) {
          deallocStreamMediaExoPlayer();
        }

        // One renderer slot, filled by the audio renderer handed to prepare.
        exoPlayer = ExoPlayer.Factory.newInstance(1);
        Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);

        // No transfer listener, a fixed user agent, and redirects allowed between http and https.
        DataSource dataSource = new DefaultUriDataSource(getApplicationContext(), null, "Mozilla/5.0", true);
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(Uri.parse(article.getAudioUrl()), dataSource, allocator,
          BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT);
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
        exoPlayer.addListener(new ExoPlayer.Listener() {
          @Override
          public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // The end of the stream finishes the service; every other state change posts a status.
            if (playbackState == ExoPlayer.STATE_ENDED) {
              isPlaying = false;
              deallocStreamMediaExoPlayer();
              finishService();
            } else {
              EventBus.getDefault().post(new PlayerEvent(isPlaying ? STATUS.STATUS_PLAYING : STATUS.STATUS_PAUSED, article));
            }
          }

          @Override
          public void onPlayWhenReadyCommitted() {

          }

          @Override
          public void onPlayerError(ExoPlaybackException error) {
            isPlaying = false;
            error.printStackTrace();
            deallocStreamMediaExoPlayer();
            finishService();
          }
        });
        exoPlayer.prepare(audioRenderer);
        // Playback begins as soon as enough is buffered.
        exoPlayer.setPlayWhenReady(true);
      }
    }
  }

  private void playPauseAudioExoPlayer(PlayPauseCallback playPauseCallback) {
    // Each branch toggles its own player type. For ExoPlayer the test is getPlayWhenReady, the
    // requested state, so a player still buffering counts as playing and is paused.
    if(isRooted()){
      if (mediaPlayer != null) {
        if (mediaPlayer.isPlaying()) {
          mediaPlayer.pause();
          if(playPauseCallback != null){
            playPauseCallback.onPause();
          }
        } else {
          mediaPlayer.start();
          if(playPauseCallback != null){
            playPauseCallback.onPlay();
          }
        }
      }
      else {
        // With no player yet, one is started; the callback is not called on this path.
        startAudioExoPlayer();
      }
    }
    else {
      if (exoPlayer != null) {
        if (exoPlayer.getPlayWhenReady()) {
          exoPlayer.setPlayWhenReady(false);
          if(playPauseCallback != null){
            playPauseCallback.onPause();
          }
        } else {
          exoPlayer.setPlayWhenReady(true);
          if(playPauseCallback != null){
            playPauseCallback.onPlay();
          }
        }
      } else {
        startAudioExoPlayer();
      }
    }
  }

  /**
   * Skips 5000 ms ahead only if that stays before the end. At 58000 of 60000 ms the player is
   * released instead of seeking and the service finishes, as at the end. With no player the
   * service finishes.
   */
  private void fastForwardAudioExoPlayer() {
    if(isRooted()){
      if (mediaPlayer != null) {
        if (mediaPlayer.getCurrentPosition() + FAST_FORWARD_TIME < mediaPlayer.getDuration()) {
          mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + FAST_FORWARD_TIME);
        } else {
          isPlaying = false;
          deallocStreamMediaExoPlayer();
          finishService();
        }
      } else {
        finishService();
      }
    }
    else {
      if (exoPlayer != null) {
        if (exoPlayer.getCurrentPosition() + FAST_FORWARD_TIME < exoPlayer.getDuration()) {
          exoPlayer.seekTo(exoPlayer.getCurrentPosition() + FAST_FORWARD_TIME);
        } else {
          isPlaying = false;
          deallocStreamMediaExoPlayer();
          finishService();
        }
      } else {
        finishService();
      }
    }
  }

  private void rewindAudioExoPlayer() {
    if(isRooted()){
      if (mediaPlayer != null) {
        // Clamps at zero. At 3000 ms, 3000 − 5000 is below zero, so it seeks to 0; at exactly 5000
        // ms the test also fails and seekTo(0) gives the same place.
        if (mediaPlayer.getCurrentPosition() - REWIND_TIME > 0) {
          mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - REWIND_TIME);
        } else {
          mediaPlayer.seekTo(0);
        }
      }
    }
    else {
      if (exoPlayer != null) {
        // An ended ExoPlayer is not sought.
        if (exoPlayer.getPlaybackState() != ExoPlayer.STATE_ENDED) {
          if (exoPlayer.getCurrentPosition() - REWIND_TIME > 0) {
            exoPlayer.seekTo(exoPlayer.getCurrentPosition() - REWIND_TIME);
          } else {
            exoPlayer.seekTo(0);
          }
        }
      }
    }
  }

  /**
   * Releases only the player of the engine isRooted picks now. It nulls the field, so the null
   * checks elsewhere read as no player.
   */
  private void deallocStreamMediaExoPlayer() {
    if(isRooted()){
      if (mediaPlayer != null) {
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
      }
    }
    else {
      if (exoPlayer != null) {
        exoPlayer.stop();
        exoPlayer.release();
        exoPlayer = null;
      }
    }
  }

  /**
   * Checked afresh on each call, with up to eight File.exists lookups.
   */
  private static boolean isRooted() {
    return findBinary("su");
  }

  /**
   * Returns true at the first of the eight directories that holds a file of that name. Each
   * directory ends in a slash, so plain concatenation forms the path.
   */
  public static boolean findBinary(String binaryName) {
    boolean found = false;
    String[] places = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
      "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
    for (String where : places) {
      if (new File(String.format("%s%s", where, binaryName)).exists()) {
        found = true;
        break;
      }
    }
    return found;
  }

  private void finishService() {
    // STOPPED is posted first, while the article is still set. stopForeground(true) removes the
    // notification, and stopSelf leads to onDestroy, which unregisters from EventBus.
    EventBus.getDefault().post(new PlayerEvent(STATUS.STATUS_STOPPED, article));
    deallocStreamMediaExoPlayer();
    stopForeground(true);
    stopSelf();
  }

  /**
   * The names double as the intent action strings on the notification buttons.
   */
  public enum EVENT {
    ACTION_PLAY,
    ACTION_PAUSE,
    ACTION_STOP,
    ACTION_REWIND,
    ACTION_FAST_FORWARD
  }

  public enum STATUS {
    STATUS_PLAYING,
    STATUS_PAUSED,
    STATUS_STOPPED
  }

  /**
   * Either a command, with only event set by the one-argument constructor, or a status, with
   * status and article set and event null. event is private, so only this service reads it.
   */
  public static class PlayerEvent {
    public ArticleCache current_article;
    public STATUS status;
    private EVENT event;

    PlayerEvent(EVENT event) {
      this.event = event;
    }

    PlayerEvent(STATUS status, ArticleCache current_article) {
      this.current_article = current_article;
      this.status = status;
    }
  }

  /**
   * The public no-argument constructor builds a query with no article; the service answers with
   * the two-argument one.
   */
  public static class PlayingEvent {
    public ArticleCache current_article;

    public boolean isPlaying;

    public PlayingEvent() {

    }

    PlayingEvent(boolean isPlaying, ArticleCache current_article) {
      this.isPlaying = isPlaying;
      this.current_article = current_article;
    }
  }

  /**
   * Lets playPauseAudioExoPlayer report which way it toggled.
   */
  private interface PlayPauseCallback {
    void onPlay();

    void onPause();
  }
}
