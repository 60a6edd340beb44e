package com.mivorio.dev245803.app672575;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so updateAdapter passes this for several of the
 * adapter's constructor arguments and the callbacks below receive row positions directly.
 */
public class Podcast26305 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Track whose info is being fetched for the track-info dialog, or null when no fetch is
     * running. It is written to the saved state as a Parcelable, so a recreated activity sees that
     * a fetch was under way.
     */
    AudioItem pendingItem = null;
    /**
     * Task fetching the track info; the progress dialog's cancel listener and onDestroy both
     * cancel it, and showTrackInfo or clearTrackInfo forget it when it ends.
     */
    TrackInfoTask pendingTask = null;
    /**
     * Last stream address that a fetch reported as bad HTML; isNewHtml compares a live stream's
     * uri against it to decide whether to fetch again, and it is kept across recreation in the
     * saved state. Being volatile, a write from the info listener is visible to any thread that
     * reads it next.
     */
    volatile String lastBadHtml = null;

    /**
     * Gates the download items in onCreateItemContextMenu; being static, the value is shared by
     * every instance of this activity.
     */
    private static boolean showDownloadOptions = false;
    /**
     * Shared static helper that isParentReachable asks; one instance serves all instances of the
     * activity.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    // Contexts that add the options to the context menu for a playlist item
    private static final int MENU_CONTEXT_SET_RINGTONE = 1;
    /**
     * Together with the ringtone value above, the values 1 to 3 also serve as the permission
     * request codes sent by requestStoragePermission and matched in onRequestPermissionsResult,
     * and as the pendingPermissionType values switched on there, so these three must keep the
     * values 1, 2 and 3.
     */
    private static final int MENU_CONTEXT_SET_NOTIFICATION = 2;
    private static final int MENU_CONTEXT_SET_ALARM = 3;
    private static final int MENU_CONTEXT_SHARE = 4;
    private static final int MENU_CONTEXT_GET_TRACK_INFO = 6;

    /**
     * Group ids for the download and playback items; onCreateItemContextMenu sets the row position
     * as each item's id, and onContextItemSelected switches on the group id and reads the id back
     * as the track index.
     */
    private static final int MENU_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_CONTEXT_JUST_DOWNLOAD = 12;
    private static final int MENU_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CONTEXT_STREAM = 14;
    private static final int MENU_CONTEXT_PLAY = 15;
    private static final int MENU_CONTEXT_PAUSE = 16;
    private static final int MENU_CONTEXT_STOP = 17;
    private static final int MENU_CONTEXT_REWIND = 18;
    private static final int MENU_CONTEXT_DELETE = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Dialogues
    private static final int DIALOG_SHOWING_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills
     * the dialog chosen by these values.
     */
    private static final int DIALOG_GETTING_TRACK_INFO_PROGRESS = 3;

    /**
     * Found in onCreate; many methods call getAdapter on it without a null check, so they rely on
     * onCreate having run.
     */
    protected RecyclerView recyclerView;

    /**
     * Used to save the first fully visible row in savePlaylistState and to scroll back to it in
     * updateAdapter.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the list; playlist manager broadcasts replace it wholesale, and it may be
     * the very same object the audio service holds after onServiceConnected adopts the service's
     * copy.
     */
    private Playlist playlist;

    /**
     * Activity id from AppInfo, used to name the app in share text when no track text is
     * available; -1 means it has not been read yet.
     */
    int listeningSourceId = -1;

    /**
     * The two pending fields carry one ringtone request (its menu group value and row index)
     * across the permission dialogs and the settings screen; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    /**
     * Default play mode read from the podcast preferences each time the activity starts.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * The three views are looked up lazily by the setters and cleared in onStop, so each lookup
     * happens against the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private Toast toast = null;    // Reused for repeat mode messages

    private int toolbarColor;
    private int colorUnset = 0xDFFFFFFF;
    private int swatchColorUnset = colorUnset;
    /**
     * Last status or error text, kept so onSaveInstanceState can restore it into the title view
     * after recreation.
     */
    private String statusText;

    /**
     * Set when the activity hands over a non-configuration instance during recreation and cleared
     * again in onPause.
     */
    private boolean retainingConfig;

    /**
     * When true, the next audio connection or updateAdapter call starts track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and restored
     * from the saved state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Refresh item captured in onCreateOptionsMenu, or null when the menu has not been built or
     * the item was removed; progressPending records a progress request made while it was null so
     * the menu can apply it later.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;

    /**
     * The bound and requested flags together guard binding: bindService is called only when both
     * are false, and onStop unbinds when either is set, so a bind that was requested but never
     * connected is still undone.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Taken from the binder's serviceRef on connection and only cleared in onDestroy, so after a
     * disconnect it may still refer to the old service object.
     */
    private AudioService audioService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Same bound and requested pair as for the audio service, guarding the cache service binding.
     */
    private boolean cacheBound = false;
    private boolean cacheBindRequested = false;
    /**
     * Cache snapshot, cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Flags that gate the matching context menu actions in onContextItemSelected and the share
     * item in the options menu; an action whose flag is false is ignored even if its group id
     * arrives.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean contextShareEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * Text shown by the track-info dialog, written by showTrackInfo and saved and restored with
     * the instance state so the dialog can be rebuilt after rotation; showingTrackInfo must be
     * true for onPrepareDialog to fill it.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root view of the track-info dialog, kept so onPrepareDialog and onSaveInstanceState can find
     * its child views.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Phase of the time-text blink; the blink runnable applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper; listener
     * callbacks use it to move dialog changes onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate; stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Most recently started cache sync, kept so onStop can cancel it; each start replaces the
     * stored reference.
     */
    private Podcast26305.CacheSyncTask syncTask;

    /**
     * Connection to the audio service; on connect it reconciles the activity's playlist with the
     * service's, starts a cache sync and plays track 0 when a refresh asked for it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service is read from the binder's serviceRef; audioService is checked for null
            // below before anything uses it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given the activity's list and set
                // to autoplay with player type 2.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    servicePlaylist = playlist;
                    audioService.setPlaylist(servicePlaylist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else {
                    // When the service already plays this same list, the activity adopts the
                    // service's instance and hands it to the adapter, so the current index and
                    // playback state the service keeps show up in the rows; a service playing
                    // another list is left untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
                            audioAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // The sync runs only after the service is connected, because it needs the service
                // to tell which track is current and whether it is playing.
                syncTask = new CacheSyncTask();
                if (syncTask != null) {
                    syncTask.execute();
                }

                // A refresh that asked for playback while the service was not yet connected starts
                // track 0 here and is then cleared.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // refresh Action Bar
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still refers to the old service object.
            audioBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it asks the service to load this activity's
     * cache file, gives the cache to the adapter and starts a sync.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Requests this activity's cache file; the LOADED broadcast carrying the same filename
            // later triggers another sync in AudioCacheServiceReceiver.
            audioCacheService.requestCache("Podcast26305_cache.dat");

            // Autoplay is enabled only when the audio service is already playing this activity's
            // list.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }

            // We may have missed a notification, so make sure the ui is up to
            // date.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
                audioAdapter.setCache(audioCacheService);
            }
            // Syncs once more now that the cache service is bound, since a sync started earlier
            // would have had no cache service and stopped at once.
            syncTask = new CacheSyncTask();
            if (syncTask != null) {
                syncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the cache state and gives the adapter a null snapshot so rows stop showing
            // download state from a cache that is gone.
            cacheBound = false;
            cacheSnapshot = null;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
                audioAdapter.setCache((CacheSnapshot) null);
            }
        }
    };

    // Toggles the current time text to make it blink
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The current phase is applied before it is flipped, so with blinkVisible starting
            // false the first run hides the time text, the second shows it, and so on.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has no position; the bar still receives
                    // it and the text reads 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The updater reschedules itself one second later only while the service
                    // reports playing, so the loop ends by itself on pause or stop and has to be
                    // posted again to restart.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text of the form title (album, artist, date) uri: title Ep 1, artist Host, no
     * album or date and uri a.mp3 give Ep 1 (Host) a.mp3. An item without a title yields just its
     * uri, a null item yields empty text, and the result is always wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The bracketed part appears only when at least one of album, artist or date is
                // non-empty; the branches below put commas only between parts that are present.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The stored date string is parsed and shown as an abbreviated date
                            // through the DateUtils flags, in the device's locale.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                // The title is non-empty on this branch, so a single space always separates it
                // from the uri.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                text = title;
            } else {
                // Without a title the uri alone is used; a null or empty uri leaves the text
                // empty.
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    filename = item.uri;
                    text = filename;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds; the manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver expand the playlist from resources.
     */
    private void refreshPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev245803.app672575.Podcast26305.PlaylistManager.action.LOAD", null,
                this, Podcast26305_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", "Podcast26305_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reachability of the parent activity is decided by the shared static helper for the material
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Receives the result of an info fetch, possibly off the main thread: the pending fields are
     * cleared at once, and the progress dialog is swapped for the info dialog on the handler's
     * thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {

        // The task has executed, so reset it
        pendingTask = null;
        pendingItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);

                // Build the text that contains the track info
                if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                    // The platform line separator joins the lines of the stream info text.
                    final String lineBreak = System.getProperty("line.separator");

                    // The stream's own title, when it has one, follows the item title after a
                    // blank line.
                    String title = item.title;
                    if (streamInfo.getTitle().length() > 0) {
                        title += lineBreak + lineBreak + streamInfo.getTitle();
                    }
                    trackInfoTitle = title;

                    // A non-zero status reads as online and zero as offline, followed by listener
                    // counts and bitrate, one per line.
                    String shoutcastInfo = streamInfo.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline);
                    shoutcastInfo += lineBreak
                            + getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                            streamInfo.uniqueListeners);
                    shoutcastInfo += lineBreak + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                    shoutcastInfo += lineBreak + getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                    shoutcastInfo += lineBreak + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    trackInfoShoutcast = shoutcastInfo;
                } else {
                    // Without stream info only the item title is shown, and the empty stream text
                    // makes onPrepareDialog hide that section.
                    String title = item.title;
                    trackInfoTitle = title;

                    String shoutcastInfo = "";
                    trackInfoShoutcast = shoutcastInfo;
                }

                // Artist, album and year are cleared so values from an earlier dialog don't show;
                // onPrepareDialog hides any section whose text is empty, and the description comes
                // from the item.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                // Show the dialog
                showingTrackInfo = true;
                showDialog(DIALOG_SHOWING_TRACK_INFO);

                isNewHtml(item.uri);
            }
        });

    }

    // The info task has finished: forget it
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    // New text for the track info dialog: show it from its top
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Shows the info dialog with whatever text the fields hold; the flag is set first for the same
     * reason as in showTrackInfo.
     */
    void showTrackInfoDialog() {
        showingTrackInfo = true;
        showDialog(DIALOG_SHOWING_TRACK_INFO);
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri gives false, and
     * while lastBadHtml is null any non-null uri gives true.
     */
    private boolean isNewHtml(String uri) {
        boolean isNewHtml = false;

        if (uri != null) {
            isNewHtml = !uri.equals(lastBadHtml);
        }

        return isNewHtml;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the local file path the
     * cache service gives for it exists on disk.
     */
    private boolean isFileCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Shuffle order comes first from the activity's playlist, then from the audio service, and
     * falls back to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode order = null;

        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Reads the repeat mode that setRepeatMode stored by enum name under REPEAT_MODE; a missing or
     * unrecognised name gives OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs
                = getSharedPreferences("com.mivorio.dev245803.app672575.SoundBoardActivity", MODE_PRIVATE);
        String name = prefs.getString("REPEAT_MODE", null);
        if (name != null) {
            try {
                return Playlist.RepeatMode.valueOf(name);
            } catch (IllegalArgumentException e) {
                // Unknown value: fall back to off
            }
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The text is stored even when no view is found, so onSaveInstanceState can still carry it;
     * the view is looked up again after onStop or playTrack clears the reference.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the time view lazily and ignores the call if the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Saves the first fully visible row, the playlist's playback state name and its current index
     * to the activity's own preferences; updateAdapter scrolls back to listIndex. With no fully
     * visible row, for example an empty list, index 0 is saved.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // goes on pausing.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service is playing this same
     * list.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;

        if (audioService != null && playlist != null) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return playing;
    }

    /**
     * From API 23 on, writing system settings needs a grant the user gives on a settings screen;
     * earlier versions need none, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * When the refresh item does not exist yet, the request is remembered in progressPending and
     * onCreateOptionsMenu applies it once the item is created.
     */
    private void showRefreshProgress() {

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }

    }

    /**
     * Also clears progressPending so a later menu rebuild does not bring the spinner back.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * The manager service reads the playlist from its static setCurrentPlaylist rather than from
     * the intent, so it must be set before startService; the intent names only the file to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app672575.Podcast26305.PlaylistManager.action.SAVE", null,
                this, Podcast26305_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", "Podcast26305_playlist.json");
        Podcast26305_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new playlist exist; a service without a
        // playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Callers assign newPlaylist to playlist first, so when the service already holds
                // that very object only the playback state is copied; a service holding a
                // different list returns here untouched.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the track the
                    // service is playing; otherwise the playing item is searched for in the new
                    // list, first as an item and then by uri. For example, if index 3 no longer
                    // matches and the item sits at index 5 of the new list, index 5 is used.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found, such as -1, leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state so rows show the right play
                // or pause state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Makes the given row current and, when both adapter item and service exist, hands the
     * playlist to the service and starts playback of that index; without a connected service only
     * the playlist's index changes.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(trackIndex);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
            // When the cache service holds a saved position of zero or more for the track, it is
            // sent as SEEK_TO so playback resumes where it stopped; a negative value sends no
            // seek.
            if (audioCacheService != null) {
                int seekPosition = audioCacheService.getProgress(track.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            // Cleared so the next setStatusText looks the title view up again.
            trackTitleView = null;

            // Binding with the same play intent lets the activity reach the service it has just
            // started when no connection exists yet.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Records the pending request, then either asks for storage permission, after an explanation
     * dialog when the system says one should be shown, or, when already granted, sets the sound at
     * once. The ringtone value 1, 2 or 3 is the request code, so onRequestPermissionsResult can
     * map the answer back; value 2, for example, means TYPE_NOTIFICATION.
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingItemIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK sends the real permission request; the cancel button or any
                                // other button clears the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast26305.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog by back or outside touch also clears the
                                // pending request, so it cannot run later from a permission or
                                // settings result.
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (pendingPermissionType) {
                case 1:
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the user to open the system write-settings screen for this package; the screen's result
     * returns to onActivityResult, which goes on to the storage permission if the grant was given.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingItemIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app672575"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService with
     * the item, the playlist folder and the type. It shows a toast and stops when external storage
     * is not mounted, there is no playlist, the index is invalid or the track is a live stream.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {

        boolean audioFilesAreAccessible = "mounted".equals(Environment.getExternalStorageState());

        if (audioFilesAreAccessible) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (track.trackType.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        // The radio is taken as usable when no telephony manager is returned or
                        // the phone type is not NONE; only the ringtone type needs it, so
                        // notification and alarm sounds are set on any device.
                        boolean canUseRadio
                                = telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        boolean canUseMobileData = canUseRadio;
                        if (canUseMobileData || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Asks the playlist manager to build the full playlist from resource arrays and save it to
     * JSON afterwards, then shows the refresh spinner until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app672575.Podcast26305.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast26305_PlaylistManager.class);

        // A skeleton playlist carrying path, manual load mode, the current shuffle order, repeat
        // OFF and the episode activity name is handed over through the static setter; the intent
        // carries only the resource ids and the filename.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast26305/" + "podcast_playlist_672575_245803_26305";
        builder.loadMode = Playlist.LoadMode.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev245803.app672575.Podcast26305_Episode";
        Podcast26305_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast26305_track_files);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast26305_track_titles);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast26305_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast26305_track_types);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", "Podcast26305_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist and cache,
     * scrolls back to the saved row, and then handles a pending refresh.
     */
    private void updateAdapter() {

        if (recyclerView != null) {
            RecyclerView.Adapter adapter;

            adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this,
                        this, this, playlist, audioCacheService,
                        R.layout.podcast_list_row_podcast26305);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
                if (audioAdapter != null) {
                    audioAdapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        audioAdapter.setCache(audioCacheService);
                    }
                }
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different list; if the service is paused on this list it is left alone, and in
            // either case the flag is cleared.
            if (refreshPending && playlist != null && audioService != null) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(0);
                }
                refreshPending = false;
            }

        }

    }

    @Override
    public void onItemClick(int position) {

        // A negative position, such as a click on a row with no adapter position, is ignored.
        if (position < 0) {
            return;
        }

        // Opens the episode screen for the row; the playlist travels through the manager's static
        // setter rather than the intent, and the start goes through AdLoader with an
        // ActivityLauncher.
        Intent intent = new Intent(this, Podcast26305_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast26305_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launch(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the menu for one row, with the row position as each item's id and the action as its
     * group id. Local, already cached or null tracks get play, pause, stop, rewind and delete;
     * remote uncached tracks get download, cancel and stream items. All of these need the cache
     * service to be bound, and share is added whenever it is enabled.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem track;
        boolean playlistPlaying, currentTrack;
        CacheItem.CacheStatus status;

        if (playlist != null && playlist.isValidIndex(position)) {
            track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {

                if (track == null || !track.isRemote() || track.isLocal()
                        || audioCacheService.isCached(track.uri)) {
                    // Play is hidden only for the current row of the service's playlist while the
                    // playlist state is Playing; a paused current row, for example, gets Play and
                    // Stop, and Rewind if the service position is past zero.
                    playlistPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    currentTrack = playlistPlaying && playlist.isCurrent(position);
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    if (currentTrack && playbackState == AudioService.PlaybackState.Playing) {
                    } else {
                        menu.add(com.mivorio.dev245803.app672575.Podcast26305.MENU_CONTEXT_PLAY, position, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (currentTrack) {
                        // Pause is offered while the current track is playing or preparing, and
                        // Stop in any state other than Stopped.
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(com.mivorio.dev245803.app672575.Podcast26305.MENU_CONTEXT_PAUSE, position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(com.mivorio.dev245803.app672575.Podcast26305.MENU_CONTEXT_STOP, position, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(com.mivorio.dev245803.app672575.Podcast26305.MENU_CONTEXT_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // A row that isn't current gets Rewind only when the cache service holds a
                        // saved position past zero for it.
                        if (audioCacheService.getProgress(track.uri) > 0) {
                            menu.add(com.mivorio.dev245803.app672575.Podcast26305.MENU_CONTEXT_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only for tracks whose file is in the cache.
                    if (track != null && audioCacheService.isCached(track.uri)) {
                        menu.add(com.mivorio.dev245803.app672575.Podcast26305.MENU_CONTEXT_DELETE, position, 0,
                                R.string.audio_context_menu_delete);
                    }
                } else {
                    if (showDownloadOptions) {
                        String uri = track.uri;

                        boolean downloadFound = false;
                        if (audioCacheService != null) {
                            status = audioCacheService.getStatus(uri);
                            // Download items appear only when the track is not queued,
                            // downloading, downloaded or playing; download-and-play is also hidden
                            // while the track is streaming.
                            downloadFound = status != CacheItem.CacheStatus.QUEUED
                                    && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED
                                    && status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (downloadFound) {
                            if (audioCacheService.getStatus(track.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(com.mivorio.dev245803.app672575.Podcast26305.MENU_CONTEXT_DOWNLOAD_AND_PLAY, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(com.mivorio.dev245803.app672575.Podcast26305.MENU_CONTEXT_JUST_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    String uri = track.uri;
                    boolean downloadInProgress = false;
                    if (audioCacheService != null) {
                        status = audioCacheService.getStatus(uri);
                        // Cancel appears only while the track's download is running.
                        downloadInProgress = status == CacheItem.CacheStatus.DOWNLOADING;
                    }
                    if (downloadInProgress) {
                        menu.add(com.mivorio.dev245803.app672575.Podcast26305.MENU_CONTEXT_CANCEL_DOWNLOAD, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    String trackUri = track.uri;
                    boolean streamFound = false;
                    if (audioCacheService != null) {
                        status = audioCacheService.getStatus(trackUri);
                        // Stream appears only when the track is not already streaming,
                        // downloading, downloaded or playing.
                        streamFound = status != CacheItem.CacheStatus.STREAMING
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (streamFound) {
                        menu.add(com.mivorio.dev245803.app672575.Podcast26305.MENU_CONTEXT_STREAM, position, 0,
                                R.string.audio_context_menu_stream);
                    }

                    playlistPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrack = playlistPlaying && playlist.isCurrent(position);
                    // For uncached tracks, pause and stop follow the service's live state rather
                    // than the playlist's stored playback state.
                    if (currentTrack && audioService.isPlaying()) {
                        menu.add(MENU_CONTEXT_PAUSE, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_CONTEXT_STOP, position, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_CONTEXT_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(track.uri) > 0) {
                        menu.add(MENU_CONTEXT_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
            }

            // Share is appended whichever branch ran above, but only for a row with a valid index.
            if (contextShareEnabled) {
                menu.add(MENU_CONTEXT_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist;
     * pause and stop are forwarded to the service. Previous and next go through the service only
     * while it plays this list; otherwise they move the list's current index locally and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    int trackIndex = 0;

                    // The playlist is given to the service before the play intent, so the index in
                    // the intent refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two orders: SEQUENTIAL becomes SHUFFLE, and any other value
                // becomes SEQUENTIAL. The new order is stored only in the playlist, from which
                // getPlayOrder reads it first.
                Playlist.ShuffleMode order = getPlayOrder();
                String message;
                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    order = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    order = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = order;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the cycle runs OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF, and the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeat, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeat, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores its enum name in shared
     * preferences, which getSavedRepeatMode reads to restore the mode onto each reloaded playlist.
     * A null or empty message shows no toast, as when the options menu calls this.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs
                = getSharedPreferences("com.mivorio.dev245803.app672575.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast is created lazily and reused, so a new message replaces the text of
                // the one shown instead of queuing another.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id the action; an id of -1 or an unknown
     * group is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isHandled = true;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case MENU_CONTEXT_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // For the three ringtone actions, on API 23 and later without the
                        // write-settings grant the user is sent to the settings screen first; the
                        // storage permission and setAsRingtone follow once it is granted.
                        if (canWriteSettings()) {
                            requestStoragePermission(MENU_CONTEXT_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_CONTEXT_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case MENU_CONTEXT_SET_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(MENU_CONTEXT_SET_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_CONTEXT_SET_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case MENU_CONTEXT_SET_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(MENU_CONTEXT_SET_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_CONTEXT_SET_ALARM, trackIndex);
                        }
                    }
                    break;
                case MENU_CONTEXT_SHARE:
                    if (contextShareEnabled) {
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                // Share text comes from buildNowPlayingText, with the app name as
                                // a fallback, and is sent through a plain-text ACTION_SEND
                                // chooser.
                                String message = buildNowPlayingText(track);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, listeningSourceId));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                case MENU_CONTEXT_GET_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            track.trackType.isLiveStream();
                            // Only the item is stored here; showing the progress dialog makes
                            // onPrepareDialog start the fetch for pendingItem.
                            pendingItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case MENU_CONTEXT_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        // Only remote tracks that are not live streams are downloaded; with the
                        // cache service bound it is called directly, otherwise a DOWNLOAD intent
                        // with AUTOPLAY true is sent and AudioCacheServiceReceiver plays the track
                        // when the DOWNLOADED broadcast arrives.
                        boolean canBePlayed = track != null && track.isRemote() && !track.trackType.isLiveStream();
                        if (canBePlayed) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_CONTEXT_JUST_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        // Same as download-and-play, with autoplay off so the track is only
                        // cached.
                        boolean canBePlayed = track != null && track.isRemote() && !track.trackType.isLiveStream();
                        if (canBePlayed) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_CONTEXT_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it the selection does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case MENU_CONTEXT_STREAM:
                    // Stream and play both go through playTrack.
                    playTrack(trackIndex);
                    break;
                case MENU_CONTEXT_PLAY:
                    playTrack(trackIndex);
                    break;
                case MENU_CONTEXT_PAUSE:
                    // Pause, stop and rewind act on the service only for the current row of the
                    // service's playlist; pause and stop on any other row do nothing.
                    if (audioService != null && playlist != null) {
                        boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrack = playlistPlaying && playlist.isCurrent(trackIndex);
                        if (currentTrack) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                case MENU_CONTEXT_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrack = playlistPlaying && playlist.isCurrent(trackIndex);
                        if (currentTrack) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                case MENU_CONTEXT_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrack = playlistPlaying && playlist.isCurrent(trackIndex);
                        boolean needRefresh = false;
                        // The current track is sought to 0 and its saved position reset; any other
                        // row only has its saved position reset, which needs the cache service.
                        // The list is redrawn afterwards so the row's progress display updates.
                        if (currentTrack) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String fileSpec = playlist.getUri(trackIndex);
                                audioCacheService.setProgress(fileSpec, 0);
                            }
                            needRefresh = true;
                        } else {
                            if (audioCacheService != null) {
                                String fileSpec = playlist.getUri(trackIndex);
                                audioCacheService.setProgress(fileSpec, 0);
                                needRefresh = true;
                            }
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_CONTEXT_DELETE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            // Deletes directly through the bound cache service or through a DELETE
                            // intent; the DELETED broadcast then shows a toast if the track is in
                            // this list.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    isHandled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            isHandled = super.onContextItemSelected(item);
        }

        return isHandled;
    }

    /**
     * Sets up the list, restores the saved state, then either asks the playlist manager to load an
     * expandable playlist or builds a fixed one from resources at once; when the manager is
     * already busy it only restores flags and the spinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast26305_activity_title);

        // Initialize the listing options.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size is declared because content changes do not change the list's own size.
        recyclerView.setHasFixedSize(true);

        // Initialize the layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Save the listeningSourceId
        if (listeningSourceId == -1) {
            listeningSourceId = AppInfo.getActivityId(this);
        }

        // Restore data
        boolean showLastBadHtml = false;
        // Keys read here must match those written in onSaveInstanceState, including the
        // LastBad7Html spelling.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means an info fetch was interrupted by recreation, which sets
            // the flag used below.
            if (pendingItem != null) {
                showLastBadHtml = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation, so no refresh-driven autoplay carries over from before.
        refreshPending = false;

        if (!Podcast26305_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable
                    = Playlist.isExpandable(this, R.array.Podcast26305_track_types,
                    R.array.Podcast26305_track_files);

            // If the list is expandable, then initialize the condensed list, and launch a task to fill it in
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. When the info dialog
                // was open or a fetch was interrupted, 0 is passed instead.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || showLastBadHtml) {
                    maxAge = 0;
                }
                refreshPlaylistIfStale(maxAge);
            } else {
                // A playlist that cannot be expanded is built at once from the four resource
                // arrays and shown without waiting for any broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Podcast26305/" + "podcast_playlist_672575_245803_26305";
                builder = builder.addTracks(this, R.array.Podcast26305_track_files,
                        R.array.Podcast26305_track_titles, R.array.Podcast26305_track_descriptions,
                        R.array.Podcast26305_track_types);
                builder.loadMode = Playlist.LoadMode.MANUAL;
                builder.shuffleMode = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = "com.mivorio.dev245803.app672575.Podcast26305_Episode";
                playlist = builder.build();
                updateAdapter();
            }
        } else {
            // Only a new instance needs the "playlistExpandable" flag computed; otherwise it was restored above.
            if (savedInstanceState == null) {
                playlistExpandable
                        = needRefreshAction
                        = Playlist.isExpandable(this, R.array.Podcast26305_track_types,
                        R.array.Podcast26305_track_files);
            }

            // After recreation during an expansion, the spinner is shown again; the
            // PLAYLIST_EXPANDED broadcast later hides it.
            if (Podcast26305_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Allows volume control while audio is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the ad into the content ad layout.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Layout used by the base activity when it sets the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The share item is shown as an action when enabled and removed otherwise; the refresh item is
     * kept only when needRefreshAction is set, and a spinner requested before the menu existed is
     * applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The go-to-current-track item is visible only when the service plays this list and the list
     * has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            if (playlist == null || audioService == null) {
                gotoCurrentItem.setVisible(false);
            } else {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                boolean currentTrack = playlistPlaying && trackIndex != -1;

                gotoCurrentItem.setVisible(currentTrack);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options items; shuffle and repeat items with no playlist, and unknown ids, fall
     * through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        Playlist.ShuffleMode order;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.share:
                String listeningTo = "";
                AudioItem currentItem = null;
                // While the service is active, share text is its now-playing text, unless empty or
                // equal to the no_track string, followed by the current item's uri; otherwise it
                // comes from the playlist's current item, and when still empty the app name is
                // used.
                if (audioService != null && audioService.isActive()) {
                    listeningTo = audioService.getNowPlayingText();
                    if (listeningTo == null) {
                        listeningTo = "";
                    }
                    if (listeningTo.length() <= 0
                            || listeningTo.equals(getString(R.string.no_track))) {
                        listeningTo = "";
                    } else {
                        listeningTo = getString(R.string.listening_to, listeningTo);
                    }

                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            AppInfo.getAppName(this, listeningSourceId));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(i);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // The row position is saved first so updateAdapter can scroll back to it after the
                // expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
                order = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = order;
                } else {
                    isHandled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                order = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = order;
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.goto_current_track:
                // Opens the episode screen only when the service plays this list and it has a
                // current index; otherwise a no-current-track toast is shown.
                if (playlist == null || audioService == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    boolean currentTrack = playlistPlaying && trackIndex != -1;
                    if (currentTrack) {
                        Intent intent = new Intent(this, Podcast26305_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast26305_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                isHandled = false;
                break;
        }

        if (!isHandled) {
            isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    /**
     * Builds the info dialog around an inflated view kept in trackInfoView, whose OK and cancel
     * both clear showingTrackInfo, and an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO_PROGRESS:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and forgets it; when no
                // task has started yet the cancel does nothing more.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                dialog = progDialog;
                break;
            default: //None of the above
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called each time a dialog is shown: for the info dialog it copies the stored text into the
     * views, and for the progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOWING_TRACK_INFO) {
            TextView textView;
            View heading, line;
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the no-title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together when its text is
                // non-empty and hidden together otherwise; artist, album, year, stream info and
                // description follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll offset is restored in a posted runnable so it runs after
                            // the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_PROGRESS) {
            // If we have no track, then close the progress dialog
            final AudioItem track = pendingItem;
            // Without a pending item there is nothing to fetch; the dialog's removal is posted
            // rather than done inline, so it runs after this prepare call returns.
            if (track == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);

                        }
                    });
                }
                return;

            }

            // The listener routes fetch results back: bad HTML is remembered in lastBadHtml,
            // success shows the info for the requested track, and failure removes the progress
            // dialog through the handler and clears the pending fields.
            TrackInfoListener listener = new TrackInfoListener() {
                @Override
                public void badHtmlReceived(String html) {
                    lastBadHtml = html;
                }

                @Override
                public void goodHtmlReceived(String html) {

                }

                @Override
                public void trackInfoRetrieved(AudioItem item, StreamInfo streamInfo) {
                    showTrackInfo(track, streamInfo);
                }

                @Override
                public void trackInfoFailed(String message, AudioItem item, int error) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);

                            }
                        });
                    }

                    pendingTask = null;
                    pendingItem = null;
                }
            };

            // A live stream is fetched with a Downloader only when its uri differs from
            // lastBadHtml; otherwise the dialog opens at once with empty stream info.
            if (track.trackType.isLiveStream()) {
                if (isNewHtml(track.uri)) {
                    pendingItem = track;
                    Downloader shoutcastTask = new Downloader(listener);
                    pendingTask = shoutcastTask;
                    shoutcastTask.execute(track.uri);
                } else {
                    showTrackInfo(track, StreamInfo.empty());
                }
            } else {
                pendingItem = track;

                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String assetPath = track.uri;
                        String folder = playlist.folder;
                        // An asset path is prefixed with the playlist folder when the folder is
                        // non-empty: folder pod and uri ep1.mp3 give pod/ep1.mp3.
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        assetTask.execute(getAssets().openFd(assetPath));
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);

                                }
                            });
                        }
                    }
                } else {
                    // Other tracks have their info fetched from their uri by a StreamInfoTask.
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    pendingTask = streamTask;
                    streamTask.execute(track.uri);
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int rgbColor, int titleColor) {
        // A value of -1 leaves the stored toolbar colour unchanged.
        if (rgbColor != -1) {
            toolbarColor = rgbColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: an EXPANDED status starts another expansion, a SAVED
        // status asks for a load with the one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Podcast26305_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                refreshPlaylistIfStale(maxAge);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone group values; the sound is set only when the first
        // result is granted, and the pending request is cleared afterwards in every case, denial
        // included.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, a granted write permission continues the pending
        // request to the storage permission; otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the info-dialog state, spinner and refresh flags and status text under the keys
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds both services and registers the four receivers; every step is guarded, so a repeated
     * onStart neither binds twice nor registers a receiver twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read the user's default play mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        bindAudioService();

        // Bind to the audio cache service
        if (!cacheBound && !cacheBindRequested) {
            // The requested flag is set before binding so a second onStart before the connection
            // arrives does not bind again.
            cacheBindRequested = true;
            Intent intent
                    = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            bindService(intent, audioCacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR");
            // Each filter adds the default category alongside its actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app672575.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app672575.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app672575.Podcast26305.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app672575.Podcast26305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app672575.Podcast26305.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app672575.Podcast26305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app672575.Podcast26305.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync, unbinds both services, unregisters the receivers, drops cached
     * views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if necessary
        if (playlistExpandable && !Podcast26305_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop any running cache sync
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds when a bind was only requested too, since bindService registered the connection
        // even if onServiceConnected never came.
        if (audioBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // Detach the cache from the adapter
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
            audioAdapter.setCache((CacheSnapshot) null);
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The view references are dropped so the setters look them up again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running info fetch is cancelled so its listener no longer reaches this activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The row position is saved on every pause so updateAdapter can return to it.
        savePlaylistState();

        retainingConfig = false;
    }

    /**
     * Binds only when neither bound nor requested, starting the service with player type 2 through
     * BIND_AUTO_CREATE.
     */
    private void bindAudioService() {
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Handles broadcasts from the audio service, but ignores every one unless the service is
     * playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 0);

                // A state change redraws every row so the play and pause markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts move the seek bar and time text, but only while a seek
                    // bar reference is held.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
            } else if ("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev245803.app672575.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the status text in the title view.
                String errMsg = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setStatusText(errMsg);
                }
            }
        }
    }

    /**
     * Runs on a background thread to bring cache entries in line with the files on storage and
     * with what the audio service is playing; it returns a Boolean telling onPostExecute whether
     * the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needRedraw = false;

            // Without a playlist or a bound cache service there is nothing to check, so it returns
            // false.
            if (playlist == null || audioCacheService == null) {
                return new Boolean(needRedraw);
            }

            // When external storage is unavailable no file is checked, physicalFileExists stays
            // false and every complete entry is marked incomplete: a complete entry with storage
            // unavailable gets setComplete false and a redraw.
            boolean autoRemove = CachePreferences.isExternalStorageAvailable();
            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

            // The service field is copied into a local so the loop uses one reference even if the
            // field changes meanwhile.
            AudioService audioService = Podcast26305.this.audioService;
            if (audioService != null) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // The empty item stands in when the service plays another list; itemIsCurrentTrack
                // is only acted on together with playlistPlaying.
                AudioItem currentItem = AudioItem.empty();
                if (playlistPlaying) {
                    currentItem = audioService.getCurrentItem();
                }
                int numItems = playlist.size();
                // Checking isCancelled each pass lets onStop end the scan early.
                for (int i = 0; i < numItems && !isCancelled(); i += 1) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    boolean itemIsCurrentTrack = item.isSameTrack(currentItem);
                    boolean alreadyCached = audioCacheService.contains(uri);
                    CacheItem cacheInfo;
                    if (alreadyCached) {
                        cacheInfo = audioCacheService.getItem(uri);

                        // If the file is in the cache yet no longer is stored on the SD card, then remove it
                        // from the cache
                        boolean physicalFileExists = false;
                        if (cacheInfo.complete) {
                            if (autoRemove) {
                                physicalFileExists = isFileCached(uri);
                            }
                            if (!physicalFileExists) {
                                audioCacheService.setComplete(uri, false);
                                needRedraw = true;
                            }
                        }

                        CacheItem.CacheStatus status = cacheInfo.status;

                        // Start queued downloads
                        if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                            // Only download remote files that aren't live streams
                            if (item.isRemote() && !item.trackType.isLiveStream()) {
                                audioCacheService.download(item.uri, false, false);
                            }
                        }
                        // Verify old statuses for items that are playing/streaming are actually playing/streaming
                        else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                            // If the item is playing, but it's not the active track, then mark it stopped
                            if (!playlistPlaying || !itemIsCurrentTrack) {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                needRedraw = true;
                            }
                        }
                    }
                    // The current track's status is set from the service: playing and streaming
                    // gives STREAMING, playing alone gives PLAYING, paused gives PAUSED; a stopped
                    // service leaves it unchanged.
                    if (playlistPlaying && itemIsCurrentTrack) {
                        // Verify that the current track is playing or paused if it is the current track
                        boolean isPlaying = audioService.isPlaying();
                        if (isPlaying) {
                            boolean isStreaming = audioService.isStreaming();
                            if (isStreaming) {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                            }
                            needRedraw = true;
                        } else {
                            boolean isPaused = audioService.isPaused();
                            if (isPaused) {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                needRedraw = true;
                            }
                        }
                    }
                }

            } else {
                // Without a service only the storage check runs: entries not in the cache or not
                // complete are skipped, and complete ones whose file is gone are marked
                // incomplete.
                int numItems = playlist.size();
                for (int i = 0; i < numItems && !isCancelled(); i += 1) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    if (!audioCacheService.contains(uri)) {
                        continue;
                    }
                    CacheItem cacheInfo = audioCacheService.getItem(uri);
                    if (!cacheInfo.complete) {
                        continue;
                    }

                    boolean physicalFileExists
                            = autoRemove && isFileCached(uri);
                    if (!physicalFileExists) {
                        audioCacheService.setComplete(uri, false);
                        needRedraw = true;
                    }
                }
            }

            return new Boolean(needRedraw);
        }

        /**
         * Runs on the main thread and redraws only when the task was not cancelled and reported a
         * change.
         */
        @Override
        protected final void onPostExecute(Object onPostExecuteParam) {
            Boolean needRedraw = (Boolean) onPostExecuteParam;
            if (!isCancelled() && needRedraw && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles cache service broadcasts: status changes redraw, finished or already-cached
     * downloads may start playback, deletions toast, this activity's cache load triggers a sync,
     * and errors toast their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileSpec = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                int trackIndex = -1;

                // Playback starts only when the broadcast's uri is found in this list and the
                // download was asked to autoplay.
                if (fileSpec != null && fileSpec.length() > 0) {
                    if (playlist != null) {
                        trackIndex = playlist.indexOfUri(fileSpec);
                    }

                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
                    if (trackIndex != -1 && autoPlay) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                        }

                        // The play intent names AudioService directly because audioService may be
                        // null here; bindAudioService then connects if not already bound or
                        // requested.
                        Intent playIntent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null,
                                Podcast26305.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
                        startService(playIntent);
                        bindAudioService();
                    }
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED".equals(action)) {
                String fileSpec = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (fileSpec != null && fileSpec.length() > 0) {
                    int trackIndex = -1;
                    if (playlist != null) {
                        trackIndex = playlist.indexOfUri(fileSpec);
                    }

                    if (trackIndex != -1) {
                        Toast.makeText(Podcast26305.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");

                // Only the load of this activity's own cache file triggers a sync and redraw.
                if (cacheFilename != null && cacheFilename.equals("Podcast26305_cache.dat")) {

                    syncTask = new CacheSyncTask();
                    if (syncTask != null) {
                        syncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
                if (errMsg != null && errMsg.length() > 0) {
                    Toast.makeText(Podcast26305.this, errMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles playlist manager broadcasts: a loaded or expanded playlist replaces the activity's,
     * an unloaded one is expanded from resources, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app672575.Podcast26305.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Computed before the playlist is replaced, so it compares the service's list
                // against the old one; it is true when the service has no list or plays this same
                // one.
                boolean isAudioServicePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode savedRepeat = getSavedRepeatMode();

                // getPlayOrder still reads the old playlist here, so the current shuffle order
                // carries over to the new one, as the saved repeat mode does.
                Playlist.ShuffleMode savedOrder = getPlayOrder();

                Playlist newPlaylist = Podcast26305_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedOrder;

                    // The new list is synced into the service, shown, and saved back through the
                    // manager; for a service that had no list or this same list it is then set
                    // directly.
                    syncServicePlaylist(playlist);

                    updateAdapter();

                    savePlaylist();

                    if (isAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app672575.Podcast26305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist was found, so the full playlist is built from
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app672575.Podcast26305.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean isAudioServicePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode savedRepeat = getSavedRepeatMode();

                Playlist.ShuffleMode savedOrder = getPlayOrder();

                // The same steps as for a loaded playlist, without a save since the expand intent
                // asked the manager to save afterwards; the spinner is hidden at the end.
                Playlist newPlaylist = Podcast26305_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedOrder;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    if (isAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev245803.app672575.Podcast26305.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev245803.app672575.Podcast26305.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must be a PlaylistStatus name for valueOf; only ERROR_EXPANDING
                // has an effect, hiding the spinner.
                String status = intent.getStringExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus
                            = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev245803.app672575.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
