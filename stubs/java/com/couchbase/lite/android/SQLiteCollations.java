/*
 * Stand-in for the collations that couchbase-lite-android registers in native code on every SQLite
 * connection: REVID, JSON, JSON_ASCII and JSON_RAW. Here they are plain Java, registered on a
 * sqlite-jdbc connection through org.sqlite.Collation.
 *
 * JSON compares two JSON texts as values in CouchDB's order: null < false < true < numbers <
 * strings < arrays < objects; numbers numerically; strings by Unicode collation (java-core's
 * SQLiteJsonCollator.compareStringsUnicode); arrays element by element, a shorter prefix first;
 * objects key/value pair by pair in document order, a shorter prefix first. JSON_ASCII compares
 * strings by code point instead. JSON_RAW compares strings by code point and orders types as
 * Couchbase Lite's native raw mode (CouchDB's raw collation) does: numbers < false < null < true <
 * objects < arrays < strings.
 * REVID compares "generation-digest" revision ids by generation as a number, then by digest.
 */
package com.couchbase.lite.android;

import com.couchbase.lite.storage.SQLiteJsonCollator;

import org.sqlite.Collation;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class SQLiteCollations {
    /** Collation modes, numbered as java-core's SQLiteJsonCollator numbers them. */
    public static final int JSON_UNICODE = 0;
    public static final int JSON_RAW = 1;
    public static final int JSON_ASCII = 2;

    /** Rank of each type (null, false, true, number, string, array, object) per mode. */
    private static final int NULL = 0, FALSE = 1, TRUE = 2, NUMBER = 3, STRING = 4, ARRAY = 5,
            OBJECT = 6;
    private static final int[] RAW_RANK = {2, 1, 3, 0, 6, 5, 4};

    /** The parsed form of JSON null (a Java null means "no value"). */
    private static final Object JSON_NULL = new Object();

    private SQLiteCollations() {
    }

    /** Registers REVID, JSON, JSON_ASCII and JSON_RAW on a sqlite-jdbc connection. */
    public static void register(Connection connection) throws SQLException {
        Collation.create(connection, "REVID", new Collation() {
            @Override
            protected int xCompare(String a, String b) {
                return compareRevIDs(a, b);
            }
        });
        registerJson(connection, "JSON", JSON_UNICODE);
        registerJson(connection, "JSON_RAW", JSON_RAW);
        registerJson(connection, "JSON_ASCII", JSON_ASCII);
    }

    private static void registerJson(Connection connection, String name, final int mode)
            throws SQLException {
        Collation.create(connection, name, new Collation() {
            @Override
            protected int xCompare(String a, String b) {
                return compareJSON(mode, a, b);
            }
        });
    }

    /**
     * Compares two JSON texts in the given mode; returns a negative, zero or positive number. Text
     * that is not valid JSON is compared by code point, so that the order stays total.
     */
    public static int compareJSON(int mode, String a, String b) {
        if (a.equals(b)) {
            return 0;
        }
        Object va, vb;
        try {
            va = new Parser(a).parse();
            vb = new Parser(b).parse();
        } catch (RuntimeException e) {
            return compareCodePoints(a, b);
        }
        return compareValues(mode, va, vb);
    }

    /** Compares two revision ids "generation-digest": generation numerically, then digest. */
    public static int compareRevIDs(String a, String b) {
        int dashA = a.indexOf('-');
        int dashB = b.indexOf('-');
        long genA = generation(a, dashA);
        long genB = generation(b, dashB);
        if (genA < 0 || genB < 0) {
            return compareCodePoints(a, b);
        }
        if (genA != genB) {
            return genA < genB ? -1 : 1;
        }
        return compareCodePoints(a.substring(dashA + 1), b.substring(dashB + 1));
    }

    private static long generation(String revID, int dash) {
        if (dash <= 0 || dash > 18) {
            return -1;
        }
        long generation = 0;
        for (int i = 0; i < dash; i++) {
            char c = revID.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
            generation = generation * 10 + (c - '0');
        }
        return generation;
    }

    private static int compareValues(int mode, Object a, Object b) {
        int typeA = typeOf(a);
        int typeB = typeOf(b);
        if (typeA != typeB) {
            if (mode == JSON_RAW) {
                return Integer.compare(RAW_RANK[typeA], RAW_RANK[typeB]);
            }
            return Integer.compare(typeA, typeB);
        }
        switch (typeA) {
            case NUMBER:
                return ((BigDecimal) a).compareTo((BigDecimal) b);
            case STRING:
                return compareStrings(mode, (String) a, (String) b);
            case ARRAY:
            case OBJECT:
                // An object is held as its keys and values in turn, so both compare the same way.
                List<?> listA = (List<?>) a;
                List<?> listB = (List<?>) b;
                int n = Math.min(listA.size(), listB.size());
                for (int i = 0; i < n; i++) {
                    int result = compareValues(mode, listA.get(i), listB.get(i));
                    if (result != 0) {
                        return result;
                    }
                }
                return Integer.compare(listA.size(), listB.size());
            default:
                return 0;
        }
    }

    private static int compareStrings(int mode, String a, String b) {
        if (a.equals(b)) {
            return 0;
        }
        if (mode == JSON_UNICODE) {
            return Integer.signum(SQLiteJsonCollator.compareStringsUnicode(a, b));
        }
        return compareCodePoints(a, b);
    }

    /** Compares by Unicode code point (the order of UTF-8 bytes), unlike String.compareTo. */
    private static int compareCodePoints(String a, String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            int ca = a.codePointAt(i);
            int cb = b.codePointAt(j);
            if (ca != cb) {
                return ca < cb ? -1 : 1;
            }
            i += Character.charCount(ca);
            j += Character.charCount(cb);
        }
        return Integer.compare(a.length() - i, b.length() - j);
    }

    private static int typeOf(Object value) {
        if (value == JSON_NULL) {
            return NULL;
        } else if (value == Boolean.FALSE) {
            return FALSE;
        } else if (value == Boolean.TRUE) {
            return TRUE;
        } else if (value instanceof BigDecimal) {
            return NUMBER;
        } else if (value instanceof String) {
            return STRING;
        } else if (value instanceof JsonObject) {
            return OBJECT;
        }
        return ARRAY;
    }

    /** An object's keys and values in turn, in document order. */
    private static final class JsonObject extends ArrayList<Object> {
        private static final long serialVersionUID = 1L;
    }

    /**
     * A small JSON parser: null, booleans, numbers (as BigDecimal), strings with escapes, arrays
     * (as lists) and objects (as JsonObject). Throws a RuntimeException on malformed text.
     */
    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        Object parse() {
            Object value = value();
            skipSpace();
            if (pos != text.length()) {
                throw new IllegalArgumentException("Trailing characters in JSON");
            }
            return value;
        }

        private Object value() {
            skipSpace();
            char c = text.charAt(pos);
            switch (c) {
                case 'n':
                    literal("null");
                    return JSON_NULL;
                case 't':
                    literal("true");
                    return Boolean.TRUE;
                case 'f':
                    literal("false");
                    return Boolean.FALSE;
                case '"':
                    return string();
                case '[':
                    return container(new ArrayList<Object>(), ']');
                case '{':
                    return container(new JsonObject(), '}');
                default:
                    return number();
            }
        }

        private List<Object> container(List<Object> items, char close) {
            boolean object = close == '}';
            pos++;
            skipSpace();
            if (text.charAt(pos) == close) {
                pos++;
                return items;
            }
            while (true) {
                if (object) {
                    skipSpace();
                    if (text.charAt(pos) != '"') {
                        throw new IllegalArgumentException("Expected a key in JSON");
                    }
                    items.add(string());
                    skipSpace();
                    expect(':');
                }
                items.add(value());
                skipSpace();
                char c = text.charAt(pos++);
                if (c == close) {
                    return items;
                } else if (c != ',') {
                    throw new IllegalArgumentException("Expected , or " + close + " in JSON");
                }
            }
        }

        private String string() {
            pos++;
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = text.charAt(pos++);
                if (c == '"') {
                    return out.toString();
                } else if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = text.charAt(pos++);
                switch (e) {
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        int code = 0;
                        for (int end = pos + 4; pos < end; pos++) {
                            int digit = Character.digit(text.charAt(pos), 16);
                            if (digit < 0) {
                                throw new IllegalArgumentException("Bad unicode escape in JSON");
                            }
                            code = code * 16 + digit;
                        }
                        out.append((char) code);
                        break;
                    default: out.append(e); break;   // \" \\ \/
                }
            }
        }

        private BigDecimal number() {
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            return new BigDecimal(text.substring(start, pos));
        }

        private void literal(String word) {
            if (!text.startsWith(word, pos)) {
                throw new IllegalArgumentException("Expected " + word + " in JSON");
            }
            pos += word.length();
        }

        private void expect(char c) {
            if (text.charAt(pos++) != c) {
                throw new IllegalArgumentException("Expected " + c + " in JSON");
            }
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
