/*
 * Mutable record of a contact: an int userId, userName, pic, snstype, mobile, adduserName and an
 * int status. Each field has a plain getter and setter with no checks, so null strings and any int
 * value are kept as given.
 */
package cn.dorvodex.bean;

public class ContactInfo {

	private int userId;
	private String userName;
	private String pic;
	private String snstype;
	private String mobile;
	private String adduserName;
	private int status;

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

	public String getSnstype() {
		return snstype;
	}

	public void setSnstype(String snstype) {
		this.snstype = snstype;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getAdduserName() {
		return adduserName;
	}

	public void setAdduserName(String adduserName) {
		this.adduserName = adduserName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
