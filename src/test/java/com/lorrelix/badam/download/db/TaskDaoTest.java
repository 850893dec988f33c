/*
 * Checks the task store's add, read, update and delete under Robolectric against a fresh DbHelper.
 * Two tasks are added, a duplicate task id is refused without touching the stored row, an update
 * replaces a row's fields, and a delete leaves only the other task.
 */
package com.lorrelix.badam.download.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.lua.LuaCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskDaoTest {

    private TaskMode task(String taskId, int status) {
        TaskMode task = new TaskMode();
        task.mTaskId = taskId;
        task.mDownloadUrl = "http://localhost/" + taskId + ".apk";
        task.mStatus = status;
        task.mContentLength = 1000;
        return task;
    }

    @Test
    public void rowsAreAddedReadUpdatedAndDeleted() throws Exception {
        // Clears the DbHelper singleton, so getInstance builds a new helper over this test's
        // application.
        LuaCalls.setStatic(DbHelper.class, "dbHelper", null);
        TaskDao dao = DbHelper.getInstance(RuntimeEnvironment.getApplication()).taskDao();

        assertTrue(dao.addTask(task("a", TaskMode.STATUS_PENDING)) > 0);
        assertTrue(dao.addTask(task("b", TaskMode.STATUS_PENDING)) > 0);
        // The duplicate add returns -1, and the PENDING check that follows shows the first row was
        // not replaced by the FAILED copy.
        assertEquals(-1, dao.addTask(task("a", TaskMode.STATUS_FAILED)));
        assertEquals(TaskMode.STATUS_PENDING, dao.getTask("a").mStatus);

        TaskMode update = task("a", TaskMode.STATUS_FINISHED);
        update.mSoFar = 1000;
        // The update object is built fresh, with no row id read from the store, and still changes
        // exactly one row.
        assertEquals(1, dao.updateTask(update));
        TaskMode read = dao.getTask("a");
        assertEquals(TaskMode.STATUS_FINISHED, read.mStatus);
        assertEquals(1000, read.mSoFar);
        assertEquals("http://localhost/a.apk", read.mDownloadUrl);

        // Deletes by the row just read back, which carries its database id.
        dao.delete(read);
        assertNull(dao.getTask("a"));
        assertEquals(1, dao.getAllTask().size());
        assertEquals("b", dao.getAllTask().get(0).mTaskId);
    }
}
