/*
 * Creates a Glacier2 session through a SessionManager servant reached in-process, passing the user
 * id and SessionControl proxy straight to its create method along with a Current describing the
 * call. Unlike the SessionControl, Session and StringSet calls, create can fail with a user
 * exception. The callback captures that exception and reports it through the dispatch status, so
 * it can be rethrown outside the callback.
 */
package Glacier2;

import Ice.Current;
import Ice.DispatchStatus;
import Ice.Instrumentation.InvocationObserver;
import Ice.OperationMode;
import Ice.OperationNotExistException;
import Ice.SystemException;
import Ice.UserException;
import Ice._ObjectDelD;

import IceInternal.Direct;
import IceInternal.LocalExceptionWrapper;

public final class _SessionManagerDelD extends _ObjectDelD implements _SessionManagerDel
{
    /**
     * userId and control are final so the anonymous Direct can read them inside run.
     */
    @Override
    public SessionPrx create(final String userId, final SessionControlPrx control, 
        java.util.Map<String, String> context, InvocationObserver __observer)
        throws LocalExceptionWrapper,
               CannotCreateSessionException
    {
        final Current __current = new Current();
        __initCurrent(__current, "create", OperationMode.Normal, context);
        final SessionPrxHolder __result = new SessionPrxHolder();
        try
        {
            final Direct __direct = new Direct(__current)
                        {
                            @Override
                            public DispatchStatus run(Ice.Object __obj)
                            {
                                if(__obj != null && !(__obj instanceof SessionManager))
                                {
                                    throw new OperationNotExistException(__current.id, __current.facet,
                                                                         __current.operation);
                                }
                                SessionManager servant = (SessionManager)__obj;
                                try
                                {
                                    __result.value = servant.create(userId, control, __current);
                                    return DispatchStatus.DispatchOK;
                                }
                                catch(UserException __ex)
                                {
                                    // setUserException stores the exception on the Direct, and the
                                    // DispatchUserException status tells the code below to rethrow
                                    // it with throwUserException.
                                    setUserException(__ex);
                                    return DispatchStatus.DispatchUserException;
                                }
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
        catch(CannotCreateSessionException ex)
        {
            // CannotCreateSessionException is declared by create, so it leaves unwrapped; any
            // other user exception falls to the Throwable handler and is passed to throwWrapper.
            throw ex;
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
