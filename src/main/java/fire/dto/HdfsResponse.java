package fire.dto;

/**
 * Result of a file operation: booleanResponse for permission changes, fileAvailable for existence
 * checks, renamed for renames and moves, and message for an explanation shown to the user.
 */
public class HdfsResponse {
	private boolean booleanResponse;
	private boolean fileAvailable;
	private boolean renamed;
	private String message;

	public boolean isBooleanResponse() {
		return booleanResponse;
	}

	public void setBooleanResponse(boolean booleanResponse) {
		this.booleanResponse = booleanResponse;
	}

	public boolean isFileAvailable() {
		return fileAvailable;
	}

	public void setFileAvailable(boolean fileAvailable) {
		this.fileAvailable = fileAvailable;
	}

	public boolean isRenamed() {
		return renamed;
	}

	public void setRenamed(boolean renamed) {
		this.renamed = renamed;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
