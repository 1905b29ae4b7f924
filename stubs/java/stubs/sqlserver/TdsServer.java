/*
 * Stand-in for the company's SQL Server, for development and tests only (not shipped with the app).
 * A small TDS 7.1 server that jTDS 1.3.1 with its default settings connects to, backed by an in-memory
 * H2 database (MODE=MSSQLServer) loaded with schema.sql and demo.sql from the classpath. It speaks only
 * what the app's statements need: LOGIN7 (any SQL login is accepted), SQL batches, and the RPC calls a
 * PreparedStatement makes (sp_prepare, sp_execute, sp_executesql, sp_unprepare). One thread per
 * connection; 127.0.0.1 only. T-SQL handling is in TSql.
 * Run: java stubs.sqlserver.TdsServer <port>   (classpath: this code, stubs/sql, H2)
 */
package stubs.sqlserver;

import java.io.*;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class TdsServer implements AutoCloseable {
    private static final AtomicInteger DBS = new AtomicInteger();
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34}; // SQL_Latin1_General_CP1_CI_AS
    private final String url;
    private final Connection keeper;
    private final ServerSocket server;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    private TdsServer(int port) throws Exception {
        url = "jdbc:h2:mem:sqlserver" + DBS.incrementAndGet() + ";MODE=MSSQLServer;LOCK_TIMEOUT=10000";
        keeper = h2();
        for (String f : new String[] {"/schema.sql", "/demo.sql"})
            try (InputStream in = TdsServer.class.getResourceAsStream(f)) {
                if (in == null) throw new FileNotFoundException(f.substring(1) + " not on the classpath");
                org.h2.tools.RunScript.execute(keeper, new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this::accept, "tds-accept-" + getPort()).start();
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = a free port) with the schema and demo data loaded. */
    public static TdsServer start(int port) throws Exception { return new TdsServer(port); }

    public int getPort() { return server.getLocalPort(); }

    /** A new connection to the H2 side, for test assertions; the caller closes it. (No DriverManager: class-loader safe.) */
    public Connection h2() throws SQLException { return new org.h2.Driver().connect(url, new Properties()); }

    @Override
    public void close() {
        try { server.close(); } catch (IOException ignored) { }
        for (Socket s : clients) try { s.close(); } catch (IOException ignored) { }
        try (Statement st = keeper.createStatement()) { st.execute("SHUTDOWN"); } catch (SQLException ignored) { }
    }

    public static void main(String[] args) throws Exception {
        TdsServer s = start(Integer.parseInt(args[0]));
        System.out.println("SQL Server stand-in (TDS 7.1 on H2, demo data) listening on 127.0.0.1:" + s.getPort());
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "tds-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException ignored) { }
        }
    }

    private void serve(Socket s) {
        Map<Integer, String> prepared = new HashMap<>();
        try (Socket so = s; Connection db = h2()) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(so.getInputStream()));
            OutputStream out = new BufferedOutputStream(so.getOutputStream());
            int[] type = new int[1];
            for (byte[] req; (req = read(in, type)) != null; ) {
                Buf r = new Buf();
                if (type[0] == 0x10) { // LOGIN7: database and collation ENVCHANGEs, LOGINACK, DONE
                    ByteBuffer lg = ByteBuffer.wrap(req).order(ByteOrder.LITTLE_ENDIAN);
                    lg.position(lg.getShort(68));
                    String dbName = chars(lg, lg.getShort(70)), old = "master";
                    // The database the client names is echoed back with "master" as the old name,
                    // and it is never checked. SQL Server refuses a login to a database it does
                    // not have.
                    r.b(0xE3).s(3 + 2 * dbName.length() + 1 + 2 * old.length()).b(1).bvs(dbName).bvs(old);
                    r.b(0xE3).s(8).b(7).b(5).raw(COLLATION).b(0);
                    String name = "Microsoft SQL Server";
                    // The LOGINACK always carries the same TDS and program version, whatever the
                    // LOGIN7 asked for. SQL Server answers with its own version.
                    r.b(0xAD).s(10 + 2 * name.length()).b(1).raw(new byte[] {0x71, 0, 0, 1}).bvs(name).raw(new byte[] {8, 0, 7, (byte) 0xF7});
                    r.done(0xFD, 0, 0);
                } else if (type[0] == 1) {
                    boolean ok = batch(db, new String(req, StandardCharsets.UTF_16LE), null, r, 0xFD);
                    r.done(0xFD, ok ? 0 : 2, 0);
                } else if (type[0] == 3) {
                    rpc(db, ByteBuffer.wrap(req).order(ByteOrder.LITTLE_ENDIAN), prepared, r);
                } else {
                    // Every other packet type gets only this reply here, where SQL Server acts on
                    // it; a transaction manager request is one example.
                    r.done(0xFD, 0x20, 0); // attention acknowledged
                }
                write(out, r.toByteArray());
            }
        } catch (IOException | SQLException ignored) {
        } finally {
            clients.remove(s);
        }
    }

    /** One request: its packets joined. Null at end of stream. */
    private static byte[] read(DataInputStream in, int[] type) throws IOException {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        byte[] h = new byte[8];
        do {
            try { in.readFully(h); } catch (EOFException e) { return null; }
            type[0] = h[0];
            byte[] body = new byte[((h[2] & 0xFF) << 8 | (h[3] & 0xFF)) - 8];
            in.readFully(body);
            msg.write(body);
        } while ((h[1] & 1) == 0);
        return msg.toByteArray();
    }

    private static void write(OutputStream out, byte[] data) throws IOException {
        int pos = 0;
        do {
            int n = Math.min(4088, data.length - pos);
            boolean last = pos + n == data.length;
            out.write(new byte[] {4, (byte) (last ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, 1, 0});
            out.write(data, pos, n);
            pos += n;
        } while (pos < data.length);
        out.flush();
    }

    private static void rpc(Connection db, ByteBuffer bb, Map<Integer, String> prepared, Buf r) {
        int len = bb.getShort() & 0xFFFF;
        int id = len == 0xFFFF ? bb.getShort() // procedure id, else its name
                : Arrays.asList("sp_executesql", "sp_prepare", "sp_execute").indexOf(chars(bb, len).toLowerCase()) + 10;
        bb.getShort(); // option flags
        List<Object> v = new ArrayList<>();
        boolean ok = true;
        try {
            while (bb.hasRemaining()) {
                int n = bb.get() & 0xFF;
                bb.position(bb.position() + 2 * n + 1); // name, status
                v.add(param(bb));
            }
            if (id == 11) { // sp_prepare: remember the text, hand back a handle as output parameter
                int h = prepared.isEmpty() ? 1 : Collections.max(prepared.keySet()) + 1;
                prepared.put(h, (String) v.get(2));
                r.b(0x79).i(0);
                r.b(0xAC).s(0).bvs("@handle").b(1).s(0).s(0).b(0x26).b(4).b(4).i(h);
                r.done(0xFE, 0, 0);
                return;
            }
            if (id == 15) prepared.remove(((Number) v.get(0)).intValue());
            else if (id == 12) {
                String sql = prepared.get(((Number) v.get(0)).intValue());
                if (sql == null) throw TSql.error(8179, "Could not find prepared statement with handle " + v.get(0) + ".");
                ok = batch(db, sql, v.subList(1, v.size()), r, 0xFF);
            } else if (id == 10) ok = batch(db, (String) v.get(0), v.subList(2, v.size()), r, 0xFF);
            else throw TSql.error(2812, "Could not find stored procedure.");
        } catch (SQLException | RuntimeException e) {
            ok = false;
            r.error(e instanceof SQLException ? (SQLException) e : TSql.error(8009, "Bad RPC request: " + e));
        }
        r.b(0x79).i(0);
        r.done(0xFE, ok ? 0 : 2, 0);
    }

    /** RPC parameter value, for the types jTDS sends here: INTN, FLTN, NVARCHAR, NTEXT. */
    private static Object param(ByteBuffer bb) throws SQLException {
        int t = bb.get() & 0xFF;
        switch (t) {
            case 0x26: case 0x6D: {
                bb.get();
                int n = bb.get() & 0xFF;
                if (n == 0) return null;
                if (t == 0x6D) return n == 8 ? bb.getDouble() : bb.getFloat();
                return n == 8 ? bb.getLong() : n == 4 ? bb.getInt() : n == 2 ? bb.getShort() : bb.get();
            }
            case 0xE7: {
                bb.position(bb.position() + 7);
                int n = bb.getShort() & 0xFFFF;
                return n == 0xFFFF ? null : chars(bb, n / 2);
            }
            case 0x63: {
                bb.position(bb.position() + 9);
                return chars(bb, bb.getInt() / 2);
            }
            default: throw TSql.error(8016, "Unsupported parameter type 0x" + Integer.toHexString(t) + ".");
        }
    }

    private static String chars(ByteBuffer bb, int n) {
        char[] c = new char[n];
        for (int i = 0; i < n; i++) c[i] = bb.getChar();
        return new String(c);
    }

    /** Runs a batch, writing its results and DONE tokens (doneTok: DONE or DONEINPROC); false on error. */
    private static boolean batch(Connection db, String sql, List<Object> params, Buf r, int doneTok) {
        try {
            TSql.run(db, sql, params, new TSql.Out() {
                public void rows(ResultSet rs) throws SQLException { r.rows(rs, doneTok); }
                public void count(int n) { r.done(doneTok, 0x11, n); }
            });
            return true;
        } catch (SQLException | RuntimeException e) {
            r.error(e instanceof SQLException ? (SQLException) e : TSql.error(102, "Incorrect syntax: " + e));
            return false;
        }
    }

    /** The reply being built: little-endian TDS tokens. */
    static final class Buf extends ByteArrayOutputStream {
        Buf b(int v) { write(v); return this; }
        Buf s(int v) { return b(v).b(v >> 8); }
        Buf i(int v) { return s(v).s(v >> 16); }
        Buf l(long v) { return i((int) v).i((int) (v >> 32)); }
        Buf raw(byte[] a) { write(a, 0, a.length); return this; }
        Buf us(String v) { for (char c : v.toCharArray()) s(c); return this; }
        Buf bvs(String v) { return b(v.length()).us(v); }

        void done(int tok, int status, int count) {
            b(tok).s(status).s(0).i(count);
        }

        void error(SQLException e) {
            String m = TSql.message(e);
            int number = e.getErrorCode() == 0 ? 50000 : e.getErrorCode();
            b(0xAA).s(4 + 1 + 1 + 2 + 2 * m.length() + 1 + 2 * 4 + 1 + 2).i(number).b(1).b(16);
            s(m.length()).us(m).bvs("STUB").b(0).s(1);
        }

        void rows(ResultSet rs, int doneTok) throws SQLException {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            char[] kind = new char[n + 1];
            int[] scale = new int[n + 1];
            b(0x81).s(n);
            for (int c = 1; c <= n; c++) {
                // Every column is marked nullable with user type 0, whatever the H2 column allows,
                // while SQL Server reports each column's real nullability.
                s(0).s(1); // user type, flags: nullable
                switch (md.getColumnType(c)) {
                    case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: kind[c] = 'i'; b(0x26).b(4); break;
                    case Types.BIGINT: kind[c] = 'l'; b(0x26).b(8); break;
                    case Types.NUMERIC: case Types.DECIMAL:
                        int prec = Math.max(1, Math.min(38, md.getPrecision(c)));
                        scale[c] = Math.max(0, Math.min(prec, md.getScale(c)));
                        kind[c] = 'n'; b(0x6C).b(17).b(prec).b(scale[c]); break;
                    case Types.REAL: case Types.FLOAT: case Types.DOUBLE: kind[c] = 'f'; b(0x6D).b(8); break;
                    case Types.BOOLEAN: case Types.BIT: kind[c] = 'b'; b(0x68).b(1); break;
                    case Types.DATE: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: kind[c] = 'd'; b(0x6F).b(8); break;
                    // Every other H2 type goes out as NVARCHAR of 4000 characters with the fixed
                    // collation, and longer values are cut to that length. SQL Server sends the
                    // column's own type and the full value.
                    default: kind[c] = 's'; b(0xE7).s(8000).raw(COLLATION);
                }
                bvs(md.getColumnLabel(c));
            }
            int count = 0;
            for (; rs.next(); count++) {
                b(0xD1);
                for (int c = 1; c <= n; c++) {
                    Object o = kind[c] == 'd' ? rs.getTimestamp(c) : kind[c] == 's' ? rs.getString(c) : rs.getObject(c);
                    if (o == null) { if (kind[c] == 's') s(0xFFFF); else b(0); continue; }
                    switch (kind[c]) {
                        case 'i': b(4).i(((Number) o).intValue()); break;
                        case 'l': b(8).l(((Number) o).longValue()); break;
                        case 'f': b(8).l(Double.doubleToLongBits(((Number) o).doubleValue())); break;
                        case 'b': b(1).b((Boolean) o ? 1 : 0); break;
                        case 'n': {
                            BigInteger u = ((BigDecimal) o).setScale(scale[c], RoundingMode.HALF_UP).unscaledValue();
                            b(17).b(u.signum() < 0 ? 0 : 1);
                            byte[] m = u.abs().toByteArray();
                            for (int k = 0; k < 16; k++) b(k < m.length ? m[m.length - 1 - k] : 0);
                            break;
                        }
                        case 'd': {
                            LocalDateTime t = ((Timestamp) o).toLocalDateTime();
                            long days = ChronoUnit.DAYS.between(LocalDate.of(1900, 1, 1), t.toLocalDate());
                            long ticks = Math.min(25919999, Math.round(t.toLocalTime().toNanoOfDay() * 3e-7)); // 1/300 s
                            b(8).i((int) days).i((int) ticks);
                            break;
                        }
                        default: {
                            String v = (String) o;
                            if (v.length() > 4000) v = v.substring(0, 4000);
                            s(2 * v.length()).us(v);
                        }
                    }
                }
            }
            done(doneTok, 0x11, count);
        }
    }
}
