/*
 * A dialog cancel callback that marks its task by setting the task's cancelled flag.
 */
package com.brimeto.base.task;

import android.content.DialogInterface;

class DoWorkTaskCancelListener implements DialogInterface.OnCancelListener {
    DoWorkTask task;

    @Override
    public void onCancel(DialogInterface dialog) {
        task.cancelled = true;
    }
}
