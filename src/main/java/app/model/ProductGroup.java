/*
 * Product group read from JSON, with getters for its id, title, description, price, picture and
 * item list, and a factory that wraps a JSONObject.
 */
package app.model;

import com.meta.chat.app.ApiConfig;

import java.util.List;

import org.json.JSONObject;

public class ProductGroup extends JsonModel {
  public ProductGroup(String json) {
    super(json);
  }

  public ProductGroup(JSONObject json) {
    super(json);
  }

  public int getId() {
    return getInt("id");
  }

  public String getTitle() {
    return getString("title");
  }

  public String getDescription() {
    return getString("des");
  }

  public String getPrice() {
    return getString("price");
  }

  /**
   * Reads the same price key as getPrice, but as an int.
   */
  public int getPriceValue() {
    return getInt("price");
  }

  /**
   * Always prefixes SERVER_BASE_URL and appends "&imgsize=0", so "img?id=4" gives SERVER_BASE_URL
   * + "img?id=4&imgsize=0".
   */
  public String getImageUrl() {
    return ApiConfig.SERVER_BASE_URL + getString("pic") + "&imgsize=0";
  }

  /**
   * The items string is parsed anew on each call.
   */
  public List<JsonItem> getItems() {
    return JsonModel.parseDataList(getString("items"));
  }

  public static JsonModel.JsonCreator<ProductGroup> getFactory() {
    return new JsonCreator<ProductGroup>() {
      @Override
      public ProductGroup create(JSONObject json) {
        return build(json);
      }

      public ProductGroup build(JSONObject json) {
        return new ProductGroup(json);
      }
    };
  }
}
