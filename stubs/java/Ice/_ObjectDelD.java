// Stand-in for Ice 3.5 Ice._ObjectDelD (ZeroC Ice runtime, not served): base of the same-process delegates.
package Ice;

public class _ObjectDelD
{
    private ObjectAdapter __adapter;
    private Identity __id;
    private String __facet;

    /**
     * Points this delegate at the servant registered in the adapter under the identity and facet.
     */
    public void setup(ObjectAdapter adapter, Identity id, String facet)
    {
        __adapter = adapter;
        __id = id;
        __facet = facet;
    }

    protected final void __initCurrent(Current current, String op, OperationMode mode,
                                       java.util.Map<String, String> context)
    {
        current.adapter = __adapter;
        current.id = __id;
        current.facet = __facet;
        current.operation = op;
        current.mode = mode;
        current.ctx = context;
    }
}
