/*
 * Concrete TabIndicator that adds nothing, so it behaves as a plain GradientDrawable.
 */
package com.brimeto.base.vtablayout;

public class QTabIndicator extends TabIndicator {
}
