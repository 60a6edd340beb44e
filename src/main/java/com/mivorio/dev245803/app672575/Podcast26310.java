/*
 * Lists the podcast's episodes in a RecyclerView and drives playback, downloads and ringtone
 * setting by sending intents to AudioService, AudioCacheService, SetRingtoneService and
 * Podcast26310_PlaylistManager. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by the playlist manager, which hands the result back through its
 * static loaded-playlist slot and a broadcast. onStart binds the audio and cache services and
 * registers four receivers; onStop saves, cancels the cleanup task, unbinds and unregisters them,
 * so service calls are guarded by null checks. Ringtone actions pass through write-settings and
 * then storage permission, keeping the request in pendingPermissionType and pendingTrackIndex.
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

import java.io.File;
import java.io.IOException;

/**
 * Holds the list screen: it is its own click listener for the player buttons, and for row clicks
 * and row context menus coming from PlaylistAdapter.
 */
public class Podcast26310 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs: DIALOG_GETTING_TRACK_INFO shows a spinner while metadata is
     * fetched, then showTrackInfo removes it and opens DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Options-menu ids, aliased so the switch in onOptionsItemSelected and the lookups in
     * onCreateOptionsMenu and onPrepareOptionsMenu share one name per item.
     */
    private static final int SHARE_MENU_ITEM_ID = R.id.share;
    private static final int STOP_MENU_ITEM_ID = R.id.stop;
    private static final int REFRESH_MENU_ITEM_ID = R.id.refresh;
    private static final int GOTO_CURRENT_TRACK_MENU_ITEM_ID = R.id.goto_current_track;

    /**
     * Context-menu group ids name the action. onCreateItemContextMenu puts the playlist position
     * in each entry's item id, and onContextItemSelected switches on the group and reads the
     * position back from the item id.
     */
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_MENU_GROUP_ID = 2;
    private static final int ALARM_MENU_GROUP_ID = 3;
    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;
    private static final int PLAY_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_MENU_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP_ID = 13;
    private static final int STREAM_MENU_GROUP_ID = 14;
    private static final int PLAY_PLAYLIST_MENU_GROUP_ID = 15;
    private static final int PAUSE_PLAYLIST_MENU_GROUP_ID = 16;
    private static final int STOP_PLAYLIST_MENU_GROUP_ID = 17;
    private static final int REWIND_MENU_GROUP_ID = 18;
    private static final int DELETE_MENU_GROUP_ID = 19;

    /**
     * Starts false and is only read in onCreateItemContextMenu, where it decides whether the
     * download and download-and-play entries are offered.
     */
    private static boolean downloadActionsEnabled = false;
    /**
     * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * -1 until onCreate looks it up through AppInfo; the share text uses it to fetch the app name
     * when no track text is available.
     */
    int actvityId = -1;

    /**
     * Set from the binder in audioConnection. It stays non-null after a disconnect and is set to
     * null only in onDestroy, so a non-null value means a service was bound at some point, not
     * that it is still connected.
     */
    private AudioService audioService;
    /**
     * audioBindRequested becomes true when bindService is issued and audioBound when the
     * connection arrives; checking both keeps onStart from binding twice and lets onStop unbind a
     * request that has not connected yet.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Receivers are created and registered in onStart only when null, and unregistered and nulled
     * in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private CacheSnapshot cacheSnapshot;
    /**
     * Latest background pass that reconciles cache statuses with the playlist; onStop cancels it.
     */
    private CacheCleanupTask cacheCleanupTask;
    /**
     * Bound cache service; null until cacheConnection connects. Without it, downloads and deletes
     * fall back to intents, and cancel is skipped.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Current list; null while an expandable playlist is still being loaded. It is replaced by the
     * manager's playlist on LOADED or EXPANDED broadcasts, and by the service's own instance when
     * the service already holds the same list.
     */
    private Playlist playlist;
    /**
     * Track-info dialog state. These fields are written to the saved instance state, so the
     * dialog, its text, its scroll position and any fetch in progress survive recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null means a fetch is pending, and a restored
     * onCreate then passes 0 instead of 86400000 as the playlist's maximum age.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against a live stream's uri in isNewHtml; when they match, the info dialog skips
     * the download and shows empty stream info. volatile makes writes visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * Overwritten on each start from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by setRepeatMode, so repeated taps replace the message instead of queuing
     * new toasts.
     */
    private Toast toast = null;
    private int uiFlags = -536870913;
    private int savedUiFlags = -536870913;
    /**
     * Primary toolbar colour, updated by onToolbarSwatchReady when a colour is supplied.
     */
    private int toolbarSwatch;

    /**
     * These start false. The first four gate the ringtone, notification, alarm and share context
     * actions; showShareAction decides whether share is an action-bar button.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * Flipped on each blinkTimer tick to alternate the time label's visibility.
     */
    private boolean blinkVisible = false;
    /**
     * When true, the first track is played once both the playlist and the audio service are
     * available; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the playlist comes through the playlist manager; it decides loading in onCreate,
     * reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the current menu, or null when the menu lacks it or is not built yet;
     * showRefreshProgress needs it to show the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed, which onCreateOptionsMenu
     * honours later. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    private TextView trackTitleText;
    private TextView currentTimeText;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle, saved so the title label can be restored in onCreate.
     */
    private String statusText;
    /**
     * Created with the activity on the main thread, so runnables posted here from showTrackInfo
     * and onPrepareDialog run on the main thread, where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Permission type (1 ringtone, 2 notification, 3 alarm) and playlist position waiting for a
     * permission grant; -1 means none pending. Reset after each grant result, refusal or cancel.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Display rotation seen in onCreate; stays -1 when no display was returned.
     */
    private int lastRotation = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons and the shuffle and repeat indicators. Play, pause and stop are
     * sent as intents to the bound service's class, so these buttons do nothing before the audio
     * service has connected.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        // The playlist is given to the service before the play intent, so TRACK_INDEX refers to
        // this list; with no playlist the index sent is 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // If the service holds this playlist it moves to the previous track itself; otherwise
            // only the local selection moves and the rows are redrawn.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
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
            // Same split as for previous: the service advances when it holds this playlist,
            // otherwise the playlist advances with MANUAL and the rows are redrawn.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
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
            // The current mode comes from getShuffleMode, which falls back to the service's mode
            // and then SEQUENTIAL when there is no playlist. The new mode is written to the
            // playlist object only, and the toast shows either way.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }

                Toast.makeText(this, R.string.audio_shuffle_is_on, Toast.LENGTH_SHORT).show();
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }

                Toast.makeText(this, R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or mode
            // counts as OFF, so the first tap then selects ONE_TRACK. setRepeatMode applies, saves
            // and announces the new mode.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. canWriteSettings is checked again
     * instead of trusting resultCode; when access is now allowed, the stored request moves on to
     * the storage permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestType, int resultCode, Intent data) {
        switch (requestType) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestType, resultCode, data);
    }

    /**
     * Runs the action chosen in a row's context menu. The group id selects the action and the item
     * id carries the row position; unknown groups return the superclass result directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // onCreateItemContextMenu stores the playlist position as the item id, so -1 means the
        // item did not come from a row menu and is left to the superclass.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // Types 1, 2 and 3 stand for ringtone, notification and alarm. Write-settings
                // access is requested first when missing; onActivityResult then continues to
                // requestStoragePermission.
                case RINGTONE_MENU_GROUP_ID:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case NOTIFICATION_MENU_GROUP_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case ALARM_MENU_GROUP_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case SHARE_MENU_GROUP_ID:
                    // Shares the row's text through ACTION_SEND; the text comes from
                    // getNowPlayingText, with the app name as a fallback. A missing playlist or
                    // item only shows a toast.
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String trackTitle = getNowPlayingText(audioItem);

                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, actvityId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case TRACK_INFO_MENU_GROUP_ID:
                    // Only records the item and opens the progress dialog; onPrepareDialog for
                    // that dialog starts the matching fetch task.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case PLAY_MENU_GROUP_ID:
                    // Remote, non-live items are downloaded with autoplay on. Through the bound
                    // service the call is direct; otherwise a DOWNLOAD intent carries the uri and
                    // AUTOPLAY true, and the DOWNLOADED or ALREADY_IN_CACHE broadcast later starts
                    // playback at that uri's index.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case DOWNLOAD_MENU_GROUP_ID:
                    // Same as download-and-play but with autoplay off, so the file is only cached.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case CANCEL_DOWNLOAD_MENU_GROUP_ID:
                    // Needs the bound cache service; without it the cancel is ignored.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Streaming and playing from the playlist both go through playTrack, which adds
                // the stored resume position when the cache service is bound.
                case STREAM_MENU_GROUP_ID:
                    playTrack(position);
                    break;

                case PLAY_PLAYLIST_MENU_GROUP_ID:
                    playTrack(position);
                    break;

                case PAUSE_PLAYLIST_MENU_GROUP_ID:
                    // Pause and stop apply only when the service holds this playlist and the row
                    // is its current track; other rows are ignored.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case STOP_PLAYLIST_MENU_GROUP_ID:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case REWIND_MENU_GROUP_ID:
                    // For the current track the player seeks to 0 and the stored progress is
                    // reset; for any other row only the stored progress is reset, which needs the
                    // cache service. Rows are redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean movedPosition;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            movedPosition = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            movedPosition = true;
                        } else {
                            movedPosition = false;
                        }

                        if (movedPosition) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case DELETE_MENU_GROUP_ID:
                    // Deletes the cached copy, directly or through a DELETE intent; the DELETED
                    // broadcast then shows a toast if the uri is in this playlist.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Every listed group reports the item as handled, even when its action was skipped
            // because a flag or a service was missing.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the list, restores the track-info and menu state, then starts getting the playlist:
     * from the playlist manager when it is expandable, or built at once from resource arrays
     * otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast26310_activity_title);

        // Set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Kept when already set; otherwise looked up once.
        if (actvityId == -1) {
            actvityId = AppInfo.getActivityId(this);
        }

        boolean loadFromCache = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open info dialog both count as restoring, which makes the load
            // below pass 0 instead of the 24-hour limit.
            loadFromCache = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Auto-play is not carried over recreation.
        autoPlayPending = false;

        // Load the tracks...
        if (!Podcast26310_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26310_track_types,
                    R.array.Podcast26310_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !loadFromCache ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Podcast26310/podcast_playlist_672575_245803_26310";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this,
                        R.array.Podcast26310_track_files,
                        R.array.Podcast26310_track_titles,
                        R.array.Podcast26310_track_descriptions,
                        R.array.Podcast26310_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.MANUAL;
                // Neither playlist nor audio service is set yet in a new instance, so
                // getShuffleMode yields SEQUENTIAL here.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.activityClassName =
                        "com.mivorio.dev245803.app672575.Podcast26310_Episode";

                playlist = tracksBuilder.build();

                updateList();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the playlist.
            // Expandability is recomputed only for a fresh start, because a recreated activity
            // restored it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast26310_track_types, R.array.Podcast26310_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner now, or defers it until the menu exists.
            if (Podcast26310_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Allow the device volume buttons to adjust the playback volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad banner
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        // Save rotation state
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. Both ways of closing the info dialog clear showingTrackInfo,
     * so it is not reopened after recreation. Cancelling the progress dialog stops the fetch and
     * removes the dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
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
                        }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share becomes an always-visible action only when showShareAction is set, otherwise it is
     * removed. The refresh item is kept for expandable playlists, and a spinner requested before
     * the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(SHARE_MENU_ITEM_ID);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(SHARE_MENU_ITEM_ID);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(REFRESH_MENU_ITEM_ID);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(REFRESH_MENU_ITEM_ID);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels any metadata fetch and drops the item and service references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Returns true for handled items and otherwise defers to the superclass; the shuffle and
     * repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;

            case SHARE_MENU_ITEM_ID: {
                // While the service is active the text is the listening_to string around the
                // now-playing text, unless that is empty or the no-track string, followed by the
                // current item's uri after a space. Without an active service the playlist's
                // selected item is used, and the app name is the last fallback.
                String trackTitle = "";

                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }

                        trackTitle += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = getNowPlayingText(playlist.getCurrentItem());
                }

                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, actvityId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);

                handled = true;
                break;
            }

            case STOP_MENU_ITEM_ID:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case REFRESH_MENU_ITEM_ID:
                // Scroll position and playback state are saved before the manager rebuilds the
                // playlist.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
                // A null message makes setRepeatMode skip the toast.
                if (playlist != null) {
                    handled = true;

                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case GOTO_CURRENT_TRACK_MENU_ITEM_ID: {
                // Opens the current episode only when the service holds this playlist and a track
                // is selected; the same check hides the item in onPrepareOptionsMenu. The playlist
                // is handed over through the manager's static slot, and CLEAR_TOP clears screens
                // above an existing episode screen.
                boolean foundTrack = false;

                if (playlist != null && audioService != null) {
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();

                    if (playlistActive && index != -1) {
                        foundTrack = true;

                        Intent intent = new Intent(this, Podcast26310_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast26310_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                    }
                }

                if (!foundTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position and playback state each time the screen is left.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills the text and
     * hides every empty section; for the progress dialog it starts the fetch chosen by the item's
     * type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the no-title string instead of being hidden.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // The artist, album, year, shoutcast and description sections share one pattern:
                // heading, line and text all visible with the value when it is non-empty, all gone
                // otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out,
                        // restoring the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch stream info with a Downloader on the uri, unless the uri equals
            // lastBadHtml, in which case the info dialog opens at once with empty info. Assets are
            // read through an AssetFileDescriptor and other items through StreamInfoTask.
            AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;

                        Podcast26310TrackDownloadListener callbackHandler = new Podcast26310TrackDownloadListener(this, audioItem);
                        Downloader downloader = new Downloader(callbackHandler);
                        // infoTask holds the running task so cancelling the progress dialog or
                        // destroying the activity can stop it.
                        infoTask = downloader;
                        downloader.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = audioItem;

                    Podcast26310TrackInfoCallback callbackHandler = new Podcast26310TrackInfoCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callbackHandler);
                        infoTask = assetInfoTask;

                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist's folder when one is set: folder
                            // "audio" and uri "a.mp3" give "audio/a.mp3", while a null or empty
                            // folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // Podcast26310TrackInfoRunnable is posted for the item.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Podcast26310TrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callbackHandler);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no item recorded, an error runnable is posted instead of starting a fetch.
                handler.post(new Podcast26310TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Shows the go-to-current item only when the service holds this playlist and a track is
     * selected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(GOTO_CURRENT_TRACK_MENU_ITEM_ID);
        if (menuItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                menuItem.setVisible(playlistActive && index != -1);
            } else {
                menuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the permission types passed by requestStoragePermission, so 1, 2 and 3 map
     * to ringtone, notification and alarm for the stored position. Pending state is cleared
     * afterwards for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen re-runs expansion if the last status was
     * EXPANDED, or reloads the saved file with the 24-hour limit if it was SAVED; other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Podcast26310_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info fields and menu flags that onCreate reads back. The scroll offset is
     * written only while the dialog is showing; otherwise onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem audioItem = trackInfoItem;
        if (audioItem != null) {
            outState.putParcelable("GettingTrackInfo", audioItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewView != null) {
                trackInfoScrollY = scrollViewView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers. Receivers are created only when null,
     * so a start after onStop registers fresh ones and none is registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The play-mode preference is read again on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        bindAudioService();

        // Bind to the cache service
        if (!cacheBound && !cacheBindRequested) {
            // Same guard as bindAudioService: skipped when already bound or when a bind is in
            // flight.
            cacheBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            // BIND_AUTO_CREATE creates the service when it is not running; cacheConnection
            // receives the binder.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive cache service broadcasts
        if (cacheServiceReceiver == null) {
            // The cache service reports downloads, status changes, existing cache hits, deletions,
            // loads, cancels and errors; AudioCacheServiceReceiver sorts them by action.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                registerReceiver(cacheServiceReceiver, filter);
            }
        }

        // Register to receive audio service broadcasts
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

        // Register to receive set ringtone broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app672575.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register to receive playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Mirror of onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels cleanup, unbinds both services, unregisters the receivers and drops view
     * references. The adapter loses its cache before the cache service is unbound.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast26310_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        // Unbind the service
        if (audioBound || audioBindRequested) {
            // Unbinds even when only requested, because bindService registered the connection
            // already.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter stops reading the cache before the binding goes away.
            adapter.setCache((CacheSnapshot) null);
        }

        // Unbind the cache service
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        // Unregister cache service receiver
        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);

            cacheServiceReceiver = null;
        }

        // Unregister audio service receiver
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        // Unregister set ringtone service receiver
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        // Unregister playlist manager receiver
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        // Views are looked up again after the next start.
        trackTitleText = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void setContentView() {
       setContentView(R.layout.audio_main);
    }

    /**
     * Opens the episode screen for a tapped row. Negative positions are ignored; the playlist is
     * handed over through the manager's static slot, and the launch goes through AdLoader.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast26310_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast26310_PlaylistManager.setLoadedPlaylist(playlist);
            AdLoader.launch(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * Builds a row's menu, with the position as every entry's item id. Without a bound cache
     * service only share can be added. Remote items not yet cached get download and stream
     * entries; cached or local items get play, pause, stop, rewind and delete according to the
     * playlist's playback state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                // Remote, not local and not cached: the file can still be streamed, downloaded, or
                // both.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal()
                        && !cacheService.isCached(audioItem.uri)) {
                    // Not downloaded yet: it can be streamed, downloaded or downloaded and played
                    if (downloadActionsEnabled) {
                        if (canDownloadFile(audioItem.uri)) {
                            // Download-and-play is hidden while the file is being streamed, but a
                            // plain download stays offered.
                            if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(PLAY_MENU_GROUP_ID, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_MENU_GROUP_ID, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only during an active download.
                    if (isDownloading(audioItem.uri)) {
                        menu.add(CANCEL_DOWNLOAD_MENU_GROUP_ID, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    if (canStreamFile(audioItem.uri)) {
                        menu.add(STREAM_MENU_GROUP_ID, position, 0,
                                R.string.audio_context_menu_stream);
                    }

                    // The row is the service's current track only when the service holds this
                    // playlist and the position is the current one.
                    boolean isPlayable = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);

                    if (isPlayable && audioService.isPlaying()) {
                        menu.add(PAUSE_PLAYLIST_MENU_GROUP_ID, position, 0,
                                R.string.audio_context_menu_pause);
                    }

                    if (isPlayable && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_PLAYLIST_MENU_GROUP_ID, position, 0,
                                R.string.audio_context_menu_stop);

                        // Rewind needs a player position past the start.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_MENU_GROUP_ID, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        // For any other row, rewind resets stored progress and is offered only
                        // when some progress was saved.
                        menu.add(REWIND_MENU_GROUP_ID, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isPlayable = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
                    // Here the state comes from the playlist's own playbackState, which
                    // applyPlaylistToService copies from the service.
                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    // Play is hidden only for the current track while it is playing, so a paused
                    // track or any other row can be started.
                    if (!isPlayable || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(PLAY_PLAYLIST_MENU_GROUP_ID, position, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (isPlayable) {
                        // Pause is also offered while the current track is still preparing.
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(PAUSE_PLAYLIST_MENU_GROUP_ID, position, 0,
                                    R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_PLAYLIST_MENU_GROUP_ID, position, 0,
                                    R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_MENU_GROUP_ID, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        // Same rule as above: rows other than the current track get rewind only
                        // when progress was saved.
                        menu.add(REWIND_MENU_GROUP_ID, position, 0,
                                R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only when a cached copy exists.
                    if (audioItem != null && cacheService.isCached(audioItem.uri)) {
                        menu.add(DELETE_MENU_GROUP_ID, position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(SHARE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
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

    /**
     * Delegates to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no colour was supplied; the previous swatch is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarSwatch = primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Builds the share text: the title, then artist, album and formatted date in parentheses, then
     * the uri, all inside the listening_to string. For example title "Ep 1", artist "Ann", album
     * "Show", no date and uri "e1.mp3" give "Ep 1 (Ann, Show) e1.mp3". Without a title only the
     * uri is used, and a null item gives an empty track text.
     */
    private String getNowPlayingText(AudioItem item) {
        String trackTitle = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                trackTitle = item.title;

                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.date != null && item.date.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";

                    if (hasArtist) {
                        trackTitle += item.artist;

                        if (hasAlbum) {
                            trackTitle += ", " + item.album;
                        }

                        if (hasYear) {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date; all three branches format it the same way.
                            trackTitle += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(item.date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        trackTitle += item.album;

                        if (hasYear) {
                            trackTitle += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(item.date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        trackTitle += DateUtils.formatDateTime(this,
                                DateParser.parse(item.date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }

                    trackTitle += ")";
                }

                // The title is non-empty in this branch, so the uri is always appended after a
                // space.
                trackTitle = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * False for null and for the uri recorded in lastBadHtml; true for anything else.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Records the request, then asks for external-storage write access: through an explanatory
     * dialog when the platform suggests a rationale, otherwise directly, with the permission type
     * as the request code so onRequestPermissionsResult knows which sound to set. If access is
     * already granted, the sound is set at once and the pending request cleared.
     */
    private void requestStoragePermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                switch (button) {
                                    // Any button other than OK, and a cancel, drop the pending
                                    // request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast26310.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // Permission has already been granted
            switch (permissionType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Called with fetched stream info or StreamInfo.empty(). The fetch state is cleared at once;
     * the rest runs on the main thread, where the progress dialog is removed, the info fields are
     * filled and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // For real stream info, the stream's title goes under the item title after a
                    // blank line, and a status block lists online state, current and unique
                    // listeners, peak, maximum and bitrate, one per line.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        StringBuilder sb = new StringBuilder();
                        String newLine = System.getProperty("line.separator");

                        if (streamInfo.getTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + streamInfo.getTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Any non-zero status counts as online.
                        if (streamInfo.status != 0) {
                            sb.append(getString(R.string.metadata_status_online));
                        } else {
                            sb.append(getString(R.string.metadata_status_offline));
                        }
                        sb.append(newLine).append(
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners));
                        sb.append(newLine).append(
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners));
                        sb.append(newLine).append(
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners));
                        sb.append(newLine).append(
                                getString(R.string.metadata_bitrate, streamInfo.bitrate));

                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections;
                    // the description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Resets the fetch state without showing anything.
     */
    void clearTrackInfo() {
        infoTask = null;
        trackInfoItem = null;
    }

    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    void showTrackInfoDialog() {
    }

    /**
     * Stores the text for the saved state and shows it in the title label, looking the label up
     * again after onStop or playTrack dropped the reference.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleText != null) {
            trackTitleText.setText(trackTitle);
        }
    }

    /**
     * Looks the time label up lazily; does nothing if the layout has none.
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Converts a player position to a label through TimeFormatter.formatMillis.
     */
    private static String formatTime(int position) {
        return TimeFormatter.formatMillis(position);
    }

    private static boolean hasPlayerControls() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return false;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    /**
     * Because this returns true, every setAutoPlay(isCacheEnabled()) call in this class passes
     * true.
     */
    private static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Selects the position, then, if the adapter has an item there and the service is bound, gives
     * the service this playlist and sends a PLAY intent with the index. A stored progress of 0 or
     * more is added as SEEK_TO so playback resumes there. The same intent is used to bind when the
     * service is not yet bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) (adapter.getItem(position));
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", position);
            if (cacheService != null) {
                int seekToSecs = cacheService.getProgress(audioItem.uri);
                if (seekToSecs >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", seekToSecs);
                }
            }
            startService(intent);

            // Forces setTrackTitle to look the label up again.
            trackTitleText = null;

            if (!audioBound) {
                audioBindRequested = true;

                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist and saves its name under REPEAT_MODE, where
     * getSavedRepeatMode reads it when a new playlist arrives. A non-empty message is shown in the
     * reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeChangedMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev245803.app672575.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (modeChangedMsg != null && modeChangedMsg.length() > 0) {
            if (modeChangedMsg != null && modeChangedMsg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(modeChangedMsg);
                    toast.show();
                }
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its button argument.
     */
    private void showPermissionDialog(String permissionMsg,
                                      DialogInterface.OnClickListener onAction,
                                      DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(permissionMsg)
                .setPositiveButton(android.R.string.ok, onAction)
                .setNegativeButton(android.R.string.cancel, onAction)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Stores the request and, once the user agrees, opens the system screen for changing system
     * settings for this package; the result returns to onActivityResult with code 50. Declining or
     * cancelling drops the request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int position) {
        pendingPermissionType = requestType;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app672575"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks each precondition in turn and toasts the first one that fails: external storage
     * mounted, a playlist, a valid item, not a live stream, and for ringtones a phone type other
     * than PHONE_TYPE_NONE. Then SetRingtoneService gets the item, the playlist folder and the
     * sound type.
     */
    private void setTrackAsSound(int index, int soundType) {
        String state = Environment.getExternalStorageState();
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);

        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Stays true when no TelephonyManager is available; otherwise false only
                        // when the device reports PHONE_TYPE_NONE.
                        boolean onWifi = true;
                        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                        if (manager != null) {
                            int phoneType = manager.getPhoneType();
                            onWifi = phoneType != TelephonyManager.PHONE_TYPE_NONE;
                        }

                        if (!onWifi && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev245803.app672575.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev245803.app672575.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Label for the three RingtoneManager types; any other value throws IllegalArgumentException,
     * and callers here pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        String name;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age it may have. The
     * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxPlaylistAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager.action.LOAD", null, this,
                Podcast26310_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME",
                "Podcast26310_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAgeMillis);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A playlist built with
     * this screen's path, modes and episode class but no tracks goes into the manager's static
     * slot first, the array ids and file name travel as extras, and SAVE_AFTER_EXPANDING asks the
     * manager to save the result. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast26310_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder =
                new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Podcast26310/podcast_playlist_672575_245803_26310";
        playlistBuilder.loadMode = Playlist.LoadMode.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.activityClassName =
                "com.mivorio.dev245803.app672575.Podcast26310_Episode";

        Podcast26310_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast26310_track_files);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast26310_track_titles);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast26310_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast26310_track_types);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME",
                "Podcast26310_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Shows the current playlist: creates the adapter on first use, otherwise swaps in the
     * playlist and, when bound, the cache. Then scrolls to the index saved by savePlaylistState
     * and handles a pending auto-play.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, cacheService, R.layout.podcast_list_row_podcast26310));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (cacheService != null) {
                        adapter.setCache(cacheService);
                    }
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Auto-play starts track 0 only if the service is stopped, or paused on another
            // playlist; the flag is cleared either way once playlist and service exist, so it
            // fires at most once.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the mode saved by setRepeatMode; a missing or unknown name gives OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev245803.app672575.SoundBoardActivity", Context.MODE_PRIVATE);
        String name = settings != null ? settings.getString("REPEAT_MODE", null) : null;
        if (name != null) {
            try {
                return Playlist.RepeatMode.valueOf(name);
            } catch (IllegalArgumentException e) {
                // an unknown name leaves repeat off
            }
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Precedence: the playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's playback state and selected index, into this activity's private preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            int listIndex = firstCompletelyVisibleItemPosition;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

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
     * Puts the indeterminate spinner on the refresh item; if the menu is not built yet, records
     * the request so onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hands the playlist to the manager through its static slot and asks it to save it to the
     * playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager.action.SAVE", null, this,
                Podcast26310_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME",
                "Podcast26310_playlist.json");
        Podcast26310_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * True when the service is bound and holds the same playlist as this screen; the prev and next
     * buttons and the audio broadcasts depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the cache
     * path.
     */
    private boolean isCachedFileExisting(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Write-settings access is a runtime grant only from API 23; earlier versions report true.
     */
    private boolean canWriteSettings() {
        boolean retCode = true;

        if (Build.VERSION.SDK_INT >= 23) {
            retCode = Settings.System.canWrite(this);
        }

        return retCode;
    }

    private boolean isDownloading(String uri) {
        return cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Download is possible unless the item is queued, downloading, downloaded or playing; a null
     * cache service gives false.
     */
    private boolean canDownloadFile(String uri) {
        CacheItem.CacheStatus status;

        return cacheService != null && (status = cacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Differs from canDownloadFile by blocking STREAMING instead of QUEUED, so a queued item can
     * still be streamed and a streaming one downloaded.
     */
    private boolean canStreamFile(String uri) {
        CacheItem.CacheStatus status;

        return cacheService != null && (status = cacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING
                && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Binds once, sending the same player type value the rest of this screen uses.
     */
    private void bindAudioService() {
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;

            Intent audioIntent = new Intent("com.mivorio.dev245803.app672575.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Starts a new cleanup pass; called on each service connection and each cache load.
     */
    private void startCacheService() {
        cacheCleanupTask = new CacheCleanupTask();

        if (cacheCleanupTask != null) {
            cacheCleanupTask.execute();
        }
    }

    /**
     * Re-targets the audio service to the given playlist, keeping the track that is currently playing.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        // When the service holds a different object for the same list, the new playlist's index is
        // pointed at the service's current item: the old index is kept if it still matches that
        // item, otherwise the item is searched by identity and then by uri. A service holding an
        // unrelated list is left untouched. The playback state is copied whenever the service had
        // a playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(currentPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        // Takes the service from the binder's reference and marks the binding live.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            audioBound = true;

            hasPlayerControls();

            // If the service already holds a non-empty copy of this list, that instance is adopted
            // so this screen and the service share state; an empty or missing service playlist is
            // replaced by this one. A different list keeps playing untouched.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;

                        audioService.playerType = 2;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();

                        PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(isCacheEnabled());
                }

                isCacheEnabled();
                startCacheService();

                // A deferred auto-play fires now that both service and playlist exist.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the menu so the go-to-current item reflects the service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its reference.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Loads this screen's cache file into the service, whose LOADED broadcast later reruns
        // cleanup, then gives the adapter the cache and starts a cleanup pass.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            cacheService.loadCache("Podcast26310_cache.dat");

            isCacheEnabled();

            // If the service plays this list, auto-play is turned on.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }

            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCache(cacheService);
            }

            startCacheService();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter is switched to a null snapshot so rows stop reading the lost service.
            cacheBound = false;
            cacheSnapshot = null;

            isCacheEnabled();

            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCache((CacheSnapshot) null);
            }
        }
    };

    // Toggles the current time label between visible and invisible
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time label has been looked up.
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and time label once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A -1 position goes to the seek bar as is and is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Reschedules itself after 1000 ms only while playing, so pausing or stopping
                    // ends the loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast26310.this.progressUpdater, 1000L);
                    }
                } else {
                    hasPlayerControls();
                }
            }
        }
    };

    /**
     * Reacts to audio service broadcasts only while the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistActive()) {
                // State changes redraw all rows so their play indicators match.
                if ("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED".equals(action)) {
                    // Moves the seek bar and time label to the broadcast position, default 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.mivorio.dev245803.app672575.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setCurrentTime(formatTime(position));
                    } else {
                        hasPlayerControls();
                    }
                } else if ("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    showsNowPlayingText();
                } else if (!"com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev245803.app672575.broadcast.ERROR".equals(action)) {
                    // Of the remaining actions only ERROR has an effect: its message replaces the
                    // title text.
                    String error = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");

                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }

    }

    /**
     * Keeps rows and playback in step with the cache service's broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();

            String action = intent.getAction();

            // Any status change redraws all rows.
            if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already cached download starts playback only if its uri is in this
                // playlist and the request set AUTOPLAY: a uri at index 2 leads to PLAY with
                // TRACK_INDEX 2. The audio service is bound afterwards if needed.
                String fromURI = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOfUri(fromURI);
                    }

                    if (index != -1 && intent.getBooleanExtra(
                            "com.mivorio.dev245803.app672575.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setAutoPlay(isCacheEnabled());
                        }

                        Intent playIntent = new Intent(
                                "com.mivorio.dev245803.app672575.audio.action.PLAY", null, Podcast26310.this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
                        startService(playIntent);

                        bindAudioService();
                    }
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0 && playlist != null
                        && playlist.indexOfUri(fromURI) != -1) {
                    // A file that is an entry from our playlist has just been deleted
                    Toast.makeText(Podcast26310.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");

                // Only this screen's cache file matters; once loaded, the statuses are reconciled
                // and the rows redrawn.
                if (filename != null && filename.equals("Podcast26310_cache.dat")) {
                    startCacheService();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors are toasted when they carry a message; CANCELLED is ignored.
                String errorMsg = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");

                if (errorMsg != null && errorMsg.length() > 0) {
                    Toast.makeText(Podcast26310.this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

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
     * Takes playlists from the playlist manager. LOADED and EXPANDED both adopt the manager's
     * playlist with the saved repeat mode and the current shuffle mode, push it to the service and
     * redraw; LOADED also saves it. NOT_LOADED triggers expansion, and an ERROR with status
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // playing is true when the service has no playlist or the same list, and the new
                // playlist is then set on the service.
                boolean playing = false;
                if (audioService != null) {
                    playing = audioService.getPlaylist() == null || (audioService.getPlaylist())
                            .isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Read before the playlist is replaced, so shuffle carries over from the old
                // playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast26310_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    updateList();
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isAutoPlayEnabled();
                    hasPlayerControls();
                    isCacheEnabled();

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playing = false;
                if (audioService != null) {
                    playing = audioService.getPlaylist() == null || (audioService.getPlaylist())
                            .isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast26310_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    // No save here: expandPlaylist asked the manager to save after expanding.
                    updateList();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isCacheEnabled();

                    supportInvalidateOptionsMenu();
                }

                hideRefreshProgress();
            } else if (!"com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev245803.app672575.Podcast26310.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String playlistStatus = intent.getStringExtra(
                        "com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS");

                if (playlistStatus != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

                    switch (status) {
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
     * Background pass that reconciles each playlist item's cache entry with storage and with the
     * audio service, returning whether any status changed so onPostExecute can redraw the rows.
     */
    final class CacheCleanupTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected final Object doInBackground(Object... params) {
            boolean changedStatus;
            // Fields are read once into locals so the whole pass works on one playlist and one
            // service.
            final Playlist playlist = Podcast26310.this.playlist;
            final AudioCacheService cacheService = Podcast26310.this.cacheService;
            final AudioService audioService = Podcast26310.this.audioService;

            if (playlist != null && cacheService != null) {
                // A complete flag survives only when external storage is available and the file
                // exists. cancelQueuedDownloads, taken from the auto-download setting, makes
                // remote QUEUED entries be requested for download again.
                boolean cleanupStaleFiles = CachePreferences.isExternalStorageAvailable();
                boolean cancelQueuedDownloads = CachePreferences.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean itemPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // With another playlist in the service, AudioItem.empty() is the comparison
                    // item and itemPlaying is false, so no row counts as current.
                    AudioItem currentItem = itemPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    changedStatus = false;

                    // Stops early once cancelled.
                    for (int trackIndex = 0; trackIndex < playlistSize && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            boolean fileCurrent = audioItem.isSameTrack(currentItem);

                            if (cacheService.contains(filename)) {
                                CacheItem item = cacheService.getItem(filename);

                                // For example, a complete entry whose file was deleted, or whose
                                // storage is unavailable, is marked incomplete.
                                if (item.complete && !(cleanupStaleFiles && isCachedFileExisting(filename))) {
                                    cacheService.setComplete(filename, false);
                                    changedStatus = true;
                                }

                                // A QUEUED entry is re-requested when the flag allows; a leftover
                                // PLAYING or STREAMING status on any row other than the service's
                                // current track becomes STOPPED.
                                CacheItem.CacheStatus cacheStatus = item.status;

                                if (cancelQueuedDownloads && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
                                        || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!itemPlaying || !fileCurrent)) {
                                    cacheService.setStatus(filename, CacheItem.CacheStatus.STOPPED);
                                    changedStatus = true;
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged when stopped.
                            if (itemPlaying && fileCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(filename, CacheItem.CacheStatus.STREAMING);
                                        changedStatus = true;
                                    } else {
                                        cacheService.setStatus(filename, CacheItem.CacheStatus.PLAYING);
                                        changedStatus = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(filename, CacheItem.CacheStatus.PAUSED);
                                    changedStatus = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the complete flags are checked.
                    int playlistSize = playlist.size();
                    changedStatus = false;

                    for (int trackIndex = 0; trackIndex < playlistSize && !isCancelled(); trackIndex++) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String filename = item.uri;

                            if (cacheService.contains(filename) && cacheService.getItem(filename).complete
                                    && !(cleanupStaleFiles && isCachedFileExisting(filename))) {
                                cacheService.setComplete(filename, false);
                                changedStatus = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = cacheService;
                }
                changedStatus = false;
            }

            return new Boolean(changedStatus);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when something changed and the task was not cancelled.
            boolean updatedStatus = ((Boolean) result).booleanValue();

            if (!isCancelled() && updatedStatus && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
