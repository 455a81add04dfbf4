/*
 * Draws a round-robin results table for a Tournament.RoundRobinGrid with n participants. The table
 * has a header row, a name column, an n-by-n result area with hatched diagonal cells, and a final
 * Score column. Every cell is CELL_WIDTH by CELL_HEIGHT, so onMeasure and onDraw agree on the
 * content size, for example 320dp by 128dp for three participants. onDraw paints the frame first
 * and then fills headers and text over it.
 */
package com.syvavex.base.tournament;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.syvavex.base.model.Tournament;
import com.zenberel.utils.DIPConvertor;

public class TournamentTableView extends View {
    private static final int CELL_WIDTH = DIPConvertor.dptopx(64);

    private static final int CELL_HEIGHT = DIPConvertor.dptopx(32);

    private Tournament.RoundRobinGrid grid;

    /**
     * Scratch rectangle reused for every cell. Each step sets only the sides it changes and relies
     * on the sides left by the step before.
     */
    private Rect r = new Rect();

    private Paint linePaint = new Paint();

    private TextPaint textPaint;

    private Paint backgroundPaint;

    public TournamentTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(getResources().getColor(android.R.color.black));
        linePaint.setStrokeWidth(DIPConvertor.dptopx(2));
        linePaint.setStrokeJoin(Paint.Join.ROUND);

        textPaint = new TextPaint();
        textPaint.setTextSize(DIPConvertor.dptopx(12));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(getResources().getColor(android.R.color.black));
        textPaint.setAntiAlias(true);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(0xFFEEEEEE);

        setDrawingCacheBackgroundColor(0xFFFFFFFF);
        setDrawingCacheEnabled(true);
    }

    public Tournament.RoundRobinGrid getGrid() {
        return grid;
    }

    public void setGrid(Tournament.RoundRobinGrid grid) {
        this.grid = grid;
    }

    private int getContentWidth() {
        // One name column, one column per participant, and one score column.
        return CELL_WIDTH * (grid.getParticipants().size() + 2);
    }

    private int getContentHeight() {
        // One header row plus one row per participant.
        return CELL_HEIGHT * (grid.getParticipants().size() + 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (grid != null) {
            setMeasuredDimension(MeasureSpec.makeMeasureSpec(getContentWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getContentHeight(), MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Centres text across the rect's width and truncates it to that width, then shifts it down by
     * half the spare height to centre it vertically.
     */
    private void drawText(Canvas canvas, String text, Rect rect) {
        StaticLayout textLayout = new StaticLayout(text, 0, text.length(), textPaint, rect.width(),
                Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false, TextUtils.TruncateAt.END, rect.width());
        canvas.save();
        canvas.translate(rect.left, rect.top + (rect.height() - textLayout.getHeight()) / 2);
        textLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Each hatch line falls CELL_HEIGHT pixels to the left from top to bottom, clipped to r.
     * Starts therefore run up to CELL_WIDTH + CELL_HEIGHT so the lines reach the lower-right
     * corner.
     */
    private void strokeRect(Canvas canvas, Rect r) {
        canvas.save();
        canvas.clipRect(r);
        int margin = DIPConvertor.dptopx(10);
        for (int x = margin; x <= CELL_WIDTH + CELL_HEIGHT; x += margin) {
            canvas.drawLine(r.left + x, r.top, r.left + x - CELL_HEIGHT, r.bottom, linePaint);
        }
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRGB(255, 255, 255);
        int dp1 = DIPConvertor.dptopx(1);
        if (grid != null) {
            int width = getContentWidth();
            int height = getContentHeight();
            r.top = 0;
            r.left = 0;
            r.right = CELL_WIDTH;
            r.bottom = CELL_HEIGHT;
            canvas.drawRect(r, backgroundPaint);
            // draw table frame
            for (int x = 0; x <= width; x += CELL_WIDTH) {
                canvas.drawLine(x, 0, x, height, linePaint);
            }
            for (int y = 0; y <= height; y += CELL_HEIGHT) {
                canvas.drawLine(0, y, width, y, linePaint);
            }

            // diagonals
            for (int i = 0; i < grid.getParticipants().size(); ++i) {
                r.left = CELL_WIDTH * (i + 1);
                r.right = CELL_WIDTH * (i + 2);
                r.top = CELL_HEIGHT * (i + 1);
                r.bottom = CELL_HEIGHT * (i + 2);
                strokeRect(canvas, r);
            }

            // draw participants at the top
            r.top = dp1;
            r.bottom = CELL_HEIGHT - dp1;
            for (int i = 0; i < grid.getParticipants().size(); ++i) {
                Tournament.Participant p = grid.getParticipants().get(i);
                r.left = CELL_WIDTH * (i + 1) + dp1;
                r.right = CELL_WIDTH * (i + 2) - dp1;
                canvas.drawRect(r, backgroundPaint);
                drawText(canvas, p.name, r);
            }

            // draw participants on the left
            r.left = dp1;
            r.right = CELL_WIDTH - dp1;
            for (int i = 0; i < grid.getParticipants().size(); ++i) {
                Tournament.Participant p = grid.getParticipants().get(i);
                r.top = CELL_HEIGHT * (i + 1) + dp1;
                r.bottom = CELL_HEIGHT * (i + 2) - dp1;
                canvas.drawRect(r, backgroundPaint);
                drawText(canvas, p.name, r);
            }

            // draw each result square
            for (int i = 0; i < grid.getParticipants().size(); ++i) {
                for (int j = 0; j < grid.getParticipants().size(); ++j) {
                    // Entry [i][j] goes in column i+1 and row j+1, so the first index picks the
                    // column participant; null entries stay blank.
                    if (grid.getGrid()[i][j] != null) {
                        r.left = CELL_WIDTH * (i + 1);
                        r.right = CELL_WIDTH * (i + 2);
                        r.top = CELL_HEIGHT * (j + 1);
                        r.bottom = CELL_HEIGHT * (j + 2);
                        drawText(canvas, grid.getGrid()[i][j].toString(), r);
                    }
                }
            }

            // draw score title
            r.left = width - CELL_WIDTH + dp1;
            r.right = width - dp1;
            r.top = dp1;
            r.bottom = CELL_HEIGHT - dp1;
            canvas.drawRect(r, backgroundPaint);
            drawText(canvas, "Score", r);

            // draw score grid
            for (int i = 0; i < grid.getParticipants().size(); ++i) {
                r.top = CELL_HEIGHT * (i + 1) + dp1;
                r.bottom = CELL_HEIGHT * (i + 2) - dp1;
                canvas.drawRect(r, backgroundPaint);
                if (grid.getScores()[i] != null) {
                    drawText(canvas, grid.getScores()[i].toString(), r);
                }
            }
        }
    }
}
