// Stand-in for TabActivity as Android runs it.
package standin.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Lets TabActivity find and set up the TabHost of its own layout, as on Android (Robolectric's
 * built-in shadow hands out a detached one). Registered in robolectric.properties.
 */
@Implements(TabActivity.class)
public class ShadowTabActivity extends ShadowActivityGroup {
}
