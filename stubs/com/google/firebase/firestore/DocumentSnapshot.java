/*
 * Stand-in for Firestore's DocumentSnapshot (Firestore is not served): a document's id and its
 * fields as they were when read; toObject fills a class's properties from them.
 */
package com.google.firebase.firestore;

import java.util.Map;
import java.util.Objects;

public class DocumentSnapshot {
    private final String id;
    final Map<String, Object> fields;

    DocumentSnapshot(String id, Map<String, Object> fields) {
        this.id = id;
        this.fields = fields;
    }

    public boolean exists() {
        return fields != null;
    }

    public String getId() {
        return id;
    }

    /** Whether the field (a dotted path into maps) is present, even if it holds null. */
    public boolean contains(String field) {
        return fields != null && Values.get(fields, field) != Values.MISSING;
    }

    public GeoPoint getGeoPoint(String field) {
        Object value = fields == null ? null : Values.get(fields, field);
        if (value == Values.MISSING || value == null) {
            return null;
        }
        if (!(value instanceof GeoPoint)) {
            throw new RuntimeException("Field '" + field + "' is not a GeoPoint");
        }
        return (GeoPoint) value;
    }

    /** The document as an object of valueType, or null when the document does not exist. */
    public <T> T toObject(Class<T> valueType) {
        return fields == null ? null : Values.toObject(fields, valueType);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DocumentSnapshot)) {
            return false;
        }
        DocumentSnapshot other = (DocumentSnapshot) o;
        return id.equals(other.id) && Objects.equals(fields, other.fields);
    }

    @Override
    public int hashCode() {
        return 31 * id.hashCode() + Objects.hashCode(fields);
    }
}
