/*
 * Keeps one MediaPlayer per track. playTrack releases the old player, picks an asset, a cached
 * file, a network stream or a content uri as the source, and prepares it asynchronously;
 * onPrepared then starts it. Commands arrive through onStartCommand, and a PLAY for a playlist not
 * held is parked in the pending fields until a manager hands the list over through the static
 * instance and deliver. Every state change goes through setState, which mirrors it into the
 * playlist and broadcasts it. showNotification keeps the service in the foreground while a track
 * plays or prepares and leaves a plain notification when paused, while stop tears everything down
 * and stops the service.
 */
package com.beldanix.show.de.piolin.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a Playlist with a MediaPlayer. Screens bind it with the START intent and
 * drive it with PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it reports back through local
 * broadcasts and shows a media notification while it holds a track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from prepareAsync to onPrepared; Stopped is both the start state and the
     * state after stop or an error.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.beldanix.show.de.piolin.radio.";
    private static final String ACTION_START = PREFIX + "audio.action.START";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Extra keys shared by incoming requests and outgoing broadcasts; EXTRA_PLAYER_TYPE and
     * EXTRA_TRACK_INDEX are used in both directions.
     */
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_FILE = PREFIX + "extra.FILE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** Player type whose tracks follow one another on completion. */
    private static final int PLAYER_TYPE_PLAYLIST = 3;

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * One id for the notification, so each showNotification replaces the previous one and stop can
     * cancel it.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the static hooks the playlist managers call. */
    private static AudioService instance;

    /** Set by the screens before each request; 3 makes tracks advance on completion. */
    public int playerType;

    /**
     * Bound to the main looper so deliver can be called from any thread while the playback changes
     * it triggers still run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer; position, duration and direct seeks
     * depend on it.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean fromCache;
    private boolean autoPlay;
    private boolean foreground;
    /**
     * Start position in ms for the track being prepared; onPrepared applies it only when it is
     * above 0.
     */
    private int pendingSeek;
    private Playlist playlist;
    /**
     * Never null, so broadcasts and getCurrentItem have an item even before any track.
     */
    private AudioItem currentItem = AudioItem.empty();
    private String nowPlayingText = "";

    /** A PLAY request that waits for its playlist to be loaded (null id: none). */
    private String pendingPlaylistId;
    /**
     * Track and seek of the parked PLAY request; deliver uses them only when the list's id matches
     * pendingPlaylistId.
     */
    private int pendingTrackIndex;
    private int pendingSeekTo;

    @Override
    public IBinder onBind(Intent intent) {
        // A bind intent without the extra keeps the current player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so the static onPlaylistLoaded and onPlaylistExpanded can reach this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; low importance keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the reference only if no newer instance has already replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        } else if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // If advance or previous returns false, nothing changes and the current track goes on.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex(), 0);
            }
        }
        // Not sticky: if the process is killed, the service is not restarted until a new command
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the held playlist, or resumes it when that track is paused. A request
     * for a playlist the service does not hold fires PLAYLIST_LOAD_INTENT and waits for the
     * manager to hand the list over through onPlaylistLoaded or onPlaylistExpanded.
     */
    private void onPlay(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index < 0) {
            // No track chosen yet (a screen sends its current index, -1 before any): the current one, else the first.
            index = playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0;
        }
        // -1 means no seek: a fresh track starts at 0 and a resumed one stays where it paused.
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A different playlist id, or no list held yet, parks the request; a null id plays from
        // the held list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingSeekTo = seekTo;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent is reported, but the request stays parked.
                    broadcastError(e.toString());
                }
            }
            return;
        }
        // A direct play cancels any parked request, so a late deliver does not replace this track.
        pendingPlaylistId = null;
        // Resumes only when paused on the same index and the same item; otherwise playTrack
        // restarts from scratch. Example: paused on index 2, a PLAY for 2 resumes, while a PLAY
        // for 3 prepares a new player.
        if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (seekTo >= 0) {
                // Here 0 is honoured and rewinds, unlike in onPrepared, where only values above 0
                // seek.
                player.seekTo(seekTo);
            }
            player.start();
            setState(PlaybackState.Playing);
            showNotification();
            return;
        }
        playTrack(index, seekTo);
    }

    /** Hands a playlist a manager just loaded to the service's waiting PLAY request. */
    public static void onPlaylistLoaded(Playlist loaded) {
        deliver(loaded);
    }

    /** Hands a playlist a manager just expanded to the service's waiting PLAY request. */
    public static void onPlaylistExpanded(Playlist expanded) {
        deliver(expanded);
    }

    private static void deliver(final Playlist list) {
        // Read once, so the posted runnable uses the service that was running at call time.
        final AudioService service = instance;
        if (service == null || list == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A list is taken only if it answers the parked request's id and holds its track.
                // Any other list is ignored, as is one arriving after stop or a direct play
                // cleared the id.
                if (list.id != null && list.id.equals(service.pendingPlaylistId)
                        && list.isValidIndex(service.pendingTrackIndex)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(list);
                    service.playTrack(service.pendingTrackIndex, service.pendingSeekTo);
                }
            }
        });
    }

    /** Starts preparing the item at index; it plays once prepared, from seekTo when that is > 0. */
    private void playTrack(int index, int seekTo) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The old player is released first so two players never play together.
        releasePlayer();
        // The playlist's current index follows the track being prepared, even if preparing then
        // fails.
        playlist.setCurrentIndex(index);
        currentItem = item;
        pendingSeek = seekTo;
        // Source flags are reset here and set below only for remote items.
        streaming = false;
        fromCache = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // Broadcast before the source is set, so listeners learn the new index even if the source
        // then fails.
        broadcastTrackChanged(index);
        // Example: an item with an empty title shows its uri instead.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        try {
            if (item.isAsset()) {
                // Example: folder "audio" and uri "a.mp3" open asset "audio/a.mp3", while a null
                // or empty folder opens "a.mp3".
                String folder = playlist.audioFolder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer keeps its own copy of the descriptor, so it can be closed once
                // setDataSource returns.
                fd.close();
            } else if (item.isRemote()) {
                // For remote items a cached copy is preferred over the network.
                String path = getCachedPath(item.uri);
                if (path != null) {
                    fromCache = true;
                    player.setDataSource(path);
                } else {
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            } else {
                // Anything neither asset nor remote is passed as a Uri, resolved through this
                // context.
                player.setDataSource(this, Uri.parse(item.uri));
            }
            setState(PlaybackState.Preparing);
            showNotification();
            // Asynchronous, so network sources do not block the main thread; onPrepared or onError
            // follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open or set the source stops the service and broadcasts the message.
            fail(e.toString());
        }
    }

    /** The file the shared audio cache holds for uri, or null when it holds none. */
    private static String getCachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        String path = cache != null && cache.isCached(uri) ? cache.getPath(uri) : null;
        // A cache hit counts only while the file still exists on disk; otherwise the item is
        // streamed.
        return path != null && new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The seek is applied before start, so playback begins at the saved position.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        mp.start();
        setState(PlaybackState.Playing);
        showNotification();
    }

    /** Player type 3 (or auto-play) goes on with the next track, honouring shuffle and repeat. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A playlist player goes on by itself; any player goes on when a repeat mode is set.
        if (playlist != null && (playerType == PLAYER_TYPE_PLAYLIST || autoPlay
                || playlist.repeatMode != Playlist.RepeatMode.OFF)
                && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex(), 0);
        } else {
            // No next track: releases the player, removes the notification and stops the service.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.audio_service_error, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Lets screens refresh their position display once a seek lands.
        broadcastPosition();
    }

    private void broadcastPosition() {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        // The item's uri goes with the position so receivers can tell which track it belongs to.
        intent.putExtra(EXTRA_FILE, currentItem.uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // Only a playing track pauses; a pause during Preparing is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // The position at pause is broadcast so screens can show where it stopped.
            broadcastPosition();
            showNotification();
        }
    }

    private void stop() {
        // Clears a parked request so a later deliver cannot restart playback.
        pendingPlaylistId = null;
        releasePlayer();
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
        if (foreground) {
            // true also removes the notification posted by startForeground.
            stopForeground(true);
            foreground = false;
        }
        // Covers the paused case, where the notification was posted by notify and is not tied to
        // the foreground.
        notificationManager.cancel(NOTIFICATION_ID);
        stopSelf();
    }

    private void fail(String message) {
        stop();
        broadcastError(message);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even without a player, so getPosition and getDuration return -1 afterwards.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so code holding only the list sees it.
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // Only real changes are broadcast; setting the same text twice sends nothing.
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastTrackChanged(int index) {
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Receivers' filters must list CATEGORY_DEFAULT, since an intent filter matches only if it
        // contains every category of the intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** The media notification: the now-playing text with previous, play or pause, stop and next. */
    private void showNotification() {
        // Anything but Paused counts as playing, so Preparing already shows the pause action and
        // keeps the service in the foreground.
        boolean playing = state != PlaybackState.Paused;
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_service_previous),
                        servicePendingIntent(ACTION_PREVIOUS))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_service_pause : R.string.audio_service_play),
                        servicePendingIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_service_stop),
                        servicePendingIntent(ACTION_STOP))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_service_next),
                        servicePendingIntent(ACTION_NEXT))
                .build();
        if (playing) {
            // Being in the foreground while playing or preparing keeps the process alive during
            // playback.
            startForeground(NOTIFICATION_ID, notification);
            foreground = true;
        } else {
            if (foreground) {
                // false keeps the notification, which notify then updates with the play action.
                stopForeground(false);
                foreground = false;
            }
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    private PendingIntent servicePendingIntent(String action) {
        // Each action gets its own request code. FLAG_IMMUTABLE, available from Android M on,
        // keeps whoever fires the intent from filling it in.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the list without touching the player; later setState calls write into the new
        // list.
        this.playlist = playlist;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** true: a finished track is followed by the next one for every player type, not only 3. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The screens use these strings as the actions of the intents they send to onStartCommand.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** The title of the current track (a station's title for a live stream), "" when none. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean hasTrack() {
        // A track counts as present while the now-playing text is non-empty; stop resets it to "",
        // so this turns false then.
        return nowPlayingText.length() > 0;
    }

    /** @return the position in ms, -1 when no track is prepared */
    public int getPosition() {
        // Example: right after playTrack, before onPrepared, this returns -1.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** @return the track length in ms, -1 when unknown */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Seeks the prepared track, or sets where a preparing one starts. */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        } else {
            // Kept for onPrepared, which applies it only when it is above 0.
            pendingSeek = position;
        }
    }

    /** @return the current item, AudioItem.empty() when none */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, SEQUENTIAL and OFF are reported as defaults.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the new mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** True while a network uri is being played rather than an asset or a cached file. */
    public boolean isStreaming() {
        // streaming keeps its value after stop until the next playTrack, so the state check hides
        // it once stopped.
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean isPlayingFromCache() {
        return fromCache && state != PlaybackState.Stopped;
    }
}
