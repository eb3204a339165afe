/*
 * Exposes CommonToast's toast helpers under this package with nothing added.
 */
package com.braletor.app.util;

import com.brimeto.base.utils.CommonToast;

public class ToastUtil extends CommonToast {
}
