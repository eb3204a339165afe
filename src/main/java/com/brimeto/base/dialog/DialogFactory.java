/*
 * Keeps one dialog instance per context, id and dialog class in a static map. On the first request
 * it creates the instance reflectively through the class's no-arg constructor. getDialog and
 * removeDialog synchronize on the map itself. removeDialog drops every entry whose key begins with
 * the context's string form, and clear empties the map.
 */
package com.brimeto.base.dialog;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按Context、id和类型缓存dialog实例的工厂
 */
public class DialogFactory {
    /**
     * Holds each cached dialog until removeDialog or clear removes it.
     */
    private static final Map<String, BaseDialog> DIALOG_MAP = new HashMap(8);

    private static String createKey(String id,
                                    Context context, Class<? extends BaseDialog> clazz) {
        // For example
        // "<context.toString()>——delete_book_dialog_com.brimeto.base.dialog.ConfirmDialog".
        // removeDialog matches on the part before "——".
        return context.toString() + "——" + id + "_" + clazz.getName();
    }

    public static BaseDialog getDialog(String id, Context context, Class<? extends BaseDialog> clazz) {
        String key = createKey(id, context, clazz);
        synchronized (DIALOG_MAP) {
            BaseDialog dialog = null;
            // A cached entry is returned as is, so callers reuse the same fragment for the same
            // key.
            if (DIALOG_MAP.containsKey(key)) {
                dialog = DIALOG_MAP.get(key);
            }
            if (dialog == null) {
                try {
                    // If construction fails, the exception is printed, nothing is cached and null
                    // is returned.
                    dialog = clazz.newInstance();
                    /*just put dialog of single id in the map*/
                    DIALOG_MAP.put(key, dialog);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            return dialog;
        }
    }

    public static void removeDialog(Context context) {
        if (context == null) {
            return;
        }
        synchronized (DIALOG_MAP) {
            // Matching keys are collected first because removing entries while iterating keySet
            // would throw ConcurrentModificationException.
            List<String> list = new ArrayList<String>();
            for (String key : DIALOG_MAP.keySet()) {
                // keys are built by createKey, which puts "——" right after the context
                if (key.startsWith(context.toString() + "——")) {
                    list.add(key);
                }
            }

            for (String key : list) {
                DIALOG_MAP.remove(key);
            }

            list.clear();
        }
    }

    public static void clear() {
        DIALOG_MAP.clear();
    }
}
