// Stand-in for the host platform's kd.bos.db.tx.TX: thread-bound transactions over the stand-in store.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes made on a thread while its outermost handle is open are recorded with a way to undo
 * them; closing the outermost handle after markRollback() undoes them, newest first.
 */
public final class TX {
    private static final ThreadLocal<State> STATE = new ThreadLocal<>();

    private static final class State {
        private int depth;
        private boolean rollback;
        private final List<Runnable> undos = new ArrayList<>();
    }

    private TX() {
    }

    public static TXHandle required() {
        State state = STATE.get();
        if (state == null) {
            state = new State();
            STATE.set(state);
        }
        state.depth++;
        return new TXHandle();
    }

    /** Called by the stand-in store for each write, with the step that undoes it. */
    public static void onWrite(Runnable undo) {
        State state = STATE.get();
        if (state != null) {
            state.undos.add(undo);
        }
    }

    static void markRollback() {
        State state = STATE.get();
        if (state != null) {
            state.rollback = true;
        }
    }

    static void close() {
        State state = STATE.get();
        if (state == null || --state.depth > 0) {
            return;
        }
        STATE.remove();
        if (state.rollback) {
            for (int i = state.undos.size() - 1; i >= 0; i--) {
                state.undos.get(i).run();
            }
        }
    }
}
