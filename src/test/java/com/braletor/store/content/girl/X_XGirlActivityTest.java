package com.braletor.store.content.girl;

import com.braletor.StoreTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class X_XGirlActivityTest extends StoreTestBase {

    /** No site tile of the store leads here (no site has type 4), so it starts as its tile would start it. */
    @Test
    public void theChannelShowsItsPicksAndLoves() throws Exception {
        putRows("BXGJingxuan", rows(novel("4__201", "精选言情", "甲", 0)));
        putRows("WMLove", rows(novel("21__202", "心动之书", "乙", 0)));

        final X_XGirlActivity channel = start(X_XGirlActivity.Instance(app()), X_XGirlActivity.class);
        idleUntil(() -> shows(channel, "精选言情"), 10000);
        tapTab(channel, 0, 1);
        idleUntil(() -> shows(channel, "心动之书"), 10000);
        tapTab(channel, 0, 2);
        idleUntil(() -> shows(channel, "心动之书"), 10000);
    }
}
