package com.elrizo.NoraFatehiSongs;

/**
 * Stand-in: the audio player is not part of these sources. This holds only the two hooks that
 * Audioplayer_1581706982_36a0c8a277_PlaylistManager calls, and the playlist that playback follows.
 */
final class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The expanded playlist replaces its source, so playback follows the expanded tracks.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
