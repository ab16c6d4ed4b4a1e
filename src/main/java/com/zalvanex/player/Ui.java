/*
 * Builds the app's dark-theme widgets and drawables in code, with no XML resources. Every size
 * argument is in dp and goes through dp() to become pixels. Focus and press looks come from
 * StateListDrawables built by shape(), wrapped in RippleDrawables. Text, rows and columns come
 * from text(), row() and column(), and pill(), icon() and brand() build on them. Icons are Symbol
 * drawables that draw named glyphs on a 24-unit grid scaled to their bounds.
 */
package com.zalvanex.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The colour constants are opaque ARGB values shared by every builder below; BG and INK are used
 * as dark text on light or ACCENT fills.
 */
final class Ui {
    static final int BG = Color.rgb(9, 14, 20);
    static final int SURFACE = Color.rgb(18, 26, 35);
    static final int RAISED = Color.rgb(30, 42, 53);
    static final int BORDER = Color.rgb(41, 55, 66);
    static final int TEXT = Color.rgb(244, 247, 248);
    static final int MUTED = Color.rgb(155, 172, 182);
    static final int ACCENT = Color.rgb(186, 250, 67);
    static final int INK = Color.rgb(19, 32, 0);
    static final int ERROR = Color.rgb(255, 180, 171);

    /**
     * Rounds after multiplying by the display density, so 16dp at density 2.75 gives 44px, and 0
     * stays 0.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Radius is in dp and any stroke is always 1dp wide. A fill of 0 gives a transparent shape,
     * and a stroke colour of 0 means no outline rather than a transparent one.
     */
    static GradientDrawable shape(Context context, int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radius));
        if (stroke != 0) drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    /**
     * StateListDrawable uses the first state that matches, so focused is checked before pressed
     * and the empty state set must come last as the fallback. The ripple colour is ACCENT's RGB at
     * alpha 0x30, so it shows as a faint tint over the state shape.
     */
    static Drawable interactive(Context context, boolean selected) {
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[] {android.R.attr.state_focused}, shape(context, RAISED, ACCENT, 14));
        state.addState(new int[] {android.R.attr.state_pressed}, shape(context, RAISED, ACCENT, 14));
        state.addState(new int[0], shape(context, selected ? 0xFF28391A : SURFACE, selected ? ACCENT : BORDER, 14));
        return new RippleDrawable(ColorStateList.valueOf(0x30BAFA43), state, null);
    }

    /**
     * A lighter variant of interactive() with 8dp corners. When not selected its resting state is
     * fully transparent with no outline, and only focus adds an ACCENT border.
     */
    static Drawable quiet(Context context, boolean selected) {
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[] {android.R.attr.state_focused}, shape(context, RAISED, ACCENT, 8));
        state.addState(new int[] {android.R.attr.state_pressed}, shape(context, RAISED, 0, 8));
        state.addState(new int[0], shape(context, selected ? 0xFF253A28 : 0, 0, 8));
        return new RippleDrawable(ColorStateList.valueOf(0x25BAFA43), state, null);
    }

    /**
     * icon() has already set an interactive() background, and this replaces it with the borderless
     * quiet() one. The 12dp padding set there is kept.
     */
    static ImageButton bareIcon(Context context, String symbol, String description) {
        ImageButton button = icon(context, symbol, description);
        button.setBackground(quiet(context, false));
        return button;
    }

    static Drawable navigation(Context context, boolean selected) {
        return quiet(context, selected);
    }

    /**
     * Picks one of six dark tints from the string's hash, so the same string always gets the same
     * colour. floorMod keeps the index in 0..5 even for a negative hash; for example, a hash of -7
     * gives index 5.
     */
    static int tint(String value) {
        int[] colors = {0xFF203C45, 0xFF303449, 0xFF3A342A, 0xFF263E38, 0xFF3D2F3C, 0xFF26384B};
        // value must not be null, because hashCode() is called on it.
        return colors[Math.floorMod(value.hashCode(), colors.length)];
    }

    /**
     * The seed's tint shows only while the card is focused or pressed, with an ACCENT outline. At
     * rest, every card looks the same plain SURFACE with no stroke.
     */
    static Drawable card(Context context, String seed) {
        int tint = tint(seed);
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[] {android.R.attr.state_focused}, shape(context, tint, ACCENT, 18));
        state.addState(new int[] {android.R.attr.state_pressed}, shape(context, tint, ACCENT, 18));
        state.addState(new int[0], shape(context, SURFACE, 0, 18));
        return new RippleDrawable(ColorStateList.valueOf(0x25FFFFFF), state, null);
    }

    static TextView chip(Context context, String value, boolean selected) {
        return pill(context, value, 12, selected);
    }

    /**
     * sp is the text size. A selected pill is a solid ACCENT shape with INK text and no ripple or
     * focus state. An unselected pill uses the interactive() background with normal text.
     */
    static TextView pill(Context context, String value, int sp, boolean selected) {
        TextView chip = text(context, value, sp, selected ? INK : TEXT, true);
        pad(chip, 16, 10, 16, 10);
        chip.setGravity(Gravity.CENTER);
        chip.setBackground(selected ? shape(context, ACCENT, 0, 22) : interactive(context, false));
        chip.setFocusable(true);
        chip.setClickable(true);
        return chip;
    }

    /**
     * subtitle must not be null, since isEmpty() is called on it. An empty subtitle adds neither
     * the 6dp gap nor a second line.
     */
    static LinearLayout section(Context context, String title, String subtitle) {
        LinearLayout layout = column(context);
        layout.addView(text(context, title, 24, TEXT, true));
        if (!subtitle.isEmpty()) {
            gap(layout, 6);
            layout.addView(text(context, subtitle, 12, MUTED, false));
        }
        return layout;
    }

    /**
     * setTextSize(float) takes sp units. The "tnum" feature gives tabular figures so digits keep
     * equal width, which stops changing numbers from shifting. Turning off font padding trims the
     * extra space above and below the glyphs, so the padding set elsewhere controls the spacing.
     */
    static TextView text(Context context, String value, int sp, int color, boolean semibold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setFontFeatureSettings("tnum");
        view.setIncludeFontPadding(false);
        if (semibold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Only non-negative sizes are converted from dp. Negative values pass through unchanged, so
     * the framework's -1 (match parent) and -2 (wrap content) keep working; for example, lp(ctx,
     * -2, 40) wraps the width and sets a 40dp height.
     */
    static LinearLayout.LayoutParams lp(Context context, int width, int height) {
        int w = width < 0 ? width : dp(context, width);
        int h = height < 0 ? height : dp(context, height);
        return new LinearLayout.LayoutParams(w, h);
    }

    static void pad(View view, int left, int top, int right, int bottom) {
        view.setPadding(dp(view.getContext(), left), dp(view.getContext(), top),
                dp(view.getContext(), right), dp(view.getContext(), bottom));
    }

    /**
     * Adds an empty spacer view 1dp wide and dp tall. It is meant for vertical layouts, where only
     * its height matters.
     */
    static void gap(LinearLayout layout, int dp) {
        layout.addView(new View(layout.getContext()), lp(layout.getContext(), 1, dp));
    }

    /**
     * This overload, unlike the one taking sp, keeps the interactive() background even when
     * selected and shows selection only through ACCENT text, a medium typeface and a tinted
     * resting fill.
     */
    static TextView pill(Context context, String value, boolean selected) {
        TextView chip = text(context, value, 13, selected ? ACCENT : MUTED, selected);
        pad(chip, 16, 13, 16, 13);
        chip.setGravity(Gravity.CENTER);
        chip.setBackground(interactive(context, selected));
        chip.setFocusable(true);
        chip.setClickable(true);
        return chip;
    }

    /**
     * The 12dp padding sets the area the Symbol is drawn into. Symbol does not override the
     * intrinsic size methods, so it scales to whatever bounds the button gives it.
     */
    static ImageButton icon(Context context, String symbol, String description) {
        ImageButton button = new ImageButton(context);
        button.setImageDrawable(new Symbol(symbol, TEXT));
        button.setContentDescription(description);
        button.setBackground(interactive(context, false));
        button.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12));
        button.setFocusable(true);
        return button;
    }

    static void ellipsize(TextView view, int lines) {
        view.setMaxLines(lines);
        view.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * The listener replaces all of the view's padding with the system bar insets, so any padding
     * set before is lost once insets arrive. On API 30 and above it reads the systemBars() type,
     * and older versions use the system window inset getters.
     */
    static void inset(Activity activity, View view) {
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Asks for an inset pass now, so the listener runs even if the window already sent its
        // insets before it was attached.
        view.requestApplyInsets();
    }

    static void brand(LinearLayout container, boolean large) {
        brand(container, large, false);
    }

    /**
     * The mark's size depends only on compact (30dp or 40dp square). The name's size checks large
     * first, so large with compact still gives 26sp, and only compact alone gives 18sp.
     */
    static void brand(LinearLayout container, boolean large, boolean compact) {
        Context context = container.getContext();
        TextView mark = text(context, "\u25b6", compact ? 15 : 20, INK, true);
        mark.setGravity(Gravity.CENTER);
        mark.setBackground(shape(context, ACCENT, 0, 12));
        container.addView(mark, lp(context, compact ? 30 : 40, compact ? 30 : 40));

        TextView name = text(context, "zalvanex", large ? 26 : compact ? 18 : 23, TEXT, true);
        LinearLayout.LayoutParams params = lp(context, -2, -2);
        params.leftMargin = dp(context, 10);
        container.addView(name, params);
    }

    /**
     * Draws a banner background: a diagonal three-stop gradient in a rounded rectangle, faint
     * rings clipped to that shape, and a thin outline on top.
     */
    static Drawable feature(Context context) {
        return new Drawable() {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                float radius = dp(context, 20);
                // The gradient is built from the current bounds on every draw, so it always spans
                // corner to corner at any size.
                paint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                        new int[] {0xFF243B3A, 0xFF172730, 0xFF121D29}, null, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, radius, radius, paint);
                // The shader is cleared so that the ring and outline strokes below use plain
                // colours.
                paint.setShader(null);

                canvas.save();
                Path clip = new Path();
                clip.addRoundRect(new RectF(bounds), radius, radius, Path.Direction.CW);
                // The clip keeps the large rings inside the rounded corners. The save/restore pair
                // undoes it, so the outline drawn afterwards is not clipped.
                canvas.clipPath(clip);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(context, 1));
                for (int i = 0; i < 5; i++) {
                    paint.setColor(0x147FC9B0);
                    // The radii grow from 0.70 to 1.98 times the height in steps of 0.32. Most of
                    // each ring therefore falls outside the bounds, and only the arcs near the
                    // centre, 12% in from the right and 42% down, show.
                    float size = bounds.height() * (0.70f + i * 0.32f);
                    canvas.drawCircle(bounds.right - bounds.width() * 0.12f, bounds.top + bounds.height() * 0.42f, size, paint);
                }
                canvas.restore();
                paint.setColor(0xFF344B50);
                // The half-pixel inset moves the outline inward from the bounds edge.
                canvas.drawRoundRect(bounds.left + 0.5f, bounds.top + 0.5f, bounds.right - 0.5f,
                        bounds.bottom - 0.5f, radius, radius, paint);
                // The style is reset to FILL because the same Paint is reused on the next draw,
                // which starts with the gradient fill.
                paint.setStyle(Paint.Style.FILL);
            }
            @Override public void setAlpha(int alpha) { }
            @Override public void setColorFilter(ColorFilter filter) { }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    static TextView eyebrow(Context context, String value) {
        TextView view = text(context, value, 10, ACCENT, true);
        view.setLetterSpacing(0.12f);
        return view;
    }

    /**
     * The first letter of name, or "TV" when name is empty, fills the white tile as a fallback.
     * The ImageView is added after it, so it draws on top once ChannelLogo.bind gives it an image.
     * The letter size is dp/3 capped at 28; for example, 60 gives 20 and 120 gives 28.
     */
    static FrameLayout logo(Context context, String name, String url, int dp) {
        FrameLayout frame = new FrameLayout(context);
        frame.setBackground(shape(context, Color.WHITE, 0, 14));
        TextView fallback = text(context, name.isEmpty() ? "TV" : name.substring(0, 1), Math.min(dp / 3, 28), BG, true);
        fallback.setGravity(Gravity.CENTER);
        frame.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pad(image, 10, 10, 10, 10);
        frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
        ChannelLogo.bind(image, url);
        return frame;
    }

    /**
     * Starts from the selected pill and then overrides it. The background becomes an ACCENT shape
     * with a dark ripple, and the ACCENT text colour pill() set is replaced by INK so it reads
     * against the fill.
     */
    static TextView primary(Context context, String value) {
        TextView button = pill(context, value, true);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30000000), shape(context, ACCENT, 0, 12), null));
        button.setTextColor(INK);
        return button;
    }

    /**
     * Glyphs are described on a 24x24 grid. draw() translates to the bounds and scales the grid to
     * them, so a 48px square doubles every coordinate and also the 1.8 stroke width, to 3.6px. An
     * unknown kind draws a plain circle.
     */
    static class Symbol extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final String kind;
        /**
         * alpha is the value set by setAlpha and is multiplied with the colour's own alpha; for
         * example, an opaque colour with alpha 128 draws at 255*128/255 = 128.
         */
        final int color; int alpha = 255;
        Symbol(String kind, int color) { this.kind = kind; this.color = color; }
        @Override public void draw(Canvas canvas) {
            canvas.save();
            Rect bounds = getBounds();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
            // Colour, alpha and stroke style are set again on every draw, because some glyphs
            // switch the paint to FILL and the paint keeps that setting afterwards.
            paint.setColor(color); paint.setAlpha(Color.alpha(color) * alpha / 255);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // A new Path is made for each draw, so glyphs that build a path never carry segments
            // over from an earlier draw.
            Path path = new Path();
            switch (kind) {
                case "search" -> { canvas.drawCircle(10,10,6,paint); canvas.drawLine(15,15,21,21,paint); }
                case "signal" -> { canvas.drawLine(5,17,5,20,paint); canvas.drawLine(10,12,10,20,paint); canvas.drawLine(15,8,15,20,paint); canvas.drawLine(20,3,20,20,paint); }
                case "star","star-fill" -> {
                    // Ten points alternate between radius 10 (the tips) and 4.5 (the inner
                    // corners), 36 degrees apart, starting straight up. So i=0 is (12, 2) and i=1
                    // is 36 degrees clockwise at radius 4.5.
                    for (int i = 0; i < 10; i++) {
                        double angle = -Math.PI / 2 + i * Math.PI / 5;
                        float r = i % 2 == 0 ? 10 : 4.5f;
                        float x = 12 + (float)Math.cos(angle) * r, y = 12 + (float)Math.sin(angle) * r;
                        if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                    }
                    path.close();
                    if (kind.equals("star-fill")) paint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(path, paint);
                }
                case "back" -> { path.moveTo(14,5); path.lineTo(7,12); path.lineTo(14,19); canvas.drawPath(path,paint); }
                case "close" -> { canvas.drawLine(6,6,18,18,paint); canvas.drawLine(18,6,6,18,paint); }
                case "audio" -> { canvas.drawLine(5,9,5,15,paint); canvas.drawLine(10,5,10,19,paint); canvas.drawLine(15,8,15,16,paint); canvas.drawLine(20,10,20,14,paint); }
                case "settings" -> {
                    canvas.drawCircle(12, 12, 7, paint); canvas.drawCircle(12, 12, 2.5f, paint);
                    // Eight spokes run from radius 7 to radius 10, one every 45 degrees, starting
                    // at the right-hand side.
                    for (int i = 0; i < 8; i++) {
                        double angle = i * Math.PI / 4;
                        canvas.drawLine(12 + (float)Math.cos(angle) * 7, 12 + (float)Math.sin(angle) * 7,
                                12 + (float)Math.cos(angle) * 10, 12 + (float)Math.sin(angle) * 10, paint);
                    }
                }
                case "home" -> { path.moveTo(3,11); path.lineTo(12,3); path.lineTo(21,11); path.moveTo(6,10); path.lineTo(6,21); path.lineTo(18,21); path.lineTo(18,10); canvas.drawPath(path,paint); }
                case "grid" -> { for (int x : new int[]{4,14}) for (int y : new int[]{4,14}) canvas.drawRoundRect(x,y,x+6,y+6,1,1,paint); }
                case "film" -> { canvas.drawRoundRect(3,4,21,20,2,2,paint); canvas.drawLine(7,4,7,20,paint); canvas.drawLine(17,4,17,20,paint); for(int y:new int[]{8,12,16}){canvas.drawLine(3,y,7,y,paint);canvas.drawLine(17,y,21,y,paint);} }
                case "play" -> { paint.setStyle(Paint.Style.FILL); path.moveTo(8,5); path.lineTo(19,12); path.lineTo(8,19); path.close(); canvas.drawPath(path,paint); }
                case "pause" -> { canvas.drawLine(8,5,8,19,paint); canvas.drawLine(16,5,16,19,paint); }
                case "library" -> { canvas.drawRoundRect(4, 3, 10, 21, 1, 1, paint); canvas.drawRoundRect(14, 3, 20, 21, 1, 1, paint); canvas.drawLine(6, 8, 8, 8, paint); canvas.drawLine(16, 8, 18, 8, paint); }
                case "live-tv" -> { canvas.drawRoundRect(3, 5, 21, 19, 3, 3, paint); path.moveTo(10, 9); path.lineTo(15, 12); path.lineTo(10, 15); path.close(); canvas.drawPath(path, paint); }
                case "news" -> { canvas.drawRoundRect(3, 5, 21, 20, 2, 2, paint); canvas.drawRect(6, 8, 11, 13, paint); canvas.drawLine(14, 8, 18, 8, paint); canvas.drawLine(14, 12, 18, 12, paint); canvas.drawLine(6, 16, 18, 16, paint); }
                case "smile" -> { canvas.drawCircle(12,12,9,paint); canvas.drawCircle(9,9,1,paint); canvas.drawCircle(15,9,1,paint); canvas.drawArc(7,8,17,17,15,150,false,paint); }
                case "next" -> { path.moveTo(8,5); path.lineTo(15,12); path.lineTo(8,19); canvas.drawPath(path,paint); }
                case "list" -> { for (int y : new int[]{6,12,18}) { canvas.drawCircle(4,y,1,paint); canvas.drawLine(9,y,21,y,paint); } }
                case "more" -> { for (int x : new int[]{5,12,19}) { paint.setStyle(Paint.Style.FILL); canvas.drawCircle(x,12,1.5f,paint); } }
                case "sport" -> { canvas.drawCircle(12,12,9,paint); path.moveTo(12,7); path.lineTo(17,11); path.lineTo(15,17); path.lineTo(9,17); path.lineTo(7,11); path.close(); canvas.drawPath(path,paint); }
                case "fullscreen" -> { path.moveTo(8,3);path.lineTo(3,3);path.lineTo(3,8); path.moveTo(16,3);path.lineTo(21,3);path.lineTo(21,8); path.moveTo(3,16);path.lineTo(3,21);path.lineTo(8,21); path.moveTo(21,16);path.lineTo(21,21);path.lineTo(16,21); canvas.drawPath(path,paint); }
                case "previous-channel" -> { canvas.drawLine(5, 5, 5, 19, paint); path.moveTo(18, 5); path.lineTo(8, 12); path.lineTo(18, 19); path.close(); canvas.drawPath(path, paint); }
                case "next-channel" -> { canvas.drawLine(19, 5, 19, 19, paint); path.moveTo(6, 5); path.lineTo(16, 12); path.lineTo(6, 19); path.close(); canvas.drawPath(path, paint); }
                case "account" -> { canvas.drawCircle(12,8,4,paint); canvas.drawArc(4,12,20,27,190,160,false,paint); }
                case "clock" -> { canvas.drawCircle(12,12,9,paint); path.moveTo(12,6); path.lineTo(12,12); path.lineTo(16,14); canvas.drawPath(path,paint); }
                case "refresh" -> { canvas.drawArc(4, 4, 20, 20, 35, 295, false, paint); path.moveTo(20, 3); path.lineTo(20, 9); path.lineTo(14, 9); canvas.drawPath(path, paint); }
                case "quality" -> { canvas.drawRoundRect(3, 5, 21, 19, 2, 2, paint); canvas.drawLine(7, 9, 7, 15, paint); canvas.drawLine(11, 9, 11, 15, paint); canvas.drawLine(7, 12, 11, 12, paint); canvas.drawArc(13, 9, 18, 15, -90, 180, false, paint); canvas.drawLine(14, 9, 14, 15, paint); }
                default -> canvas.drawCircle(12, 12, 8, paint);
            }
            // Restoring undoes the translate and scale, so the canvas is unchanged for whatever
            // draws after the glyph.
            canvas.restore();
        }
        @Override public void setAlpha(int alpha) { this.alpha = alpha; }
        /**
         * The filter is applied to the shared paint, so it lasts for all later draws until it is
         * replaced.
         */
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
