/*
 * Launches the app through Host, replays a comma-separated list of steps read from the "steps"
 * system property, and then reports what the user would see. start() is the only test. For each
 * step it looks up the list view, performs the action, and lets one second of app time pass
 * through pass(). pass() alternates Host.run() with advancing the main looper's clock, so service
 * work, broadcasts and delayed posts started by a step finish before the next step begins.
 * Afterwards print() writes texts to standard output and shoot() renders views into PNG files.
 */
package seven.korea.music.sh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, as a user would: the launcher activity from the
 * manifest, then the user's steps (-Dsteps=...), printing the screen's texts and writing pictures
 * of the screen and of a dialog under target/. Run with `mvn test -Dtest=Launcher`.
 * Steps, comma-separated: tap:N (a row), click:ID (a control), menu:ID (an options item),
 * context:N:TITLE (a row's long-press menu entry), back (cancels a dialog), wait:S (seconds pass).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager supplies the launch intent, so the activity started is whichever one
        // the manifest declares as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Host.launch(launch).get();
        // Two seconds (8 cycles of 250 ms) let the work started during launch settle before the
        // first step.
        pass(2);
        // With no property, the default "" splits into one empty step; it falls to default, prints
        // "> " and still lets one second pass.
        for (String step : System.getProperty("steps", "").split(",")) {
            String[] part = step.trim().split(":");
            System.out.println("> " + step.trim());
            RecyclerView list = activity.findViewById(R.id.recycler);
            switch (part[0]) {
                case "tap":
                    // The row must be laid out. Otherwise findViewHolderForAdapterPosition gives
                    // null and the step fails.
                    list.findViewHolderForAdapterPosition(Integer.parseInt(part[1])).itemView.performClick();
                    break;
                case "click":
                    activity.findViewById(id(part[1])).performClick();
                    break;
                case "menu":
                    shadowOf(activity).clickMenuItem(id(part[1]));
                    break;
                case "context":
                    // The row's context menu is built directly instead of through a long press.
                    // Every entry whose title equals TITLE exactly is sent to the activity, e.g.
                    // "context:1:Delete". A title containing ":" or "," cannot be given, because
                    // the step is split on them.
                    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
                    list.findViewHolderForAdapterPosition(Integer.parseInt(part[1])).itemView.createContextMenu(menu);
                    for (int i = 0; i < menu.size(); i++)
                        if (menu.getItem(i).getTitle().toString().equals(part[2]))
                            activity.onContextItemSelected(menu.getItem(i));
                    break;
                case "back":
                    // cancel(), unlike dismiss(), runs the dialog's cancel listener, as the back
                    // key would.
                    ShadowDialog.getLatestDialog().cancel();
                    break;
                case "wait":
                    // These seconds come on top of the one that follows every step.
                    pass(Integer.parseInt(part[1]));
                    break;
                default:
                    break;
            }
            pass(1);
        }
        print(activity);
        shoot(activity.getWindow().getDecorView(), "target/screen.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            shoot(dialog.getWindow().getDecorView(), "target/dialog.png");
        // This is an activity the app asked to start that Robolectric queued rather than launched.
        // Only the first one queued is printed.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null)
            System.out.println("started activity: " + started + " " + started.getExtras());
    }

    private static int id(String name) {
        Application app = RuntimeEnvironment.getApplication();
        // getIdentifier gives 0 for an unknown name.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /** Lets seconds of the app's time pass, with real time for the network. */
    private static void pass(int seconds) throws Exception {
        // Four 250 ms cycles make one second of app time. Each cycle also sleeps 50 ms of real
        // time, so wait:10 takes about 2 s of real time plus the work done.
        for (int i = 0; i < seconds * 4; i++) {
            Host.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
        // This last run hands over whatever the final clock advance started.
        Host.run();
    }

    private static void print(Activity activity) {
        // The cast requires the launcher activity to be an AppCompatActivity.
        System.out.println("title bar: " + ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only the children attached to the RecyclerView are printed, meaning the rows laid out,
        // not the whole adapter. Each row must contain text1 and text2.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("row " + i + ": " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        // Each of these views is labelled by its resource entry name, e.g. "time_total: ...".
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total})
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) activity.findViewById(id)).getText());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications())
            System.out.println("notification: " + notification.extras.get(Notification.EXTRA_TEXT));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View content = dialog.getWindow().getDecorView();
            System.out.println("dialog:");
            printTexts(content);
        }
    }

    private static void printTexts(View view) {
        // Recursion is depth-first. Only a TextView's own visibility is checked, so text inside a
        // hidden parent is still printed.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                printTexts(((android.view.ViewGroup) view).getChildAt(i));
    }

    private static void shoot(View view, String file) throws Exception {
        // A view that was never laid out has zero size, and createBitmap rejects zero dimensions,
        // so a 1×1 picture is written instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file);
    }
}
