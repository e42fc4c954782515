package android.arch.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LifecycleRegistryTest {
    private final List<String> events = new ArrayList<>();

    private GenericLifecycleObserver observer(final String name) {
        return new GenericLifecycleObserver() {
            @Override
            public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
                events.add(name + ":" + event);
            }
        };
    }

    @Test
    public void observersFollowTheStateInOrderUntilRemoved() {
        final LifecycleRegistry[] holder = new LifecycleRegistry[1];
        // The registry holds its owner weakly, so the test keeps it.
        LifecycleOwner owner = new LifecycleOwner() {
            @Override
            public Lifecycle getLifecycle() {
                return holder[0];
            }
        };
        LifecycleRegistry registry = holder[0] = new LifecycleRegistry(owner);
        GenericLifecycleObserver first = observer("1");
        registry.addObserver(first);
        registry.addObserver(observer("2"));

        registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        registry.removeObserver(first);
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        registry.addObserver(observer("3"));

        assertEquals(Arrays.asList("1:ON_CREATE", "1:ON_START", "2:ON_CREATE", "2:ON_START",
                "2:ON_STOP", "3:ON_CREATE"), events);
        assertEquals(Lifecycle.State.CREATED, registry.getCurrentState());
        assertSame(registry, owner.getLifecycle());
    }
}
