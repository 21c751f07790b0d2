/*
 * Defines the key names and numeric codes that make up an event map, grouped into categories, type
 * ids and the ids within each type. An event's numeric identity is the type and id pair, which
 * Normalizer.eventId folds into event_id as typeId * 1000 + id, so the same small id values repeat
 * across types. The key strings are what Event, Normalizer and StatisticsEvent read and write, and
 * several keys share one string, such as Type and EntityType both being "type".
 */
package com.lanretro.lib.event;

public final class EventSchema
{
  private EventSchema()
  {
  }

  // Event Keys
  public static final String CategoryId = "category_id";
  public static final String Type = "type";
  public static final String TypeId = "type_id";
  public static final String Id = "id";
  public static final String EventId = "event_id";
  public static final int UnknownId = 0;
  /**
   * Boxed form of UnknownId, unboxed again into BaseEventType, so both hold 0.
   */
  public static final Integer BaseEventTypeID = UnknownId;
  public static final int BaseEventType = BaseEventTypeID;
  public static final String Version = "version";
  /**
   * Same text as the version string StatisticsEvent writes literally under the Version key.
   */
  public static final String SchemaVersion = "1.0";
  /**
   * This key and both codes match Slf4jEvent.StatusId and its string codes "1" and "2".
   */
  public static final String Status = "status_id";
  public static final int StatusSuccess = 1;
  public static final int StatusFailure = 2;

  // Categories
  public static final int SecurityCategory = 1;
  public static final int ApplicationActivityCategory = 3;

  //system/log
  public static final int LogEventType = 1;
  public static final int LogEventId = 4;

  // Application Events
  public static final int AppEventType = 2;
  /**
   * Combined with AppEventType these give event_id values 2001 to 2005.
   */
  public static final int AppInstallId = 1;
  public static final int AppRemoveId = 2;
  public static final int AppStartId = 3;
  public static final int AppStopId = 4;
  public static final int AppHeartbeatId = 5;

  //Update Events
  public static final int UpdatedEventType = 3;
  /**
   * Under UpdatedEventType the event_id values run from 3001 to 3004.
   */
  public static final int UpdatedCode = 1;
  public static final int UpdatedContent = 2;
  public static final int UpdatedConfig = 3;
  public static final int UpdatedPolicy = 4;

  public static final int AuditCategory = 4;

  public static final int SessionAuditType = 20;

  /**
   * With SessionAuditType 20, a user logon gives event_id 20001 and an API-key logoff gives 20004.
   */
  public static final int UserLogonId = 1;
  public static final int UserLogoffId = 2;
  public static final int ApiKeyLogonId = 3;
  public static final int ApiKeyLogoffId = 4;

  public static final int EntityAuditType = 21;

  /**
   * With EntityAuditType 21, these give event_id values 21001 to 21003.
   */
  public static final int ConfigCreated = 1;
  public static final int ConfigUpdated = 2;
  public static final int ConfigDeleted = 3;

  public static final String Entity = "entity";
  /**
   * Entity sub-keys; EntityType and EntityVer reuse the same strings as Type and Version.
   */
  public static final String EntityType = "type";
  public static final String EntityName = "name";
  public static final String EntityData = "data";
  public static final String EntityUid = "uid";
  public static final String EntityVer = "version";

  public static final int SystemActivityCategory = 5;
  
  public static final int DiagnosticCategory = 6;

  public static final int EvidenceOfCompromiseCategory = 7;

  public static final int InformationProtectionCategory = 8;

  /**
   * A four-digit type makes event_id seven digits, for example 1001 * 1000 + 3 = 1001003 for
   * throughput, the type and id StatisticsEvent uses.
   */
  public static final int StatsEventType = 1001;
  public static final int StatsCpuId = 1;
  public static final int StatsMemoryId = 2;
  public static final int StatsThroughputId = 3;
  public static final int StatsProfilerId = 4;

  //System/Manage
  public static final int ManageEventType = 17;
  /**
   * A negative id still folds into event_id, so ManageEventType with this id gives 17 * 1000 - 1 =
   * 16999.
   */
  public static final int ManageNullId = -1;
  public static final int ManageRuleStopTrackingId = 1;
  public static final int ManageRuleRemoveId = 2;
  public static final int ManageRuleInsertId = 3;
  public static final int ManageRuleUpdateId = 4;
  public static final int ManageRuleSyncId = 5;
  public static final int ManageRuleRepoRemoveId = 6;
  /**
   * Id 20 under ManageEventType gives event_id 17020.
   */
  public static final int RuleSyncRequestId = 20;

  // Composite Event Keys
  public static final String Composite = "composite";
  public static final int CompositeEvent = 1;
  public static final int CompositeBatch = 2;
  public static final String Events = "events";

  // Basic Event Keys
  public static final String UUID = "uuid";
  /**
   * Normalizer writes Time and EndTime as device times shifted by the header delta, and reads Time
   * back in getEventTime.
   */
  public static final String Time = "time";
  public static final String EndTime = "end_time";
  public static final String TimeZone = "timezone";
  public static final String SeqNum = "seq_num";
  public static final String LogTime = "log_time";
  public static final String LogName = "log_name";
  public static final String Message = "message";
  public static final String Severity = "severity_id";
  /**
   * Event.count falls back to 1 when this key is absent.
   */
  public static final String Count = "count";
  public static final String Domain = "domain_uid";
  public static final String OrgUnit = "org_unit_uid";
  public static final String FeatureName = "feature_name";
  public static final String FeatureID = "feature_uid";
  public static final String FeaturePath = "feature_path";
  public static final String FeatureType = "feature_type";
  public static final String FeatureVer = "feature_ver";
  public static final String SubFeatureName = "subfeature_name";
  public static final String FeatureVersion = "feature_version";

  // Device Keys
  public static final String DeviceTime = "device_time";
  public static final String DeviceEndTime = "device_end_time";
  public static final String DeviceID = "device_uid";
  public static final String DeviceName = "device_name";
  public static final String DeviceDomain = "device_domain";
  public static final String DeviceAliasName = "device_alias_name";
  public static final String DeviceOSName = "device_os_name";
  public static final String DeviceOSVersion = "device_os_ver";
  public static final String DeviceOSBits = "device_os_bits";
  public static final String DeviceOSTypeId = "device_os_type_id";
  public static final String DeviceIP = "device_ip";
  public static final String DeviceUser = "device_user";
  public static final String ProductName = "product_name";
  public static final String ProductID = "product_uid";
  public static final String ProductVersion = "product_ver";

  // User Info
  public static final String UserName = "user_name";
  public static final String UserID = "user_uid";

  // Rule Details
  public static final String Rule = "rule";
  public static final String Rules = "rules";

  // Provenance
  public static final String CollectorDeviceIp = "collector_device_ip";
  public static final String CollectorDeviceName = "collector_device_name";
  public static final String CollectorName = "collector_name";
  public static final String CollectorID = "collector_uid";

  public static final String RawData = "orig_data";
  public static final String ProductData = "product_data";

  public static final String RefUid = "ref_uid";

  public static final String ReasonId = "reason_id";
  // Reason codes
  public static final int PolicyViolation = 1;
  public static final int ThreatDetection = 2;
  
}
