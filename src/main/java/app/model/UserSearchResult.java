/*
 * Search response read from JSON: the user key holds one user object and the users key a list,
 * both turned into JsonItem on each call.
 */
package app.model;

import java.util.List;

import org.json.JSONObject;

public class UserSearchResult extends JsonModel {
  /**
   * Starts from an empty string as the JSON source.
   */
  public UserSearchResult() {
    super("");
  }

  public UserSearchResult(JSONObject json) {
    super(json);
  }

  public UserSearchResult(String json) {
    super(json);
  }

  public JsonItem getUser() {
    return new JsonItem(getString("user"));
  }

  public List<JsonItem> getUsers() {
    return JsonModel.parseDataList(getString("users"));
  }

  /**
   * create delegates to build, which wraps the JSONObject in a new UserSearchResult.
   */
  public static JsonModel.JsonCreator<UserSearchResult> getFactory() {
    return new JsonCreator<UserSearchResult>() {
      @Override
      public UserSearchResult create(JSONObject json) {
        return build(json);
      }

      public UserSearchResult build(JSONObject json) {
        return new UserSearchResult(json);
      }
    };
  }
}
