package com.beldanix.show.de.piolin.radio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StationServer;

/**
 * The start command (not a test: its name does not end in Test, so the test run skips it). Run
 * with {@code mvn -B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false}: it starts the
 * stand-in server, opens the app's launcher screen under Robolectric and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        StationServer server = new StationServer(StationServer.DEFAULT_PORT).start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The screen binds the player as it starts.
            new ServiceHost();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();

            System.out.println("Screen: " + screen.getClass().getSimpleName());
            System.out.println("Title: " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
            RecyclerView list = screen.findViewById(R.id.recycler);
            System.out.println("Tracks:");
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.row_title);
                System.out.println("  " + title.getText());
            }
            ListView drawer = screen.findViewById(R.id.drawer_list);
            System.out.println("Drawer:");
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                System.out.println("  " + drawer.getAdapter().getItem(i));
            }
        } finally {
            server.stop();
        }
    }
}
