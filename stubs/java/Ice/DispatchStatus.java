// Stand-in for Ice 3.5 Ice.DispatchStatus (ZeroC Ice runtime, not served): how a dispatch ended.
package Ice;

public enum DispatchStatus
{
    DispatchOK,
    DispatchUserException
}
