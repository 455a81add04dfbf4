// Stand-in for the system's handling of an ActivityGroup's (tab host's) activities.
package standin.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs the activities of an ActivityGroup (the tab activities of a TabActivity) as Android does,
 * through Robolectric's activity controllers: Android's own LocalActivityManager needs the system's
 * ActivityThread, which Robolectric doesn't have. Each child has the group as its parent, its window
 * is shown in the group's content, and it follows the group's lifecycle; only the current one is
 * resumed. Registered in robolectric.properties.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

    @RealObject
    private LocalActivityManager real;
    private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
    private String currentId;
    private boolean resumed;

    @Implementation
    protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> child = children.get(id);
        if (resumed && currentId != null && !currentId.equals(id)) {
            children.get(currentId).pause();
        }
        if (child == null) {
            child = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            ReflectionHelpers.callInstanceMethod(child, "attach", ClassParameter.from(Bundle.class, null));
            Activity group = ReflectionHelpers.getField(real, "mParent");
            ReflectionHelpers.setField(Activity.class, child.get(), "mParent", group); // read by Activity's own code
            Shadows.shadowOf(child.get()).setParent(group); // what getParent() answers under Robolectric
            child.create().start().postCreate(null);
            children.put(id, child);
        }
        boolean switched = !id.equals(currentId);
        currentId = id;
        if (resumed && switched) {
            child.resume();
        }
        return child.get().getWindow();
    }

    @Implementation
    protected Window destroyActivity(String id, boolean finish) {
        ActivityController<? extends Activity> child = children.remove(id);
        if (child == null) {
            return null;
        }
        if (id.equals(currentId)) {
            currentId = null;
        }
        child.pause().stop().destroy();
        return child.get().getWindow();
    }

    @Implementation
    protected Activity getCurrentActivity() {
        return currentId == null ? null : children.get(currentId).get();
    }

    @Implementation
    protected String getCurrentId() {
        return currentId;
    }

    @Implementation
    protected Activity getActivity(String id) {
        ActivityController<? extends Activity> child = children.get(id);
        return child == null ? null : child.get();
    }

    @Implementation
    protected void dispatchCreate(Bundle state) {
    }

    @Implementation
    protected Bundle saveInstanceState() {
        return null;
    }

    @Implementation
    protected void dispatchResume() {
        resumed = true;
        if (currentId != null) {
            children.get(currentId).resume();
        }
    }

    @Implementation
    protected void dispatchPause(boolean finishing) {
        if (resumed && currentId != null) {
            children.get(currentId).pause();
        }
        resumed = false;
    }

    @Implementation
    protected void dispatchStop() {
        for (ActivityController<? extends Activity> child : children.values()) {
            child.stop();
        }
    }

    @Implementation
    protected void dispatchDestroy(boolean finishing) {
        removeAllActivities();
    }

    @Implementation
    protected void removeAllActivities() {
        for (String id : new ArrayList<>(children.keySet())) {
            destroyActivity(id, true);
        }
    }
}
