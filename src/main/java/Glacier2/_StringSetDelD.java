/*
 * Runs the three StringSet operations, add, get and remove, against an in-process servant by
 * calling its methods with an Ice Current rather than sending a request. Each method fills a fresh
 * Current with the operation name, Idempotent mode and the caller's context, then wraps the
 * servant call in an anonymous Direct that the servant's __collocDispatch executes. The Direct is
 * destroyed in a finally block. Ice system exceptions pass through unchanged, and every other
 * Throwable goes to LocalExceptionWrapper.throwWrapper.
 */
package Glacier2;

import Ice.Current;
import Ice.DispatchStatus;
import Ice.Instrumentation.InvocationObserver;
import Ice.OperationMode;
import Ice.OperationNotExistException;
import Ice.StringSeqHolder;
import Ice.SystemException;
import Ice._ObjectDelD;

import IceInternal.Direct;
import IceInternal.LocalExceptionWrapper;

public final class _StringSetDelD extends _ObjectDelD implements _StringSetDel
{
    /**
     * additions is final so the anonymous Direct can use it; the same array reference reaches
     * servant.add.
     */
    @Override
    public void add(final String[] additions, java.util.Map<java.lang.String, java.lang.String> context, 
        InvocationObserver __observer)
        throws LocalExceptionWrapper
    {
        final Current __current = new Current();
        // All three operations here are recorded as Idempotent, the Ice mode for calls that can be
        // repeated with the same effect.
        __initCurrent(__current, "add", OperationMode.Idempotent, context);
        try
        {
            final Direct __direct = new Direct(__current)
                        {
                            @Override
                            public DispatchStatus run(Ice.Object __obj)
                            {
                                // A non-null object that is not a StringSet is reported as
                                // OperationNotExistException using the Current's identity, facet
                                // and the operation name "add".
                                if(__obj != null && !(__obj instanceof StringSet))
                                {
                                    throw new OperationNotExistException(__current.id, __current.facet,
                                                                         __current.operation);
                                }
                                StringSet servant = (StringSet)__obj;
                                servant.add(additions, __current);
                                return DispatchStatus.DispatchOK;
                            }
                        };
            try
            {
                // A user-exception status leads throwUserException to raise the stored exception,
                // which the Throwable handler below passes to throwWrapper.
                if(__direct.getServant().__collocDispatch(__direct) == DispatchStatus.DispatchUserException)
                {
                    __direct.throwUserException();
                }
            }
            finally
            {
                // Destroying the Direct in finally ties its lifetime to this one call, on success
                // or failure.
                __direct.destroy();
            }
        }
        catch(SystemException ex)
        {
            throw ex;
        }
        catch(java.lang.Throwable ex)
        {
            LocalExceptionWrapper.throwWrapper(ex);
        }
    }

    @Override
    public String[] get(java.util.Map<java.lang.String, java.lang.String> context, 
        InvocationObserver __observer)
        throws LocalExceptionWrapper
    {
        final Current __current = new Current();
        __initCurrent(__current, "get", OperationMode.Idempotent, context);
        // StringSeqHolder carries the String[] out of the callback, since the inner class can only
        // assign through a final reference.
        final StringSeqHolder __result = new StringSeqHolder();
        try
        {
            final Direct __direct = new Direct(__current)
                        {
                            @Override
                            public DispatchStatus run(Ice.Object __obj)
                            {
                                if(__obj != null && !(__obj instanceof StringSet))
                                {
                                    throw new OperationNotExistException(__current.id, __current.facet,
                                                                         __current.operation);
                                }
                                StringSet servant = (StringSet)__obj;
                                __result.value = servant.get(__current);
                                return DispatchStatus.DispatchOK;
                            }
                        };
            try
            {
                if(__direct.getServant().__collocDispatch(__direct) == DispatchStatus.DispatchUserException)
                {
                    __direct.throwUserException();
                }
                // The finally block still runs after this return, so the Direct is destroyed once
                // the array has been read.
                return __result.value;
            }
            finally
            {
                __direct.destroy();
            }
        }
        catch(SystemException ex)
        {
            throw ex;
        }
        catch(java.lang.Throwable ex)
        {
            LocalExceptionWrapper.throwWrapper(ex);
        }
        // Reached only if throwWrapper returns normally; Java requires a return on that path.
        return __result.value;
    }

    /**
     * Mirrors add, passing the deletions array unchanged to servant.remove under the operation
     * name "remove".
     */
    @Override
    public void remove(final String[] deletions, java.util.Map<java.lang.String, java.lang.String> context, 
        InvocationObserver __observer)
        throws LocalExceptionWrapper
    {
        final Current __current = new Current();
        __initCurrent(__current, "remove", OperationMode.Idempotent, context);
        try
        {
            final Direct __direct = new Direct(__current)
                        {
                            @Override
                            public DispatchStatus run(Ice.Object __obj)
                            {
                                if(__obj != null && !(__obj instanceof StringSet))
                                {
                                    throw new OperationNotExistException(__current.id, __current.facet,
                                                                         __current.operation);
                                }
                                StringSet servant = (StringSet)__obj;
                                servant.remove(deletions, __current);
                                return DispatchStatus.DispatchOK;
                            }
                        };
            try
            {
                if(__direct.getServant().__collocDispatch(__direct) == DispatchStatus.DispatchUserException)
                {
                    __direct.throwUserException();
                }
            }
            finally
            {
                __direct.destroy();
            }
        }
        catch(SystemException ex)
        {
            throw ex;
        }
        catch(java.lang.Throwable ex)
        {
            // Non-system failures during removal, including any rethrown user exception, leave
            // through throwWrapper.
            LocalExceptionWrapper.throwWrapper(ex);
        }
    }
}
