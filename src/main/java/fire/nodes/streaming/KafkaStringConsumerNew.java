/*
 * Reads a small sample of string records from a Kafka topic. main picks the broker, topic and
 * group from its arguments or from built-in defaults, then calls consume, which subscribes a new
 * consumer, polls a bounded number of times and returns up to 100 records as KafkaRow objects
 * holding key, value and offset. main then logs each record. Each call to consume creates and
 * closes its own consumer, so calls share nothing except the three fields.
 */
package fire.nodes.streaming;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaStringConsumerNew {
	private static final Logger logger = LoggerFactory.getLogger(KafkaStringConsumerNew.class);
	
	public String brokers;
	public String topic;
	public String groupId;
	
	public static void main(String[] args) throws Exception {
		String brokers = "kafka-broker.example:9092";
		String topic = "flights";
		String groupId = "wwwwwww";
		// Three or more arguments set the broker, topic and group. Exactly two set the broker and
		// topic and keep the default group, and fewer keep all the defaults.
		if(args.length >= 3) {
			brokers = args[0];
			topic = args[1];
			groupId = args[2];
		}
		else if(args.length >= 2) {
			brokers = args[0];
			topic = args[1];
		}
		try { 
			logger.info(Calendar.getInstance().toString());
			KafkaStringConsumerNew consumerNew = new KafkaStringConsumerNew(brokers, topic, groupId);
			ArrayList<KafkaRow> lineList = consumerNew.consume();
			logger.info("Start date " + new Date());
			for (int i = 0; i < lineList.size(); i++) {
				logger.info(i + " : " + lineList.get(i).getLine() + " : offset : "
						+ lineList.get(i).getOffset());
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	public KafkaStringConsumerNew(String brokers, String topic, String consumerGroupId) throws Exception {
		this.brokers = brokers;
		this.topic = topic;
		this.groupId = consumerGroupId;
	}

	
	/**
	 * The group id comes from the field, not a parameter, so it must be set before a consumer is
	 * built. With auto offset reset "earliest", a group that has no committed offset starts at the
	 * beginning of the topic. Fetch min bytes 0 lets the broker answer a fetch at once even when
	 * there is no data.
	 */
	private Properties getKafkaConfiguration(String broker) {
		final Properties props = new Properties();

		props.put(ConsumerConfig.CLIENT_ID_CONFIG, "KafkaStringConsumerNew");
		props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, broker);
		props.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
		props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "true");
		props.put(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, "100");
		props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
		props.put(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, "0");

		props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
		props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
		return props;
	}

	/**
	 * The consumer is subscribed but gets no partitions assigned until its first poll.
	 */
	public Consumer<String, String> createConsumer(String brokers, String topic) {
		final Consumer<String, String> kConsumer = new KafkaConsumer<String, String>(getKafkaConfiguration(brokers));

		// Subscribe to the topic.
		kConsumer.subscribe(Collections.singletonList(topic));
		return kConsumer;
	}

	public ArrayList<KafkaRow> consume() throws Exception {
		ArrayList<KafkaRow> result = new ArrayList<KafkaRow>();

		final Consumer<String, String> consumer = createConsumer(brokers, topic);
		// Empty polls still count toward the limit, so a topic with no data ends after 10 polls of
		// up to 500 ms each and returns an empty list.
		int numRuns = 0;
		try {
			while (true) {
				numRuns = numRuns + 1;
				if (numRuns > 10) {
					break;
				}
				final ConsumerRecords<String, String> consumerRecords = consumer.poll(500);
				if (consumerRecords.count() == 0) {
					continue;
				}
				for (ConsumerRecord<String, String> record : consumerRecords) {
					KafkaRow kafkaRow = new KafkaRow(record.key(), record.value(), record.offset());
					result.add(kafkaRow);
					// The inner break stops partway through a batch so the list never exceeds 100
					// records; the outer check then leaves the poll loop.
					if (result.size() >= 100) {
						break; // have around 100 records as its just a test
					}
				}
				if (result.size() >= 100) {
					break;
				}
			}
		}

		finally {
			// Closing in finally releases the consumer even when a poll throws, and the exception
			// still reaches the caller.
			if (consumer != null) {
				consumer.close();
			}

			logger.info("DONE");
		}

		return result;
	}
}
