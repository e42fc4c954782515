/*
 * Red-packet record read from JSON through typed accessors. Integer fields give -1 and string
 * fields give "" when absent.
 */
package app.model;

import org.json.JSONObject;

public class RedPacket extends JsonModel {

	int sequence;
	public RedPacket(String json) {
		super(json);
	}

	public RedPacket(JSONObject json) {
		super(json);
	}

	public int getId() {
		return getInt("id");
	}
	public int getRedpackId() {
		return getInt("redpackid");
	}

	public String getUserId() {
		return getString("userid");
	}
	public String getUserName() {
		return getString("username");
	}
	public String getName() {
		return getString("name");
	}
	public String getTaId() {
		return getString("taid");
	}
	public String getTaName() {
		return getString("taname");
	}
	public String getTname() {
		return getString("tname");
	}
	public int getAmount() {
		return  getInt("amount");
	}
	//title
	public String getTitle() {
		return  getString("title");
	}
	public int getState() {
		return  getInt("state");
	}
	public void setState(int state) {
		// Stored as text through put, so getState returns the new value while toString still
		// returns the original JSON.
		put("state",state);
	}
	public String getCreateTime() {
		return  getString("createtime");
	}

	/**
	 * Lets parseArray build a RedPacket for each element of a JSON array.
	 */
	public static JsonCreator<RedPacket> creator() {
		return new JsonCreator<RedPacket>() {
			@Override
			public RedPacket create(JSONObject jo) {
				return build(jo);
			}

			public RedPacket build(JSONObject jo) {
				return new RedPacket(jo);
			}
		};
	}

}
