/*
 * Lets workflow nodes report whether they need a Kafka topic and whether it exists, and blocks
 * before a run until each such topic appears. One stopwatch covers all nodes, so the limit in
 * seconds is a total for all topics, not a limit per topic.
 */
package fire.nodes.streaming;

import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import org.apache.commons.lang3.time.StopWatch;

public interface KafkaTopicChecker {
	public boolean shouldWaitForTopicCreation();
	public boolean topicExists();
	
	public static void waitForTopicCreation(Workflow workflow, int seconds) 
			throws InterruptedException, Exception {
		boolean shouldWaitForKafkaTopicCreation = workflow.nodes.stream().anyMatch(node -> node instanceof KafkaTopicChecker && ((KafkaTopicChecker) node).shouldWaitForTopicCreation());

		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		if (shouldWaitForKafkaTopicCreation) {
			for (Node node : workflow.nodes) {
				if(node instanceof KafkaTopicChecker && ((KafkaTopicChecker) node).shouldWaitForTopicCreation()) {
					KafkaTopicChecker kafkaTopicChecker = (KafkaTopicChecker) node;
					// A topic that already exists is passed without sleeping. Otherwise the check
					// repeats every 10 s and throws once more than the given seconds have passed;
					// for example, 900 gives up after about 910 s.
					while (!kafkaTopicChecker.topicExists()) {
						System.out.println("Waiting for topic to be created");
						Thread.sleep(10000);
						if (stopWatch.getTime() / 1000 > seconds) {
							throw new Exception("Timeout: topic is not created in 15 minutes");
						}
					}
				}
			}
			System.out.println("All Topics are ready");
		}
		stopWatch.stop();
	}
}
