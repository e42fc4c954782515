/*
 * Plain JsonModel with no accessors of its own, built from an object or string.
 */
package app.model;

import org.json.JSONObject;

public class JsonItem extends JsonModel
{
  public JsonItem(JSONObject json) {
    super(json);
  }

  public JsonItem(String json) {
    super(json);
  }
}
