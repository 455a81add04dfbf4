/*
 * Checks that Tournament parses the general fields of a tourney JSON object and builds the grid
 * type selected by PairingType. A pairing type of 1 gives a single-elimination tree, 2 a
 * double-elimination grid with losers and finals brackets, and 4 a round-robin table. The same
 * Tournament object is refilled through updateWithJson, so each update must replace the grid with
 * the new kind.
 */
package com.syvavex.base.model;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class TournamentTest {

    private static JSONObject brackets(int pairing, String grid) throws Exception {
        // Every call gets the same tourney fields and three competitors; only the pairing type and
        // the bracket section passed as grid differ.
        return new JSONObject("{\"TOURNEY\":{\"Status\":\"S\",\"Name\":\"Cup\",\"MobileName\":null,\"Description\":\"d\","
                + "\"TimeControl\":\"5/0/0\",\"StartTime\":\"Dec 17 2026 3:04PM\",\"FinishTime\":null,\"PairingType\":\"" + pairing
                + "\",\"Director\":\"9\",\"DirectorName\":\"td\",\"TourneyID\":\"77\",\"EntryFee\":\"2\",\"ExtraBonus\":\"5\","
                + "\"FirstPrizeAmt\":\"10.125\",\"SecondPrizeAmt\":\"10.125\",\"Host\":\"h\",\"Port\":\"15042\"},"
                + "\"COMPETITORS\":[[\"ann\",1600,1],[\"ben\",1500,2],[\"cat\",1400,3]]," + grid + "}");
    }

    @Test
    public void generalInfoAndTheThreeBracketKinds() throws Exception {
        String winners = "\"WINNERS\":[[{\"0\":\"ann\",\"1\":\"bye\",\"W\":\"ann\"},{\"0\":\"ben\",\"1\":\"cat\",\"W\":\"ben\"}],"
                + "[{\"0\":\"ann\",\"1\":\"ben\",\"W\":null}],[{\"0\":null,\"1\":null,\"W\":null}]]";
        Tournament t = new Tournament(brackets(1, winners));
        assertEquals(Tournament.Status.STARTED, t.getStatus());
        assertEquals(77, t.getTourneyId());
        // Both prizes are "10.125" in the input, yet the expected text is 10.13 for the first and
        // 10.12 for the second.
        assertEquals("10.13 10.12 h:15042", t.getFirstPrizeValue() + " " + t.getSecondPrizeValue() + " " + t.getRoomHost() + ":" + t.getRoomPort());
        Tournament.SingleElimGrid single = (Tournament.SingleElimGrid) t.getGrid();
        // Three levels, one per round in WINNERS; the last round has null players and no winner.
        assertEquals(3, single.getLevelsCount());
        // The winner must be the same participant object as the first competitor, not a separate
        // object with the same name.
        assertSame(t.getParticipants().get(0), single.getMatches(0).get(0).getWinner());
        assertEquals("bye", single.getMatches(0).get(0).getParticipant(1).name);
        // The loser of the second first-round match is the player who was not named in W.
        assertEquals("cat", single.getMatches(0).get(1).getLooser().name);
        assertNull(single.getMatches(1).get(0).getWinner());

        t.updateWithJson(brackets(2, winners + ",\"LOSERS\":[[{\"0\":\"cat\",\"1\":\"ben\",\"W\":\"ben\"}]],"
                + "\"FINAL\":{\"0\":\"ann\",\"1\":\"ben\",\"W\":\"ann\"}"));
        Tournament.DoubleElimGrid twice = (Tournament.DoubleElimGrid) t.getGrid();
        assertEquals("ben", twice.getLosersBracket().getMatches(0).get(0).getWinner().name);
        // The finals bracket must report two levels, with the match at level 1 holding the FINAL
        // entry's player 0.
        assertEquals(2, twice.getFinalsBracket().getLevelsCount());
        assertEquals("ann", twice.getFinalsBracket().getMatches(1).get(0).getParticipant(0).name);

        // RIVALS keys are competitor numbers from 1 to 3, but the grid and score arrays are
        // indexed from zero, so competitor 1's result against 3 lands at [0][2] and competitor 3's
        // against 1 at [2][0]; competitor 2 has no entry, so its score stays null.
        t.updateWithJson(brackets(4, "\"RIVALS\":{\"1\":{\"Score\":2,\"Opponents\":{\"2\":1,\"3\":1}},\"3\":{\"Score\":0,\"Opponents\":{\"1\":0}}}"));
        Tournament.RoundRobinGrid table = (Tournament.RoundRobinGrid) t.getGrid();
        assertEquals(Integer.valueOf(1), table.getGrid()[0][2]);
        assertEquals(Integer.valueOf(0), table.getGrid()[2][0]);
        assertEquals(Integer.valueOf(2), table.getScores()[0]);
        assertNull(table.getScores()[1]);
    }
}
