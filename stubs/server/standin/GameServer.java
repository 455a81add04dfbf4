// Stand-in for the game's server: the TCP game server (the lobby, or a tournament room) the client talks to.
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Speaks the client's TCP protocol (TCPClient): a client packet is "00 type payload" with no length, a
 * server packet "u16 length, 00, type, payload"; big-endian, strings as writeUTF. Keeps the players,
 * tables and matches, plays the dominoes by {@link DominoHand} and has a robot player ({@link #ROBOT})
 * that sits down when invited and invites whoever sends the command "/invite". Moves travel in clear:
 * GAME TRNID is never sent.
 */
public class GameServer {
    public static final String ROBOT = "Robot";
    /** Robot's pause before each action (ms); the grace (ms) given past timePerMove before a CHECK_TIME wins. */
    static final int ROBOT_DELAY = 500, TIME_GRACE = 3000;
    /** How long (s) a player's seat in a match is kept after the connection breaks (the client's reconnection timer). */
    static final int RECONNECT_S = 120;
    private static final int ERROR = 1, JOIN = 2, LEAVE = 3, TABLE_OPT = 4, TABLE_PLAYER = 5, MESSAGE = 6, GAME = 7,
            MOVE = 8, STAT = 9, LAG = 10, TABLE_LEAVE = 11, WIN = 15, FINGER = 21, VERSION = 22, INVITE = 23,
            PROGRESS = 24, TABLE_OWN = 25, ALIVE = 27, COMMAND = 28, DEAL = 29, MONEY = 31, YOU_ARE = 127;
    /** GAME actions (BaseGameState.Action). */
    private static final int START = 0, END = 1, START_PRESSED = 7, OFFER_ABORT = 8, OFFER_RESTART = 10, REFUSED = 12,
            BREAK = 13, CONTINUE = 17, SKIP = 50;

    /** A player: a connection, or the robot (no socket). */
    static class P {
        int pid, rating, avatar, status;
        String name, country;
        Account account;
        Socket socket;
        OutputStream out;
        Table table;
        long since = System.currentTimeMillis(), aliveSent, lag;
        boolean gone;

        void send(byte[] frame) {
            if (out == null) return;
            try {
                synchronized (this) {
                    out.write(frame);
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                if (socket != null) socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /** A table: its 26 option bytes as the client sent them, seats 0-1 playing and 2-11 watching, the match. */
    static class Table {
        final int tid;
        byte[] opt;
        int owner, hands, offerAbort, offerRestart, waitFor; // hands: finished hands of the match; offers: proposer pid
        // waitFor: whom the robot invited to its own table, until that player sits down or declines
        final P[] seats = new P[12];
        final Set<Integer> barred = new HashSet<>(), invited = new HashSet<>();
        boolean match, handOn, robotQueued;
        boolean[] started = new boolean[2], continued = new boolean[2];
        final int[] score = new int[2];
        DominoHand hand;
        long turnSince;

        Table(int tid, byte[] opt) {
            this.tid = tid;
            this.opt = opt;
        }

        int opt16(int at) { return (short) (opt[at] << 8 | opt[at + 1] & 255); }
        int cost() { return opt16(6); }
        int timePerMove() { return opt16(13); }
        int maxPoints() { return opt16(16); }
        /** The game type is minPoints: 0 five-up, 1 draw, anything else block. */
        int type() { return opt16(18) == 0 || opt16(18) == 1 ? opt16(18) : 2; }
        boolean inviteOnly() { return opt[0] != 0; }
        boolean noWatchers() { return opt[21] != 0; }
        /** TableOptions.Sign bit: SPIN 4, DBL1 8, DOM9 16. */
        boolean sign(int bit) { return (opt[25] & bit) != 0; }

        int seat(P p) {
            for (int i = 0; i < 12; i++) if (seats[i] == p) return i;
            return -1;
        }

        int freeSeat() { return seats[0] == null ? 0 : seats[1] == null ? 1 : -1; }
    }

    private final Accounts accounts;
    private final int port;
    private final Map<Integer, P> players = new LinkedHashMap<>();
    private final Map<Integer, Table> tables = new TreeMap<>();
    private final P robot = new P();
    private final Random random = new Random();
    private ServerSocket server;
    private ScheduledExecutorService timer;
    private int nextPid = 2;

    public GameServer(Accounts accounts, int port) {
        this.accounts = accounts;
        this.port = port;
        robot.pid = 1;
        robot.name = ROBOT;
        robot.rating = 1600;
        robot.avatar = 5;
        robot.country = "US";
        robot.account = new Account(); // its games, wins and losses: it is in no account store
        players.put(robot.pid, robot);
    }

    /** Binds the port and accepts clients on a daemon thread. */
    public void start() {
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(StandIn.ADDRESS, port));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "stand-in robot :" + port));
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    daemon(() -> serve(s), "stand-in game client :" + port).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "stand-in game server :" + port).start();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
            // already closed
        }
        timer.shutdownNow();
        synchronized (this) {
            for (P p : players.values()) p.close();
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private void serve(Socket s) {
        P p = new P();
        p.socket = s;
        try {
            s.setTcpNoDelay(true);
            p.out = s.getOutputStream();
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (in.read() >= 0 && packet(p, in.readUnsignedByte(), in)) {
                synchronized (this) {
                    if (robot.table != null) kick(robot.table);
                }
            }
        } catch (IOException e) {
            // the connection broke: the player is gone
        } finally {
            drop(p);
        }
    }

    /** Reads one client packet (TCPClient's send methods give the layouts) and handles it; false ends the connection. */
    private boolean packet(P p, int type, DataInputStream in) throws IOException {
        switch (type) {
            case 127: in.readByte(); login(p, in.readUTF(), in.readUTF()); break;
            case 18: in.readByte(); in.readUTF(); break; // identification "android <version>"
            case 6: ping(p); break;
            case 5: return false; // QUIT
            case 14: in.readByte(); alive(p); break;
            case 2: joinTable(p, in.readShort(), in.readByte()); break;
            case 3: {
                int tid = in.readShort();
                byte[] opt = new byte[26];
                in.readFully(opt);
                tableServe(p, tid, opt);
                break;
            }
            case 15: tableOp(p, in.readUnsignedByte(), in.readShort(), in.readShort()); break;
            case 4: play(p, in.readUnsignedByte(), in.readShort(), in.readShort()); break;
            case 13: {
                int tid = in.readShort(), time = in.readInt();
                byte[] move = new byte[in.readUnsignedByte()];
                in.readFully(move);
                move(p, tid, time, new String(move, StandardCharsets.US_ASCII));
                break;
            }
            case 1: message(p, in.readShort(), in.readShort(), in.readUTF()); break;
            case 12: invite(p, in.readUnsignedByte(), in.readShort(), in.readShort()); break;
            case 9: finger(p, in.readShort()); break;
            case 7: {
                int mode = in.readByte(), pid = in.readShort();
                in.readShort();
                in.readLong();
                if (mode == 1) lag(p, pid);
                break;
            }
            case 10: { // SERVICE: R_TIMO (2), the opponent's reconnection time is up, wins as TABLE_OP WIN_R does
                int service = in.readByte(), tid = in.readShort();
                in.readShort();
                if (service == 2) tableOp(p, 9, tid, p.pid);
                break;
            }
            case 16: in.readShort(); in.readShort(); in.readShort(); in.skipNBytes(in.readUnsignedByte()); break;
            default: return false; // unknown layout: the stream cannot be followed
        }
        return true;
    }

    // ---- lobby ----

    private synchronized void login(P p, String user, String session) {
        if (p.pid != 0 || p.gone) return;
        Account a = accounts.bySession(user, session);
        if (a == null) {
            p.send(f(ERROR, b(0), b(5))); // NONEXIST: the client closes and shows its login screen
            return;
        }
        P held = null; // the old connection's seat in a match, kept for this reconnection
        List<P> old = new ArrayList<>();
        for (P q : players.values()) if (q.account == a) old.add(q);
        for (P q : old) drop(q); // a new login replaces the old one
        for (P q : players.values()) if (q.account == a) held = q;
        p.pid = held != null ? held.pid : nextPid++;
        if (held != null) {
            p.table = held.table;
            p.table.seats[p.table.seat(held)] = p;
        }
        p.account = a;
        p.name = a.name;
        p.rating = a.rating;
        p.avatar = a.avatar;
        p.country = a.country == null ? "" : a.country;
        p.status = (int) a.status();
        p.send(f(YOU_ARE, h(p.pid), 0));
        p.send(join(p));
        for (P q : players.values()) p.send(join(q));
        for (Table t : tables.values()) {
            p.send(tableOpt(t));
            p.send(owner(t));
            for (int i = 0; i < 12; i++) if (t.seats[i] != null) p.send(seat(t, i));
        }
        toAll(join(p));
        players.put(p.pid, p);
        for (P q : old) if (q.pid != p.pid) p.send(f(LEAVE, h(q.pid), b(0))); // announced before this connection was here
        p.send(f(MONEY, h(p.pid), a.balance, h(0)));
        p.send(stat(p));
        p.send(chat(-7, 0, -1, "Hi " + p.name + ", welcome! Others online: " + (players.size() - 1) + ", tables: " + tables.size()
                + ". Invite " + ROBOT + " for a game; /help, /who, /invite."));
        if (held != null) { // back at the table: the game as it stands, and the opponent stops waiting (R_STOP)
            p.send(progress(p.table, p));
            toTable(p.table, f(COMMAND, b(9), h(p.pid), h(p.table.tid), 0), p);
        }
    }

    /** Answers a ping with ALIVE, which the client answers in turn: the round trip is the lag LAG requests get. */
    private synchronized void ping(P p) {
        if (p.pid == 0) {
            p.send(f(VERSION));
            return;
        }
        p.aliveSent = System.currentTimeMillis();
        p.send(f(ALIVE, b(1), h(p.pid)));
    }

    private synchronized void alive(P p) {
        if (p.aliveSent > 0) p.lag = Math.max(1, System.currentTimeMillis() - p.aliveSent);
    }

    private synchronized void lag(P p, int pid) {
        P q = players.get(pid);
        if (p.pid != 0 && q != null) p.send(f(LAG, b(2), h(pid), h(-1), q == robot ? 1L : q.lag));
    }

    private synchronized void finger(P p, int pid) {
        P q = players.get(pid);
        if (p.pid == 0 || q == null) return;
        p.send(f(FINGER, h(pid), q.country, new Locale("", q.country.equals("UK") ? "GB" : q.country).getDisplayCountry(Locale.US)));
        p.send(stat(q));
    }

    private synchronized void message(P p, int mode, int tid, String text) {
        Table t = tables.get(tid);
        P q = players.get(mode);
        if (p.pid == 0) return;
        if (mode == -2) {
            toAll(chat(-2, p.pid, -1, text));
        } else if (mode == -3 && t != null && p.table == t) {
            toTable(t, chat(-3, p.pid, tid, text), p);
            p.send(chat(-6, p.pid, tid, text)); // the sender's own line
        } else if (mode == -5) {
            command(p, text.trim().split("\\s+")[0].toLowerCase(Locale.ROOT));
        } else if (mode > 0 && q == null) {
            p.send(f(ERROR, b(4), b(4))); // NO_PLAYER
        } else if (mode > 0) {
            q.send(chat(-4, p.pid, -1, text));
            p.send(chat(-6, p.pid, -1, text)); // the client finds the addressee by this echo's text
        }
    }

    /** Chat commands; the answers are GOD lines, which the client shows when they start with "You". */
    private void command(P p, String command) {
        if (command.equals("/help")) {
            p.send(f(COMMAND, b(4), h(p.pid), h(-1), 0));
        } else if (command.matches("/invite\\d{0,2}")) {
            robotInvites(p, command.length() > 7 ? Integer.parseInt(command.substring(7)) : 0);
        } else if (command.equals("/who")) {
            List<String> names = new ArrayList<>();
            for (P q : players.values()) names.add(q.name + (q.table == null ? "" : " (table " + (q.table.tid + 1) + ")"));
            p.send(chat(-7, 0, -1, "You see " + names.size() + " players: " + String.join(", ", names) + "."));
        } else {
            p.send(chat(-7, 0, -1, "You sent " + command + ", which this server does not know; try /help or /who."));
        }
    }

    private synchronized void invite(P p, int type, int pid, int tid) {
        Table t = tables.get(tid);
        P q = players.get(pid);
        if (p.pid == 0 || t == null) return;
        if (type == 4) { // DECLINE: tell the owner
            P owner = players.get(t.owner);
            if (owner == robot) t.waitFor = 0;
            if (owner != null) owner.send(f(INVITE, b(4), h(tid)));
        } else if (p.table != t) {
            return;
        } else if (type == 1 && q == null) {
            p.send(f(ERROR, b(1), b(10))); // NO_INVITEE
        } else if (type == 1) {
            t.invited.add(pid);
            if (q == robot) robotInvited(p, t, true);
            else q.send(f(INVITE, b(1), h(tid)));
        } else { // ALL, SIMILAR
            for (P r : new ArrayList<>(players.values())) {
                if (r == robot) {
                    robotInvited(p, t, false);
                } else if (r != p && r.table != t) {
                    t.invited.add(r.pid);
                    r.send(f(INVITE, b(type), h(tid)));
                }
            }
        }
    }

    private void robotInvited(P inviter, Table t, boolean personal) {
        if (robot.table == null && t.freeSeat() >= 0 && !t.barred.contains(robot.pid)) sit(robot, t, t.freeSeat());
        else if (personal && robot.table != t) inviter.send(f(INVITE, b(4), h(t.tid)));
    }

    /** "/invite", or "/inviteN" for an entry fee of N tickets: the robot invites the writer to its table, opening one first if it has none. */
    private void robotInvites(P p, int fee) {
        if (robot.table == null) {
            int id = 0;
            while (tables.containsKey(id)) id++;
            Table t = new Table(id, new byte[] {0, 0, 5, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 30, 1, 0, 100, 0, 0, 0, 0, 0, 0, 0x30, 0x4E});
            t.opt[7] = (byte) fee;
            t.owner = robot.pid;
            tables.put(id, t);
            toAll(tableOpt(t));
            toAll(owner(t));
            sit(robot, t, 0);
            t.waitFor = p.pid;
        }
        robot.table.invited.add(p.pid);
        p.send(f(INVITE, b(1), h(robot.table.tid)));
        p.send(chat(-4, robot.pid, -1, "Please join table <" + (robot.table.tid + 1) + ">"));
    }

    // ---- tables ----

    /** TABLE_SERVE: tid -1 makes a table owned and first seated by the sender; a seated player may change its options. */
    private synchronized void tableServe(P p, int tid, byte[] opt) {
        Table t = tables.get(tid);
        if (p.pid == 0) return;
        if (tid == -1) {
            if (p.table != null) leave(p);
            int id = 0;
            while (tables.containsKey(id)) id++;
            t = new Table(id, opt);
            t.owner = p.pid;
            tables.put(id, t);
            toAll(tableOpt(t));
            toAll(owner(t));
            sit(p, t, 0);
        } else if (t == null || p.table != t || t.seat(p) > 1) {
            p.send(f(ERROR, b(1), b(5))); // NOT_CREATOR
        } else if (t.match) {
            p.send(f(ERROR, b(1), b(4))); // REOPTION
        } else {
            t.opt = opt;
            toAll(tableOpt(t));
        }
    }

    /** TABLE_JOIN: PLAY 0, WATCH 1, INVITED 2, LEAVE -2 (LEAVE_S -3). */
    private synchronized void joinTable(P p, int tid, int mode) {
        Table t = tables.get(tid);
        int now = t != null && p.table == t ? t.seat(p) : -1, free = t == null ? -1 : t.freeSeat();
        if (p.pid == 0) return;
        if (mode < 0) {
            if (now >= 0) leave(p);
        } else if (t == null) {
            p.send(f(ERROR, b(1), b(9))); // NONEXIST
        } else if (t.barred.contains(p.pid)) {
            p.send(f(ERROR, b(1), b(20))); // BANNED
        } else if (now == 0 || now == 1 || now >= 0 && mode == 1) {
            p.send(seat(t, now)); // already there
        } else if (mode == 1) {
            int w = 2;
            while (w < 12 && t.seats[w] != null) w++;
            if (t.cost() > 0 || t.noWatchers() || w == 12) {
                p.send(f(ERROR, b(1), b(w == 12 ? 6 : 2)));
                return;
            }
            if (p.table != null) leave(p);
            sit(p, t, w);
            if (t.match) p.send(progress(t, p));
        } else if (free < 0) {
            p.send(f(ERROR, b(1), b(6))); // FULL
        } else if (mode == 0 && t.inviteOnly() && !t.invited.contains(p.pid)) {
            p.send(f(ERROR, b(1), b(3))); // UNINVITED
        } else {
            if (now >= 2) t.seats[now] = null; // a watcher sits down: the client drops its watcher seat itself
            else if (p.table != null) leave(p);
            sit(p, t, free);
        }
    }

    /** TABLE_OP BAR: the owner bans a player from the table, or a player takes itself away from it. */
    private synchronized void tableOp(P p, int mode, int tid, int pid) {
        Table t = tables.get(tid);
        P q = players.get(pid);
        P o = t == null || p.table != t || t.seat(p) > 1 ? null : t.seats[1 - t.seat(p)];
        if ((mode == 8 || mode == 9) && o != null && o.gone && t.match) { // the reconnection view: abort, or take the win
            if (mode == 9) finish(t, p, 20);
            else end(t, BREAK);
            gone(o);
        }
        if (mode != 7 || t == null || q == null || p.table != t || q.table != t) return;
        if (q != p && t.owner != p.pid) {
            p.send(f(ERROR, b(1), b(5))); // NOT_CREATOR
            return;
        }
        if (q != p) t.barred.add(pid);
        leave(q);
    }

    private void sit(P p, Table t, int s) {
        t.seats[s] = p;
        p.table = t;
        if (p != robot) t.waitFor = 0;
        toAll(seat(t, s));
    }

    /** Takes the player from its table: a running match is won by the one who stays, then everybody hears TABLE_LEAVE. */
    private void leave(P p) {
        Table t = p.table;
        int s = t == null ? -1 : t.seat(p);
        p.table = null;
        if (s < 0) return;
        if (s < 2 && t.match) finish(t, t.seats[1 - s], 20);
        if (s < 2) {
            t.started = new boolean[2];
            t.offerAbort = t.offerRestart = 0;
        }
        t.seats[s] = null;
        toAll(f(TABLE_LEAVE, h(t.tid), b(s), h(p.pid)));
        int first = 0;
        while (first < 12 && t.seats[first] == null) first++;
        if (first == 12) {
            tables.remove(t.tid);
        } else if (t.owner == p.pid) {
            t.owner = t.seats[first].pid;
            toAll(owner(t));
        }
    }

    private synchronized void drop(P p) {
        if (p.gone) return;
        p.gone = true;
        p.close();
        Table t = p.table;
        P o = t == null || t.seat(p) > 1 ? null : t.seats[1 - t.seat(p)];
        if (o != null && o != robot && !o.gone && t.match && players.get(p.pid) == p) {
            // a seat in a match against a connected player waits RECONNECT_S for the next login; the others see POSTPONE
            toTable(t, f(COMMAND, b(7), h(p.pid), h(t.tid), 0), p);
            timer.schedule(() -> {
                synchronized (this) {
                    if (players.get(p.pid) == p) gone(p);
                }
            }, RECONNECT_S, TimeUnit.SECONDS);
        } else if (p.pid != 0 && players.get(p.pid) == p) {
            gone(p);
        }
        if (robot.table != null) kick(robot.table);
    }

    private void gone(P p) {
        leave(p);
        players.remove(p.pid);
        toAll(f(LEAVE, h(p.pid), b(0)));
    }

    // ---- the match ----

    /** PLAY commands from a seated player; replies to offers carry the proposer's pid. */
    private synchronized void play(P p, int command, int pid, int tid) {
        Table t = p.table;
        int s = t == null ? -1 : t.seat(p);
        if (s < 0 || s > 1 || t.tid != tid) return;
        P o = t.seats[1 - s];
        switch (command) {
            case 9: // START: the first press is announced, the second starts the match
                if (t.match || o == null || t.started[s]) return;
                t.started[s] = true;
                if (t.started[1 - s]) startMatch(t);
                else toTable(t, game(p.pid, t, START_PRESSED), null);
                break;
            case 23: // CONTINUE to the next hand (the client also sends it after a match: ignored)
                if (!t.match || t.handOn || t.continued[s]) return;
                t.continued[s] = true;
                if (t.continued[1 - s]) startHand(t);
                else toTable(t, game(p.pid, t, CONTINUE), null);
                break;
            case 1: // RESIGN
                if (t.match) finish(t, o, 1);
                break;
            case 15: // ABORT: ask the opponent
                if (t.match && t.offerAbort == 0) {
                    t.offerAbort = p.pid;
                    o.send(game(p.pid, t, OFFER_ABORT));
                }
                break;
            case 16: // ABORT_OK
                if (t.match && t.offerAbort == pid && o.pid == pid) end(t, BREAK);
                break;
            case 18: // RESTART: offer a new match
                if (!t.match && o != null && t.offerRestart == 0) {
                    t.offerRestart = p.pid;
                    o.send(game(p.pid, t, OFFER_RESTART));
                }
                break;
            case 19: // RESTART_OK
                if (!t.match && o != null && t.offerRestart == pid && o.pid == pid) startMatch(t);
                break;
            case 12: // ACTION_REFUSED: tell the proposer
                if (o != null && o.pid == pid && (t.offerAbort == pid || t.offerRestart == pid)) {
                    t.offerAbort = t.offerRestart = 0;
                    o.send(game(pid, t, REFUSED));
                }
                break;
            case 13: // CHECK_TIME: the sender's client saw the opponent's clock run out; true by this clock too?
                if (t.handOn && t.hand.turn != s && t.timePerMove() > 0
                        && System.currentTimeMillis() - t.turnSince > t.timePerMove() * 1000L + TIME_GRACE) finish(t, p, 13);
                break;
            default: // commands of other games
        }
    }

    private void startMatch(Table t) {
        t.match = true;
        t.hands = t.score[0] = t.score[1] = 0;
        t.started = new boolean[2];
        t.offerAbort = t.offerRestart = 0;
        t.seats[0].account.games++;
        t.seats[1].account.games++;
        startHand(t);
    }

    /** GAME START from the seat-0 player (SOUTH leads every hand), then each player its hand, the watchers an empty deal. */
    private void startHand(Table t) {
        t.hand = new DominoHand(t.type(), t.sign(4), t.sign(8) && t.hands == 0, t.sign(16) ? 9 : 7, random);
        t.handOn = true;
        t.continued = new boolean[2];
        t.turnSince = System.currentTimeMillis();
        toTable(t, game(t.seats[0].pid, t, START), null);
        for (int i = 0; i < 12; i++) {
            if (t.seats[i] != null) t.seats[i].send(f(DEAL, h(2), h(t.tid), i < 2 ? String.join("", t.hand.hands[i]) : ""));
        }
    }

    /** MOVE: a placement "<S|N><L|R|U|D><ab>" or a draw request "P<S|N>##"; checked against this server's board. */
    private synchronized void move(P p, int tid, int time, String m) {
        Table t = p.table;
        int s = t == null ? -1 : t.seat(p);
        if (s < 0 || s > 1 || t.tid != tid || !t.handOn || m.length() != 4) return;
        DominoHand h = t.hand;
        char side = DominoHand.SIDES.charAt(s);
        if (m.charAt(0) == 'P') {
            if (!m.endsWith("##")) return; // the drawer confirming the bone it was shown: the others know already
            if (h.turn != s || m.charAt(1) != side || !h.canDraw(s)) {
                p.send(f(ERROR, b(3), b(3))); // ILLEGAL
                return;
            }
            p.send(moveFrame(p, t, time, "P" + side + h.draw(s))); // the bone to the drawer only
            toTable(t, moveFrame(p, t, time, m), p);
        } else {
            int d = DominoHand.DIRS.indexOf(m.charAt(1));
            String bone = DominoHand.bone(m.substring(2));
            if (h.turn != s || m.charAt(0) != side || d < 0 || bone == null || !h.hands[s].contains(bone) || !h.canPut(s, d, bone)) {
                p.send(f(ERROR, b(3), b(h.turn == s ? 3 : 2))); // ILLEGAL or NO_TURN
                return;
            }
            t.score[s] += h.place(s, d, bone, m);
            toTable(t, moveFrame(p, t, time, m), p);
            if (h.hands[s].isEmpty()) {
                endHand(t);
                return;
            }
            h.turn = 1 - s;
            t.turnSince = System.currentTimeMillis();
        }
        // the side to move can neither place nor draw: it passes, or nobody can move and the hand is blocked
        s = h.turn;
        if (h.hasMoves(s) || h.canDraw(s)) return;
        if (!h.hasMoves(1 - s)) {
            endHand(t);
        } else {
            toTable(t, game(t.seats[s].pid, t, SKIP), null);
            h.turn = 1 - s;
            t.turnSince = System.currentTimeMillis();
        }
    }

    /** Reveals both hands (the clients score the hand from them) and scores it the same way; ends the match at maxPoints. */
    private void endHand(Table t) {
        DominoHand h = t.hand;
        t.handOn = false;
        t.hands++;
        toTable(t, f(DEAL, h(3), h(t.tid), h.reveal()), null);
        int w = h.winner();
        if (w >= 0) t.score[w] += h.gain(w);
        int lead = t.score[0] > t.score[1] ? 0 : 1;
        if (t.score[0] != t.score[1] && t.score[lead] >= t.maxPoints()) finish(t, t.seats[lead], 0);
    }

    /** Ends the match with a winner: GAME END, then WIN (reason 0 points, 1 resign, 13 time, 20 opponent left). */
    private void finish(Table t, P winner, int reason) {
        end(t, END);
        toTable(t, f(WIN, b(6), h(winner.pid), h(t.tid), h(reason)), null);
        winner.account.wins++;
        t.seats[1 - t.seat(winner)].account.losses++;
    }

    private void end(Table t, int action) {
        toTable(t, game(-1, t, action), null);
        t.match = t.handOn = false;
        t.started = new boolean[2];
        t.offerAbort = t.offerRestart = 0;
    }

    /** GAME_PROGRESS for a watcher who comes, or a player who comes back, during a match (GameState.loadGame; no field may be empty). */
    private byte[] progress(Table t, P viewer) {
        DominoHand h = t.hand;
        String[] hand = new String[2];
        int s = t.seat(viewer), phase = !t.handOn ? 4 : s != h.turn ? 2 : h.hasMoves(s) ? 1 : h.canDraw(s) ? 0 : 2;
        for (int i = 0; i < 2; i++) hand[i] = t.handOn && i != s ? "##".repeat(h.hands[i].size()) : DominoHand.str(h.hands[i]);
        String state = "2:" + phase + ":" + t.score[0] + ":" + hand[0] + ":" + t.score[1] + ":" + hand[1] + ":"
                + h.branch(0) + ":" + h.branch(1) + ":" + h.branch(2) + ":" + h.branch(3) + ":" + (h.turn == 0 ? "SOUTH" : "NORTH")
                + ":" + (t.hands + (t.handOn ? 2 : 1)) + ":0:0";
        return f(PROGRESS, b(1), h(t.tid), b(0), b(2), t.timePerMove(), t.timePerMove(), state);
    }

    // ---- the robot ----

    /** Lets the robot act at its table after ROBOT_DELAY, once per queued turn. */
    private void kick(Table t) {
        if (robot.table != t || t.robotQueued || timer.isShutdown()) return;
        t.robotQueued = true;
        timer.schedule(() -> {
            synchronized (this) {
                t.robotQueued = false;
                if (robotAct(t)) kick(t);
            }
        }, ROBOT_DELAY, TimeUnit.MILLISECONDS);
    }

    /** One step of the robot, through the same handlers as a client's packets; false when it has nothing to do. */
    private boolean robotAct(Table t) {
        int s = robot.table == t ? t.seat(robot) : -1;
        if (s < 0 || s > 1) return false;
        P o = t.seats[1 - s];
        DominoHand h = t.hand;
        String move = t.handOn && h.turn == s ? h.robotMove(s) : null;
        if (o == null && players.containsKey(t.waitFor)) return false; // waits for whom it invited
        if (o == null) leave(robot); // its opponent left
        else if (t.offerRestart == o.pid) play(robot, 19, o.pid, t.tid);
        else if (t.offerAbort == o.pid) play(robot, 16, o.pid, t.tid);
        else if (!t.match && !t.started[s]) play(robot, 9, robot.pid, t.tid);
        else if (t.match && !t.handOn && !t.continued[s]) play(robot, 23, robot.pid, t.tid);
        else if (move != null) move(robot, t.tid, 1, move);
        else if (t.handOn && h.turn == s && h.canDraw(s)) move(robot, t.tid, 1, "P" + DominoHand.SIDES.charAt(s) + "##");
        else return false;
        return true;
    }

    // ---- packets ----

    private void toAll(byte[] frame) {
        for (P q : players.values()) q.send(frame);
    }

    private void toTable(Table t, byte[] frame, P except) {
        for (P q : t.seats) if (q != null && q != except) q.send(frame);
    }

    /** STAT as Player.Stat reads it: the user id as two ints, status, login and online times, then the account's record and rating. */
    private static byte[] stat(P q) {
        Account a = q.account;
        long now = System.currentTimeMillis();
        return f(STAT, h(q.pid), (int) (a.userId / 2147483647), (int) (a.userId % 2147483647), q.status, (int) (q.since / 1000),
                (int) ((now - q.since) / 1000), 0, 0, a.games, a.wins, a.losses, 0, 0, q.rating, q.rating, 0, 0, 0, 0, 0, 0, 0);
    }

    private static byte[] join(P q) { return f(JOIN, h(q.pid), q.name, h(q.rating), q.status, true, false, h(q.avatar)); }
    private static byte[] tableOpt(Table t) { return f(TABLE_OPT, h(t.tid), t.opt); }
    private static byte[] owner(Table t) { return f(TABLE_OWN, h(t.tid), h(t.owner)); }
    private static byte[] seat(Table t, int s) { return f(TABLE_PLAYER, h(t.tid), b(s), h(t.seats[s].pid)); }
    private static byte[] game(int pid, Table t, int action) { return f(GAME, h(pid), h(t.tid), h(action), b(0)); }
    private static byte[] chat(int type, int pid, int tid, String text) { return f(MESSAGE, b(type), h(pid), h(tid), text, "0"); }

    private static byte[] moveFrame(P p, Table t, int time, String m) {
        return f(MOVE, h(p.pid), h(t.tid), time, h(m.length()), m.getBytes(StandardCharsets.US_ASCII));
    }

    private static Short h(int v) { return (short) v; }
    private static Byte b(int v) { return (byte) v; }

    /** A server packet: u16 length, 00, type, then the values (Byte, Short, Integer, Long, Float, Boolean, UTF String, raw bytes). */
    static byte[] f(int type, Object... values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        try {
            o.writeShort(0);
            o.writeByte(0);
            o.writeByte(type);
            for (Object v : values) {
                if (v instanceof Byte) o.writeByte((Byte) v);
                else if (v instanceof Short) o.writeShort((Short) v);
                else if (v instanceof Integer) o.writeInt((Integer) v);
                else if (v instanceof Long) o.writeLong((Long) v);
                else if (v instanceof Float) o.writeFloat((Float) v);
                else if (v instanceof Boolean) o.writeBoolean((Boolean) v);
                else if (v instanceof String) o.writeUTF((String) v);
                else o.write((byte[]) v);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] frame = bytes.toByteArray();
        frame[0] = (byte) (frame.length - 2 >> 8);
        frame[1] = (byte) (frame.length - 2);
        return frame;
    }
}
