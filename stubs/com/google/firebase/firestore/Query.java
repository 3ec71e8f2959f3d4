/*
 * Stand-in for Firestore's Query (Firestore is not served): filters (equal, greater, less, less
 * or equal; dotted paths reach into maps), orderings and a limit over one collection of the
 * in-memory database. As in Firestore, a document without a filtered or ordered field does not
 * match, values of different types never match a range, and results are ordered by the
 * orderings (or else by the range filter's field), then by document id.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    private enum Operator {
        EQUAL,
        GREATER_THAN,
        LESS_THAN,
        LESS_THAN_OR_EQUAL
    }

    final FirebaseFirestore firestore;
    final String path;
    private final List<Filter> filters;
    private final List<Ordering> orderings;
    private final long limit;

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, new ArrayList<>(), new ArrayList<>(), -1);
    }

    private Query(FirebaseFirestore firestore, String path, List<Filter> filters, List<Ordering> orderings, long limit) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
        this.orderings = orderings;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, Operator.EQUAL, value);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, Operator.GREATER_THAN, value);
    }

    public Query whereLessThan(String field, Object value) {
        return where(field, Operator.LESS_THAN, value);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, Operator.LESS_THAN_OR_EQUAL, value);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Ordering> more = new ArrayList<>(orderings);
        more.add(new Ordering(field, direction));
        return new Query(firestore, path, filters, more, limit);
    }

    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        }
        return new Query(firestore, path, filters, orderings, limit);
    }

    /**
     * Runs the query on the calling thread, at call time, over the in-memory documents;
     * Firestore's get fetches from the server asynchronously by default.
     */
    public Task<QuerySnapshot> get() {
        return FirebaseFirestore.succeeded(read());
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(this::read, listener);
    }

    /**
     * Null is accepted with every operator, and a range filter on null then matches nothing;
     * Firestore throws for null in any filter but equality and inequality.
     */
    private Query where(String field, Operator operator, Object value) {
        List<Filter> more = new ArrayList<>(filters);
        more.add(new Filter(field, operator, Values.stored(value)));
        return new Query(firestore, path, more, orderings, limit);
    }

    private QuerySnapshot read() {
        List<Ordering> order = new ArrayList<>(orderings);
        if (order.isEmpty()) {
            for (Filter filter : filters) {
                if (filter.operator != Operator.EQUAL) {
                    order.add(new Ordering(filter.field, Direction.ASCENDING));
                    break;
                }
            }
        }
        List<QueryDocumentSnapshot> matches = new ArrayList<>();
        synchronized (firestore) {
            for (Map.Entry<String, Map<String, Object>> document : firestore.documents.entrySet()) {
                int slash = document.getKey().lastIndexOf('/');
                if (document.getKey().substring(0, slash).equals(path) && matches(document.getValue(), order)) {
                    matches.add(new QueryDocumentSnapshot(document.getKey().substring(slash + 1), document.getValue()));
                }
            }
        }
        Direction last = order.isEmpty() ? Direction.ASCENDING : order.get(order.size() - 1).direction;
        Comparator<DocumentSnapshot> byId = (a, b) -> a.getId().compareTo(b.getId());
        Comparator<DocumentSnapshot> comparator = null;
        for (Ordering ordering : order) {
            Comparator<DocumentSnapshot> next = (a, b) -> Values.compare(Values.get(a.fields, ordering.field), Values.get(b.fields, ordering.field));
            next = ordering.direction == Direction.DESCENDING ? next.reversed() : next;
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        byId = last == Direction.DESCENDING ? byId.reversed() : byId;
        Collections.sort(matches, comparator == null ? byId : comparator.thenComparing(byId));
        if (limit >= 0 && matches.size() > limit) {
            matches = new ArrayList<>(matches.subList(0, (int) limit));
        }
        return new QuerySnapshot(matches);
    }

    private boolean matches(Map<String, Object> fields, List<Ordering> order) {
        for (Ordering ordering : order) {
            if (Values.get(fields, ordering.field) == Values.MISSING) {
                return false;
            }
        }
        for (Filter filter : filters) {
            Object value = Values.get(fields, filter.field);
            if (value == Values.MISSING) {
                return false;
            }
            if (filter.operator == Operator.EQUAL) {
                if (Values.compare(value, filter.value) != 0) {
                    return false;
                }
                continue;
            }
            if (value == null || Values.typeOrder(value) != Values.typeOrder(filter.value)) {
                return false;
            }
            int comparison = Values.compare(value, filter.value);
            boolean kept = filter.operator == Operator.GREATER_THAN ? comparison > 0
                    : filter.operator == Operator.LESS_THAN ? comparison < 0 : comparison <= 0;
            if (!kept) {
                return false;
            }
        }
        return true;
    }

    private static final class Filter {
        final String field;
        final Operator operator;
        final Object value;

        Filter(String field, Operator operator, Object value) {
            this.field = field;
            this.operator = operator;
            this.value = value;
        }
    }

    private static final class Ordering {
        final String field;
        final Direction direction;

        Ordering(String field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }
    }
}
