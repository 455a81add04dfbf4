package standin.host;

import android.app.Activity;
import android.content.Intent;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.mainhall.MainHallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.StandIn;

/**
 * The app's start under Robolectric, the Android host here (README: the start command). Starts the
 * stand-in servers, creates DominoesApplication and the launcher as Android would, hands the
 * launcher the `login`/`password` extras when -Dlogin/-Dpassword are given (the app's own automatic
 * login), runs the main looper for -Dstart.seconds (default 20) and writes what the screen shows to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StandIn.start();
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), TabBarActivity.class);
        launch.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String login = System.getProperty("login");
        if (login != null && !login.isEmpty()) {
            launch.putExtra("login", login).putExtra("password", System.getProperty("password", ""));
        }
        Host.launch(TabBarActivity.class, launch);
        long seconds = Long.getLong("start.seconds", 20);
        if (login != null && !login.isEmpty()) {
            Host.runUntil(() -> BaseActivity.getCurrentActivity() instanceof MainHallActivity, seconds * 1000);
        }
        Host.run(1000);
        Activity shown = Host.top();
        File png = Host.screenshot(shown.getParent() != null ? shown.getParent() : shown, new File(System.getProperty("start.png", "target/screen.png")));
        System.out.println("Screen: " + png.getAbsolutePath() + ", showing "
                + shown.getClass().getSimpleName());
    }
}
