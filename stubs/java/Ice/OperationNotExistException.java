// Stand-in for Ice 3.5 Ice.OperationNotExistException (ZeroC Ice runtime, not served): the servant lacks the operation.
package Ice;

public class OperationNotExistException extends RequestFailedException
{
    public OperationNotExistException(Identity id, String facet, String operation)
    {
        super(id, facet, operation);
    }
}
