/*
 * Mutable, selectable filter entry with an id, a display name and a sort order. toString returns
 * the name, so the object shows as that text. createUnlimited builds an entry with id -1, the name
 * "不限" and sort order 0.
 */
package app.model;

public class FilterOption
{
  private int optionId;

  private String optionName;

  private int sortOrder;

  public FilterOption()
  {
  }

  /**
   * The no-arg constructor instead leaves the fields at 0 and null.
   */
  public FilterOption(int optionId, String optionName, int sortOrder)
  {
    this.optionId = optionId;
    this.optionName = optionName;
    this.sortOrder = sortOrder;
  }

  public int getOptionId()
  {
    return optionId;
  }

  public void setOptionId(int optionId)
  {
    this.optionId = optionId;
  }

  public String getOptionName()
  {
    return optionName;
  }

  public void setOptionName(String optionName)
  {
    this.optionName = optionName;
  }

  @Override
  public String toString()
  {
    return optionName;
  }

  public int getSortOrder()
  {
    return sortOrder;
  }

  public void setSortOrder(int sortOrder)
  {
    this.sortOrder = sortOrder;
  }

  public static FilterOption createUnlimited()
  {
    FilterOption option = new FilterOption();
    option.setOptionId(-1);
    option.setOptionName("不限");
    return option;
  }
}
