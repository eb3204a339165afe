/*
 * Abstract GradientDrawable type that tab indicators extend; it declares no members of its own.
 */
package com.brimeto.base.vtablayout;

import android.graphics.drawable.GradientDrawable;

public abstract class TabIndicator extends GradientDrawable {
}
