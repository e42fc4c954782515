/*
 * Runs the five SessionControl operations against a servant reached in-process, calling its Java
 * methods with an Ice Current instead of sending a request. Every method follows one pattern: fill
 * a fresh Current with the operation name, mode and context, wrap the servant call in an anonymous
 * Direct, let the servant's __collocDispatch invoke it, then destroy the Direct whatever happens.
 * Results leave the callback through a holder object. Ice system exceptions pass through
 * unchanged, while any other Throwable is handed to LocalExceptionWrapper.throwWrapper.
 */
package Glacier2;

import Ice.Current;
import Ice.DispatchStatus;
import Ice.Instrumentation.InvocationObserver;
import Ice.IntHolder;
import Ice.OperationMode;
import Ice.OperationNotExistException;
import Ice.SystemException;
import Ice._ObjectDelD;

import IceInternal.Direct;
import IceInternal.LocalExceptionWrapper;

/**
 * Extends _ObjectDelD for the inherited __initCurrent helper that every method here uses to
 * prepare its Current.
 */
public final class _SessionControlDelD extends _ObjectDelD implements _SessionControlDel
{
    @Override
    public StringSetPrx adapterIds(java.util.Map<String, String> context, InvocationObserver __observer)
        throws LocalExceptionWrapper
    {
        // A fresh Current per call means no two invocations share operation, mode or context
        // fields.
        final Current __current = new Current();
        // Records "adapterIds" with Normal mode; the Direct built below takes this Current, so it
        // must be filled in first.
        __initCurrent(__current, "adapterIds", OperationMode.Normal, context);
        // The holder is final so the anonymous Direct can assign its value field, since a plain
        // local could not be written from inside the inner class.
        final StringSetPrxHolder __result = new StringSetPrxHolder();
        try
        {
            // The anonymous run is the callback that __collocDispatch invokes with the target
            // object. getServant, used below, supplies the object whose __collocDispatch starts
            // the call.
            final Direct __direct = new Direct(__current)
                        {
                            @Override
                            public DispatchStatus run(Ice.Object __obj)
                            {
                                // Only a non-null object of another type is rejected here,
                                // reported as OperationNotExistException built from the Current's
                                // identity, facet and operation name.
                                if(__obj != null && !(__obj instanceof SessionControl))
                                {
                                    throw new OperationNotExistException(__current.id, __current.facet,
                                                                         __current.operation);
                                }
                                SessionControl servant = (SessionControl)__obj;
                                // The servant's answer goes into the holder rather than being
                                // returned, because run must return a DispatchStatus.
                                __result.value = servant.adapterIds(__current);
                                return DispatchStatus.DispatchOK;
                            }
                        };
            try
            {
                // A DispatchUserException status makes throwUserException raise the exception the
                // Direct holds; adapterIds declares no user exceptions, so one raised here reaches
                // the Throwable handler below.
                if(__direct.getServant().__collocDispatch(__direct) == DispatchStatus.DispatchUserException)
                {
                    __direct.throwUserException();
                }
                // Returning inside the try still runs the finally block first, so the Direct is
                // destroyed after the result has been read.
                return __result.value;
            }
            finally
            {
                // Runs on success and on every exception path, so the Direct is torn down once per
                // call whether dispatch returned or threw.
                __direct.destroy();
            }
        }
        catch(SystemException ex)
        {
            // Ice system exceptions are rethrown as they are, so callers see the original type
            // rather than a wrapper.
            throw ex;
        }
        catch(java.lang.Throwable ex)
        {
            // Any other Throwable, including a user exception from throwUserException, is passed
            // to throwWrapper, the exit this method declares for non-system failures.
            LocalExceptionWrapper.throwWrapper(ex);
        }
        // Java needs a return after the catch blocks because it cannot tell that throwWrapper
        // never returns normally; this line is reached only if it does return.
        return __result.value;
    }

    /**
     * Same sequence as adapterIds, but the servant's categories result is the value carried out
     * through the holder.
     */
    @Override
    public StringSetPrx categories(java.util.Map<String, String> context, InvocationObserver __observer)
        throws LocalExceptionWrapper
    {
        final Current __current = new Current();
        __initCurrent(__current, "categories", OperationMode.Normal, context);
        final StringSetPrxHolder __result = new StringSetPrxHolder();
        try
        {
            final Direct __direct = new Direct(__current)
                        {
                            @Override
                            public DispatchStatus run(Ice.Object __obj)
                            {
                                if(__obj != null && !(__obj instanceof SessionControl))
                                {
                                    throw new OperationNotExistException(__current.id, __current.facet,
                                                                         __current.operation);
                                }
                                SessionControl servant = (SessionControl)__obj;
                                __result.value = servant.categories(__current);
                                return DispatchStatus.DispatchOK;
                            }
                        };
            try
            {
                if(__direct.getServant().__collocDispatch(__direct) == DispatchStatus.DispatchUserException)
                {
                    __direct.throwUserException();
                }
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
        return __result.value;
    }

    /**
     * destroy has no result, so no holder is created and the method simply ends after the Direct
     * is destroyed.
     */
    @Override
    public void destroy(java.util.Map<String, String> context, InvocationObserver __observer)
        throws LocalExceptionWrapper
    {
        final Current __current = new Current();
        __initCurrent(__current, "destroy", OperationMode.Normal, context);
        try
        {
            final Direct __direct = new Direct(__current)
                        {
                            @Override
                            public DispatchStatus run(Ice.Object __obj)
                            {
                                if(__obj != null && !(__obj instanceof SessionControl))
                                {
                                    throw new OperationNotExistException(__current.id, __current.facet,
                                                                         __current.operation);
                                }
                                SessionControl servant = (SessionControl)__obj;
                                servant.destroy(__current);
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
            LocalExceptionWrapper.throwWrapper(ex);
        }
    }

    /**
     * getSessionTimeout yields a plain int, so an IntHolder takes the place of the proxy holders
     * used by the other methods.
     */
    @Override
    public int getSessionTimeout(java.util.Map<String, String> context, InvocationObserver __observer)
        throws LocalExceptionWrapper
    {
        final Current __current = new Current();
        // Unlike the other four operations here, this one is marked Idempotent in the Current.
        __initCurrent(__current, "getSessionTimeout", OperationMode.Idempotent, context);
        final IntHolder __result = new IntHolder();
        try
        {
            final Direct __direct = new Direct(__current)
                        {
                            @Override
                            public DispatchStatus run(Ice.Object __obj)
                            {
                                if(__obj != null && !(__obj instanceof SessionControl))
                                {
                                    throw new OperationNotExistException(__current.id, __current.facet,
                                                                         __current.operation);
                                }
                                SessionControl servant = (SessionControl)__obj;
                                __result.value = servant.getSessionTimeout(__current);
                                return DispatchStatus.DispatchOK;
                            }
                        };
            try
            {
                if(__direct.getServant().__collocDispatch(__direct) == DispatchStatus.DispatchUserException)
                {
                    __direct.throwUserException();
                }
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
        return __result.value;
    }

    /**
     * Returns an IdentitySetPrx through an IdentitySetPrxHolder and otherwise follows the same
     * flow as adapterIds.
     */
    @Override
    public IdentitySetPrx identities(java.util.Map<String, String> context, InvocationObserver __observer)
        throws LocalExceptionWrapper
    {
        final Current __current = new Current();
        __initCurrent(__current, "identities", OperationMode.Normal, context);
        final IdentitySetPrxHolder __result = new IdentitySetPrxHolder();
        try
        {
            final Direct __direct = new Direct(__current)
                        {
                            @Override
                            public DispatchStatus run(Ice.Object __obj)
                            {
                                if(__obj != null && !(__obj instanceof SessionControl))
                                {
                                    throw new OperationNotExistException(__current.id, __current.facet,
                                                                         __current.operation);
                                }
                                SessionControl servant = (SessionControl)__obj;
                                __result.value = servant.identities(__current);
                                return DispatchStatus.DispatchOK;
                            }
                        };
            try
            {
                if(__direct.getServant().__collocDispatch(__direct) == DispatchStatus.DispatchUserException)
                {
                    __direct.throwUserException();
                }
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
        return __result.value;
    }
}
