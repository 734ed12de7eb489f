package cn.gardatec.safety.jgpush;

/**
 * A push event kept for the page: MsgId says what happened, Extras is the push's extras JSON.
 */
public class MyPushMsgInfo {
	public int MsgId;
	public String Extras;
}
