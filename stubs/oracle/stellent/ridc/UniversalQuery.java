/*
 * Part of the stand-in for the content server client (RIDC), outside code not available here:
 * the in-memory content server's evaluator of "Universal" search queries, for the syntax the
 * callers build:
 *
 *   query      := and ( <OR> and )*
 *   and        := unary ( <AND> unary )*
 *   unary      := <NOT> unary | ( query ) | field op `literal`
 *   op         := <matches> | >= | <= | >
 *
 * Keywords are case-insensitive. A literal is quoted with back-quotes; a backslash escapes the
 * next character. <matches> compares whole values without regard to case, with * (any run of
 * characters) and ? (one character) as wildcards; on a date field with a date literal it
 * compares the dates. >=, <= and > compare by the field's type: "date" as dates, "int" as
 * numbers, otherwise as text without regard to case. A document without a value for the field
 * matches no comparison.
 */
package oracle.stellent.ridc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import oracle.stellent.ridc.model.impl.DataObjectEncodingUtils;

final class UniversalQuery {

    private interface Node {
        boolean test(Map<String, String> fields);
    }

    private enum Kind {
        LPAREN, RPAREN, AND, OR, NOT, MATCHES, GE, LE, GT, LITERAL, FIELD, END
    }

    private static final class Token {
        final Kind kind;
        final String text;

        Token(Kind kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    private final Node m_root;

    private UniversalQuery(Node root) {
        m_root = root;
    }

    /** An empty query matches every document. */
    static UniversalQuery parse(String text, Map<String, String> types) {
        List<Token> tokens = tokenize(text);
        if (tokens.size() == 1)
            return new UniversalQuery(fields -> true);
        Parser p = new Parser(tokens, types);
        Node root = p.query();
        p.expect(Kind.END);
        return new UniversalQuery(root);
    }

    boolean matches(Map<String, String> fields) {
        return m_root.test(fields);
    }

    /** Compares two values of a field of the given type; IllegalArgumentException if either is not of that type. */
    static int compareValues(String a, String b, String type) {
        if ("date".equals(type))
            return DataObjectEncodingUtils.decodeDate(a)
                    .compareTo(DataObjectEncodingUtils.decodeDate(b));
        if ("int".equals(type)) {
            try {
                return Long.compare(Long.parseLong(a.trim()), Long.parseLong(b.trim()));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Not a number: " + e.getMessage());
            }
        }
        return a.compareToIgnoreCase(b);
    }

    private static List<Token> tokenize(String s) {
        List<Token> out = new ArrayList<Token>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(') {
                out.add(new Token(Kind.LPAREN, "("));
                i++;
            } else if (c == ')') {
                out.add(new Token(Kind.RPAREN, ")"));
                i++;
            } else if (c == '`') {
                StringBuilder b = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n)
                        throw new IllegalArgumentException("Unterminated literal");
                    char d = s.charAt(i++);
                    if (d == '`')
                        break;
                    if (d == '\\') {
                        if (i >= n)
                            throw new IllegalArgumentException("Unterminated literal");
                        d = s.charAt(i++);
                    }
                    b.append(d);
                }
                out.add(new Token(Kind.LITERAL, b.toString()));
            } else if (c == '<') {
                if (i + 1 < n && s.charAt(i + 1) == '=') {
                    out.add(new Token(Kind.LE, "<="));
                    i += 2;
                    continue;
                }
                int j = s.indexOf('>', i);
                if (j < 0)
                    throw new IllegalArgumentException("Unterminated operator at " + i);
                String word = s.substring(i + 1, j).trim().toLowerCase();
                Kind k;
                // Only <AND>, <OR>, <NOT> and <matches> are known keywords in this stub. Other
                // operators of the content server's Universal query syntax, such as <substring>,
                // <contains>, <starts> or <ends>, throw IllegalArgumentException here instead of
                // being evaluated.
                if (word.equals("and"))
                    k = Kind.AND;
                else if (word.equals("or"))
                    k = Kind.OR;
                else if (word.equals("not"))
                    k = Kind.NOT;
                else if (word.equals("matches"))
                    k = Kind.MATCHES;
                else
                    throw new IllegalArgumentException("Unknown operator <" + word + ">");
                out.add(new Token(k, word));
                i = j + 1;
            } else if (c == '>') {
                if (i + 1 < n && s.charAt(i + 1) == '=') {
                    out.add(new Token(Kind.GE, ">="));
                    i += 2;
                } else {
                    out.add(new Token(Kind.GT, ">"));
                    i++;
                }
            } else {
                int j = i;
                while (j < n && !Character.isWhitespace(s.charAt(j))
                        && "()<>`=".indexOf(s.charAt(j)) < 0)
                    j++;
                if (j == i)
                    throw new IllegalArgumentException("Unexpected '" + c + "' at " + i);
                out.add(new Token(Kind.FIELD, s.substring(i, j)));
                i = j;
            }
        }
        out.add(new Token(Kind.END, ""));
        return out;
    }

    private static final class Parser {
        private final List<Token> m_tokens;
        private final Map<String, String> m_types;
        private int m_pos = 0;

        Parser(List<Token> tokens, Map<String, String> types) {
            m_tokens = tokens;
            m_types = types;
        }

        private Token peek() {
            return m_tokens.get(m_pos);
        }

        private Token expect(Kind k) {
            Token t = m_tokens.get(m_pos);
            if (t.kind != k)
                throw new IllegalArgumentException("Expected " + k + " but found '"
                        + t.text + "' (" + t.kind + ")");
            m_pos++;
            return t;
        }

        Node query() {
            Node left = and();
            while (peek().kind == Kind.OR) {
                m_pos++;
                Node l = left;
                Node r = and();
                left = fields -> l.test(fields) || r.test(fields);
            }
            return left;
        }

        private Node and() {
            Node left = unary();
            while (peek().kind == Kind.AND) {
                m_pos++;
                Node l = left;
                Node r = unary();
                left = fields -> l.test(fields) && r.test(fields);
            }
            return left;
        }

        private Node unary() {
            Token t = peek();
            if (t.kind == Kind.NOT) {
                m_pos++;
                Node inner = unary();
                return fields -> !inner.test(fields);
            }
            if (t.kind == Kind.LPAREN) {
                m_pos++;
                Node inner = query();
                expect(Kind.RPAREN);
                return inner;
            }
            return comparison();
        }

        private Node comparison() {
            String field = expect(Kind.FIELD).text;
            Token op = m_tokens.get(m_pos++);
            String literal = expect(Kind.LITERAL).text;
            String type = m_types.get(field);
            switch (op.kind) {
            case MATCHES:
                return matches(field, literal, type);
            case GE:
            case LE:
            case GT:
                // the literal must be a value of the field's type
                compareValues(literal, literal, type);
                Kind k = op.kind;
                return fields -> {
                    String v = fields.get(field);
                    if (v == null || v.length() == 0)
                        return false;
                    int c;
                    try {
                        c = compareValues(v, literal, type);
                    } catch (IllegalArgumentException e) {
                        return false;
                    }
                    return k == Kind.GE ? c >= 0 : k == Kind.LE ? c <= 0 : c > 0;
                };
            default:
                throw new IllegalArgumentException("Expected an operator after " + field
                        + " but found '" + op.text + "'");
            }
        }

        private static Node matches(String field, String literal, String type) {
            Date date = null;
            if ("date".equals(type)) {
                try {
                    date = DataObjectEncodingUtils.decodeDate(literal);
                } catch (IllegalArgumentException e) {
                }
            }
            if (date != null) {
                Date d0 = date;
                return fields -> {
                    String v = fields.get(field);
                    if (v == null || v.length() == 0)
                        return false;
                    try {
                        return d0.equals(DataObjectEncodingUtils.decodeDate(v));
                    } catch (IllegalArgumentException e) {
                        return false;
                    }
                };
            }
            StringBuilder re = new StringBuilder();
            for (int i = 0; i < literal.length(); i++) {
                char c = literal.charAt(i);
                if (c == '*')
                    re.append(".*");
                else if (c == '?')
                    re.append('.');
                else
                    re.append(Pattern.quote(String.valueOf(c)));
            }
            Pattern p = Pattern.compile(re.toString(),
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
            return fields -> {
                String v = fields.get(field);
                return v != null && v.length() > 0 && p.matcher(v).matches();
            };
        }
    }
}
