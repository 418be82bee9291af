/*
 * Holds a service and the path of a cache file being deleted, and acts as a FileDeleteTask
 * callback that discards the deletion outcome.
 */
package com.beldanix.show.de.piolin.radio;

final class AudioCacheDeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    AudioCacheDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onDeleted(boolean success) {
        // Le résultat de la suppression n'est pas utilisé.
    }
}
