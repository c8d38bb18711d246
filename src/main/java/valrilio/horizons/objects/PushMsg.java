package valrilio.horizons.objects;

/**
 * One item of the getPushMsg list, filled by Gson. The field names are the JSON keys.
 */
public class PushMsg {

	private String msg = "";
	private long createDate = 0;

	public String getMsg() {
		return msg;
	}

	/**
	 * Milliseconds since the epoch.
	 */
	public long getCreateDate() {
		return createDate;
	}
}
