// Stand-in for the game's servers: the HTTP(S) API and pages the app's own code requests.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Year;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Answers every request of the app's HTTP code by path (and `do` on api.plx), the same on every host
 * name: api.plx actions (flat JSON, every value a string), the captcha image, password pages,
 * contact form, top players, avatars, game icons and crash reports (printed). Each answer comes from the request and the store.
 */
public class HttpStandIn implements HttpHandler {
    private static final String NAME = "[A-Za-z][A-Za-z0-9_]{2,14}";
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    private static final long DAY = 24 * 60 * Store.MINUTE;
    private static final Account BYE = new Account();

    private final Store store;
    private final String gameHost;
    private final int gamePort, tourneyPort;
    private final SimpleDateFormat tourneyTime = new SimpleDateFormat("MMM dd yyyy h:mma", Locale.US);
    private final DateTimeFormatter date = DateTimeFormatter.ofPattern("yyyy-MM-dd"),
            time = DateTimeFormatter.ofPattern("HH:mm"), stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    public HttpStandIn(Store store, String gameHost, int gamePort, int tourneyPort) {
        this.store = store;
        this.gameHost = gameHost;
        this.gamePort = gamePort;
        this.tourneyPort = tourneyPort;
        tourneyTime.setTimeZone(TimeZone.getTimeZone("America/New_York"));
    }

    /** Form fields (query string, url-encoded or multipart body; a repeated name keeps the last) and file parts. */
    static final class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        String get(String k) {
            String v = p.get(k);
            return v == null ? "" : v.trim();
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Req r = parse(ex);
            String path = ex.getRequestURI().getPath();
            switch (path) {
                case "/cgi-bin/api.plx" -> send(ex, 200, "application/json", json(api(r)));
                case "/cgi-bin/contactus2.plx" -> send(ex, 200, "application/json", json(contact(r, ex.getRequestMethod().equals("GET"), ex instanceof HttpsExchange)));
                case "/cgi-bin/lostpwd.plx" -> send(ex, 200, "application/json", json(lostPassword(r)));
                case "/exec/chg.plx" -> send(ex, 200, "text/html", "<html><body><p class=b4>"
                        + html(changePassword(r)) + "</p></body></html>");
                case "/cgi-bin/top_players.plx" -> send(ex, 200, "text/html", topPlayers());
                case "/exec/getimage.plx" -> {
                    String text;
                    synchronized (store) {
                        text = store.captchas.get(r.get("key"));
                    }
                    image(ex, text == null ? null : captcha(text));
                }
                case "/cgi-bin/get_avatar.plx" -> avatar(ex, r);
                default -> {
                    if (path.matches("/api/2/apps/[^/]+/crashes")) {
                        store.lastCrash = "crash report from " + r.get("userID") + ":\n" + r.get("raw");
                        System.out.println("[stand-in] " + store.lastCrash);
                        send(ex, 201, "application/json", "{\"status\":\"created\"}");
                        return;
                    }
                    String file = path.substring(path.lastIndexOf('/') + 1);
                    boolean icon = false;
                    synchronized (store) {
                        for (String[] g : store.games) icon |= path.startsWith("/andr/") && g[2].equals(file);
                    }
                    image(ex, icon ? shape(96, file.hashCode() / 97f, false) : null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString());
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- api.plx

    private Map<String, Object> api(Req r) {
        String d = r.get("do");
        long now = System.currentTimeMillis();
        synchronized (store) {
            switch (d) {
                case "login": return login(r);
                case "conf": return map("code", "0", "should_send_logs", Boolean.getBoolean("standin.sendLogs") ? "1" : "0");
                case "get_captcha": {
                    String key = Store.newKey();
                    store.captchas.put(key, Store.digits(5));
                    return map("code", "0", "key", key);
                }
                case "is_name_available": {
                    String n = r.get("name"), problem = nameProblem(n);
                    return problem == null ? map("code", "0", "descr", "Name " + n + " is available")
                            : err(store.byName(n) != null ? 26 : 5, problem);
                }
                case "register": return register(r);
                case "tourneys": {
                    List<Object> s = new ArrayList<>(), f = new ArrayList<>(), p = new ArrayList<>();
                    if (r.get("gameid").isEmpty() || r.get("gameid").equals("6")) {
                        for (Store.Tourney t : store.tourneys) {
                            char st = t.status(now);
                            (st == 'S' ? s : st == 'F' ? f : p).add(info(t, now));
                        }
                    }
                    return map("code", "0", "S", json(s), "F", json(f), "P", json(p));
                }
                case "tourney_brackets": return brackets(r, now);
                case "get_ladder_rank2": {
                    int r1 = store.rank(r.get("player_name1")), r2 = store.rank(r.get("player_name2"));
                    return map("code", "0", "rank1", r1 == 0 ? "-" : "" + r1, "rank2", r2 == 0 ? "-" : "" + r2);
                }
                case "other_games": {
                    List<Object> games = new ArrayList<>();
                    for (String[] g : store.games) {
                        games.add(map("Icon", "http://play-portal.example/andr/" + g[2], "Package", g[1], "Name", g[0]));
                    }
                    return map("code", "0", "Games", games);
                }
                default:
            }
            Account a = store.bySession(r.get("usr"), r.get("sid"));
            if (a == null) return err(2, "session expired");
            switch (d) {
                case "account": return account(a);
                case "vip_register": return vipRegister(r, a);
                case "confirm_email": {
                    if (!a.password.equals(r.p.get("password"))) return err(19, "Wrong password");
                    if (a.confirmCode == null) return err(20, "There is no e-mail address to confirm");
                    if (!a.confirmCode.equals(r.get("num"))) return err(18, "Wrong confirmation code");
                    a.email = a.emailNew;
                    a.emailNew = null;
                    a.confirmCode = null;
                    a.emailVerified = true;
                    return ok();
                }
                case "change_email": {
                    String e = r.get("new_email");
                    if (!e.matches(EMAIL)) return err(16, "Wrong e-mail address");
                    mailCode(a, e);
                    return ok();
                }
                case "change_name": {
                    String first = r.get("firstname"), last = r.get("lastname"), word = "\\p{L}[\\p{L} .'-]{0,29}";
                    if (!first.matches(word) || !last.matches(word)) return err(10, "Invalid name");
                    a.firstName = first;
                    a.lastName = last;
                    return ok();
                }
                case "change_login": {
                    String n = r.get("new_login");
                    if (now - a.loginChanged < 7 * DAY) return err(4, "The login can be changed once in 7 days");
                    if (!n.matches(NAME)) return err(5, "Use 3 to 15 letters, digits or _, starting with a letter");
                    if (reserved(n)) return err(6, "This login is not available");
                    Account o = store.byName(n);
                    if (o != null && o != a) return err(7, "This login is already in use");
                    a.formerName = a.name;
                    a.name = n;
                    a.loginChanged = now;
                    return ok();
                }
                case "change_address": {
                    String country = r.get("country"), street = r.get("street"), city = r.get("city"), zip = r.get("zip");
                    boolean us = r.get("region").equals("us");
                    if (country.isEmpty() || country.equals("-1") || street.isEmpty() || city.isEmpty()) {
                        return err(13, "Wrong address");
                    }
                    if (us && !r.get("state").matches("[A-Z]{2}")) return err(15, "Wrong state");
                    if (us && !zip.matches("\\d{5}(-\\d{4})?")) return err(14, "Wrong zip code");
                    a.country = country;
                    a.street = street;
                    a.city = city;
                    a.zip = zip;
                    a.state = us ? r.get("state") : "";
                    a.province = us ? "" : r.get("province");
                    return ok();
                }
                case "change_question": {
                    int q = number(r.get("question_id"));
                    if (q < 1 || q > 5) return err(1, "Unknown secret question");
                    if (r.get("answer").isEmpty()) return err(1, "Please give an answer");
                    a.question = q;
                    a.answer = r.get("answer");
                    return ok();
                }
                case "change_face": {
                    byte[] face = r.files.get("avafile");
                    int id = number(r.get("id"));
                    if (face != null) {
                        a.face = face;
                        a.avatar = 0;
                    } else if (id >= 2 && id <= 30) {
                        a.avatar = id - 1;
                    } else {
                        return err(1, "Unknown picture");
                    }
                    return ok();
                }
                case "set_sign": {
                    byte[] sign = r.files.get("sign");
                    if (sign == null || sign.length == 0) return err(1, "No signature received");
                    a.signature = sign;
                    a.signNeeded = false;
                    return ok();
                }
                case "account_statement": return statement(r, a);
                case "cout_list": {
                    Store.Cashout c = store.cashouts.get(a.userId);
                    return map("code", "0", "wr", c == null ? "" : "" + c.id(), "tm", c == null ? "" : when(c.time(), stamp),
                            "amt", c == null ? "" : money(c.amount()));
                }
                case "cout_req": return cashout(r, a, now);
                case "tourney_signup":
                case "tourney_withdraw": return signup(r, a, d.equals("tourney_signup"), now);
                default: return err(1, "Unknown action " + d);
            }
        }
    }

    private Map<String, Object> login(Req r) {
        Account a = store.byName(r.get("usr"));
        String password = r.p.get("password");
        if (password != null && !password.isEmpty()) {
            if (a == null || !a.password.equals(password)) return err(22, "Wrong login name or password");
        } else if (a == null || a.session == null || !a.session.equals(r.get("sid"))) {
            return err(2, "session expired");
        }
        String app = r.get("app");
        if (app.substring(app.lastIndexOf('-') + 1).compareTo("1.0") < 0) {
            return map("code", "75", "descr", "Please update the app", "google_play", "market://details?id=com.galrodex.dominoeslive");
        }
        a.session = Store.newKey();
        a.logins++;
        Map<String, Object> m = map("code", "0", "usr", a.name, "user_id", "" + a.userId, "session", a.session, "status", "" + a.status(),
                "acct_value", money(a.balance), "sign_needed", a.signNeeded ? "1" : "0", "stop", "0", "pager", "{\"messages\":[],\"challenges\":[]}",
                "tries", a.registered && a.emailVerified ? "-1" : "" + a.logins, "host", gameHost, "port", "" + gamePort);
        m.putAll(a.loginExtras);
        return m;
    }

    private Map<String, Object> register(Req r) {
        String want = store.captchas.get(r.get("key")), name = r.get("newusr"), password = r.p.get("password");
        if (want == null || !want.equals(r.get("code"))) return err(29, "Wrong code from the picture");
        String problem = nameProblem(name);
        if (problem != null) return err(26, problem);
        if (password == null || password.length() < 4 || password.equalsIgnoreCase(name)) {
            return err(28, "The password needs 4 characters or more and must differ from the name");
        }
        int yob = number(r.get("yob"));
        if (yob < 1900) return err(31, "Year of birth missing");
        if (Year.now().getValue() - yob < 18) return err(30, "Players must be 18 or older");
        store.captchas.remove(r.get("key"));
        Account a = new Account();
        a.name = name;
        a.password = password;
        a.yob = yob;
        a.email = "";
        a.registered = false;
        a.emailVerified = false;
        store.add(a);
        return map("code", "0", "descr", "Account " + name + " created");
    }

    private Map<String, Object> vipRegister(Req r, Account a) {
        String email = r.get("email"), country = r.get("country"), zip = r.get("zip");
        if (!email.matches(EMAIL)) return err(33, "Wrong e-mail address");
        if (country.equalsIgnoreCase("US") && !zip.matches("\\d{5}(-\\d{4})?")) return err(38, "Wrong zip code");
        int q = number(r.get("question"));
        boolean missing = q < 1 || q > 5 || country.isEmpty() || country.equals("-1");
        for (String k : new String[] {"first_name", "last_name", "gender", "city", "address", "answer"}) {
            missing |= r.get(k).isEmpty();
        }
        if (missing) return err(1, "Please fill in every field");
        a.firstName = r.get("first_name");
        a.lastName = r.get("last_name");
        a.gender = r.get("gender");
        a.country = country;
        a.city = r.get("city");
        a.street = r.get("address");
        a.state = r.get("state");
        a.province = r.get("province");
        a.zip = zip;
        a.question = q;
        a.answer = r.get("answer");
        a.registered = true;
        a.emailVerified = false;
        a.email = email;
        a.signNeeded = true;
        mailCode(a, email);
        return ok();
    }

    /** Keeps the address for confirmation and "mails" its code (the stand-in prints it). */
    private void mailCode(Account a, String email) {
        a.emailNew = email;
        a.confirmCode = Store.digits(6);
        System.out.println("[stand-in] mail to " + email + ": confirmation code for " + a.name + " is " + a.confirmCode);
    }

    private Map<String, Object> account(Account a) {
        String verified = a.emailVerified ? "Y" : "null";
        Map<String, Object> m = map("code", "0", "acct_value", money(a.balance), "login_name", a.name, "email", a.email,
                "email_verified", verified,
                "address", json(map("country", a.country.equalsIgnoreCase("US") ? "USA" : a.country, "city", a.city,
                        "street", a.street, "province", a.province, "zip", a.zip, "state", a.state)),
                "real_name", json(map("first_name", a.firstName, "last_name", a.lastName)),
                "question", json(map("question", "" + a.question, "answer", a.answer)),
                "avatar", json(map("id", "" + (a.avatar + 1))));
        if (a.emailNew != null) m.put("email_new", a.emailNew);
        return m;
    }

    private Map<String, Object> statement(Req r, Account a) {
        LocalDate from, to;
        try {
            from = LocalDate.of(number(r.get("fy")), number(r.get("fm")), number(r.get("fd")));
            to = LocalDate.of(number(r.get("ty")), number(r.get("tm")), number(r.get("td")));
        } catch (RuntimeException e) {
            return err(1, "Wrong dates");
        }
        ZoneId zone = ZoneId.systemDefault();
        long start = from.atStartOfDay(zone).toInstant().toEpochMilli(), end = to.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        List<Object> rows = new ArrayList<>();
        for (Store.Entry e : store.statements.get(a.userId)) {
            if (e.time() >= start && e.time() < end) {
                rows.add(0, map("event_id", e.eventId(), "description", e.description(), "date", when(e.time(), date),
                        "time", when(e.time(), time), "amount", money(e.amount()), "acct_stamp", money(e.after()), "type", e.type()));
            }
        }
        return map("code", "0", "rows", json(rows));
    }

    private Map<String, Object> cashout(Req r, Account a, long now) {
        Store.Cashout c = store.cashouts.get(a.userId);
        if (!r.get("wr").isEmpty()) {
            if (c == null || !r.get("wr").equals("" + c.id())) return err(1, "There is no such cash-out request");
            store.cashouts.remove(a.userId);
            store.change(a, c.amount(), "Cash-out request " + c.id() + " cancelled", null, null);
            return ok();
        }
        if (c != null) return map("code", "3", "descr", "A cash-out request is already pending. ", "tm", when(c.time(), stamp));
        if (!a.registered || !a.emailVerified) return err(5, "Please complete the registration first");
        float amount;
        try {
            amount = Float.parseFloat(r.get("amt"));
        } catch (NumberFormatException e) {
            return err(1, "Wrong amount");
        }
        if (amount < 2) return err(2, "The smallest cash-out is 2.00 tickets");
        if (amount > a.balance) return err(4, "The amount is above your balance of " + money(a.balance) + " tickets");
        c = new Store.Cashout(store.nextId++, now, Math.round(amount * 100) / 100f);
        store.cashouts.put(a.userId, c);
        store.change(a, -c.amount(), "Cash-out request " + c.id(), null, null);
        return map("code", "0", "wr", "" + c.id(), "tm", when(now, stamp), "amt", money(c.amount()));
    }

    private Map<String, Object> signup(Req r, Account a, boolean signup, long now) {
        String tid = r.get("tid");
        if (tid.isEmpty()) return err(signup ? 59 : 69, "No tournament id");
        if (!tid.matches("\\d{1,18}")) return err(70, "Wrong tournament id");
        Store.Tourney t = store.tourney(Long.parseLong(tid));
        if (t == null) return err(62, "Tournament not found");
        char st = t.status(now);
        if (st == 'S') return err(signup ? 68 : 73, "The tournament has started");
        if (st == 'F') return err(signup ? 63 : 71, "The tournament is not pending");
        if (signup) {
            if (t.players.contains(a)) return err(64, "You are signed up already");
            if (a.balance < t.fee) return err(60, "Not enough tickets for the entry fee");
            store.join(t, a);
        } else {
            if (!t.players.contains(a)) return err(72, "You are not signed up");
            boolean late = t.start - now < 15 * Store.MINUTE;
            if (late && !r.get("force").equals("1")) return err(74, "Withdrawing now gives back only half of the fee");
            store.leave(t, a, late ? t.fee / 2f : t.fee);
        }
        return ok();
    }

    // ---------------------------------------------------------------- tournaments

    private Map<String, Object> info(Store.Tourney t, long now) {
        float pool = t.fee * t.players.size();
        return map("Status", "" + t.status(now), "Name", t.name, "MobileName", t.shortName, "Description", t.description,
                "TimeControl", t.timeControl, "StartTime", tourneyTime.format(new Date(t.start)),
                "FinishTime", t.finish > 0 ? tourneyTime.format(new Date(t.finish)) : null, "PairingType", "" + t.pairing,
                "Director", "" + store.director.userId, "DirectorName", store.director.name, "TourneyID", "" + t.id,
                "EntryFee", "" + t.fee, "ExtraBonus", money(t.bonus), "FirstPrizeAmt", money(pool * 0.6f + t.bonus),
                "SecondPrizeAmt", money(pool * 0.3f), "Host", gameHost, "Port", "" + tourneyPort);
    }

    /** The general info, the competitors and, once started, the levels (WINNERS; LOSERS and FINAL) or the table (RIVALS). */
    private Map<String, Object> brackets(Req r, long now) {
        Store.Tourney t = r.get("tid").matches("\\d{1,18}") ? store.tourney(Long.parseLong(r.get("tid"))) : null;
        if (t == null) return err(62, "Tournament not found");
        List<Object> competitors = new ArrayList<>();
        for (Account a : t.players) competitors.add(List.of(a.name, a.rating, a.userId));
        Map<String, Object> m = map("TOURNEY", info(t, now), "COMPETITORS", competitors);
        if (t.status(now) == 'P') return m;
        if (t.pairing == 4) {
            Map<String, Object> rivals = new LinkedHashMap<>();
            for (Account a : t.players) {
                Map<String, Object> opponents = new LinkedHashMap<>();
                int score = 0;
                for (Account o : t.players) {
                    if (o == a || t.finish == 0) continue;
                    int won = a.rating >= o.rating ? 1 : 0;
                    opponents.put("" + o.userId, won);
                    score += won;
                }
                rivals.put("" + a.userId, map("Score", score, "Opponents", opponents));
            }
            m.put("RIVALS", rivals);
            return m;
        }
        List<Account> losers = new ArrayList<>();
        Account[] champion = new Account[1];
        m.put("WINNERS", elimination(t, t.players, losers, champion));
        if (t.pairing == 2) {
            Account first = champion[0];
            m.put("LOSERS", elimination(t, losers, new ArrayList<>(), champion));
            m.put("FINAL", match(t, first, champion[0], null));
        }
        return m;
    }

    /** Single-elimination levels of these players (byes added), the last one holding the champion; first-level losers and the champion given back. */
    private List<Object> elimination(Store.Tourney t, List<Account> players, List<Account> losers, Account[] champion) {
        List<Account> round = new ArrayList<>(players);
        int size = 2;
        while (size < round.size()) size *= 2;
        while (round.size() < size) round.add(BYE);
        List<Object> levels = new ArrayList<>();
        while (round.size() > 1) {
            List<Object> level = new ArrayList<>();
            List<Account> next = new ArrayList<>();
            for (int i = 0; i < round.size(); i += 2) {
                Account x = round.get(i), y = round.get(i + 1);
                level.add(match(t, x, y, next));
                Account w = next.get(next.size() - 1);
                if (levels.isEmpty() && x != BYE && y != BYE) losers.add(w == null ? null : w == x ? y : x);
            }
            levels.add(level);
            round = next;
        }
        champion[0] = round.get(0);
        levels.add(List.of(map("0", name(round.get(0)), "1", null, "W", name(round.get(0)))));
        return levels;
    }

    /** One match; once finished the higher rating wins (a bye loses); the winner is added to next. */
    private static Map<String, Object> match(Store.Tourney t, Account x, Account y, List<Account> next) {
        Account w = x == BYE ? y : y == BYE ? x : x == null || y == null || t.finish == 0 ? null
                : x.rating >= y.rating ? x : y;
        if (next != null) next.add(w);
        return map("0", name(x), "1", name(y), "W", name(w));
    }

    private static String name(Account a) {
        return a == null ? null : a == BYE ? "bye" : a.name;
    }

    private String topPlayers() {
        StringBuilder b = new StringBuilder("<html><body>");
        List<Account> all;
        Map<Account, Integer> wins = new HashMap<>();
        synchronized (store) {
            all = new ArrayList<>(store.accounts);
            for (Store.Tourney t : store.tourneys) {
                if (t.winner() != null) wins.merge(t.winner(), 1, Integer::sum);
            }
        }
        all.sort(Comparator.comparingInt((Account a) -> -a.rating).thenComparingLong(a -> a.userId));
        List<Account> money = new ArrayList<>(), winners = new ArrayList<>(wins.keySet());
        for (Account a : all) if ((a.status() & 128) != 0) money.add(a);
        winners.sort(Comparator.comparingInt((Account a) -> -wins.get(a)).thenComparingInt(a -> -a.rating));
        table(b, "Mini-tourneys", "Rating", money, a -> a.rating);
        table(b, "Tourneys", "Wins", winners, wins::get);
        table(b, "Free games", "Rating", all, a -> a.rating);
        return b.append("</body></html>").toString();
    }

    private static void table(StringBuilder b, String caption, String column, List<Account> players,
            java.util.function.ToIntFunction<Account> value) {
        b.append("<!-- ").append(caption).append(" -->\n<table border=\"1\" leftmargin=\"20\" align=center>")
                .append("\n<tr><th>#</th><th>Player</th><th>").append(column).append("</th></tr>\n");
        int i = 1;
        for (Account a : players) {
            b.append("<tr><td>").append(i++).append("</td><td>").append(html(a.name)).append("</td><td>")
                    .append(value.applyAsInt(a)).append("</td></tr>\n");
        }
        b.append("</table>\n");
    }

    // ---------------------------------------------------------------- other pages

    /** GET: a new form (key and categories); POST: the filled-in form. */
    private Map<String, Object> contact(Req r, boolean get, boolean secure) {
        synchronized (store) {
            if (get) {
                String key = Store.newKey();
                store.contactKeys.add(key);
                return map("code", "0", "key", key, "categories", store.categories);
            }
            if (!store.contactKeys.contains(r.get("key"))) return map("code", "1", "message", "This form has expired; please open it again.");
            if (!r.get("email").matches(EMAIL)) return map("code", "2", "message", "Please give a valid e-mail address.");
            if (!store.categories.containsKey(r.get("category"))) return map("code", "3", "message", "Please choose a category.");
            if (r.get("Your_Comments").isEmpty()) return map("code", "4", "message", "Please write your message.");
            store.contactKeys.remove(r.get("key"));
            store.contactMessages++;
            byte[] log = r.files.get("log");
            store.lastContact = "contact message " + store.contactMessages + " from " + r.get("name") + " <"
                    + r.get("email") + ">" + (r.get("usr").isEmpty() ? "" : " (" + r.get("usr") + ")") + ", "
                    + store.categories.get(r.get("category")) + ": " + r.get("issue") + " " + r.get("Your_Comments")
                    + (log == null ? "" : " [log " + log.length + " bytes]") + (secure ? " over https" : "");
            System.out.println("[stand-in] " + store.lastContact);
            return map("code", "0");
        }
    }

    private Map<String, Object> lostPassword(Req r) {
        synchronized (store) {
            Account a = store.byName(r.get("usr"));
            if (a == null || a.email.isEmpty() || !a.email.equalsIgnoreCase(r.get("email"))) return map("code", "101");
            System.out.println("[stand-in] mail to " + a.email + ": the password of " + a.name + " is " + a.password);
            return map("code", "0");
        }
    }

    private String changePassword(Req r) {
        synchronized (store) {
            Account a = store.bySession(r.get("a_usr"), r.get("a_sid"));
            String p1 = r.get("newPassword1");
            if (a == null) return "Your session has expired. Please log in again.";
            if (!a.password.equals(r.p.get("oldPassword"))) return "The old password is wrong.";
            if (!p1.equals(r.get("newPassword2"))) return "The new passwords do not match.";
            if (p1.length() < 4 || p1.equalsIgnoreCase(a.name)) return "The new password needs 4 characters or more and must differ from the login.";
            a.password = p1;
            return "Your password has been changed.";
        }
    }

    private void avatar(HttpExchange ex, Req r) throws IOException {
        Account a;
        synchronized (store) {
            a = r.get("uid").matches("\\d{1,18}") ? store.byId(Long.parseLong(r.get("uid"))) : null;
        }
        if (a != null && a.avatar == 0 && a.face != null) {
            send(ex, 200, "image/jpeg", a.face);
            return;
        }
        int px = switch (r.get("size")) { case "2" -> 20; case "6" -> 62; default -> 31; };
        image(ex, a == null ? null : shape(px, a.avatar / 30f, true));
    }

    // ---------------------------------------------------------------- helpers

    private static boolean reserved(String n) {
        return n.toLowerCase().matches(".*(admin|support|system|guest).*|bye");
    }

    private String nameProblem(String n) {
        if (!n.matches(NAME)) return "Use 3 to 15 letters, digits or _, starting with a letter";
        if (reserved(n)) return "This login is not available";
        if (store.byName(n) != null) return "Name " + n + " is already taken";
        return null;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String money(float v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private static String when(long ms, DateTimeFormatter f) {
        return f.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()));
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> ok() {
        return map("code", "0");
    }

    private static Map<String, Object> err(int code, String descr) {
        return map("code", "" + code, "descr", descr);
    }

    /** JSON text (ASCII only, whatever charset the reader assumes) of maps, lists, strings, numbers and null. */
    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringBuilder b = new StringBuilder();
        if (o instanceof Map<?, ?> m) {
            b.append('{');
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (b.length() > 1) b.append(',');
                b.append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return b.append('}').toString();
        }
        if (o instanceof List<?> l) {
            b.append('[');
            for (Object e : l) b.append(b.length() > 1 ? "," : "").append(json(e));
            return b.append(']').toString();
        }
        b.append('"');
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        form(r, ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (type != null && type.startsWith("multipart/") && m.find()) {
            multipart(r, new String(body, StandardCharsets.ISO_8859_1), "--" + m.group(1));
        } else {
            form(r, new String(body, StandardCharsets.UTF_8));
        }
        return r;
    }

    private static void form(Req r, String s) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            r.p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart body (held byte for byte in ISO-8859-1) into fields and file parts. */
    private static void multipart(Req r, String body, String boundary) {
        int i = body.indexOf(boundary);
        while (i >= 0 && !body.startsWith("--", i + boundary.length())) {
            int start = body.indexOf("\r\n", i) + 2, end = body.indexOf("\r\n" + boundary, start);
            int split = body.indexOf("\r\n\r\n", start);
            if (start < 2 || end < 0 || split < 0 || split > end) return;
            String head = body.substring(start, split);
            byte[] data = body.substring(split + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            Matcher m = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            String name = m.find() ? m.group(1) : "";
            if (head.contains("filename=")) {
                r.files.put(name, data);
            } else {
                r.p.put(name, text(data));
            }
            i = end + 2;
        }
    }

    /** UTF-8 if the bytes are valid UTF-8, else ISO-8859-1 (the client library's default for text parts). */
    private static String text(byte[] b) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, StandardCharsets.ISO_8859_1);
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static void image(HttpExchange ex, BufferedImage img) throws IOException {
        if (img == null) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    /** A placeholder picture: one solid circle (avatar) or square (icon) of a hue on a light ground. */
    private static BufferedImage shape(int px, float hue, boolean circle) {
        BufferedImage img = new BufferedImage(px, px, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xEEEEEE));
        g.fillRect(0, 0, px, px);
        g.setColor(Color.getHSBColor(hue, 0.7f, 0.8f));
        int m = px / 8;
        if (circle) g.fillOval(m, m, px - 2 * m, px - 2 * m); else g.fillRect(m, m, px - 2 * m, px - 2 * m);
        g.dispose();
        return img;
    }

    /** The captcha digits drawn as seven-segment figures, dark on white. */
    private static BufferedImage captcha(String text) {
        int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int w = 16, h = 30, t = 3;
        BufferedImage img = new BufferedImage(10 + 24 * text.length(), h + 12, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(new Color(0x202060));
        for (int i = 0; i < text.length(); i++) {
            int s = segments[text.charAt(i) - '0'], x = 8 + 24 * i, y = 6;
            int[][] rects = {{x, y, w, t}, {x + w - t, y, t, h / 2}, {x + w - t, y + h / 2, t, h / 2}, {x, y + h - t, w, t},
                {x, y + h / 2, t, h / 2}, {x, y, t, h / 2}, {x, y + (h - t) / 2, w, t}};
            for (int k = 0; k < 7; k++) {
                if ((s >> k & 1) != 0) g.fillRect(rects[k][0], rects[k][1], rects[k][2], rects[k][3]);
            }
        }
        g.dispose();
        return img;
    }
}
