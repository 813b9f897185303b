package cn.mividor.extension.common;

/**
 * The logged-in user, as the SDK's server knows it.
 */
public class UserInfo {

	private String id;

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}
}
