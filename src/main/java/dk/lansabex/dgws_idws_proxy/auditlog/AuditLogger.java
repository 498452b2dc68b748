/*
 * Turns one proxied call's ProxyData and its duration into a single audit entry, logged under a
 * logger named "audit." plus the caller's class name, which places audit output in its own logger
 * hierarchy. The public info and error methods each build a LogEntry at their level, with error
 * also carrying a message and a Throwable. Both then pass it to log, which copies every non-null
 * ProxyData field in as a named text parameter and commits the entry. Instants are formatted in
 * the JVM's default time zone, and enums are written by constant name.
 */
package dk.lansabex.dgws_idws_proxy.auditlog;

import dk.lansabex.dgws_idws_proxy.security.ProxyData;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuditLogger {
  /**
   * For a caller class dk.x.Foo this yields the logger name "audit.dk.x.Foo".
   */
  private static final String AUDIT_LOG_PREFIX = "audit.";
  /**
   * Milliseconds plus a numeric zone offset such as +0100 at the end.
   */
  private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

  private Logger auditLog;

  public AuditLogger(Class<?> clazz) {
    auditLog = LogManager.getLogger(AUDIT_LOG_PREFIX + clazz.getName());
  }

  public void info(ProxyData data, long durationMillis) {
    LogEntry entry = getAuditLogEntry(LogLevel.INFO);
    log(entry, data, durationMillis);
  }

  public void error(ProxyData data, long durationMillis, String message, Throwable error) {
    LogEntry entry = getAuditLogEntry(LogLevel.ERROR, message, error);
    log(entry, data, durationMillis);
  }

  /**
   * Parameters are added in this fixed order and commit comes last, so every parameter is on the
   * entry before it is committed; durationOfCall is always present because String.valueOf of a
   * long is never null.
   */
  private void log(LogEntry entry, ProxyData data, long durationMillis) {
    addParameter(entry, "requestId", data.getRequestId());
    addParameter(entry, "requestTimestamp", data.getRequestTimestamp());
    addParameter(entry, "requestType", data.getRequestType());
    addParameter(entry, "messageId", data.getMessageId());
    addParameter(entry, "flowId", data.getFlowId());
    addParameter(entry, "authenticationLevel", data.getAuthenticationLevel());
    addParameter(entry, "soapAction", data.getSoapAction());
    addParameter(entry, "cprnr", data.getCprnr());
    addParameter(entry, "givenName", data.getGivenName());
    addParameter(entry, "surName", data.getSurName());
    addParameter(entry, "authorizationCode", data.getAuthorizationCode());
    addParameter(entry, "occupation", data.getOccupation());
    addParameter(entry, "itSystemName", data.getItSystemName());
    addParameter(entry, "careProviderName", data.getCareProviderName());
    addParameter(entry, "careProviderID", data.getCareProviderID());
    addParameter(entry, "careProviderType", data.getCareProviderType());
    addParameter(entry, "durationOfCall", String.valueOf(durationMillis));
    entry.commit();
  }

  /**
   * Null values are skipped rather than written, so absent ProxyData fields leave no parameter at
   * all; the Instant and Enum overloads funnel into this one.
   */
  private void  addParameter(LogEntry entry, String name, String value){
    if ( value != null )
      entry.addParameter(name, value);
  }

  private void  addParameter(LogEntry entry, String name, Instant value){
    if ( value != null ){
      // The zone is required because an Instant carries none, and formatting date fields such as
      // year from it without a zone throws; a new formatter is built on each call.
      DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(DATE_FORMAT)
              .withZone(ZoneId.systemDefault());
      addParameter(entry, name, dateTimeFormatter.format(value));
    }
  }

  /**
   * Uses name(), the declared constant name, not any overridden toString.
   */
  private void  addParameter(LogEntry entry, String name, Enum value){
    if ( value != null )
      addParameter(entry, name, value.name());
  }

  /**
   * The LogEntry is handed the audit logger, so an entry built here and committed by a caller goes
   * to the same audit log.
   */
  public LogEntry getAuditLogEntry(LogLevel logLevel) {
    return new LogEntry(auditLog, logLevel, null);
  }

  public LogEntry getAuditLogEntry(LogLevel logLevel, String message, Throwable error) {
    return new LogEntry(auditLog, logLevel, message, error);
  }
}
