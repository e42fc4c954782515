// Stand-in for Ice 3.5 Ice.StringSeqHolder (ZeroC Ice runtime, not served): carries a string sequence.
package Ice;

public final class StringSeqHolder
{
    public String[] value;
}
