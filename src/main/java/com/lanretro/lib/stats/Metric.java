/*
 * Describes one aggregation to compute over a counter: a function, an integer argument that only
 * percentiles use, and a display name derived from both. Text specs are parsed into metrics, and
 * unrecognised ones become the NULL function.
 */
package com.lanretro.lib.stats;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * For aggregations: (sum,max,min,avg) and percentile
 */
public class Metric {
    public enum Function {
        NULL("null"),
        SUM("sum"),
        COUNT("count"),
        AVERAGE("avg"),
        PERCENTILE("p"),
        MAXIMUM("max"),
        MINIMUM("min");

        private String name;

        Function(String name) {
            this.name = name;
        }

        public String makeName(int value) {
            // Only PERCENTILE embeds the argument, so PERCENTILE with 95 gives "p95"; every other
            // function returns its fixed name and ignores the value.
            return (equals(Function.PERCENTILE)) ? String.format("p%d", value) : name;
        }
    }

    /**
     * Full matches only: "p95", "perc5" and "percent50" are percentiles, but "p100" has three
     * digits and falls through to the switch.
     */
    private static final Pattern pPattern = Pattern.compile("(p|perc|percent)(\\d{1,2})");

    public final Function function;
    public final int argument;
    public final String name;

    public Metric(Function function, int argument) {
        this.function = function;
        // Clamped to 0..100 before the name is made, so 150 becomes 100 and -5 becomes 0.
        this.argument = Math.min(100, Math.max(0, argument));
        this.name = this.function.makeName(this.argument);
    }

    public Metric(Function function) {
        this(function, 0);
    }

    // TODO: turn this in a PEG ??
    public static Metric makeFromSpec(String spec) {
        // pNN
        Matcher m = pPattern.matcher(spec);
        if (m.matches()) {
            return new Metric(Function.PERCENTILE, Integer.valueOf(m.group(2)));
        }

        switch(spec) {
            case "sum" :
                return new Metric(Function.SUM);
            case "count" : case "cnt" :
                return new Metric(Function.COUNT);
            case "avg" : case "average" :
                return new Metric(Function.AVERAGE);
            case "max" : case "maximum" :
                return new Metric(Function.MAXIMUM);
            case "min" : case "minimum" :
                return new Metric(Function.MINIMUM);
            // Unrecognised specs give a NULL metric rather than an exception; callers test for it
            // with isNull.
            default :
                return new Metric(Function.NULL);
        }
    }

    public boolean isNull() {
        return function == Metric.Function.NULL;
    }
}
