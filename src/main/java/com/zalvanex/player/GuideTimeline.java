/*
 * Draws one channel's programmes as blocks placed in proportion across a time window, with the
 * current programme highlighted, a marker at the current time and an outline when focused. bind
 * copies the programmes and the window bounds and asks for a redraw. onDraw then turns each
 * programme's start and stop into x positions from the fraction of the window that has passed. A
 * click runs the details callback from the most recent bind.
 */
package com.zalvanex.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class GuideTimeline extends View {
    final boolean tv;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final List<GuideData.Program> programs = new ArrayList<>();
    long start;
    long end;
    /**
     * Set by bind and may be null, in which case a click does nothing.
     */
    Runnable onDetails;

    GuideTimeline(Context context, boolean tv) {
        super(context);
        this.tv = tv;
        setFocusable(true);
        setClickable(true);
        setBackgroundColor(Ui.SURFACE);
        setContentDescription("Programme schedule");
        setOnClickListener(v -> { if (onDetails != null) onDetails.run(); });
    }

    void bind(GuideData.Entry entry, long start, long end, Runnable details) {
        programs.clear();
        if (entry != null) {
            programs.addAll(entry.programs);
            // The now and next programmes are used only when the entry has no full schedule, so a
            // partial guide still shows something.
            if (programs.isEmpty()) {
                if (entry.now != null) programs.add(entry.now);
                if (entry.next != null) programs.add(entry.next);
            }
        }
        this.start = start;
        this.end = end;
        this.onDetails = details;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An empty or inverted window would make the scale below divide by zero or run backwards,
        // so nothing is drawn.
        if (end <= start) return;
        float width = getWidth(), height = getHeight();
        long now = System.currentTimeMillis();
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        boolean drawn = false;
        for (GuideData.Program program : programs) {
            long programStart = GuideData.instant(program.start);
            long programEnd = GuideData.instant(program.stop);
            if (programEnd <= start || programStart >= end) continue;
            drawn = true;
            // Positions are clamped to the view, so programmes that overlap the window edges are
            // cut off. For example, with a 0–120 minute window on 600px, a programme from minute
            // 90 to minute 150 spans 450 to 600.
            float left = Math.max(0, (programStart - start) * width / (end - start));
            float right = Math.min(width, (programEnd - start) * width / (end - start));
            boolean active = programStart <= now && programEnd > now;
            paint.setColor(active ? 0xFF244149 : Ui.SURFACE);
            canvas.drawRoundRect(left + 2, 3, right - 2, height - 3, Ui.dp(getContext(), 7), Ui.dp(getContext(), 7), paint);
            paint.setColor(Ui.BORDER);
            canvas.drawLine(left, 0, left, height, paint);
            // The clip keeps a long title from spilling into the next block, and restore removes
            // the clip for the next programme.
            canvas.save();
            canvas.clipRect(left + 5, 0, right - 5, height);
            paint.setColor(active ? Ui.ACCENT : Ui.TEXT);
            paint.setTextSize(Ui.dp(getContext(), tv ? 13 : 11));
            canvas.drawText(program.title, left + Ui.dp(getContext(), 10), Ui.dp(getContext(), 25), paint);
            paint.setTextSize(Ui.dp(getContext(), 10));
            paint.setColor(Ui.MUTED);
            canvas.drawText(GuideData.time(program.start), left + Ui.dp(getContext(), 10), Ui.dp(getContext(), 44), paint);
            canvas.restore();
        }
        if (!drawn) {
            paint.setColor(Ui.MUTED);
            paint.setTextSize(Ui.dp(getContext(), 12));
            canvas.drawText("No programme information", Ui.dp(getContext(), 10), Ui.dp(getContext(), 28), paint);
        }
        if (now >= start && now <= end) {
            float x = (now - start) * width / (end - start);
            paint.setColor(Ui.ACCENT);
            paint.setStrokeWidth(Ui.dp(getContext(), 1));
            canvas.drawLine(x, 0, x, height, paint);
        }
        if (isFocused()) {
            // The style goes back to FILL because the same paint draws the blocks on the next
            // pass.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Ui.dp(getContext(), 2));
            paint.setColor(Ui.ACCENT);
            canvas.drawRect(1, 1, width - 1, height - 1, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
