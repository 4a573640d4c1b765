/*
 * Turns each java.util.logging record into text for the session log file; a record that carries an
 * exception spans several lines, because its stack trace follows the message line.
 */
package p6;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record in the log file: time, level, message, then the stack trace if any.
 */
public class LogFormatter extends Formatter {
    @Override
    public String format(LogRecord record) {
        StringBuilder line = new StringBuilder();
        // Creates a new SimpleDateFormat on each call because that class is not thread-safe;
        // Locale.US keeps the digits ASCII, and formatMessage fills in any record parameters.
        line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(record.getMillis())))
                .append(' ').append(record.getLevel().getName())
                .append(' ').append(formatMessage(record)).append('\n');
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            // printStackTrace writes the causes too and ends every line itself, so the entry needs
            // no extra newline.
            record.getThrown().printStackTrace(new PrintWriter(trace));
            line.append(trace);
        }
        return line.toString();
    }
}
