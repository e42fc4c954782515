// Stand-in for Ice 3.5 Ice.Instrumentation.InvocationObserver (ZeroC Ice runtime, not served); no observer is attached.
package Ice.Instrumentation;

public interface InvocationObserver
{
}
