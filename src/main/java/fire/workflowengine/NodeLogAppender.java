/*
 * Copies log events from loggers under the fire. prefix into the workflow's live output, tagged
 * with the node executing on the logging thread. append only filters, trims and offers a snapshot
 * into a bounded queue; a daemon sender thread drains it and calls outLog on the captured context.
 * install creates, starts and registers an instance on the root logger; uninstall stops it and
 * waits for the queue to flush.
 */
package fire.workflowengine;

import java.io.Serializable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;

public final class NodeLogAppender extends AbstractAppender {

    private static final String APPENDER_NAME = "fire-node-log";
    private static final int MAX_LINE = 2000;
    private static final int MAX_QUEUED = 1000;
    /**
     * Counters belong to one instance and are not reset, so this limit spans one install.
     */
    private static final int MAX_LINES_PER_RUN = 2000;
    private static final String[] FORWARDED_PREFIXES = {"fire."};

    private final Level threshold;

    /**
     * Immutable snapshot taken on the logging thread, so the sender delivers each line to the
     * context and node that were executing when it was logged.
     */
    private static final class Pending {
        private final WorkflowContext context;
        private final int nodeId;
        private final String nodeName;
        private final String level;
        private final String source;
        private final String text;
        private Pending(WorkflowContext context, int nodeId, String nodeName, String level,
                        String source, String text) {
            this.context = context;
            this.nodeId = nodeId;
            this.nodeName = nodeName;
            this.level = level;
            this.source = source;
            this.text = text;
        }
    }

    private final BlockingQueue<Pending> pending = new ArrayBlockingQueue<Pending>(MAX_QUEUED);
    private final AtomicInteger accepted = new AtomicInteger();
    private final AtomicInteger omitted = new AtomicInteger();
    private final AtomicInteger capped = new AtomicInteger();
    private volatile boolean sending = true;
    private Thread sender;
    private static volatile NodeLogAppender installed;

    private NodeLogAppender(Level threshold) {
        super(APPENDER_NAME, null, (Layout<? extends Serializable>) null, true, Property.EMPTY_ARRAY);
        this.threshold = threshold;
    }

    @Override
    public void append(LogEvent event) {
        // isMoreSpecificThan also passes the threshold level itself: with INFO, INFO through FATAL
        // get through while DEBUG and TRACE are dropped.
        if (event == null || !event.getLevel().isMoreSpecificThan(this.threshold)) {
            return;
        }
        if (!isForwarded(event.getLoggerName())) {
            return;
        }
        ExecutingNode executing = ExecutingNode.get();
        if (executing == null || executing.context == null) {
            return;
        }
        // Past 2000 queued lines every event only counts as omitted; capped moves from 0 on the
        // first such event alone, so the warning is queued once, and not at all if the queue is
        // full then.
        if (accepted.get() >= MAX_LINES_PER_RUN) {
            // Announce the cap once, then drop further lines
            omitted.incrementAndGet();
            if (capped.getAndIncrement() == 0) {
                enqueue(new Pending(executing.context, executing.nodeId, executing.nodeName,
                    "WARN", "fire", "Live log capped at " + MAX_LINES_PER_RUN
                    + " lines for this run. Further lines are in the driver log."));
            }
            return;
        }
        String body = event.getMessage() == null ? "" : event.getMessage().getFormattedMessage();
        if (body.length() > MAX_LINE) {
            // Example: a 2500-character message becomes its first 2000 characters followed by "...
            // [truncated]".
            body = body.substring(0, MAX_LINE) + "... [truncated]";
        }
        if (enqueue(new Pending(executing.context, executing.nodeId, executing.nodeName,
                event.getLevel().name(), shortName(event.getLoggerName()), body))) {
            accepted.incrementAndGet();
        } else {
            omitted.incrementAndGet();
        }
    }

    private boolean enqueue(Pending line) {
        // offer never blocks: with 1000 lines waiting it returns false, so the logging thread
        // drops the line instead of stalling.
        return pending.offer(line);
    }

    private static boolean isForwarded(String loggerName) {
        if (loggerName == null) {
            return false;
        }
        for (String prefix : FORWARDED_PREFIXES) {
            if (loggerName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static String shortName(String loggerName) {
        if (loggerName == null || loggerName.isEmpty()) {
            return "";
        }
        // Example: fire.nodes.ReadCSV gives ReadCSV; a name without a dot is returned whole.
        int dot = loggerName.lastIndexOf('.');
        return dot < 0 ? loggerName : loggerName.substring(dot + 1);
    }

    private void drain() {
        // Runs on after sending turns false until the queue is empty; the 200 ms timeout rechecks
        // the flag while idle. An interrupt ends the loop with queued lines unsent, and any error
        // from outLog is swallowed so one bad line does not stop delivery.
        while (sending || !pending.isEmpty()) {
            try {
                Pending line = pending.poll(200, TimeUnit.MILLISECONDS);
                if (line == null) {
                    continue;
                }
                line.context.outLog(line.nodeId, line.nodeName, line.level, line.source, line.text);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /** Best-effort install; returns null instead of failing the job. */
    public static NodeLogAppender install(boolean debug) {
        try {
            // Any failure, including a logging context that is not log4j-core's LoggerContext,
            // lands in the catch and yields null.
            LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
            Configuration configuration = loggerContext.getConfiguration();
            NodeLogAppender appender = new NodeLogAppender(debug ? Level.DEBUG : Level.INFO);
            appender.start();
            appender.sender = new Thread(new Runnable() {
                @Override public void run() { appender.drain(); }
            }, "fire-node-log-sender");
            // Daemon, so the sender never keeps the JVM alive on its own.
            appender.sender.setDaemon(true);
            appender.sender.start();
            configuration.addAppender(appender);
            LoggerConfig root = configuration.getRootLogger();
            root.addAppender(appender, debug ? Level.DEBUG : Level.INFO, null);
            loggerContext.updateLoggers();
            installed = appender;
            return appender;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uninstalls the currently installed appender, letting the sender drain whatever is already queued.
     */
    public static void detachBeforeTerminalMessage() {
        uninstall(installed);
    }

    public static void uninstall(NodeLogAppender appender) {
        if (appender == null) {
            return;
        }
        // Clears the static reference only when it still points at this instance, so uninstalling
        // an older appender leaves a newer one in place.
        if (installed == appender) {
            installed = null;
        }
        try {
            LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
            loggerContext.getConfiguration().getRootLogger().removeAppender(APPENDER_NAME);
            loggerContext.updateLoggers();
        } catch (Throwable ignored) {
        }
        // Order matters: the appender is detached first so no new lines arrive, then sending is
        // cleared so drain exits once the queue empties, and join waits up to 5 seconds for that.
        appender.sending = false;
        try {
            if (appender.sender != null) {
                appender.sender.join(5000);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        try {
            appender.stop();
        } catch (Throwable ignored) {
        }
    }
}
