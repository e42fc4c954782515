// Stand-in for Ice 3.5 Ice.ObjectAdapter (ZeroC Ice runtime, not served): the in-process servant registry.
package Ice;

public final class ObjectAdapter
{
    private final java.util.Map<Identity, java.util.Map<String, Object>> _servants =
        new java.util.HashMap<Identity, java.util.Map<String, Object>>();

    public synchronized void addFacet(Object servant, Identity id, String facet)
    {
        java.util.Map<String, Object> facets = _servants.get(id);
        if(facets == null)
        {
            facets = new java.util.HashMap<String, Object>();
            _servants.put(id, facets);
        }
        facets.put(facet, servant);
    }

    /**
     * Returns the servant for the identity and facet, or null if there is none.
     */
    public synchronized Object findFacet(Identity id, String facet)
    {
        java.util.Map<String, Object> facets = _servants.get(id);
        return facets == null ? null : facets.get(facet);
    }
}
