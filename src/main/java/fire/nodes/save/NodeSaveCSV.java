/*
 * Writes the incoming DataFrame as CSV, either as Spark's usual directory of part files or as a
 * single file that can be renamed and offered as a download link. execute resolves path through
 * parameter substitution and getPath, and splits a trailing .csv name off into fileName. It then
 * either calls save directly, or coalesces to one partition and compares directory listings taken
 * before and after save to find and rename the new part file. Finally it registers the output
 * through sendSchemaIfRequired using the directory path. generatePysparkCode emits a simpler
 * write.csv call for the same node.
 */
package fire.nodes.save;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.output.OutputHtml;
import fire.samplecode.ParsePath;
import fire.workflowengine.DatasetType;
import fire.workflowengine.Workflow;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;

import scala.collection.mutable.ListBuffer;

@SuppressWarnings("serial")
public class NodeSaveCSV extends NodeSave implements Serializable {
	private static final long serialVersionUID = 1L;
	public String path;
	public SaveMode saveMode = SaveMode.Append;
	public boolean header = false;
	public String encoding = "UTF-8";
	public String quote = "\"";
	public String escape = "\\";
	public String[] partitionColNames = new String[]{};
	/**
	 * enableDownloadLink and saveAsOneFile are compared with true ignoring case; any other text,
	 * including the empty default, counts as off.
	 */
	public String enableDownloadLink = "";
	public String saveAsOneFile = "";
	/**
	 * Target name for the single output file; execute overwrites it when the path ends in .csv,
	 * and the assigned value stays on the node.
	 */
	public String fileName = "";

	public NodeSaveCSV() {
	}

	public NodeSaveCSV(int i, String nm) {
        super(i, nm);
    }
    
    public NodeSaveCSV(int i, String nm, String p) {
        super(i, nm);
        path = p;
    }
    
    @Override
	public void execute(JobContext jobContext) throws Exception {
    	
		String newPath = path;
		
			//Pass in job parameters
			for(String key: jobContext.nodeGeneratedParameters.keySet()){
				String value = jobContext.nodeGeneratedParameters.get(key);
				// Each ${key} in path is replaced by its parameter value before getPath handles
				// loop values and braces, so path must be non-null.
				newPath = newPath.replace("${" + key + "}", value);
			}
		
		String p = getPath(newPath, jobContext, id);
		
        jobContext.workflowctx().out(this, "Output Path: " + p);

        // A path such as /out/report.CSV is split into fileName report.CSV and the directory /out;
        // the write always goes to the directory.
        if (p.toLowerCase().endsWith(".csv")) {
			Path fullPath = new Path(p);
			fileName = fullPath.getName(); // dynamic file name
			p = fullPath.getParent().toString(); // directory path
		}
		
		// These properties only describe the format for dataset registration; the separator is
		// fixed at a comma, and none of them is passed to the writer.
		Properties properties = new Properties();
		properties.put("header", String.valueOf(header));
		properties.put("separator", ",");
		properties.put("encoding", encoding);
		properties.put("quote", quote);
		properties.put("escape", escape);

		if (enableDownloadLink.toLowerCase().equals("true") && !saveAsOneFile.toLowerCase().equals("true"))
			throw new RuntimeException("To enable the download link, enable the saveAsOneFile.");

		if (saveAsOneFile.toLowerCase().equals("true")){ // save as one file
			Path baseDir = new Path(p);
			Configuration conf = jobContext.session().sparkContext().hadoopConfiguration();
			URI uri = baseDir.toUri();
			FileSystem fs;

			if (uri.getScheme() != null) {
				// If the URI includes a scheme (e.g., hdfs, s3, file), use the specific filesystem
				fs = FileSystem.get(uri, conf);
			} else {
				// If no scheme is provided, fall back to the default filesystem
				fs = FileSystem.get(conf);
			}

			// Spark picks the part file name itself, so the new file is found by listing the
			// directory before and after the write; files that were already present, as in append
			// mode, drop out of the difference.
			Set<String> beforeFiles = listFilesSafely(fs, baseDir); // before write

			// With one partition, Spark writes a single part file at the top of the directory.
			Dataset<Row> singlePartitionDF = dataFrame.coalesce(1);
			save(singlePartitionDF, saveMode, p, header, partitionColNames, encoding, quote, escape);

			Set<String> afterFiles = listFilesSafely(fs, baseDir); // after write

			Set<String> newFiles = new HashSet<>(afterFiles);
			newFiles.removeAll(beforeFiles); // get only newly added file

			// Single-file output expects no partition columns: partitioned part files go into
			// subdirectories that listFilesSafely does not enter, which leaves the difference
			// empty and raises this error.
			if (newFiles.isEmpty()) throw new RuntimeException("No new file found after saving DataFrame.");

			// If more than one new file appears, the one the set's iterator returns first is used.
			String newFile = newFiles.iterator().next();
			Path srcPath = new Path(p + "/" + newFile);
			Path dstPath = new Path(p + "/" + fileName);

			// Any existing file with the target name is deleted first so the rename has a free
			// destination; with an empty fileName the part file keeps Spark's name and becomes the
			// linked file.
			if (!fileName.equals("") && fs.exists(dstPath)) fs.delete(dstPath, true); // if file already exist - delete it
			if(!fileName.equals("")) { fs.rename(srcPath, dstPath); }
			else { dstPath = srcPath; }

			if (enableDownloadLink.toLowerCase().equals("true")){
				// Both download prefixes come from postBackUrl by replacing its
				// messageFromSparkJob segment; generateDownloadUrl picks one based on the path's
				// scheme.
				String hdfsDownloadUrl = jobContext.postBackUrl.replace("messageFromSparkJob", "downloadHdfsFile?path=");
				String s3DownloadUrl = jobContext.postBackUrl.replace("messageFromSparkJob", "api/v1/aws-s3/file/download?fileType=file&modelPath=");

				String links_html = "<ul style='list-style-type: none; padding-left: 0;'>";
				String download_url = generateDownloadUrl(dstPath, s3DownloadUrl, hdfsDownloadUrl);
				links_html += "<li><a href='" + download_url + "' download style='font-size: 18px; font-weight: bold; color: #007BFF; cursor: pointer;'>" + fileName + "</a></li>";
				links_html += "</ul>";

				OutputHtml outputHtml = new OutputHtml();
				outputHtml.id = id;
				outputHtml.name = "Download CSV";
				outputHtml.text = links_html;

				jobContext.workflowctx().outputHtml(this, outputHtml);
			}

		}else { // save as multiple file
			save(dataFrame, saveMode, p, header, partitionColNames, encoding, quote, escape);
		}

		// Registration uses the directory p, not the renamed file, and runs for both single-file
		// and multi-file output.
		sendSchemaIfRequired(jobContext, dataFrame.schema(), DatasetType.CSV.getName(), p, properties);

		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}

	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf,this);
		String temp= "";
		temp+=outputDF+" = "+inputDF+"\n";
		
		// The generated code carries only path, saveMode and header, with header written as the
		// string "true" or "false"; encoding, quote, escape, partitions and single-file handling
		// are not emitted.
		temp+=inputDF+".write.csv(path=\""+path+"\",mode=\""+saveMode+"\",header=\""+header+"\")"+"\n";
	
		
		CodeGenerationUtil.addCode(sb, temp, numTabs);
		
	}

	/**
	 * Writes ds through the CSV source in four variants: header on or off, each partitioned or
	 * not. In each half the two ifs are complementary, so exactly one write runs. The header
	 * option is set only when header is true, which leaves the writer's default otherwise.
	 */
	public static void save(Dataset<Row> ds, SaveMode smode, String p, boolean header, String[] partitionColNames, String encoding, String quote, String escape) 
	{
		if (header)
		{
			if (partitionColNames == null || partitionColNames.length == 0) 
			{
				ds.write().format("com.databricks.spark.csv")
						  .mode(smode)
						  .option("header", true)
						  .option("encoding", encoding)
						  .option("quote", quote)
						  .option("escape", escape)
						  .save(p);
			}

			if (partitionColNames != null && partitionColNames.length >= 1) 
			{
				ListBuffer<String> seqPartitionColNames = new ListBuffer<String>();
				
				for (String s : partitionColNames) 
				{
					// Empty names are skipped, so {"year", ""} partitions by year only.
					if (s.length() != 0)
						seqPartitionColNames.$plus$eq(s);
				}

				ds.write().partitionBy(seqPartitionColNames)
						  .format("com.databricks.spark.csv")
						  .mode(smode)
						  .option("header", true)
						  .option("encoding", encoding)
						  .option("quote", quote)
						  .option("escape", escape)
						  .save(p);
			}

		} else 
		{
			if (partitionColNames == null || partitionColNames.length == 0)
				ds.write().format("com.databricks.spark.csv")
						  .mode(smode)
						  .option("encoding", encoding)
						  .option("quote", quote)
						  .option("escape", escape)
						  .save(p);
			if (partitionColNames != null && partitionColNames.length >= 1) {
				ListBuffer<String> seqPartitionColNames = new ListBuffer<String>();

				for (String s : partitionColNames) 
				{
					if (s.length() != 0)
						seqPartitionColNames.$plus$eq(s);
				}
				ds.write().partitionBy(seqPartitionColNames)
				.format("com.databricks.spark.csv")
				.mode(smode)
				.option("encoding", encoding)
				.option("quote", quote)
				.option("escape", escape)
				.save(p);

			}
		}
	}
	
	 /**
	  * Applies loop-value substitution for this node id first, then passes the path to
	  * ParsePath.getPath only if it still contains both { and }; a path without braces is returned
	  * after the first step.
	  */
	 public static String getPath(String path, JobContext jobContext, int id) {
		 String newPath = path;
		 newPath = ParsePath.getPathReplaceWithLoopValue(newPath, jobContext, id);
		 if (newPath.contains("{") && newPath.contains("}")) {
				newPath = ParsePath.getPath(newPath);
			}
		 return newPath;
	 }

	private static Set<String> listFilesSafely(FileSystem fs, Path dir) throws IOException {
		Set<String> fileNames = new HashSet<>();
		// A missing directory gives an empty set, so the first write into a new location still
		// finds its file as new.
		if (fs.exists(dir)) { // check if output directory exists
			FileStatus[] statuses = fs.listStatus(dir); // get all files in the directory
			// Only direct children that are files are collected; subdirectories are not searched.
			for (FileStatus status : statuses) {
				if (status.isFile()) {
					String name = status.getPath().getName(); // get file name
					if (!name.startsWith("_") && !name.startsWith(".")) fileNames.add(name); // ignore Spark's marker files and hidden files
				}
			}
		}
		return fileNames;
	}

	private static String generateDownloadUrl(Path filePath, String s3DownloadUrlPrefix, String hdfsDownloadUrlPrefix) {
		try {
			String uriString = filePath.toString();

			if (uriString.startsWith("s3a://")) { // S3 path
				String s3Uri = uriString.replace("s3a://", "s3://");
				String encodedS3Uri = URLEncoder.encode(s3Uri, "UTF-8")
						.replace("+", "%20")    // encode space as %20
						.replace("%2F", "/")    // keep slashes
						.replace("%3A", ":");   // keep colon for scheme

				return s3DownloadUrlPrefix + encodedS3Uri;
			}else { // HDFS or other paths
				// Other paths keep only the URI path, dropping scheme and host, and encode all of
				// it including slashes: /data/a b.csv becomes %2Fdata%2Fa%20b.csv.
				String rawPath = filePath.toUri().getPath();
				String encodedPath = URLEncoder.encode(rawPath, "UTF-8").replace("+", "%20"); // encode space

				return hdfsDownloadUrlPrefix + encodedPath; // combine URL
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Error encoding URL for: " + filePath, e);
		}
	}


}
