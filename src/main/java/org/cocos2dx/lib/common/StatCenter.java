/*
 * Tracks the result of asynchronous tasks by string id in a process-wide singleton, so one side
 * can register or finish a task and another can poll its state. A caller gets an id from
 * genTaskId, marks it RUNNING with pending, then changes it with setOK or setFail; addOK and
 * addFail record a final result with no pending call before them. getStat reports the state, and
 * turns an overdue RUNNING entry into EXPIRED and removes it. Every access to the shared map locks
 * on the map itself.
 */
package org.cocos2dx.lib.common;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class StatCenter {
    private static final String TAG = StatCenter.class.getSimpleName();

    public static final String RUNNING = "RUNNING";
    public static final String OK = "OK";
    public static final String EXPIRED = "EXPIRED";
    public static final String NOTFOUND = "NOTFOUND";
    public static final String FAIL = "FAIL";

    private StatCenter() {}

    Map<String, Stat> mStatMap = new HashMap<String, Stat>();

    /**
     * expireAt is a wall-clock time in milliseconds; zero or a negative value, such as the -1 that
     * addStat stores, means the entry never expires.
     */
    private class Stat {
        public String result;
        public long expireAt;

        public Stat(String result, long expireAt) {
            this.result = result;
            this.expireAt = expireAt;
        }

        public boolean expired() {
            return this.expireAt > 0 && this.expireAt < System.currentTimeMillis();
        }

        public boolean running() {
            return RUNNING.equals(this.result);
        }
    }

    public String genTaskId(String s) {
        synchronized (this.mStatMap) {
            String id = s;
            // Builds s followed by the current millisecond time plus i, and returns the first such
            // id not already in the map.
            for (int i = 0; i < 10; i++) {
                // each try moves on a millisecond, so an id taken in this one is not built again
                id = String.format("%s%d", s, System.currentTimeMillis() + i);
                if (!this.mStatMap.containsKey(id)) {
                    break;
                }
            }
            return id;
        }
    }

    public void pending(String id, long expireAt) {
        synchronized (this.mStatMap) {
            this.mStatMap.put(id, new Stat(RUNNING, expireAt));
            Log.d(TAG, "GMDEV: pending taskid " + id + " expireAt " + String.valueOf(expireAt));
        }
    }

    /**
     * Only changes an entry that pending already registered; an unknown id is ignored, not added.
     */
    private void updateStat(String id, String result) {
        synchronized (this.mStatMap) {
            Stat s = this.mStatMap.get(id);
            if (s != null) {
                s.result = result;
            }
        }
    }

    private void addStat(String id, String result) {
        synchronized (this.mStatMap) {
            this.mStatMap.put(id, new Stat(result, -1));
        }
    }

    public void setOK(String id) {
        updateStat(id, OK);
    }

    public void setFail(String id) {
        updateStat(id, FAIL);
    }

    public void addOK(String id) {
        addStat(id, OK);
    }

    public void addFail(String id) {
        addStat(id, FAIL);
    }

    /**
     * doDel never removes a RUNNING entry: it stays until it is finished, or until it is polled
     * after its expiry, which removes it and returns EXPIRED. A finished result is removed only
     * when doDel is true, so a second call for that id then gets NOTFOUND.
     */
    public String getStat(String id, boolean doDel) {
        synchronized (mStatMap) {
            Stat s = this.mStatMap.get(id);
            if (s != null) {
                if (s.running()) {
                    if (s.expired()) {
                        mStatMap.remove(id);
                        return EXPIRED;
                    } else {
                        return RUNNING;
                    }
                }

                if (doDel) {
                    mStatMap.remove(id);
                }
                Log.d(TAG, "GMDEV: stat " + id + " found " + s);
                return s.result;
            } else {
                Log.d(TAG, "GMDEV: stat " + id + " not found");
                return NOTFOUND;
            }
        }
    }

    static volatile StatCenter sInst;

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to threads
     * that skip the lock.
     */
    public static StatCenter getInstance() {
        if (sInst == null) {
            synchronized (StatCenter.class) {
                if (sInst == null) {
                    sInst = new StatCenter();
                }
            }
        }
        return sInst;
    }
}
