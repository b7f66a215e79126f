/*
 * Gives every screen the same start-up order. onCreate inflates the subclass's layout, installs
 * the toolbar as the action bar and sets the up arrow, and on top-level screens it also builds the
 * drawer. onPostCreate then syncs the drawer toggle and hands the theme's toolbar colours to
 * onToolbarSwatchReady. drawerLayout is shared with the drawer's click listener, and
 * onOptionsItemSelected and onConfigurationChanged forward to the toggle whenever one was built.
 * NavigationHelper decides up navigation from the manifest's parent entry and the navigation
 * style.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of the app's screens. The layout's toolbar (R.id.toolbar) becomes the action bar. A
 * top-level screen (isDetailActivity false) with a DrawerLayout (R.id.drawer_layout) gets a
 * navigation drawer that lists the top-level screens by their titles and opens the one chosen,
 * with a hamburger toggle in the toolbar. A screen whose parent is reachable shows an up arrow
 * that returns to the parent its manifest entry names. Once the screen is created, its views take
 * the toolbar's colours through onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Null when isToolbarEnabled is false or the layout has no R.id.toolbar; the drawer toggle is
     * then built with a null toolbar.
     */
    protected Toolbar toolbar;
    /**
     * drawerLayout and drawerToggle stay null on detail screens and on layouts without
     * R.id.drawer_layout, which is why every toggle call first checks drawerToggle for null.
     */
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /** Sets the screen's layout; called by onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    /** True when the layout's toolbar is used as the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** True for a screen below a top-level one: it shows no navigation drawer. */
    protected abstract boolean isDetailActivity();

    /** True when the toolbar shows an up arrow to the screen's parent. */
    protected abstract boolean isParentReachable();

    /** Class names (without package) of the top-level screens, listed in the drawer. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when the screen colours its window itself. The screens here leave the window to the
     * theme.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called once the screen is created with the toolbar's background colour and the colour of
     * its text and icons, for the screen's own views to take. -1 (0xffffffff) means no colour.
     */
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
    }

    /** Called by the ad loader when it can load the screen's ad after the screen was created. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be in place before findViewById can find the toolbar and drawer views
        // below.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);

            if (toolbar != null) setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();

        // Runs after setSupportActionBar, so when a toolbar was found the arrow goes on it; false
        // hides the arrow.
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());

        // Comes last, because the toggle built there takes the toolbar field set above.
        if (!isDetailActivity()) setupNavigationDrawer();
    }

    /** Shows the string titleId as the toolbar's title. */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) actionBar.setTitle(titleId);
        else
            setTitle(titleId);
    }

    private void setupNavigationDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawerLayout == null) return;

        final String[] classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];

        // titles[i] belongs to classNames[i], so a clicked list position indexes straight back
        // into classNames.
        for (int i = 0; i < classNames.length; i++) titles[i] = getScreenTitle(classNames[i]);

        ListView list = (ListView) findViewById(R.id.drawer_list);

        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer closes on every click, including a click on the current screen's own
                // entry.
                drawerLayout.closeDrawer(GravityCompat.START);

                // Entries are stored without a package, so the app package is prefixed: entry Foo
                // in package p becomes p.Foo, the same form that getClass().getName() returns.
                String className = getPackageName() + "." + classNames[position];

                // Choosing the screen already shown starts nothing, so it is not stacked on
                // itself; any other entry is started with a plain intent and no flags.
                if (!className.equals(AndromoActivity.this.getClass().getName())) startActivity(new Intent().setClassName(AndromoActivity.this, className));
            }
        });

        // The toggle puts the hamburger icon on the toolbar and, once registered as the drawer's
        // listener, animates it as the drawer slides; the two strings are its accessibility
        // descriptions for open and closed.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
    }

    /** The label that the manifest gives the screen className, else the class name itself. */
    private String getScreenTitle(String className) {
        PackageManager pm = getPackageManager();

        try {
            // The label comes from the activity's manifest entry, and loadLabel falls back to the
            // application label when the entry has none.
            return pm.getActivityInfo(new ComponentName(getPackageName(), getPackageName() + "." + className), 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // A class that is listed in the array but absent from the manifest shows its bare
            // class name in the drawer.
            return className;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after the saved state is restored, so the icon matches the drawer's actual open or
        // closed state.
        if (drawerToggle != null) drawerToggle.syncState();

        // After the subclass's onCreate, so the views it inflated are there to take the colours.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), getToolbarTextColor());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Lets the toggle recompute its icon after a configuration change that the activity
        // handles itself.
        if (drawerToggle != null) drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The primary text colour of the theme's toolbar_theme style, or -1 (no colour) without one.
     * White is -1 as well; onToolbarSwatchReady then reads the same style itself.
     */
    private int getToolbarTextColor() {
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        // A 0 result is taken to mean the theme sets no toolbar_theme.
        if (theme == 0) return -1;

        return ThemeUtils.readColor(ThemeUtils.obtainStyle(this, theme));
    }

    /**
     * Finishes the options menu that the screen inflated: the preferences item stays only when
     * showPreferences is true, and the icons take the toolbar's text colour.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        // The item is removed from the menu the screen already inflated, not hidden.
        if (!showPreferences) menu.removeItem(R.id.preferences);

        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (theme != 0) {
            int color = ThemeUtils.readColor(ThemeUtils.obtainStyle(this, theme));

            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();

                // mutate gives this icon its own drawable state, so the tint does not recolour the
                // same icon resource used elsewhere.
                if (icon != null) icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }

        // This is not an override of the two-argument framework method; its result is the
        // superclass's answer for the finished menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the first look, so a tap on the hamburger opens the drawer instead of
        // being taken as up navigation.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) return true;

        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Back to the parent the manifest names, as the screen below this one.
            Intent upIntent = NavUtils.getParentActivityIntent(this);

            // CLEAR_TOP brings an existing parent instance forward and removes the screens above
            // it instead of stacking a new parent; finish then drops this screen as well.
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(upIntent);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether a screen shows an up arrow: only a screen whose manifest entry names a
     * parent. In the "material" navigation style the top-level screens are reached through the
     * navigation drawer, so they show none.
     */
    public static class NavigationHelper {

        /**
         * Example: with style "material", a screen whose class is listed in
         * getParentClassNamesArray answers false even if its manifest names a parent. Any other
         * style, or an activity that is not an AndromoActivity, goes straight to the manifest
         * check.
         */
        public boolean canNavigateUp(Activity activity, String style) {
            if ("material".equals(style) && activity instanceof AndromoActivity) {
                String prefix = activity.getPackageName() + ".";

                for (String className : ((AndromoActivity) activity).getParentClassNamesArray())
                    if ((prefix + className).equals(activity.getClass().getName())) return false;
            }

            return NavUtils.getParentActivityName(activity) != null;
        }
    }
}
