/*
 * Runs a podcast episode list screen: it builds or loads a playlist from resource arrays, shows it
 * through PlaylistAdapter, and turns clicks and menu choices into Intents for AudioService,
 * AudioCacheService, SetRingtoneService and Podcast26303_PlaylistManager. onStart binds the audio
 * and cache services and registers four receivers; onStop saves an expandable playlist, cancels
 * TrackCacheTask and undoes those bindings and registrations. The playlist field is shared state.
 * PlaylistManagerReceiver replaces it after a load or expansion, and the audio connection may swap
 * it for the service's own equal instance. Track details flow from a fetch started when dialog 3
 * is prepared into dialog 2.
 */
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
import android.content.res.AssetFileDescriptor;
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

import com.mivorio.dev245803.app672575.Playlist.LoadMode;
import com.mivorio.dev245803.app672575.Playlist.PlaylistBuilder;
import com.mivorio.dev245803.app672575.Playlist.RepeatMode;
import com.mivorio.dev245803.app672575.Playlist.ShuffleMode;
import com.mivorio.dev245803.app672575.Playlist.TrackAdvance;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's item-click and context-menu callbacks, so PlaylistAdapter reports taps
 * and long-presses here. onClick handles the transport buttons and the shuffle and repeat
 * indicators by view id.
 */
public class Podcast26303 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static and initialized false; onCreateItemContextMenu adds the download-and-play (group 11)
     * and download (group 12) entries only while it is true.
     */
    private static boolean downloadEnabled = false;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached under the key material.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * -1 means not yet known. onCreate fills it from AppInfo.getActivityId, and the share code
     * passes it to AppInfo.getAppName when no track text is available.
     */
    int themeIndex = -1;
    /**
     * The trackInfo strings hold the content of the track-info dialog (id 2). onPrepareDialog
     * shows a section only when its string is non-null and non-empty, and onSaveInstanceState and
     * onCreate carry the strings across recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before showDialog(3) and read by
     * onPrepareDialog to start the fetch. It is cleared when results are shown or the fetch is
     * cancelled, and saved as GettingTrackInfo so a recreated screen counts as restoring.
     */
    AudioItem pendingTrackItem;
    /**
     * Task fetching details for pendingTrackItem; the progress dialog's cancel listener and
     * onDestroy call cancel(true) on it and drop the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track URI by isHtmlChanged: a live stream whose URI equals this value is not
     * queried again and gets empty stream info. Declared volatile, so a write from one thread is
     * seen by the others; it is saved under LastBad7Html.
     */
    volatile String lastBad7Html;
    /**
     * True from the moment showTrackInfo queues dialog 2 until its OK button or cancel clears it.
     * onPrepareDialog fills the dialog only while it is true, and onCreate uses the restored value
     * to choose the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the description inside dialog 2. It is reset to 0 for fresh
     * details, captured from the ScrollView in onSaveInstanceState, and reapplied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    /**
     * Assigned in onStart from PodcastPreferences.getDefaultPlayMode; the Intents and service
     * assignments in this class pass the literal player type 2.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null until the audio bind completes and again after onDestroy, so callers test it before
     * use; clicks and broadcasts can arrive before the connection is made.
     */
    private AudioService audioService;
    /**
     * serviceBound is set once the connection delivers the service, and serviceBinding is set when
     * bindService is requested. startAudioService binds only when both are false, and onStop
     * unbinds when either is true, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The three allowed flags start false and gate context-menu groups 1 (ringtone), 2
     * (notification) and 3 (alarm) in onContextItemSelected; a blocked request is still reported
     * as handled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates both the share entry (group 4) added to each row's context menu and the handling of
     * that entry when chosen.
     */
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu; when true,
     * it is kept as an always-visible icon.
     */
    private boolean shareMenuShown = false;
    /**
     * Flipped by blinkTask on each run, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean statusVisible = false;
    /**
     * True when Playlist.isExpandable accepts the track arrays. Such a playlist is loaded,
     * expanded and saved through Podcast26303_PlaylistManager instead of being built in onCreate,
     * and the refresh action stays in the menu; the flag is saved as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Playlist shown in the list. PlaylistManagerReceiver replaces it after a load or expansion,
     * and the audio connection may replace it with the service's own equal instance so both read
     * one object.
     */
    private Playlist playlist;
    /**
     * pendingRingtoneType (1 ringtone, 2 notification, 3 alarm) and pendingItemId carry a set-as
     * request across the rationale dialog, the runtime permission request or the write-settings
     * screen. -1 in either means nothing is pending, and the type doubles as the permission
     * request code.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemId = -1;
    /**
     * Reset to false in onCreate; when true, refreshAdapter or the audio connection starts track 0
     * and clears it.
     */
    private boolean pendingAutoPlay;
    private int initialWindowFlags = -536870913;
    private int initialWindowFlagsAlt = -536870913;
    /**
     * cacheBinding and cacheBound mirror serviceBinding and serviceBound for AudioCacheService:
     * onStart binds when both are false, and onStop unbinds when either is true.
     */
    private boolean cacheBinding;
    private CacheSnapshot cacheState;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Root of the track-info layout inflated in onCreateDialog(2); onPrepareDialog fills its
     * sections and onSaveInstanceState reads the description scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Looked up lazily by showStatusText; playTrack and onStop set it to null so the next call
     * finds the view again.
     */
    private TextView trackTitleView;
    /**
     * Last text passed to showStatusText; it is saved as StatusText and shown again in onCreate.
     */
    private String statusText;
    /**
     * seekBar and timeCurrentView are tested for null before use. When seekBar is null, position
     * updates fall back to updateControls, and onStop clears seekBar.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Set true when the framework asks to retain a non-configuration instance, and reset to false
     * in onPause.
     */
    private boolean retainingInstance;
    private int toolbarColor;
    /**
     * Created with the activity and tied to the looper of the thread that constructs it.
     * showTrackInfo and the error paths of onPrepareDialog post through it, so dialog work runs on
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reconciliation task. A new one starts after each service connection and after this screen's
     * cache file loads, and onStop cancels the latest one.
     */
    private Podcast26303.TrackCacheTask trackCacheTask;
    /**
     * The four receivers are registered in onStart only while their field is null, and
     * unregistered and nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item captured by onCreateOptionsMenu; null before the menu exists or when the
     * refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested while refreshMenuItem was null;
     * onCreateOptionsMenu shows the spinner once the item exists. Saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshProgressPending;
    /**
     * Reused by setRepeatMode, so each new message replaces the text of one toast instead of
     * queuing several.
     */
    private Toast statusToast = null;
    /**
     * Rotation of the default display read in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * recyclerView and layoutManager are created in onCreate. savePlaybackState and refreshAdapter
     * use the manager to store and restore the first fully visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Handles the AudioService bind: it stores the service, then reconciles the screen's playlist
     * with the one the service already holds before starting TrackCacheTask.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();

            // If the service has no playlist or an empty one, it takes this one. If it holds the
            // same playlist, the screen adopts the service's instance so the list shows the track
            // and state being played. A different playlist in the service is left alone.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The field and the adapter's playlist are replaced together, so the list and
                    // the service read the same object.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                    isAutoPlayEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                isAutoPlayEnabled();
                // Cache statuses depend on which track the service plays, so they are reconciled
                // again once the service is known.
                trackCacheTask = new Podcast26303.TrackCacheTask();
                if (trackCacheTask != null) {
                    trackCacheTask.execute();
                }

                // A play requested while the service was unbound runs now; clearing the flag keeps
                // it from running twice.
                if(pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles the AudioCacheService bind: it asks for this screen's cache file, hands the cache to
     * the adapter and starts reconciliation.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // A LOADED broadcast carrying this same file name makes AudioCacheServiceReceiver
            // rerun TrackCacheTask and redraw the list.
            audioCacheService.requestCache("Podcast26303_cache.dat");
            isAutoPlayEnabled();

            // Autoplay on the audio service is enabled here only when it holds this playlist.
            if(audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setCache(audioCacheService);
            }

            trackCacheTask = new Podcast26303.TrackCacheTask();
            if (trackCacheTask != null) {
                trackCacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // On disconnect, the cache state is dropped and the adapter's cache cleared, so rows
            // stop reading from a service that is gone.
            cacheBound = false;
            cacheState = null;
            isAutoPlayEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setCache((CacheSnapshot)null);
            }
        }
    };

    // Toggles the visibility of the current time view.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the view has been looked up. Otherwise the view is shown when
            // statusVisible is true and hidden when it is false, then the flag flips, so
            // consecutive runs alternate.
            if (timeCurrentView != null) {
                if (statusVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                statusVisible = !statusVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is passed to the seek bar unchanged while the time text
                    // reads 0:00; any other value is also formatted by TimeFormatter.formatMillis
                    // for the time text.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    // The runnable reposts itself every 1000 ms only while the service reports
                    // playing, so updates stop after a pause or stop until it is posted again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast26303.this.seekUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar the position is not drawn, and updateControls is called
                    // instead.
                    updateControls();
                }
            }
        }
    };

    /**
     * Builds the share text: the title, then any artist, album and abbreviated date in
     * parentheses, then the URI, all placed into the listening_to string. Example: title Ep 1,
     * artist Ann, album Talks and no date give Ep 1 (Ann, Talks), a space, then the URI. A blank
     * title yields the URI alone. A null item, or a blank title and blank URI, yields listening_to
     * with empty text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if(audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // Parentheses are added only when at least one of artist, album and date is
                // present, so a bare title stays plain.
                if(hasArtist || hasAlbum || hasDate) {
                    StringBuilder buf = new StringBuilder(title).append(" (");
                    if (hasArtist) {
                        buf.append(artist);
                        if (hasAlbum) {
                            buf.append(", ").append(album);
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and formatted for the
                            // current locale with FORMAT_SHOW_DATE and FORMAT_ABBREV_ALL, the same
                            // way in all three branches.
                            long millis = DateParser.parse(date).getTime();
                            String dateText = DateUtils.formatDateTime(this, millis,
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            buf.append(", ").append(dateText);
                        }
                    } else if (hasAlbum) {
                        // Without an artist, the album leads and the date still follows when
                        // present.
                        buf.append(album);
                        if (hasDate) {
                            long millis = DateParser.parse(date).getTime();
                            String dateText = DateUtils.formatDateTime(this, millis,
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            buf.append(", ").append(dateText);
                        }
                    } else if (hasDate) {
                        // With only a date, it fills the parentheses alone.
                        long millis = DateParser.parse(date).getTime();
                        String dateText = DateUtils.formatDateTime(this, millis,
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        buf.append(dateText);
                    }
                    buf.append(')');
                    title = buf.toString();
                }

                // If there's already text to output, add a space.
                if(title.length() > 0) {
                    title += " ";
                }

                nowPlayingText = title + audioItem.uri;
            } else { // has blank title
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        String nowPlaying = getString(R.string.listening_to, nowPlayingText);
        return nowPlaying;
    }

    /**
     * Entry point for setting a track as ringtone (1), notification (2) or alarm (3). The request
     * is stored first. Without WRITE_EXTERNAL_STORAGE it asks for the permission, using the type
     * as request code so onRequestPermissionsResult knows what to set, and shows a rationale
     * dialog first when the system says one is due. With the permission already granted,
     * setAsRingtone runs at once and the pending request is cleared.
     */
    private void setRingtoneWithPermission(int type, int id) {
        pendingRingtoneType = type;
        pendingItemId = id;

        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK requests the permission with the stored type as request code; cancel
                        // or any other button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast26303.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                // Dismissing the rationale dialog without a button also drops the pending request.
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                            }
                        };
                String message =
                        getString(R.string.file_save_permission_request);
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is granted so just set the ringtone.
            switch (type) {
                // Maps the type codes to RingtoneManager constants; an unknown code sets nothing
                // but still clears the pending request.
                case 1:
                    setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks Podcast26303_PlaylistManager to load the saved JSON playlist, passing maxAge in
     * milliseconds. onCreate passes 86400000 (24 × 60 × 60 × 1000, one day), or 0 when track info
     * was showing or being fetched. The outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev245803.app672575.Podcast26303.PlaylistManager.action.LOAD", null,
                this, Podcast26303_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", "Podcast26303_playlist.json");
        loadIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Called with the fetch result for audioItem. The task references are cleared at once on the
     * calling thread, and the dialog work is posted to handler so it runs on the handler's thread.
     * Non-empty stream info adds the stream title under the item title plus a status block;
     * otherwise only the item title is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    if(result != null && result != StreamInfo.empty()) {
                        String crlf = System.getProperty("line.separator");
                        if(result.getTitle().length() > 0) {
                            // Example: item title Morning Show and stream title Live Now become
                            // Morning Show, a blank line, then Live Now, using the platform line
                            // separator.
                            trackInfoTitle = audioItem.title + crlf + crlf + result.getTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The status block lists online or offline (status 0 means offline),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, one per line.
                        trackInfoShoutcast =
                                (result.status != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + crlf +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners,
                                                result.uniqueListeners) + crlf +
                                        getString(R.string.metadata_peak_listeners,
                                                result.peakListeners) + crlf +
                                        getString(R.string.metadata_max_listeners,
                                                result.maxListeners) + crlf +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so their sections stay hidden; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills dialog 2 only while the flag is set.
                    showDialog(2);
                    isHtmlChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * Drops the task and pending item without showing a dialog.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Resets the description scroll so the next display of dialog 2 starts at the top.
     */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    void showTrackInfoDialog() {
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers dismissal by back press or an outside tap.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null value that differs from lastBad7Html. A null value gives false, and any
     * non-null value gives true while lastBad7Html is null.
     */
    private boolean isHtmlChanged(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Asks the cache service for the file path of the URI and checks that the file exists on disk.
     * Returns false when the cache service is unbound or the URI is null or empty.
     */
    private boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Used when the app may not change system settings. It stores the request and, on OK, opens
     * the write-settings screen for this package with request code 50, which onActivityResult
     * checks before retrying.
     */
    private void requestWriteSettingsPermission(int type, int id) {
        pendingRingtoneType = type;
        pendingItemId = id;
        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app672575"));
                                Podcast26303.this.startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener onCancelListener =  new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingItemId = -1;
            }
        };
        String message =
                getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Applies a repeat mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE in the named shared preferences, where getSavedRepeatMode reads it back after a
     * playlist load. commit writes synchronously. A toast appears only for a non-empty message;
     * the options-menu path passes null, so it is silent.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app672575.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            if(message != null && message.length() > 0) {
                // The toast is created on first use and then reused for later messages.
                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (statusToast != null) {
                    statusToast.setText(message);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the audio service while keeping the service's current track. When the
     * service holds a different object, it must be the same playlist or nothing happens. The index
     * is the service list's own index if that slot still holds the service's current item.
     * Otherwise the current item is searched in newPlaylist by item, then by URI; for example, a
     * URI found at row 5 gives 5. An invalid index leaves newPlaylist's own index. The playback
     * state is copied before the handover.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the screen's current playlist object, only the
                // playback state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int listIndex = servicePlaylist.getCurrentIndex();
                    if (listIndex == -1 ||
                            !AudioItem.areSameTrack(servicePlaylist.getItem(listIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            listIndex = newPlaylist.indexOf(audioItem);
                            if (listIndex == -1) {
                                listIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            // With no current item in the service the index is -1, and
                            // isValidIndex decides whether it is applied.
                            listIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(listIndex)) {
                        newPlaylist.setCurrentIndex(listIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Records the text for onSaveInstanceState and shows it in the track title view, finding the
     * view lazily; if the layout lacks that view, the text is only recorded.
     */
    private void showStatusText(String text) {
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Finds the current-time view on first use and sets its text; a missing view is skipped.
     */
    private void showCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private static boolean updateControls() {
        return false;
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    /**
     * Returns true. The connections and the cache receiver pass it to AudioService.setAutoPlay, so
     * autoplay is enabled on those paths.
     */
    private static boolean isAutoPlayEnabled() {
        return true;
    }

    private static boolean updateIndicators() {
        return false;
    }

    private static RepeatMode getRepeatModeOff() {
        return RepeatMode.OFF;
    }

    /**
     * Reads the repeat mode stored by setRepeatMode. A missing value, or a name that
     * RepeatMode.valueOf rejects with IllegalArgumentException, gives OFF.
     */
    private RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app672575.SoundBoardActivity",
                Context.MODE_PRIVATE);
        String name = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
        if (name != null) {
            try {
                return RepeatMode.valueOf(name);
            } catch (IllegalArgumentException e) {
                // fall through to default
            }
        }
        return getRepeatModeOff();
    }

    /**
     * Plays the row at index. The playlist's current index is set first, and the item is taken
     * from the adapter, so adapter positions must match playlist indexes. With an item and a bound
     * service, the playlist is handed over and a play Intent carries the index, plus a SEEK_TO
     * offset when the cache reports progress of 0 or more. The service is started, then bound if
     * not yet bound. Without a service only the index changes.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if(audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", index);
            if(audioCacheService != null) {
                int progress = audioCacheService.getProgress(audioItem.uri);
                // Negative progress adds no seek; 0 and above are passed as SEEK_TO.
                if (progress >= 0) {
                    playIntent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", progress);
                }
            }
            startService(playIntent);

            // Clearing the cached title view makes the next showStatusText look it up again.
            trackTitleView = null;
            if(!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Starts SetRingtoneService for the item at index; type is a RingtoneManager constant. It
     * checks in order that external storage is mounted, a playlist exists, the item is valid and
     * not a live stream, and, for TYPE_RINGTONE, that a phone radio exists. Each failed check
     * shows its own toast. The result arrives later as a SetRingtoneService broadcast.
     */
    private void setAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // If no TelephonyManager is returned, telephony is assumed present;
                        // PHONE_TYPE_NONE marks a device without a phone radio.
                        boolean telephonyEnabled = true;
                        if (telephonyManager != null) {
                            int phoneType = telephonyManager.getPhoneType();
                            telephonyEnabled = phoneType != TelephonyManager.PHONE_TYPE_NONE;
                        }
                        if (telephonyEnabled || type != RingtoneManager.TYPE_RINGTONE) { // disallow setting as ringtone without telephony
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Returns the display name for a RingtoneManager type. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch(type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Requests a rebuild of the playlist from the track resource arrays. A playlist with this
     * screen's path and settings but no tracks is published through setCurrentPlaylist before the
     * service starts. The Intent carries the array resource ids, the file name and
     * SAVE_AFTER_EXPANDING. The refresh spinner runs until PlaylistManagerReceiver gets
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev245803.app672575.Podcast26303.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast26303_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.path = "Podcast26303/podcast_playlist_672575_245803_26303";
        builder.loadMode = LoadMode.MANUAL;
        // The current shuffle choice carries over to the rebuilt playlist. Repeat starts OFF here,
        // and the saved mode replaces it when the result arrives.
        ShuffleMode shuffleMode = getShuffleMode();
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev245803.app672575.Podcast26303_Episode";
        Podcast26303_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast26303_track_files);
        expandIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast26303_track_titles);
        expandIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast26303_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast26303_track_types);
        expandIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", "Podcast26303_playlist.json");
        expandIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and otherwise points it at the current playlist and
     * cache. It then scrolls to the row saved under listIndex by savePlaybackState (0 if none) and
     * runs any pending autoplay.
     */
    private void refreshAdapter() {
        if(recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // create adapter
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        Podcast26303.this,
                        playlist, audioCacheService,
                        R.layout.podcast_list_row_podcast26303));
            } else {
                // update playlist of existing adapter
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCache(audioCacheService);
                    }
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Track 0 starts when the service is stopped, or paused on another playlist; a pause
            // on this playlist is left alone. The flag clears whenever this block runs. Without a
            // playlist or service it stays set for the audio connection.
            if(pendingAutoPlay && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Shuffle mode comes from the playlist, else from the service, else SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in the activity's
     * private preferences. With a playlist it also stores its playback state name and current
     * index. refreshAdapter reads listIndex back. Nothing is saved before onCreate sets
     * layoutManager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds the same playlist as the screen, as judged by
     * isSamePlaylist.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M), writing system settings needs no user grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * With the menu item present, its action view becomes an indeterminate progress layout;
     * otherwise the request is deferred through refreshProgressPending.
     */
    private void showRefreshProgress() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Restores the plain refresh item and clears any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshProgressPending = false;
    }

    /**
     * Publishes the playlist to the manager and asks it to write the JSON file; the PLAYLIST_SAVED
     * reply needs no action here.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev245803.app672575.Podcast26303.PlaylistManager.action.SAVE", null,
                this, Podcast26303_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", "Podcast26303_playlist.json");
        Podcast26303_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Binds with BIND_AUTO_CREATE, which creates the service if needed. serviceBinding is raised
     * first, so repeated calls before the connection arrives bind only once.
     */
    private void startAudioService() {
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev245803.app672575.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Opens the episode screen for the tapped row; negative indexes are ignored. The playlist is
     * published through setCurrentPlaylist before launch. CLEAR_TOP clears screens above an
     * existing episode screen in the task, and AdLoader.launch performs the start through
     * ActivityLauncher.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            Intent episodeIntent = new Intent(this, Podcast26303_Episode.class);
            episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            episodeIntent.putExtra("TRACK_INDEX", index);
            Podcast26303_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.launch(this, new ActivityLauncher(this, episodeIntent));
        }
    }

    /**
     * Builds the long-press menu for the row at index. Each entry's item id is the row index and
     * its group id names the action, which onContextItemSelected dispatches on. Remote, non-local,
     * uncached tracks get download, cancel, stream, pause, stop and rewind entries. Other tracks
     * get play, pause, stop, rewind and delete. Without a bound cache service only the header and
     * share remain.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        boolean isCurrentTrack = true;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // This branch covers tracks that are remote, not local and not yet in the cache.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal()
                        && !audioCacheService.isCached(audioItem.uri)) {
                    if (downloadEnabled) {
                        String uri = audioItem.uri;
                        CacheItem.CacheStatus status;
                        // Download is offered unless the track is queued, downloading, downloaded
                        // or playing; download-and-play is also skipped while it streams.
                        boolean canDownload = audioCacheService != null
                                && (status = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String uri = audioItem.uri;
                    if (audioCacheService != null
                            && audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus status;
                    // Stream is offered unless the track is streaming, downloading, downloaded or
                    // playing.
                    boolean canStream = audioCacheService != null
                            && (status = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrentTrack stays true only when the service plays this playlist and
                    // index is its current row, so audioService is non-null wherever
                    // isCurrentTrack is true.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrent(index)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrent(index)) {
                        isCurrentTrack = false;
                    }
                    // Here the state comes from the playlist, which attachPlaylistToService fills
                    // from the service, not from the service directly.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this row is current and already Playing.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for a track whose file the cache holds.
                    if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid row when shareEnabled is set.
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared helper decides, under the key material, whether the parent screen can be
        // reached.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed and a request
     * is pending, the ringtone path runs again to check the storage permission. Otherwise the
     * pending request is dropped. super runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRingtoneType != -1 && pendingItemId != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemId);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when a view has been clicked.
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // Dispatches the transport controls by view id. Play hands the playlist to the service and
        // asks it to play the current index, or 0 without a playlist. Previous and next go to the
        // service when it plays this playlist. Otherwise they move the playlist's own cursor and
        // redraw the list. Play, pause and stop do nothing without a bound service.
        if(view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if(id == R.id.prev) {
                if(isServicePlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.next) {
                if(isServicePlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if(playlist != null) {
                        playlist.advance(TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.indicator_shuffle) {
                // The toggle turns SEQUENTIAL into SHUFFLE and anything else into SEQUENTIAL. Only
                // the playlist is updated, and the toast shows even when there is no playlist.
                ShuffleMode shuffleMode = getShuffleMode();
                String toastMessage;
                if(shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                // mode counts as OFF, and setRepeatMode saves the new mode and toasts it.
                RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the context action chosen from onCreateItemContextMenu; the item id is the row index
     * and the group id is the action. Groups 1 to 3 set ringtone, notification or alarm, going
     * through the write-settings grant first when needed. 4 shares, 6 opens track info, 11 and 12
     * download, 13 cancels, 14 and 15 play, 16 to 18 pause, stop or rewind, and 19 deletes.
     * Unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if(index != -1) {
            AudioItem audioItem;
            Intent share;
            String nowPlaying;
            switch(item.getGroupId()) {
                case 1:
                    if(ringtoneAllowed) {
                        if(canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if(notificationAllowed) {
                        if(canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if(alarmAllowed) {
                        if(canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if(shareEnabled) {
                        share = null;
                        if(playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                nowPlaying = buildNowPlayingText(audioItem);
                                // If the built text is empty, the share falls back to listening_to
                                // with the app name.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(share != null) {
                            startActivity(share);
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    if(playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            // pendingTrackItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to choose and start the fetch task.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    if(playlist != null) {
                        audioItem = playlist.getItem(index);
                        // Only remote tracks that are not live streams are downloaded.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            // Without a bound cache service, the request goes as a DOWNLOAD Intent
                            // with AUTOPLAY true; AudioCacheServiceReceiver plays a downloaded
                            // track when that extra is true.
                            if(audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent download = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", true);
                                startService(download);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if(playlist != null) {
                        // Group 12 mirrors group 11 but sends AUTOPLAY false, so the receiver does
                        // not start playback when the download ends.
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent download = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    if(playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    playTrack(index);
                    handled = true;
                    break;
                case 15:
                    playTrack(index);
                    handled = true;
                    break;
                case 16:
                    if(audioService != null && playlist != null) {
                        // Pause and stop act only when the service plays this playlist and the row
                        // is its current track.
                        boolean isServicePlayingPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index));
                        if(isServicePlayingPlaylist) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    if(audioService != null && playlist != null) {
                        boolean isServicePlayingPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index));
                        if(isServicePlayingPlaylist) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;
                case 18:
                    if(audioService != null && playlist != null) {
                        boolean changed = false;
                        // Rewind seeks the service to 0 when the row is current. In both cases it
                        // resets the saved cache progress to 0, so a later playTrack passes
                        // SEEK_TO 0. The list redraws when anything changed.
                        boolean isServicePlayingPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index));
                        if (isServicePlayingPlaylist) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else {
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                changed = true;
                            }
                        }
                        if(changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    if(playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Delete goes to the bound cache service, or else as a DELETE
                                // Intent; the DELETED broadcast later shows a toast for tracks of
                                // this playlist.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent fileDelete = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                fileDelete.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", audioItem.uri);
                                startService(fileDelete);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        if(!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the list, restores dialog and refresh state from savedInstanceState, then gets a
     * playlist. If the manager is not loading, an expandable playlist is loaded from its saved
     * file and keeps a refresh action. Any other playlist is built from the track arrays and
     * shown. If the manager is loading, the expandable flag is computed only on a fresh start, and
     * the spinner shows while it expands. Last, volume keys are routed to music, ads load and the
     * display rotation is read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast26303_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeIndex == -1) {
            themeIndex = AppInfo.getActivityId(this);
        }

        boolean restoring = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Restoring means a track-info fetch or dialog was in progress, which makes
            // loadPlaylist below receive 0.
            restoring = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                showStatusText(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;
        if(!Podcast26303_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast26303_track_types,
                    R.array.Podcast26303_track_files);

            if(playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day; 0 is passed when track info was showing or being
                // fetched.
                loadPlaylist((!showingTrackInfo && !restoring) ? 86400000L : 0L);
            } else {
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.path = "Podcast26303/podcast_playlist_672575_245803_26303";
                builder = builder.addTracks(this,
                        R.array.Podcast26303_track_files,
                        R.array.Podcast26303_track_titles,
                        R.array.Podcast26303_track_descriptions,
                        R.array.Podcast26303_track_types);
                builder.loadMode = LoadMode.MANUAL;
                ShuffleMode shuffleMode = getShuffleMode();
                builder.shuffleMode = shuffleMode;
                builder.repeatMode = RepeatMode.OFF;
                builder.activityClassName = "com.mivorio.dev245803.app672575.Podcast26303_Episode";

                // The built playlist is shown at once; the service receives it when the audio
                // connection completes.
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast26303_track_types,
                        R.array.Podcast26303_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Podcast26303_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume button should affect the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adView);
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display disp =  windowManager.getDefaultDisplay();
        if(disp != null) {
            displayRotation = disp.getRotation();
        }
    }

    /**
     * Creates managed dialogs. Id 3 is an indeterminate progress dialog whose cancel aborts the
     * fetch. Id 2 is the track-info dialog, whose inflated view is kept in trackInfoView for
     * onPrepareDialog, and whose OK button or cancel clears showingTrackInfo. Other ids go to
     * super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling does nothing when no task is running. Otherwise it cancels
                        // the task, clears the pending item and removes the dialog, so the next
                        // showDialog(3) builds it again.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater layoutInflater =
                        LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Keeps the share action only when shareMenuShown is set, and the refresh item only when
     * needRefreshAction is set. It stores that item so showRefreshProgress can swap in the
     * spinner, and shows a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if(shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Cancels any running track-info fetch and drops the references to the pending item and the
     * audio service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles toolbar items. Share builds text from the active service, or else from the
     * playlist's current item, falling back to the app name. Refresh saves the list position and
     * re-expands. Shuffle and repeat entries apply only with a playlist, and repeat goes through
     * setRepeatMode without a toast. Go-to-current opens the episode screen when the service plays
     * this playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        // Example: now-playing text Ep 2 gives listening_to with Ep 2, then a
                        // space, then the current item's URI; a title equal to the no_track string
                        // leaves just the URI.
                        nowPlaying += audioItem.uri;
                    }
                } else {
                    if(playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(audioItem);
                    }
                }
                if(nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(share);
                handled = true;
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean servicePlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, so a toast is shown instead.
                    if(servicePlayingPlaylist && currentIndex != -1) {
                        Intent episodeIntent = new Intent(this, Podcast26303_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast26303_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Provides an opportunity to prepare a managed dialog before it is being shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id){
            case 2:
                // Nothing is filled unless showingTrackInfo is set and the dialog view exists.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(titleTextView != null) {
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if(artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if(albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if(yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if(shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll is posted, so it runs after the ScrollView has
                                // handled the new description text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if(descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                AudioItem audioItem = pendingTrackItem;
                if(audioItem != null) {
                    // Live streams are queried with Downloader unless their URI matches
                    // lastBad7Html; in that case empty stream info is shown right away.
                    if (audioItem.trackType.isLiveStream()) {
                        if(isHtmlChanged(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            Podcast26303TrackDownloadListener listener = new Podcast26303TrackDownloadListener(this, audioItem);
                            Downloader downloader = new Downloader(listener);
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        Podcast26303TrackInfoCallback listener = new Podcast26303TrackInfoCallback(this, audioItem);
                        // Bundled assets are read through an AssetFileDescriptor, with the
                        // playlist folder prefixed when set: folder shows and file a.mp3 open
                        // shows/a.mp3. If opening fails, the task is dropped and
                        // Podcast26303TrackInfoRunnable is posted. Other tracks go through
                        // StreamInfoTask with their URI.
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String assetFilename = audioItem.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    assetFilename = folder + "/" + assetFilename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast26303TrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item, Podcast26303TrackInfoErrorRunnable is posted.
                    if(handler != null) {
                        handler.post(new Podcast26303TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called by the system to notify an Activity that a menu is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
        if(gotoMenuItem != null) {
            if (playlist != null && audioService != null) {
                boolean servicePlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoMenuItem.setVisible(servicePlayingPlaylist && currentIndex != -1);
            } else {
                gotoMenuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the type codes passed by setRingtoneWithPermission; a grant
     * sets the pending item as ringtone, notification or alarm. The pending request is cleared
     * after every result, granted or not, and only after setAsRingtone has read pendingItemId.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch(requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingItemId = -1;
    }

    /**
     * On return to an expandable playlist, ads resume and the manager's last status decides.
     * EXPANDED starts another expansion, SAVED reloads the saved file with a one-day maximum age,
     * and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Podcast26303_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Flags that the framework is retaining an instance across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch and dialog state under the keys onCreate reads. The description scroll
     * offset is read from the live view only while dialog 2 is showing. Otherwise no
     * TrackInfoScrollY is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if(pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the default play mode, binds the audio service through startAudioService and binds
     * the cache service once. It then registers receivers for cache, playback, ringtone and
     * playlist-manager broadcasts, each filter adding CATEGORY_DEFAULT.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        startAudioService();

        // cacheBinding is raised before bindService, so a second onStart before the connection
        // arrives binds only once.
        if(!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioCacheReceiver == null) {
            final IntentFilter audioCacheFilters = new IntentFilter("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilters.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilters.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilters.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED");
            audioCacheFilters.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED");
            audioCacheFilters.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED");
            audioCacheFilters.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR");
            audioCacheFilters.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                this.registerReceiver(audioCacheReceiver, audioCacheFilters);
            }
        }

        if(audioServiceReceiver == null) {
            final IntentFilter audioFilters = new IntentFilter("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED");
            audioFilters.addAction("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilters.addAction("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED");
            audioFilters.addAction("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED");
            audioFilters.addAction("com.mivorio.dev245803.app672575.broadcast.ERROR");
            audioFilters.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, audioFilters);
            }
        }

        if(setRingtoneReceiver == null) {
            // We are interested in messages when the ringtone is set by SetRingtoneService.
            final IntentFilter setRingtoneFilters = new IntentFilter("com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilters.addAction("com.mivorio.dev245803.app672575.SetRingtoneService.ERROR");
            setRingtoneFilters.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, setRingtoneFilters); // Register receiver
            }
        }

        if(playlistManagerReceiver == null) {
            final IntentFilter playlistMgrFilters = new IntentFilter("com.mivorio.dev245803.app672575.Podcast26303.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistMgrFilters.addAction("com.mivorio.dev245803.app672575.Podcast26303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistMgrFilters.addAction("com.mivorio.dev245803.app672575.Podcast26303.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistMgrFilters.addAction("com.mivorio.dev245803.app672575.Podcast26303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistMgrFilters.addAction("com.mivorio.dev245803.app672575.Podcast26303.PlaylistManager.broadcast.ERROR");
            playlistMgrFilters.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, playlistMgrFilters);
            }
        }
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving. The
     * cache is removed from the adapter before the cache service is unbound, so rows stop reading
     * from it. Bindings are released when bound or still binding, receivers are unregistered,
     * cached views are dropped and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(playlistExpandable && !Podcast26303_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if(trackCacheTask != null) {
            trackCacheTask.cancel(true);
            trackCacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            this.unbindService(this.audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null) {
            adapter.setCache((CacheSnapshot)null);
        }

        if (cacheBound || cacheBinding) {
            this.unbindService(this.cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if(audioCacheReceiver != null) {
            this.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if(audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            this.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            this.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A colour of -1 is ignored and the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarRgbColor, int toolbarTextColor) {
        if(toolbarRgbColor != -1) {
            toolbarColor = toolbarRgbColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets audio_main as the content view; onCreate then looks up its recycler and ad layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService, as registered in
     * onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev245803.app672575.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the playlist
     * with the manager's current one, keep the saved repeat mode and the current shuffle mode,
     * hand the playlist to the service and redraw. A load is also saved again. PLAYLIST_NOT_LOADED
     * starts an expansion, and ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app672575.Podcast26303.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, so it compares the service's playlist
                // with the previous list; it is true when the service has none or the same one.
                boolean serviceLoadedPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getSavedRepeatMode();
                // Read before the swap, so the old playlist's shuffle choice carries over to the
                // loaded one.
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast26303_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (serviceLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    updateIndicators();
                    updateControls();
                    isAutoPlayEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app672575.Podcast26303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app672575.Podcast26303.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceLoadedPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast26303_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    if (serviceLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isAutoPlayEnabled();
                    supportInvalidateOptionsMenu();
                }
                // The spinner hides after an expansion broadcast even when the manager has no
                // playlist to offer.
                hideRefreshProgress();
            } else if ("com.mivorio.dev245803.app672575.Podcast26303.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev245803.app672575.Podcast26303.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                        intent.getStringExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // A status name that PlaylistStatus.valueOf does not know throws
                    // IllegalArgumentException.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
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

    /**
     * Applies playback broadcasts, but only while the service plays this playlist. State changes
     * redraw the list, position changes move the seek bar and time, and error messages go to the
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;
            if(isServicePlayingPlaylist()) {
                if ("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED".equals(action)) {
                    String newState =
                            intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATE");
                    int newPlayerType = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 0);
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPos =
                                intent.getIntExtra("com.mivorio.dev245803.app672575.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        showCurrentTime(TimeFormatter.formatMillis(seekPos));
                    } else {
                        updateControls();
                    }
                } else if ("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    updateNowPlayingText();
                } else if ("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev245803.app672575.broadcast.ERROR".equals(action)) {
                    String message =
                            intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
                    if(message != null) {
                        showStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * Applies cache broadcasts. Status changes redraw the list. A finished or already-cached
     * download with AUTOPLAY true plays that track. Deleting a track of this playlist shows a
     * toast. Loading this screen's cache file reruns TrackCacheTask, and errors with a message are
     * toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
            String action = intent.getAction();
            RecyclerView.Adapter adapter;
            if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOfUri(uri);
                    }
                    // Autoplay needs the URI to be in the playlist, and indexOfUri gives the row
                    // to play.
                    if (index != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setAutoPlay(isAutoPlayEnabled());
                        }

                        Intent playIntent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null,
                                Podcast26303.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
                        startService(playIntent);

                        // The play Intent is sent first; startAudioService then binds if the
                        // screen has no binding yet.
                        startAudioService();
                    }
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED".equals(action)) {
                String uri =
                        intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        playlist != null &&
                        playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast26303.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");
                // Only this screen's cache file name triggers reconciliation and a redraw.
                if (filename != null && filename.equals("Podcast26303_cache.dat")) {
                    trackCacheTask = new Podcast26303.TrackCacheTask();
                    if (trackCacheTask != null) {
                        trackCacheTask.execute();
                    }

                    adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
                if(message != null && message.length() > 0) {
                    Toast.makeText(Podcast26303.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Background pass that keeps cache entries consistent with the disk and the player. Fields are
     * copied into locals first, so a field replaced during the run does not change the objects
     * used midway. Loops stop early once the task is cancelled, and the result says whether
     * anything changed.
     */
    final class TrackCacheTask extends AsyncTask {
        public TrackCacheTask() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            final Playlist playlist = Podcast26303.this.playlist;
            final AudioCacheService audioCacheService = Podcast26303.this.audioCacheService;
            final AudioService audioService = Podcast26303.this.audioService;
            if(playlist != null && audioCacheService != null) {
                // True when external storage is available; when false, every complete entry the
                // loop reaches is marked incomplete.
                boolean localClearFinished = CachePreferences.isExternalStorageAvailable();
                boolean localAutoDownload = CachePreferences.isAutoDownloadEnabled();
                boolean playerActive;
                String uri;
                AudioItem currentItem;
                int count;
                if(audioService != null) {
                    playerActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty()
                    // and playerActive is false, so no row is treated as current.
                    currentItem = playerActive ? audioService.getCurrentItem() : AudioItem.empty();
                    boolean isCurrent;
                    count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            uri = item.uri;
                            isCurrent = item.isSameTrack(currentItem);
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A complete entry whose file is not on disk is marked incomplete.
                                if (cacheItem.complete) {
                                    boolean localCacheLoaded = localClearFinished &&
                                            Podcast26303.this.isCached(uri);
                                    if (!localCacheLoaded) {
                                        audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // With auto download on, queued remote tracks that are not live
                                // streams start downloading without autoplay.
                                if (localAutoDownload && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING) ||
                                        (cacheStatus == CacheItem.CacheStatus.STREAMING)) {
                                    // A PLAYING or STREAMING mark on any track that is not the
                                    // service's current one becomes STOPPED.
                                    if(!playerActive || !isCurrent) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (playerActive && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the completeness check runs.
                    count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (audioCacheService.contains(trackUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(trackUri);
                                if (cacheItem.complete) {
                                    boolean localCacheLoaded = localClearFinished &&  Podcast26303.this.isCached(trackUri);
                                    if (!localCacheLoaded) {
                                        audioCacheService.setComplete(trackUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // The list redraws only when the pass changed something and was not cancelled.
            boolean changed = (Boolean)obj;
            if(!isCancelled() && changed) {
                if(recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
