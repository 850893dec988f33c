/*
 * Tests the StatCenter singleton, which tracks task states by id. A pending task with a future
 * deadline reads RUNNING. A task past its deadline reads EXPIRED once and NOTFOUND afterwards.
 * setOK and setFail change only ids that are already known, addOK and addFail create entries, and
 * reading with true removes a finished result.
 */
package org.cocos2dx.lib.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatCenterTest {
    /**
     * The instance is shared by every test, so each test uses its own ids.
     */
    private final StatCenter center = StatCenter.getInstance();

    @Test
    public void pendingTaskRunsUntilItsDeadlineThenExpires() throws Exception {
        String id = center.genTaskId("share_");
        assertTrue(id.startsWith("share_"));
        center.pending(id, System.currentTimeMillis() + 60000);
        assertEquals(StatCenter.RUNNING, center.getStat(id, true));
        // Reading a RUNNING task with true did not remove it.
        assertEquals(StatCenter.RUNNING, center.getStat(id, false));

        String late = center.genTaskId("late_");
        center.pending(late, System.currentTimeMillis() - 1);
        assertEquals(StatCenter.EXPIRED, center.getStat(late, false));
        // The expired entry is gone after a single read, even though false was passed.
        assertEquals(StatCenter.NOTFOUND, center.getStat(late, false));
    }

    @Test
    public void resultsAreSetOnlyForKnownIdsAndReadOnceWhenDeleted() {
        String id = "known_1";
        center.pending(id, -1);
        center.setOK(id);
        assertEquals(StatCenter.OK, center.getStat(id, false));
        center.setFail(id);
        // The later setFail replaced OK, and reading with true removes the result.
        assertEquals(StatCenter.FAIL, center.getStat(id, true));
        assertEquals(StatCenter.NOTFOUND, center.getStat(id, false));

        // An unknown id is not added by setOK.
        center.setOK("unknown_1");
        assertEquals(StatCenter.NOTFOUND, center.getStat("unknown_1", false));
        center.addOK("added_1");
        center.addFail("added_2");
        assertEquals(StatCenter.OK, center.getStat("added_1", true));
        assertEquals(StatCenter.FAIL, center.getStat("added_2", true));
    }
}
