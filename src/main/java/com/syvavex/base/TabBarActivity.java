/*
 * Hosts the app's main screens (login, main hall, game and invites) as tabs, and keeps which tabs
 * are shown and selected in static state. That state outlives any single activity instance. Static
 * methods such as setTabVisible, switchToTab and setProgressViewVisible update the state, and they
 * touch views only when the instance in the weak reference is between onResume and onPause.
 * onResume then reapplies all of the state, and it adjusts the tabs to whether a table exists and
 * whether the TCP client is connected. Intents can carry login credentials, which are fed to the
 * login screen once, or add, remove, clear and focus instructions for tabs. The invites tab shows
 * a badge counting the invitations.
 */
package com.syvavex.base;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.syvavex.base.authorization.LoginActivity;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.invites.InvitesActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.TCPClient;
import com.zenberel.utils.Log;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.List;

public class TabBarActivity extends TabActivity implements
        DataProvider.OnInvitationsListChangeListener {

    public static final String INTENT_PARAM_ADD_SCREENS = "intent_param_add_screens";

    public static final String INTENT_PARAM_REMOVE_SCREENS = "intent_param_remove_screens";

    public static final String INTENT_PARAM_CLEAR = "intent_param_clear";

    public static final String INTENT_PARAM_SWITCH_TO_TAB = "intent_param_switch_to_tab";

    public static final int TAB_BAR_HEIGHT_DP = 48;

    /**
     * This converts the fixed height in dp to pixels once, when the class is loaded. For example,
     * a display density of 2.0 gives 96 px, and 1.5 gives 72 px.
     */
    public static final int TAB_BAR_HEIGHT_PX = Math.round(TAB_BAR_HEIGHT_DP
            * BaseApplication.getInstance().getResources()
                    .getDisplayMetrics().density);

    /**
     * Tabs are added in declaration order in onCreate, so a tab's ordinal equals its child index
     * in the tab widget. refreshTabsVisibility and the badge lookup rely on this.
     */
    public enum Tab {
        LOGIN("login", R.string.tab_login, R.drawable.tab4, LoginActivity.class),
        MAIN_HALL("main hall", R.string.tab_main_hall, R.drawable.tab1,
                MainHallActivity.class),
        GAME("game", R.string.tab_game, R.drawable.tab3, AbstractGameFactory
                .getInstance().getGameActivityClass()),
        INVITES("invites", R.string.tab_invites, R.drawable.tab2,
                InvitesActivity.class);

        private String tag;

        private int titleRes;

        private int iconRes;

        private Class<? extends Activity> activity;

        Tab(String tag, int titleRes, int iconRes,
                Class<? extends Activity> activity) {
            this.tag = tag;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.activity = activity;
        }

        /**
         * Returns null when no tab has the given tag.
         */
        private static Tab fromTag(String tag) {
            for (int i = 0; i < values().length; ++i) {
                Tab tab = values()[i];
                if (tab.tag.equals(tag)) {
                    return tab;
                }
            }
            return null;
        }
    };

    /**
     * These static fields survive across instances. visibleTabs stays null until the first
     * onCreate, so the static setters need onCreate to have run once.
     */
    private static EnumSet<Tab> visibleTabs;

    private static Tab currentSelectedTab;

    private static boolean progressViewVisible = false;

    private RelativeLayout progressContainer;

    /**
     * A weak reference, so that static code does not keep a finished activity alive. It is null
     * until the first onCreate.
     */
    private static WeakReference<TabBarActivity> currentInstance;

    /**
     * True only between onResume and onPause. The static setters use it to decide whether to
     * update views immediately.
     */
    private boolean isVisible;

    private TabHost tabHost;

    private TextView invitationsCountBadge;

    private ViewGroup container;

    private String startLogin, startPassword, startSession;

    /**
     * Ensures the credentials from an intent trigger at most one automatic login.
     */
    private boolean startLoginUsed;

    private boolean tabWidgetVisible = true;

    private static Handler mainThreadHandler = new Handler(Looper
            .getMainLooper());

    /**
     * Running this clears the progress view. setProgressViewVisible removes any queued run of it
     * from mainThreadHandler, so an explicit later call is not overridden by an earlier delayed
     * hide.
     */
    private static Runnable hideProgressView = new Runnable() {

        @Override
        public void run() {
            setProgressViewVisible(false);
        }
    };

    /**
     * Updates tab visibility and refreshes current instance if tab bar is
     * visible.
     */
    public static void setTabVisible(Tab tab, boolean visible) {
        // Adds or removes the tab only if its state actually changes. The tab bar is redrawn only
        // when something changed and the activity is showing; otherwise onResume applies the set
        // later.
        boolean changesMade = false;
        if (visibleTabs.contains(tab)) {
            if (!visible) {
                visibleTabs.remove(tab);
                changesMade = true;
            }
        } else if (visible) {
            visibleTabs.add(tab);
            changesMade = true;
        }
        TabBarActivity activity = currentInstance.get();
        if (changesMade && activity != null && activity.isVisible) {
            activity.refreshTabsVisibility();
        }
    }

    /**
     * Sets specified tab in focus. If tab bar is visible, also refreshes this
     * change.
     */
    public static void switchToTab(Tab tab) {
        // Selecting the tab that is already current does nothing. Selecting GAME also records the
        // tab widget as hidden.
        if (currentSelectedTab != tab) {
            currentSelectedTab = tab;
            TabBarActivity activity = currentInstance.get();
            if (activity != null && activity.isVisible) {
                activity.switchToCurrentTab();
                
                activity.refreshIsFullscreen();

                
                if (currentSelectedTab == Tab.GAME) {
                    activity.setTabWidgetVisibile(false, false);
                }
            }
        }
    }

    public static void setProgressViewVisible(boolean visible) {
        // The flag is always stored, but the view is refreshed only when the value flips and the
        // activity is showing.
        boolean changed = (progressViewVisible != visible);
        progressViewVisible = visible;
        mainThreadHandler.removeCallbacks(hideProgressView);
        TabBarActivity activity = currentInstance.get();
        if (changed && activity != null && activity.isVisible) {
            activity.refreshProgressViewVisibility();
        }
    }

    public static TabBarActivity getCurrentInstance() {
        return currentInstance.get();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Avatar.initAvatars(this);
        Log.d("On create " + currentSelectedTab);
        // The instance is registered before the views are looked up. Static calls made later reach
        // this activity, and they act on it only once isVisible is set.
        currentInstance = new WeakReference<TabBarActivity>(this);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        container = (ViewGroup) findViewById(android.R.id.tabcontent);

        progressContainer = (RelativeLayout) findViewById(R.id.progressContainer);
        // The first creation in the process starts with only LOGIN shown and selected. Later
        // creations keep the static state they find.
        if (visibleTabs == null) {
            visibleTabs = EnumSet.of(Tab.LOGIN);
            currentSelectedTab = Tab.LOGIN;
        }

        // Each tab launches its own activity through the TabHost, using its tag as the tab spec
        // id.
        for (Tab tab : Tab.values()) {
            Intent intent = new Intent(this, tab.activity);
            View listTabView = createTabView(this, getString(tab.titleRes),
                    getResources().getDrawable(tab.iconRes));
            TabHost.TabSpec listTabSpec = tabHost.newTabSpec(tab.tag);
            listTabSpec.setIndicator(listTabView);
            listTabSpec.setContent(intent);
            tabHost.addTab(listTabSpec);
        }
        invitationsCountBadge = (TextView) tabHost.getTabWidget()
                .getChildAt(Tab.INVITES.ordinal()).findViewById(R.id.badge);

        // Selecting a tab by touch keeps currentSelectedTab in step. An unknown tag would set it
        // to null.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                currentSelectedTab = Tab.fromTag(tabId);
                refreshIsFullscreen();
                if (currentSelectedTab == Tab.GAME) {
                    setTabWidgetVisibile(false, false);
                }
            }
        });

        refreshIsFullscreen();

        // The credential extras are removed after being read, so a later getIntent no longer
        // carries them and they are not read a second time.
        if (getIntent().hasExtra("sso_login")
                || getIntent().hasExtra("login")) {
            readLogin(getIntent());
            Intent intent = getIntent();
            intent.removeExtra("login");
            intent.removeExtra("password");
            intent.removeExtra("sso_login");
            intent.removeExtra("sso_session");
            setIntent(intent);
        }
    }

    /**
     * A plain login carries a password and clears the session. Otherwise the single sign-on login
     * and session are read and the password is cleared. A null or empty login marks the
     * credentials as already used, so onResume will not try to log in.
     */
    private void readLogin(Intent intent) {
        Bundle extras = intent.getExtras();
        Log.i("extras: " + (extras != null ? extras.keySet() : null));
        if (intent.hasExtra("login")) {
            startLogin = intent.getStringExtra("login");
            startPassword = intent
                    .getStringExtra("password");
            startSession = null;
        } else {
            startLogin = intent.getStringExtra("sso_login");
            startSession = intent
                    .getStringExtra("sso_session");
            startPassword = null;
        }
        startLoginUsed = TextUtils.isEmpty(startLogin);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isVisible is still false at this point, so setTabVisible and switchToTab only change
        // static state here. The view updates come from the refresh calls after isVisible is set.
        boolean shouldResetActiveTab = false;
        BaseTable myTable = TCPClient.getSharedClient().getDataProvider()
                .getMyTable();
        // The GAME tab is shown exactly when the data provider has a table of the player's own.
        // When such a table exists, the app moves to the GAME tab.
        if (myTable == null && visibleTabs.contains(Tab.GAME)) {
            // there is no BaseTable, so it is not worth to show Tab.GAME
            setTabVisible(Tab.GAME, false);
            shouldResetActiveTab = true;
        }
        if (myTable != null) {
            if (!visibleTabs.contains(Tab.GAME)) {
                visibleTabs.add(Tab.GAME);
            }

            switchToTab(Tab.GAME);
        }
        boolean tcpConnected = TCPClient.getSharedClient().isConnected();
        // Losing the connection hides the tabs that depend on it. Checking MAIN_HALL alone means
        // the hide runs once per loss.
        if (!tcpConnected && visibleTabs.contains(Tab.MAIN_HALL)) {
            // The tcp is lost
            // It's worth to close Tab.INVITES and Tab.MAIN_HALL
            setTabVisible(Tab.INVITES, false);
            setTabVisible(Tab.MAIN_HALL, false);
            shouldResetActiveTab = true;
        }

        if (shouldResetActiveTab) {
            // EnumSet iterates in declaration order, so this selects the first visible tab, LOGIN
            // before MAIN_HALL. It assumes at least one tab is still visible.
            switchToTab(visibleTabs.iterator().next());
        }
        // If LOGIN is the only tab left, it becomes the selected one.
        if (currentSelectedTab != Tab.LOGIN && visibleTabs.size() == 1
                && visibleTabs.contains(Tab.LOGIN)) {
            // It's worth to open Tab.LOGIN
            switchToTab(Tab.LOGIN);
        }

        isVisible = true;
        refreshTabsVisibility();
        refreshIsFullscreen();
        switchToCurrentTab();
        DataProvider data = TCPClient.getSharedClient().getDataProvider();
        data.addOnInvitationsListChangeListener(this);
        onInvitationsListChanged(data.getInvitationsList());

        refreshProgressViewVisibility();

        // Auto-login happens only when credentials are waiting and the login screen is the current
        // activity. The flag is set first, so a later resume does not log in again.
        if (!startLoginUsed && !TextUtils.isEmpty(startLogin)
                && BaseActivity.getCurrentActivity() instanceof LoginActivity) {
            startLoginUsed = true;
            LoginActivity activity = (LoginActivity) BaseActivity
                    .getCurrentActivity();
            activity.fillInCredentials(startLogin, startPassword);
            activity.Login(startLogin, startPassword, startSession);
        }

        // The game configuration is checked on every resume and updated when it reports that it is
        // stale.
        GameConfig config = GameConfig.getCurrentConfig();
        if (config.needsUpdate()) {
            config.update();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
        // Listeners are added on resume and removed here, so badge updates arrive only while the
        // activity is showing.
        TCPClient.getSharedClient().getDataProvider()
                .removeOnInvitationsListChangeListener(this);
    }

    /**
     * Each call sets the content top margin to 0 and moves the tab widget up by its full height,
     * which puts it above the top edge whatever the tab. At a density of 2.0 the margin is -96 px.
     */
    private void refreshIsFullscreen() {
        // Just hide it
        ((RelativeLayout.LayoutParams) container.getLayoutParams()).topMargin = 0;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) 
        tabHost.getTabWidget().getLayoutParams();
        
        params.topMargin = -TAB_BAR_HEIGHT_PX;
    }

    public boolean isTabWidgetVisible() {
        return tabWidgetVisible;
    }

    /**
     * Records the flag returned by isTabWidgetVisible. No view is changed here, and animated is
     * not read.
     */
    public void setTabWidgetVisibile(boolean visible, boolean animated) {
        if (tabWidgetVisible != visible) {
            tabWidgetVisible = visible;
        }
    }

    private void refreshTabsVisibility() {
        // Shows or collapses each tab indicator. GONE, unlike INVISIBLE, frees the space the
        // indicator took up.
        for (int i = 0; i < Tab.values().length; ++i) {
            Tab tab = Tab.values()[i];
            boolean tabVisible = visibleTabs.contains(tab);
            tabHost.getTabWidget().getChildAt(i)
                    .setVisibility(tabVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshProgressViewVisibility() {
        progressContainer.setVisibility(progressViewVisible ? View.VISIBLE
                : View.GONE);
    }

    /**
     * @see #progressViewVisible
     */
    public static boolean isProgressViewVisible() {
        return progressViewVisible;
    }

    private void switchToCurrentTab() {
        tabHost.setCurrentTabByTag(currentSelectedTab.tag);
    }

    private View createTabView(final Context context, final String text,
            final Drawable icon) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab, null);
        TextView tv = (TextView) view.findViewById(R.id.tabText);
        tv.setText(text);
        ImageView im = (ImageView) view.findViewById(R.id.tabImage);
        im.setImageDrawable(icon);
        return view;
    }

    /**
     * An intent with credentials only stores them, and onResume, which follows onNewIntent, uses
     * them. Any other intent edits the visible set in this order: clear, then add, then remove. A
     * tab that is both added and removed therefore ends up hidden.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("sso_login")
                || intent.hasExtra("login")) {
            readLogin(intent);
        } else {
            EnumSet<Tab> tabsToAdd = (EnumSet<Tab>) intent
                    .getSerializableExtra(INTENT_PARAM_ADD_SCREENS);
            EnumSet<Tab> tabsToRemove = (EnumSet<Tab>) intent
                    .getSerializableExtra(INTENT_PARAM_REMOVE_SCREENS);
            boolean shouldClear = intent.getBooleanExtra(INTENT_PARAM_CLEAR,
                    false);

            if (shouldClear) {
                visibleTabs.clear();
            }
            if (tabsToAdd != null) {
                visibleTabs.addAll(tabsToAdd);
            }
            if (tabsToRemove != null) {
                visibleTabs.removeAll(tabsToRemove);
            }

            Tab tabToFocus = (Tab) intent
                    .getSerializableExtra(INTENT_PARAM_SWITCH_TO_TAB);

            // An explicit focus tab is selected even if it is not in the visible set.
            if (tabToFocus != null) {
                currentSelectedTab = tabToFocus;
                switchToCurrentTab();
                refreshIsFullscreen();
                if (currentSelectedTab == Tab.GAME) {
                    setTabWidgetVisibile(false, false);
                }
            } else {
                // When the current tab has been hidden, the first visible tab in declaration order
                // is selected instead. The new visible set is drawn by refreshTabsVisibility in
                // the onResume that follows.
                if (!visibleTabs.contains(currentSelectedTab)) {
                    for (int i = 0; i < Tab.values().length; ++i) {
                        Tab tab = Tab.values()[i];
                        if (visibleTabs.contains(tab)) {
                            tabToFocus = tab;
                            break;
                        }
                    }
                    currentSelectedTab = tabToFocus;
                    switchToCurrentTab();
                    refreshIsFullscreen();
                }
            }
        }
    }

    @Override
    public void onInvitationsListChanged(List<BaseTable> newList) {
        // INVISIBLE keeps the badge's layout space when there are no invitations. With 3
        // invitations, for example, the badge shows "3".
        int activeInvites = newList.size();
        if (activeInvites == 0) {
            invitationsCountBadge.setVisibility(View.INVISIBLE);
        } else {
            invitationsCountBadge.setVisibility(View.VISIBLE);
            invitationsCountBadge.setText(Integer.toString(activeInvites));
        }
    }
}
