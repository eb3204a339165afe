package com.braletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.braletor.api.util.ContentUtils;
import com.braletor.read.R;
import com.braletor.ui.XWFrameActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import space.sye.z.library.RefreshRecyclerView;

/**
 * Shared steps of the store, list, search and detail tests: cloud rows in the shape BBNovel reads,
 * the launcher's shelf, the screens the app starts, and what a user sees and taps on screen.
 */
public abstract class StoreTestBase extends AppTestBase {

    private static final Map<Activity, ActivityController<?>> SCREENS = new HashMap<>();

    @After
    public void forgetScreens() {
        SCREENS.clear();
    }

    /** A book row as the cloud tables hold it (BBNovel's field names). */
    protected static JSONObject novel(String id, String title, String author, int categoryId) throws JSONException {
        JSONObject row = new JSONObject();
        row.put("objectId", "o" + id.replace("__", "_"));
        row.put("id", id);
        row.put("title", title);
        row.put("author", author);
        row.put("categoryId", categoryId);
        row.put("brief", title + "的简介");
        row.put("cover", "");
        row.put("words", 120000);
        row.put("chapter_count", 40);
        row.put("updateDate", "2019-03-05");
        return row;
    }

    protected static String rows(JSONObject... rows) {
        JSONArray array = new JSONArray();
        for (JSONObject row : rows) {
            array.put(row);
        }
        return array.toString();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The shelf, started as the launcher starts it. */
    protected static XWFrameActivity launchShelf() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        XWFrameActivity shelf = Robolectric.buildActivity(XWFrameActivity.class, launch).setup().get();
        settle();
        return shelf;
    }

    /** Starts the screen that the app asked for last, checking that it is the expected one. */
    protected static <T extends Activity> T startNext(Class<T> expected) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        SCREENS.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    /** Starts a screen as the app starts it with this intent. */
    protected static <T extends Activity> T start(Intent intent, Class<T> expected) {
        app().startActivity(intent);
        return startNext(expected);
    }

    /** The user leaves the screen with the back key: it finishes, and Android ends it. */
    protected static void leave(Activity activity) {
        activity.onBackPressed();
        SCREENS.remove(activity).pause().stop().destroy();
        settle();
    }

    /** Runs what is due on the main looper within a second: frames, layout and page scrolls. */
    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /**
     * The texts that the screen shows: text views that are visible, leaving out the pages of a
     * pager other than its current one (a pager marks only its current page's fragment as seen by
     * the user).
     */
    protected static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : shown(activity, TextView.class)) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /** Whether the screen shows this text, in the script the app is set to (traditional by default). */
    protected static boolean shows(Activity activity, String text) {
        List<String> texts = shownTexts(activity);
        return texts.contains(text) || texts.contains(ContentUtils.s2t(text));
    }

    /** Taps the shown text. */
    protected static void tap(Activity activity, String text) {
        for (TextView view : shown(activity, TextView.class)) {
            String shown = view.getText().toString();
            if (shown.equals(text) || shown.equals(ContentUtils.s2t(text))) {
                tap(view);
                return;
            }
        }
        throw new AssertionError("not on screen: " + text + " in " + shownTexts(activity));
    }

    /** A tap on this view: it goes to the view itself or the nearest parent that takes it, as a touch does. */
    protected static void tap(View view) {
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> grid = (AdapterView<?>) target.getParent();
                int position = grid.getPositionForView(target);
                assertTrue(grid.performItemClick(target, position, grid.getItemIdAtPosition(position)));
                settle();
                return;
            }
            target = (View) target.getParent();
        }
        assertTrue("nothing takes a tap here", target.isClickable());
        target.performClick();
        settle();
    }

    /**
     * Taps a tab: level 0 is the screen's own tab row, level 1 the tab row of the page shown under
     * it.
     */
    protected static void tapTab(Activity activity, int level, int position) {
        TabLayout tabs = shown(activity, TabLayout.class).get(level);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(position).performClick();
        settle();
    }

    /** The list of the page on screen (hidden while it loads). */
    protected static RecyclerView shownList(Activity activity) {
        return inPages(activity, RefreshRecyclerView.class, false).get(0).real();
    }

    /**
     * The book names of the book rows that the list holds, in order, each read from the row's view
     * as the list would draw it (rows below the screen included).
     */
    protected static List<String> rowNames(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView name = (TextView) holder.itemView.findViewById(R.id.txt_name);
            if (name != null) {
                names.add(ContentUtils.t2s(name.getText().toString()));
            }
        }
        return names;
    }

    /** Drags the list up to its end, as a user does to load more. */
    protected static void scrollToEnd(RecyclerView list) {
        list.scrollBy(0, 100000);
        settle();
    }

    /** The visible views of this kind on screen, in layout order. */
    private static <V extends View> List<V> shown(Activity activity, Class<V> kind) {
        return inPages(activity, kind, true);
    }

    /** The views of this kind, in layout order, outside the pages that a pager does not show. */
    private static <V extends View> List<V> inPages(Activity activity, Class<V> kind, boolean visibleOnly) {
        Map<View, Fragment> pages = new HashMap<>();
        if (activity instanceof FragmentActivity) {
            collectPages(((FragmentActivity) activity).getSupportFragmentManager(), pages);
        }
        List<V> views = new ArrayList<>();
        collectShown(activity.getWindow().getDecorView(), pages, kind, visibleOnly, views);
        return views;
    }

    private static void collectPages(FragmentManager manager, Map<View, Fragment> pages) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment == null) {
                continue;
            }
            if (fragment.getView() != null) {
                pages.put(fragment.getView(), fragment);
            }
            if (fragment.isAdded()) {
                collectPages(fragment.getChildFragmentManager(), pages);
            }
        }
    }

    private static <V extends View> void collectShown(View view, Map<View, Fragment> pages, Class<V> kind,
                                                      boolean visibleOnly, List<V> views) {
        Fragment page = pages.get(view);
        if ((visibleOnly && view.getVisibility() != View.VISIBLE) || (page != null && !page.getUserVisibleHint())) {
            return;
        }
        if (kind.isInstance(view)) {
            views.add(kind.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectShown(group.getChildAt(i), pages, kind, visibleOnly, views);
            }
        }
    }
}
