// Stand-in for Ice 3.5 Ice.Identity (ZeroC Ice runtime, not served): names one object.
package Ice;

/**
 * Names one object by name and category; equality and hashing use both fields.
 */
public final class Identity
{
    public String name;
    public String category;

    public Identity(String name, String category)
    {
        this.name = name;
        this.category = category;
    }

    @Override
    public boolean equals(java.lang.Object o)
    {
        if(!(o instanceof Identity))
        {
            return false;
        }
        Identity other = (Identity)o;
        return java.util.Objects.equals(name, other.name) && java.util.Objects.equals(category, other.category);
    }

    @Override
    public int hashCode()
    {
        return java.util.Objects.hash(name, category);
    }

    @Override
    public String toString()
    {
        return category == null || category.isEmpty() ? name : category + "/" + name;
    }
}
