/*
 * Stores a plugin call's outcome. Each success overload sets the flag and stores its message,
 * which may be a JSON object or array, a string, bytes or an int. The error overloads only replace
 * the message, so the flag stays true after an earlier success. sendResult does nothing here.
 */
package cn.gardatec.safety.sqlitePlugin;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackResult {
	
	protected boolean successful = false;
	
	private Object message;



	public boolean isSuccessful() {
		return this.successful;
	}

	public Object getMessage() {
		return message;
	}

	public void success(JSONObject message) {
		this.successful = true;
		this.message = message;
	}

	public void success(String message) {
		this.successful = true;
		this.message = message;
	}

	public void success(JSONArray message) {
		this.successful = true;
		this.message = message;
	}
	
	public void success(byte[] message) {
		this.successful = true;
		this.message = message;
	}
	
	public void success(int message) {
		this.successful = true;
		this.message = message;
	}
	
	/**
	 * Sets the flag but keeps any message stored before.
	 */
	public void success() {
		this.successful = true;
	}
	
	public void error(JSONObject message) {
		this.message = message;
	}

	public void error(String message) {
		this.message = message;
	}
	
	public void error(int message) {
		this.message = message;
	}
	
	public void sendResult() {
		
	}
}
