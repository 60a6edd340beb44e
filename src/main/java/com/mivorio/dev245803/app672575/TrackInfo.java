package com.mivorio.dev245803.app672575;

/** Artist, album and year read from an audio file's metadata; a field is null when the file has none. */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
