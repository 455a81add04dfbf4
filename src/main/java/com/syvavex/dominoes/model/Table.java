/*
 * Gives the shared table options dominoes meanings: minPoints holds the game type and Sign flags
 * hold the rule toggles. The class turns these into short and long match labels, a ticket label
 * and typed accessors. Strings are resolved through the application instance, so these methods
 * need BaseApplication to be set up.
 */
package com.syvavex.dominoes.model;

import android.text.TextUtils;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.TableOptions;
import com.syvavex.dominoes.Dominoes;

public class Table extends BaseTable {
    public Table(int tid, TableOptions opt) {
        super(tid, opt);
    }

    /**
     * Resolves strings through the application rather than a view context, because a model object
     * holds no context of its own.
     */
    private String getString(int resId) {
        return BaseApplication.getInstance().getString(resId);
    }

    @Override
    public String getMatchString() {
        // Builds a compact code of target, game type and rule markers. For example, with maxPoints
        // 100, DOM9 and SPIN on, DBL1 and LOSDEAL off, minPoints 0, a table that is not
        // invite-only and is rated, the result is "100" + score_short_no_dot + "/(9)5+*".
        StringBuilder builder = new StringBuilder();
        builder.append(opt.maxPoints);
        builder.append(getString(R.string.score_short_no_dot));
        builder.append("/");
        if (opt.getSign(TableOptions.Sign.DOM9))
            builder.append("(9)");
        if (opt.minPoints == 0)
            builder.append("5");
        else if (opt.minPoints == 1)
            builder.append(getString(com.galrodex.dominoeslive.R.string.game_type_draw_short));
        else
            builder.append(getString(com.galrodex.dominoeslive.R.string.game_type_block_short));
        if (opt.getSign(TableOptions.Sign.SPIN))
            builder.append('+');
        // This marker is inverted: '*' appears when Sign.DBL1 is off, while the other markers
        // appear when their flag is on.
        if (!opt.getSign(TableOptions.Sign.DBL1))
            builder.append('*');
        if (opt.getSign(TableOptions.Sign.LOSDEAL))
            builder.append('O');
        if (opt.inviteOnly)
            builder.append(" X");
        // Also inverted: "-R" is added only to games that are not rated.
        if (!opt.ratingGame)
            builder.append("-R");
        return builder.toString();
    }

    @Override
    public String getMatchStringLong() {
        // The long form carries only the target and a game type word, with none of the rule flags.
        StringBuilder builder = new StringBuilder();
        builder.append(opt.maxPoints);
        builder.append(getString(com.galrodex.dominoeslive.R.string.score_short));
        builder.append(" ");
        if (opt.minPoints == 0)
            builder.append(getString(com.galrodex.dominoeslive.R.string.game_type_five_up_short));
        else if (opt.minPoints == 1)
            builder.append(getString(com.galrodex.dominoeslive.R.string.game_type_draw_short));
        else
            builder.append(getString(com.galrodex.dominoeslive.R.string.game_type_block_short));
        return builder.toString();
    }

    public String getTicketsStringLong() {
        StringBuilder builder = new StringBuilder();
        // An empty or null ticket string gives an empty result rather than a bare word.
        String tickets = this.getTicketString();
        if (!TextUtils.isEmpty(tickets)) {
            builder.append(tickets);
            builder.append(" ");
            if (opt.cost == 1 || opt.cost == 2)
                builder.append(getString(com.galrodex.dominoeslive.R.string.ticket));
            else
                builder.append(getString(com.galrodex.dominoeslive.R.string.tickets));
        }
        return builder.toString();
    }

    public Dominoes.GameType getGameType() {
        // Uses the same mapping as the match strings, so any minPoints value other than 0 or 1
        // counts as BLOCK.
        return opt.minPoints == 0 ? Dominoes.GameType.FIVE_UP
                : opt.minPoints == 1 ? Dominoes.GameType.DRAW : Dominoes.GameType.BLOCK;
    }

    public boolean hasSpinner() {
        return opt.getSign(TableOptions.Sign.SPIN);
    }

    public boolean looserDeals() {
        return opt.getSign(TableOptions.Sign.LOSDEAL);
    }

    public boolean isNineBone() {
        return opt.getSign(TableOptions.Sign.DOM9);
    }

    public boolean isForcedDouble() {
        return opt.getSign(TableOptions.Sign.DBL1);
    }

    public int getMaxScore() {
        return this.opt.maxPoints;
    }
}
