/*
 * Message as delivered by the server, held as JSON with string and int getters, plus one local
 * state value kept outside the JSON. The tag field is itself JSON text, parsed once into a cached
 * JsonItem. getTagType, getTagMsg and the head and tail helpers all read that cached item.
 * getDisplayText turns the sender and the message type into a notification line.
 */
package app.model;

import java.util.List;

import org.json.JSONObject;

public class ServerMessage extends JsonModel
{
  /**
   * Content prefixes; ChatMessage.detectMediaType matches the picture and voice ones.
   */
  public static final String VISIT_TAG = "#visit";
  public static final String HELLO_TAG = "#hello";
  public static final String PICTURE_TAG = "#picture";
  public static final String VOICE_TAG = "#voice";

  public ServerMessage(String json)
  {
    super(json);
  }

  public ServerMessage(JSONObject json)
  {
    super(json);
  }

  /**
   * Held outside the JSON and changed only through setState; ChatMessage copies it as the local id.
   */
  private int state = 0;

  public int getState()
  {
    return state;
  }

  public void setState(int state)
  {
    this.state = state;
  }

  public String getMsg()
  {
    return getString("msg");
  }

  public List<JsonItem> getParts() {
    return JsonItem.parseDataList(getString("parts"));
  }

  public String getSendTime()
  {
    return getString("sendtime");
  }

  public void setSendTime(String value)
  {
    put("sendtime", value);
  }

  public String getTaName()
  {
    return getString("taname");
  }

  public String getName()
  {
    return getString("name");
  }

  public int getMsgType()
  {
    return getInt("msgtype");
  }

  /**
   * Filled on the first getTag call and never reset here, so a later change to the tag key through
   * put isn't reflected.
   */
  JsonItem cachedTag;

  public JsonItem getTag()
  {
    if (cachedTag == null) cachedTag = new JsonItem(getString("tag"));
    return cachedTag;
  }

  public int getTagType()
  {
    return getTag().getInt("type");
  }

  public String getTagMsg()
  {
    return getTag().getString("msg");
  }

  /**
   * The options string is parsed into a new item on each call.
   */
  public JsonItem getOptions()
  {
    return new JsonItem(getString("options"));
  }

  public int getRoom()
  {
    return getOptions().getInt("room");
  }

  /**
   * Replaces the options with top 1 and room 0.
   */
  public void applyDefaultOptions()
  {
    put("options", "{'top':'1','room':'0'}");
  }

  public int getSex()
  {
    return getInt("sex");
  }

  /**
   * For a type-5 message "a||b", head is "a" and tail is "b". A message without "||" gives itself
   * as head and "" as tail.
   */
  public String getTagHead()
  {
    if (getTagType() == 5) return getTagMsg().split("\\|\\|")[0];
    return "";
  }

  public String getTagTail()
  {
    if (getTagType() == 5)
    {
      String[] splits = getTagMsg().split("\\|\\|");
      return splits.length > 1 ? splits[1] : "";
    }

    return "";
  }

  /**
   * Messages whose taname is "admin" are shown as a system notice first. Otherwise msgtype 1, 0
   * and 2 each get their own sender text, and any other type falls back to the system notice with
   * the message.
   */
  public String getDisplayText()
  {
    if (getTaName().equals("admin")) return "系统提示：" + getMsg();

    int type = getMsgType();

    if (type == 1)
    {
      return getName() + "正在看你";
    }
    if (type == 0)
    {
      return getName() + "发了私信";
    }

    if (type == 2)
    {
      return "“" + getName() + "”发了小纸条在许愿墙";
    }

    return "系统提示：" + getMsg();
  }

  public static JsonModel.JsonCreator<ServerMessage> getFactory() {
    return new JsonCreator<ServerMessage>() {
      @Override
      public ServerMessage create(JSONObject json) {
        return build(json);
      }

      public ServerMessage build(JSONObject json) {
        return new ServerMessage(json);
      }
    };
  }
}
