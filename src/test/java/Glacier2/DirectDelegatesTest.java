/*
 * Tests the _SessionDelD, _SessionControlDelD, _SessionManagerDelD and _StringSetDelD delegates
 * against anonymous servants. Each test registers a servant in an adapter under one identity
 * through target, then calls the delegate. It checks four things: that calls reach the servant
 * with the expected Current (identity, operation, context, mode); that return values and user
 * exceptions come back as the same objects; and that a servant of another type ends in an
 * OperationNotExistException wrapped in LocalExceptionWrapper.
 */
package Glacier2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import Ice.Current;
import Ice.Identity;
import Ice.ObjectAdapter;
import Ice.OperationMode;
import Ice.OperationNotExistException;
import Ice._ObjectDelD;
import IceInternal.LocalExceptionWrapper;

public class DirectDelegatesTest
{
    /**
     * JUnit makes a new instance per test method, so each test starts with its own adapter and
     * facets added by target do not carry over.
     */
    private final ObjectAdapter adapter = new ObjectAdapter();
    private final Identity id = new Identity("s1", "session");

    /**
     * Adds the servant under id with the same facet string the delegate is set up with, so every
     * call through the returned delegate finds this servant.
     */
    private <D extends _ObjectDelD> D target(D delegate, Ice.Object servant)
    {
        adapter.addFacet(servant, id, "");
        delegate.setup(adapter, id, "");
        return delegate;
    }

    @Test
    public void sessionAndSessionControlCallsReachTheServant() throws Exception
    {
        final List<Current> calls = new ArrayList<Current>();
        // Empty proxies used only as markers: assertSame shows the delegate returns the servant's
        // exact object.
        final StringSetPrx adapters = new StringSetPrx() {};
        final StringSetPrx categories = new StringSetPrx() {};
        final IdentitySetPrx identities = new IdentitySetPrx() {};
        // Each method records its Current so the assertions can read what the delegate passed for
        // identity, operation, context and mode.
        SessionControl control = new SessionControl()
        {
            public StringSetPrx adapterIds(Current c) { calls.add(c); return adapters; }
            public StringSetPrx categories(Current c) { calls.add(c); return categories; }
            public void destroy(Current c) { calls.add(c); }
            public int getSessionTimeout(Current c) { calls.add(c); return 30; }
            public IdentitySetPrx identities(Current c) { calls.add(c); return identities; }
        };
        _SessionControlDelD del = target(new _SessionControlDelD(), control);
        Map<String, String> ctx = Collections.singletonMap("k", "v");

        // Only this call passes a context; the later calls pass null.
        assertSame(adapters, del.adapterIds(ctx, null));
        assertSame(categories, del.categories(null, null));
        assertEquals(30, del.getSessionTimeout(null, null));
        assertSame(identities, del.identities(null, null));
        del.destroy(null, null);

        // Calls are recorded in order adapterIds, categories, getSessionTimeout, identities,
        // destroy, so index 2 is getSessionTimeout, expected as Idempotent, and index 4 is
        // destroy.
        assertEquals(5, calls.size());
        assertEquals(id, calls.get(0).id);
        assertEquals("adapterIds", calls.get(0).operation);
        assertEquals(ctx, calls.get(0).ctx);
        assertEquals(OperationMode.Idempotent, calls.get(2).mode);
        assertEquals("destroy", calls.get(4).operation);

        final List<String> destroyed = new ArrayList<String>();
        Session session = new Session()
        {
            public void destroy(Current c) { destroyed.add(c.operation); }
        };
        target(new _SessionDelD(), session).destroy(null, null);
        assertEquals(Arrays.asList("destroy"), destroyed);
    }

    @Test
    public void stringSetAddsRemovesAndGets() throws Exception
    {
        // Insertion order is kept, which the array comparison needs: adding a, b, c and removing b
        // gets {a, c}.
        final Set<String> set = new LinkedHashSet<String>();
        StringSet servant = new StringSet()
        {
            public void add(String[] a, Current c) { set.addAll(Arrays.asList(a)); }
            public String[] get(Current c) { return set.toArray(new String[0]); }
            public void remove(String[] d, Current c) { set.removeAll(Arrays.asList(d)); }
        };
        _StringSetDelD del = target(new _StringSetDelD(), servant);

        del.add(new String[] {"a", "b", "c"}, null, null);
        del.remove(new String[] {"b"}, null, null);
        assertArrayEquals(new String[] {"a", "c"}, del.get(null, null));
    }

    @Test
    public void sessionManagerCreatesOrRethrowsItsUserException() throws Exception
    {
        final SessionPrx session = new SessionPrx() {};
        final SessionControlPrx control = new SessionControlPrx() {};
        // One instance, so assertSame proves the delegate rethrows the servant's own exception
        // object.
        final CannotCreateSessionException refused = new CannotCreateSessionException();
        SessionManager manager = new SessionManager()
        {
            public SessionPrx create(String userId, SessionControlPrx c, Current current)
                throws CannotCreateSessionException
            {
                // Refuses any user but alice and any control other than the stub above.
                if(!"alice".equals(userId) || c != control)
                {
                    throw refused;
                }
                return session;
            }
        };
        _SessionManagerDelD del = target(new _SessionManagerDelD(), manager);

        assertSame(session, del.create("alice", control, null, null));
        try
        {
            del.create("bob", control, null, null);
            // Reached only if the refusal does not surface as CannotCreateSessionException.
            fail();
        }
        catch(CannotCreateSessionException ex)
        {
            assertSame(refused, ex);
        }
    }

    @Test
    public void servantOfAnotherTypeGivesOperationNotExist() throws Exception
    {
        // Implements none of the tested interfaces.
        Ice.Object other = new Ice.Object() {};
        assertOperationNotExist("destroy", () -> target(new _SessionDelD(), other).destroy(null, null));
        assertOperationNotExist("getSessionTimeout",
            () -> target(new _SessionControlDelD(), other).getSessionTimeout(null, null));
        assertOperationNotExist("create",
            () -> target(new _SessionManagerDelD(), other).create("alice", null, null, null));
        assertOperationNotExist("get", () -> target(new _StringSetDelD(), other).get(null, null));
    }

    /**
     * Lets the lambdas throw checked exceptions, which Runnable would not allow.
     */
    private interface Call
    {
        void run() throws Exception;
    }

    /**
     * Passes only when the call throws LocalExceptionWrapper whose cause is
     * OperationNotExistException naming this test's identity and the given operation; a normal
     * return hits fail.
     */
    private void assertOperationNotExist(String operation, Call call) throws Exception
    {
        try
        {
            call.run();
            fail();
        }
        catch(LocalExceptionWrapper ex)
        {
            assertTrue(ex.getCause() instanceof OperationNotExistException);
            OperationNotExistException cause = (OperationNotExistException)ex.getCause();
            assertEquals(id, cause.id);
            assertEquals(operation, cause.operation);
        }
    }
}
