/*
 * Summarises one conversation for a list: the constructor copies the time, target name, content
 * and sender name from a ChatMessage's getters, and the remaining profile fields (age, height,
 * area as text, plus an int type) are set separately. Unread counts are kept through
 * setUnreadCount or adjusted with addUnread. compareTo casts its argument and delegates to
 * compareItems.
 */
package app.model;

public class ConversationItem implements Comparable {
	private String lastMessage;
	private long timestamp;
	private String username;
	/**
	 * Starts at zero and only changes through setUnreadCount or addUnread.
	 */
	private int unreadCount = 0;
	private String name;
	private String age;
	private String height;
	private String area;
	private int type;
	
	@Override
	public int compareTo(Object other) {
		// Comparing against anything other than a ConversationItem throws ClassCastException.
		ConversationItem record = (ConversationItem)other;
		return compareItems(record);
	}
	
	public int compareItems(ConversationItem record) {
		return 0;
	}
	
	public ConversationItem() {
	}
	
	/**
	 * lastMessage comes from the message content and name from the sender name; age, height,
	 * area and type stay unset.
	 */
	public ConversationItem(ChatMessage msg, int unreadCount) {
		this.setTimestamp(msg.getTimestamp());
		this.setUsername(msg.getTargetName());
		this.setLastMessage(msg.getContent());
		this.setUnreadCount(unreadCount);
		this.setName(msg.getSenderName());		
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getLastMessage() {
		return lastMessage;
	}
	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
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
	/**
	 * Zero means reset rather than add nothing. For example, a count of 3 becomes 5 after
	 * addUnread(2) and drops to 0 after addUnread(0); a negative argument lowers the count.
	 */
	public void addUnread(int i) {
		if (i == 0) {
			unreadCount = 0;
		} else {
			unreadCount += i;
		}
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAge() {
		return age;
	}
	public void setAge(String age) {
		this.age = age;
	}
	public String getHeight() {
		return height;
	}
	public void setHeight(String height) {
		this.height = height;
	}
	public String getArea() {
		return area;
	}
	public void setArea(String area) {
		this.area = area;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}
