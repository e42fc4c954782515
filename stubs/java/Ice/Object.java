// Stand-in for Ice 3.5 Ice.Object (ZeroC Ice runtime, not served): a servant.
package Ice;

public interface Object
{
    /**
     * Runs a request made in the same process on this servant.
     */
    default DispatchStatus __collocDispatch(IceInternal.Direct request)
    {
        return request.run(this);
    }
}
