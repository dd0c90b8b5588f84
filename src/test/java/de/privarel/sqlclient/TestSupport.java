package de.privarel.sqlclient;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.privarel.sqlclient.model.ConfigurationManager;
import de.privarel.sqlclient.model.DbConfiguration;
import de.privarel.sqlclient.model.DbException;
import de.privarel.sqlclient.model.dbconnector.DbConnector;
import de.privarel.sqlclient.model.dbconnector.DbConnectorFactory;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the tests: the database servers (SQLCLIENT_PG_HOST, SQLCLIENT_PG_PORT,
 * SQLCLIENT_MYSQL_HOST, SQLCLIENT_MYSQL_PORT, default this machine; user, password and database
 * sqlclient), activities started as the app starts them and destroyed after each test, and waits
 * for the app's background tasks.
 */
public abstract class TestSupport {
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    /** A connection of the given type to this machine's server, as the settings screen makes it */
    static DbConfiguration config(int type) {
        DbConfiguration c = new DbConfiguration();
        c.setDbConnector(DbConnectorFactory.createDbConnector(type));
        c.setName(type == DbConnector.TYPE_POSTGRESQL ? "pg" : "maria");
        c.setUser("sqlclient");
        c.setPassword("sqlclient");
        if (type == DbConnector.TYPE_POSTGRESQL) {
            c.setHostUrl(env("SQLCLIENT_PG_HOST", "localhost"));
            c.setPort(Integer.parseInt(env("SQLCLIENT_PG_PORT", "5432")));
            c.setOptionalParameters("sqlclient");
        } else {
            c.setHostUrl(env("SQLCLIENT_MYSQL_HOST", "localhost"));
            c.setPort(Integer.parseInt(env("SQLCLIENT_MYSQL_PORT", "3306")));
            c.setCatalogName("sqlclient");
        }
        return c;
    }

    private static String env(String name, String fallback) {
        return System.getenv(name) != null ? System.getenv(name) : fallback;
    }

    /** Runs SQL through the connector, one statement a call, and returns the HTML */
    static String sql(DbConfiguration c, String... statements) throws DbException {
        String html = null;
        for (String statement : statements) {
            html = c.getDbConnector().queryForHtml(c, statement, RuntimeEnvironment.getApplication(), task());
        }
        return html;
    }

    /** A task that is never cancelled, for the connector calls made outside the screens */
    static AsyncTask<Object, Object, Object> task() {
        return new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                return null;
            }
        };
    }

    /** The standard tables and view of the tests: items (with values CSV must quote) and item_view */
    static void createItems(DbConfiguration c) throws DbException {
        sql(c, "drop view if exists item_view", "drop table if exists items",
                "create table items (id int, name varchar(40), note varchar(40))",
                "insert into items values (1, 'a<b', 'x,y'), (2, 'say \"hi\"', null), (3, 'two\nlines', 'z')",
                "create view item_view as select id, name from items", "drop view if exists zeta_view",
                "drop view if exists extra_view", "drop table if exists zeta", "drop table if exists extra");
    }

    <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    /** Opens the first saved connection from the main list */
    DbDetailActivity openConnection() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        ((ListView) main.findViewById(R.id.mainListView)).performItemClick(null, 0, 0);
        return (DbDetailActivity) startNext(main);
    }

    /** Shows the given tab and waits until its list holds the given number of rows */
    static RecyclerView tab(DbDetailActivity detail, int tab, int rows) throws Exception {
        ((ViewPager) detail.findViewById(R.id.dbDetailViewPager)).setCurrentItem(tab);
        idle();
        Class<?> type = tab == 1 ? DbDetailTablesFragment.class : DbDetailViewsFragment.class;
        RecyclerView list = null;
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == type) {
                list = f.getView().findViewById(R.id.dbDetailTableListView);
            }
        }
        final RecyclerView found = list;
        waitFor(() -> found.getAdapter().getItemCount() == rows);
        return list;
    }

    /** Taps a row of a tables or views list */
    static void clickRow(RecyclerView list, int row) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    /** Starts the activity that the given one asked for last */
    Activity startNext(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Back in the given activity after the one it started has finished */
    void returnTo(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                controller.pause().resume();
            }
        }
        idle();
    }

    /** The activity again after it was recreated, as after a rotation */
    <T extends Activity> T recreate(T activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                controller.recreate();
                idle();
                @SuppressWarnings("unchecked") T recreated = (T) controller.get();
                return recreated;
            }
        }
        return null;
    }

    /** Saves the connections as the app does and forgets them, as after a restart */
    static void saved(DbConfiguration... configurations) {
        ConfigurationManager manager = ConfigurationManager.getInstance();
        manager.initialize(RuntimeEnvironment.getApplication());
        manager.getDbConfigurationList().clear();
        for (DbConfiguration c : configurations) {
            manager.addDbConfiguration(c);
        }
        manager.save();
        manager.getDbConfigurationList().clear();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The first view of the given type below root */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs what the main looper has due, including a frame's layout */
    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds, while background tasks finish */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out");
    }

    /** A context menu item for the given row, as a long press on it gives */
    static MenuItem contextItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    @After
    public void destroyActivities() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (!controllers.get(i).get().isDestroyed()) {
                controllers.get(i).pause().stop().destroy();
            }
        }
        idle();
    }
}
