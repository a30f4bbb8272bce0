/*
 * Holds the state for a wake lock that WakeLockRenewer replaces on a single-thread scheduler, with
 * each renewal scheduling the next one timeoutMillis later. The renewer does nothing while
 * wakeLock is null.
 */
package tracking;

import android.os.PowerManager;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds a wake lock that is renewed periodically to keep the CPU awake.
 */
public class WakeLockKeeper {

    public final long timeoutMillis;

    public final int wakeLockType;

    public final String wakeLockTag;

    /**
     * Guards wakeLock and renewalTask; the renewer reads and replaces both only while holding it.
     */
    public final Object lock = new Object();

    public final ScheduledExecutorService executor;

    public final PowerManager powerManager;

    public PowerManager.WakeLock wakeLock;

    public final Runnable renewTask;

    public ScheduledFuture renewalTask;

    public WakeLockKeeper(PowerManager powerManager, int wakeLockType, String wakeLockTag,
                   long period, TimeUnit unit) {
        this.powerManager = powerManager;
        this.executor = new ScheduledThreadPoolExecutor(1,
               new ThreadPoolExecutor.DiscardPolicy());
        this.wakeLockType = wakeLockType;
        this.wakeLockTag = wakeLockTag;
        // A period of 5 in MINUTES gives 300000. Each new lock is held 10000 ms longer than this,
        // so it outlasts the delay before the next renewal.
        this.timeoutMillis = TimeUnit.MILLISECONDS.convert(period, unit);
        this.renewTask = new WakeLockRenewer(this);
    }
}
