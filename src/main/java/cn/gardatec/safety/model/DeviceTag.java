/*
 * Records the latest tag value and pushes each new value and label into a Cordova web view by
 * calling a JavaScript function. The function name is the default receiveBarcode unless
 * setTagFetchCB replaced it. tagDataChanged stores the value, then loads a javascript: URL with
 * both strings escaped.
 */
package cn.gardatec.safety.model;

import android.content.Context;

import org.apache.cordova.CordovaActivity;

public class DeviceTag {

	private String tagFetchCB = "receiveBarcode";
	private String lastTagValue = "";
	
	public DeviceTag() {
	}

	public void setTagFetchCB(String dataReceivedJS) {
		// Null or empty names are ignored, so the last valid callback name stays in use.
		if (!"".equals(dataReceivedJS) && dataReceivedJS != null)
			this.tagFetchCB = dataReceivedJS;
	}

	public String getLastTagValue() {
		return this.lastTagValue;
	}

	/**
	 * cb must be a CordovaActivity, or the cast throws ClassCastException.
	 */
	public void tagDataChanged(Context cb, String newValue, String newLabel) {
		this.lastTagValue = newValue;
		((CordovaActivity) cb).getAppView().loadUrl("javascript:" + tagFetchCB + "('" + escapeJs(newValue) + "', '" + escapeJs(newLabel) + "')");
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJs(String value) {
		// The word null is placed inside the quotes, so the callback receives the string 'null'.
		if (value == null)
			return "null";
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\':
					sb.append("\\\\");
					break;
				case '\'':
					sb.append("\\'");
					break;
				case '"':
					sb.append("\\\"");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				// Writing < as an escape keeps sequences such as </script> out of the literal
				// text.
				case '<':
					sb.append("\\u003c");
					break;
				// Line and paragraph separators end string literals in older JavaScript, so they
				// are escaped too.
				case '\u2028':
					sb.append("\\u2028");
					break;
				case '\u2029':
					sb.append("\\u2029");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
