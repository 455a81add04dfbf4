// Stand-in for TabHost as Android runs it (Robolectric's own shadow only records tabs).
package standin.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code, as on Android: Robolectric's built-in shadow only records the tabs,
 * and so do its tab specs, so the launcher's tab activities would never start. Registered in robolectric.properties.
 */
@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {

    /** The same for its tab specs. */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowTabSpec {
    }
}
