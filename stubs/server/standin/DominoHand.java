// Stand-in for the game's server: one hand of dominoes as the server keeps it.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The deal, both hands, the boneyard and the four branches of one hand. The rules are the client's own
 * (GameState, Branch, Hand), ported line for line so that legality, passes and scores agree with what
 * every client computes. A bone is two digits, smaller first ("36"); side 0 = SOUTH (seat 0), 1 = NORTH.
 */
class DominoHand {
    static final String SIDES = "SN", DIRS = "LRUD";

    final int type; // 0 five-up, 1 draw, 2 block (TableOptions.minPoints)
    final boolean spin, forced; // forced: this is the match's first hand on a forced-double table
    @SuppressWarnings({"unchecked", "rawtypes"})
    final List<String>[] hands = new List[] {new ArrayList<String>(), new ArrayList<String>()};
    final List<String> yard = new ArrayList<>();
    @SuppressWarnings({"unchecked", "rawtypes"})
    List<String>[] br = new List[] {new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>()};
    boolean reversed; // the opening bone was written larger digit first
    int turn; // side to move; SOUTH leads every hand (the client forces it on each deal)

    DominoHand(int type, boolean spin, boolean forced, int perHand, Random rnd) {
        this.type = type;
        this.spin = spin;
        this.forced = forced;
        for (int a = 0; a <= 6; a++) for (int b = a; b <= 6; b++) yard.add("" + a + b);
        Collections.shuffle(yard, rnd);
        for (int s = 0; s < 2; s++) for (int i = 0; i < perHand; i++) hands[s].add(yard.remove(0));
    }

    private DominoHand(DominoHand o) {
        type = o.type;
        spin = o.spin;
        forced = o.forced;
        for (int s = 0; s < 2; s++) hands[s].addAll(o.hands[s]);
        yard.addAll(o.yard);
        for (int d = 0; d < 4; d++) br[d].addAll(o.br[d]);
        reversed = o.reversed;
        turn = o.turn;
    }

    static int lo(String b) { return b.charAt(0) - '0'; }
    static int hi(String b) { return b.charAt(1) - '0'; }
    static boolean dbl(String b) { return b.charAt(0) == b.charAt(1); }

    /** The bone of a move string, smaller digit first, or null if it is no bone. */
    static String bone(String digits) {
        if (digits.length() != 2 || digits.charAt(0) < '0' || digits.charAt(0) > '6' || digits.charAt(1) < '0' || digits.charAt(1) > '6') return null;
        return digits.charAt(0) <= digits.charAt(1) ? digits : "" + digits.charAt(1) + digits.charAt(0);
    }

    static String str(List<String> bones) { return bones.isEmpty() ? " " : String.join("", bones); }

    /** Hand.getMaxBone: the first bone of the highest rank (doubles above the rest, then the pip total). */
    static String maxBone(List<String> hand) {
        String m = hand.isEmpty() ? null : hand.get(0);
        for (String b : hand) if (rank(b) > rank(m)) m = b;
        return m;
    }

    private static int rank(String b) { return (dbl(b) ? 100 : 0) + lo(b) + hi(b); }

    int pips(int side) {
        int n = 0;
        for (String b : hands[side]) n += lo(b) + hi(b);
        return n;
    }

    /** GameState.getSpinnerPips: LEFT takes one half of the first bone, every other branch the other. */
    int sp(int d) {
        if (br[0].isEmpty()) return -1;
        String s = br[0].get(0);
        return reversed == (d == 0) ? hi(s) : lo(s);
    }

    /** Branch.getOpenPips. */
    int open(int d, int pos, int sp) {
        List<String> l = br[d];
        if (pos == -1) return sp;
        if (pos >= l.size()) return -1;
        if (pos == 0 && d == 0) return sp;
        String c = l.get(pos);
        if (pos == 0) return sp != -1 && lo(c) == sp ? hi(c) : lo(c);
        String p = l.get(pos - 1);
        return lo(c) == lo(p) || lo(c) == hi(p) ? hi(c) : lo(c);
    }

    /** Branch.canPutBone. */
    boolean fits(int d, String b, int sp) {
        List<String> l = br[d];
        if (d == 0 && l.isEmpty()) return true;
        if (d == 0 && l.size() == 1) return lo(b) == sp || hi(b) == sp;
        int o = open(d, l.size() - 1, sp);
        return lo(b) == o || hi(b) == o;
    }

    boolean rightOpen() { return !br[0].isEmpty(); }

    boolean topBottomOpen() { return br[0].size() > 1 && !br[1].isEmpty() && spin && dbl(br[0].get(0)); }

    /** GameState.canPutBone for the side to move (the forced opening bone is checked against its hand). */
    boolean canPut(int side, int d, String b) {
        if (d == 0 && br[0].isEmpty()) return !forced || b.equals(maxBone(hands[side]));
        if (d == 1 && !rightOpen() || d >= 2 && !topBottomOpen()) return false;
        return fits(d, b, sp(d));
    }

    /** GameState.hasMoves. */
    boolean hasMoves(int side) {
        if (br[0].isEmpty()) return true;
        int l = sp(0), r = sp(1);
        for (String b : hands[side]) {
            if (fits(0, b, l) || rightOpen() && fits(1, b, r) || topBottomOpen() && (fits(2, b, r) || fits(3, b, r))) return true;
        }
        return false;
    }

    /** The client lets a stuck player draw in five-up and draw games while the boneyard has bones. */
    boolean canDraw(int side) { return type != 2 && !yard.isEmpty() && !hasMoves(side); }

    String draw(int side) {
        String b = yard.remove(0);
        hands[side].add(b);
        return b;
    }

    /** Plays the bone from the side's hand as the move string says; returns the five-up points it scored. */
    int place(int side, int d, String b, String move) {
        if (d == 0 && br[0].isEmpty()) reversed = move.charAt(2) > move.charAt(3);
        hands[side].remove(b);
        br[d].add(b);
        rearrange();
        int sum = boardSum();
        return type == 0 && sum > 0 && sum % 5 == 0 ? sum : 0;
    }

    /** GameState.rearrangeBones: on a spinner table a double at an open end becomes the spinner. */
    private void rearrange() {
        List<String> l = br[0], r = br[1];
        if (!spin || l.isEmpty() || dbl(l.get(0))) return;
        boolean leftEnd = dbl(l.get(l.size() - 1));
        if (!leftEnd && (r.isEmpty() || !dbl(r.get(r.size() - 1)))) return;
        List<String> nl = new ArrayList<>(), nr = new ArrayList<>();
        if (leftEnd) {
            nl.add(l.get(l.size() - 1));
            for (int i = l.size() - 2; i >= 0; i--) nr.add(l.get(i));
            nr.addAll(r);
        } else {
            for (int i = r.size() - 1; i >= 0; i--) nl.add(r.get(i));
            nl.addAll(l);
        }
        br[0] = nl;
        br[1] = nr;
    }

    /** GameState.getBoardSum over Branch.pipsSum. */
    int boardSum() {
        return pipsSum(0, br[1].isEmpty(), sp(0)) + pipsSum(1, false, sp(1)) + pipsSum(2, false, sp(1)) + pipsSum(3, false, sp(1));
    }

    private int pipsSum(int d, boolean first, int sp) {
        List<String> l = br[d];
        if (l.isEmpty()) return 0;
        String f = l.get(0);
        if (l.size() == 1) {
            if (first || d == 0 && dbl(f)) return lo(f) + hi(f);
            if (d == 0) return sp;
            return lo(f) == sp ? hi(f) : lo(f);
        }
        int sum = 0;
        if (first) {
            String s = l.get(1);
            sum += dbl(f) ? 2 * lo(f) : hi(s) == hi(f) || lo(s) == hi(f) ? lo(f) : hi(f);
        }
        String last = l.get(l.size() - 1), pen = l.get(l.size() - 2);
        return sum + (dbl(last) ? 2 * lo(last) : hi(pen) == hi(last) || lo(pen) == hi(last) ? lo(last) : hi(last));
    }

    /** GameState.roundScore: the side that wins the hand (-1: none) ... */
    int winner() {
        if (hands[0].isEmpty()) return 0;
        if (hands[1].isEmpty()) return 1;
        int s = pips(0), n = pips(1);
        return n > s ? 0 : n < s ? 1 : -1;
    }

    /** ... and what it gains: the loser's pips, rounded to the nearest 5 in five-up. */
    int gain(int winner) {
        int n = pips(1 - winner);
        return type == 0 ? (n + 2) / 5 * 5 : n;
    }

    /** The reveal (DEAL type 3): "0:<south hand>:<north hand>", an empty hand as a space. */
    String reveal() { return "0:" + str(hands[0]) + ":" + str(hands[1]); }

    /** The branch as GAME_PROGRESS writes it: the opening bone keeps the digit order it was played with. */
    String branch(int d) {
        List<String> l = new ArrayList<>(br[d]);
        if (d == 0 && !l.isEmpty() && reversed) l.set(0, "" + hi(l.get(0)) + lo(l.get(0)));
        return str(l);
    }

    /** The robot's choice: the legal move scoring most, then the heaviest bone; null if it cannot place. */
    String robotMove(int side) {
        String best = null;
        int bestValue = -1;
        for (String b : hands[side]) {
            for (int d = 0; d < 4; d++) {
                if (!canPut(side, d, b)) continue;
                String move = "" + SIDES.charAt(side) + DIRS.charAt(d) + b;
                int value = new DominoHand(this).place(side, d, b, move) * 100 + rank(b);
                if (value > bestValue) {
                    bestValue = value;
                    best = move;
                }
            }
        }
        return best;
    }
}
