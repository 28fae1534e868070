/*
 * Callback for a cache-file deletion that AudioCacheService starts: success does nothing, and
 * failure broadcasts an ERROR naming the path through the service.
 */
package com.elrizo.NoraFatehiSongs;

final class CacheDeleteCallback implements FileDeleteTask.DeleteCallback
{
    final AudioCacheService service;
    final String path;

    CacheDeleteCallback(AudioCacheService service, String path)
    {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDelete(boolean success)
    {
        if (!success)
        {
            service.broadcastErrorMessage(path, service.getString(R.string.unable_to_delete_file, path));
        }
    }
}
