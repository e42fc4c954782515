// Stand-in for Ice 3.5 Ice.RequestFailedException (ZeroC Ice runtime, not served): a request that found no target.
package Ice;

public abstract class RequestFailedException extends RuntimeException
{
    public Identity id;
    public String facet;
    public String operation;

    protected RequestFailedException(Identity id, String facet, String operation)
    {
        super(operation + " on " + id + (facet == null || facet.isEmpty() ? "" : " -f " + facet));
        this.id = id;
        this.facet = facet;
        this.operation = operation;
    }
}
