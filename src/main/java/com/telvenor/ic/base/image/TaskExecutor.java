/*
 * Holds one single-threaded executor, so tasks submitted to it run one at a time in submission
 * order.
 */
package com.telvenor.ic.base.image;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {

    static TaskExecutor instance;
    ExecutorService executor = Executors.newSingleThreadExecutor();
}
