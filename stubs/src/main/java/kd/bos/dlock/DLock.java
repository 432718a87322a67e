// Stand-in for the host platform's kd.bos.dlock.DLock: a named lock held within this JVM.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The lock belongs to the handle that took it, not to a thread: another handle of the same name
 * cannot take it until the owner unlocks, even on the same thread.
 */
public final class DLock {

    /** Lock name -> the handle holding it. Guarded by itself. */
    private static final Map<String, DLock> OWNERS = new HashMap<>();

    private final String name;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    /** Takes the lock only if it is free now. */
    public boolean tryLock() {
        return tryLock(0L);
    }

    /**
     * Waits up to {@code waitMillis} for the lock. True when this handle holds it afterwards
     * (also when it held it already).
     */
    public boolean tryLock(long waitMillis) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0L, waitMillis));
        synchronized (OWNERS) {
            while (true) {
                DLock owner = OWNERS.get(name);
                if (owner == null) {
                    OWNERS.put(name, this);
                    return true;
                }
                if (owner == this) {
                    return true;
                }
                long leftMillis = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (leftMillis <= 0) {
                    return false;
                }
                try {
                    OWNERS.wait(leftMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    /** Frees the lock if this handle holds it; otherwise does nothing. */
    public void unlock() {
        synchronized (OWNERS) {
            if (OWNERS.get(name) == this) {
                OWNERS.remove(name);
                OWNERS.notifyAll();
            }
        }
    }
}
