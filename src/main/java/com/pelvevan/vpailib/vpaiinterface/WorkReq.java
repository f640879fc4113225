package com.pelvevan.vpailib.vpaiinterface;

/**
 * A job that a {@link WorkThread} runs.
 */
public interface WorkReq {
    void execute();

    /** Asks a running or queued job to stop. */
    void cancel();
}
