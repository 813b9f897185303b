package cn.mividor.extension.common;

/**
 * The game's app id and key on the platform, and the address of the SDK's server, such as
 * "http://127.0.0.1:8080".
 */
public class GyyxConfigParameters {

	private final String appId;
	private final String appKey;
	private final String serverUrl;

	public GyyxConfigParameters(String appId, String appKey, String serverUrl) {
		this.appId = appId;
		this.appKey = appKey;
		this.serverUrl = serverUrl;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getServerUrl() {
		return serverUrl;
	}
}
