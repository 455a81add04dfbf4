/*
 * Draws a tournament bracket for a Tournament.SingleElimGrid as columns of horizontal name lines,
 * one column per level, joined by vertical connectors. The losersBracket flag, read in onDraw and
 * onMeasure, picks one of two layouts. The main layout centres each match between matches 2i and
 * 2i+1 of the level before. The losers layout also lets a level take a single match from the level
 * before. Both layouts compute each line's Y by recursing down to level 0, where matches sit in
 * fixed 72dp slots.
 */
package com.syvavex.base.tournament;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.syvavex.base.model.Tournament;
import com.zenberel.utils.DIPConvertor;

import java.util.List;

public class TournamentGridView extends View {
	/**
	 * While null, onDraw paints only the white fill and onMeasure defers to the superclass.
	 */
	private Tournament.SingleElimGrid grid;
	private boolean losersBracket;
	private Paint linePaint;
	private TextPaint textPaint;
	
	/**
	 * Width in dp of each level's column and of every participant line; level L starts at L times
	 * this.
	 */
	private static final int HORIZONTAL_SIZE_DP = 150;
	/**
	 * Height in dp of one level-0 match slot; within it the top line sits at 20dp and the bottom
	 * at 52dp.
	 */
	private static final int VERTICAL_SIZE_DP = 72;
	
	public TournamentGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This red background is hidden by the white fill that onDraw paints first.
		setBackgroundColor(0xFFFF0000);
		
		linePaint = new Paint();
		linePaint.setColor(getResources().getColor(android.R.color.black));
		linePaint.setStrokeWidth(DIPConvertor.dptopx(2));
		linePaint.setStrokeJoin(Paint.Join.ROUND);

		
		textPaint = new TextPaint();
		textPaint.setTextSize(DIPConvertor.dptopx(14));
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setColor(getResources().getColor(android.R.color.black));
		textPaint.setAntiAlias(true);
		
		setDrawingCacheBackgroundColor(0xFFFFFFFF);
		setDrawingCacheEnabled(true);
	}
	
	/**
	 * Main-layout Y in pixels. At level 0, index 1 gives 72+20=92dp top and 72+52=124dp bottom.
	 * Higher levels put the top line at the middle of match 2*index below and the bottom line at
	 * the middle of match 2*index+1, so level 1 index 0 gets (20+52)/2=36dp and (92+124)/2=108dp.
	 * Each call recurses to level 0, so the work doubles per level.
	 */
	private int getYOffset(int level, int index, boolean top) {
		if (level == 0) {
			// we are on the first level, so it's easy
			return index * DIPConvertor.dptopx(TournamentGridView.VERTICAL_SIZE_DP) +
				(top ? DIPConvertor.dptopx(20) : DIPConvertor.dptopx(52));
		} else {
			// middle of the two lines of the corresponding match on the previous level
			if (top) {
				return (getYOffset(level - 1, index * 2, true) + getYOffset(level - 1, index * 2, false)) / 2;
			} else {
				return (getYOffset(level - 1, index * 2 + 1, true) + getYOffset(level - 1, index * 2 + 1, false)) / 2;
			}
		}
	}
	
	/**
	 * The name box starts 4dp right of xOffset and 20dp above the line, so the name sits just over
	 * its line.
	 */
	private void drawParticipant(Canvas canvas, String participantName, int xOffset, int yOffset) {
		int length = TournamentGridView.HORIZONTAL_SIZE_DP;
		
		canvas.drawLine(xOffset, yOffset, DIPConvertor.dptopx(length) + xOffset, yOffset, linePaint);
		// The text width is 8dp less than the line, and this layout can still wrap onto several
		// lines.
		StaticLayout textLayout = new StaticLayout(participantName, 0, participantName.length(), textPaint, DIPConvertor.dptopx(length - 8),
				Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false, TextUtils.TruncateAt.END, DIPConvertor.dptopx(length - 8));
		// A wrapped name loses the last character of its first visible line, gains "...", and is
		// laid out again at the full line width.
		if (textLayout.getLineCount() > 1) {
			participantName = String.format("%s...", participantName.substring(0, textLayout.getLineVisibleEnd(0) - 1));
			textLayout = new StaticLayout(participantName, 0, participantName.length(), textPaint, DIPConvertor.dptopx(length),
					Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false, TextUtils.TruncateAt.END, DIPConvertor.dptopx(length));
		}
		int textX = xOffset + DIPConvertor.dptopx(4);
		int textY = yOffset - DIPConvertor.dptopx(20);
		canvas.save();
		canvas.translate(textX, textY);
		textLayout.draw(canvas);
		canvas.restore();
	}
	
	/**
	 * A missing participant gets an empty name, so its line is still drawn.
	 */
	private void drawMatch(Canvas canvas, int level, int index, Tournament.Match match) {
		int xOffset = level * DIPConvertor.dptopx(HORIZONTAL_SIZE_DP);
		String participant1, participant2;
		if (match.getParticipant(0) != null) {
			participant1 = match.getParticipant(0).name;			
		} else {
			participant1 = "";
		}
		
		if (match.getParticipant(1) != null) {
			participant2 = match.getParticipant(1).name;
		} else {
			participant2 = "";
		}
		
		int yOffset = getYOffset(level, index, true);
		drawParticipant(canvas, participant1, xOffset, yOffset);
		yOffset = getYOffset(level, index, false);
		drawParticipant(canvas, participant2, xOffset, yOffset);
		
		// Each connector sits at this column's left edge, where the previous level's lines end,
		// and spans one feeding match from its top line to its bottom line. It is stretched 1dp at
		// each end so the 2dp strokes meet.
		if (level != 0) {
			// draw two lines
			int dp1 = DIPConvertor.dptopx(1);
			canvas.drawLine(xOffset, getYOffset(level - 1, index * 2, true) - dp1, xOffset, getYOffset(level - 1, index * 2, false) + dp1, linePaint);
			canvas.drawLine(xOffset, getYOffset(level - 1, index * 2 + 1, true)- dp1, xOffset, getYOffset(level - 1, index * 2 + 1, false) + dp1, linePaint);
		}		
	}
	
	/**
	 * This method gets special match and return its Y coordinate on the screen
	 */
	private int getYOffset(int level, Tournament.Match match, boolean top) {
		// Match-based Y for the losers layout. Positions come from indexOf, so the first equal
		// match in a level decides the slot.
		if (level == 0) {
			// look for index of the match on this level
			int index = grid.getMatches(level).indexOf(match);
			return index * DIPConvertor.dptopx(TournamentGridView.VERTICAL_SIZE_DP) +
				(top ? DIPConvertor.dptopx(20) : DIPConvertor.dptopx(52));
		} else {
			// we should lookup for matches on the previous level
			// index of match is current one
			Tournament.Match winnersBackMatch1 = null, winnersBackMatch2 = null;
			int thisMatchIndex = grid.getMatches(level).indexOf(match);
			List<Tournament.Match> previousLevel = grid.getMatches(level - 1);
			boolean isWinnersBacker = losersBracket == false;
			if (isWinnersBacker) {
				winnersBackMatch1 = previousLevel.get(thisMatchIndex * 2);
				winnersBackMatch2 = previousLevel.get(thisMatchIndex * 2 + 1);				
			} else {
				// Feeders follow level sizes: equal sizes feed one match straight across, and half
				// as many matches take two feeders each. Any other ratio leaves no feeder, so the
				// check below throws.
				int c1 = grid.getMatches(level).size();
				int c2 = grid.getMatches(level - 1).size();
				if (c1 == c2) {
					// simple case, sequence up to sequence
					winnersBackMatch1 = previousLevel.get(thisMatchIndex);
					winnersBackMatch2 = null;
				} else if (c1 == c2 / 2) {
					// two falls to one
					winnersBackMatch1 = previousLevel.get(thisMatchIndex * 2);
					winnersBackMatch2 = previousLevel.get(thisMatchIndex * 2 + 1);
				} 
			}
			
			if (winnersBackMatch1 == null) {
				throw new NullPointerException();
			}
			
			// With one feeder, the top line sits at its middle and the bottom line one
			// feeder-height lower: a feeder at 20dp and 52dp gives 36dp and 36+32=68dp.
			if (top || winnersBackMatch2 == null) {
				int start = getYOffset(level - 1, winnersBackMatch1, true);
				int end = getYOffset(level - 1, winnersBackMatch1, false);
				// without a second origin the bottom line goes below the middle of the first one
				return top ? (start + end) / 2 : (start + end) / 2 + Math.abs(end - start);
			} else // bottom line in any case
			{
				return (getYOffset(level - 1, winnersBackMatch2, true) + getYOffset(level - 1, winnersBackMatch2, false)) / 2;
			}
		}
	}	
	
	/**
	 * Empty names become "bye" on every level but the last, so both lines are drawn there. On the
	 * last level an empty name is skipped and its Y stays 0.
	 */
	private void drawLoosersMatch(Canvas canvas, int level, int index, Tournament.Match match) {
		int xOffset = level * DIPConvertor.dptopx(HORIZONTAL_SIZE_DP);
		
		int yOffsetWhereStraightLineComes1 = 0, yOffsetWhereStraightLineComes2 = 0;
		
		String participant1, participant2;
		if (match.getParticipant(0) != null) {
			participant1 = match.getParticipant(0).name;			
		} else {
			participant1 = "";
		}
		
		if (match.getParticipant(1) != null) {
			participant2 = match.getParticipant(1).name;
		} else {
			participant2 = "";
		}
		
		if (TextUtils.isEmpty(participant1) && level != grid.getLevelsCount() - 1) {
			participant1 = "bye";
		}
		
		if (TextUtils.isEmpty(participant2) && level != grid.getLevelsCount() - 1) {
			participant2 = "bye";
		}
		
		if (!TextUtils.isEmpty(participant1)) {
			yOffsetWhereStraightLineComes1 = getYOffset(level, match, true);
			drawParticipant(canvas, participant1, xOffset, yOffsetWhereStraightLineComes1);
		}
		if (!TextUtils.isEmpty(participant2))  {
			yOffsetWhereStraightLineComes2 = getYOffset(level, match, false);
			drawParticipant(canvas, participant2, xOffset, yOffsetWhereStraightLineComes2);
		}
		
		// The connector sits at this column's right edge, where the next level's lines begin.
		if (level != grid.getLevelsCount() - 1) {
			// draw straight line
			int dp1 = DIPConvertor.dptopx(1);
			xOffset += DIPConvertor.dptopx(HORIZONTAL_SIZE_DP);
			canvas.drawLine(xOffset, yOffsetWhereStraightLineComes1 - dp1, xOffset, yOffsetWhereStraightLineComes2 + dp1, linePaint);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRGB(255, 255, 255);
		
		if (grid != null) {
			Tournament.SingleElimGrid seGrid = getGrid();
			for (int level = 0; level < seGrid.getLevelsCount(); ++level) {
				List<Tournament.Match> matches = seGrid.getMatches(level);
				for (int matchIndex = 0; matchIndex < matches.size(); ++matchIndex) {
					Tournament.Match match = matches.get(matchIndex);
					if (losersBracket) {
						drawLoosersMatch(canvas, level, matchIndex, match);
					} else {
						drawMatch(canvas, level, matchIndex, match);
					}
				}
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (grid != null) {
			// we should correctly set width and height of the component due to number of elements inside
			int countOfFirstRound = getGrid().getMatches(0).size();
			int levelsCount = getGrid().getLevelsCount();
			int width = levelsCount * DIPConvertor.dptopx(HORIZONTAL_SIZE_DP);
			int height = 0;
			// Losers height is the lowest bottom line among each level's last match, excluding the
			// final level, plus a 10dp margin.
			if (losersBracket) {
				for (int level = 0; level < grid.getLevelsCount() - 1; ++level) {
					List<Tournament.Match> matches = grid.getMatches(level);
					Tournament.Match match = matches.get(matches.size() - 1);
					height = Math.max(height, getYOffset(level, match, false));
				}
				height += DIPConvertor.dptopx(10);
			}
			else {
				// Four first-round matches give 288-10=278dp, 10dp below the last bottom line at
				// 3*72+52=268dp.
				height = countOfFirstRound * DIPConvertor.dptopx(VERTICAL_SIZE_DP) - DIPConvertor.dptopx(10);
			}
			
			int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			setMeasuredDimension(widthSpec, heightSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	public Tournament.SingleElimGrid getGrid() {
		return grid;
	}

	public void setGrid(Tournament.SingleElimGrid grid) {
		this.grid = grid;
		invalidate();
	}

	public boolean isLosersBracket() {
		return losersBracket;
	}

	public void setLosersBracket(boolean losersBracket) {
		this.losersBracket = losersBracket;
	}
}
