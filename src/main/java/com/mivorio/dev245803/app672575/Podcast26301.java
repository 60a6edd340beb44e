/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, caching, sharing and
 * ringtone actions for its rows through two bound services, an audio player service and an audio
 * cache service. onCreate builds the Playlist straight from resource arrays, or asks
 * Podcast26301_PlaylistManager to load or expand it and waits for that service's broadcast.
 * onStart binds both services and registers four receivers, and onStop undoes all of it, so every
 * service and receiver reference is null-checked wherever it is used. The playlist, audioService
 * and audioCacheService fields are shared by the service connections, the receivers, the menus and
 * CacheSyncTask, which copies the cache and playback state into the list rows in the background.
 * Ringtone-type actions pass through a chain of write-settings and storage-permission prompts,
 * with pendingAction and pendingItemIndex carrying the request from one asynchronous callback to
 * the next.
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
import java.util.Date;

public class Podcast26301 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares it; while it is false, onCreateItemContextMenu leaves out
     * the "download and play" and "download" entries for remote tracks.
     */
    private static boolean downloadEnabled = false;

    /**
     * Shared helper whose isReachable check, with the "material" argument, decides the answer of
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

    /**
     * The value -1 means not resolved yet; onCreate fills it from AppInfo.getActivityId, and the
     * share paths pass it to AppInfo.getAppName for the fallback share text.
     */
    int themeIndex = -1;

    /**
     * Set when audioConnection receives the binder and cleared in onDestroy; it stays null until
     * the asynchronous bind completes, so every caller checks it before use.
     */
    private AudioService audioService;
    /**
     * Starts as STREAM and is replaced in onStart by the play mode stored in PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created lazily by setRepeatMode and kept, so later repeat-mode changes reuse one Toast and
     * only change its text before showing it again.
     */
    private Toast toast = null;
    private int savedSeekPosition = -536870913;
    private int savedTrackIndex = -536870913;
    /**
     * audioBound becomes true when the connection arrives, while audioBinding is set when
     * bindService is requested; onStop unbinds if either is set, so a bind still in progress is
     * released too.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Both receivers stay null while unregistered; onStart registers one only when its field is
     * null and onStop unregisters and nulls it, which keeps registrations paired.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * These flags gate actions: the first three allow the ringtone, notification and alarm context
     * actions, shareAllowed allows the row Share entry and its handler, and shareVisible pins the
     * toolbar Share item or removes it.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareVisible = false;
    /**
     * Flipped by blinkTimer on each tick to alternate the current-time text between visible and
     * invisible.
     */
    private boolean showTimeText = false;

    /**
     * The list and its LinearLayoutManager are created in onCreate; the layout manager also
     * supplies the first visible row that saveListState stores.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection and used for per-track cache status, progress and downloads; the
     * cacheBound and cacheBinding flags follow the same rules as the audio pair above.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * The playlist shown in the list and handed to the audio service; it is replaced when the
     * playlist manager reports a loaded or expanded playlist, or when the audio service already
     * holds the same playlist.
     */
    private Playlist playlist;

    /**
     * The most recently started sync task; a new one starts on each service connection and on the
     * cache LOADED broadcast, and onStop cancels whichever is current.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set to null when the cache service disconnects and then given to the adapter, so the rows no
     * longer read cache state from the released service.
     */
    private CacheSnapshot cacheSnapshot;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The last status or error text put in the title view; it goes into the saved instance state
     * and onCreate writes it back to the view.
     */
    private String statusText;
    /**
     * Holds the toolbar colour from onToolbarSwatchReady; a reported -1 leaves the previous value
     * in place.
     */
    private int toolbarColor;

    /**
     * A no-argument Handler binds to the Looper of the thread that creates the activity, which is
     * the main thread, so Runnables posted from task callbacks run where views and dialogs may be
     * touched.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read at the end of onCreate; -1 means it could not be read.
     */
    private int rotation = -1;

    /**
     * Reconciles the activity's playlist with the service's once the bind completes: an empty
     * service gets this playlist, a service holding the same playlist hands its copy (with its
     * current index and state) back to the activity and the adapter, and a service playing some
     * other playlist is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder returned by the service is expected to be a ServiceBinder;
            // serviceRef.get() may give null, so the check below guards the rest of the method.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // A null or empty service playlist counts as "nothing playing", so the activity's
                // playlist can take its place without interrupting anything.
                if (pl == null || pl.size() == 0) {
                    //If AudioService has no current playlist, give it the same one the activity has
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else if (playlist.isSamePlaylist(pl)) {
                    //If AudioService has the same playlist, update the current playlist with it
                    playlist = pl;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }

                // Cache statuses depend on what the service is playing, so they are reconciled
                // again now that the service is known; the task does nothing useful until
                // audioCacheService is also bound.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // A play request made before the service was bound is carried out here, starting
                // at track 0, and the flag is cleared so it runs once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can re-evaluate whether "go to
            // current track" is visible now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here; the service reference itself is dropped in
            // onDestroy.
            audioBound = false;
        }
    };

    /**
     * On connect, asks the cache service to load the "Podcast26301_cache.dat" file; when that load
     * finishes, the LOADED broadcast for that filename makes AudioCacheServiceReceiver run another
     * sync and redraw the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.requestCache("Podcast26301_cache.dat");
            if(audioService != null && playlist != null) {
                if(playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setAutoPlay(true); //Automatically set play requested when we get the same playlist
                }
            }
            // The adapter reads per-row cache status and progress from this service, so it must
            // get the reference before the list is redrawn.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setCache(audioCacheService);
            }
            // Syncs immediately with whatever the cache already holds; the LOADED broadcast for
            // the cache file triggers a second pass once the file has been read.
            cacheSyncTask = new CacheSyncTask();
            if(cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing cacheSnapshot and giving it to the adapter makes the rows stop reading from
            // a service that is gone.
            cacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setCache(cacheSnapshot);
            }
        }
    };

    // Toggles the visibility of the current time text on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // showTimeText starts false, so the first tick hides the time text, the second shows
            // it, and the text keeps alternating for as long as the timer ticks.
            if (currentTimeView != null) {
                if (showTimeText) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                showTimeText = !showTimeText;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time text, then reposts itself 1000 ms
     * later only while the service reports playing, so polling stops once playback is paused or
     * stopped.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position to report; the time then
                    // reads "0:00" rather than a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for one track as title, an optional parenthesised list of artist,
     * album and formatted date, then the uri, and passes that through the listening_to string.
     * With title "Ep 1", artist "Ann" and album "Show", itemText becomes "Ep 1 (Ann, Show) "
     * followed by the uri. With no title, itemText is just the uri; for a null item it stays empty
     * but is still passed to the template.
     */
    private String describeTrack(AudioItem audio) {
        String itemText = "";
        if (audio != null) {
            String title = audio.title;
            if (title != null && title.length() > 0) {
                String artist = audio.artist;
                String album = audio.album;
                String yearString = audio.date;
                boolean useArtist = (artist != null && artist.length() > 0);
                boolean useAlbum = (album != null && album.length() > 0);
                boolean useYear = (yearString != null && yearString.length() > 0);
                // The parentheses are added only when at least one of artist, album or date is
                // present, and the separators depend on which ones come first.
                if (useArtist || useAlbum || useYear) {
                    title += " (";
                    if (useArtist) {
                        title += artist;
                        if (useAlbum) {
                            title += ", " + album;
                        }
                        if (useYear) {
                            // The stored date string is parsed and reformatted for the device
                            // locale as an abbreviated date before it is appended.
                            Date year = DateParser.parse(yearString);
                            yearString = DateUtils.formatDateTime(this, year.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            title += ", " + yearString;
                        }
                    } else if (useAlbum) {
                        title += album;
                        if (useYear) {
                            Date year = DateParser.parse(yearString);
                            yearString = DateUtils.formatDateTime(this, year.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            title += ", " + yearString;
                        }
                    } else if (useYear) {
                        Date year = DateParser.parse(yearString);
                        yearString = DateUtils.formatDateTime(this, year.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        title += yearString;
                    }
                    title += ")";
                }

                // A space separates the description from the uri appended next.
                if (title.length() > 0) {
                    title += " ";
                }
                itemText = title + audio.uri;
            } else {
                String url = audio.uri;
                if (url != null && url.length() > 0) {
                    itemText = audio.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * On API 23 and later, changing system sound settings needs the user's write-settings grant,
     * which Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        boolean allowed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        } else {
            // Write settings permission only needed SDK23+
            allowed = true;
        }
        return allowed;
    }

    /**
     * Carry the requested action (one of the REQUEST_CODE_*_WRITE_PERMISSION values) and the
     * playlist row across dialogs, the settings screen and permission callbacks; -1 means nothing
     * is pending, and each path that ends the request resets both.
     */
    private int pendingAction = -1;
    private int pendingItemIndex = -1;

    /**
     * Records the pending action, then asks the user to confirm; OK opens the system
     * write-settings screen for this app, whose return lands in onActivityResult, which continues
     * to the storage-permission step. Cancel, back or an outside touch clears the pending request.
     */
    private void requestWriteSettingsPermission(final int action, int index) {
        pendingAction = action;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // showConfirmDialog attaches this one listener to both buttons, so the button
                // value tells them apart.
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingAction = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev245803.app672575"));
                        startActivityForResult(intent, REQUEST_CODE_SETTINGS_WRITE_PERMISSION);
                        break;
                    default:
                        pendingAction = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingAction = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * 50 identifies the write-settings screen result; 1 to 3 serve both as pendingAction values
     * and as permission request codes, so onRequestPermissionsResult can map them back to a
     * RingtoneManager type.
     */
    private final static int REQUEST_CODE_SETTINGS_WRITE_PERMISSION = 50;
    private final static int REQUEST_CODE_RINGTONE_WRITE_PERMISSION = 1;
    private final static int REQUEST_CODE_NOTIFICATION_WRITE_PERMISSION = 2;
    private final static int REQUEST_CODE_ALARM_WRITE_PERMISSION = 3;

    /**
     * Second step of the ringtone chain. With storage permission already granted, the ringtone is
     * set at once and the pending values are cleared; otherwise the permission is requested, after
     * an explanatory dialog when Android says a rationale should be shown, and the answer arrives
     * in onRequestPermissionsResult.
     */
    private void checkStoragePermission(final int action, int index) {
        pendingAction = action;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingAction = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingAction was set to this call's action above, so it serves
                                // as the request code that onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Podcast26301.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
                                break;
                            default:
                                pendingAction = -1;
                                pendingItemIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingAction = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            // Maps the request code to the matching RingtoneManager type; any other action does
            // nothing, and the pending values are still cleared below.
            switch (action) {
                case REQUEST_CODE_RINGTONE_WRITE_PERMISSION:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_WRITE_PERMISSION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_WRITE_PERMISSION:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingAction = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Only the write-settings screen's return is handled here, and the decision uses
     * canWriteSettings() rather than resultCode; every request code still goes on to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SETTINGS_WRITE_PERMISSION) {
            if (canWriteSettings()) {
                // Both values must be set, because -1 is the "nothing pending" marker and row 0 is
                // a valid index.
                if (pendingAction != -1 && pendingItemIndex != -1) {
                    checkStoragePermission(pendingAction, pendingItemIndex);
                }
            } else {
                pendingAction = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Final step of the ringtone chain: a granted permission sets the ringtone for the stored row,
     * a denial does nothing, and unknown codes go to the superclass; the pending values are
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE_WRITE_PERMISSION:
                // An interrupted permission request delivers an empty grantResults array, so the
                // length check comes before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION_WRITE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM_WRITE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingAction = -1;
        pendingItemIndex = -1;
    }

    /**
     * One listener serves both buttons and reads the button value to tell them apart; the cancel
     * listener covers back presses and outside touches, which fire neither button.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * progressPending means a progress spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu applies it once the item is created.
     */
    private boolean progressPending;
    /**
     * The refresh action item, or null when the menu was not built yet or the refresh action was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh action stays in the menu; it is set when the playlist is expandable and
     * survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Requests playback of track 0 once both playlist and audio service exist; updateAdapter and
     * audioConnection carry it out and clear it.
     */
    private boolean refreshPending;

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and store
     * it in the JSON file. The playlist built here carries the path, load mode, current shuffle
     * mode, repeat off and episode activity name, and is handed over through the static
     * setCurrentPlaylist before the service starts. The spinner stays up until the
     * PLAYLIST_EXPANDED or ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app672575.Podcast26301.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast26301_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast26301/podcast_playlist_672575_245803_26301";
        builder.loadMode = Playlist.LoadMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev245803.app672575.Podcast26301_Episode";
        Podcast26301_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26301_track_files);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26301_track_titles);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26301_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26301_track_types);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", "Podcast26301_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }

    /**
     * Expansion can start in onCreate, before the menu exists, so with no menu item the request is
     * remembered in progressPending and onCreateOptionsMenu shows the spinner later.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Removes the spinner and also clears any deferred request, so a later menu build does not
     * show it again.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Picks the shuffle mode from the activity's playlist first, then from the audio service, and
     * falls back to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the repeat mode that setRepeatMode stores by enum name; a missing or unrecognised name
     * yields OFF, so "ALL_TRACKS" gives ALL_TRACKS while any other unknown text gives OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app672575.SoundBoardActivity", MODE_PRIVATE);
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        if (name != null) {
            try {
                return Playlist.RepeatMode.valueOf(name);
            } catch (IllegalArgumentException e) {
                // an unknown name: repeat is off
            }
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * True when the service is bound and holds the same playlist per isSamePlaylist; playback
     * state is not checked, so a paused or stopped service on this playlist still counts.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist and cache. It then
     * scrolls to the row saved by saveListState and handles a pending play request.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast26301));
            } else {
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
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts from track 0 when the service is stopped, or paused on some
                // other playlist; a pause on this same playlist is kept so the user can resume it.
                // The pending flag is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The playlist is handed to the manager through the static setter before the SAVE intent
     * starts, so the manager has it when it writes the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app672575.Podcast26301.PlaylistManager.action.SAVE", null, this, Podcast26301_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", "Podcast26301_playlist.json");
        Podcast26301_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Copies the service's current track and playback state into a newly loaded playlist, then
     * makes the service use it. Nothing changes when the service holds a different playlist. When
     * its playlist object equals the activity's current one, the index mapping is skipped and only
     * the state is copied. A null service playlist leads straight to setPlaylist.
     */
    private void playlistAudioSync(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                if (!audioPlaylist.equals(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(pl)) {
                        return;
                    }
                    // The service playlist's own index is used when it still points at the track
                    // the service is playing. Otherwise the track is searched in the new playlist,
                    // first as an item and then by uri; for example, if it now sits at row 5, the
                    // index becomes 5.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = pl.indexOf(currentItem);
                            if (index == -1) {
                                index = pl.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A track that cannot be found leaves -1 or an out-of-range value, and the new
                    // playlist keeps its own current index.
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                pl.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(pl);
            audioService.playerType = 2;
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playback
     * state name and current track. commit() writes synchronously, so the values are stored before
     * the activity goes on pausing or expanding.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Asks the playlist manager to read the JSON file if it is younger than maxAge milliseconds;
     * it answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which the receiver turns into an
     * expansion. A maxAge of 0 is used after recreation or with a dialog open.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev245803.app672575.Podcast26301.PlaylistManager.action.LOAD", null, this, Podcast26301_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.FILENAME", "Podcast26301_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Sets up the list, restores dialog and track-info state from a recreation, then chooses where
     * the playlist comes from: the playlist manager for expandable playlists, or the resource
     * arrays directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast26301_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the recreated activity had a track-info request or dialog open, which
        // changes the maxAge used for loading.
        boolean expandHint = false;

        if (themeIndex == -1) {
            themeIndex = AppInfo.getActivityId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(STATE_KEY_LAST_HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_KEY_PENDING_TRACK);
            expandHint = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(STATE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        refreshPending = false;
        // While the manager is still loading or expanding from earlier, no new request is sent;
        // the activity waits for that work's broadcast and only shows the spinner if it is
        // expanding.
        if (!Podcast26301_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26301_track_types,
                    R.array.Podcast26301_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0;

                if (!showingTrackInfo && !expandHint) {
                    // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
                    maxAge = 24 * 60 * 60 * 1000; //24 hr
                } else {
                    //If we just detected an orientation change, or if a dialog box is showing,
                    //just load the playlist with no wait.
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // so the list can be filled at once without a manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Podcast26301/podcast_playlist_672575_245803_26301";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast26301_track_files,
                        R.array.Podcast26301_track_titles,
                        R.array.Podcast26301_track_descriptions,
                        R.array.Podcast26301_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.mivorio.dev245803.app672575.Podcast26301_Episode";
                playlist = resourceBuilder.build();

                updateAdapter();
            }
        } else {
            // After recreation these flags come from the saved state; on a first creation they are
            // computed from the resource arrays.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26301_track_types,
                        R.array.Podcast26301_track_files);
            }

            if (Podcast26301_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Reads the preferred play mode, starts binding to both services and registers the four
     * receivers. Bindings complete asynchronously through the connections, so the receivers can
     * fire before either service reference is set.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();

        // The guard flags keep onStart from binding twice while a bind is still pending or already
        // done.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        if (cacheServiceReceiver == null) {
            // These are the cache-service actions that AudioCacheServiceReceiver tells apart by
            // action string.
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

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app672575.Podcast26301.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app672575.Podcast26301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app672575.Podcast26301.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app672575.Podcast26301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app672575.Podcast26301.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * sync task, and releases both services and all four receivers. The adapter drops its cache
     * reference before the cache service is unbound, so rows do not read from a released service.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Podcast26301_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        // Each receiver is unregistered only when its field shows it was registered, because
        // unregistering an unknown receiver throws IllegalArgumentException.
        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are looked up again lazily, and setStatusText and setTimeText refill these fields
        // on next use.
        trackTitleView = null;
        seekBar = null;

        hideProgressIndicator();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saving here lets updateAdapter scroll back to the same row after the user returns or the
     * activity is recreated.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * When coming back from stopped and the playlist is expandable, the manager's last status
     * decides the refresh: EXPANDED rebuilds from resources, SAVED reloads the file if it is under
     * a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Podcast26301_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); //24 hr
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the dialog and track-info state, the spinner request and the playlist flags that
     * onCreate reads back; the dialog's scroll offset is read from its scroll view at save time.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(STATE_KEY_PENDING_TRACK, pendingItem);
        }
        outState.putString(STATE_KEY_LAST_HTML, lastHtml);
        outState.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration-change instance is being retained; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Cancels any track-info task still running and drops the pending item and the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    /**
     * Pins the Share item to the toolbar when shareVisible is set and removes it otherwise. The
     * refresh item is kept only when needRefreshAction is set, and a spinner request deferred by
     * showProgressIndicator is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Fills the two managed dialogs just before they appear: the track-info dialog from the
     * trackInfo* fields, and the progress dialog, whose preparation starts fetching info for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each info row is a heading, a divider line and a text view, shown together when its
        // value is non-empty and set to GONE together otherwise, so empty rows take no space.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingText = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineText = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistLineText != null) {
                        artistLineText.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistLineText != null) {
                        artistLineText.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeadingText = trackInfoView.findViewById(R.id.album_heading);
                View albumLineText = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingText != null) {
                        albumHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (albumLineText != null) {
                        albumLineText.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingText != null) {
                        albumHeadingText.setVisibility(View.GONE);
                    }
                    if (albumLineText != null) {
                        albumLineText.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeadingText = trackInfoView.findViewById(R.id.year_heading);
                View yearLineText = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingText != null) {
                        yearHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (yearLineText != null) {
                        yearLineText.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingText != null) {
                        yearHeadingText.setVisibility(View.GONE);
                    }
                    if (yearLineText != null) {
                        yearLineText.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingText = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineText = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingText != null) {
                        shoutcastHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineText != null) {
                        shoutcastLineText.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingText != null) {
                        shoutcastHeadingText.setVisibility(View.GONE);
                    }
                    if (shoutcastLineText != null) {
                        shoutcastLineText.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingText = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineText = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingText != null) {
                        descriptionHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineText != null) {
                        descriptionLineText.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, restoring the offset saved
                        // by onSaveInstanceState, or 0 for a new dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        //To handle scrolling in a dialog positioned on top of a scrolling list,
                        //we must post the scroll event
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
                    if (descriptionHeadingText != null) {
                        descriptionHeadingText.setVisibility(View.GONE);
                    }
                    if (descriptionLineText != null) {
                        descriptionLineText.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are fetched as HTML and parsed; other tracks are read from their
                // files, assets or remote streams.
                if (item.trackType.isLiveStream()) {
                    //For live streams, download HTML and parse for info.
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        Podcast26301TrackDownloadListener streamListener = new Podcast26301TrackDownloadListener(this, item);
                        Downloader downloader = new Downloader(streamListener);
                        currentTask = downloader;
                        downloader.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    Podcast26301TrackInfoCallback taskListener = new Podcast26301TrackInfoCallback(this, item);
                    // Bundled assets are opened through the AssetManager, and the playlist folder,
                    // when non-empty, becomes a path prefix: folder "pod" and uri "a.mp3" open
                    // "pod/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                        currentTask = assetTask;

                        try {
                            String url = item.uri;
                            String assetPath = playlist.folder;
                            if (assetPath != null &&
                                    !"".equals(assetPath)) {
                                url = assetPath + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Podcast26301TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(taskListener);
                        currentTask = streamTask;

                        streamTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, for example after it was cleared, an error Runnable is
                // posted to report that no info is available.
                if (handler != null) {
                    handler.post(new Podcast26301TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * The track-info view is inflated once and stored in trackInfoView, so onPrepareDialog and
     * onSaveInstanceState can find its child views. Cancelling the progress dialog cancels the
     * running task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (id == DIALOG_TRACK_INFO) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false; //Set this in the listener, which fires when dialog is dismissed.
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false; //Set this in the listener, which fires when dialog is dismissed.
                        }
                    })
                    .create();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;

                        // removeDialog discards the cached managed dialog, so the next showDialog
                        // call creates it again through onCreateDialog.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Reports whether the url differs from lastHtml, so a null lastHtml makes any non-null url
     * new; the method only compares and does not update lastHtml.
     */
    private boolean hasNewHtml(String url) {
        boolean hasNew = false;
        if (url != null && (!url.equals(lastHtml))) {
            hasNew = true;
        }

        return hasNew;
    }

    /**
     * Gives the label for a RingtoneManager type in toast messages; any type other than the three
     * handled throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String typeName;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            typeName = getString(R.string.ringtone);
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            typeName = getString(R.string.notification_sound);
        } else if (type == RingtoneManager.TYPE_ALARM) {
            typeName = getString(R.string.alarm_sound);
        } else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Context-menu group IDs that onContextItemSelected switches on; the item ID of each entry
     * carries the playlist row it belongs to.
     */
    private final static int MI_RINGTONE = 1;
    private final static int MI_NOTIFICATION = 2;
    private final static int MI_ALARM = 3;
    private final static int MI_SHARE = 4;
    private final static int MI_INFO = 6;
    private final static int MI_DOWNLOAD_STREAM = 11;
    private final static int MI_DOWNLOAD_KEEP = 12;
    private final static int MI_DOWNLOAD_CANCEL = 13;
    private final static int MI_STREAM = 14;
    private final static int MI_PLAY = 15;
    private final static int MI_PAUSE = 16;
    private final static int MI_STOP = 17;
    private final static int MI_REWIND = 18;
    private final static int MI_CLEAR_SAVED = 19;

    /**
     * The inflated track-info layout; it is null until the track-info dialog has been created.
     */
    private View trackInfoView;
    boolean showingTrackInfo;

    /**
     * Bundle keys for the state written by onSaveInstanceState and read in onCreate.
     */
    private static final String STATE_KEY_PENDING_TRACK = "GettingTrackInfo";
    private static final String STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_KEY_LAST_HTML = "LastBad7Html";
    private static final String STATE_KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_KEY_STATUS_TEXT = "StatusText";

    /**
     * Filled by showTrackInfo, shown by onPrepareDialog and kept across recreation through the
     * saved state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;
    /**
     * volatile makes a write from one thread visible to reads on other threads.
     */
    volatile String lastHtml;

    /**
     * Builds a row's context menu with the action as group and the row index as item ID. Remote
     * tracks that are not local and not yet cached get download, cancel and stream choices plus
     * pause, stop and rewind when they are the service's current track. Other tracks get play,
     * pause, stop, rewind and delete-saved according to playback state and cache. Without a bound
     * cache service, only Share can be added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {
                    if (downloadEnabled) {
                        if (canSaveIt(item.uri)) {
                            // "Download and play" is hidden while the track is already streaming,
                            // while plain download stays available.
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(MI_DOWNLOAD_STREAM, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MI_DOWNLOAD_KEEP, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (canCancelSave(item.uri)) {
                        menu.add(MI_DOWNLOAD_CANCEL, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    if (canStream(item.uri)) {
                        menu.add(MI_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause and stop apply only to the row that is the service's current track on
                    // this same playlist.
                    boolean isPlaylistPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playCurrentAudio = isPlaylistPlaying && playlist.isCurrent(index);
                    if (playCurrentAudio && audioService.isPlaying()) {
                        menu.add(MI_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (playCurrentAudio && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MI_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MI_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MI_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isPlaylistPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playCurrentAudio = isPlaylistPlaying && playlist.isCurrent(index);
                    // Comes from the playlist's playbackState, which playlistAudioSync copies from
                    // the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if(!playCurrentAudio || state != AudioService.PlaybackState.Playing) {
                        menu.add(MI_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (playCurrentAudio) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(MI_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(MI_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MI_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MI_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for tracks with a cached copy.
                    if(item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(MI_CLEAR_SAVED, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareAllowed) {
                menu.add(MI_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sends the chosen row to SetRingtoneService with its folder and RingtoneManager type. Missing
     * external storage, no playlist, an invalid row, a live stream, or a ringtone request on a
     * device with no phone radio each end in a long toast instead.
     */
    private void setAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(state)) { //Can write to SD Card
            if (playlist != null) {
                AudioItem audio = null;
                if (playlist.isValidIndex(index)) {
                    audio = playlist.getItem(index);
                }
                if (audio != null) {
                    if (audio.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        boolean hasPhone = manager != null &&
                                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if(!hasPhone && type == RingtoneManager.TYPE_RINGTONE) { //Ringtone can't be set on devices like tablets, only devices with a phone (i.e. phone line)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.AUDIO_ITEM", audio);
                            intent.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app672575.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Routes a row action by its group; the item ID is the playlist row. An item ID of -1, or an
     * unknown group, is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();

        if (id != -1) {
            switch (item.getGroupId()) {
                case MI_RINGTONE:
                    // Write-settings permission comes first; once it is held,
                    // checkStoragePermission runs the storage step and then sets the sound.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_CODE_RINGTONE_WRITE_PERMISSION, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE_WRITE_PERMISSION, id);
                        }
                    }
                    break;
                case MI_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_CODE_NOTIFICATION_WRITE_PERMISSION, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_WRITE_PERMISSION, id);
                        }
                    }
                    break;
                case MI_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_CODE_ALARM_WRITE_PERMISSION, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM_WRITE_PERMISSION, id);
                        }
                    }
                    break;
                case MI_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;
                        String itemText = "";
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(id);
                            if (audio != null) {
                                itemText = describeTrack(audio);
                                // If the description came out empty, the share text names the app
                                // instead.
                                if (itemText.length() == 0) {
                                    itemText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, itemText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MI_INFO:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(id);
                        if (audio != null) {
                            audio.trackType.isLiveStream();
                            // onPrepareDialog for the progress dialog reads pendingItem to start
                            // the fetch, so it must be set before showDialog.
                            pendingItem = audio;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MI_DOWNLOAD_STREAM:
                    AudioItem audio;
                    if(playlist != null) {
                        audio = playlist.getItem(id);
                        if(audio != null) {
                            // With the cache service bound, the download is started directly;
                            // otherwise the cache service is started with a DOWNLOAD intent whose
                            // AUTOPLAY extra is true, and the DOWNLOADED broadcast then starts
                            // playback in AudioCacheServiceReceiver.
                            if(audio.isRemote() && !audio.trackType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audio.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", audio.uri);
                                    intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case MI_DOWNLOAD_KEEP:
                    if(playlist != null) {
                        audio = playlist.getItem(id);
                        // Same as above but AUTOPLAY is false, so the file is only kept.
                        if(audio!= null && audio.isRemote() && !audio.trackType.isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.download(audio.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", audio.uri);
                                intent.putExtra("com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MI_DOWNLOAD_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        audio = playlist.getItem(id);
                        if (audio != null) {
                            audioCacheService.cancelDownload(audio.uri);
                        }
                    }
                    break;
                case MI_REWIND:
                    if(audioService != null && playlist != null) {
                        boolean canUpdate = false;
                        boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        // For the current track, playback seeks to 0 and the saved progress is
                        // reset; for any other row only the saved progress is reset, which needs
                        // the cache service. The list is redrawn only when something changed.
                        if (isPlaylistPlaying && playlist.isCurrent(id)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            canUpdate = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            canUpdate = true;
                        }
                        if (canUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MI_PAUSE:
                    // Pause and Stop go to the service as intents and only for the service's
                    // current track on this playlist.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MI_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Play and Stream both go through playTrack, which resumes from saved cache
                // progress when there is some.
                case MI_PLAY:
                    playTrack(id);
                    break;
                case MI_STREAM:
                    playTrack(id);
                    break;
                case MI_CLEAR_SAVED:
                    if (playlist != null) {
                        audio = playlist.getItem(id);
                        if (audio != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audio.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app672575.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app672575.extra.FROM_URI", audio.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Cancel is possible only while a download is running.
     */
    private boolean canCancelSave(String path) {
        if(audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(path);
            return status == CacheItem.CacheStatus.DOWNLOADING;
        } else {
            return false;
        }
    }

    /**
     * Streaming is offered unless the track is already streaming, downloading, downloaded or
     * playing; a queued track can still be streamed.
     */
    private boolean canStream(String path) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(path);
            return (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
        } else {
            return false;
        }
    }

    /**
     * Saving is offered unless the track is queued, downloading, downloaded or playing; a track
     * that is only streaming can still be saved.
     */
    private boolean canSaveIt(String path) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(path);
            return (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
        } else {
            return false;
        }
    }

    /**
     * Checks the disk for the file path the cache service maps the url to; a null or empty url, or
     * no bound service, counts as absent.
     */
    private boolean downloadedFileExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Handles toolbar actions. The shuffle cases change the playlist but leave handled false, so
     * the superclass also sees those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll position is saved before expanding, so the rebuilt list can return to the
            // same row.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    // The episode screen opens only when the service is on this playlist and it
                    // has a current track; otherwise a toast says there is none.
                    if (isPlaylistPlaying && currentIndex != -1) {
                        Intent playerIntent = new Intent(this, Podcast26301_Episode.class);
                        playerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        playerIntent.putExtra("TRACK_INDEX", currentIndex);
                        // The episode activity gets the playlist through the static setter, and
                        // the intent carries only the index.
                        Podcast26301_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(playerIntent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) playlist.shuffleMode = mode;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) playlist.shuffleMode = mode;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String itemText = "";
                // Prefers the service's now-playing text while it is active, skipping the no_track
                // placeholder, and appends the current item's uri; without an active service, the
                // playlist's current track is described instead.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        itemText = getString(R.string.listening_to, title);
                    }
                    AudioItem audio = audioService.getCurrentItem();
                    if (audio != null) {
                        if (itemText.length() > 0) {
                            itemText += " ";
                        }
                        itemText += audio.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audio = playlist.getCurrentItem();
                        itemText = describeTrack(audio);
                    }
                }

                // When nothing could be described, the share text names the app.
                if (itemText.length() == 0) {
                    itemText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, itemText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Applies the mode to the service and the playlist, then stores its name in the shared
     * preferences that getSavedRepeatMode reads, so a reloaded or expanded playlist gets it back.
     * A toast is shown only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app672575.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            if (text != null && text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * "Go to current track" is visible only when the service plays this playlist and a current
     * index is set; audioConnection rebuilds the menu when that may change.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrent.setVisible(isPlaylistPlaying && currentIndex != -1);
            } else {
                gotoCurrent.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A reported colour of -1 keeps the previous value.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The view is looked up again when needed, because onStop and playTrack set trackTitleView to
     * null.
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
     * The time view is looked up lazily, and nothing is shown when the layout has no time_current
     * view.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Opens the episode screen for the tapped row, passing the playlist through the static setter
     * and the row in TRACK_INDEX; CLEAR_TOP reuses an existing episode screen in the back stack,
     * and AdLoader.launch performs the launch.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast26301_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast26301_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.launch(this, new ActivityLauncher(this, intent));
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and starts playing its current index, or
            // index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, Previous and Next go to the service;
                // otherwise only the local current track moves and the list is redrawn to show it.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                String text;
                Playlist.ShuffleMode mode;
                // Toggles between SEQUENTIAL and SHUFFLE based on the mode getShuffleMode reports,
                // and shows a short toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    text = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    text = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) playlist.shuffleMode = mode;
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
                // starts from OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Finishes a track-info fetch: clears the task state, then on the main thread closes the
     * progress dialog, fills the trackInfo* fields and opens the info dialog. With stream info,
     * the title gains the stream's title after a blank line, "Live" plus "Song" giving "Live", two
     * line separators, then "Song", and the stats block lists status, listeners and bitrate one
     * per line.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Stream info is compared by identity with StreamInfo.empty(); for that value
                    // or null, only the item's title is shown and the stats are left empty.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (info.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator +
                                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Year, album and artist are cleared so onPrepareDialog hides their rows, and
                    // the scroll resets to the top for the new content.
                    trackInfoYear = "";
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends a fetch without showing anything.
     */
    void clearTrackInfo() {
        currentTask = null;
        pendingItem = null;
    }

    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    void showTrackInfoDialog() {
    }

    /**
     * Binding is requested at most once while a bind is pending or done; onStart and the cache
     * receiver's autoplay path both call it.
     */
    private void bindAudioService() {
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev245803.app672575.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Starts playback of a row through the service: the row becomes current in the playlist, the
     * item is taken from the adapter, and a play intent carries the index and the saved cache
     * position. No adapter or no service means nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int position = audioCacheService.getProgress(item.uri);
                // A negative progress leaves SEEK_TO out, so the service starts the track at its
                // own default position.
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app672575.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // Forces setStatusText to look up the title view again.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind, so
            // audioConnection can reconcile the playlist once connected.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED replace the playlist, restore
     * repeat and shuffle, sync with the service, and redraw; LOADED also writes the playlist back
     * and EXPANDED hides the spinner. NOT_LOADED falls back to expanding from resources, and an
     * ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app672575.Podcast26301.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced, since it compares against the old
                // playlist; a service with no playlist also counts.
                boolean isAudioPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Read before the swap, so the new playlist keeps the shuffle mode of the old one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast26301_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    playlistAudioSync(playlist);
                    updateAdapter();
                    savePlaylist();

                    if (isAudioPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app672575.Podcast26301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app672575.Podcast26301.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isAudioPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast26301_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    playlistAudioSync(playlist);
                    updateAdapter();

                    if (isAudioPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideProgressIndicator();
            } else if ("com.mivorio.dev245803.app672575.Podcast26301.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev245803.app672575.Podcast26301.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev245803.app672575.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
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

    /**
     * Ignores every service broadcast unless the service plays this playlist. A state change
     * redraws the rows, a position change updates the seek bar and time text, and an error message
     * goes into the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev245803.app672575.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app672575.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position arrives in the broadcast, so the view updates without
                        // calling the service.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app672575.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            String timeCurrent = TimeFormatter.formatMillis(seekPosition);
                            currentTimeView.setText(timeCurrent);
                        }
                    }
                } else if ("com.mivorio.dev245803.app672575.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev245803.app672575.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev245803.app672575.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with disk and playback in the background. It clears the complete
     * flag of entries whose file is gone or when external storage is unavailable, resumes queued
     * downloads when auto-download is on, marks stale PLAYING or STREAMING entries as STOPPED, and
     * gives the track the service is playing its live status. Without a bound audio service, only
     * the complete-flag fix runs.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean updated;
            // The playlist and service are copied into locals at the start, so a swap of the
            // activity's fields during the loop does not change what this pass works on;
            // audioCacheService is still read from the field.
            final Playlist playlist = Podcast26301.this.playlist;
            final AudioService audioService = Podcast26301.this.audioService;
            if (playlist != null && audioCacheService != null) {
                boolean keepDownloads = CachePreferences.isExternalStorageAvailable();
                boolean resumeDownloads = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isAudioPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem playingItem = isAudioPlayingPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    updated = false;
                    for (int i = 0; i < itemCount; i++) {
                        // Checked before each item, so cancellation from onStop ends the loop at
                        // the next row.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isActiveItem = item.isSameTrack(playingItem);

                            if (audioCacheService.contains(url)) {
                                CacheItem cachedItem = audioCacheService.getItem(url);
                                // A complete entry stays complete only when external storage is
                                // available and the file exists; with storage unavailable, it is
                                // marked incomplete even if the file is still there.
                                if (cachedItem.complete && !(keepDownloads && downloadedFileExists(url))) {
                                    audioCacheService.setComplete(url, false);
                                    updated = true;
                                }

                                CacheItem.CacheStatus status = cachedItem.status;
                                if (resumeDownloads && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() &&
                                            !item.trackType.isLiveStream()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) {
                                    // A track marked PLAYING or STREAMING that the service is not
                                    // playing on this playlist has outlived its playback, so it is
                                    // reset to STOPPED.
                                    if (!isAudioPlayingPlaylist || !isActiveItem) {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The service's own state overrides the cached status for its current
                            // track: streaming or playing while it plays, PAUSED while paused.
                            if (isAudioPlayingPlaylist && isActiveItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                        updated = true;
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                        updated = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = playlist.size();
                    updated = false;
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.contains(url) && audioCacheService.getItem(url).complete
                                    && !(keepDownloads && downloadedFileExists(url))) {
                                audioCacheService.setComplete(url, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cacheService = audioCacheService;
                }
                updated = false;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * The list is redrawn only when the task was not cancelled and at least one entry changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean updated = (Boolean) result;
            if (!isCancelled() && updated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies cache-service broadcasts. STATUS_CHANGE redraws the rows; DOWNLOADED or
     * ALREADY_IN_CACHE with AUTOPLAY set starts playing that track when it belongs to this
     * playlist; DELETED shows a toast for this playlist's tracks; LOADED for this screen's cache
     * file re-syncs; ERROR shows the message.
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
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app672575.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int itemIndex = -1;
                    if (playlist != null) {
                        itemIndex = playlist.indexOfUri(uri);
                    }
                    // The uri must belong to this playlist, because other screens share the cache
                    // service's broadcasts.
                    if (itemIndex != -1) {
                        boolean autoPlay = intent.getBooleanExtra(
                                "com.mivorio.dev245803.app672575.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setAutoPlay(true);
                            }
                            Intent playerIntent = new Intent("com.mivorio.dev245803.app672575.audio.action.PLAY", null, Podcast26301.this,
                                    AudioService.class);
                            playerIntent.putExtra("com.mivorio.dev245803.app672575.extra.TRACK_INDEX", itemIndex);
                            playerIntent.putExtra("com.mivorio.dev245803.app672575.extra.PLAYER_TYPE", 2);
                            startService(playerIntent);

                            // Binding after starting playback lets audioConnection reconcile the
                            // playlist; the call does nothing when already bound or binding.
                            bindAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast26301.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.FILENAME");
                // Only the load of this screen's cache file, the one requested in cacheConnection,
                // triggers a re-sync and redraw.
                if (filename != null && filename.equals("Podcast26301_cache.dat")) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev245803.app672575.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast26301.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
