/*
 * Collects an audit record's message and named parameters and writes them as one log4j line when
 * commit is called. Parameters keep the order in which they were first added, and adding a name
 * again replaces its value in place. commit logs at the log4j level whose name matches the
 * LogLevel constant's name, together with the optional throwable.
 */
package dk.lansabex.dgws_idws_proxy.auditlog;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * One audit record: parameters are collected and written together, at the entry's level, by
 * commit.
 */
public class LogEntry {
  private final Logger logger;
  private final LogLevel logLevel;
  private final String message;
  private final Throwable error;
  private final Map<String, String> parameters = new LinkedHashMap<>();

  public LogEntry(Logger logger, LogLevel logLevel, String message) {
    this(logger, logLevel, message, null);
  }

  public LogEntry(Logger logger, LogLevel logLevel, String message, Throwable error) {
    this.logger = logger;
    this.logLevel = logLevel;
    this.message = message;
    this.error = error;
  }

  public void addParameter(String name, String value) {
    parameters.put(name, value);
  }

  public void commit() {
    StringBuilder record = new StringBuilder();
    if (message != null) {
      record.append(message);
    }
    for (Map.Entry<String, String> parameter : parameters.entrySet()) {
      // A space goes before each parameter only when something is already in the record. Message
      // "Request" with a=1 and b=2 gives "Request a=1 b=2", and a null message gives "a=1 b=2".
      if (record.length() > 0) {
        record.append(' ');
      }
      record.append(parameter.getKey()).append('=').append(parameter.getValue());
    }
    logger.log(Level.valueOf(logLevel.name()), record.toString(), error);
  }
}
