/*
 * Mutable record for one status post: its id, the author's id, name and picture, a second user's
 * id, name and picture, text, full and thumbnail picture strings, zan and ping counters with
 * matching flags, a time string, a tag and a pingid. Accessors store and return values as given,
 * with no validation. Counts may hold any int, and the strings may be null.
 */
package cn.dorvodex.bean;

public class StatusInfo {

	private int statusid;
	private int userid;
	private int type;
	private String username;
	private String userpic;
	private int reluserid;
	private String relusername;
	private String reluserpic;
	private String content;
	private String pic;
	/**
	 * Independent of pic; setting one never changes the other.
	 */
	private String thumbnailpic;
	/**
	 * Stored as given; setHasZan does not touch it, so callers must keep the count and the flag in
	 * step.
	 */
	private int zan_count;
	/**
	 * An int rather than a boolean, and this class does not restrict it to 0 or 1.
	 */
	private int hasZan;
	private int ping_count;
	private int hasPing;
	/**
	 * Raw time text, not parsed here.
	 */
	private String add_time;
	private String tag;
	private int pingid;

	public int getStatusid() {
		return statusid;
	}

	public void setStatusid(int statusid) {
		this.statusid = statusid;
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserpic() {
		return userpic;
	}

	public void setUserpic(String userpic) {
		this.userpic = userpic;
	}

	public void setReluserid(int reluserid) {
		this.reluserid = reluserid;
	}

	public void setRelusername(String relusername) {
		this.relusername = relusername;
	}

	public void setReluserpic(String reluserpic) {
		this.reluserpic = reluserpic;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getThumbnailpic() {
		return thumbnailpic;
	}

	public void setThumbnailpic(String thumbnailpic) {
		this.thumbnailpic = thumbnailpic;
	}

	public int getZan_count() {
		return zan_count;
	}

	public void setZan_count(int zan_count) {
		this.zan_count = zan_count;
	}

	public int getHasZan() {
		return hasZan;
	}

	public void setHasZan(int hasZan) {
		this.hasZan = hasZan;
	}

	public int getPing_count() {
		return ping_count;
	}

	public void setPing_count(int ping_count) {
		this.ping_count = ping_count;
	}

	public void setHasPing(int hasPing) {
		this.hasPing = hasPing;
	}

	public String getAdd_time() {
		return add_time;
	}

	public void setAdd_time(String add_time) {
		this.add_time = add_time;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getPingid() {
		return pingid;
	}

	public void setPingid(int pingid) {
		this.pingid = pingid;
	}
}
