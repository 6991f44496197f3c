/*
 * Compares two input DataFrames and passes one result downstream: rows only in the left, rows in
 * both, or rows only in the right. With no key columns it uses whole-row set operations, and with
 * key columns it uses anti and semi joins on those names. The option string is matched
 * case-insensitively against the CompareOptions names. A blank or unmatched option, or a missing
 * input, raises an exception.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.Iterator;
import scala.collection.JavaConverters;
import scala.collection.Seq;

public class NodeCompareSpecificColumnsSingleOutput extends NodeJoinAndUnion implements Serializable   {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(NodeCompareSpecificColumns.class);

	public String[] columnsToCompare;
	public String compareOption;

	public NodeCompareSpecificColumnsSingleOutput() {
	}

	public NodeCompareSpecificColumnsSingleOutput(int id, String name) {
		super(id, name);
	}

	public NodeCompareSpecificColumnsSingleOutput(int id, String name, String[] cols, String compareOpt) {
		super(id, name);
		this.columnsToCompare=cols;
		this.compareOption = compareOpt;
	}

	public void execute(JobContext jobContext) throws Exception {
		// dataFrame is the left input and dataFrame1 the right; both must be set before the
		// comparison runs.
		if ((this.dataFrame != null) && (this.dataFrame1 != null)) {
			// Stays true only when one of the three known options matches; it is checked after
			// both branches so they share one error path.
			boolean foundOption = true;
			if (compareOption == null || compareOption.trim().isEmpty()) {
				throw new Exception("Compare Option field is empty.");
			}
			Dataset<Row> out = null;
			if (columnsToCompare == null || columnsToCompare.length <= 0) {
				// use entire dataframes
				if (compareOption.equalsIgnoreCase(CompareOptions.LEFTDATAFRAME_EXCEPT_RIGHTDATAFRAME.getName())) {
					// except and intersect compare entire rows and return distinct rows, so both
					// inputs need the same column layout, and repeated left rows collapse to one.
					out = dataFrame.except(dataFrame1);
				} else if (compareOption.equalsIgnoreCase(CompareOptions.LEFTDATAFRAME_INTERSECT_RIGHTDATAFRAME.getName())) {
					out = dataFrame.intersect(dataFrame1);
				} else if (compareOption.equalsIgnoreCase(CompareOptions.RIGHTDATAFRAME_EXCEPT_LEFTDATAFRAME.getName())) {
					out = dataFrame1.except(dataFrame);
				} else {
					foundOption = false;
				}

			} else {
				// pick up specific columns from each dataframe and compare
				List<String> list = new ArrayList<String>(Arrays.asList(columnsToCompare));
				// The join overload that takes key names expects a Scala Seq, so the Java list is
				// converted through a Scala iterator.
				Iterator<String> listItr = JavaConverters.asScalaIteratorConverter(list.iterator())
						.asScala();
				Seq<String> joinColumns = listItr.toSeq();
				if (compareOption.equalsIgnoreCase(CompareOptions.LEFTDATAFRAME_EXCEPT_RIGHTDATAFRAME.getName())) {
					// left_anti keeps left rows whose key values have no match on the right. For
					// example, key [id] with left ids 1,2,3 and right id 2 gives rows 1 and 3,
					// with only left columns returned.
					out = dataFrame.join(dataFrame1, joinColumns, "left_anti");
				} else if (compareOption.equalsIgnoreCase(CompareOptions.LEFTDATAFRAME_INTERSECT_RIGHTDATAFRAME.getName())) {
					// leftsemi keeps each left row that has at least one match, once, without
					// adding right columns.
					out = dataFrame.join(dataFrame1, joinColumns, "leftsemi");
				} else if (compareOption.equalsIgnoreCase(CompareOptions.RIGHTDATAFRAME_EXCEPT_LEFTDATAFRAME.getName())) {
					// The same anti join with the inputs swapped, returning right rows that have
					// no left match.
					out = dataFrame1.join(dataFrame, joinColumns, "left_anti");
				} else {
					foundOption = false;
				}
			}

			if (!foundOption) {
				throw new Exception("Compare Option field is empty.");
			}
			passDataFrameToNextNodesAndExecute(jobContext, out);
		} else {
			logger.error("Did not get the 2 DataFrames as Inputs");
			throw new Exception("Did not get the 2 DataFrames as Inputs");
		}
	}

}
