// Stand-in for the game's servers: the state behind the stand-in HTTP API and game server.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-memory state: accounts (the data file's and those `register` makes), sessions, account
 * statements, captchas, cash-out requests, tournaments and contact forms. Every method locks the store;
 * a caller that needs several steps at once holds {@code synchronized (store)}.
 */
public class Store implements Accounts {
    static final SecureRandom RANDOM = new SecureRandom();
    static final long MINUTE = 60_000;

    /** One account statement row; {@code after} is the balance it left. */
    public record Entry(long id, long time, String description, float amount, float after, String type, String eventId) {
    }

    /** A pending cash-out request; its amount is held off the balance until paid or cancelled. */
    public record Cashout(long id, long time, float amount) {
    }

    /** A tournament (pairing 1 single elimination, 2 double elimination, 4 round robin); competitors in signup order, fee in tickets. */
    public static class Tourney {
        long id, start, finish;
        String name, shortName, description, timeControl;
        int fee, pairing = 1;
        float bonus;
        final List<Account> players = new ArrayList<>();

        /** P(ending) until the start time, then S(tarted), F(inished) once a finish time is set. */
        char status(long now) {
            return finish > 0 ? 'F' : now >= start ? 'S' : 'P';
        }

        /** The champion of a finished tournament: in the stand-in the higher rating wins each match. */
        Account winner() {
            Account w = null;
            for (Account a : players) {
                if (w == null || a.rating > w.rating) w = a;
            }
            return finish > 0 ? w : null;
        }
    }

    final List<Account> accounts = new ArrayList<>();
    final Map<Long, List<Entry>> statements = new HashMap<>();
    final Map<Long, Cashout> cashouts = new HashMap<>();
    public final Map<String, String> captchas = new HashMap<>();
    final Set<String> contactKeys = new HashSet<>();
    final Map<String, String> categories = new LinkedHashMap<>();
    final List<String[]> games = new ArrayList<>();
    final List<Tourney> tourneys = new ArrayList<>();
    Account director;
    long nextId = 1, nextUserId = 1001;
    int contactMessages;
    /** What the stand-in printed of the last contact form and the last crash report. */
    public volatile String lastContact, lastCrash;

    /** Loads the accounts of the data file and makes the tournaments, the contact categories and the games list. */
    public Store(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            Account a = new Account();
            a.name = f[0];
            a.password = f[1];
            a.rating = Integer.parseInt(f[3]);
            a.avatar = Integer.parseInt(f[4]);
            a.flags = Long.parseLong(f[5]);
            a.email = f[6];
            a.firstName = f[7];
            a.lastName = f[8];
            a.country = f[9];
            a.city = f[10];
            a.street = f[11];
            a.zip = f[12];
            if (a.country.equals("US")) a.state = f[13]; else a.province = f[13];
            for (String kv : f.length > 14 && !f[14].isEmpty() ? f[14].split("&") : new String[0]) {
                a.loginExtras.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            }
            a.registered = a.emailVerified = !a.loginExtras.containsKey("tries");
            add(a);
            float balance = Float.parseFloat(f[2]);
            if (balance != 0) change(a, balance, "Opening balance", null, null);
            if ((a.flags & 16) != 0 && director == null) director = a;
        }
        if (director == null) director = accounts.get(0);
        categories.put("1", "Account and login");
        categories.put("2", "Tickets and cash-out");
        categories.put("3", "Tournaments");
        categories.put("4", "Game play");
        categories.put("5", "Other");
        games.add(new String[] {"Backgammon Live", "com.studioa.backgammonlive", "backgammon.png"});
        games.add(new String[] {"Cribbage Live", "com.studioa.cribbage", "cribbage.png"});
        games.add(new String[] {"Mahjong Solitaire", "com.studiob.mahjongsolitaire", "mahjong.png"});
        long minute = System.currentTimeMillis() / MINUTE * MINUTE;
        tourney(minute + 12 * MINUTE, 0, "Five-Up Sprint", "Sprint", "5/0/0", 2, 5,
                "Five-up to 100 points. The winner takes 60% of the fees plus the bonus, the runner-up 30%.", "bob");
        tourney(minute + 180 * MINUTE, 0, "Evening Block Cup", "Block Cup", "10/0/0", 0, 10,
                "Block dominoes to 150 points, free entry. The bonus goes to the winner.", "carol");
        tourney(minute - 40 * MINUTE, 0, "Draw Masters", "Draw", "5/0/0", 0, 5,
                "Draw dominoes to 100 points, free entry.", "alice", "bob", "carol");
        tourney(minute - 24 * 60 * MINUTE, minute - 22 * 60 * MINUTE, "Morning Five-Up", "Morning", "5/0/0", 0, 5,
                "Five-up to 100 points, free entry.", "alice", "bob", "carol");
        tourney(minute - 48 * 60 * MINUTE, minute - 46 * 60 * MINUTE, "Double Draw", "Double", "5/0/0", 0, 5,
                "Draw dominoes to 100 points, double elimination, free entry.", "alice", "bob", "carol", "director").pairing = 2;
        tourney(minute - 26 * 60 * MINUTE, minute - 25 * 60 * MINUTE, "Block Round Robin", "Robin", "5/0/0", 0, 5,
                "Block dominoes to 100 points, everyone plays everyone, free entry.", "alice", "bob", "carol").pairing = 4;
    }

    private Tourney tourney(long start, long finish, String name, String shortName, String timeControl, int fee,
            float bonus, String description, String... players) {
        Tourney t = new Tourney();
        t.id = 501 + tourneys.size();
        t.start = start;
        t.finish = finish;
        t.name = name;
        t.shortName = shortName;
        t.timeControl = timeControl;
        t.fee = fee;
        t.bonus = bonus;
        t.description = description;
        tourneys.add(t);
        for (String p : players) {
            Account a = byName(p);
            if (a != null && a.balance >= fee) join(t, a);
        }
        return t;
    }

    /** Gives the account the next user id and keeps it. */
    public synchronized void add(Account a) {
        a.userId = nextUserId++;
        accounts.add(a);
        statements.put(a.userId, new ArrayList<>());
    }

    @Override
    public synchronized Account bySession(String user, String session) {
        for (Account a : accounts) {
            if (a.session != null && a.session.equals(session)
                    && (user == null || user.equalsIgnoreCase(a.name) || user.equalsIgnoreCase(a.formerName))) {
                return a;
            }
        }
        return null;
    }

    @Override
    public synchronized Account byName(String name) {
        for (Account a : accounts) {
            if (a.name.equalsIgnoreCase(name)) return a;
        }
        return null;
    }

    public synchronized Account byId(long userId) {
        for (Account a : accounts) {
            if (a.userId == userId) return a;
        }
        return null;
    }

    public synchronized Tourney tourney(long id) {
        for (Tourney t : tourneys) {
            if (t.id == id) return t;
        }
        return null;
    }

    /** Changes the balance by this amount and writes the account statement row (type match/vgood/tourney or null). */
    public synchronized void change(Account a, float amount, String description, String type, String eventId) {
        a.balance = Math.round((a.balance + amount) * 100) / 100f;
        long id = nextId++;
        statements.get(a.userId).add(new Entry(id, System.currentTimeMillis(), description, amount, a.balance, type,
                eventId == null ? Long.toString(id) : eventId));
    }

    /** Signs the account up, taking the entry fee. */
    public synchronized void join(Tourney t, Account a) {
        t.players.add(a);
        if (t.fee > 0) change(a, -t.fee, "Entry fee: " + t.name, "tourney", Long.toString(t.id));
    }

    /** Takes the account off the list, giving back this part of the fee. */
    public synchronized void leave(Tourney t, Account a, float refund) {
        t.players.remove(a);
        if (refund > 0) change(a, refund, "Withdrawal: " + t.name, "tourney", Long.toString(t.id));
    }

    /** Ranks by rating, best first (1-based); 0 for an unknown name. */
    public synchronized int rank(String name) {
        Account a = byName(name);
        if (a == null) return 0;
        int r = 1;
        for (Account o : accounts) {
            if (o.rating > a.rating || o.rating == a.rating && o.userId < a.userId) r++;
        }
        return r;
    }

    static String newKey() {
        return Long.toString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    static String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(RANDOM.nextInt(10));
        return b.toString();
    }
}
