// Stand-in for the game's servers: what the game server asks of the account store.
package standin;

/** What the game server asks of the account store that the HTTP stand-in keeps. */
public interface Accounts {
    /** The account signed in as this user with this session, or null. */
    Account bySession(String user, String session);

    /** The account of this name (any case), or null. */
    Account byName(String name);
}
