/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, leaving every
 * track info field unchanged.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

		final class Radio245717$18 implements Runnable {

            private final Radio245717 owner;

			@Override
			public final void run() {

				owner.removeDialog(3);

				Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)

					.show();
            }

            Radio245717$18(Radio245717 radio) {

				super();
                owner = radio;
            }
		}
