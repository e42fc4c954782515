package android.arch.lifecycle;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import android.arch.core.internal.FastSafeIterableMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class e_2 extends Lifecycle {

    /**
     * Insertion ordered. c() checks only eldest and newest, which holds only while older observers
     * are never behind newer ones, hence up passes go oldest first and down passes newest first.
     */
    private FastSafeIterableMap<LifecycleObserver, a_2> a = new FastSafeIterableMap<>();
    private int d = 0;

    private final LifecycleOwner c;

    private State b;

    private boolean e = false;
    private boolean f = false;

    /**
     * States of observers being notified; an observer added inside a callback is capped at the top
     * entry.
     */
    private ArrayList<State> g = new ArrayList<>();

    public e_2(@NonNull LifecycleOwner provider) {
        c = provider;
        b = State.INITIALIZED;
    }

    public void a(State state) {
        this.b = state;
    }

    public void a(Event event) {
        b = b(event);
        // Reentrant event: only flag it, and the running sync sees f and restarts with the new
        // state.
        if (e || d != 0) {
            f = true;
            return;
        }
        e = true;
        g();
        e = false;
    }

    private boolean c() {
        if (a.size() == 0) {
            return true;
        }
        State eldestObserverState = a.eldest().getValue().a;
        State newestObserverState = a.newest().getValue().a;
        return eldestObserverState == newestObserverState && b == newestObserverState;
    }

    private State c(LifecycleObserver observer) {
        Map.Entry<LifecycleObserver, a_2> previous = a.ceil(observer);

        State siblingState = previous != null ? previous.getValue().a : null;
        State parentState = !g.isEmpty() ? g.get(g.size() - 1)
                : null;
        return a(a(b, siblingState), parentState);
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        // The target never exceeds b, so an observer starting at DESTROYED gets no events.
        State initialState = b == State.DESTROYED ? State.DESTROYED : State.INITIALIZED;
        a_2 statefulObserver = new a_2(observer, initialState);
        a_2 previous = a.putIfAbsent(observer, statefulObserver);

        if (previous != null) {
            return;
        }
        // Read before d++, so only the outermost call syncs.
        boolean isReentrance = d != 0 || e;
        State targetState = c(observer);
        d++;
        // One event per step; stops if the observer removed itself in a callback.
        while ((statefulObserver.a.compareTo(targetState) < 0
                && a.contains(observer))) {
            b(statefulObserver.a);
            statefulObserver.a(c, d(statefulObserver.a));
            d();
            // the state or the siblings may have changed, so recalculate
            targetState = c(observer);
        }

        if (!isReentrance) {
            // we do sync only on the top level.
            g();
        }
        d--;
    }

    private void d() {
        g.remove(g.size() - 1);
    }

    private void b(State state) {
        g.add(state);
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        a.remove(observer);
    }

    public int b() {
        return a.size();
    }

    @Override
    public State getCurrentState() {
        return b;
    }

    static State b(Event event) {
        switch (event) {
            case ON_CREATE:
            case ON_STOP:
                return State.CREATED;
            case ON_START:
            case ON_PAUSE:
                return State.STARTED;
            case ON_RESUME:
                return State.RESUMED;
            case ON_DESTROY:
                return State.DESTROYED;
        }
        throw new IllegalArgumentException("Unexpected event value " + event);
    }

    private static Event c(State state) {
        switch (state) {
            case INITIALIZED:
                throw new IllegalArgumentException();
            case CREATED:
                return Event.ON_DESTROY;
            case STARTED:
                return Event.ON_STOP;
            case RESUMED:
                return Event.ON_PAUSE;
            case DESTROYED:
                throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException("Unexpected state value " + state);
    }

    private static Event d(State state) {
        switch (state) {
            case INITIALIZED:
            case DESTROYED:
                return Event.ON_CREATE;
            case CREATED:
                return Event.ON_START;
            case STARTED:
                return Event.ON_RESUME;
            case RESUMED:
                throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException("Unexpected state value " + state);
    }

    private void e() {
        Iterator<Map.Entry<LifecycleObserver, a_2>> ascendingIterator =
                a.iterator();
        while (ascendingIterator.hasNext() && !f) {
            Map.Entry<LifecycleObserver, a_2> entry = ascendingIterator.next();
            a_2 observer = entry.getValue();
            while (observer.a.compareTo(b) < 0 && !f
                    && a.contains(entry.getKey())) {

                b(observer.a);
                observer.a(c, d(observer.a));
                d();
            }
        }
    }

    private void f() {
        Iterator<Map.Entry<LifecycleObserver, a_2>> descendingIterator =
                a.descendingIterator();
        while (descendingIterator.hasNext() && !f) {
            Map.Entry<LifecycleObserver, a_2> entry = descendingIterator.next();
            a_2 observer = entry.getValue();
            while (observer.a.compareTo(b) > 0 && !f
                    && a.contains(entry.getKey())) {
                Event event = c(observer.a);
                // Both passes push the lower of the before and after states, so observers added
                // meanwhile stay at or below both.
                b(b(event));
                observer.a(c, event);
                d();
            }
        }
    }

    // happens only on the top of stack (never in reentrance),
    // so it doesn't have to take in account parents
    private void g() {
        while (!c()) {
            f = false;
            if (b.compareTo(a.eldest().getValue().a) < 0) {
                f();
            }
            Map.Entry<LifecycleObserver, a_2> newest = a.newest();
            // Skip the up pass if an event arrived during the down pass; newest is null once all
            // observers are removed.
            if (!f && newest != null
                    && b.compareTo(newest.getValue().a) > 0) {
                e();
            }
        }
        f = false;
    }

    /**
     * Returns the lower of the two, and a null second yields the first, e.g. (STARTED, null) gives
     * STARTED and (RESUMED, CREATED) gives CREATED.
     */
    static State a(@NonNull State state1, @Nullable State state2) {
        return state2 != null && state2.compareTo(state1) < 0 ? state2 : state1;
    }

    static class a_2 {
        State a;
        GenericLifecycleObserver b;

        a_2(LifecycleObserver observer, State state) {
            this.b = Lifecycling.getCallback(observer);
            this.a = state;
        }

        /**
         * Holds the lower of the old and new state while the callback runs, and the new state
         * after it returns.
         */
        void a(LifecycleOwner owner, Event event) {
            State newState = e_2.b(event);
            this.a = e_2.a(this.a, newState);
            b.onStateChanged(owner, event);
            this.a = newState;
        }
    }
}
