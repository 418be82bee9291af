package com.beldanix.show.de.piolin.radio;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

/**
 * Labels of the app's screens, as the drawer shows them: the string `<Class>_activity_title` of
 * an entry of R.array.activity_000_classes.
 */
public final class AppLabels {

    private static final int[] CLASS_ARRAYS = {R.array.activity_000_classes, R.array.hidden_activity_classes};

    private AppLabels() {
    }

    /**
     * @param index position in activity_000_classes
     * @return the screen's title, or the app name when index is negative or names no titled screen
     */
    public static String getLabel(Context context, int index) {
        Resources res = context.getResources();
        String[] classes = res.getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            int id = res.getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
            if (id != 0) {
                return res.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }

    /**
     * @return the position of the activity's class in activity_000_classes, else in
     *         hidden_activity_classes (the position within that array), else -1
     */
    public static int getDefaultId(Activity activity) {
        String className = activity.getClass().getName();
        String packageName = activity.getPackageName() + ".";
        for (int arrayId : CLASS_ARRAYS) {
            String[] classes = activity.getResources().getStringArray(arrayId);
            for (int i = 0; i < classes.length; i++) {
                if (className.equals(packageName + classes[i])) {
                    return i;
                }
            }
        }
        return -1;
    }
}
