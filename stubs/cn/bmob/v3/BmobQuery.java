// Stand-in for the Bmob cloud SDK (cn.bmob.v3), which no registry serves: a query on one table of
// the local store (see LocalStore). Conditions all hold together; and() adds sub-queries that must
// all match, or() sub-queries of which one must match. Rows keep the store's order unless order()
// names fields; skip and limit (10 unless set, as in Bmob) then cut out one page.
package cn.bmob.v3;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListener;

public class BmobQuery<T> {

    /**
     * Accepted for the callers' sake; the local store answers the same way under every policy.
     */
    public enum CachePolicy {
        NETWORK_ELSE_CACHE,
        CACHE_THEN_NETWORK
    }

    private static final int EQUAL = 0;
    private static final int NOT_EQUAL = 1;
    private static final int CONTAINS = 2;

    private static class Condition {
        final int kind;
        final String key;
        final Object value;

        Condition(int kind, String key, Object value) {
            this.kind = kind;
            this.key = key;
            this.value = value;
        }

        boolean matches(JSONObject row) {
            Object stored = row.isNull(key) ? null : row.opt(key);
            switch (kind) {
                case EQUAL:
                    return same(stored, value);
                case NOT_EQUAL:
                    return !same(stored, value);
                default:
                    return stored instanceof String && value != null && ((String) stored).contains(value.toString());
            }
        }
    }

    private String tableName;
    private final List<Condition> conditions = new ArrayList<>();
    private final List<BmobQuery<T>> allOf = new ArrayList<>();
    private final List<List<BmobQuery<T>>> anyOf = new ArrayList<>();
    private String order;
    private int skip;
    private int limit = 10;
    private Set<String> keys;

    public BmobQuery() {
    }

    public BmobQuery(String tableName) {
        this.tableName = tableName;
    }

    public BmobQuery<T> addWhereEqualTo(String key, Object value) {
        conditions.add(new Condition(EQUAL, key, value));
        return this;
    }

    public BmobQuery<T> addWhereNotEqualTo(String key, Object value) {
        conditions.add(new Condition(NOT_EQUAL, key, value));
        return this;
    }

    /**
     * Matches rows whose text field holds value as a substring.
     */
    public BmobQuery<T> addWhereContains(String key, String value) {
        conditions.add(new Condition(CONTAINS, key, value));
        return this;
    }

    public BmobQuery<T> and(List<BmobQuery<T>> queries) {
        allOf.addAll(queries);
        return this;
    }

    public BmobQuery<T> or(List<BmobQuery<T>> queries) {
        anyOf.add(new ArrayList<>(queries));
        return this;
    }

    /**
     * A comma list of fields; a leading '-' sorts that field descending.
     */
    public BmobQuery<T> order(String order) {
        this.order = order;
        return this;
    }

    public BmobQuery<T> setSkip(int skip) {
        this.skip = skip;
        return this;
    }

    /**
     * The limit is taken as given, with no upper cap, whereas Bmob returns at most 500 rows per
     * query.
     */
    public BmobQuery<T> setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    /**
     * A comma list of the fields to return; objectId, createdAt and updatedAt always come too.
     */
    public BmobQuery<T> addQueryKeys(String keys) {
        this.keys = new HashSet<>();
        for (String key : keys.split(",")) {
            this.keys.add(key.trim());
        }
        this.keys.addAll(Arrays.asList("objectId", "createdAt", "updatedAt"));
        return this;
    }

    /**
     * The policy is dropped, so the listener is called once under CACHE_THEN_NETWORK, whereas Bmob
     * can call it twice: once from its cache and once from the network.
     */
    public BmobQuery<T> setCachePolicy(CachePolicy policy) {
        return this;
    }

    /**
     * Gives the page of matching rows as objects of the class that the listener names (its type
     * argument, read from the listener's class). That class's simple name is the table unless the
     * query was made with one.
     */
    public void findObjects(final FindListener<T> listener) {
        LocalStore.work(new Runnable() {
            @Override
            public void run() {
                List<T> found = null;
                BmobException error = null;
                try {
                    Class<?> type = rowType(listener);
                    if (type == null) {
                        throw LocalStore.error(LocalStore.ERROR_LOCAL, "cannot tell the row class of " + listener.getClass(), null);
                    }
                    JSONArray rows = select(tableName != null ? tableName : type.getSimpleName());
                    Gson gson = new Gson();
                    found = new ArrayList<>();
                    for (int i = 0; i < rows.length(); i++) {
                        @SuppressWarnings("unchecked")
                        T item = (T) gson.fromJson(rows.getJSONObject(i).toString(), type);
                        found.add(item);
                    }
                } catch (BmobException e) {
                    error = e;
                } catch (JSONException | RuntimeException e) {
                    error = LocalStore.error(LocalStore.ERROR_LOCAL, e.toString(), e);
                    found = null;
                }
                final List<T> list = found;
                final BmobException e = error;
                LocalStore.answer(new Runnable() {
                    @Override
                    public void run() {
                        listener.done(list, e);
                    }
                });
            }
        });
    }

    /**
     * Gives the page of matching rows as they are stored, from the table the query was made with.
     */
    public void findObjectsByTable(final QueryListener<JSONArray> listener) {
        LocalStore.work(new Runnable() {
            @Override
            public void run() {
                JSONArray found = null;
                BmobException error = null;
                try {
                    found = select(tableName);
                } catch (BmobException e) {
                    error = e;
                }
                final JSONArray rows = found;
                final BmobException e = error;
                LocalStore.answer(new Runnable() {
                    @Override
                    public void run() {
                        listener.done(rows, e);
                    }
                });
            }
        });
    }

    private JSONArray select(String table) throws BmobException {
        JSONArray rows = LocalStore.read(table);
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && matches(row)) {
                found.add(row);
            }
        }
        if (order != null) {
            Collections.sort(found, byOrder(order.split(",")));
        }
        JSONArray page = new JSONArray();
        for (int i = Math.max(skip, 0); i < found.size() && page.length() < limit; i++) {
            page.put(keys == null ? found.get(i) : pick(found.get(i)));
        }
        return page;
    }

    private boolean matches(JSONObject row) {
        for (Condition condition : conditions) {
            if (!condition.matches(row)) {
                return false;
            }
        }
        for (BmobQuery<T> query : allOf) {
            if (!query.matches(row)) {
                return false;
            }
        }
        for (List<BmobQuery<T>> queries : anyOf) {
            boolean any = false;
            for (BmobQuery<T> query : queries) {
                if (query.matches(row)) {
                    any = true;
                    break;
                }
            }
            if (!any && !queries.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private JSONObject pick(JSONObject row) {
        JSONObject picked = new JSONObject();
        for (String key : keys) {
            if (row.has(key)) {
                try {
                    picked.put(key, row.get(key));
                } catch (JSONException e) {
                    // has(key) was true, so get(key) does not throw
                }
            }
        }
        return picked;
    }

    private static Comparator<JSONObject> byOrder(final String[] fields) {
        return new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                for (String field : fields) {
                    field = field.trim();
                    boolean descending = field.startsWith("-");
                    String key = descending ? field.substring(1) : field;
                    if (key.isEmpty()) {
                        continue;
                    }
                    int result = compareValues(a.isNull(key) ? null : a.opt(key), b.isNull(key) ? null : b.opt(key));
                    if (result != 0) {
                        return descending ? -result : result;
                    }
                }
                return 0;
            }
        };
    }

    /**
     * A missing value sorts first. Numbers compare by value, also with a number written as text;
     * everything else compares as text.
     */
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean same(Object stored, Object wanted) {
        if (stored == null || wanted == null) {
            return stored == wanted;
        }
        return compareValues(stored, wanted) == 0;
    }

    private static BigDecimal number(Object value) {
        try {
            return new BigDecimal(String.valueOf(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Class<?> rowType(FindListener<?> listener) {
        Class<?> type = listener.getClass();
        while (type != null && type.getSuperclass() != FindListener.class) {
            type = type.getSuperclass();
        }
        Type parent = type != null ? type.getGenericSuperclass() : null;
        if (parent instanceof ParameterizedType) {
            Type argument = ((ParameterizedType) parent).getActualTypeArguments()[0];
            if (argument instanceof ParameterizedType) {
                argument = ((ParameterizedType) argument).getRawType();
            }
            if (argument instanceof Class) {
                return (Class<?>) argument;
            }
        }
        return null;
    }
}
