// Stand-in for the game's servers: an account, as the HTTP API and the game server both know it.
package standin;

/** One user of the stand-in servers: what the HTTP API and the game server both know of a player. */
public class Account {
    public String name;
    public String password;
    public long userId;
    public int rating = 1500;
    public float balance;
    public String email = "";
    public boolean emailVerified = true;
    public int avatar = 2;
    public String country = "US";
    /** The session handed out by the last login; null before. */
    public String session;
    /** Player flags besides MONEY, e.g. 16 = tournament director (data file column). */
    public long flags;
    /** Full registration done; accounts made by `register` start without it. */
    public boolean registered = true;
    /** The name before the last change_login (the app keeps sending it), the e-mail awaiting confirmation, its code. */
    public String formerName, emailNew, confirmCode;
    public String firstName = "", lastName = "", gender = "", street = "", city = "", state = "", province = "", zip = "";
    public int question = 1, yob, logins;
    /** Matches played, won and lost on the game server (its STAT). */
    public int games, wins, losses;
    public String answer = "";
    public long loginChanged;
    public boolean signNeeded;
    /** Uploaded picture (used while avatar is 0) and signature, as sent. */
    public byte[] face, signature;
    /** What the login answer carries besides (data file's optional last column, e.g. stop, pager, bonus, tries). */
    public final java.util.Map<String, String> loginExtras = new java.util.HashMap<>();

    /** Player flags as the client reads them: MONEY (128) while the balance is positive. */
    public long status() {
        return flags | (balance > 0 ? 128 : 0);
    }
}
