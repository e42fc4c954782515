/*
 * Builds the chain of areas from the root down to a given id by querying AreaDao, then exposes its
 * first three levels. The constructor starts at tid and walks parent ids until one is 0 or less,
 * inserting each parent at the front, so index 0 is the root. For example, tid 57 whose parent 8
 * has parent 0 gives [8, 57]: the top is 8, the middle is 57 and the leaf is null. An unknown tid
 * leaves the path empty.
 */
package app.model;

import android.content.Context;

import app.db.AreaDao;

import java.util.ArrayList;
import java.util.List;

public class CategoryPath
{
  private int targetId = -1;
  private List<Category> path;

  public CategoryPath(Context context, int tid)
  {
    this.targetId = tid;
    path = new ArrayList<Category>();

    AreaDao areaDao = new AreaDao(context);
    Category category = areaDao.queryArea(tid);

    if (category == null) return;

    path.add(category);

    while (category.getParentId() > 0)
    {
      category = areaDao.queryArea(category.getParentId());
      path.add(0, category);
    }
  }

  public int getTargetId()
  {
    return targetId;
  }

  public Category getTopCategory()
  {
    if (path.size() > 0)
    {
      return path.get(0);
    }

    return null;
  }

  public Category getMiddleCategory()
  {
    if (path.size() > 1)
    {
      return path.get(1);
    }

    return null;
  }

  public Category getLeafCategory()
  {
    if (path.size() > 2)
    {
      return path.get(2);
    }

    return null;
  }

  @Override
  public String toString()
  {
    // Names are joined with no separator.
    String path = "";

    for (Category category : this.path)
    {
      path += category.getCategoryName();
    }

    return path;
  }
}
