/*
 * Holds one chat entry: the local username, the peer name, a creation time, a status code, an
 * unread counter and a free-form extra string, all reached through plain accessors. Ordering goes
 * through compareTo, which casts its argument and hands it to compareItems.
 */
package app.model;

public class ChatRecord implements Comparable {
	private String peerName;
	/**
	 * Milliseconds since the epoch; the three-argument constructor fills it from
	 * System.currentTimeMillis, while the no-argument constructor leaves it 0.
	 */
	private long createTime;
	private String username;

	private String extra;
	private int status;
	private int unreadCount;
	
	@Override
	public int compareTo(Object other) {
		// The cast makes any comparison against an object that is not a ChatRecord throw
		// ClassCastException.
		ChatRecord record = (ChatRecord)other;
		return compareItems(record);
	}
	
	public int compareItems(ChatRecord record) {
		return 0;
	}
	
	/**
	 * Leaves every string null and every number 0, so callers must fill the fields through the
	 * setters.
	 */
	public ChatRecord() {
	}
	
	/**
	 * New records start with status 0, no unread count and the current wall-clock time; the third
	 * argument is stored as extra.
	 */
	public ChatRecord(String username, String peerName, String value) {
		this.setUsername(username);
		this.setPeerName(peerName);
		this.setUnreadCount(0);
		this.setCreateTime(System.currentTimeMillis());
		this.setStatus(0);
		this.setExtra(value);
	}
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public int getUnreadCount() {
		return unreadCount;
	}
	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
	public String getPeerName() {
		return peerName;
	}
	public void setPeerName(String peerName) {
		this.peerName = peerName;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

}
