/*
 * Mutable holder for one detail record. It holds ids, the author's name and picture, content and
 * picture, two address levels each stored as an id and a name, gender, counts and int flags, a tag
 * and a url. Accessors store and return values without checks.
 */
package cn.dorvodex.bean;

public class Kadetailinfo {

	private int kaid;
	private int userid;
	private String username;
	private String userpic;
	private int type;
	private String content;
	private String pic;
	/**
	 * Each address level is an int id paired with its display name; addrlevel1 goes with
	 * addrlevel1name and addrlevel2 with addrlevel2name.
	 */
	private int addrlevel1;
	private String addrlevel1name;
	private int addrlevel2;
	private String addrlevel2name;
	private int gender;
	/**
	 * zancount and pingcount are counts; haszan and hasping are kept as ints, not booleans.
	 */
	private int zancount;
	private int haszan;
	private int pingcount;
	private int hasping;
	/**
	 * tag and url are plain strings, returned exactly as they were set, including null.
	 */
	private String tag;
	private String url;

	public void setKaid(int kaid) {
		this.kaid = kaid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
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

	public void setType(int type) {
		this.type = type;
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

	public void setAddrlevel1(int addrlevel1) {
		this.addrlevel1 = addrlevel1;
	}

	public String getAddrlevel1name() {
		return addrlevel1name;
	}

	public void setAddrlevel1name(String addrlevel1name) {
		this.addrlevel1name = addrlevel1name;
	}

	public void setAddrlevel2(int addrlevel2) {
		this.addrlevel2 = addrlevel2;
	}

	public String getAddrlevel2name() {
		return addrlevel2name;
	}

	public void setAddrlevel2name(String addrlevel2name) {
		this.addrlevel2name = addrlevel2name;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getZancount() {
		return zancount;
	}

	public void setZancount(int zancount) {
		this.zancount = zancount;
	}

	public int getHaszan() {
		return haszan;
	}

	public void setHaszan(int haszan) {
		this.haszan = haszan;
	}

	public int getPingcount() {
		return pingcount;
	}

	public void setPingcount(int pingcount) {
		this.pingcount = pingcount;
	}

	public void setHasping(int hasping) {
		this.hasping = hasping;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
