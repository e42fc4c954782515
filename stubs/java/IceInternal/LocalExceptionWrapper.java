// Stand-in for Ice 3.5 IceInternal.LocalExceptionWrapper (ZeroC Ice runtime, not served): carries a failure of a direct call to its caller.
package IceInternal;

public class LocalExceptionWrapper extends Exception
{
    public LocalExceptionWrapper(Throwable ex)
    {
        super(ex);
    }

    /**
     * Throws the failure, as the cause of a LocalExceptionWrapper.
     */
    public static void throwWrapper(Throwable ex)
        throws LocalExceptionWrapper
    {
        throw new LocalExceptionWrapper(ex);
    }
}
