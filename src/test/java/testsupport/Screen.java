/*
 * Static, stateless helpers that the tests share. They build MainActivity through its whole
 * start-up, click preference rows by key the way a tap does, list the keys of the rows shown, and
 * read the next activity the screen started. tapSlowly and nextActivity shape how the tests are
 * ordered: the first waits out a row's tap guard, and each call to the second consumes one queued
 * intent.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import com.jalrarel.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Test helper: the main screen as a user sees and taps it. */
public final class Screen {
    public static MainActivity start() {
        return start(new Intent());
    }

    public static MainActivity start(Intent intent) {
        // setup() runs create, start, resume and makes the activity visible, so rows and dialogs
        // exist when this returns; the Intent overload carries extras such as the hot-knot
        // address.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @SuppressWarnings("deprecation")
    public static void tap(PreferenceActivity activity, String key) {
        Preference p = activity.findPreference(key);
        // performClick(PreferenceScreen) is called by reflection so that the preference's own
        // click handling and its listeners run, rather than a single listener alone.
        ReflectionHelpers.callInstanceMethod(p, "performClick",
                ClassParameter.from(android.preference.PreferenceScreen.class, activity.getPreferenceScreen()));
    }

    /** Taps a row that ignores a second tap within 800 ms of the last. */
    public static void tapSlowly(PreferenceActivity activity, String key) {
        try {
            // Sleeps 801 ms, one more than the 800 ms window; an interruption is rethrown
            // unchecked, so callers need no throws clause.
            Thread.sleep(801);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        tap(activity, key);
    }

    /** The keys of the rows shown, in order, groups included. */
    @SuppressWarnings("deprecation")
    public static List<String> rows(PreferenceActivity activity) {
        List<String> keys = new ArrayList<String>();
        collect(activity.getPreferenceScreen(), keys);
        return keys;
    }

    private static void collect(PreferenceGroup group, List<String> keys) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            // Each key is added before recursing into its group, so a group precedes its children;
            // rows without a key add null.
            keys.add(p.getKey());
            if (p instanceof PreferenceGroup) {
                collect((PreferenceGroup) p, keys);
            }
        }
    }

    public static String nextActivity(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Gives the class name for explicit intents, the action for implicit ones such as the
        // settings screen, and null when nothing was started.
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }
}
