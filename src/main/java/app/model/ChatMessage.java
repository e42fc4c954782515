/*
 * Chat message held on the device, created from a ServerMessage, from local text, or as a bare
 * timestamp marker. Setting the content also scans it for an opt= section and merges its pairs
 * into the options string. getOptionsJson and the room, id, top and utype getters parse that
 * string on each call. Tag helpers split a type-5 tag message on "||", and parts default to a
 * single text part built from the content.
 */
package app.model;

import android.text.TextUtils;

import util.NumberUtils;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ChatMessage implements Comparable
{
  private long timestamp;
  private String content;
  private String options = "";
  private int mediaType;
  private int direction; // to target or from target
  private int sex;

  private String targetName;
  private String senderName;
  private String parts;

  private int localId;

  private int tagType;
  private String tagMessage;
  private String extraInfo;
  private boolean read = false;
  private int sendState = 0;

  /**
   * Casts the argument, so comparing with anything other than a ChatMessage throws
   * ClassCastException.
   */
  @Override
  public int compareTo( Object other )
  {
    return compareOrder((ChatMessage) other);
  }

  public ChatMessage()
  {
  }

  public ChatMessage(ServerMessage message)
  {
    // The server-side state is kept as the local id.
    setLocalId(message.getState());
    // Date.parse turns the sendtime string into epoch milliseconds and throws
    // IllegalArgumentException when it cannot parse it.
    setTimestamp(Date.parse(message.getSendTime()));
    setTagType(message.getTagType());
    setTargetName(message.getTaName());
    setDirection(0);
    setSenderName(message.getName());
    setTagMessage(message.getTagMsg());
    // Options must be set before the content, because setContent merges any opt= pairs into the
    // current options. The reverse order would let setOptions overwrite them.
    setOptions(message.getString("options"));
    setContent(message.getMsg());
    setSex(message.getSex());
    setParts(message.getString("parts"));
  }

  /**
   * A locally written message gets direction 1, media type 0 and the current time. Its parts hold
   * the text as one part, and JSONObject.quote escapes it inside double quotes.
   */
  public ChatMessage(String targetName, String userName, String msg)
  {
    setTimestamp(System.currentTimeMillis());
    setContent(msg);
    setMediaType(0);
    setDirection(1);
    setTargetName(targetName);
    setSenderName(userName);
    setParts("{'type':'text','text':" + JSONObject.quote(msg) + "}");
  }

  public ChatMessage(String targetName, String userName, String msg, int sex, int room, int top)
  {
    setTimestamp(System.currentTimeMillis());
    setContent(msg);
    setMediaType(0);
    setDirection(1);
    setTargetName(targetName);
    setSenderName(userName);
    setSex(sex);
    // Assigned after setContent, so this replaces any options parsed from msg.
    options = "{'room':'" + room + "','top':'" + top + "'}";

    setParts("{'type':'text','text':" + JSONObject.quote(msg) + "}");
  }

  private void parseOptions()
  {
    // For content "hi opt=room::3;top::1>", the match is "opt=room::3;top::1>". Trimming and the
    // two replacements then give "room':'3','top':'1", which becomes "{'room':'3','top':'1'}" when
    // options is empty.
    Pattern pattern = Pattern.compile("opt=[^>]+?[|>]");
    Matcher matcher = pattern.matcher(content);

    if (!matcher.find()) return;

    String opt = matcher.group();
    // Drops the four characters of "opt=" and the closing | or >.
    opt = opt.substring(4, opt.length() - 1);

    opt = opt.replaceAll("::", "':'");
    opt = opt.replaceAll(";", "','");

    // An options string longer than three characters is treated as an existing object: its opening
    // brace is dropped and the new pairs go in front.
    if (options != null && options.length() > 3)
    {
      options = "{'" + opt + "'," + options.substring(1);
    } else
    {
      options = "{'" + opt + "'}";
    }
  }

  /**
   * Content must not be null, since startsWith is called on it.
   */
  public void detectMediaType()
  {
    if (getContent().startsWith(ServerMessage.PICTURE_TAG))
    {
      setMediaType(1);
    } else if (getContent().startsWith(ServerMessage.VOICE_TAG))
    {
      setMediaType(2);
    } else
    {
      setMediaType(0);
    }
  }

  /**
   * Every pair compares equal, so a stable sort such as Collections.sort leaves the order
   * unchanged.
   */
  public int compareOrder(ChatMessage another)
  {
    return 0;
  }

  public long getTimestamp()
  {
    return timestamp;
  }

  public void setTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
  }

  public String getContent()
  {
    return content;
  }

  public void setContent(String content)
  {
    this.content = content;
    parseOptions();
  }

  public String getTargetName()
  {
    return targetName;
  }

  public void setTargetName(String targetName)
  {
    this.targetName = targetName;
  }

  public int getDirection()
  {
    return direction;
  }

  public void setDirection(int direction)
  {
    this.direction = direction;
  }

  public int getMediaType()
  {
    return mediaType;
  }

  public void setMediaType(int mediaType)
  {
    this.mediaType = mediaType;
  }

  public int getTagType()
  {
    return tagType;
  }

  public void setTagType(int tagType)
  {
    this.tagType = tagType;
  }

  public int getLocalId()
  {
    return localId;
  }

  public void setLocalId(int localId)
  {
    this.localId = localId;
  }

  public String getSenderName()
  {
    return senderName;
  }

  public void setSenderName(String senderName)
  {
    this.senderName = senderName;
  }

  /**
   * Marker message with direction 3 and only a timestamp; content, options and parts stay at their
   * defaults.
   */
  public static ChatMessage createWithTimestamp(long timestamp)
  {
    ChatMessage message = new ChatMessage();
    message.setTimestamp(timestamp);
    message.setDirection(3);
    return message;
  }

  public String getTagMessage()
  {
    return tagMessage;
  }

  public void setTagMessage(String content)
  {
    tagMessage = content;
  }

  public String getExtraInfo()
  {
    return extraInfo;
  }

  public void setExtraInfo(String extraInfo)
  {
    this.extraInfo = extraInfo;
  }

  /**
   * For tag type 5 with the tag message "a||b||7", head is "a", tail is "b" and number is 7. Fewer
   * pieces give "" or 0, and other tag types always give these empty values.
   */
  public String getTagHead()
  {
    if (getTagType() == 5) return getTagMessage().split("\\|\\|")[0];
    return "";
  }

  public String getTagTail()
  {
    if (getTagType() == 5)
    {
      String[] splits = getTagMessage().split("\\|\\|");
      return splits.length > 1 ? splits[1] : "";
    }

    return "";
  }

  public int getTagNumber()
  {
    if (getTagType() == 5)
    {
      String[] splits = getTagMessage().split("\\|\\|");
      // A third piece that isn't a number falls back to the default 0 passed here.
      return splits.length > 2 ? NumberUtils.parseIntOrDefault(splits[2], 0) : 0;
    }

    return 0;
  }

  public String getOptions()
  {
    return options;
  }

  public JsonItem getOptionsJson()
  {
    return new JsonItem(getOptions());
  }

  public List<JsonItem> getPartList()
  {
    return JsonModel.parseDataList(getParts());
  }

  public void setOptions(String options)
  {
    this.options = options;
  }

  public String getRoom() {
    return getOptionsJson().getString("room");
  }

  public String getOptionId() {
    return getOptionsJson().getString("id");
  }

  public int getOptionTop() {
    return getOptionsJson().getInt("top");
  }

  public int getSex()
  {
    return sex;
  }

  public void setSex(int sex)
  {
    this.sex = sex;
  }

  /**
   * Filled from the content on first read and then stored, so later content changes don't change
   * the parts.
   */
  public String getParts()
  {
    if (TextUtils.isEmpty(parts))
      parts = "{'type':'text','text':" + JSONObject.quote(content) + "}";

    return parts;
  }

  public void setParts(String parts)
  {
    this.parts = parts;
  }

  /**
   * Each branch parses the options again, and an unrecognised utype maps to Text.
   */
  public MessageType getUserType() {
    if ((getOptionsJson().getString("utype")).equals("sharebook")) {
      return MessageType.VoiceBook;
    } else if ((getOptionsJson().getString("utype")).equals("picture")) {
      return MessageType.Picture;
    } else if ((getOptionsJson().getString("utype")).equals("audio")) {
      return MessageType.Audio;
    } else if ((getOptionsJson().getString("utype")).equals("video")) {
      return MessageType.Video;
    } else if ((getOptionsJson().getString("utype")).equals("qa")) {
      return MessageType.QA;
    } else if ((getOptionsJson().getString("utype")).equals("redpack")) {
      return MessageType.Redpack;
    } else {
      return MessageType.Text;
    }
  }

  /**
   * setRead(null) would fail when unboxing into the primitive field.
   */
  public Boolean getRead() {
    return read;
  }

  public void setRead(Boolean read) {
    this.read = read;
  }

  public int getSendState() {
    return sendState;
  }

  public void setSendState(int sendState) {
    this.sendState = sendState;
  }
}
