// Stand-in for Ice 3.5 Ice.UserException (ZeroC Ice runtime, not served): an exception an operation declares.
package Ice;

public abstract class UserException extends Exception
{
}
