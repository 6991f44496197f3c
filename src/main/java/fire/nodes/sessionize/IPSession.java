package fire.nodes.sessionize;

import java.io.Serializable;

/**
 * One row of NodeSessionize's output: an IP address and the session its event falls in. The
 * getters and setters make it a bean, so Spark builds the columns "ip" and "sessionId" from it.
 */
public class IPSession implements Serializable {

	private static final long serialVersionUID = 1L;

	public String ip;
	public int sessionId;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}
}
