/*
 * Part of the Shopify Admin API stand-in (see ShopifyStandIn): a parser for the GraphQL the Shopify tools
 * send. It reads one operation (query or mutation, with or without a name and variable definitions, or a
 * bare selection set) made of fields with aliases and arguments, and inline fragments. Named fragments,
 * directives and subscriptions are not supported. Like the Admin API, it takes line breaks inside a "..."
 * string as they are (the tools send bulk queries that way).
 */
package stubs.shopify;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GraphQLParser {

    /** A field selection; selections hold Field and Fragment entries, empty for a leaf. */
    static final class Field {
        String alias;
        String name;
        final Map<String, Object> args = new LinkedHashMap<>();
        final List<Object> selections = new ArrayList<>();

        String key() {
            return alias != null ? alias : name;
        }
    }

    /** An inline fragment "... on Type { }" (onType is null for "... { }"). */
    static final class Fragment {
        String onType;
        final List<Object> selections = new ArrayList<>();
    }

    static final class Operation {
        String kind = "query";
        final Map<String, Object> variableDefaults = new LinkedHashMap<>();
        final List<Object> selections = new ArrayList<>();
    }

    /** A "$name" argument value, replaced by the request's variable when the query runs. */
    static final class Variable {
        final String name;

        Variable(String name) {
            this.name = name;
        }
    }

    /** An enum argument value such as CREATED_AT. */
    static final class EnumValue {
        final String name;

        EnumValue(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static final class ParseException extends RuntimeException {
        ParseException(String message) {
            super(message);
        }
    }

    private final String src;
    private int pos;

    private GraphQLParser(String src) {
        this.src = src;
    }

    static Operation parse(String text) {
        GraphQLParser p = new GraphQLParser(text);
        Operation op = p.operation();
        p.skip();
        // The GraphQL spec lets one document hold several operations, chosen by operationName.
        // Here any text left after the first operation is a parse error.
        if (p.pos < p.src.length()) throw p.error("only one operation is supported");
        return op;
    }

    private Operation operation() {
        Operation op = new Operation();
        skip();
        if (!peek('{')) {
            op.kind = name();
            if (!op.kind.equals("query") && !op.kind.equals("mutation")) {
                throw error("unsupported operation '" + op.kind + "'");
            }
            skip();
            if (!peek('(') && !peek('{')) name();
            if (accept('(')) {
                while (!accept(')')) {
                    expect('$');
                    String var = name();
                    expect(':');
                    type();
                    op.variableDefaults.put(var, accept('=') ? value() : null);
                }
            }
        }
        selectionSet(op.selections);
        return op;
    }

    private void type() {
        if (accept('[')) {
            type();
            expect(']');
        } else {
            name();
        }
        accept('!');
    }

    private void selectionSet(List<Object> into) {
        expect('{');
        while (!accept('}')) {
            skip();
            if (src.startsWith("...", pos)) {
                pos += 3;
                Fragment fr = new Fragment();
                skip();
                if (!peek('{')) {
                    if (!name().equals("on")) throw error("named fragments are not supported");
                    fr.onType = name();
                }
                selectionSet(fr.selections);
                into.add(fr);
                continue;
            }
            Field f = new Field();
            f.name = name();
            if (accept(':')) {
                f.alias = f.name;
                f.name = name();
            }
            if (accept('(')) {
                while (!accept(')')) {
                    String arg = name();
                    expect(':');
                    f.args.put(arg, value());
                }
            }
            if (peek('{')) selectionSet(f.selections);
            into.add(f);
        }
    }

    private Object value() {
        skip();
        if (accept('$')) return new Variable(name());
        // Block strings ("""...""") are not supported here, unlike the GraphQL spec. Their first
        // two quotes read as an empty string, so the rest then fails or misparses.
        if (peek('"')) return string();
        if (accept('[')) {
            List<Object> list = new ArrayList<>();
            while (!accept(']')) list.add(value());
            return list;
        }
        if (accept('{')) {
            Map<String, Object> obj = new LinkedHashMap<>();
            while (!accept('}')) {
                String k = name();
                expect(':');
                obj.put(k, value());
            }
            return obj;
        }
        char c = pos < src.length() ? src.charAt(pos) : 0;
        if (c == '-' || Character.isDigit(c)) {
            int start = pos++;
            while (pos < src.length() && "0123456789.eE+-".indexOf(src.charAt(pos)) >= 0) pos++;
            String num = src.substring(start, pos);
            return num.matches("-?\\d+") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
        }
        String n = name();
        switch (n) {
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
            case "null": return null;
            default: return new EnumValue(n);
        }
    }

    private String string() {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= src.length()) throw error("unterminated string");
            char c = src.charAt(pos++);
            if (c == '"') return sb.toString();
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = src.charAt(pos++);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    sb.append((char) Integer.parseInt(src.substring(pos, pos + 4), 16));
                    pos += 4;
                    break;
                default: sb.append(e); // \" \\ \/
            }
        }
    }

    private String name() {
        skip();
        int start = pos;
        while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_')) pos++;
        // Character.isLetterOrDigit also accepts non-ASCII letters and digits. GraphQL names allow
        // only ASCII letters, digits and underscore, so this parser takes some names the spec
        // rejects.
        if (start == pos || Character.isDigit(src.charAt(start))) throw error("expected a name");
        return src.substring(start, pos);
    }

    /** Skips white space, commas and # comments. */
    private void skip() {
        while (pos < src.length()) {
            char c = src.charAt(pos);
            if (c == '#') {
                while (pos < src.length() && src.charAt(pos) != '\n') pos++;
            } else if (Character.isWhitespace(c) || c == ',' || c == '\uFEFF') {
                pos++;
            } else {
                return;
            }
        }
    }

    private boolean peek(char c) {
        skip();
        return pos < src.length() && src.charAt(pos) == c;
    }

    private boolean accept(char c) {
        if (!peek(c)) return false;
        pos++;
        return true;
    }

    private void expect(char c) {
        if (!accept(c)) throw error("expected '" + c + "'");
    }

    private ParseException error(String what) {
        int line = 1, col = 1;
        for (int i = 0; i < Math.min(pos, src.length()); i++) {
            if (src.charAt(i) == '\n') {
                line++;
                col = 1;
            } else {
                col++;
            }
        }
        String near = pos < src.length() ? src.substring(pos, Math.min(src.length(), pos + 20)) : "end of query";
        return new ParseException("Parse error: " + what + " at [" + line + ", " + col + "] near \"" + near + "\"");
    }
}
