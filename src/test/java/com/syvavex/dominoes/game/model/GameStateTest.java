package com.syvavex.dominoes.game.model;

import com.syvavex.base.game.model.Color;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TableOptions;
import com.syvavex.dominoes.game.model.GameState.Dir;
import com.syvavex.dominoes.model.Table;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the client enforces and scores by, on positions as the server's GAME_PROGRESS gives them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class GameStateTest {

    private Player robot;

    @Before
    public void logIn() {
        Host.login("gus", "secret");
        robot = TCPClient.getSharedClient().getDataProvider().getPlayer(1);
    }

    /** A game at a table with me (SOUTH) and the robot (NORTH), loaded at this position: type 0 five-up, 2 block. */
    private GameState game(int type, boolean spin, boolean forced, String south, String north, String left, String right, String turn) {
        TableOptions options = new TableOptions.Builder().create();
        options.minPoints = type;
        options.setSign(TableOptions.Sign.SPIN, spin);
        options.setSign(TableOptions.Sign.DBL1, forced);
        Table table = new Table(99, options);
        DataProvider data = TCPClient.getSharedClient().getDataProvider();
        for (Player p : new Player[] {data.getCurrentPlayer(), robot}) {
            ReflectionHelpers.callInstanceMethod(BaseTable.class, table, "setPlayer",
                    ClassParameter.from(int.class, p == robot ? 1 : 0), ClassParameter.from(Player.class, p));
        }
        GameState state = new GameState(table);
        state.loadGame((byte) 1, (byte) 0, new int[] {30, 30},
                "0:1:0:" + south + " :0:" + north + " :" + left + " :" + right + " : : :" + turn + ":2:0:0");
        return state;
    }

    private static Bone b(String pips) {
        return new Bone(pips);
    }

    @Test
    public void placesBonesByTheTableRules() {
        // forced double: the first bone of the match is the highest double (else the highest bone)
        GameState state = game(0, false, true, "12443566", "######", "", "", "SOUTH");
        assertTrue(state.canPutBone(Dir.LEFT, b("66")));
        assertFalse(state.canPutBone(Dir.LEFT, b("44")));
        assertFalse(state.canPutBone(Dir.RIGHT, b("66")));
        assertTrue(game(0, false, false, "12443566", "######", "", "", "SOUTH").canPutBone(Dir.LEFT, b("44")));

        // a double spinner opens up and down once both its sides have a bone, on spinner tables only
        state = game(0, true, false, "3656131226", "######", "3335", "31", "SOUTH");
        assertTrue(state.canPutBone(Dir.LEFT, b("56")));
        assertFalse(state.canPutBone(Dir.LEFT, b("36")));
        assertTrue(state.canPutBone(Dir.RIGHT, b("12")));
        assertTrue(state.canPutBone(Dir.TOP, b("36")));
        assertTrue(state.canPutBone(Dir.BOTTOM, b("13")));
        assertFalse(state.canPutBone(Dir.TOP, b("26")));
        assertFalse(game(0, false, false, "3656131226", "######", "3335", "31", "SOUTH").canPutBone(Dir.TOP, b("36")));
        assertFalse(game(0, true, false, "3656", "######", "3335", "", "SOUTH").canPutBone(Dir.TOP, b("36")));
    }

    @Test
    public void scoresFiveUpAndEndsHands() {
        // five-up: the mover scores the open ends when they make a multiple of 5
        GameState state = game(0, true, false, "1122", "######", "", "", "NORTH");
        state.onMoveRecieved(robot, "NL55");
        assertEquals(10, state.getBoardSum());
        assertEquals(10, state.getScore(Color.BLACK));
        state = game(0, false, false, "1122", "######", "121333", "24", "SOUTH");
        assertEquals(10, state.getBoardSum()); // a double at an open end counts both halves

        // the hand's end: an emptied hand wins the other's pips, rounded to 5 in five-up
        state.onDealRecieved(3, "0: :5566");
        assertEquals(20, state.getScore(Color.WHITE));
        assertEquals(GameState.Phase.INIT, state.getPhase());

        // a blocked hand goes to the lower pip count, with the loser's pips as they are in block
        state = game(2, false, false, "1122", "######", "121333", "24", "SOUTH");
        state.onDealRecieved(3, "0:1234:56");
        assertEquals(11, state.getScore(Color.WHITE));
        assertEquals(0, state.getScore(Color.BLACK));
        state = game(2, false, false, "1122", "######", "121333", "24", "SOUTH");
        state.onDealRecieved(3, "0:12:03");
        assertEquals(0, state.getScore(Color.WHITE) + state.getScore(Color.BLACK));
    }
}
