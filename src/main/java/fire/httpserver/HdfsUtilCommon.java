package fire.httpserver;

import java.util.ArrayList;

import org.apache.hadoop.fs.FileStatus;

/** Helpers shared by the Kerberos and non-Kerberos HDFS utilities. */
public class HdfsUtilCommon {

	/**
	 * Appends one HdfsItem per status. The path is the URI path without scheme and authority, e.g.
	 * "/user/u1/a.csv" for "hdfs://nn:8020/user/u1/a.csv", which SparkPathUtil turns back into a
	 * full path.
	 */
	public static void fillArrayList(FileStatus[] status, ArrayList<HdfsItem> arrayList) {
		for (FileStatus fileStatus : status) {
			HdfsItem item = new HdfsItem(fileStatus.getPath().getName(), fileStatus.getPath().toUri().getPath(),
					fileStatus.getLen(), fileStatus.isDirectory(), fileStatus.getOwner(), fileStatus.getGroup(),
					fileStatus.getModificationTime(), fileStatus.getPermission().toString());
			arrayList.add(item);
		}
	}
}
