package tracking;

import android.os.PowerManager;

import java.util.concurrent.TimeUnit;

/**
 * A task that renews the wake lock in the owning keeper.
 */
public final class WakeLockRenewer implements Runnable {
    public final WakeLockKeeper owner;

    /**
     * Construct a new renewer for a {@link WakeLockKeeper}.
     *
     * @param owner The {@code WakeLockKeeper} which owns this renewer and requested it
     * to be run.
     */
    public WakeLockRenewer(WakeLockKeeper owner) {
        this.owner = owner;
    }

    /**
     * Replaces the current wake lock with a new one held for the timeout plus ten seconds,
     * releases the old one and schedules the next renewal after the timeout. Does nothing
     * when no wake lock is held.
     */
    @Override
    public final void run() {
        synchronized (owner.lock) {
            PowerManager.WakeLock oldWakeLock = owner.wakeLock;
            if (oldWakeLock != null) {
                owner.wakeLock = owner.powerManager.newWakeLock(owner.wakeLockType,
                    owner.wakeLockTag);

                // Not reference counted, so one release frees it no matter how often it was
                // acquired.
                owner.wakeLock.setReferenceCounted(false);
                owner.wakeLock.acquire(owner.timeoutMillis + 10000L);

                oldWakeLock.release();

                // Reschedules itself, so renewal continues until wakeLock becomes null.
                owner.renewalTask = owner.executor.schedule(owner.renewTask, owner.timeoutMillis,
                    TimeUnit.MILLISECONDS);
            }
        }
    }

}
