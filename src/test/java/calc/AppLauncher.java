package calc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import calc.app.LaunchActivity;
import calc.app.Screenshots;

import com.mimevel.calcudoku.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * "Start the app" from a command line: launches LaunchActivity under Robolectric, lets it hand over to
 * the activity it starts, and writes a PNG of that window. On a fresh install that is the first-run style
 * picker: its Continue is pressed too, and the main menu behind it is written as a second PNG.
 * Not matched by surefire's default includes:
 *   mvn -q test -Dtest=AppLauncher [-Dscreenshot.dir=DIR]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        Activity shown = launch;
        if (next != null) {
            Class<? extends Activity> target =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(target, next).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        File png = Screenshots.capture(shown, null, "app");
        System.out.println("APP SCREENSHOT: " + png.getAbsolutePath());
        View picker = shown.findViewById(R.id.buttonContinue);
        if (picker != null) {
            picker.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            png = Screenshots.capture(shown, null, "app-menu");
            System.out.println("APP SCREENSHOT: " + png.getAbsolutePath());
        }
    }
}
