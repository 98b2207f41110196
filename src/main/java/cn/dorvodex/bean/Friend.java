/*
 * Mutable record of a friend: an int userId, userName, pic, an int black, reluser and content.
 * Each field has a plain getter and setter with no checks, so values are stored as given.
 */
package cn.dorvodex.bean;

public class Friend {

	private int userId;
	private String userName;
	private String pic;
	private int black;
	private String reluser;
	private String content;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public int getBlack() {
		return black;
	}

	public void setBlack(int black) {
		this.black = black;
	}

	public String getReluser() {
		return reluser;
	}

	public void setReluser(String reluser) {
		this.reluser = reluser;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
