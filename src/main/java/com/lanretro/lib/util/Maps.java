/*
 * Static helpers for String-keyed trees whose values are null, nested maps, lists or scalars. The
 * path methods (project, putNested, putIn, getIn, getNestedLenient, removeNested and the
 * three-argument reduce) walk one nested map per segment, and either give up or create maps when a
 * segment is not a Map. merge combines two trees recursively, and the Builder and of factories
 * assemble mutable HashMaps. flatten and unflatten convert between a nested tree and a one-level
 * map whose keys join the path with a separator and mark list items as [i]. put, putNested, putIn,
 * removeNested and the three-argument reduce change the map passed in; toLowerCase, the
 * two-argument reduce, flatten and unflatten build new maps.
 */
package com.lanretro.lib.util;

import com.lanretro.lib.msg.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Utility for Map manipulation.
 *
 * Maps is a map with values: null, Map, List or scalar.
 *
 */
public final class Maps {


    /**
     * Returns true if the Map is null or empty.
     *
     * @param map
     * @return
     */
    public static final boolean isEmpty ( Map<?,?> map ) {
        return map == null || map.isEmpty();
    }


    /**
     * A LinkedHashMap that keeps insertion order and adds chainable puts.
     */
    public static class FMap<K,V> extends LinkedHashMap<K,V> {
        public FMap(Map<? extends K, ? extends V> m) {
            super(m);
        }

        public FMap(int initialCapacity) {
            super(initialCapacity);
        }

        public FMap() {
        }

        /**
         * Stores the value even when it is null, and returns this for chaining.
         */
        public FMap<K,V> p (K key, V value) {
            this.put(key, value);
            return this;
        }

        /**
         * Skips a null value, leaving any existing entry for the key untouched.
         */
        public FMap<K,V> o (K key, V value) {
            if (value != null) this.put(key, value);
            return this;
        }

    }

    public static Map<String,Object> clone (Map<String,Object> map) {
        // Makes a shallow copy: nested maps and lists are shared with the source. A null source
        // gives a new empty map.
        return map != null ? new LinkedHashMap<>(map) : new LinkedHashMap<>();
    }

    public static <K,V> FMap<K,V>b () {
        return new FMap<K,V>();
    }

    public static <K,V> FMap<K,V>b (Map<K,V> map) {
        return new FMap<K,V>(map);
    }

    public static <A,B> Map<A,B> create (A name, B value) {
        // Collections.singletonMap is immutable, so a later put on the result throws
        // UnsupportedOperationException.
        return Collections.singletonMap(name, value);
    }

    /**
     * Put non-null value.
     *
     * @param data
     * @param name
     * @param value
     * @return data
     */
    public static final Map<String,Object> put (Map<String,Object> data, String name, Object value) {
        // A null value leaves data unchanged, including any value already stored under name.
        if (value != null) {
            data.put(name, value);
        }

        return data;
    }
    
    public static final Map<String,Object> put (Map<String,Object> data, String name, Object value, Object defaultValue) {
        
        // defaultValue may itself be null, in which case null is stored.
        data.put(name, value != null ? value : defaultValue);

        return data;
    }    

    /**
     * Get value.
     *
     * @param data
     * @param name
     * @param defaultValue
     * @return value or default value
     */
    public static final Object get (Map<String,Object> data, String name, Object defaultValue) {
        
        if (data != null) {
            Object o = data.get(name);
            
            // A missing key and a key mapped to null both yield defaultValue.
            return o != null ? o : defaultValue;
        }
        
        return defaultValue;
    }
    
    /**
     * Converts dictionary keys to lower case.
     *
     * If a dictionary value is a Map, the resulting map contains a Map result instead.
     *
     * @param data
     * @return
     */
    public static final Map<String,Object> toLowerCase (Map<String,Object> data) {
        // The input's key order is not kept, and nested maps are rebuilt recursively while lists
        // are copied by reference. Keys are lowered with the default locale. Keys that differ only
        // by case collide: for {A:1, a:2}, whichever entry the iteration reaches last wins.
        final Map<String,Object> result = new HashMap<> ( data.size () ); // we need modifiybale map

        for ( Map.Entry<String,Object> field: data.entrySet() ) {

            Object value = field.getValue();

            if ( value instanceof Map ) {
                result.put(
                    field.getKey().toLowerCase(),
                    toLowerCase ( (Map<String,Object>)value )
                    );
            } else {
                result.put(
                    field.getKey().toLowerCase(),
                    value
                );
            }
        }

        return result;
    }

    /**
     * Returns a subset of a dictionary with just the specified keys.
     *
     * @param data
     * @param names
     * @return
     */
    public static final Map<String,Object> project (Map<String,Object> data, Collection<String> names) {
        
        // When Lists.isEmpty holds for names, the input map itself is returned, not a copy.
        if ( Lists.isEmpty ( names ) ) {
            return data;
        }
        
        Map<String, Object> result = new LinkedHashMap<>(names.size());
        
        for ( String name: names ) {

            project ( name, data, result );
        }
        
        return result;
    }

    /**
     * Returns a subset of a dictionary with just the specified keys.
     *
     * @param data
     * @param names
     * @return
     */
    public static final Map<String,Object> project (Map<String,Object> data, String... names) {
        
        // Unlike the collection overload, passing no names gives a new empty map.
        Map<String, Object> result = new LinkedHashMap<> ( names.length );
        
        for ( String name: names ) {

            project ( name, data, result );
        }
        
        return result;
    }

    /**
     * Copies one name from data into result. A non-null value under the exact name wins. Otherwise
     * the name is split at its first dot, and if the field before the dot holds a Map, the rest is
     * projected into a sub-map of result under that field. For data {a:{b:1,c:2}}, the names a.b
     * and a.c land in the same sub-map, giving {a:{b:1,c:2}}. The name a.z alone gives {a:{}},
     * because the sub-map is made before the child is looked up.
     */
    private static void project ( String name, Map<String, Object> data, Map<String, Object> result ) {
    
        Object value = data.get(name);

        if (value != null) {
            result.put(name, value);
        } else {
            int pos = name.indexOf('.');
            // Because pos must be greater than zero, a name that starts with a dot is never split.
            if (pos > 0) {
                String field = name.substring(0, pos);
                Object o = data.get(field);

                if (o instanceof Map) {
                    String childName = name.substring(pos + 1);
                    Map<String, Object> childVal = (Map<String, Object>) o;

                    Object obj = result.get(field);
                    // Reuses a sub-map made for an earlier name, so sibling paths merge instead of
                    // replacing each other.
                    if (obj instanceof Map) {
                        project(childName, childVal, (Map<String, Object>) obj);
                    } else {
                        project(childName, childVal, newMap(field, childVal, result));
                    }
                }
            }
        }
    }

    private static Map<String, Object> newMap ( String name, Map<String, Object> data, Map<String, Object> result ) {
        // data.size() only sizes the new map; no entries are copied here.
        Map<String, Object> doc = new LinkedHashMap<>(data.size());
        result.put(name, doc);
        return doc;
    }

    /**
     * Returns true if two maps have the equal same value for all the listed keys.
     * @param map1
     * @param map2
     * @param keys
     * @return
     * @param <K>
     * @param <V>
     */
    public static final <K,V> boolean equalKeys (Map<K,V> map1, Map<K,V> map2, Collection<K> keys) {
        
        // A missing key and a null value count as equal; otherwise v1.equals(v2) decides. An empty
        // keys collection returns true.
        for ( K k: keys) {
            
            final V v1 = map1.get(k);
            final V v2 = map2.get(k);
            
            if (v1 != null) {

                if (!v1.equals(v2)) {
                    return false;
                }
                
            } else if (v2 != null) {
                
                return false;
            }
        }
        
        return true;
    }

    /**
     * Add property to nested map.
     *
     * @param key A dotted key names an object field
     * @param value Value to put.
     * @return null, the current value or the actual nested value. See Map#put(java.lang.Object, java.lang.Object).
     */
    public static final Object putNested(Map<String,Object> map, String key, Object value) {
        
        // A key is split only when it has a dot after its first character. The result is the
        // previous leaf value, or null when a non-map value blocks the path.
        return key.indexOf ( '.' ) > 0 ? putNestedIn ( map, key.split("\\."), value ) : map.put( key, value );
    }
    
    public static final Object putNested(Map<String,Object> map, String key, Object value, boolean overwrite) {
        
        if ( key.indexOf ( '.' ) > 0) {
            
            final String[] keys = key.split("\\.");
            
            // For dotted keys, overwrite only decides what happens to non-map values along the
            // path; the leaf itself is replaced by map.put either way.
            return overwrite ?
                overwriteNestedIn ( map, keys, value ) :
                putNestedIn ( map, keys, value );
            
        } else {
            
            // Without overwrite, putIfAbsent keeps an existing value and returns it.
            return overwrite ? map.put ( key, value ) : map.putIfAbsent( key, value );
        }
    }
    
    /**
     * Walks the path, and at the first segment that is missing or not a Map, replaces it with a
     * new HashMap and creates maps for the remaining segments. For example, {a:1} with a.b.c and 5
     * becomes {a:{b:{c:5}}} and returns null.
     */
    private static Object overwriteNestedIn( Map<String,Object> map, String[] keys, Object value ) {
    
        final int last = keys.length - 1;
        
        for ( int i = 0 ; i < last ; i++ ) {
            final Object next = map.get( keys[i] );
            
            if ( next instanceof Map ) {
                
                map = (Map<String,Object>)next;
                
            } else {

                // Creates one map per remaining intermediate segment; when this loop ends, i
                // equals last and break leaves the outer loop.
                do {
                    
                    Map<String,Object> child = new HashMap<>();
                    
                    map.put(keys[i], child);
                    
                    map = child;
                
                } while ( ++i < last );
                
                break;
            }
        }
        
        return map.put( keys[last], value );
    }    

    /**
     * Works like overwriteNestedIn, except that a segment holding a non-map value stops the walk
     * and returns null with nothing changed. That result looks the same as a put with no previous
     * value: {a:1} with a.b is left as is.
     */
    private static Object putNestedIn( Map<String,Object> map, String[] keys, Object value ) {
            
        final int last = keys.length - 1;
        
        for ( int i = 0 ; i < last ; i++ ) {
            final Object next = map.get( keys[i] );
            
            if ( next instanceof Map ) {
                
                map = (Map<String,Object>)next;
                
            } else if ( next != null ) {
                
                return null;
            
            } else {

                do {
                    
                    Map<String,Object> child = new HashMap<>();
                    
                    map.put(keys[i], child);
                    
                    map = child;
                
                } while ( ++i < last );
                
                break;
            }
        }
        
        return map.put( keys[last], value );
    }    

    /**
     * Adds a value in a nested map.
     *
     * Missing maps will be created if necessary.
     *
     * @param map
     * @param value
     * @param keys
     * @return
     */
    public static final Object putIn(Map<String,Object> map, Object value, String... keys) {

        // keys must hold at least one name. With none, last is -1 and keys[last] throws
        // ArrayIndexOutOfBoundsException.
        return putNestedIn( map, keys, value );
    }

    /**
     * Gets a value in a nested map.
     *
     * @param map
     * @param keys
     * @return
     */
    public static final Object getIn(Map<String,?> map, String... keys) {
    
        int last = keys.length - 1;
        
        // No keys yields null rather than the map itself.
        if ( last < 0 ) {
            
            return null;
            
        } else if ( last == 0 ) {
            
            return map.get( keys[0] );
            
        } else {
            
            for ( int i = 0 ; i < last ; i++ ) {
             
                Object next = map.get( keys[i] );
                
                if ( next instanceof  Map ) {
                    
                    map = (Map<String,?>)next;
                    
                } else {
                    
                    // A missing or non-map intermediate segment ends the lookup with null, the
                    // same result as a missing leaf.
                    return null;
                }
            }
            
            return map.get( keys[last] );
        }
    }
    
    /**
     * Gets a value in a nested map.
     *
     * The key is looked up as is first; only if that yields null is it read as a dotted path.
     *
     * @param map
     * @param key
     * @return
     */
    public static final Object getNestedLenient(Map<String,Object> map, String key) {
        
        // The exact key is tried first: for {"a.b":1, a:{b:2}}, the key a.b gives 1. The split
        // path is used only when that lookup returns null, which gives 2 when "a.b" is absent.
        Object value = map.get( key );
        
        return value == null && key.indexOf ( '.' ) > 0 ? getIn ( map, key.split("\\.") ) : value;
    }
    
    /**
     * Reduce by name a flat map
     * @param src
     * @param key
     * @return
     */
    public static final Map<String,Object> reduce(Map<String,Object> src, String key) {

        // Copies into a HashMap, so src is unchanged and its key order is not kept.
        final Map<String,Object> map = new HashMap<>(src);
        
        map.remove(key);
        
        return map;
    }

    /**
     * Reduce by name a nested map
     * @param map
     * @param key
     * @param parents the dotted parent keys, if any
     */
    public static final void reduce(Map<String,Object> map, String key, String[] parents) {
        
        // Changes map in place. key is removed whenever it is present, even with a null value.
        // Only when key is absent is the parents path walked, and then the last element of
        // parents, not key, is removed.
        if ( map.containsKey(key)) {
            
            map.remove(key);
            
        } else if ( parents != null ) {
            
            reduce ( map, parents );
        }
    }

    /**
     * Reduce by name a nested map
     * @param map
     * @param names dotted keys
     */
    private static final void reduce(Map<String,Object> map, String[] names) {

        // Every element before the last must name a nested map; the first one that does not ends
        // the call with nothing removed.
        int last = names.length - 1;
        
        for ( int i = 0 ; i < last ; i++ ) {
            Object o = map.get(names[i]);

            if ( o instanceof Map ) {
                map = Message.cast(o);
            } else {
                return;
            }
        }

        map.remove(names[last]);
    }

    /**
     * Remove property in nested map.
     * @param map
     * @param key A dotted key names an object field
     * @return null, the current value or the actual nested value. See Map#remove(java.lang.Object).
     */
    public static final Object removeNested(Map<String,Object> map, String key) {
        
        // The exact key is removed first. The dotted path is tried only when that returns null, so
        // a key mapped to null also triggers the path removal.
        Object value = map.remove( key );
        
        return value == null && key.indexOf('.') > 0 ? remove( map, key.split("\\.")) : value;
    }
    
    private static final Object remove(Map<String,Object> map, String... keys) {
    
        int last = keys.length - 1;
        
        if ( last < 0 ) {
            
            return null;
            
        } else if ( last == 0 ) {
            
            return map.remove( keys[0] );
            
        } else {
            
            // Returns null without changes when any intermediate segment is missing or not a Map.
            for ( int i = 0 ; i < last ; i++ ) {
             
                Object next = map.get( keys[i] );
                
                if ( next instanceof  Map ) {
                    
                    map = (Map<String,Object>)next;
                    
                } else {
                    
                    return null;
                }
            }
            
            return map.remove( keys[last] );
        }
    }

    /**
     * Merges two maps.
     *
     * A value of null in the second map removes the previous value stored in the first map.
     *
     * The result is represented by a new Map. The input objects are left unchanged.
     *
     * @param m1 an input map, its contents are not updated
     * @param m2 an input map, its contents are not updated
     * @return a new map with the combined values
     */
    public static final Map<String,Object> merge (Map<String,Object> m1, Map<String,Object> m2) {
        
        // When one side is null, the other argument itself is returned, not a copy; when both are
        // null, the result is null.
        if ( m1 == null || m2 == null ) {
            return m1 == null ? m2 : m1;
        }
        
        
        final Map<String,Object> map = new LinkedHashMap<>(m1);
        
        for ( Map.Entry<String,Object> entry: m2.entrySet() ) {

            String key = entry.getKey();
            Object v2 = entry.getValue();

            // v1 is read from m1, not from the map being built. Two maps merge recursively, a
            // non-null v2 replaces v1, and a null v2 removes the key. For example, {a:{x:1,y:2},
            // b:1} merged with {a:{y:3}, b:null} gives {a:{x:1,y:3}}. Values that m2 does not
            // touch are shared with m1.
            Object v1 = m1.get(key);
            
            if ( v1 instanceof Map && v2 instanceof Map ) {
                
                map.put (
                    key,
                    merge ( (Map<String,Object>)v1, (Map<String,Object>)v2 )
                );
                
            } else if ( v2 != null ) {
                
                map.put ( key, v2 );
                
            } else {
                
                map.remove( key );
            }
        }        

        return map;
    }

    /**
     * Wraps a HashMap that map() hands out directly, so later builder calls stay visible through a
     * map obtained earlier.
     */
    public static final class Builder<K,V> {
        
        private final Map<K,V> map;
                
        private Builder(){
            this.map = new HashMap<>();
        }
        
        private Builder(int size){
            this.map = new HashMap<>(size);
        }
        
        private Builder(int size, K key, V value) {
            this.map = new HashMap<>(size);
            this.map.put ( key, value );
        }
        
        private Builder (K key, V value) {
            this.map = new HashMap<>();
            this.map.put ( key, value );
        }
                
        public Builder<K,V> put(K key, V value) {
            this.map.put(key, value);
            return this;
        }
        
        public Builder<K,V> putIfNotNull(K key, V value) {
            
            if ( value != null ) {

                this.map.put(key, value);
            }
            return this;
        }
        
        public Map<K,V> map() {
            return this.map;
        }
    }
    
    
    /**
     * keyClass and valueClass are not read; they only fix K and V at the call site. size is an
     * initial capacity, not a limit.
     */
    public static final <K,V>Builder<K,V> put (Class<K> keyClass, Class<V> valueClass, int size, K key, V value) {
        return new Builder<>(size, key, value);
    }
    
    public static final <K,V>Builder<K,V> putIfNotNull (Class<K> keyClass, Class<V> valueClass, int size, K key, V value) {
        // A null value gives an empty builder, with no entry stored for key.
        return value == null ? new Builder<>(size) : new Builder<>(size, key, value);
    }
    
    public static final <K,V>Builder<K,V> put (int size, K key, V value) {
        return new Builder<>(size, key, value);
    }
    
    public static final <K,V>Builder<K,V> putIfNotNull (int size, K key, V value) {
        return value == null ? new Builder<>(size) : new Builder<>(size, key, value);
    }

    public static final <K,V>Builder<K,V> put (Class<K> keyClass, Class<V> valueClass, K key, V value) {
        return new Builder<>(key, value);
    }
    
    public static final <K,V>Builder<K,V> putIfNotNull (Class<K> keyClass, Class<V> valueClass, K key, V value) {
        return value == null ? new Builder<>() : new Builder<>(key, value);
    }
    
    public static final <K,V>Builder<K,V> put (K key, V value) {
        return new Builder<>(key, value);
    }
    
    public static final <K,V>Builder<K,V> putIfNotNull (K key, V value) {
        return value == null ? new Builder<>() : new Builder<>(key, value);
    }

    /**
     * The fixed-arity of overloads return a mutable HashMap that accepts null keys and values. A
     * repeated key keeps the later value, so of("a",1,"a",2) gives {a=2}.
     */
    public static final <K,V>Map<K,V> of(K k1, V v1){
        
        return Maps.put( 1, k1, v1 ).map();
    }
    
    public static final <K,V>Map<K,V> of(K k1, V v1, K k2, V v2){
        
        return Maps.put( 2, k1, v1 ).put( k2, v2 ).map();
    }
    
    public static final <K,V>Map<K,V> of(K k1, V v1, K k2, V v2, K k3, V v3 ){
        
        return Maps.put( 3, k1, v1 ).put( k2, v2 ).put( k3, v3 ).map();
    }
    
    public static final <K,V>Map<K,V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4 ){
        
        return Maps.put( 4, k1, v1 ).put( k2, v2 ).put( k3, v3 ).put( k4, v4 ).map();
    }
    
    public static final <K,V>Map<K,V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5 ){
        
        return Maps.put( 5, k1, v1 ).put( k2, v2 ).put( k3, v3 ).put( k4, v4 ).put(k5, v5).map();
    }

    public static final <K,V>Map<K,V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5, K k6, V v6 ){
        
        return put( 6, k1, v1 ).put( k2, v2 ).put( k3, v3 ).put( k4, v4 ).put(k5, v5).put(k6, v6).map();
    }
    
    public static final <K,V>Map<K,V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5, K k6, V v6, K k7, V v7){
        
        return put( 7, k1, v1 ).put( k2, v2 ).put( k3, v3 ).put( k4, v4 ).put(k5, v5).put(k6, v6).put(k7, v7).map();
    }
    
    public static final <K,V>Map<K,V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5, K k6, V v6, K k7, V v7, K k8, V v8){
        
        return put( 8, k1, v1 ).put( k2, v2 ).put( k3, v3 ).put( k4, v4 ).put(k5, v5).put(k6, v6).put(k7, v7).put(k8, v8).map();
    }
    
    public static final <K,V>Map<K,V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5, K k6, V v6, K k7, V v7, K k8, V v8, K k9, V v9){
        
        return put( 9, k1, v1 ).put( k2, v2 ).put( k3, v3 ).put( k4, v4 ).put(k5, v5).put(k6, v6).put(k7, v7).put(k8, v8).put(k9, v9).map();
    }
    
    public static final <K,V>Map<K,V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5, K k6, V v6, K k7, V v7, K k8, V v8, K k9, V v9, K k10, V v10 ){
        
        return put( 10, k1, v1 ).put( k2, v2 ).put( k3, v3 ).put( k4, v4 ).put(k5, v5).put(k6, v6).put(k7, v7).put(k8, v8).put(k9, v9).put(k10, v10).map();
    }

    /**
     * The casts to K and V are unchecked, so a wrong element type fails only where the map is
     * read.
     */
    public static final <K,V> Map<K,V> of(Object... kvs) {
        Objects.requireNonNull(kvs, "kvs");

        // Keys and values alternate, so an odd length leaves a key without a value.
        if (kvs.length % 2 != 0) {
            throw new IllegalArgumentException ( "kvs must have have an even number of elements" );
        }

        final Map<K, V> map = new HashMap<K, V>( kvs.length / 2 );

        for (int i=0; i<kvs.length; i+=2)  {
            K key = (K)kvs[i];
            V value = (V)kvs[i+1];
            map.put(key, value);
        }

        return map;
    }
    
    
    /* -- utility to flatten a JSON dictionary -- */
    
    
    /**
     * Flatten a nested map, separating keys with a $.
     * @param data
     * @return
     */
    public static final Map<String,Object> flatten (Map<String,Object> data) {
        
        // For example, {a:{b:1,c:[x,y]}} becomes {a$b:1, a$c[0]:x, a$c[1]:y}. Empty nested maps
        // and lists produce no entries and disappear.
        return Maps.flatten(data, FieldSeparator);
    }

    
    /**
     * Flatten a nested map, separating keys with separator.
     *
     * @param data
     * @param separator
     * @return
     */
    public static final Map<String,Object> flatten (Map<String,Object> data, char separator) {
        
        if ( data != null ) {
            
            final Map<String,Object> result = new LinkedHashMap<>(data.size());

            for ( Map.Entry<String,Object> entry: data.entrySet() ) {
                
                flatten ( result, entry.getKey(), entry.getValue(), separator );
            }
            
            return result;
        }
        
        // A null input gives null.
        return null;        
    }

    public static final char FieldSeparator = '$';

    /**
     * Unflatten a flat map, interpreting keys with $ as separator.
     * @param data
     * @return
     */
    public static final Map<String,Object> unflatten (Map<String,Object> data) {
        return unflatten(data, FieldSeparator);
    }
    
    /**
     * Unflatten a flat map, interpreting keys with separator as separator.
     *
     * @param data
     * @param separator
     * @return
     */
    @SuppressWarnings("unchecked")
    public static final Map<String,Object> unflatten (Map<String,Object> data, int separator) {
        
        // A null input gives null. separator is an int compared against each char of a key.
        // Entries are applied in the input's iteration order, so how a clash fails depends on that
        // order. With {a:1, a$b:2}, createIfAbsent fails to cast 1 to Map, and the
        // ClassCastException is rethrown as IllegalArgumentException. With {a$b:2, a:1}, the call
        // fails with Already defined.
        if ( data != null ) {
        
            try {

                Map<String, Object> result = new LinkedHashMap<> ( data.size () );

                for (Map.Entry<String, Object> entry : data.entrySet()) {

                    unflatten ( result, entry.getKey(), entry.getValue(), separator );
                }

                return result;
            } catch ( ClassCastException ex ) {

                throw new IllegalArgumentException ( "Illegal flattened data", ex );
            }
        }

        return null;
    }

    /**
     * Unflatten a flat map, interpreting keys with separator as separator.
     *
     * @param result
     * @param key
     * @param value
     * @param separator
     */
    @SuppressWarnings("unchecked")
    private static void unflatten ( Map<String, Object> result, String key, Object value, int separator ) {

        // Scans the key for whichever comes first, the separator or '['. The text before it names
        // the entry in result, and a key with neither is stored as a leaf.
        final char[] chars = key.toCharArray();

        for ( int i = 0; i < chars.length; i++ ) {

            final int c = chars[i];

            // With '$', a$b$c gets or creates a map under a and then recurses with b$c.
            if (c == separator) {

                unflatten (
                    createIfAbsent(result, key.substring(0, i)),
                    key.substring(i + 1),
                    value,
                    separator);

                return;

            } else if (c == '[') {

                // e is the index of the matching ']'. A non-numeric index throws
                // NumberFormatException, which is an IllegalArgumentException.
                int e = position(chars, i);
                final int pos = Integer.parseInt(key.substring(i + 1, e));
                final List<Object> list = addIfAbsent(result, key.substring(0, i));

                // A pos equal to the size appends. A smaller pos fills a null slot or descends
                // into the existing item. A larger pos pads with nulls first, so c[2] on an empty
                // list gives [null, null, item].
                if (pos == list.size()) {

                    list.add(unflatten(key.substring(e + 1), value, separator));

                } else if (pos < list.size()) {

                    if (list.get(pos) == null) {

                        list.set(pos, unflatten(key.substring(e + 1), value, separator));
                    } else {

                        unflatten(key.substring(e + 1), value, separator, list.get(pos));
                    }

                } else {

                    for (int j = list.size(); j < pos; j++) {

                        list.add(null);
                    }

                    list.add(
                        unflatten(key.substring(e + 1), value, separator)
                    );
                }

                return;
            }
        }

        // A leaf never overwrites. When both the existing value and the new value are maps, the
        // new entries are added via putAll; any other existing value makes the key an error.
        Object existing = result.putIfAbsent(key, value);

        if ( existing != null ) {

            if ( existing instanceof Map && value instanceof Map ) {
                
                ((Map<String,Object>)existing).putAll ( (Map<String,Object>)value );
                
            } else {
                
                throw new IllegalArgumentException ( "Already defined: " + key );
            }
        }
    }

    /**
     * Builds the item for whatever follows a ']'. An empty rest means the value itself, a
     * separator starts a new map and '[' starts a nested list; anything else, as in c[0]x, is
     * rejected.
     */
    private static Object unflatten(String key, Object value, int separator) {

        if ( key.isEmpty() ) {
            return value;
        } else if (key.charAt(0) == separator) {

            final Map<String,Object> map = new LinkedHashMap<>();

            unflatten(map, key.substring(1), value, separator);

            return map;

        } else if (key.charAt(0) == '[') {

            final List<Object> list = new ArrayList<>();

            unflatten(key, value, separator, list);

            return list;

        } else {
            throw new IllegalArgumentException("Illegal flattened list: "+key);
        }
    }

    /**
     * Adds the rest of a key into a list item that already exists. The item is cast to a Map or a
     * List according to the key's first character, and a mismatch throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private static void unflatten(String key, Object value, int separator, Object item) {

        if ( key.isEmpty() ) {
            return;
        } else if (key.charAt(0) == separator) {

            unflatten((Map<String,Object>)item, key.substring(1), value, separator);

        } else if (key.charAt(0) == '[') {

            List<Object> list = (List<Object>)item;

            final char[] chars = key.toCharArray();

            int e = position(chars, 0);

            // As at the top level, the index picks the item: padded with nulls up to it, a null
            // takes the value and an item already there is descended into.
            final int pos = Integer.parseInt(key.substring(1, e));

            while (list.size() <= pos) {

                list.add(null);
            }

            if (list.get(pos) == null) {

                list.set(pos, unflatten(key.substring(e+1), value, separator));
            } else {

                unflatten(key.substring(e+1), value, separator, list.get(pos));
            }

        } else {

            throw new IllegalArgumentException("Illegal flattened list: " + key);
        }
    }

    /**
     * Returns the map already stored under name, or stores a new LinkedHashMap there. A non-map
     * value makes the cast throw ClassCastException, which the public unflatten reports as
     * IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    private static Map<String,Object> createIfAbsent(Map<String, Object> result, String name) {
        
        if ( result.containsKey(name) ) {
            
            return (Map<String,Object>)result.get(name);
        
        } else {
            
            Map<String,Object> map = new LinkedHashMap<>();
            
            result.put(name, map);
            
            return map;
        }
    }

    /**
     * Works like createIfAbsent, but gets or creates a List under name.
     */
    @SuppressWarnings("unchecked")
    private static List<Object> addIfAbsent(Map<String, Object> result, String name) {

        if (result.containsKey(name)) {

            return (List<Object>)result.get(name);

        } else {

            List<Object> list = new ArrayList<>();

            result.put(name, list);

            return list;
        }
    }

    /**
     * Returns the index of the first ']' after i, and throws when none follows. For c[12]x and i =
     * 1 it returns 4, so substring(2, 4) is 12.
     */
    private static int position(char[] name, int i) {

        do {

            i++;

            if (i >= name.length) {
                throw new IllegalArgumentException("Illegal flattened name: "+new String(name));
            }

        } while (name[i] != ']');

        return i;
    }
    
    /**
     * Prefixes each nested key with base and the separator before flattening its value.
     */
    private static void flatten (String base, char separator, Map<String,Object> data, Map<String,Object> result) {
        
        for ( Map.Entry<String,Object> entry: data.entrySet() ) {
                
            flatten ( result, base+separator+entry.getKey(), entry.getValue(), separator );
        }    
    }

    @SuppressWarnings("unchecked")
    private static void flatten(Map<String,Object> map, String name, Object value, char separator) {
        
        // Maps and lists are descended into; any other value, null included, becomes an entry
        // under the full name.
        if ( value instanceof Map ) {

            flatten ( name, separator, (Map<String,Object>)value, map );

        } else if ( value instanceof List ) {

            flat_list( map, name, (List<?>)value, separator );

        } else {

            map.put(name, value);
        }
    }

    private static void flat_list(Map<String,Object> map, String name, List<?> values, char separator) {
    
        int i = 0;
        
        for ( Object value: values ) {
            
            // The index follows the name with no separator, so nested lists give keys such as
            // c[0][1].
            String key = name+'['+i+']';
            
            flatten( map, key, value, separator );

            i++;
        }
    }    
    
    private Maps() {
        // no contructor
    }
}
