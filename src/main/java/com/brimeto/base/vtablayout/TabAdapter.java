/*
 * Per-position tab data: icon, title, badge value, background value, and the tab count.
 */
package com.brimeto.base.vtablayout;

public interface TabAdapter {
    QTabView.TabIcon getIcon(int position);
    QTabView.TabTitle getTitle(int position);
    int getBadge(int position);
    int getBackground(int position);
    int getCount();
}
