package com.beldanix.show.de.piolin.radio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of every screen, in the "material" navigation style: a toolbar and a navigation drawer
 * around the screen's own layout. The drawer lists the screens of R.array.activity_000_classes.
 * A detail screen (isDetailActivity) shows Up to its parent screen instead of the drawer toggle.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final String TAG = "AndromoActivity";

    /** Time after creation when onDelayedAdLoad runs. */
    private static final long DELAYED_AD_LOAD_MS = 500;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    private DrawerLayout drawerLayout;
    private View drawerPanel;
    private ActionBarDrawerToggle drawerToggle;
    private String[] drawerClasses;

    /**
     * True when the style is "material" and a parent class of the screen resolves (see
     * getParentClassNamesArray).
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String navStyle) {
            return "material".equals(navStyle) && activity.findParentClass() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        } else {
            toolbar.setVisibility(View.GONE);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerPanel = findViewById(R.id.drawer_panel);
        if (!getHandleCustomWindowColor()) {
            drawerLayout.setStatusBarBackgroundColor(ThemeUtils.getColor(this, R.attr.colorPrimaryDark));
        }
        setUpDrawerList();

        ActionBar actionBar = getSupportActionBar();
        if (isDetailActivity()) {
            // Detail screens are left through Up, not through the drawer.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } else if (actionBar != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MS);
    }

    /**
     * Sets the base layout (toolbar, content frame, drawer) and puts the screen's layout into its
     * content frame.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.andromo_drawer);
        ViewGroup content = (ViewGroup) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(layoutResID, content, true);
    }

    /** Sets the screen's layout, through setContentView(int). */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Called by the screens at the end of their onCreateOptionsMenu(Menu).
     *
     * @param showMenu whether the menu is shown
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (drawerToggle != null) {
                return drawerToggle.onOptionsItemSelected(item);
            }
            if (isDetailActivity()) {
                Class<?> parent = findParentClass();
                if (parent != null) {
                    Intent intent = new Intent(this, parent);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Runs once, shortly after creation. */
    public void onDelayedAdLoad() {
    }

    /**
     * A toolbar colour swatch is ready (-1: none). This base has no swatch source and never
     * calls it.
     */
    protected void onToolbarSwatchReady(int swatch, int primary) {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** False: the base colours the status bar (colorPrimaryDark). */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names (relative to the package) among which the screen's parent is found. */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return new ParentChecker().isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The first class of getParentClassNamesArray() that exists; for a detail screen, the one its
     * own class name extends (Podcast26961 for Podcast26961_Episode). Null if none resolves.
     */
    private Class<?> findParentClass() {
        String[] names = getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        // The screen's own class name, relative to the package like the names of the array.
        String ownName = getClass().getName().substring(getPackageName().length() + 1);
        for (String name : names) {
            if (isDetailActivity() && !ownName.startsWith(name + "_")) {
                continue;
            }
            try {
                return Class.forName(getPackageName() + "." + name);
            } catch (ClassNotFoundException e) {
                // Not part of this build: try the next name.
            }
        }
        return null;
    }

    private void setUpDrawerList() {
        drawerClasses = getResources().getStringArray(R.array.activity_000_classes);
        String[] labels = new String[drawerClasses.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = AppLabels.getLabel(this, i);
        }
        ListView list = (ListView) findViewById(R.id.drawer_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(drawerPanel);
                openDrawerEntry(position);
            }
        });
    }

    /**
     * Starts the entry's activity, or, for a class that is no activity (a store link), calls its
     * runIntent(Context). The current screen is not started again.
     */
    private void openDrawerEntry(int position) {
        String className = getPackageName() + "." + drawerClasses[position];
        try {
            Class<?> cls = Class.forName(className);
            if (Activity.class.isAssignableFrom(cls)) {
                if (cls != getClass()) {
                    startActivity(new Intent(this, cls));
                }
            } else {
                Object target = cls.newInstance();
                cls.getMethod("runIntent", Context.class).invoke(target, this);
            }
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Cannot open " + className, e);
        }
    }
}
