/*
 * Read-only view of an article JSON object, with typed getters over its keys. It also has a
 * factory that builds instances from a JSONObject and two string templates whose placeholders name
 * the same keys. List-valued keys such as parts and atts are held as strings and parsed into
 * JsonItem lists on every call.
 */
package app.model;

import com.meta.chat.app.ApiConfig;

import java.util.List;

import org.json.JSONObject;

public class ArticleItem extends JsonModel {
  public ArticleItem(JSONObject json) {
    super(json);
  }

  public ArticleItem(String json) {
    super(json);
  }

  public int getId() {
    return getInt("id");
  }

  public String getSubject() {
    return getString("subject");
  }

  public int getTotalReply() {
    return getInt("totalreply");
  }

  public String getTitleImageUrl() {
    String url = getString("titleimage");

    if (url.length() > 0) {
      if (url.startsWith("http://"))
        return getString("titleimage");
      return ApiConfig.UPLOAD_URL + getString("titleimage");
    }

    return "";
  }

  public String getSubtitle() {
    return getString("subtitle");  
  }

  public String getShortTitle() {
    return getString("shorttitle");
  }

  public String getSource() {
    return getString("source");
  }

  public String getDateline() {
    return getString("dateline");
  }

  public String getDescription() {
    return getString("description");
  }

  /**
   * Parsed anew on each call, so repeated calls give separate lists.
   */
  public List<JsonItem> getParts() {
    return JsonModel.parseDataList(getString("parts"));
  }

  public List<JsonItem> getAttachments() {
    return JsonModel.parseDataList(getString("atts"));
  }

  /**
   * create delegates to build, which wraps the JSONObject in a new ArticleItem.
   */
  public static JsonModel.JsonCreator<ArticleItem> getFactory() {
    return new JsonCreator<ArticleItem>() {
      @Override
      public ArticleItem create(JSONObject json) {
        return build(json);
      }

      public ArticleItem build(JSONObject json) {
        return new ArticleItem(json);
      }
    };
  }

  /**
   * Single-quoted, JSON-like text whose {name} placeholders match the keys the getters read. The
   * atts and parts values each hold one entry object with its own placeholders, placed between
   * <attarray> or <parts> tags and followed by a comma.
   */
  public static final String  ARTICLE_TEMPLATE =
          "{'subject':'{subject}','subtitle':'{subtitle}','shorttitle':'{shorttitle}'," +
          "'id':'{id}','dateline':'{dateline}','source':'{source}'," +
          "'atts':'<attarray>{\"tit\":\"{description}\",\"path\":\"{FilePath}\"},</attarray>'," +
          "'totalreply':'{totalreply}'," +
          "'parts':'<parts>{\"type\":\"{type}\",\"data\":\"{data}\"},</parts>'}";

  public static final String ARTICLE_BRIEF_TEMPLATE =
          "{'subject':'{subject}','subtitle':'{subtitle}'," +
          "'id':'{id}'," +
          "'totalreply':'{totalreply}','titleimage':'{titleimage}','description':'{description}'}";

}
