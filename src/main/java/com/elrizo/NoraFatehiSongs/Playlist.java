/*
 * Holds a playlist's tracks and playback state; a playlist is built through PlaylistBuilder or
 * read through PlaylistFile. PlaylistFile stores every field in a properties file as scalar keys,
 * a tracks count, and track.N.file, .title, .description and .type for each track, so two tracks
 * give track.0.* and track.1.*. To make a Playlist from a file, readExisting fills a builder and
 * the file is then passed to the constructor. Both helpers keep a volatile state that another
 * thread can set to CANCELLED, which stops the work at its next check.
 */
package com.elrizo.NoraFatehiSongs;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its tracks and where playback stands in them.
 */
public final class Playlist {
    final String id;
    final String name;
    final List<Track> tracks;
    int currentIndex;
    boolean repeat;
    boolean shuffle;
    long position;

    static final class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        // Copies the list, so tracks added to the builder afterwards do not change the playlist.
        tracks = new ArrayList<Track>(builder.tracks);
        currentIndex = builder.currentIndex;
        repeat = builder.repeat;
        shuffle = builder.shuffle;
        position = builder.position;
    }

    /**
     * Makes the playlist that a PlaylistFile read.
     */
    Playlist(PlaylistFile file, Context context) {
        // Needs a prior readExisting that got past the load, since only readExisting sets builder.
        this(file.builder);
    }

    /**
     * Reads and writes a playlist as a properties file in the app's files folder.
     */
    static final class PlaylistFile {
        enum State { PENDING, RUNNING, COMPLETED, CANCELLED, FAILED }

        /**
         * Volatile so that a CANCELLED set on another thread is seen by readExisting after the
         * load.
         */
        volatile State state = State.PENDING;
        /** When the file was written, in milliseconds. */
        long timestamp;
        private PlaylistBuilder builder;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file named id. Its state is FAILED when the content is not a playlist.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        void readExisting(Context context, String id) throws IOException {
            state = State.RUNNING;
            Properties properties = new Properties();
            // A missing file throws FileNotFoundException out of this method and leaves state
            // RUNNING.
            try (InputStream in = context.openFileInput(id)) {
                properties.load(in);
                // A cancel during the load returns with state CANCELLED, and builder and timestamp
                // are left as they were.
                if (isCancelled()) {
                    return;
                }
                // A missing key makes getProperty return null, and parseLong or parseInt of null
                // throws NumberFormatException, an IllegalArgumentException, so the file counts as
                // FAILED; missing track fields instead default to "".
                timestamp = Long.parseLong(properties.getProperty("timestamp"));
                builder = new PlaylistBuilder(properties.getProperty("id", ""), properties.getProperty("name", ""));
                builder.currentIndex = Integer.parseInt(properties.getProperty("currentIndex"));
                builder.repeat = Boolean.parseBoolean(properties.getProperty("repeat"));
                builder.shuffle = Boolean.parseBoolean(properties.getProperty("shuffle"));
                builder.position = Long.parseLong(properties.getProperty("position"));
                // The count, not the keys present, decides how many tracks are read.
                int count = Integer.parseInt(properties.getProperty("tracks"));
                for (int i = 0; i < count; i++) {
                    String key = "track." + i + ".";
                    builder.tracks.add(new Track(properties.getProperty(key + "file", ""),
                            properties.getProperty(key + "title", ""),
                            properties.getProperty(key + "description", ""),
                            properties.getProperty(key + "type", "")));
                }
                state = State.COMPLETED;
            } catch (IllegalArgumentException e) {
                // A malformed escape or number: not a playlist.
                state = State.FAILED;
            }
        }

        /**
         * Writes the playlist to the file named id, stamped with the current time.
         */
        void write(Context context, String id) throws IOException {
            state = State.RUNNING;
            // The stamp is taken before writing and stored in the file, so readExisting restores
            // the same value.
            timestamp = System.currentTimeMillis();
            Properties properties = new Properties();
            properties.setProperty("timestamp", Long.toString(timestamp));
            properties.setProperty("id", playlist.id);
            properties.setProperty("name", playlist.name);
            properties.setProperty("currentIndex", Integer.toString(playlist.currentIndex));
            properties.setProperty("repeat", Boolean.toString(playlist.repeat));
            properties.setProperty("shuffle", Boolean.toString(playlist.shuffle));
            properties.setProperty("position", Long.toString(playlist.position));
            properties.setProperty("tracks", Integer.toString(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                Track track = playlist.tracks.get(i);
                String key = "track." + i + ".";
                properties.setProperty(key + "file", track.file);
                properties.setProperty(key + "title", track.title);
                properties.setProperty(key + "description", track.description);
                properties.setProperty(key + "type", track.type);
            }
            // MODE_PRIVATE replaces any earlier file of that name; an IOException propagates and
            // leaves state RUNNING.
            try (OutputStream out = context.openFileOutput(id, Context.MODE_PRIVATE)) {
                properties.store(out, null);
            }
            state = State.COMPLETED;
        }
    }

    /**
     * Builds a playlist from arrays of track data. cancel stops a build under way.
     */
    static final class PlaylistBuilder {
        enum State { PENDING, RUNNING, COMPLETED, CANCELLED }

        final String id;
        final String name;
        final List<Track> tracks = new ArrayList<Track>();
        int currentIndex;
        boolean repeat;
        boolean shuffle;
        long position;
        /**
         * Volatile so that a cancel from another thread stops addTracks at the next track.
         */
        volatile State state = State.PENDING;

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per entry of files, taking the entry of the same index from the other
         * arrays, or "" where one is shorter.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            // files decides the count: three files with one title give the titles first, "" and
            // "". Cancel is checked before each track.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i), entry(types, i)));
            }
            return this;
        }

        private static String entry(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        /**
         * A cancelled builder still yields a playlist of the tracks added so far, and its state
         * stays CANCELLED so the caller can tell.
         */
        Playlist build() {
            if (!isCancelled()) {
                state = State.COMPLETED;
            }
            return new Playlist(this);
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
