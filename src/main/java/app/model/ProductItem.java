/*
 * Single product read from JSON, with typed getters, two image URL builders and a factory that
 * wraps a JSONObject.
 */
package app.model;

import com.meta.chat.app.ApiConfig;

import org.json.JSONObject;

public class ProductItem extends JsonModel {
  public ProductItem(String json) {
    super(json);
  }

  public ProductItem(JSONObject json) {
    super(json);
  }

  public int getId() {
    return getInt("id");
  }

  public String getGoodId() {
    return getString("goodid");
  }

  public String getTitle() {
    return getString("title");
  }

  public String getPrice() {
    return getString("price");
  }

  public int getQuantity() {
    return getInt("qty");
  }

  public String getDescription() {
    return getString("des");
  }

  public String getLargeImageUrl() {
    String url = getString("pic");

    if (url.length() > 0) {
      if (url.startsWith("http://"))
        return getString("pic") + "&w=300&h=300";
      return ApiConfig.SERVER_BASE_URL + "upload/" + getString("pic") + "&w=300&h=300";
    }

    return "";
  }

  /**
   * Same rule as getLargeImageUrl, without the size suffix.
   */
  public String getImageUrl() {
    String url = getString("pic");

    if (url.length() > 0) {
      if (url.startsWith("http://"))
        return getString("pic");
      return ApiConfig.SERVER_BASE_URL + "upload/" + getString("pic");
    }

    return "";
  }

  public static JsonModel.JsonCreator<ProductItem> getFactory() {
    return new JsonCreator<ProductItem>() {
      @Override
      public ProductItem create(JSONObject json) {
        return build(json);
      }

      public ProductItem build(JSONObject json) {
        return new ProductItem(json);
      }
    };
  }
}
