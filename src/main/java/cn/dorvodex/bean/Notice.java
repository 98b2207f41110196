/*
 * Mutable holder for one notice record: a type code, the acting user's id, name and picture, an
 * object id with its owner's id, picture and text, the notice's own text and a date-time string.
 * Values are stored and returned as given by plain accessors, with no checks or conversions.
 */
package cn.dorvodex.bean;

public class Notice {

	/**
	 * Plain int with no range check; any value is accepted.
	 */
	private int type;
	private int userId;
	private String userName;
	private String userpic;
	private int objid;
	private int objuserid;
	private String objpic;
	private String objcontent;
	private String content;
	/**
	 * Kept as the text it was given; nothing here parses or validates it.
	 */
	private String datetime;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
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

	public String getUserpic() {
		return userpic;
	}

	public void setUserpic(String userpic) {
		this.userpic = userpic;
	}

	public int getObjid() {
		return objid;
	}

	public void setObjid(int objid) {
		this.objid = objid;
	}

	public int getObjuserid() {
		return objuserid;
	}

	public void setObjuserid(int objuserid) {
		this.objuserid = objuserid;
	}

	public String getObjpic() {
		return objpic;
	}

	public void setObjpic(String objpic) {
		this.objpic = objpic;
	}

	public String getObjcontent() {
		return objcontent;
	}

	public void setObjcontent(String objcontent) {
		this.objcontent = objcontent;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}
}
