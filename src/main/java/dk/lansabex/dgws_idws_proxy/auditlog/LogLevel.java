/*
 * Severity levels a LogEntry is created with; AuditLogger uses INFO and ERROR.
 */
package dk.lansabex.dgws_idws_proxy.auditlog;

public enum LogLevel {
  INFO,
  WARN,
  DEBUG,
  ERROR
}
