package app.model;

/**
 * Raw Comparable: compareTo casts its argument, so comparing with any other type throws
 * ClassCastException.
 */
public class ConversationItem implements Comparable {
	private String chatId;
	private long timestamp;
	private String title;
	private int unreadCount = 0;
	private String subtitle;
	private String lastContent;
	private String avatarUrl;
	private String extra;
	private int type;
	
	@Override
	public int compareTo(Object other) {
		ConversationItem record = (ConversationItem)other;
		return compareItems(record);
	}
	
	/**
	 * Always 0, so every pair ranks equal and a stable sort keeps the input order.
	 */
	public int compareItems(ConversationItem record) {
		return 0;
	}
	
	public ConversationItem() {
	}
	
	/**
	 * chatId comes from the message content and subtitle from the sender name; lastContent,
	 * avatarUrl, extra and type stay unset.
	 */
	public ConversationItem(ChatMessage msg, int unreadCount) {
		this.setTimestamp(msg.getTimestamp());
		this.setTitle(msg.getTargetName());
		this.setChatId(msg.getContent());
		this.setUnreadCount(unreadCount);
		this.setSubtitle(msg.getSenderName());		
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getChatId() {
		return chatId;
	}
	public void setChatId(String chatId) {
		this.chatId = chatId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getUnreadCount() {
		return unreadCount;
	}
	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
	/**
	 * A delta of 0 clears the count instead of leaving it unchanged; negative deltas subtract.
	 */
	public void addUnread(int i) {
		if (i == 0) {
			unreadCount = 0;
		} else {
			unreadCount += i;
		}
	}
	public String getSubtitle() {
		return subtitle;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	public String getLastContent() {
		return lastContent;
	}
	public void setLastContent(String lastContent) {
		this.lastContent = lastContent;
	}
	public String getAvatarUrl() {
		return avatarUrl;
	}
	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
	public String getExtra() {
		return extra;
	}
	public void setExtra(String extra) {
		this.extra = extra;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}
