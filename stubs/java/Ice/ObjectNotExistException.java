// Stand-in for Ice 3.5 Ice.ObjectNotExistException (ZeroC Ice runtime, not served): no servant has the identity and facet.
package Ice;

public class ObjectNotExistException extends RequestFailedException
{
    public ObjectNotExistException(Identity id, String facet, String operation)
    {
        super(id, facet, operation);
    }
}
