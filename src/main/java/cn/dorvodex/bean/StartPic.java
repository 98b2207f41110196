/*
 * Holds one start-up picture entry as a type, a picture string and a sxTime string, each set
 * without checks.
 */
package cn.dorvodex.bean;

public class StartPic {

	private int type;
	private String pic;
	private String sxTime;

	public void setType(int type) {
		this.type = type;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public void setSxTime(String sxTime) {
		this.sxTime = sxTime;
	}
}
