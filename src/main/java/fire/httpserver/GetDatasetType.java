package fire.httpserver;

import fire.workflowengine.DatasetType;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Guesses the dataset type of a path for the dataset editor. */
public class GetDatasetType {
	private static final Logger logger = LoggerFactory.getLogger(GetDatasetType.class);

	/**
	 * "hive:" and "databricks:" prefixes give HIVE and DATABRICKS. Otherwise the file extension
	 * decides (after dropping a ".gz"/".bz2" suffix), e.g. "a.json" gives JSON. A path without a
	 * known extension is listed as userName: a "_delta_log" entry gives DELTA, else the extension
	 * of the first data file (names starting with "_" or "." are skipped). CSV when nothing matches.
	 */
	public static DatasetType getDatasetTypeOfPath(ConfigurationService configurationService, String path,
			String userName) throws Exception {
		String lower = path.trim().toLowerCase();
		if (lower.startsWith("hive:")) {
			return DatasetType.HIVE;
		}
		if (lower.startsWith("databricks:")) {
			return DatasetType.DATABRICKS;
		}

		DatasetType type = typeOfFileName(lower);
		if (type != null) {
			return type;
		}

		ArrayList<HdfsItem> items = FireServerUtilHdfs.hdfs_listEntries(userName, configurationService, path.trim());
		for (HdfsItem item : items) {
			if ("_delta_log".equals(item.name)) {
				return DatasetType.DELTA;
			}
		}
		for (HdfsItem item : items) {
			if (item.isDirectory || item.name.startsWith("_") || item.name.startsWith(".")) {
				continue;
			}
			type = typeOfFileName(item.name.toLowerCase());
			logger.info("Dataset type of " + path + " from file " + item.name + " : " + type);
			return type != null ? type : DatasetType.CSV;
		}
		return DatasetType.CSV;
	}

	private static DatasetType typeOfFileName(String name) {
		if (name.endsWith(".gz")) {
			name = name.substring(0, name.length() - 3);
		} else if (name.endsWith(".bz2")) {
			name = name.substring(0, name.length() - 4);
		}
		if (name.endsWith(".csv") || name.endsWith(".tsv") || name.endsWith(".txt")) {
			return DatasetType.CSV;
		}
		if (name.endsWith(".json") || name.endsWith(".jsonl")) {
			return DatasetType.JSON;
		}
		if (name.endsWith(".parquet")) {
			return DatasetType.PARQUET;
		}
		if (name.endsWith(".avro")) {
			return DatasetType.AVRO;
		}
		if (name.endsWith(".xml")) {
			return DatasetType.XML;
		}
		if (name.endsWith(".shp")) {
			return DatasetType.SHAPEFILE;
		}
		if (name.endsWith(".seq")) {
			return DatasetType.SEQUENCE;
		}
		if (name.endsWith(".libsvm")) {
			return DatasetType.LibSVM;
		}
		return null;
	}
}
