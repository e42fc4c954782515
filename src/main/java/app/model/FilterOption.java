package app.model;

public class FilterOption
{
  private int optionId;

  private String optionName;

  private int sortOrder;

  public FilterOption()
  {
  }

  public FilterOption(int tid, String title, int sort)
  {
    optionId = tid;
    optionName = title;
    sortOrder = sort;
  }

  public int getOptionId()
  {
    return optionId;
  }

  public void setOptionId(int categoryId)
  {
    this.optionId = categoryId;
  }

  public String getOptionName()
  {
    return optionName;
  }

  public void setOptionName(String categoryName)
  {
    this.optionName = categoryName;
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

  public void setSortOrder(int parentId)
  {
    this.sortOrder = parentId;
  }

  /**
   * Same "no restriction" convention as Category: id -1, name "不限", sort order 0.
   */
  public static FilterOption createUnlimited()
  {
    FilterOption option = new FilterOption();
    option.setOptionId(-1);
    option.setOptionName("不限");
    return option;
  }
}
