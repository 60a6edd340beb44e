/*
 * Keeps an ordered list of AudioItems with a current index that advance and previous move
 * according to the repeat and shuffle modes. PlaylistBuilder builds a Playlist, either straight
 * from string-array resources or from plain string arrays. In the string-array path, feed entries
 * are downloaded and parsed as RSS into one track per episode. PlaylistLoader writes a Playlist to
 * a JSON file in app storage and reads it back. Both nested classes track progress with
 * LoaderState in a volatile field, so another thread can cancel them. Both also fill the
 * playlist's private items list directly.
 */
package com.mivorio.dev245803.app672575;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/** An ordered list of tracks with a current index, and the repeat and shuffle modes that move it. */
public class Playlist {

    /**
     * MANUAL is the only load mode; it is stored and saved by name.
     */
    public enum LoadMode { MANUAL }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user asked for another track; AUTOMATIC: the current track ended. */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    /** Assets sub-folder of the bundled tracks. */
    public String folder;
    /**
     * These defaults apply when a Playlist is created directly; the builder and the loader
     * overwrite them.
     */
    public LoadMode loadMode = LoadMode.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The audio service's state while it plays this playlist. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Full class name of the episode screen that shows this playlist. */
    public String activityClassName;
    /** Simple name of that screen, matched with contains() against a screen's class name. */
    public String classNameFragment;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Set to -1 when no track is current. It is volatile, so a read on another thread sees the
     * latest move.
     */
    private volatile int currentIndex = -1;
    private final Random random = new Random();

    /** Whether any entry of the arrays is a feed, i.e. the playlist must be expanded by its PlaylistManager. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        // Stops at the shorter of the two arrays, so unpaired entries are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (parseType(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    static AudioItem.TrackType parseType(String type) {
        // Trims and upper-cases, so " feed " gives FEED. An unknown name makes valueOf throw
        // IllegalArgumentException.
        return AudioItem.TrackType.valueOf(type.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // Ensures that -1 never counts as current, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses AudioItem's own sameness test rather than equality, and returns the first
            // match.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, so the method returns -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the next track: a track that ended repeats under ONE_TRACK; under SHUFFLE any other track
     * follows; past the last track the list starts over under ALL_TRACKS, a manual move stays on the last
     * track, and a track that ended leaves no current track.
     */
    public void advance(TrackAdvance advance) {
        int size = items.size();
        // When a track ends under ONE_TRACK, the index stays the same, so the same track plays
        // again. With an empty list nothing moves.
        if (size == 0 || (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))) {
            return;
        }
        // Shuffle ignores the repeat mode. With a single track it falls through to the sequential
        // rules.
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            // Draws from one fewer slot when a track is current and then shifts past it, so the
            // current track is never picked. For example, with size 5 and current 2, a draw of
            // 0..3 maps to 0, 1, 3 or 4. With no current track, all five slots are possible.
            int next = random.nextInt(currentIndex >= 0 ? size - 1 : size);
            currentIndex = currentIndex >= 0 && next >= currentIndex ? next + 1 : next;
        } else if (currentIndex + 1 < size) {
            currentIndex = currentIndex + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else if (advance == TrackAdvance.AUTOMATIC) {
            currentIndex = -1;
        }
    }

    /** Moves to the track before; from the first one to the last under ALL_TRACKS. */
    public void previous() {
        if (currentIndex > 0) {
            currentIndex = currentIndex - 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
    }

    /** Same list (same id), whatever its tracks or state; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        // A playlist whose id is null does not match even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Builds a playlist: on the UI thread from the four resource arrays (entries as they stand), or in a
     * PlaylistManager from the same arrays as strings, where each feed entry is read over HTTP and expanded
     * into its episodes (cancellable from another thread).
     */
    public static class PlaylistBuilder {
        /**
         * Used as the id and title when the builder got none, and always used as the playlist's
         * folder.
         */
        public String path;
        public LoadMode loadMode = LoadMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile, because cancel() runs on another thread while addTracks reads the state
         * between entries and between episodes.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * Holds the feed connection being read, if any, so cancel() can disconnect it and end a
         * blocking read.
         */
        private volatile HttpURLConnection connection;

        /** The playlist's id and title are its path. */
        public PlaylistBuilder(Context context) {
            // Passes no id or title, so build() falls back to path for both.
            this(null, null);
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // Reads all four arrays at the same index, so each of the other three arrays must have
            // at least as many entries as files.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], parseType(types[i])));
            }
            return this;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A builder cancelled before it started adds nothing.
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                // Checks the state before each entry, so a cancel or a failure stops the loop
                // early.
                for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
                    AudioItem.TrackType type = parseType(trackTypes[i]);
                    if (type == AudioItem.TrackType.FEED) {
                        // Replaces the feed entry with its episodes; the feed's own title and
                        // description are not used.
                        addEpisodes(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // A cancel during the loop leaves the state CANCELLED rather than FINISHED.
                if (state == PlaylistLoader.LoaderState.RUNNING) {
                    state = PlaylistLoader.LoaderState.FINISHED;
                }
            } catch (Exception e) {
                // Aborting the connection through cancel() usually makes the read throw. That
                // exception counts as a cancel, not a failure.
                if (state != PlaylistLoader.LoaderState.CANCELLED) {
                    e.printStackTrace();
                    state = PlaylistLoader.LoaderState.FAILED;
                }
            }
            return this;
        }

        private void addEpisodes(String feedUrl) throws Exception {
            HttpURLConnection feed = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before the read starts, so a cancel() during the download can disconnect
            // it.
            connection = feed;
            Document document;
            try {
                InputStream in = feed.getInputStream();
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // Together with the resolver below, entity references are not expanded, and
                    // any external entity or DTD resolves to empty text instead of being fetched.
                    factory.setExpandEntityReferences(false);
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    builder.setEntityResolver(new EntityResolver() {
                        @Override
                        public InputSource resolveEntity(String publicId, String systemId) {
                            return new InputSource(new StringReader(""));
                        }
                    });
                    document = builder.parse(in);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting, so cancel() never acts on a connection that is
                // already done.
                connection = null;
                feed.disconnect();
            }
            // Matches item elements at any depth, in document order.
            NodeList entries = document.getElementsByTagName("item");
            for (int i = 0; i < entries.getLength() && state == PlaylistLoader.LoaderState.RUNNING; i++) {
                Element entry = (Element) entries.item(i);
                Element enclosure = child(entry, "enclosure");
                // getAttribute returns an empty string when the attribute is missing, so items
                // without an enclosure URL are skipped.
                if (enclosure == null || enclosure.getAttribute("url").length() == 0) {
                    continue;
                }
                AudioItem item = new AudioItem(enclosure.getAttribute("url"), text(entry, "title"),
                        text(entry, "description"), AudioItem.TrackType.REMOTE);
                item.date = text(entry, "pubDate");
                item.artist = text(entry, "itunes:author");
                Element category = child(entry, "itunes:category");
                item.album = category != null ? category.getAttribute("text") : null;
                // The duration text is parsed here; a missing element gives null, which becomes 0.
                item.duration = seconds(text(entry, "itunes:duration"));
                items.add(item);
            }
        }

        private static Element child(Element parent, String tag) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                // Compares the node name literally, prefix included, so "itunes:author" matches
                // only when the feed uses that exact prefix. Only direct children are searched.
                if (node instanceof Element && tag.equals(node.getNodeName())) {
                    return (Element) node;
                }
            }
            return null;
        }

        private static String text(Element parent, String tag) {
            Element element = child(parent, tag);
            // Returns null when the element is missing; otherwise the trimmed text of all its
            // descendants.
            return element != null ? element.getTextContent().trim() : null;
        }

        /** itunes:duration as seconds: "SS", "MM:SS" or "HH:MM:SS"; 0 when absent or unreadable. */
        private static int seconds(String duration) {
            int seconds = 0;
            if (duration == null) {
                return 0;
            }
            try {
                for (String part : duration.split(":")) {
                    // Each part shifts the earlier total by 60. For "1:02:03", the total goes 1,
                    // then 62, then 3723 seconds.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /** The playlist, or null when reading a feed failed. */
        public Playlist build() {
            // Only FAILED gives null. A cancelled builder still returns a playlist with the tracks
            // gathered before the cancel.
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            // An explicit id or title wins over path. When both are null, the fields stay null.
            playlist.id = id != null ? id : path;
            playlist.title = title != null ? title : path;
            playlist.folder = path;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Also derives classNameFragment from the class name.
            playlist.setActivityClassName(activityClassName);
            // Copies the items, so adding more tracks to the builder later does not change this
            // playlist.
            playlist.items.addAll(items);
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Stops the expansion, aborting a feed being read. */
        public void cancel() {
            // Set before the disconnect, so the exception the disconnect causes is seen as a
            // cancel.
            state = PlaylistLoader.LoaderState.CANCELLED;
            HttpURLConnection feed = connection;
            if (feed != null) {
                feed.disconnect();
            }
        }
    }

    void setActivityClassName(String className) {
        activityClassName = className;
        // Keeps the text after the last dot, so "a.b.EpisodeScreen" gives "EpisodeScreen". A name
        // without a dot is kept whole, because lastIndexOf gives -1 and the substring then starts
        // at 0.
        classNameFragment = className != null ? className.substring(className.lastIndexOf('.') + 1) : null;
    }

    /** Saves a playlist to, or loads one from, a JSON file in the app's files, with the time it was saved. */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Written from another thread to cancel a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Epoch milliseconds at which the loaded playlist was saved. */
        public long timestamp;
        /**
         * Set by the constructor for saving, or replaced by load().
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException, unreadable content leaves the loader failed. */
        public void load(Context context, String fileName) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            // A failure to open the file throws with the state still RUNNING.
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                // Checks for cancel between 8 KiB chunks; a cancel mid-file stops reading and
                // skips parsing.
                for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                // A missing key or a wrong type makes getLong throw JSONException, which sets the
                // state to FAILED.
                timestamp = json.getLong("timestamp");
                loaded.id = string(json, "id");
                loaded.title = string(json, "title");
                loaded.folder = string(json, "folder");
                // An unknown enum name throws IllegalArgumentException; the catch below handles it
                // as a failure too.
                loaded.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.setActivityClassName(string(json, "activityClassName"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                            string(track, "description"), AudioItem.TrackType.valueOf(track.getString("trackType")));
                    item.artist = string(track, "artist");
                    item.album = string(track, "album");
                    item.date = string(track, "date");
                    item.duration = track.getInt("duration");
                    loaded.items.add(item);
                }
                // The previous playlist is replaced only after every track has parsed, so a failed
                // load keeps the old one.
                playlist = loaded;
                // A cancel that arrives during parsing keeps CANCELLED, even though the playlist
                // was stored.
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
            }
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true both for an absent key and for JSON null, so both read back as null.
            // save() writes null fields by omitting their keys.
            return json.isNull(key) ? null : json.getString(key);
        }

        /** The playlist that load() read. */
        public Playlist read(Context context) {
            // Returns null when no load succeeded and the loader was built without a playlist.
            return playlist;
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            // The same value is written to the file and left in the field, so the caller can read
            // it after saving.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json's put with a null value removes the key, so null fields are left
                    // out and string() reads them back as null.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("date", item.date).put("duration", item.duration)
                            .put("trackType", item.trackType.name()));
                }
                text = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("folder", playlist.folder)
                        .put("loadMode", playlist.loadMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("activityClassName", playlist.activityClassName).put("items", tracks).toString();
            } catch (JSONException e) {
                // Wraps the JSON error so callers handle just one exception type, and marks the
                // loader FAILED first.
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of the same name.
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Reached only after the write and the close both succeed.
            state = LoaderState.FINISHED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
