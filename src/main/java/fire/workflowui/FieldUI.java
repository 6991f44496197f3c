package fire.workflowui;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One field of a UI node. The value is text; for list widgets it is JSON text such as ["a","b"].
 */
public class FieldUI {
	@SerializedName("name")
	@Expose
	private String name;

	@SerializedName("value")
	@Expose
	private String value;

	@SerializedName("widget")
	@Expose
	private String widget = "";

	@SerializedName("title")
	@Expose
	private String title;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the widget type; "" when absent, never null
	 */
	public String getWidget() {
		return widget == null ? "" : widget;
	}

	public String getTitle() {
		return title;
	}
}
