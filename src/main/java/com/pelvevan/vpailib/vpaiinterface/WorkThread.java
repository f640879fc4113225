package com.pelvevan.vpailib.vpaiinterface;

import java.util.LinkedList;

/**
 * Runs queued {@link WorkReq}s one after another on its own thread.
 */
public class WorkThread extends Thread {
    private final LinkedList<WorkReq> mReqs = new LinkedList<WorkReq>();
    private WorkReq mCurrent;
    private boolean mExit;

    public WorkThread(String name) {
        super(name);
    }

    public void addReq(WorkReq req) {
        synchronized (mReqs) {
            mReqs.add(req);
            mReqs.notifyAll();
        }
    }

    /** Drops the queued jobs and cancels the running one. */
    public void cancelReqsList() {
        synchronized (mReqs) {
            for (WorkReq req : mReqs) {
                req.cancel();
            }
            mReqs.clear();
            if (mCurrent != null) {
                mCurrent.cancel();
            }
        }
    }

    /** Ends the thread once the running job returns. */
    public void exit() {
        synchronized (mReqs) {
            mExit = true;
            mReqs.notifyAll();
        }
    }

    @Override
    public void run() {
        while (true) {
            WorkReq req;
            synchronized (mReqs) {
                while (mReqs.isEmpty() && !mExit) {
                    try {
                        mReqs.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (mExit) {
                    return;
                }
                req = mReqs.removeFirst();
                mCurrent = req;
            }
            try {
                req.execute();
            } finally {
                synchronized (mReqs) {
                    mCurrent = null;
                }
            }
        }
    }
}
