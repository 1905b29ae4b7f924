/*
 * Stand-in for the company's SQL Server, for development and tests only (not shipped with the app).
 * The T-SQL batch layer on top of H2: it splits a batch into statements (no ';' needed) and runs the
 * T-SQL that H2 lacks and the app sends: DECLARE @v AS type, SET @v = ..., IF/ELSE, BEGIN...END,
 * BEGIN TRY/END TRY/BEGIN CATCH/END CATCH with ERROR_NUMBER()..ERROR_MESSAGE(), named
 * BEGIN/COMMIT/ROLLBACK TRANSACTION, jTDS's @P0.. markers and its connect SETs. Every other statement
 * goes to H2 as is, after day-first date strings are rewritten (as SQL Server reads them for a
 * Spanish login, DATEFORMAT dmy). The whole batch is parsed and prepared first: one that does not
 * compile is refused whole, as SQL Server refuses it.
 */
package stubs.sqlserver;

import java.sql.*;
import java.util.*;
import java.util.regex.*;

final class TSql {
    /** Receives what the statements produce. */
    interface Out {
        void rows(ResultSet rs) throws SQLException;
        void count(int n);
    }

    static final class Tok {
        final char k; // w word, v @variable, s string, n number, p punctuation
        final String t;
        final int line;
        Tok(char k, String t, int line) { this.k = k; this.t = t; this.line = line; }
        boolean is(String w) { return (k == 'w' || k == 'p') && t.equalsIgnoreCase(w); }
    }

    static final class Node {
        final char k; // Q sql, S set @v, D declare, I if, B block, T try, X transaction, N nothing
        final int line;
        List<Tok> toks;
        List<Node> a, b;
        String v;
        List<String[]> decl;
        Node(char k, int line) { this.k = k; this.line = line; }
    }

    private static final Set<String> KEY = new HashSet<>(Arrays.asList("SELECT", "INSERT", "UPDATE", "DELETE",
            "DECLARE", "SET", "IF", "ELSE", "BEGIN", "END", "COMMIT", "ROLLBACK"));
    private static final Pattern DMY = Pattern.compile(
            "(\\d{1,2})[-/](\\d{1,2})[-/](\\d{4})(?: +(\\d{1,2}):(\\d{2})(?::(\\d{2})(\\.\\d{1,3})?)?)?");
    private static final Pattern YDM = Pattern.compile(
            "(\\d{4})-(\\d{1,2})-(\\d{1,2})(?: +(\\d{1,2}):(\\d{2})(?::(\\d{2})(\\.\\d{1,3})?)?)?");

    private final Connection db;
    private final List<Object> params; // values of @P0.. (RPC), or null for a plain batch
    private final Out out;
    private final Map<String, String> types = new HashMap<>();
    private SQLException err;
    private int line, errLine;
    private List<Tok> ts;
    private int p;

    private TSql(Connection db, List<Object> params, Out out) { this.db = db; this.params = params; this.out = out; }

    /** Runs one batch. Throws what SQL Server would send back as an error (the batch stops there). */
    static void run(Connection db, String sql, List<Object> params, Out out) throws SQLException {
        TSql b = new TSql(db, params, out);
        b.ts = lex(sql);
        List<Node> prog = new ArrayList<>();
        while (b.p < b.ts.size()) prog.add(b.stmt());
        b.check(prog, new HashSet<>());
        b.prepareAll(prog);
        try (Statement st = db.createStatement()) { // a batch's variables start NULL
            for (String v : b.types.keySet()) st.execute("SET " + v + " = NULL");
        }
        try {
            b.exec(prog);
        } catch (SQLException e) {
            // Here an error rolls back any open transaction. SQL Server itself leaves the
            // transaction open after most statement errors, unless XACT_ABORT is on.
            if (!db.getAutoCommit()) { db.rollback(); db.setAutoCommit(true); }
            throw e;
        }
    }

    static SQLException error(int number, String msg) { return new SQLException(msg, "42000", number); }

    // ---- lexer ----
    static List<Tok> lex(String s) {
        List<Tok> l = new ArrayList<>();
        int i = 0, n = s.length(), line = 1;
        while (i < n) {
            char c = s.charAt(i);
            int j = i + 1;
            if (c == '\n') line++;
            if (Character.isWhitespace(c)) { i++; continue; }
            if (c == '-' && s.startsWith("--", i)) { while (j < n && s.charAt(j) != '\n') j++; i = j; continue; }
            if (c == '/' && s.startsWith("/*", i)) {
                j = s.indexOf("*/", i + 2);
                j = j < 0 ? n : j + 2;
                for (int q = i; q < j; q++) if (s.charAt(q) == '\n') line++;
                i = j;
                continue;
            }
            char k;
            if (c == '\'' || ((c == 'N' || c == 'n') && j < n && s.charAt(j) == '\'')) {
                k = 's';
                j = s.indexOf('\'', i) + 1;
                while (true) {
                    while (j < n && s.charAt(j) != '\'') j++;
                    if (j + 1 < n && s.charAt(j + 1) == '\'') j += 2; else break;
                }
                j = Math.min(j + 1, n);
            } else if (c == '[') {
                k = 'w';
                while (j < n && s.charAt(j - 1) != ']') j++;
            } else if (Character.isLetter(c) || c == '_' || c == '#' || c == '@') {
                k = c == '@' ? 'v' : 'w';
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || "_#$@.".indexOf(s.charAt(j)) >= 0)) j++;
            } else if (Character.isDigit(c)) {
                k = 'n';
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) j++;
            } else {
                k = 'p';
                if (j < n && "<>=!".indexOf(c) >= 0 && "<>=".indexOf(s.charAt(j)) >= 0) j++;
            }
            String t = s.substring(i, j);
            l.add(new Tok(k, t, line));
            for (int q = 0; q < t.length(); q++) if (t.charAt(q) == '\n') line++;
            i = j;
        }
        return l;
    }

    // ---- parser ----
    private boolean is(int o, String w) { return p + o < ts.size() && ts.get(p + o).is(w); }

    private SQLException syntax() {
        return error(102, p < ts.size() ? "Incorrect syntax near '" + ts.get(p).t + "'." : "Incorrect syntax near the end of the batch.");
    }

    private Node stmt() throws SQLException {
        Tok t = ts.get(p);
        Node n = new Node('N', t.line);
        String w = t.k == 'w' ? t.t.toUpperCase() : t.t;
        switch (w) {
            case ";": p++; return n;
            case "BEGIN":
                if (is(1, "TRY")) {
                    p += 2;
                    n = new Node('T', t.line);
                    n.a = until("TRY");
                    if (!is(0, "BEGIN") || !is(1, "CATCH")) throw syntax();
                    p += 2;
                    n.b = until("CATCH");
                    return n;
                }
                if (is(1, "TRAN") || is(1, "TRANSACTION")) { p += 2; return tx(t, w); }
                p++;
                n = new Node('B', t.line);
                n.a = until(null);
                return n;
            case "COMMIT": case "ROLLBACK":
                p++;
                if (is(0, "TRAN") || is(0, "TRANSACTION") || is(0, "WORK")) p++;
                return tx(t, w);
            case "DECLARE":
                p++;
                n = new Node('D', t.line);
                n.decl = new ArrayList<>();
                // Only a name and a type are read for each variable. An initial value such as
                // DECLARE @v INT = 1 ends in a syntax error here, though SQL Server accepts it.
                do {
                    if (p >= ts.size() || ts.get(p).k != 'v') throw syntax();
                    String v = ts.get(p++).t.toUpperCase();
                    if (is(0, "AS")) p++;
                    if (p >= ts.size() || ts.get(p).k != 'w') throw syntax();
                    StringBuilder ty = new StringBuilder(ts.get(p++).t);
                    if (is(0, "(")) while (p < ts.size()) { ty.append(ts.get(p).t); if (ts.get(p++).is(")")) break; }
                    n.decl.add(new String[] {v, ty.toString()});
                } while (is(0, ",") && ++p > 0);
                return n;
            case "SET":
                if (p + 2 < ts.size() && ts.get(p + 1).k == 'v' && ts.get(p + 2).is("=")) {
                    n = new Node('S', t.line);
                    n.v = ts.get(p + 1).t.toUpperCase();
                    p += 3;
                    n.toks = collect(null);
                } else { p++; collect(null); } // jTDS's connect SETs: nothing to do on H2
                return n;
            case "IF":
                p++;
                n = new Node('I', t.line);
                n.toks = collect(null);
                if (p >= ts.size()) throw syntax();
                n.a = Collections.singletonList(stmt());
                if (is(0, "ELSE")) { p++; if (p >= ts.size()) throw syntax(); n.b = Collections.singletonList(stmt()); }
                return n;
            case "SELECT": case "INSERT": case "UPDATE": case "DELETE":
                n = new Node('Q', t.line);
                n.toks = collect(w);
                return n;
            default:
                // Any other statement, such as WHILE, PRINT, EXEC or CREATE, is refused here as a
                // syntax error, though SQL Server runs it.
                throw syntax();
        }
    }

    private Node tx(Tok t, String op) {
        if (p < ts.size() && ts.get(p).k == 'w' && !KEY.contains(ts.get(p).t.toUpperCase())) p++; // the name
        Node n = new Node('X', t.line);
        n.v = op;
        return n;
    }

    /** Statements up to END [TRY|CATCH]. */
    private List<Node> until(String w2) throws SQLException {
        List<Node> l = new ArrayList<>();
        while (true) {
            if (p >= ts.size()) throw syntax();
            boolean end2 = is(1, "TRY") || is(1, "CATCH");
            if (is(0, "END") && (w2 == null ? !end2 : is(1, w2))) { p += w2 == null ? 1 : 2; return l; }
            l.add(stmt());
        }
    }

    /** The tokens of one statement or expression: up to the next statement keyword outside brackets. */
    private List<Tok> collect(String kind) throws SQLException {
        List<Tok> l = new ArrayList<>();
        if (kind != null) l.add(ts.get(p++));
        boolean setOk = "UPDATE".equals(kind), selOk = "INSERT".equals(kind);
        int depth = 0;
        for (; p < ts.size(); p++) {
            Tok t = ts.get(p);
            String u = t.t.toUpperCase();
            if (t.is("(")) depth++;
            else if (t.is(")")) depth--;
            else if (depth == 0 && t.is(";")) { p++; break; }
            else if (depth == 0 && t.k == 'w') {
                if (u.equals("VALUES")) selOk = false;
                else if (u.equals("SET") && setOk) setOk = false;
                else if (u.equals("SELECT") && selOk) selOk = false;
                else if (KEY.contains(u)) break;
            }
            l.add(t);
        }
        if (l.isEmpty()) throw syntax();
        return l;
    }

    // ---- compile: variables, then H2 prepares every statement ----
    private void check(List<Node> l, Set<String> declared) throws SQLException {
        if (l == null) return;
        for (Node n : l) {
            if (n.decl != null) for (String[] d : n.decl) {
                if (!declared.add(d[0])) throw error(134, "The variable name '" + d[0]
                        + "' has already been declared. Variable names must be unique within a query batch or stored procedure.");
                types.put(d[0], d[1]);
            }
            if (n.v != null && n.k == 'S' && !declared.contains(n.v)) throw undeclared(n.v);
            if (n.toks != null) for (Tok t : n.toks)
                if (t.k == 'v' && !t.t.startsWith("@@") && !declared.contains(t.t.toUpperCase())
                        && !(params != null && t.t.matches("@[Pp]\\d+"))) throw undeclared(t.t);
            check(n.a, declared);
            check(n.b, declared);
        }
    }

    private static SQLException undeclared(String v) { return error(137, "Must declare the scalar variable \"" + v + "\"."); }

    private void prepareAll(List<Node> l) throws SQLException {
        if (l == null) return;
        for (Node n : l) {
            String sql = sql(n, null);
            if (sql != null) db.prepareStatement(sql).close();
            prepareAll(n.a);
            prepareAll(n.b);
        }
    }

    /** The H2 text of a node, or null. binds collects the parameter numbers of its '?' in order. */
    private String sql(Node n, List<Integer> binds) {
        switch (n.k) {
            case 'Q': return render(n.toks, binds);
            case 'S': return "SET " + n.v + " = CAST((" + render(n.toks, binds) + ") AS " + types.get(n.v) + ")";
            case 'I': return "SELECT CASE WHEN (" + render(n.toks, binds) + ") THEN 1 ELSE 0 END";
            default: return null;
        }
    }

    private String render(List<Tok> l, List<Integer> binds) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.size(); i++) {
            Tok t = l.get(i);
            String s = t.t, u = s.toUpperCase();
            if (t.k == 'v') {
                if (u.equals("@@MAX_PRECISION")) s = "38";
                else if (params != null && u.matches("@P\\d+")) {
                    s = "?";
                    if (binds != null) binds.add(Integer.parseInt(u.substring(2)));
                } else s = u;
            } else if (t.k == 's') {
                int q = s.indexOf('\'');
                String d = date(s.substring(q + 1, s.length() - 1));
                if (d != null) s = "'" + d + "'";
            } else if (t.k == 'w' && u.startsWith("ERROR_") && i + 2 < l.size() && l.get(i + 1).is("(") && l.get(i + 2).is(")")) {
                i += 2;
                s = "NULL";
                if (err != null) switch (u) {
                    case "ERROR_NUMBER": s = String.valueOf(err.getErrorCode()); break;
                    // ERROR_SEVERITY and ERROR_STATE are fixed at 16 and 1 in this stub, while SQL
                    // Server returns the severity and state of the error that was caught.
                    case "ERROR_SEVERITY": s = "16"; break;
                    case "ERROR_STATE": s = "1"; break;
                    case "ERROR_LINE": s = String.valueOf(errLine); break;
                    case "ERROR_MESSAGE": s = "'" + message(err).replace("'", "''") + "'"; break;
                }
            }
            sb.append(s).append(' ');
        }
        return sb.toString();
    }

    static String message(SQLException e) {
        String m = String.valueOf(e.getMessage());
        int i = m.indexOf("; SQL statement:");
        return (i < 0 ? m : m.substring(0, i)).trim();
    }

    /** A day-first date string as SQL Server reads it with DATEFORMAT dmy, in ISO form; null if it is none. */
    static String date(String v) {
        Matcher m = DMY.matcher(v);
        int y, mo, d;
        if (m.matches()) { d = Integer.parseInt(m.group(1)); mo = Integer.parseInt(m.group(2)); y = Integer.parseInt(m.group(3)); }
        else if ((m = YDM.matcher(v)).matches()) { y = Integer.parseInt(m.group(1)); d = Integer.parseInt(m.group(2)); mo = Integer.parseInt(m.group(3)); }
        else return null;
        if (mo < 1 || mo > 12 || d < 1 || d > 31) return null; // left for H2 to refuse, as SQL Server would
        return String.format("%04d-%02d-%02d %02d:%s:%s%s", y, mo, d, m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                m.group(5) == null ? "00" : m.group(5), m.group(6) == null ? "00" : m.group(6), m.group(7) == null ? "" : m.group(7));
    }

    // ---- execution ----
    private void exec(List<Node> l) throws SQLException {
        for (Node n : l) {
            line = n.line;
            switch (n.k) {
                case 'B': exec(n.a); break;
                case 'T':
                    try {
                        exec(n.a);
                    } catch (SQLException e) {
                        SQLException outer = err;
                        int outerLine = errLine;
                        err = e;
                        errLine = line;
                        exec(n.b);
                        err = outer;
                        errLine = outerLine;
                    }
                    break;
                case 'X':
                    if (n.v.equals("BEGIN")) db.setAutoCommit(false);
                    else if (!db.getAutoCommit()) {
                        if (n.v.equals("COMMIT")) db.commit(); else db.rollback();
                        db.setAutoCommit(true);
                    }
                    break;
                case 'I':
                    try (PreparedStatement ps = prepare(n); ResultSet rs = ps.executeQuery()) {
                        rs.next();
                        if (rs.getInt(1) == 1) exec(n.a); else if (n.b != null) exec(n.b);
                    }
                    break;
                case 'S': case 'Q':
                    try (PreparedStatement ps = prepare(n)) {
                        if (!ps.execute()) { if (n.k == 'Q') out.count(ps.getUpdateCount()); }
                        else try (ResultSet rs = ps.getResultSet()) { out.rows(rs); }
                    }
                    break;
                default:
            }
        }
    }

    private PreparedStatement prepare(Node n) throws SQLException {
        List<Integer> binds = new ArrayList<>();
        PreparedStatement ps = db.prepareStatement(sql(n, binds));
        for (int i = 0; i < binds.size(); i++) {
            Object v = binds.get(i) < params.size() ? params.get(binds.get(i)) : null;
            if (v instanceof String && date((String) v) != null) v = date((String) v);
            ps.setObject(i + 1, v);
        }
        return ps;
    }
}
