package com.zalvanex.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

/**
 * The strip above the guide rows. It marks every half hour of the window [start, end) over the
 * width that GuideTimeline draws in, right of the rows' channel column, so that the marks line up
 * with the programme blocks.
 */
final class GuideHeader extends View {
    final boolean tv;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    long start;
    long end;

    GuideHeader(Context context, boolean tv) {
        super(context);
        this.tv = tv;
        setBackgroundColor(Ui.BG);
    }

    void window(long start, long end) {
        this.start = start;
        this.end = end;
        setContentDescription("Times from " + GuideData.clock(start) + " to " + GuideData.clock(end));
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (end <= start) return;
        float left = Ui.dp(getContext(), tv ? 200 : 112), width = getWidth() - left, height = getHeight();
        if (width <= 0) return;
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(Ui.dp(getContext(), tv ? 12 : 10));
        for (long mark = (start + 1_799_999L) / 1_800_000L * 1_800_000L; mark < end; mark += 1_800_000L) {
            float x = left + (mark - start) * width / (end - start);
            paint.setColor(Ui.BORDER);
            canvas.drawLine(x, height - Ui.dp(getContext(), 10), x, height, paint);
            paint.setColor(Ui.MUTED);
            canvas.drawText(GuideData.clock(mark), x + Ui.dp(getContext(), 10), height - Ui.dp(getContext(), 14), paint);
        }
        long now = System.currentTimeMillis();
        if (now >= start && now <= end) {
            float x = left + (now - start) * width / (end - start);
            paint.setColor(Ui.ACCENT);
            canvas.drawLine(x, 0, x, height, paint);
        }
    }
}
