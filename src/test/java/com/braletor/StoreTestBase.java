package com.braletor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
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
import com.braletor.app.util.AppSettings;
import com.braletor.read.R;
import com.braletor.ui.XWFrameActivity;
import com.download.ContentDownloadManager;

import org.json.JSONArray;
import org.junit.After;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Shared steps of the store, list, search and detail tests: cloud rows in the shape BBNovel reads,
 * the launcher's shelf, the next screen the app starts, and the texts a user sees on screen.
 */
public abstract class StoreTestBase extends AppTestBase {

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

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

    /** The shelf, started as the launcher starts it, with the app's download service bound as Android binds it. */
    protected static XWFrameActivity launchShelf() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.download.ContentDownloadManager").setPackage(app.getPackageName());
        ContentDownloadManager service = Robolectric.buildService(ContentDownloadManager.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ContentDownloadManager.class), service.onBind(bind));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        XWFrameActivity shelf = Robolectric.buildActivity(XWFrameActivity.class, launch).setup().get();
        settle();
        return shelf;
    }

    /** Starts the screen that the app asked for last, checking that it is the expected one. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startNext(Class<T> expected) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        CONTROLLERS.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    @After
    public void forgetScreens() {
        CONTROLLERS.clear();
    }

    /** The user leaves the screen with the back key: it finishes, and Android ends it. */
    protected static void leave(Activity activity) {
        activity.onBackPressed();
        CONTROLLERS.remove(activity).pause().stop().destroy();
        settle();
    }

    /** Starts a screen as the app starts it with this intent. */
    protected static <T extends Activity> T start(Intent intent, Class<T> expected) {
        app().startActivity(intent);
        return startNext(expected);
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
        Map<View, Fragment> pages = new HashMap<>();
        if (activity instanceof FragmentActivity) {
            collectFragments(((FragmentActivity) activity).getSupportFragmentManager(), pages);
        }
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), pages, texts);
        return texts;
    }

    /** Whether the screen shows this text, in the script the app is set to (traditional by default). */
    protected static boolean shows(Activity activity, String text) {
        List<String> texts = shownTexts(activity);
        return texts.contains(text) || texts.contains(ContentUtils.s2t(text));
    }

    /** The shown view whose text is this text (or its traditional form). */
    protected static View shownText(Activity activity, String text) {
        Map<View, Fragment> pages = new HashMap<>();
        if (activity instanceof FragmentActivity) {
            collectFragments(((FragmentActivity) activity).getSupportFragmentManager(), pages);
        }
        List<View> views = new ArrayList<>();
        collectViews(activity.getWindow().getDecorView(), pages, views);
        for (View view : views) {
            String shown = ((TextView) view).getText().toString();
            if (shown.equals(text) || shown.equals(ContentUtils.s2t(text))) {
                return view;
            }
        }
        throw new AssertionError("not on screen: " + text + " in " + shownTexts(activity));
    }

    /** A tap on this view: it goes to the view itself or the nearest parent that takes clicks, as a touch does. */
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

    /** Taps the shown text. */
    protected static void tap(Activity activity, String text) {
        tap(shownText(activity, text));
    }

    /**
     * Taps a tab: level 0 is the screen's own tab row, level 1 the tab row of the page shown under
     * it.
     */
    protected static void tapTab(Activity activity, int level, int position) {
        Map<View, Fragment> pages = new HashMap<>();
        if (activity instanceof FragmentActivity) {
            collectFragments(((FragmentActivity) activity).getSupportFragmentManager(), pages);
        }
        List<TabLayout> tabRows = new ArrayList<>();
        collectTabs(activity.getWindow().getDecorView(), pages, tabRows);
        ((ViewGroup) tabRows.get(level).getChildAt(0)).getChildAt(position).performClick();
        settle();
    }

    private static void collectTabs(View view, Map<View, Fragment> pages, List<TabLayout> tabRows) {
        Fragment page = pages.get(view);
        if (view.getVisibility() != View.VISIBLE || (page != null && !page.getUserVisibleHint())) {
            return;
        }
        if (view instanceof TabLayout) {
            tabRows.add((TabLayout) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTabs(group.getChildAt(i), pages, tabRows);
            }
        }
    }

    /** The text as the screen writes it: in traditional script while the app is set to it. */
    protected static String asShown(String text) {
        return AppSettings.getInstance().isTransLanMode() ? ContentUtils.s2t(text) : text;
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

    private static void collectFragments(FragmentManager manager, Map<View, Fragment> pages) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment == null) {
                continue;
            }
            if (fragment.getView() != null) {
                pages.put(fragment.getView(), fragment);
            }
            if (fragment.isAdded()) {
                collectFragments(fragment.getChildFragmentManager(), pages);
            }
        }
    }

    private static void collect(View view, Map<View, Fragment> pages, List<String> texts) {
        List<View> views = new ArrayList<>();
        collectViews(view, pages, views);
        for (View shown : views) {
            texts.add(((TextView) shown).getText().toString());
        }
    }

    private static void collectViews(View view, Map<View, Fragment> pages, List<View> views) {
        Fragment page = pages.get(view);
        if (view.getVisibility() != View.VISIBLE || (page != null && !page.getUserVisibleHint())) {
            return;
        }
        if (view instanceof TextView) {
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectViews(group.getChildAt(i), pages, views);
            }
        }
    }
}
