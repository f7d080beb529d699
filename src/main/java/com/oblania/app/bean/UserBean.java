/*
 * A plain holder of device and user fields. ConnectionManager.ClientPost reads uuId, userId and
 * sso_id from myInfoBean into the "u" field of every request, and parseULogin writes userId and
 * sso_id from the login reply, so requests after login carry the user.
 */
package com.oblania.app.bean;

/**
 * This device and its user as the server knows them. myInfoBean is the one the whole app reads;
 * MainActivity fills in the device, member_login the user id.
 */
public class UserBean {
	/**
	 * Created eagerly, so it is never null; its fields stay null, and sso_id 0, until set.
	 */
	public static UserBean myInfoBean = new UserBean();

	private String uuId;
	private String os;
	private String os_version;
	private String device_name;
	private String cache_sid;
	private String screen_w;
	private String screen_h;
	private String userId;
	/**
	 * Zero means none: ClientPost sends sso_id only when it is above 0.
	 */
	private int sso_id;

	/**
	 * An instance method that returns the shared static object, not this one.
	 */
	public UserBean myInfoBean() {
		return myInfoBean;
	}

	public String getUuId() {
		return uuId;
	}

	public void setUuId(String uuId) {
		this.uuId = uuId;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getOs_version() {
		return os_version;
	}

	public void setOs_version(String os_version) {
		this.os_version = os_version;
	}

	public String getDevice_name() {
		return device_name;
	}

	public void setDevice_name(String device_name) {
		this.device_name = device_name;
	}

	public void setCache_sid(String cache_sid) {
		this.cache_sid = cache_sid;
	}

	public String getScreen_w() {
		return screen_w;
	}

	public void setScreen_w(String screen_w) {
		this.screen_w = screen_w;
	}

	public String getScreen_h() {
		return screen_h;
	}

	public void setScreen_h(String screen_h) {
		this.screen_h = screen_h;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getSso_id() {
		return sso_id;
	}

	public void setSso_id(int sso_id) {
		this.sso_id = sso_id;
	}
}
