/*
 * Builds an HTML report from the per-rule summaries stored in the job context and computes a
 * weighted overall score. It shows the report in the workflow output and posts it to an email
 * endpoint when the score is at or below a threshold. It then counts rows by the DataqualityStatus
 * column and, if a path is set, writes the failing rows as CSV. The incoming data frame is passed
 * on unchanged.
 */
package fire.nodes.quality;

import com.google.gson.JsonObject;

import fire.context.JobContext;
import fire.output.OutputDataQualitySummary;
import fire.output.Visibility;
import fire.util.http.HTTPutil;
import fire.workflowengine.Node;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.spark.sql.SaveMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeDataQualityCheckAndAlert extends Node implements Serializable {

	private static final Logger logger = LoggerFactory.getLogger(NodeDataQualityCheckAndAlert.class);
	private static final long serialVersionUID = 1L;

	public String emailAddress = "";
	public String subject = "";
	public String threshold;

	public String dataQualityResultPath;

	@Override
	public void execute(JobContext jobContext) throws Exception {

		logger.info("Executing Node NodeDataQualityCheckAndAlert");

		String jobId=jobContext.jobId;

		// endpoint url
		String url = "api/v1/workflows/workflowExecutions/"+jobId+"/email/notification";
		// The endpoint is derived by swapping the "messageFromSparkJob" segment of the job's
		// post-back URL for the job-specific email path, so the rest of the base URL is reused.
		String endpoint = jobContext.postBackUrl.replace("messageFromSparkJob", url);

		String emailContent = "<h4>DataQuality Report</h4>\n" +
				 "<br><html><body>\n" +
				"<table width=\"80%\"><tr><td><b>RuleName</b></td><td><b>ColumnName</b></td><td><b>TotalRecordCount</b></td><td><b>TotalBadRecordCount</b></td><td><b>TotalGoodRecordCount</b></td>" +
				 "<td><b>Weightage</b></td></tr>";

		// calculate the overall data quality score as the weighted average of the rule scores
		// Pass rate = passed record count / total record count
		// Score = 100 * pass rate

		HashMap<String, DataQualitySummary> dataQualitySummaryMap =  jobContext.dataQualitySummary;

		if(dataQualitySummaryMap.size() > 0) {
			Double totalPercentage = 0.0;
			Double totalWeight = 0.0;

			for (Map.Entry<String, DataQualitySummary> entry : dataQualitySummaryMap.entrySet()) {
				DataQualitySummary dataQualitySummary = entry.getValue();
				String ruleName = dataQualitySummary.rulename;
				// These three rules carry no record counts; the pass or fail text sits in
				// columnName. A pass adds 100 times the weight and a fail adds 0, so a passed rule
				// of weight 2 adds 200 to the numerator and 2 to the denominator.
				if (ruleName.equals("CheckHasMin") || ruleName.equals("CheckHasMax") || ruleName.equals("CheckDataSize")) {
					String dataQualityReason = dataQualitySummary.columnName;
					// The three count cells stay empty, so the report's columns stay aligned with
					// the header row.
					emailContent += "<tr><td>" + ruleName + "</td><td>" + dataQualityReason + "</td>" + "<td></td><td></td><td></td><td>" + dataQualitySummary.weight + "</td></tr>";
					double weight = dataQualitySummary.weight;
					if (dataQualityReason.equals("HasMin condition is passed.")
							|| dataQualityReason.equals("CheckDataSize condition is passed.")
							|| dataQualityReason.equals("HasMax condition is passed.")) {
						totalPercentage += 100.0 * weight;
					} else {
						totalPercentage += 0;
					}
					totalWeight += weight;

					continue;
				}
				long totalcount = dataQualitySummary.totalcount;
				long goodcount = dataQualitySummary.goodcount;
				long badcount = dataQualitySummary.badcount;
				double weight = dataQualitySummary.weight;
				String columnName = dataQualitySummary.columnName;

				emailContent += "<tr><td>" + ruleName + "</td><td>" + columnName + "</td><td>" + totalcount + "</td><td>" + badcount + "</td><td>" + goodcount + "</td>" +
						"<td>" + weight + "</td></tr>";
				// With 90 good out of 100 the pass rate is 90.0. Beside a 50.0 rule of weight 1, a
				// weight of 2 gives an overall score of (180 + 50) / 3 = 76.67. With no records none
				// fails, so the pass rate is 100.
				Double passPercentage = totalcount == 0 ? 100.0 : (goodcount * 1.0 / totalcount * 1.0) * 100;

				totalPercentage += passPercentage * weight;
				totalWeight += weight;
			}

			// This is the weighted average: the sum of score times weight, divided by the sum of
			// weights. Both the count-based rules and the three pass/fail rules feed the same
			// sums.
			Double overallScore = totalPercentage / totalWeight;

			// "##.00" always prints two decimals, so 76.666… becomes "76.67". It allows zero
			// integer digits, so 0.5 prints as ".50".
			DecimalFormat f = new DecimalFormat("##.00");

			emailContent += "</table></body></html>\n" +
					"<br><strong>Overall Data Quality Score is: " + f.format(overallScore) + "</strong>";
			// display the summary on UI
			jobContext.workflowctx().out(this, emailContent, 3, Visibility.EXPANDED);

			// An alert needs all of these: an address longer than one character after trimming, a
			// usable threshold, and a score at or below it. With threshold "80", a score of 76.67
			// sends and 85 does not. A non-numeric threshold makes parseDouble throw
			// NumberFormatException.
			if(emailAddress.trim().length() > 1 && isValidThreshold(threshold) && Double.parseDouble(threshold)>=overallScore) {

				// A blank subject is replaced by one built from today's date and the formatted
				// score. Because the field itself is assigned, the generated subject stays set on
				// this node instance.
				if(subject.trim().isEmpty()) {
					// formatted for example: 01/06/2021
					LocalDate currentDate = LocalDate.now();
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");

					subject = "Data Quality Report for " + currentDate.format(formatter) + " with Overall Score of " + f.format(overallScore);
				}

				JsonObject requestBodyJson = new JsonObject();
				requestBodyJson.addProperty("content", emailContent);
				requestBodyJson.addProperty("emailAddress", emailAddress);
				requestBodyJson.addProperty("subject", subject);

				HTTPutil.sendPost(endpoint, requestBodyJson);
			}
		}else {
			// Reached only when the job context holds no rule summaries; nothing is computed or
			// sent.
			jobContext.workflowctx().out(this, "DataQuality Score and Summary Report is not supported for CheckIsMin and CheckIsMax Rules.", 3, Visibility.EXPANDED);
		}

		// calculate good and bad data count

		String[] cols =dataFrame.columns();

		// Bad rows are those whose status is false and good is total minus bad. Spark's where
		// drops rows where the condition is null, so a row with a null status is counted as good.
		if(Arrays.asList(cols).contains("DataqualityStatus")) {
			long badRecordCount = dataFrame.where("DataqualityStatus == False").count();
			long totalCount = dataFrame.count();
			long goodRecordCount = (totalCount - badRecordCount);

			OutputDataQualitySummary outputDataQualitySummary = new OutputDataQualitySummary();
			outputDataQualitySummary.totalCount=totalCount;
			outputDataQualitySummary.goodRecordCount=goodRecordCount;
			outputDataQualitySummary.badRecordCount=badRecordCount;
			outputDataQualitySummary.resultType=3;

			jobContext.workflowctx().outputDataQualitySummary(this, outputDataQualitySummary);

		}

		// The failing rows are written with a header row under "<path>/badrecords".
		// SaveMode.Overwrite replaces any earlier output there.
		if (dataQualityResultPath != null && !dataQualityResultPath.isEmpty() && Arrays.asList(cols).contains("DataqualityStatus")) {
			dataFrame.where("DataqualityStatus == False").write().option("header",true).mode(SaveMode.Overwrite).csv(dataQualityResultPath + "/badrecords");
		}

		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}

	/**
	 * Rejects null, empty, and the literal text "null". Anything else passes here and is parsed as
	 * a number by the caller.
	 */
	private boolean isValidThreshold(String threshold) {
		return Objects.nonNull(threshold) && !threshold.isEmpty() && !"null".equals(threshold);
	}

}
