// Stand-in for Ice 3.5 Ice.IntHolder (ZeroC Ice runtime, not served): carries an int result.
package Ice;

public final class IntHolder
{
    public int value;
}
