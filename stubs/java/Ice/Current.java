// Stand-in for Ice 3.5 Ice.Current (ZeroC Ice runtime, not served): the facts of one request.
package Ice;

public final class Current
{
    public ObjectAdapter adapter;
    public Identity id;
    public String facet;
    public String operation;
    public OperationMode mode;
    public java.util.Map<String, String> ctx;
}
