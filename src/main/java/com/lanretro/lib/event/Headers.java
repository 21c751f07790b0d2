/*
 * Holds the header names that travel beside an event as its metadata, a category enum with integer
 * codes, and add, which copies chosen metadata values into event fields. Normalizer reads PostTime
 * and DetectionTime to compute a clock correction.
 */
package com.lanretro.lib.event;

import com.lanretro.lib.util.Maps;

import java.util.Map;

public final class Headers
{
  private Headers()
  {
  }

  public static enum Category
  {
    Null(-1),
    Unknown(0),
    Security(1),
    Licensing(2),
    System(3),
    Audit(4),
    Policy(5);

    /**
     * Overloads the enum's built-in valueOf(String) with a lookup by code: codes 0 to 5 map to
     * their constants and anything else, including -1, gives Null, so valueOf(4) is Audit and
     * valueOf(9) is Null.
     */
    public static final Category valueOf(final int code)
    {
      return (code == Security.value) ? Security :
        ((code == Audit.value) ? Audit :
          ((code == System.value) ? System :
            ((code == Licensing.value) ? Licensing :
              ((code == Policy.value) ? Policy :
                ((code == Unknown.value) ? Unknown : Null)))));
    }

    Category(final int value)
    {
      this.value = value;
    }

    public final int value;
  }

  public static final String PostTime = "x-epmp-post-time";
  public static final String DetectionTime = "x-epmp-timestamp";
  
  public static final String CustomerId = "x-epmp-customer-id";
  public static final String Domain = "x-epmp-domain-id";
  public static final String OrgUnit = "x-epmp-org-unit-id";
  public static final String EpmpCategory = "x-epmp-category-id";
  public static final String EpmpSeverity = "x-epmp-severity-id";
  public static final String EpmpTypeId = "x-epmp-type-id";
  public static final String EpmpDeviceId = "x-epmp-device-id";
  public static final String EpmpForwarderId = "x-epmp-forwarder-id";

  public static final String R3RestUri = "x-rest-uri";
  public static final String R3RestVerb = "x-rest-verb";
  public static final String R3QueryParams = "x-rest-queryparams";
  public static final String R3Status = "x-rest-status";
  public static final String R3QueryString = "x-rest-querystring";

  public static final String HTTPAccept = "Accept";

  public static Map<String, Object> add(final Map<String, Object> event, final Map<String, Object> metadata, final Map<String, String> copyInfo)
  {
    // A null copyInfo leaves the event untouched; otherwise metadata must be non-null, since each
    // entry calls metadata.get.
    if (copyInfo != null)
    {
      for (final Map.Entry<String, String> info : copyInfo.entrySet())
      {
        // Each entry's key names a metadata header and its value names an event field, so an entry
        // mapping "x-epmp-domain-id" to "domain_uid" copies the Domain header into domain_uid.
        Maps.put(event, info.getValue(), metadata.get(info.getKey()));
      }
    }

    // The same map that was passed in is returned, changed in place.
    return event;
  }

  public static final String SessionId = "x-epmp-session-id";
  public static final String Authorization = "Authorization";
  public static final String AuthorizationLowercase = "authorization";
  public static final String Domains = "x-epmp-domain-ids";
  public static final String OrgUnits= "x-epmp-org-unit-ids";
  public static final String Categories= "x-epmp-category-ids";
  public static final String Database = "x-log-database";
  public static final String Collection = "x-log-collection";
  public static final String Collections = "x-log-collections";

  public static final String MDC_KEY_SESSION_ID = "sessionId";
  public static final String MDC_KEY_CUSTOMER_ID = "customerId";
  public static final String MDC_KEY_DOMAIN_ID = "domainId";
  public static final String MDC_KEY_JTI = "jti";
}
