/*
 * Represents an immutable half-open span of time between two Instants, with the start included and
 * the end excluded. The two of factories reject null arguments and an end before the start (or a
 * negative duration), while the private constructor skips those checks. startWith and endWith
 * rebuild through of, so they are checked as well. Equality, hashing and overlap all compare both
 * endpoints.
 */
package com.lanretro.lib.util;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/**
 * An interval of time.
 *
 * An interval is a half-open interval, the start is inclusive, while, the end is exclusive. An interval whose start equals to its end is called empty. Sometimes, they are useful.
 *
 */
public final class Interval {
    
    public static final Interval ALL = new Interval ( Instant.MIN, Instant.MAX );
    
    public static Interval of ( Instant start, Instant end ) {

        Objects.requireNonNull ( start, "start" );
        Objects.requireNonNull ( end, "end" );

        // An end equal to the start is allowed and yields an empty interval.
        if ( end.isBefore ( start ) ) {
            throw new DateTimeException ( "Illegal end instant, must be equal or grater than the start instant" );
        }

        return new Interval ( start, end );
    }
    
    public static Interval of ( Instant start, Duration duration ) {
        
        Objects.requireNonNull ( start, "start" );
        Objects.requireNonNull ( duration, "duration" );
        
        if ( duration.isNegative() ) {
            throw new DateTimeException ( "Duration cannot be negative" );
        }
        
        // Instant.plus throws when the sum lies past Instant.MAX.
        return new Interval ( start, start.plus(duration) );
    }
    
    private final Instant start;
    private final Instant end;
    
    public final Interval startWith ( Instant start ) {
        return of ( start, this.end );
    }
    
    public final Interval endWith ( Instant end ) {
        return of ( this.start, end );
    }
    
    private Interval ( Instant start, Instant end ) {
        this.start = start;
        this.end = end;
    }

    public final Instant start() {
        return this.start;
    }

    public final Instant end() {
        return this.end;
    }

    public final boolean isEmpty() {
        return this.start.equals ( this.end );
    }
    
    public final boolean overlaps ( Interval other ) {
        
        Objects.requireNonNull ( other, "other" );
        
        // The strict comparisons make touching intervals disjoint: [1,2) and [2,3) fail on 2 < 2.
        // The equals test lets an empty interval overlap an identical one, since [5,5) against
        // itself fails 5 < 5.
        return other.equals(this) ||  (this.start.compareTo ( other.end ) < 0 && other.start.compareTo ( this.end ) < 0);
    }
    
    public final Duration duration() {
        return Duration.between(this.start, this.end);
    }
    
    public final long seconds() {
        // Nanoseconds are dropped, so 1.5 seconds gives 1.
        return this.duration().getSeconds();
    }

    @Override
    public final boolean equals ( Object obj ) {
        if ( this == obj ) {
            return true;
        }
        if ( obj instanceof Interval ) {
            Interval other = (Interval)obj;
            return this.start.equals ( other.start ) && this.end.equals ( other.end );
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Uses the same two fields as equals, so equal intervals hash alike.
        return this.start.hashCode() ^ this.end.hashCode();
    }

    @Override
    public final String toString() {
        return this.start.toString() + " - " + this.end.toString();
    }
    
    
}
