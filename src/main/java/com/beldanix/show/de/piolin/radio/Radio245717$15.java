/*
 * Receives the result of a stream info download for one audio item: the stats go to the owner's
 * handleListenerStats together with that item, and only some status codes are recorded.
 */
package com.beldanix.show.de.piolin.radio;

		final class Radio245717$15 implements StreamInfoTask.DownloadListener2 {


            private final Radio245717 owner;

            private final AudioItem item;


            @Override
            public final void onDownloaded(ListenerStats listenerStats) {

				owner.handleListenerStats(item, listenerStats);
			}

            @Override
            public final void onStatus(String message, int code) {

                // Messages with any other code are dropped, and streamErrorMessage keeps whatever
                // value it had before.
                if (code == -3 || code == -1) {
                    owner.streamErrorMessage = message;
                }
            }

            Radio245717$15(Radio245717 radio, AudioItem audioitem) {

                super();
                owner = radio;
                item = audioitem;
            }
		}
