// Stand-in for the host platform's kd.bos.context.RequestContext: the request context bound to the current thread.
package kd.bos.context;

public final class RequestContext {

    /** The user a thread acts as when nothing else was bound to it. */
    private static final long DEFAULT_USER_ID = 1L;

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final long currUserId;

    private RequestContext(long currUserId) {
        this.currUserId = currUserId;
    }

    /** The thread's context; a default one is created and bound when the thread has none. */
    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        if (context == null) {
            context = new RequestContext(DEFAULT_USER_ID);
            CURRENT.set(context);
        }
        return context;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** Binds a copy of the given context to the current thread and returns the copy. */
    public static RequestContext copyAndSet(RequestContext source) {
        RequestContext copy = new RequestContext(source.currUserId);
        CURRENT.set(copy);
        return copy;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
