// Stand-in for Ice 3.5 Ice.SystemException (ZeroC Ice runtime, not served): a failure of the runtime itself.
package Ice;

public abstract class SystemException extends RuntimeException
{
}
