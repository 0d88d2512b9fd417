/*
 * Each factory counts its own threads from 1 with an AtomicInteger, so threads created at the same
 * time still get distinct names such as "name-1" and "name-2".
 */
package est.map.data;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Threads of the tile loaders, named "name-N", at the given priority. */
public class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();
    private final int priority;
    private final String name;

    public NamedThreadFactory(int priority, String name) {
        this.priority = priority;
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
        // setPriority throws IllegalArgumentException for a priority outside Thread.MIN_PRIORITY
        // to Thread.MAX_PRIORITY.
        thread.setPriority(priority);
        return thread;
    }
}
