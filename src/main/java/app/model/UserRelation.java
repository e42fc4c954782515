/*
 * Links a username to an account, with counters for praise, attention, photo access and a general
 * count, an optional remark and a shield label. The shield starts as a fixed label and every
 * counter starts at 0. toString lists every field except remark and count.
 */
package app.model;

public class UserRelation {
	String username;
	String account;
	/**
	 * Left null by the constructor until setRemark is called.
	 */
	private String remark;
	/**
	 * Default label used until setShield replaces it.
	 */
	String shield = "屏蔽";
	int praise = 0;
	int attention = 0;
	int obtain_photo = 0;
	int count = 0;

	public UserRelation(String username, String account) {
		this.username = username;
		this.account = account;
	}

	@Override
	public String toString() {
		return "Relate [username=" + username + ", account=" + account + ", shield=" + shield
				+ ", praise=" + praise + ", attention=" + attention + ", obtain_photo="
				+ obtain_photo + "]";
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getShield() {
		return shield;
	}

	public void setShield(String shield) {
		this.shield = shield;
	}

	public int getPraise() {
		return praise;
	}

	public void setPraise(int praise) {
		this.praise = praise;
	}

	public int getAttention() {
		return attention;
	}

	public void setAttention(int attention) {
		this.attention = attention;
	}

	public int getObtainPhoto() {
		return obtain_photo;
	}

	public void setObtainPhoto(int obtain_photo) {
		this.obtain_photo = obtain_photo;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

}
