package solvotec.ecgemg.monitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts SolvoTec as the launcher does and answers its permission request as a user who allows all. */
public final class Launch {
    private Launch() {
    }

    static ActivityController<SolvoTec> last;

    public static ActivityController<SolvoTec> start() {
        leave();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("solvotec.ecgemg.monitor", SolvoTec.class.getName());
        ActivityController<SolvoTec> controller = Robolectric.buildActivity(SolvoTec.class, launcher).setup();
        last = controller;
        SolvoTec activity = controller.get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(asked);
        int[] granted = new int[asked.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, granted);
        idle(150);
        return controller;
    }

    /**
     * Leaves the app as a user does (pause, stop, destroy). SolvoTec keeps its fragments in statics
     * and writes its profile on stop, so each test leaves its app at its end, into its own storage.
     */
    public static void leave() {
        if (last != null && !last.get().isDestroyed()) {
            last.close();
        }
    }

    /** The list that the fragment in frame shows. */
    public static ListView list(Activity activity, int frame) {
        return (ListView) activity.findViewById(frame).findViewById(R.id.list);
    }

    /** The view of a list row, which the list shows from its first visible row on. */
    public static View row(ListView list, int row) {
        return list.getChildAt(row - list.getFirstVisiblePosition());
    }

    /** Taps a list row, as a user taps it. */
    public static void tapRow(ListView list, int row) {
        list.performItemClick(row(list, row), row, row);
        idle(100);
    }

    /** Lets the main looper run what is due in the next ms milliseconds. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The texts that the activity's window shows, one per line, in view order. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            out.append(((TextView) view).getText().toString().trim()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
