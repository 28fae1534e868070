package com.elrizo.NoraFatehiSongs;

/**
 * Marks a component that owns an audio cache. AudioCacheService implements it; nothing is called
 * through it.
 */
public interface AudioCacheListener
{
}
