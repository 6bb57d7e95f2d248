// Stand-in host for a Bukkit/Paper server: one-line log output on standard output.
package standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Prints log records as "[HH:mm:ss LEVEL] [LoggerName] message", plus any stack trace. */
final class StandInLog extends Handler {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static boolean installed;

    /** Replaces the root logger's handlers with this one, once per JVM. */
    static synchronized void install() {
        if (installed) return;
        installed = true;
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        root.addHandler(new StandInLog());
    }

    private StandInLog() {
        setFormatter(new Formatter() {
            @Override
            public String format(LogRecord r) {
                StringBuilder sb = new StringBuilder();
                sb.append('[').append(LocalTime.ofInstant(r.getInstant(), ZoneId.systemDefault()).format(TIME))
                        .append(' ').append(r.getLevel().getName()).append("] [")
                        .append(r.getLoggerName()).append("] ").append(formatMessage(r))
                        .append(System.lineSeparator());
                if (r.getThrown() != null) {
                    StringWriter w = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(w));
                    sb.append(w);
                }
                return sb.toString();
            }
        });
    }

    @Override
    public void publish(LogRecord r) {
        // System.out is looked up on each record so a redirected stream gets the output.
        if (isLoggable(r)) System.out.print(getFormatter().format(r));
    }

    @Override public void flush() { System.out.flush(); }
    @Override public void close() {}
}
