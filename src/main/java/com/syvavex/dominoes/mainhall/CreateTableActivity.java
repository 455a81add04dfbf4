/*
 * Builds the dominoes create-table screen by adding selectors to middleOptionsContainer on top of
 * the base activity. Each selector reads its starting value from getCurrentTableOptions() and
 * writes the user's choice straight back into that same object through its listener. The game type
 * is kept in the minPoints field and the match target in maxPoints, while four toggles set Sign
 * flags. createNewTableOptions supplies the defaults for a fresh table, so a new table starts at
 * 100 points.
 */
package com.syvavex.dominoes.mainhall;

import android.os.Bundle;

import com.syvavex.base.mainhall.createtable.BaseCreateTableActivity;
import com.syvavex.base.mainhall.createtable.BooleanValueSelectorView;
import com.syvavex.base.mainhall.createtable.IntegerValueSelectorView;
import com.syvavex.base.mainhall.createtable.NamedBoolean;
import com.syvavex.base.mainhall.createtable.NamedInteger;
import com.syvavex.base.model.TableOptions;
import com.syvavex.dominoes.Dominoes;
import com.galrodex.dominoeslive.R;

import java.util.ArrayList;
import java.util.List;

public class CreateTableActivity extends BaseCreateTableActivity {
    @Override
    protected TableOptions createNewTableOptions() {
        // Starts from the base defaults and overrides only the match target; 100 is one of the
        // listed point values, so the points selector finds an exact match for a new table.
        TableOptions options = super.createNewTableOptions();
        options.maxPoints = 100;
        return options;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first so that middleOptionsContainer and the current table
        // options exist before the selectors below are added.
        super.onCreate(savedInstanceState);

        // GAME TYPE
        {
            // Insertion order is the order shown in the selector and also decides the fallback: if
            // no entry matches, FIVE_UP is preselected.
            List<NamedInteger> types = new ArrayList<NamedInteger>();

            types.add(new NamedInteger(Dominoes.GameType.FIVE_UP.val, getString(Dominoes.GameType.FIVE_UP.titleRes)));
            types.add(new NamedInteger(Dominoes.GameType.DRAW.val, getString(Dominoes.GameType.DRAW.titleRes)));
            types.add(new NamedInteger(Dominoes.GameType.BLOCK.val, getString(Dominoes.GameType.BLOCK.titleRes)));

            NamedInteger selectedType = types.get(0);

            for (int i = 0; i < types.size(); i++) {
                NamedInteger type = types.get(i);

                // The game type is stored in minPoints, so an exact match on the stored value
                // picks the preselected entry; a value that matches none of the three leaves the
                // first entry selected.
                if (getCurrentTableOptions().minPoints == type.getVal()) {
                    selectedType = type;
                    break;
                }
            }

            addIntegerValueSelector(middleOptionsContainer, getString(R.string.game_type), types, selectedType,
                    new IntegerValueSelectorView.OnIntegerValueSelectedListener() {
                        @Override
                        public void onIntegerValueSelected(NamedInteger value) {
                            // Stores the type value in minPoints; Table reads 0 as five-up, 1 as
                            // draw and any other value as block when it builds its labels.
                            getCurrentTableOptions().minPoints = value.getVal();
                        }
                    });

            // ROTATED START
            addBooleanValueSelector(middleOptionsContainer,
                    new NamedBoolean(getCurrentTableOptions().getSign(TableOptions.Sign.LOSDEAL), getString(R.string.rotated_start)),
                    new BooleanValueSelectorView.OnBooleanValueSelectedListener() {
                        @Override
                        public void onBooleanValueSelected(NamedBoolean value) {
                            // Each toggle maps one-to-one onto a Sign flag; this one stores the
                            // rotated-start choice as Sign.LOSDEAL, which Table marks with 'O' in
                            // its short match string.
                            getCurrentTableOptions().setSign(TableOptions.Sign.LOSDEAL, value.getVal());
                        }
                    });


            // FORCED DOUBLE
            addBooleanValueSelector(middleOptionsContainer,
                    new NamedBoolean(getCurrentTableOptions().getSign(TableOptions.Sign.DBL1), getString(R.string.forced_double)),
                    new BooleanValueSelectorView.OnBooleanValueSelectedListener() {
                        @Override
                        public void onBooleanValueSelected(NamedBoolean value) {
                            // Table adds '*' to the short match string only when Sign.DBL1 is off.
                            getCurrentTableOptions().setSign(TableOptions.Sign.DBL1, value.getVal());
                        }
                    });

            // WITH SPINNER
            addBooleanValueSelector(middleOptionsContainer,
                    new NamedBoolean(getCurrentTableOptions().getSign(TableOptions.Sign.SPIN), getString(R.string.with_spinner)),
                    new BooleanValueSelectorView.OnBooleanValueSelectedListener() {
                        @Override
                        public void onBooleanValueSelected(NamedBoolean value) {
                            // Sign.SPIN shows as '+' in Table's short match string.
                            getCurrentTableOptions().setSign(TableOptions.Sign.SPIN, value.getVal());
                        }
                    });

            // NINE BONE
            addBooleanValueSelector(middleOptionsContainer,
                    new NamedBoolean(getCurrentTableOptions().getSign(TableOptions.Sign.DOM9), getString(R.string.nine_bone)),
                    new BooleanValueSelectorView.OnBooleanValueSelectedListener() {
                        @Override
                        public void onBooleanValueSelected(NamedBoolean value) {
                            // Sign.DOM9 shows as "(9)" before the game type in Table's short match
                            // string.
                            getCurrentTableOptions().setSign(TableOptions.Sign.DOM9, value.getVal());
                        }
                    });
        }

        // POINTS
        {
            List<NamedInteger> points = new ArrayList<NamedInteger>();
            // The format string takes the integer as its single argument, so each label is
            // dominoes_match_points rendered with that option's value.
            String format = getString(R.string.dominoes_match_points);

            int[] intPoints = {50, 100, 125, 150, 200, 250, 300, 350, 400, 450, 500};

            for (int i = 0; i < intPoints.length; i++) {
                points.add(new NamedInteger(intPoints[i], String.format(format, intPoints[i])));
            }

            // Preselects the first option at or above the stored target, which rounds up to the
            // next offered value: a stored 120 selects 125, a stored 100 selects 100, and anything
            // above 500 leaves the default of 50.
            NamedInteger selectedPoints = points.get(0);

            for (NamedInteger point : points) {
                if (point.getVal() >= getCurrentTableOptions().maxPoints) {
                    selectedPoints = point;
                    break;
                }
            }

            addIntegerValueSelector(middleOptionsContainer, getString(com.syvavex.base.R.string.create_table_points), points, selectedPoints,
                    new IntegerValueSelectorView.OnIntegerValueSelectedListener() {
                        @Override
                        public void onIntegerValueSelected(NamedInteger value) {
                            // Stores the choice in maxPoints, which Table prints at the start of
                            // both match strings.
                            getCurrentTableOptions().maxPoints = value.getVal();
                        }
                    });
        }
    }
}
