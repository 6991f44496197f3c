/*
 * Compares a Spark DataFrame with stored baseline feature statistics for a model and reports
 * drift, or builds that baseline from the current data when none is found. execute resolves a
 * model id and fetches the baseline JSON over HTTP. With a baseline, it profiles configured
 * features that the baseline also holds, bins numeric values with the baseline's own edges, and
 * derives mean change, std ratio and PSI. Without one, it computes statistics, quantile bin edges
 * and bin shares. Both branches serialise JSON through Gson, emit tables, publish a
 * DataDriftMetricsOutput and pass the DataFrame on unchanged.
 */
package fire.nodes.util;

import static org.apache.spark.sql.functions.callUDF;
import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.lit;
import static org.apache.spark.sql.functions.max;
import static org.apache.spark.sql.functions.mean;
import static org.apache.spark.sql.functions.min;
import static org.apache.spark.sql.functions.stddev;
import static org.apache.spark.sql.functions.when;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fire.context.JobContext;
import fire.output.DataDriftMetricsOutput;
import fire.output.OutputTable;
import fire.output.Visibility;
import fire.util.ChampionModelUtil;
import fire.util.http.HTTPutil;
import fire.workflowengine.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A workflow node whose public fields are read by execute; it is Serializable.
 */
public class NodeMLModelMetrics extends Node implements Serializable{
	private static final Logger logger = LoggerFactory.getLogger(NodeMLModelMetrics.class);
    private static final long serialVersionUID = 1L;

	/**
	 * Model id used for the baseline lookup; execute overwrites it with whatever resolveModelUuid
	 * returns, so the field holds the resolved id after a run.
	 */
	public String model_uuid;
    /**
     * Numeric column names to profile; each column is cast to double and its nulls are dropped
     * before any statistic. A null array is treated as empty throughout execute.
     */
    public String[] features;
    /**
     * Categorical column names; values are counted after dropping nulls and casting to string. A
     * null array is treated as empty throughout execute.
     */
    public String[] categorical_features;
    
    /**
     * When true, resolveModelUuid asks the backend for the champion model id before trying the
     * configured or linked ids.
     */
    public boolean useChampion = false;

    public NodeMLModelMetrics() { }

    public NodeMLModelMetrics(int i, String nm) {
    	super(i, nm);
    }

    /**
     * Sets only the two feature lists; model_uuid and useChampion keep their defaults.
     */
    public NodeMLModelMetrics(int i, String nm, String[] features, String[] categorical_features) {
        super(i, nm);
        this.features = features;
        this.categorical_features = categorical_features;
    }

    //============================ 유틸 =============================
    
    private JsonObject fetchBaselineStats(String postbackUrl, String modelUuid) throws Exception {
        // Derives the baseline endpoint from the job's postback URL by replacing its
        // messageFromSparkJob segment, e.g. host/messageFromSparkJob becomes
        // host/api/v1/ml/<uuid>/baseline/metrics. A null return from this method switches execute
        // into baseline-generation mode.
        String url = postbackUrl.replace("messageFromSparkJob", "api/v1/ml/" + modelUuid + "/baseline/metrics");
        logger.info("Fetching baseline stats: " + url);
        String response;
        try {
        	response = HTTPutil.sendGet(url);
        } catch (Exception e) {
            // Any error — fall through to generate mode
            logger.info("Baseline metrics unavailable for model uuid {} ({}). Generating baseline from current data.",
                    modelUuid, e.getMessage());
            return null;
        }
        // Replies saying the baseline is missing are treated like a failed request: the exact
        // not-found text is compared ignoring case and surrounding whitespace, and the two
        // does-not-exist phrasings are found anywhere in the lower-cased reply.
        if (response == null || response.trim().equalsIgnoreCase("baseline metrics not found")
        		|| response.toLowerCase().contains("doesn't exist")
        	    || response.toLowerCase().contains("does not exist")) {
            logger.info("Baseline metrics not found.");
            return null;
        }
        // This parse sits outside the try, so a reply that is not a JSON object raises an
        // exception out of execute instead of falling back to generation.
        return JsonParser.parseString(response).getAsJsonObject();
    }
    
    /**
     * Metadata keys that execute writes next to the per-feature entries; the feature scanners skip
     * them so they are never taken as feature names.
     */
    private static final java.util.Set<String> NON_FEATURE_KEYS = new java.util.HashSet<>(java.util.Arrays.asList(
        "isBaseline", "_dataset_count"
    ));

    /**
     * Picks the model id in a fixed order. First comes the champion from the backend, only with
     * useChampion and only if non-blank. Then come the configured model_uuid, the uuid of the
     * inherited mojoModel, the uuid of the inherited mlmodel, and finally a random UUID. A failed
     * champion lookup is logged and falls through rather than failing the job.
     */
    private String resolveModelUuid(JobContext jobContext) {
        // Champion mode: query the backend for the currently-promoted model
        if (useChampion) {
            try {
                ChampionModelUtil.ChampionModelResponse resp = ChampionModelUtil.fetchChampionModel(jobContext.postBackUrl, jobContext.jobId);
                if (resp != null && resp.getChampionModelUuid() != null && !resp.getChampionModelUuid().trim().isEmpty()) {
                    return resp.getChampionModelUuid().trim();
                }
            } catch (Exception e) {
                logger.info("Champion model lookup failed, falling back. Reason: {}", e.getMessage());
            }
        }

        // Configured model_uuid
        if (model_uuid != null && !model_uuid.trim().isEmpty()) {
            // Trimmed, unlike the linked model ids below, which are returned as stored.
            return model_uuid.trim();
        }

        // Linked MOJO / ML model node uuid
        if (mojoModel != null && mojoModel.uuid != null && !mojoModel.uuid.isEmpty()) {
            return mojoModel.uuid;
        }
        if (mlmodel != null && mlmodel.uuid != null && !mlmodel.uuid.isEmpty()) {
            return mlmodel.uuid;
        }

        // Last resort: fresh uuid
        return UUID.randomUUID().toString();
    }

    /**
     * Lists baseline keys whose value is a JSON object with a mean key or a type of numeric, in
     * the JSON object's key order. Entries with a numeric type but null statistics, the shape
     * nullEntry produces, still match by type.
     */
    private List<String> getBaselineNumericFeatures(JsonObject baselineJson) {
        List<String> out = new ArrayList<>();
        if (baselineJson == null) return out;
        for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : baselineJson.entrySet()) {
            String k = e.getKey();
            if (NON_FEATURE_KEYS.contains(k)) continue;
            if (!e.getValue().isJsonObject()) continue;
            JsonObject obj = e.getValue().getAsJsonObject();
            if (obj.has("mean") || (obj.has("type") && "numeric".equalsIgnoreCase(obj.get("type").getAsString()))) {
                out.add(k);
            }
        }
        return out;
    }
    
    /**
     * Same scan as getBaselineNumericFeatures, matching a category_counts key or a type of
     * categorical. Non-object values such as the boolean isBaseline are skipped before any key is
     * read.
     */
    private List<String> getBaselineCategoricalFeatures(JsonObject baselineJson) {
        List<String> out = new ArrayList<>();
        if (baselineJson == null) return out;
        for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : baselineJson.entrySet()) {
            String k = e.getKey();
            if (NON_FEATURE_KEYS.contains(k)) continue;
            if (!e.getValue().isJsonObject()) continue;
            JsonObject obj = e.getValue().getAsJsonObject();
            if (obj.has("category_counts") || (obj.has("type") && "categorical".equalsIgnoreCase(obj.get("type").getAsString()))) {
                out.add(k);
            }
        }
        return out;
    }
    
    /**
     * Builds an entry whose sub-keys mirror those the computing code fills for the same kind and
     * mode, all null, so every feature in the output has the same shape. For example, a numeric
     * drift entry has type, mean_diff, mean_pct_change, std_ratio and psi, and a categorical one
     * has type, psi and distinct_count.
     */
    private Map<String, Object> nullEntry(String kind, boolean drift) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", kind);
        if (!drift) {
            if ("numeric".equals(kind)) {
                m.put("mean", null); m.put("std", null);
                m.put("min", null); m.put("max", null);
                m.put("quantile_25", null); m.put("quantile_50", null); m.put("quantile_75", null);
                m.put("a_perc", null); m.put("e_perc", null); m.put("bin_edges", null);
            } else {
                m.put("distinct_count", null); m.put("category_counts", null);
            }
        } else {
            if ("numeric".equals(kind)) {
                m.put("mean_diff", null); m.put("mean_pct_change", null);
                m.put("std_ratio", null); m.put("psi", null);
            } else {
                m.put("psi", null); m.put("distinct_count", null);
            }
        }
        return m;
    }
    
    /**
     * Makes target hold an entry for every baseline key. Absent keys and non-map values get a full
     * null entry, while existing maps only gain missing sub-keys through putIfAbsent, so computed
     * values are never overwritten. target is changed in place, and new keys land after the
     * computed ones in its insertion order.
     */
    private void ensurePlaceholders(Map<String, Object> target, Collection<String> baselineKeys, String kind, boolean drift) {
        for (String f : baselineKeys) {
            if (!target.containsKey(f)) {
                target.put(f, nullEntry(kind, drift));
            } else {
                // Fill any missing sub-keys
                Object obj = target.get(f);
                if (!(obj instanceof Map)) { target.put(f, nullEntry(kind, drift)); continue; }
                @SuppressWarnings("unchecked")
                Map<String, Object> existing = (Map<String, Object>) obj;
                Map<String, Object> full = nullEntry(kind, drift);
                for (Map.Entry<String, Object> e : full.entrySet()) existing.putIfAbsent(e.getKey(), e.getValue());
            }
        }
    }
    
    /**
     * Compute mean, std, min, max, quantiles for each numeric feature.
     */
    private Map<String, Map<String, Double>> computeStats(Dataset<Row> df, String[] features) {
    	// Each feature runs its own count and aggregation job. Rows whose cast value is null are
    	// dropped first, and a feature with no rows left is omitted from the map, which callers
    	// read as having no statistics.
    	Map<String, Map<String, Double>> statsMap = new LinkedHashMap<>();
        for (String feature : features) {
          Dataset<Row> featureDf = df.select(col(feature).cast("double").alias(feature)).na().drop();
          long count = featureDf.count();
          if (count == 0) continue;

          // Combine mean/std/min/max/quantiles in one pass
          Row summary = featureDf.agg(
        		  	mean(col(feature)).alias("mean"), 
        		  	stddev(col(feature)).alias("std"),
                  	min(col(feature)).alias("min"), 
                  	max(col(feature)).alias("max"),
                  	callUDF("percentile_approx", col(feature), lit(0.25)).alias("quantile_25"),
                  	callUDF("percentile_approx", col(feature), lit(0.50)).alias("quantile_50"),
                  	callUDF("percentile_approx", col(feature), lit(0.75)).alias("quantile_75")
          ).first();

          // Aggregate results are read by position, in the order of the agg call. A null aggregate
          // is stored as 0.0 rather than left out.
          Map<String, Double> stat = new HashMap<>();
          stat.put("mean", summary.isNullAt(0) ? 0.0 : ((Number) summary.get(0)).doubleValue());
          stat.put("std", summary.isNullAt(1) ? 0.0 : ((Number) summary.get(1)).doubleValue());
          stat.put("min", summary.isNullAt(2) ? 0.0 : ((Number) summary.get(2)).doubleValue());
          stat.put("max", summary.isNullAt(3) ? 0.0 : ((Number) summary.get(3)).doubleValue());
          stat.put("quantile_25", summary.isNullAt(4) ? 0.0 : ((Number) summary.get(4)).doubleValue());
          stat.put("quantile_50", summary.isNullAt(5) ? 0.0 : ((Number) summary.get(5)).doubleValue());
          stat.put("quantile_75", summary.isNullAt(6) ? 0.0 : ((Number) summary.get(6)).doubleValue());

          statsMap.put(feature, stat);
        }
        return statsMap;
    }
    
    /**
    * Compute bin edges for PSI calculation and insert for baseline
    */
    private double[] computeBinEdges(Dataset<Row> df, String feature, int buckets) {
      // Cut points are approximate quantiles with relative error 0.01. With 10 buckets, linspace
      // asks for probabilities 0.0, 0.1, ..., 1.0, so the first and last edges approximate the
      // minimum and maximum.
      Dataset<Row> featureDf = df.select(col(feature).cast("double").alias(feature)).na().drop();
      long total = featureDf.count();
      if (total == 0) return null;

      // Approximate quantiles for bin edges to avoid sorting entire dataset
      double[] quantiles = featureDf.stat().approxQuantile(feature, linspace(0.0, 1.0, buckets + 1), 0.01);
      
      // Remove duplicates to avoid empty bins
      Set<Double> edgeSet = Arrays.stream(quantiles).boxed()
              .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
      // Repeated cut points collapse while ascending order is kept, so a column with many repeated
      // values yields fewer than buckets+1 edges. For example, quantiles 0, 0, 0, 1, 2 become
      // edges 0, 1, 2, which make only two bins.
      double[] edges = edgeSet.stream().mapToDouble(Double::doubleValue).toArray();

      // A feature whose values are all equal leaves one edge and no bin, so null is returned;
      // computeBinPercentages then gives all zeros for it.
      if (edges.length <= 1) return null;
      return edges;
    }

    /**
     * Compute bin percentages (A_percentage, E_percentage) for PSI using given edges
     */
    private double[] computeBinPercentages(Dataset<Row> df, String feature, double[] edges, int buckets) {
      // Always returns an array of length buckets, so it lines up with a stored e_perc built the
      // same way. When the edges form fewer bins, the trailing slots stay 0.0. With null or
      // single-point edges and rows present, every slot stays 0.0.
      Dataset<Row> featureDf = df.select(col(feature).cast("double").alias(feature)).na().drop();
      double[] percentages = new double[buckets];
      long total = featureDf.count();
      if (total == 0 || edges == null || edges.length <= 1) {
        // With usable edges but no rows, everything is put in the first bin
        if (edges != null && edges.length > 1) percentages[0] = 1.0;
        return percentages;
      }

      // Assign each row to a bin
      Column bucketCol = when(col(feature).lt(edges[1]), 0);
      for (int i = 1; i < edges.length - 1; i++) {
        bucketCol = bucketCol.when(col(feature).geq(edges[i]).and(col(feature).lt(edges[i + 1])), i);
      }
      bucketCol = bucketCol.otherwise(edges.length - 2);

      Dataset<Row> withBuckets = featureDf.withColumn("bucket", bucketCol);
      // Only occupied bins come back from the groupBy, so empty bins keep their 0.0.
      List<Row> binCounts = withBuckets.groupBy("bucket").count().collectAsList();

      for (Row r : binCounts) {
        int bucket = r.getInt(0);
        long count = r.getLong(1);
        // Shares are taken over non-null rows; e.g. 25 of 100 rows in bin 2 gives 0.25. Bins at or
        // past buckets are dropped; supplied edges with more than buckets+1 points would produce
        // such bins.
        if (bucket < buckets) percentages[bucket] = (double) count / total;
      }
      return percentages;
    }
    
    //======================================== PSI ========================================
    /**
     * Compute PSI (Population Stability Index) between expected (baseline) and actual (batch) bin percentages
     */
    private double computePsi(double[] expected, double[] actual) {
      // Sums (e - a) * ln(e / a) over bins, flooring each share at 1e-6 so empty bins give a
      // finite term. Every term is non-negative because both factors share a sign; e.g. e = 0.5
      // and a = 0.25 add 0.25 * ln 2, about 0.173. expected drives the loop, so actual must be at
      // least as long.
      double psi = 0.0;
      for (int i = 0; i < expected.length; i++) {
        double e = Math.max(expected[i], 1e-6);
        double a = Math.max(actual[i], 1e-6);
        psi += (e - a) * Math.log(e / a);
      }
      return psi;
    }
    
    /**
     * Create evenly spaced array for approxQuantile
     */
    private double[] linspace(double start, double end, int n) {
      // Returns n evenly spaced values from start to end inclusive; computeBinEdges passes n =
      // buckets + 1, which is 11 with the bucket count execute uses.
      double[] arr = new double[n];
      double step = (end - start) / (n - 1);
      for (int i = 0; i < n; i++) arr[i] = start + step * i;
      return arr;
    }

    /**
     * Emit categorical feature stats for a given batch DataFrame
     */
    private Map<String, Object> emitCategoricalStats(Dataset<Row> df, String[] features) {
        // Baseline form of categorical statistics: one entry per feature with each category's
        // share of the non-null rows, sorted by category through the TreeMap. For example, values
        // a, a, b give a 0.6667, b 0.3333 and distinct_count 2.0.
        Map<String, Object> catStats = new LinkedHashMap<>();
        for (String feature : features) {
            Dataset<Row> featureDf = df.select(col(feature))
                    .na().drop().withColumn(feature, col(feature).cast("string"));
            long total = featureDf.count();
            List<Row> valueCounts = featureDf.groupBy(col(feature)).count().collectAsList();
            Map<String, Double> categoryCounts = new TreeMap<>();
            for (Row r : valueCounts) {
                String cat = r.getString(0);
                long count = r.getLong(1);
                categoryCounts.put(cat, total > 0 ? (double) count / total : 0.0);
            }
            Map<String, Object> stat = new LinkedHashMap<>();
            stat.put("type", "categorical");
            stat.put("distinct_count", (double) categoryCounts.size());
            stat.put("category_counts", categoryCounts);
            catStats.put(feature, stat);
        }
        return catStats;
    }
    
    /**
     * Emit categorical feature stats for a batch DataFrame
     */
    private Map<String, Object> emitCategoricalBatch(Dataset<Row> df, String[] features, Map<String, Object> baselineStats) {
        // Batch form of emitCategoricalStats. The category map is widened to the baseline
        // vocabulary, with 0.0 for baseline categories not seen in this batch, so distinct_count
        // counts the union. For example, baseline a, b and batch values a, a give a 1.0, b 0.0 and
        // distinct_count 2.0.
        Map<String, Object> catStats = new LinkedHashMap<>();
        for (String feature : features) {
            Dataset<Row> featureDf = df.select(col(feature))
                    .na().drop()
                    .withColumn(feature, col(feature).cast("string"));
            long total = featureDf.count();
            List<Row> valueCounts = featureDf.groupBy(col(feature)).count().collectAsList();

            Map<String, Double> rawCounts = new TreeMap<>();
            for (Row r : valueCounts) {
                String cat = r.getString(0);
                long count = r.getLong(1);
                rawCounts.put(cat, total > 0 ? (double) count / total : 0.0);
            }

            // Union with baseline categories (if baseline has them)
            Set<String> allCats = new TreeSet<>(rawCounts.keySet());
            if (baselineStats != null && baselineStats.containsKey(feature)) {
                @SuppressWarnings("unchecked")
                Map<String, Double> baseCats = (Map<String, Double>) ((Map<?, ?>) baselineStats.get(feature)).get("category_counts");
                if (baseCats != null) allCats.addAll(baseCats.keySet());
            }

            Map<String, Double> alignedCounts = new TreeMap<>();
            for (String cat : allCats) {
                alignedCounts.put(cat, rawCounts.getOrDefault(cat, 0.0));
            }

            Map<String, Object> stat = new LinkedHashMap<>();
            stat.put("type", "categorical");
            stat.put("distinct_count", (double) alignedCounts.size());
            stat.put("category_counts", alignedCounts);
            catStats.put(feature, stat);
        }
        return catStats;
    }
    
    /**
     * Compute PSI for categorical feature between baseline and batch
     */
    private double computePsiCategorical(Map<String, Double> expected, Map<String, Double> actual) {
        // Iterates the union of both category sets, so a category missing on either side still
        // adds a term with its share floored at 1e-6. For example, a baseline share of 0.3 with no
        // batch rows adds about 0.3 * ln(300000), roughly 3.78, which dominates the sum.
        Set<String> allCats = new TreeSet<>();
        allCats.addAll(expected.keySet());
        allCats.addAll(actual.keySet());

        double psi = 0.0;
        for (String cat : allCats) {
            double e = Math.max(expected.getOrDefault(cat, 0.0), 1e-6);
            double a = Math.max(actual.getOrDefault(cat, 0.0), 1e-6);
            psi += (e - a) * Math.log(e / a);
        }
        return psi;
    }
    
    /**
     * Emit PSI for categorical features between baseline and batch stats
     */
    private Map<String, Object> emitCategoricalDrift(Map<String, Object> baselineStats, Map<String, Object> batchStats, String[] features) {
        // Only the features passed in are scored. A side with no entry for a feature is treated as
        // an empty map, so a feature empty on both sides scores PSI 0.0.
        Map<String, Object> drift = new LinkedHashMap<>();

        for (String feature : features) {
        	@SuppressWarnings("unchecked")
			Map<String, Double> base = (baselineStats != null && baselineStats.containsKey(feature))
                    ? (Map<String, Double>) ((Map<?, ?>) baselineStats.get(feature)).get("category_counts")
                    : new TreeMap<>();
            // Baseline entries with no categories carry null counts
            if (base == null) base = new TreeMap<>();

            @SuppressWarnings("unchecked")
			Map<String, Double> batch = (batchStats != null && batchStats.containsKey(feature))
                    ? (Map<String, Double>) ((Map<?, ?>) batchStats.get(feature)).get("category_counts")
                    : new TreeMap<>();

            double psi = computePsiCategorical(base, batch);

            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", "categorical");
            m.put("psi", psi);
            // Counts the batch map, which after emitCategoricalBatch already includes zero-share
            // baseline categories.
            m.put("distinct_count", (double) (batch != null ? batch.size() : 0));
            drift.put(feature, m);
        }

        return drift;
    }
    
    /**
     * Emit numeric drift for a batch DataFrame compared to baseline.
     */
    private Map<String, Object> emitNumericDrift(
    	      JsonObject baselineJson,
    	      Dataset<Row> df,
    	      String[] features,
    	      int buckets) {

    	    // Recomputes batch statistics for the same features execute already profiled, then
    	    // builds one drift entry per feature present in the baseline JSON. A feature with no
    	    // non-null batch rows keeps all four metrics null.
    	    Map<String, Map<String, Double>> batchStats = computeStats(df, features);
    	    Map<String, Object> drift = new LinkedHashMap<>();

    	    for (String f : features) {
    	        if (!baselineJson.has(f)) continue;

    	        JsonObject base = baselineJson.getAsJsonObject(f);
    	        // A missing or null baseline mean or std defaults to 0.0, which makes the matching
    	        // ratio below null instead of dividing by zero.
    	        double baseMean = base.has("mean") && !base.get("mean").isJsonNull() ? base.get("mean").getAsDouble() : 0.0;
    	        double baseStd  = base.has("std")  && !base.get("std").isJsonNull()  ? base.get("std").getAsDouble() : 0.0;

    	        // Extract bin edges from baseline if available
    	        double[] binEdges = null;
    	        if (base.has("bin_edges") && base.get("bin_edges").isJsonArray()) {
    	            JsonArray arr = base.getAsJsonArray("bin_edges");
    	            binEdges = new double[arr.size()];
    	            for (int j = 0; j < arr.size(); j++) binEdges[j] = arr.get(j).getAsDouble();
    	        }

    	        // Extract E_percentage from baseline
    	        double[] expectedPerc = null;
    	        if (base.has("e_perc") && base.get("e_perc").isJsonArray()) {
    	            JsonArray arr = base.getAsJsonArray("e_perc");
    	            expectedPerc = new double[arr.size()];
    	            for (int j = 0; j < arr.size(); j++) expectedPerc[j] = arr.get(j).getAsDouble();
    	        }

    	        Map<String, Double> batch = batchStats.get(f);

    	        Double meanDiff = null, meanPctChange = null, stdRatio = null, psi = null;

    	        if (batch != null) {
    	            double batchMean = batch.get("mean");
    	            double batchStd  = batch.get("std");

    	            // Mean difference and % change
    	            meanDiff = batchMean - baseMean;
    	            // The change is a fraction, not scaled by 100: a baseline mean of 10 and a
    	            // batch mean of 12 give mean_diff 2.0 and mean_pct_change 0.2.
    	            meanPctChange = (baseMean != 0.0) ? (meanDiff / baseMean) : null;

    	            // Std deviation ratio
    	            stdRatio = (baseStd != 0.0) ? (batchStd / baseStd) : null;

    	            // PSI using bins
    	            if (expectedPerc != null && binEdges != null) {
    	                // Batch values are binned with the baseline's own edges, so a_perc and
    	                // e_perc cover the same ranges. PSI stays null when either the edges or
    	                // e_perc are missing, or when the two arrays differ in length.
    	                double[] actualPerc = computeBinPercentages(df, f, binEdges, buckets);
    	                if (actualPerc != null && expectedPerc.length == actualPerc.length) {
    	                    psi = computePsi(expectedPerc, actualPerc);
    	                }
    	            }
    	        }

    	        Map<String, Object> m = new LinkedHashMap<>();
    	        m.put("type", "numeric");
    	        m.put("mean_diff", meanDiff);
    	        m.put("mean_pct_change", meanPctChange);
    	        m.put("std_ratio", stdRatio);
    	        m.put("psi", psi);

    	        drift.put(f, m);
    	    }

    	    return drift;
    }
    
    private void outputNumericTable(JobContext ctx, String[][] cellValues, String name, String title) {
        // A table with only its header row, meaning no features, is not emitted.
        if (cellValues.length <= 1) return;
        OutputTable table = new OutputTable();
        table.id = this.id;
        table.name = name;
        table.title = title;
        table.cellValues = cellValues;
        table.resultType = 3;
        table.displayDataType = false;
        ctx.workflowctx().outTable(this, table);
    }

    /**
     * Writes one row per feature and category with the share to four decimals. A feature with null
     * or empty category_counts, as in placeholder or empty-baseline entries, gets a single row of
     * dashes.
     */
    private void outputCategoricalTable(JobContext ctx, Map<String, Object> stats, String name, String title) {
        List<String[]> values = new ArrayList<>();
        values.add(new String[]{"Feature", "Category", "Proportion"});
        for (String feature : stats.keySet()) {
            @SuppressWarnings("unchecked")
            Map<String, Double> cats = (Map<String, Double>) ((Map<?, ?>) stats.get(feature)).get("category_counts");
            if (cats == null || cats.isEmpty()) {
                values.add(new String[]{feature, "-", "-"});
            } else {
                for (String cat : cats.keySet()) {
                    values.add(new String[]{feature, cat, String.format("%.4f", cats.get(cat))});
                }
            }
        }
        // Reached with only the header when stats is empty, and then nothing is emitted.
        if (values.size() <= 1) return;
        OutputTable table = new OutputTable();
        table.id = this.id;
        table.name = name;
        table.title = title;
        table.cellValues = values.toArray(new String[0][]);
        table.resultType = 3;
        table.displayDataType = false;
        ctx.workflowctx().outTable(this, table);
    }
    
    /**
     * Unlike the statistics tables, both drift tables are emitted even when only the header row
     * exists.
     */
    private void outputCategoricalDriftTable(JobContext ctx, Map<String, Object> drift, String name, String title) {
        List<String[]> values = new ArrayList<>();
        values.add(new String[]{"Feature", "PSI"});
        for (String feature : drift.keySet()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> stat = (Map<String, Object>) drift.get(feature);
            values.add(new String[]{
                    feature,
                    format(stat.get("psi"))
            });
        }
        OutputTable table = new OutputTable();
        table.id = this.id;
        table.name = name;
        table.title = title;
        table.cellValues = values.toArray(new String[0][]);
        table.resultType = 3;
        table.displayDataType = false;
        ctx.workflowctx().outTable(this, table);
    }
    
    private void outputNumericDriftTable(JobContext ctx, Map<String, Object> drift, String name, String title) {
        List<String[]> values = new ArrayList<>();
        values.add(new String[]{"Feature", "Mean %", "Std Ratio", "PSI"});
        for (String feature : drift.keySet()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> stat = (Map<String, Object>) drift.get(feature);
            // Cells go through format, so null metrics, such as a std ratio against a zero
            // baseline std, show as blank. mean_pct_change appears as the stored fraction with
            // four decimals.
            String meanPct = format(stat.get("mean_pct_change"));
            String stdRatio = format(stat.get("std_ratio"));
            String psi = format(stat.get("psi"));
            values.add(new String[]{feature, meanPct, stdRatio, psi});
        }
        OutputTable table = new OutputTable();
        table.id = this.id;
        table.name = name;
        table.title = title;
        table.cellValues = values.toArray(new String[0][]);
        table.resultType = 3;
        table.displayDataType = false;
        ctx.workflowctx().outTable(this, table);
    }
    
    //============================ Execute =============================
    @SuppressWarnings("unchecked")
    @Override
    public void execute(JobContext jobContext) throws Exception {
        logger.info("Executing NodeMLModelMetrics");

        // Resolved before the baseline fetch, because the fetch URL and both outputs use this id.
        model_uuid = resolveModelUuid(jobContext);
        logger.info("Using model_uuid: {}", model_uuid);
        Dataset<Row> df = this.dataFrame;
        // The same bucket count is used when generation mode writes bin_edges and e_perc and when
        // drift mode bins batch values, which keeps the arrays the same length.
        final int buckets = 10; // number of bins for PSI
        // Counts every row, nulls included, and is reported as _dataset_count in both outputs.
        long datasetCount = df.count();
        
        JsonObject baselineJson = fetchBaselineStats(jobContext.postBackUrl, model_uuid);
        // No baseline, whether from a failed request or a not-found reply, means this run
        // generates one instead of measuring drift.
        boolean isBaseline = (baselineJson == null);
        // serializeNulls keeps null metrics and placeholder sub-keys as explicit JSON nulls, so
        // each feature entry keeps its full key set.
        Gson gson = new GsonBuilder().serializeNulls().create();
        
        // batch stats -- union of batch + baseline features 
        Map<String, Object> batchStatsNum = new LinkedHashMap<>();
        Map<String, Object> batchStatsCat = new LinkedHashMap<>();
        Map<String, Object> baselineStatsCat = new LinkedHashMap<>();

        // Drift mode: the baseline JSON decides which features are computed and supplies the bin
        // edges and expected shares.
        if (!isBaseline) {
            List<String> baselineNum = getBaselineNumericFeatures(baselineJson);
            List<String> baselineCat = getBaselineCategoricalFeatures(baselineJson);
            
            // filter columns to those in baseline
            Set<String> baseNumSet = new HashSet<>(baselineNum);
            Set<String> baseCatSet = new HashSet<>(baselineCat);
            
            // Only configured features that also appear in the baseline are computed. A null
            // features or categorical_features list is treated as empty.
            String[] validNumFeatures = Arrays.stream(this.features == null ? new String[0] : this.features)
                    .filter(baseNumSet::contains)
                    .toArray(String[]::new);

            String[] validCatFeatures = Arrays.stream(this.categorical_features == null ? new String[0] : this.categorical_features)
                    .filter(baseCatSet::contains)
                    .toArray(String[]::new);
            
            // compute numeric stats only for valid features
            Map<String, Map<String, Double>> rawStatsNum = computeStats(df, validNumFeatures);
            
         // Preload baseline edges & expected percentages
            Map<String, double[]> binEdgesMap = new HashMap<>();
            Map<String, double[]> expectedPercMap = new HashMap<>();
            // Stored edges and expected shares are copied out of the JSON once per feature.
            // getAsJsonObject holds here because every valid feature passed the isJsonObject check
            // in getBaselineNumericFeatures. A missing or non-array value is kept as null.
            for (String f : validNumFeatures) {
                JsonObject base = baselineJson.getAsJsonObject(f);
                double[] binEdges = null;
                if (base.has("bin_edges") && base.get("bin_edges").isJsonArray()) {
                    JsonArray arr = base.getAsJsonArray("bin_edges");
                    binEdges = new double[arr.size()];
                    for (int j = 0; j < arr.size(); j++) binEdges[j] = arr.get(j).getAsDouble();
                }
                binEdgesMap.put(f, binEdges);
                double[] ePerc = null;
                if (base.has("e_perc") && base.get("e_perc").isJsonArray()) {
                    JsonArray arr = base.getAsJsonArray("e_perc");
                    ePerc = new double[arr.size()];
                    for (int j = 0; j < arr.size(); j++) ePerc[j] = arr.get(j).getAsDouble();
                }
                expectedPercMap.put(f, ePerc);
            }
            
            // compute numeric stats using same edges
            for (String f : validNumFeatures) {
                // Features with no non-null batch values have no statistics and are skipped here;
                // ensurePlaceholders fills them in later.
                Map<String, Double> s = rawStatsNum.get(f);
                if (s == null) continue;
                double[] binEdges = binEdgesMap.get(f);
                // Binned with the baseline edges; null edges yield an all-zero a_perc of length
                // buckets.
                double[] aPerc = computeBinPercentages(df, f, binEdges, buckets);
                
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("type", "numeric");
                entry.put("mean", s.get("mean"));
                entry.put("std", s.get("std"));
                entry.put("min", s.get("min"));
                entry.put("max", s.get("max"));
                entry.put("quantile_25", s.get("quantile_25"));
                entry.put("quantile_50", s.get("quantile_50"));
                entry.put("quantile_75", s.get("quantile_75"));
                // The arrays are stored as boxed lists, so Gson writes them as JSON arrays.
                entry.put("a_perc", aPerc == null ? null : Arrays.stream(aPerc).boxed().collect(Collectors.toList()));
                entry.put("e_perc", expectedPercMap.get(f) == null ? null : Arrays.stream(expectedPercMap.get(f)).boxed().collect(Collectors.toList()));
                entry.put("bin_edges", binEdges == null ? null : Arrays.stream(binEdges).boxed().collect(Collectors.toList()));
                batchStatsNum.put(f, entry);
            }

            // parse categorical baseline counts
            for (String f : baselineCat) {
                if (!baselineJson.has(f)) continue;
                JsonObject base = baselineJson.getAsJsonObject(f);
                Map<String, Double> categoryCounts = new TreeMap<>();
                if (base.has("category_counts") && base.get("category_counts").isJsonObject()) {
                    JsonObject catObj = base.getAsJsonObject("category_counts");
                    for (String k : catObj.keySet()) {
                        JsonElement v = catObj.get(k);
                        if (v == null || v.isJsonNull()) continue;
                        categoryCounts.put(k, v.getAsDouble());
                    }
                }
                Map<String, Object> stat = new LinkedHashMap<>();
                stat.put("type", "categorical");
                stat.put("distinct_count", (double) categoryCounts.size());
                stat.put("category_counts", categoryCounts.isEmpty() ? null : categoryCounts);
                baselineStatsCat.put(f, stat);
            }

            // compute batch categorical stats using baseline category vocab
            batchStatsCat = emitCategoricalBatch(df, validCatFeatures, baselineStatsCat);

            // ============ Pre-emit placeholders ============
            ensurePlaceholders(batchStatsNum, baselineNum, "numeric", false);
            ensurePlaceholders(batchStatsCat, baselineCat, "categorical", false);

            // Drift is computed only for the valid features; the placeholders added just above are
            // not iterated.
            Map<String, Object> driftNumeric = emitNumericDrift(baselineJson, df, validNumFeatures, buckets);
            Map<String, Object> driftCategorical = emitCategoricalDrift(baselineStatsCat, batchStatsCat, validCatFeatures);
            
            // Gives the drift maps the same baseline feature coverage as the statistics maps.
            ensurePlaceholders(driftNumeric, baselineNum, "numeric", true);
            ensurePlaceholders(driftCategorical, baselineCat, "categorical", true);

            // =================== OUTPUT ===================
            Map<String, Object> dataStats = new LinkedHashMap<>();
            // Metadata keys go first, then numeric and then categorical entries, so a name present
            // in both maps would end up holding the categorical entry.
            dataStats.put("isBaseline", false);
            dataStats.put("_dataset_count", datasetCount);
            dataStats.putAll(batchStatsNum);
            dataStats.putAll(batchStatsCat);

            Map<String, Object> driftMetrics = new LinkedHashMap<>();
            driftMetrics.put("isBaseline", false);
            driftMetrics.put("_dataset_count", datasetCount);
            driftMetrics.putAll(driftNumeric);
            driftMetrics.putAll(driftCategorical);
            
            DataDriftMetricsOutput out = new DataDriftMetricsOutput();
            out.id = this.id;
            out.name = "Drift Report";
            // Arrays.toString gives the configured numeric list, or the text null when it is
            // unset.
            out.features = Arrays.toString(this.features);
            out.model_uuid = this.model_uuid;
            out.data_stats= gson.toJson(dataStats);
            out.drift_metrics = gson.toJson(driftMetrics);
            out.visibility = Visibility.EXPANDED;
            
            // Both numeric tables are keyed by the baseline feature list, so features only in the
            // baseline appear with blank batch cells.
            String[] baselineNumArr = baselineNum.toArray(new String[0]);
            String[] baselineCatArr = baselineCat.toArray(new String[0]);

            // Batch and baseline tables
            outputNumericTable(jobContext, toNumericTable(batchStatsNum, baselineNumArr), "Batch Stats (Numeric)", "Batch Feature Statistics (Numeric)");
            outputNumericTable(jobContext, toBaselineNumericTable(baselineJson, baselineNumArr), "Baseline Stats (Numeric)", "Baseline Feature Statistics (Numeric)");
            outputCategoricalTable(jobContext, baselineStatsCat, "Baseline Stats (Categorical)", "Baseline Feature Statistics (Categorical)");
            outputCategoricalTable(jobContext, batchStatsCat, "Batch Stats (Categorical)", "Batch Feature Statistics (Categorical)");
            
            // Drift tables
            outputCategoricalDriftTable(jobContext, driftCategorical, "Drift Metrics (Categorical)", "Categorical Feature Drift Metrics");

            // Numeric drift table (mean %, std ratio, PSI)
            outputNumericDriftTable(jobContext, driftNumeric, "Drift Metrics (Numeric)", "Numeric Feature Drift Metrics");
            
            // Published after all tables have been emitted.
            jobContext.workflowctx().outDataDriftMetrics(this, out);

        } else {
            // ==========================================
            // Case 2: Baseline not found -> compute stats
            // ==========================================

            // numeric stats
            Map<String, Map<String, Double>> rawStatsNum = computeStats(df, this.features == null ? new String[0] : this.features);
            // Generation mode profiles every configured feature without filtering. Edges and
            // e_perc both come from this same data, so e_perc describes this data over its own
            // quantile bins. With 10 buckets each slot is near 0.1, unless repeated values merged
            // edges. No a_perc key is written in this mode.
            for (String f : (this.features == null ? new String[0] : this.features)) {
                Map<String, Double> s = rawStatsNum.get(f);
                if (s == null) continue;
                double[] binEdges = computeBinEdges(df, f, buckets);
                double[] ePerc = computeBinPercentages(df, f, binEdges, buckets);

                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("type", "numeric");
                entry.put("mean", s.get("mean"));
                entry.put("std", s.get("std"));
                entry.put("min", s.get("min"));
                entry.put("max", s.get("max"));
                entry.put("quantile_25", s.get("quantile_25"));
                entry.put("quantile_50", s.get("quantile_50"));
                entry.put("quantile_75", s.get("quantile_75"));
                entry.put("e_perc", ePerc == null ? null : Arrays.stream(ePerc).boxed().collect(Collectors.toList()));
                entry.put("bin_edges", binEdges == null ? null : Arrays.stream(binEdges).boxed().collect(Collectors.toList()));
                batchStatsNum.put(f, entry);
            }

            // The categorical baseline uses the plain form, with no vocabulary to align to.
            Map<String, Object> baselineStatsCatNew = emitCategoricalStats(df, this.categorical_features == null ? new String[0] : this.categorical_features);

            Map<String, Object> dataStats = new LinkedHashMap<>();
            dataStats.put("isBaseline", true);
            dataStats.put("_dataset_count", datasetCount);
            dataStats.putAll(batchStatsNum);
            dataStats.putAll(baselineStatsCatNew);

            // Baseline payload carries data_stats only; drift_metrics is null
            DataDriftMetricsOutput out = new DataDriftMetricsOutput();
            out.id = this.id;
            out.name = "Generated Baseline Stats";
            out.features = Arrays.toString(this.features);
            out.model_uuid = this.model_uuid;
            out.data_stats= gson.toJson(dataStats);
            out.drift_metrics = null;
            out.visibility = Visibility.EXPANDED;
            
            // Rows follow the configured feature order; a feature skipped for lack of values shows
            // blank cells.
            outputNumericTable(jobContext, toNumericTable(batchStatsNum, this.features == null ? new String[0] : this.features), "Generated Baseline Stats (Numeric)", "Generated Baseline Feature Statistics (Numeric)");
            outputCategoricalTable(jobContext, baselineStatsCatNew, "Generated Baseline Stats (Categorical)", "Generated Baseline Feature Statistics (Categorical)");
            
            jobContext.workflowctx().outDataDriftMetrics(this, out);
        }

        // forward dataset downstream
        passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame);
    }
    
    //============================ 테이블 =============================
    private String[][] toNumericTable(Map<String, Object> stats, String[] features) {
        // Builds a header plus one row per requested feature; a feature missing from stats gets
        // blank cells through format(null). Std is not shown.
        String[][] table = new String[features.length + 1][7];
        table[0] = new String[]{"Feature", "Mean", "Min", "Max", "25%", "50%", "75%"};
        for (int i = 0; i < features.length; i++) {
            @SuppressWarnings("unchecked")
            Map<String, Object> s = (Map<String, Object>) stats.get(features[i]);
            table[i + 1] = new String[]{
                    features[i],
                    format(s == null ? null : s.get("mean")),
                    format(s == null ? null : s.get("min")),
                    format(s == null ? null : s.get("max")),
                    format(s == null ? null : s.get("quantile_25")),
                    format(s == null ? null : s.get("quantile_50")),
                    format(s == null ? null : s.get("quantile_75"))
            };
        }
        return table;
    }
    
    private String[][] toBaselineNumericTable(JsonObject baselineJson, String[] features) {
        // Copies raw baseline JSON values with getAsString, so numbers appear as stored rather
        // than rounded to four decimals. JSON nulls and a feature absent from the baseline become
        // blank cells.
        String[][] table = new String[features.length + 1][7];
        table[0] = new String[]{"Feature", "Mean", "Min", "Max", "25%", "50%", "75%"};
        for (int i = 0; i < features.length; i++) {
            JsonObject base = baselineJson.has(features[i]) ? baselineJson.getAsJsonObject(features[i]) : null;
            table[i + 1] = new String[]{
                    features[i],
                    (base != null && !base.get("mean").isJsonNull()) ? base.get("mean").getAsString() : "",
                    (base != null && !base.get("min").isJsonNull()) ? base.get("min").getAsString() : "",
                    (base != null && !base.get("max").isJsonNull()) ? base.get("max").getAsString() : "",
                    (base != null && !base.get("quantile_25").isJsonNull()) ? base.get("quantile_25").getAsString() : "",
                    (base != null && !base.get("quantile_50").isJsonNull()) ? base.get("quantile_50").getAsString() : "",
                    (base != null && !base.get("quantile_75").isJsonNull()) ? base.get("quantile_75").getAsString() : ""
            };
        }
        return table;
    }
    
    /**
     * Numbers are rendered with four decimals, e.g. 0.17329 as 0.1733; null becomes an empty cell
     * and anything else uses toString.
     */
    private String format(Object v) {
        if (v == null) return "";
        if (v instanceof Number) return String.format("%.4f", ((Number) v).doubleValue());
        return v.toString();
    }
}
