// Stand-in for HermesEventBus (xiaofei.library.hermeseventbus), which no registry serves. The
// original carries events between processes; this app runs in one, so every call goes to
// greenrobot's EventBus.getDefault(), and subscribers registered here also get the events
// posted straight through EventBus.getDefault(), and the other way round. Subscribers are
// found by greenrobot's @Subscribe, with its thread modes.
package xiaofei.library.hermeseventbus;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

public class HermesEventBus {
    private static final HermesEventBus sDefault = new HermesEventBus();

    private HermesEventBus() {
    }

    public static HermesEventBus getDefault() {
        return sDefault;
    }

    /** Nothing to connect: there is no other process. */
    public void init(Context context) {
    }

    public void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
