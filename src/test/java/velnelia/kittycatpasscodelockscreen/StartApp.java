/*
 * Resolves the launcher activity class from the package's own launch intent, then drives that
 * activity through its lifecycle before reading its window. The printed tree and the bitmap both
 * start from the same decor view after the time advance, so they show one state of the screen.
 * Work posted with short delays, such as a one-second callback, has already run by then.
 */
package velnelia.kittycatpasscodelockscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here (not a test; `mvn -q test -Dtest=StartApp`):
 * opens the MAIN/LAUNCHER activity as the launcher would, runs the main looper for 6 s, prints
 * what the screen shows and draws it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // If the package declares no launcher activity, launch is null and this line throws. The
        // unchecked cast is why the method suppresses that warning.
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so its views are
        // attached.
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // This advances the main looper's clock by six seconds and runs each task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + main.getSimpleName());
        print(root, "  ");
        // createBitmap rejects a zero width or height, so the root must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start-screen.png");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            // The walk is depth-first, with two more spaces of indent at each level.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
