package com.elrizo.NoraFatehiSongs;

/**
 * Stand-in: the audio player is not part of these sources. This holds only the two hooks that
 * Audioplayer_1581706982_36a0c8a277_PlaylistManager calls, and the playlist that playback follows.
 */
final class AudioService {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The expanded playlist replaces its source, so playback stops following the source.
     */
    static void onPlaylistExpanded(Playlist source) {
        if (playlist == source) {
            playlist = null;
        }
    }
}
