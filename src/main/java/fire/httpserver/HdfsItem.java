package fire.httpserver;

/**
 * One entry of a file listing (local, HDFS or ABFS), sent to the UI as JSON. The path has no
 * scheme for HDFS entries, so it can be passed back to the other file operations.
 */
public class HdfsItem {
	public String name;
	public String path;
	public long length;
	public boolean isDirectory;
	public String owner;
	public String group;
	public long modificationTime;
	public String permission;

	public HdfsItem() {
	}

	public HdfsItem(String name, String path, long length, boolean isDirectory, String owner, String group,
			long modificationTime, String permission) {
		this.name = name;
		this.path = path;
		this.length = length;
		this.isDirectory = isDirectory;
		this.owner = owner;
		this.group = group;
		this.modificationTime = modificationTime;
		this.permission = permission;
	}
}
