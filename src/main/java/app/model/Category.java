/*
 * Mutable node of a category tree holding an id, a display name, its child categories and the id
 * of its parent. toString returns the name, so the object shows as its name wherever it is turned
 * into text. createUnlimited builds an entry with id -1 and the name "不限", with null children and
 * parent 0.
 */
package app.model;

import java.util.List;

public class Category
{
  private int categoryId;

  private String categoryName;

  private List<Category> children;

  private int parentId;

  public Category()
  {
  }

  /**
   * This constructor leaves parentId at 0.
   */
  public Category(int categoryId, String categoryName, List<Category> children)
  {
    this.categoryId = categoryId;
    this.categoryName = categoryName;
    this.children = children;
  }

  public int getCategoryId()
  {
    return categoryId;
  }

  public void setCategoryId(int categoryId)
  {
    this.categoryId = categoryId;
  }

  public String getCategoryName()
  {
    return categoryName;
  }

  public void setCategoryName(String categoryName)
  {
    this.categoryName = categoryName;
  }

  public List<Category> getChildren()
  {
    return children;
  }

  public void setChildren(List<Category> children)
  {
    this.children = children;
  }

  @Override
  public String toString()
  {
    return categoryName;
  }

  public static Category createUnlimited()
  {
    Category category = new Category();
    category.setCategoryId(-1);
    category.setCategoryName("不限");
    return category;
  }

  public int getParentId()
  {
    return parentId;
  }

  public void setParentId(int parentId)
  {
    this.parentId = parentId;
  }

}
