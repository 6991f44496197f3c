package fire.nodes.streaming;

/**
 * One record read by KafkaStringConsumerNew: its key, its value (the line) and its offset.
 */
public class KafkaRow {

	private final String key;
	private final String line;
	private final long offset;

	public KafkaRow(String key, String value, long offset) {
		this.key = key;
		this.line = value;
		this.offset = offset;
	}

	public String getLine() {
		return line;
	}

	public long getOffset() {
		return offset;
	}
}
