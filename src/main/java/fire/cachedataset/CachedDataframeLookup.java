/*
 * Keeps one process-wide cache of Spark DataFrames, keyed by user, workflow uuid, node id and edge
 * id. putDataframe collects a DataFrame's rows and schema into driver memory and stores them with
 * a signature built from the JSON of the node and the nodes the workflow returns as leading to it.
 * getDataframe counts the request, may log memory, trims the cache, then returns a rebuilt
 * DataFrame only when the stored signature still equals the current one. The public methods that
 * change or read the map are synchronized on the single instance from getInstance, so the request
 * counter, expiry and lookups run one at a time.
 */
package fire.cachedataset;

import fire.context.JobContext;
import fire.httpserver.ConfigurationService;
import fire.workflowengine.Edge;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedDataframeLookup
{
	//===============================================
	//   STATIC FIELD
	//===============================================
	private static CachedDataframeLookup instance = null;
	
	//===============================================
	//   MEMBER FIELDS
	//===============================================
	private Map<String,CachedDataframe> hashtable = new ConcurrentHashMap<String,CachedDataframe>();
	/**
	 * Starts with a freshly built service; setConfigurationService can replace it, and every limit
	 * is read from it again on each call, so a replacement takes effect on the next put or get.
	 */
	private ConfigurationService configurationService = new ConfigurationService();
	/**
	 * Counts getDataframe calls; it is only changed inside synchronized getDataframe, which keeps
	 * the modulo check for memory logging consistent.
	 */
	private int                         requestCount = 0;
	
	private static final Logger logger =
			LoggerFactory.getLogger(CachedDataframeLookup.class);
	
	//===============================================
	//   STATIC METHOD
	//===============================================
	public static synchronized CachedDataframeLookup getInstance()
	{
		// Lazily created on first call; the synchronized method stops two threads from each
		// building an instance.
		if(instance == null)
			instance = new CachedDataframeLookup();
		return instance;
	}
	
	//===============================================
	//   MEMBER METHODS
	//===============================================
	public void setConfigurationService(ConfigurationService configurationService)
	{
		this.configurationService = configurationService;
	}
	
	//-------------------------------------------
	private String getKey(String userName, String workflowUuid, int nodeId, int edgeId)
	{
		// Joins the four parts with underscores, for example user "u1", workflow "w9", node 3,
		// edge 5 give "u1_w9_3_5".
		return userName + "_" + workflowUuid + "_" + nodeId + "_" + edgeId;
	}
	
	//-------------------------------------------
	private String getNodeSignature(Workflow workflow, int nid) throws Exception
	{
		logger.info("Getting node signature for : workflow : " + workflow.uuid + " nodeId : " + nid);
		Node curnode = workflow.getNode(nid);
		
		// The signature covers these nodes, so a change to any node ahead of nodeId alters the
		// signature and invalidates the entry.
		ArrayList<Node> allNodesTillNode = workflow.getAllNodesInWorkflowTillNode(curnode);
		logger.info("Got all the previous nodes : number of nodes : " + allNodesTillNode.size());
		// Sorting with NodeIdComparator makes the concatenation independent of the order in which
		// the workflow returned the nodes, so the same workflow always yields the same string.
		Collections.sort(allNodesTillNode, new NodeIdComparator());
		logger.info("Sorted the nodes by id : size : " + allNodesTillNode.size());
		String signature = "";
		for(Node n : allNodesTillNode)
		{
			logger.info("Node : " + n.id);
			// Appends each node's full JSON; any change to a node's settings changes the string
			// compared in getDataframe.
			signature += n.tojson();
		}
		return signature;
	}
	
	//-------------------------------------------
	public synchronized void putDataframe(String userName, Workflow workflow, Dataset<Row> df, int nodeId, int edgeId) throws Exception
	{
		// The signature is taken at put time and stored with the rows; collectAsList pulls every
		// row into driver memory, which is why the cache size is bounded by the expiry settings.
		String key = getKey(userName, workflow.uuid, nodeId, edgeId);
		String nodeSignature = getNodeSignature(workflow, nodeId);
		logger.info("putDataframe - config: perf_cache_numDataframesCachedUpper=" + configurationService.perf_cache_numDataframesCachedUpper +
				", perf_cache_numDataframesCachedLower=" + configurationService.perf_cache_numDataframesCachedLower +
				", perf_cache_logMemoryEveryNRequests=" + configurationService.perf_cache_logMemoryEveryNRequests +
				", perf_cache_expireDataframeInSeconds=" + configurationService.perf_cache_expireDataframeInSeconds +
				", perf_cache_expireDataframeInSecondsSteps=" + configurationService.perf_cache_expireDataframeInSecondsSteps +
				", perf_cache_expireDataframeNumSteps=" + configurationService.perf_cache_expireDataframeNumSteps);

		//---- get rows
		List<Row> rows = df.collectAsList();
		
		//---- get schema
		StructType schema = df.schema();
		
		//---- put to hashtable
		hashtable.put(key, new CachedDataframe(nodeSignature, rows, schema));
	}
	
	//-------------------------------------------
	public synchronized void removeDataframe(String userName, Workflow workflow, int nodeId)
	{
		// Entries are kept per outgoing edge of the node (see putDataframe), so each is removed.
		for(Edge edge : workflow.edges)
			if(edge.from == nodeId)
				hashtable.remove(getKey(userName, workflow.uuid, nodeId, edge.id));
	}
	
	//-------------------------------------------
	public synchronized Dataset<Row> getDataframe(JobContext jobContext,
	                                             String userName,
	                                             Workflow workflow,
	                                             int nodeId,
	                                             int edgeId) throws Exception
	{
		logger.info("Trying to get the DataFrame for the node from the Cache");
		logger.info("Getting Dataframe for : Username : " + userName + " : workflow uuid : " + workflow.uuid + " : nodeId : " + nodeId + " : edgeId : " + edgeId);
		// Counted before the memory check, so with logEveryN 50 the log appears on the 50th, 100th
		// and later calls.
		requestCount++;
		int logEveryN = configurationService.perf_cache_logMemoryEveryNRequests;
		logger.info("getDataframe - requestCount=" + requestCount +
				", perf_cache_logMemoryEveryNRequests=" + logEveryN +
				", perf_cache_numDataframesCachedUpper=" + configurationService.perf_cache_numDataframesCachedUpper +
				", perf_cache_numDataframesCachedLower=" + configurationService.perf_cache_numDataframesCachedLower +
				", perf_cache_expireDataframeInSeconds=" + configurationService.perf_cache_expireDataframeInSeconds);
		// A value of zero or below disables memory logging and also avoids a modulo by zero.
		if(logEveryN > 0 && requestCount % logEveryN == 0)
		{
			logMemoryUsage();
		}
		// Trimming runs before the lookup, so the requested entry may itself be evicted on this
		// call and come back as a miss.
		expireItemsFromCache();
		
		//------------------------------
		//---- construct key
		//------------------------------
		String key = getKey(userName, workflow.uuid, nodeId, edgeId);
		logger.info("Key : " + key);
		
		//---- get CachedDataframe from hashtable
		CachedDataframe cachedDataframe = hashtable.get(key);
		// Recomputed from the workflow as it is now, so edits made since putDataframe are
		// detected.
		String nodeSignature = getNodeSignature(workflow, nodeId);
		logger.info("Node Signature length : " + nodeSignature.length());
		
		//==============================================
		//   IF NOT FOUND -> return null
		//==============================================
		if(cachedDataframe != null)
		{
			logger.info("Cached DataFrame is not null");
			logger.info("Cached DataFrame Node Signature length : " + cachedDataframe.nodeSignature.length());
			// A mismatch means an upstream node changed; the stale entry is dropped so the next
			// putDataframe stores fresh rows.
			if(!cachedDataframe.nodeSignature.equals(nodeSignature))
			{
				logger.info("Node Signature of the Cached DataFrame did not match");
				// remove entry lazily
				hashtable.remove(key);
				return null;
			}
			logger.info("Node Signature of Cached DataFrame matched");
			// update last usage time for expiration
			cachedDataframe.updateUsageTime();
			
			// Builds a new DataFrame from the cached rows and schema on every hit; cachedAt was
			// just refreshed, so expiry measures time since last use, not since insertion.
			return cachedDataframe.getDataframe(jobContext);
		}
		else
		{
			logger.info("Cached DataFrame is null");
			// A miss returns null, leaving the caller to compute the data itself.
			return null;
		}
	}
	
	/**
	 * Reports the JVM heap of this process; bytes are divided by 1048576 with integer division, so
	 * values are rounded down to whole MB.
	 */
	private void logMemoryUsage()
	{
		Runtime runtime = Runtime.getRuntime();
		long totalMemory = runtime.totalMemory();
		long freeMemory  = runtime.freeMemory();
		long usedMemory  = totalMemory - freeMemory;
		logger.info("--- Memory Usage Log ---");
		logger.info("Requests processed: " + requestCount);
		logger.info("Items in cache: " + hashtable.size());
		logger.info("Used Memory: " + (usedMemory  / (1024 * 1024)) + " MB");
		logger.info("Free Memory: " + (freeMemory  / (1024 * 1024)) + " MB");
		logger.info("Total Memory: " + (totalMemory / (1024 * 1024)) + " MB");
		logger.info("----------------------");
		logger.info("logMemoryUsage - config snapshot: perf_cache_numDataframesCachedUpper=" + configurationService.perf_cache_numDataframesCachedUpper +
				", perf_cache_numDataframesCachedLower=" + configurationService.perf_cache_numDataframesCachedLower +
				", perf_cache_expireDataframeInSeconds=" + configurationService.perf_cache_expireDataframeInSeconds);
	}
	
	/**
	 * Only trims when the map has reached upperLimit, then makes passes with a shrinking age
	 * threshold. Example: upper 20, expiry 600, step 120, numSteps 3 gives passes at 600, 480, 360
	 * and 240 seconds, numSteps plus one in all, stopping early once the size falls below 20 at
	 * the start of a pass.
	 */
	private synchronized void expireItemsFromCache()
	{
		int beforeSeconds = configurationService.perf_cache_expireDataframeInSeconds;
		// The upper limit is never below 10, whatever the configuration says.
		int upperLimit = Math.max(configurationService.perf_cache_numDataframesCachedUpper, 10);
		int stepSeconds = configurationService.perf_cache_expireDataframeInSecondsSteps;
		int numSteps = configurationService.perf_cache_expireDataframeNumSteps;
		int cnt = 0;
		logger.info("expireItemsFromCache - starting: beforeSeconds=" + beforeSeconds +
				", upperLimit=" + upperLimit +
				", stepSeconds=" + stepSeconds +
				", numSteps=" + numSteps +
				", currentCacheSize=" + hashtable.size());
		do
		{
			// Checked before every pass, including the first, so a small cache skips trimming
			// entirely.
			if (hashtable.size() < upperLimit)
			{
				logger.info("expireItemsFromCache - current size (" + hashtable.size() + ") is below upperLimit (" + upperLimit + "), no expiry needed");
				return;
			}

			expireItemsFromCache(beforeSeconds);
			// Each pass lowers the age threshold so older entries go first; it is clamped at zero,
			// after which every pass uses the same threshold.
			beforeSeconds = beforeSeconds - stepSeconds;
			if (beforeSeconds < 0)
				beforeSeconds = 0;
			// in some edge case, the while condition may never become false
			// so to drop out after sometime
			cnt++;
			logger.info("expireItemsFromCache - iteration " + cnt + ", next beforeSeconds=" + beforeSeconds + ", currentCacheSize=" + hashtable.size());
		}
		while (cnt <= numSteps);
		logger.info("expireItemsFromCache - reached max steps (" + numSteps + "), stopping expiry");
	}
	
	/**
	 * One pass: removes entries idle longer than beforeSeconds and stops as soon as the size drops
	 * below the lower limit.
	 */
	private synchronized void expireItemsFromCache(int beforeSeconds)
	{
		int lowerLimit = configurationService.perf_cache_numDataframesCachedLower;
		logger.info("expireItemsFromCache(beforeSeconds) - called with beforeSeconds=" + beforeSeconds + ", lowerLimit=" + lowerLimit + ", currentCacheSize=" + hashtable.size());
		for (Map.Entry<String, CachedDataframe> entry : hashtable.entrySet())
		{
			String key = entry.getKey();
			CachedDataframe value = entry.getValue();
			Duration duration = Duration.between(value.cachedAt.toInstant(),
					Calendar.getInstance().toInstant());
			// Strictly greater, and getSeconds drops the fractional part, so even at threshold
			// zero an entry used less than a second ago stays.
			if(duration.getSeconds() > beforeSeconds)
			{
				logger.info("expireItemsFromCache - removing key=" + key + " because ageSeconds=" + duration.getSeconds() + " > beforeSeconds=" + beforeSeconds + ". Cache size before removal=" + hashtable.size());
				// Removing while iterating is allowed here because ConcurrentHashMap iterators are
				// weakly consistent and do not throw ConcurrentModificationException.
				hashtable.remove(key);
				logger.info("expireItemsFromCache - removed key=" + key + ". Cache size after removal=" + hashtable.size());
			}
			// Checked after every entry, removed or not, so the pass can end before reaching
			// entries later in the iteration.
			if(hashtable.size() < lowerLimit)
			{
				logger.info("expireItemsFromCache - cache size (" + hashtable.size() + ") dropped below lowerLimit (" + lowerLimit + "), stopping expiry in this pass");
				break;
			}
		}
	}
}
