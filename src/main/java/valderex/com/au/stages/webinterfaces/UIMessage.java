/*
 * Lists the messages native code asks the page to display, each with its lookup key.
 */
package valderex.com.au.stages.webinterfaces;

public enum UIMessage {
	
	unauthorised("common.unable.to.validate.username.password");
	
	public final String messageID;

	UIMessage(String s) {
		this.messageID = s;
	}

	public String getID() {
		return this.messageID;
	}
	
}
