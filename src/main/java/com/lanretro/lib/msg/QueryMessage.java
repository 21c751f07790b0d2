package com.lanretro.lib.msg;

import java.util.List;

/**
 * QueryMessage is a Message for common query data.
 */
public interface QueryMessage extends Message {
  /**
   * Ordering of a query result set by the Message's time series time value.
   */
  enum Order {
    /**
     * The constants are lower case, so Order.valueOf accepts "asc" and "desc" exactly. "DESC"
     * throws IllegalArgumentException.
     */
    asc,
    desc
  }

    /**
     * When no order is given, results are in ascending time order.
     */
    Order DefaultTimeOrder = Order.asc;

  /**
   * QueryMessage data contract version number.
   *
   * @return the query version
   */
  int version();

  /**
   * Query message identity string.
   *
   * @return the query uuid
   */
  String uuid();

  /**
   * Order.
   *
   * @return the order
   */
  Order order();

  /**
   * Order.
   *
   * @param order the order
   * @return the order
   */
  Order order(Order order);

  /**
   * Start time of rows to query.
   *
   * @return the long
   */
  long startTime();

  /**
   * End time of rows to query.
   *
   * @return the long
   */
  long endTime();
  /**
   * A grammatical expression of a predicate.
   *
   * @return the predicate
   */
  String predicate();

  /**
   * A filter on the output of predicate().
   *
   * @return the filter
   */
  String filter();

  /**
   * Maximum number of rows to return.
   *
   * @return the limit
   */
  int limit();

  /**
   * Timezone offset.
   *
   * @return the offset
   */
  int timezone();

  /**
   * Desired output field list.
   *
   * @return the list
   */
  List<String> fields();
}
