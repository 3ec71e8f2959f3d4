/*
 * Part of the stand-in for Firebase Cloud Firestore (not served): turns what the app writes into
 * stored values (maps, lists, strings, booleans, Long and Double numbers, GeoPoints; enums by
 * name; other objects through their public getters and fields) and stored fields back into the
 * app's classes (through their setters or public fields, converting numbers to the property's
 * type), and compares stored values in Firestore's order.
 */
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Values {
    /** What get answers for a field that is not there (a stored field may hold null). */
    static final Object MISSING = new Object();

    private Values() {
    }

    static Object get(Map<String, Object> fields, String path) {
        Object value = fields;
        for (String segment : path.split("\\.")) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(segment)) {
                return MISSING;
            }
            value = ((Map<?, ?>) value).get(segment);
        }
        return value;
    }

    /** The fields of a document written from data, which must be a map or an object with properties. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> fields(Object data) {
        Object value = stored(data);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object, but it was "
                    + (data == null ? "null" : "of type: " + data.getClass().getName()));
        }
        return (Map<String, Object>) value;
    }

    /** A new map with update laid over old; where both hold a map, the two merge key by key. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> merge(Map<String, Object> old, Map<String, Object> update) {
        Map<String, Object> merged = old == null ? new HashMap<>() : new HashMap<>(old);
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            Object before = merged.get(entry.getKey());
            if (before instanceof Map && entry.getValue() instanceof Map) {
                merged.put(entry.getKey(), merge((Map<String, Object>) before, (Map<String, Object>) entry.getValue()));
            } else {
                merged.put(entry.getKey(), entry.getValue());
            }
        }
        return merged;
    }

    static Object stored(Object value) {
        if (value == null || value instanceof Boolean || value instanceof String || value instanceof GeoPoint
                || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Invalid data. Map keys must be strings: " + entry.getKey());
                }
                map.put((String) entry.getKey(), stored(entry.getValue()));
            }
            return map;
        }
        // Lists inside lists are stored as they come; Firestore rejects a nested array.
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(stored(item));
            }
            return list;
        }
        if (value instanceof Number || value instanceof Character || value.getClass().isArray()) {
            throw new IllegalArgumentException("Invalid data. Unsupported type: " + value.getClass().getName());
        }
        // Every other object becomes a map of its properties, java.util.Date included, which
        // Firestore would store as a timestamp.
        Map<String, Object> map = new HashMap<>();
        for (Field field : value.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                try {
                    map.put(field.getName(), stored(field.get(value)));
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        // Annotations such as Exclude, PropertyName or ServerTimestamp are not read, so every
        // public getter is stored; Firestore's mapper honors them.
        for (Method method : value.getClass().getMethods()) {
            String name = method.getName();
            boolean getter = name.startsWith("get") && name.length() > 3 && !name.equals("getClass");
            boolean is = name.startsWith("is") && name.length() > 2
                    && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class);
            if ((getter || is) && method.getParameterCount() == 0 && !Modifier.isStatic(method.getModifiers())
                    && method.getReturnType() != void.class) {
                try {
                    map.put(property(name.substring(getter ? 3 : 2)), stored(method.invoke(value)));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("Could not read property " + name + " of " + value.getClass().getName(), e);
                }
            }
        }
        return map;
    }

    /** "UserId" gives "userId", "URL" gives "url": the leading capitals go to lower case. */
    private static String property(String suffix) {
        char[] chars = suffix.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    static <T> T toObject(Map<String, Object> fields, Class<T> type) {
        T object;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object. Class " + type.getName()
                    + " does not define a no-argument constructor.", e);
        }
        Map<String, Method> setters = new HashMap<>();
        for (Method method : type.getMethods()) {
            if (method.getName().startsWith("set") && method.getName().length() > 3 && method.getParameterCount() == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                setters.putIfAbsent(property(method.getName().substring(3)), method);
            }
        }
        // Stored fields with no setter or public field are dropped silently; Firestore's mapper
        // logs a warning for them unless the class has IgnoreExtraProperties, and throws under
        // ThrowOnExtraProperties.
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            try {
                Method setter = setters.get(entry.getKey());
                if (setter != null) {
                    Type target = setter.getGenericParameterTypes()[0];
                    if (entry.getValue() != null || !setter.getParameterTypes()[0].isPrimitive()) {
                        setter.invoke(object, convert(entry.getValue(), target, entry.getKey()));
                    }
                    continue;
                }
                Field field = publicField(type, entry.getKey());
                if (field != null && (entry.getValue() != null || !field.getType().isPrimitive())) {
                    field.set(object, convert(entry.getValue(), field.getGenericType(), entry.getKey()));
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not deserialize object. Could not set " + entry.getKey()
                        + " of " + type.getName(), e);
            }
        }
        return object;
    }

    private static Field publicField(Class<?> type, String name) {
        try {
            Field field = type.getField(name);
            int modifiers = field.getModifiers();
            return Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) ? null : field;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Type target, String name) {
        if (target instanceof WildcardType) {
            target = ((WildcardType) target).getUpperBounds()[0];
        }
        Class<?> raw = target instanceof Class ? (Class<?>) target
                : target instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) target).getRawType() : Object.class;
        Type[] arguments = target instanceof ParameterizedType ? ((ParameterizedType) target).getActualTypeArguments() : null;
        if (value == null) {
            return null;
        }
        if (raw == Object.class) {
            return convert(value, value instanceof Map ? Map.class : value instanceof List ? List.class : value.getClass(), name);
        }
        if (Map.class.isAssignableFrom(raw) && value instanceof Map && raw.isAssignableFrom(HashMap.class)) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                map.put(entry.getKey(), convert(entry.getValue(), arguments == null ? Object.class : arguments[1], name));
            }
            return map;
        }
        if (Collection.class.isAssignableFrom(raw) && value instanceof List && raw.isAssignableFrom(ArrayList.class)) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                list.add(convert(item, arguments == null ? Object.class : arguments[0], name));
            }
            return list;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (raw == int.class || raw == Integer.class) {
                // A number outside the int range wraps here; Firestore's mapper throws for it
                // instead.
                return number.intValue();
            } else if (raw == long.class || raw == Long.class) {
                return number.longValue();
            } else if (raw == double.class || raw == Double.class) {
                return number.doubleValue();
            } else if (raw == float.class || raw == Float.class) {
                return number.floatValue();
            } else if (raw == short.class || raw == Short.class) {
                // Shorts are filled in here, while Firestore's mapper refuses to deserialize to
                // short.
                return number.shortValue();
            } else if (raw == Number.class) {
                return number;
            }
        } else if (value instanceof Boolean && (raw == boolean.class || raw == Boolean.class)) {
            return value;
        } else if (value instanceof String && raw.isEnum()) {
            return Enum.valueOf((Class<? extends Enum>) raw, (String) value);
        } else if (raw.isInstance(value) && !(value instanceof Map) && !(value instanceof List)) {
            return value;
        } else if (value instanceof Map && !raw.isInterface() && !raw.isPrimitive()) {
            return toObject((Map<String, Object>) value, raw);
        }
        throw new RuntimeException("Could not deserialize object. Failed to convert a value of type "
                + value.getClass().getName() + " to " + raw.getName() + " (found in field '" + name + "')");
    }

    static int typeOrder(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return 1;
        } else if (value instanceof Number) {
            return 2;
        } else if (value instanceof String) {
            return 3;
        } else if (value instanceof GeoPoint) {
            return 4;
        } else if (value instanceof List) {
            return 5;
        }
        return 6;
    }

    /** Orders stored values as Firestore does: by type (null, boolean, number, string, geo point, list, map), then by value. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        int types = Integer.compare(typeOrder(a), typeOrder(b));
        if (types != 0) {
            return types;
        }
        if (a instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        } else if (a instanceof Long && b instanceof Long) {
            return ((Long) a).compareTo((Long) b);
        } else if (a instanceof Number) {
            // Double.compare puts NaN after every number, but Firestore orders NaN before all
            // other numbers.
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        } else if (a instanceof GeoPoint) {
            GeoPoint x = (GeoPoint) a;
            GeoPoint y = (GeoPoint) b;
            int latitudes = Double.compare(x.getLatitude(), y.getLatitude());
            return latitudes != 0 ? latitudes : Double.compare(x.getLongitude(), y.getLongitude());
        } else if (a instanceof List) {
            return compareSequences(((List<Object>) a).iterator(), ((List<Object>) b).iterator());
        } else if (a instanceof Map) {
            return compareSequences(new TreeMap<>((Map<String, Object>) a).entrySet().iterator(),
                    new TreeMap<>((Map<String, Object>) b).entrySet().iterator());
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    private static int compareSequences(Iterator<?> a, Iterator<?> b) {
        while (a.hasNext() && b.hasNext()) {
            Object x = a.next();
            Object y = b.next();
            int comparison;
            if (x instanceof Map.Entry) {
                Map.Entry<String, Object> ex = (Map.Entry<String, Object>) x;
                Map.Entry<String, Object> ey = (Map.Entry<String, Object>) y;
                comparison = ex.getKey().compareTo(ey.getKey());
                if (comparison == 0) {
                    comparison = compare(ex.getValue(), ey.getValue());
                }
            } else {
                comparison = compare(x, y);
            }
            if (comparison != 0) {
                return comparison;
            }
        }
        return Boolean.compare(a.hasNext(), b.hasNext());
    }
}
