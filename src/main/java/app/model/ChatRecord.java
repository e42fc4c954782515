package app.model;

/**
 * Raw Comparable: compareItems always returns 0, so a stable sort keeps insertion order. Comparing
 * with a non-ChatRecord throws ClassCastException.
 */
public class ChatRecord implements Comparable {
	private String peerName;
	private long createTime;
	private String content;

	private String extra;
	private int status;
	private int retryCount;
	
	@Override
	public int compareTo(Object other) {
		ChatRecord record = (ChatRecord)other;
		return compareItems(record);
	}
	
	public int compareItems(ChatRecord record) {
		return 0;
	}
	
	public ChatRecord() {
	}
	
	/**
	 * New records start with status 0, no retries and the current wall-clock time; the third
	 * argument is stored as extra.
	 */
	public ChatRecord(String content, String peerName, String value) {
		this.setContent(content);
		this.setPeerName(peerName);
		this.setRetryCount(0);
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
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int getRetryCount() {
		return retryCount;
	}
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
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
