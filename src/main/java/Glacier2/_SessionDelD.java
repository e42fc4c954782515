/*
 * Runs Session.destroy on an in-process servant by filling a fresh Current with the "destroy"
 * operation, Normal mode and the given context, then wrapping the servant call in an anonymous
 * Direct that the servant's __collocDispatch executes. The Direct is destroyed in a finally block.
 * Ice system exceptions propagate unchanged, and any other Throwable is passed to
 * LocalExceptionWrapper.throwWrapper.
 */
package Glacier2;

import Ice.Current;
import Ice.DispatchStatus;
import Ice.Instrumentation.InvocationObserver;
import Ice.OperationMode;
import Ice.OperationNotExistException;
import Ice.SystemException;
import Ice._ObjectDelD;

import IceInternal.Direct;
import IceInternal.LocalExceptionWrapper;

public final class _SessionDelD extends _ObjectDelD implements _SessionDel
{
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
                                // The type check is against Session, so a non-null object of
                                // another type yields OperationNotExistException naming this
                                // Current's identity, facet and operation.
                                if(__obj != null && !(__obj instanceof Session))
                                {
                                    throw new OperationNotExistException(__current.id, __current.facet,
                                                                         __current.operation);
                                }
                                Session servant = (Session)__obj;
                                servant.destroy(__current);
                                return DispatchStatus.DispatchOK;
                            }
                        };
            try
            {
                // No result is produced, so a successful dispatch simply falls through to the
                // finally block.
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
}
