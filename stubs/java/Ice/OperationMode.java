// Stand-in for Ice 3.5 Ice.OperationMode (ZeroC Ice runtime, not served).
package Ice;

public enum OperationMode
{
    Normal,
    Idempotent
}
