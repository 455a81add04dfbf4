// Stand-in for the start command: the app started under Robolectric, the Android host here.
package standin.host;

import android.app.Activity;
import android.content.Intent;

import com.syvavex.base.TabBarActivity;
import com.syvavex.base.model.TCPClient;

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
 * login), runs the app for -Dstart.seconds (default 3) more and writes what the screen shows to
 * -Dstart.png (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String login = System.getProperty("login", "");
        StandIn.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabBarActivity.class);
        if (!login.isEmpty()) { // the screen that the login ends on may be another than the main hall (pager, promotion)
            intent.putExtra("login", login).putExtra("password", System.getProperty("password", ""));
        }
        Host.launch(TabBarActivity.class, intent);
        Host.runUntil(() -> login.isEmpty() || TCPClient.getSharedClient().getDataProvider().getCurrentPlayer() != null, 20000);
        Host.run(1000 * Long.getLong("start.seconds", 3));
        Activity shown = Host.top();
        File png = Host.screenshot(shown.getParent() != null ? shown.getParent() : shown,
                new File(System.getProperty("start.png", "target/screen.png")));
        System.out.println("Screen: " + png.getAbsolutePath() + ", showing " + shown.getClass().getSimpleName());
    }
}
