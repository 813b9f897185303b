package cn.mividor.extension.util;

/**
 * Gives the SDK server's name for a parameter. The server uses the SDK's own names.
 */
public class ChangeParamUtil {

	public static String getValue(String name) {
		return name;
	}
}
