// Stand-in for Ice 3.5 IceInternal.Direct (ZeroC Ice runtime, not served): one request run on a servant in the same process.
package IceInternal;

import Ice.Current;
import Ice.DispatchStatus;
import Ice.ObjectNotExistException;
import Ice.UserException;

public abstract class Direct
{
    private final Ice.Object _servant;
    private UserException _userException;

    /**
     * Finds the servant that the request in current is for.
     */
    public Direct(Current current)
    {
        _servant = current.adapter == null ? null : current.adapter.findFacet(current.id, current.facet);
        if(_servant == null)
        {
            throw new ObjectNotExistException(current.id, current.facet, current.operation);
        }
    }

    /**
     * Calls the operation on the servant.
     */
    public abstract DispatchStatus run(Ice.Object servant);

    public Ice.Object getServant()
    {
        return _servant;
    }

    /**
     * Keeps the user exception that run ended with, for throwUserException.
     */
    protected void setUserException(UserException ex)
    {
        _userException = ex;
    }

    public void throwUserException()
        throws UserException
    {
        throw _userException;
    }

    /**
     * Ends the request and drops the user exception it kept.
     */
    public void destroy()
    {
        _userException = null;
    }
}
