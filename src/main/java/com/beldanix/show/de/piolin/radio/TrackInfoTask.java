package com.beldanix.show.de.piolin.radio;

import android.os.AsyncTask;

/**
 * Base of the track info tasks (StreamInfoTask, AssetInfoTask, RemoteInfoTask), so that a screen
 * can keep whichever one runs in one field, to cancel it or to start it. The parameter is the
 * stream or file URL (String) or an AssetFileDescriptor; results are delivered on the main thread.
 */
abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {
}
