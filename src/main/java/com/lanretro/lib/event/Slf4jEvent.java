/*
 * Names the loggers and marker strings used for lifecycle, audit and stats logging, plus the audit
 * status key and its codes in string form.
 */
package com.lanretro.lib.event;

public final class Slf4jEvent
{
  private Slf4jEvent()
  {

  }

  // Lifecycle logging markers and logger
  public static final String LogEventMarker = "system/log";
  /**
   * Markers are group/action strings; the lifecycle groups here are system, app and update.
   */
  public static final String LifecycleLogger = "lifecycle";
  public static final String AppInstallMarker = "app/install";
  public static final String AppRemoveMarker = "app/remove";
  public static final String AppStartMarker = "app/start";
  public static final String AppStopMarker = "app/stop";
  public static final String AppHeartbeatMarker = "app/heartbeat";

  public static final String UpdateCodeMarker = "update/code";
  public static final String UpdateDataMarker = "update/data";
  public static final String UpdateConfigMarker = "update/config";

  // Audit logging markers and logger
  public static final String AuditLogger = "audit";
  public static final String AuditLoginMarker = "audit/login";
  public static final String AuditLogoutMarker = "audit/logout";
  public static final String AuditApiKeyLoginMarker = "audit/apikey-login";
  public static final String AuditApiKeyLogoutMarker = "audit/apikey-logout";
  public static final String AuditCreateMarker = "audit/create";
  public static final String AuditUpdateMarker = "audit/update";
  public static final String AuditDeleteMarker = "audit/delete";

  // Stats event markers
  public static final String StatsCpuMarker = "stats/cpu";
  public static final String StatsMemoryMarker = "stats/mem";
  /**
   * The throughput marker's text is stats/load, not stats/throughput.
   */
  public static final String StatsThroughputMarker = "stats/load";
  public static final String StatsProfilerMarker = "stats/profiler";

  // Audit log statuses
  public static final String StatusId = "status_id";
  /**
   * Text forms of EventSchema.StatusSuccess (1) and StatusFailure (2), under the same status_id
   * key as EventSchema.Status.
   */
  public static final String StatusSuccessId = "1";
  public static final String StatusFailureId = "2";

}
