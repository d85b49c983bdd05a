/*
 * Draws a gold-framed header banner entirely on a Canvas: a logo at left, a title (styled text or
 * an image) in the middle, a LIVE/PREVIEW status button at right and, while a countdown is set, a
 * seconds panel below. All geometry is laid out on a grid 870 units wide and scaled by sw = width
 * / 870. onMeasure fixes the height as a ratio of the width, onSizeChanged builds the rectangles
 * and gradients that onDraw reads, and the setters change public fields and then invalidate or
 * relayout. Four looping ValueAnimators write shimmerPosition, buttonPulse, sweepProgress and
 * dotProgress and invalidate on each update. A one-shot animator fades the countdown number
 * whenever its second changes.
 */
package com.ralrovik.spin;

import header.HeaderMode;
import header.TitleMode;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * HEADER PREMIUM COM POSSIBILIDADES DE PERSONALIZAÇÃO
 * Permite definir logo personalizada (via código ou pelo recurso drawable app_logo)
 */
public class Mega5DHeaderView extends View {

    /**
     * LIVE shows the red pulsing button with liveText; PREVIEW shows the grey button reading
     * PREVIEW and moves the button's left edge from 655 to 620 units.
     */
    public HeaderMode headerMode = HeaderMode.LIVE;
    /**
     * When null, onDraw tries the app_logo drawable again on every frame, so clearing it falls
     * back to that resource if it exists.
     */
    public Drawable logo;
    /**
     * Used only while the title is drawn as text; onDraw substitutes the same default when this is
     * null.
     */
    public String headerTitle = "MEGA 5D";
    // Texto do chip LIVE (ex.: "AO VIVO").
    public String liveText = "LIVE";
    // Exibicao do header: texto estilizado ou imagem customizada.
    public TitleMode headerTitleMode = TitleMode.TEXT;
    public Drawable titleImage;
    /**
     * Size on the 870-unit grid, multiplied by sw at draw time; zero or negative falls back to 48.
     */
    public float titleTextSize = 48f;
    public Typeface titleTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    public boolean animationEnabled = true;
    /**
     * Divides every looping animator's duration, so 2 halves them; setAnimationSpeed accepts only
     * positive values.
     */
    public float animationSpeed = 1f;

    /**
     * Any value above zero shows the countdown panel and makes onMeasure use the taller ratio; it
     * is displayed as (time + 999) / 1000, a whole count rounded up.
     */
    public long countdownTime = 0;

    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final RectF headerRect = new RectF();
    public final RectF innerRect = new RectF();
    public final RectF borderRect = new RectF();
    public final RectF ringRect = new RectF();
    public final RectF logoRect = new RectF();
    public final RectF buttonRect = new RectF();

    /**
     * These shaders are built in onSizeChanged from the current rectangles and stay null until the
     * view first has a non-zero size.
     */
    public RadialGradient backgroundShader;
    public LinearGradient ringGradient;
    public LinearGradient bodyGradient;
    public LinearGradient innerGradient;
    public LinearGradient liveButtonGradient;
    public LinearGradient previewButtonGradient;

    public ValueAnimator shimmerAnimator, pulseAnimator, sweepAnimator, dotAnimator, countdownAnimator;
    /**
     * Values written by the animators: shimmerPosition spans -1.5 to 3.5, and the others span 0 to
     * 1.
     */
    public float shimmerPosition = -1.5f, buttonPulse = 0f, sweepProgress = 0f;
    public float dotProgress = 0f, countdownAlpha = 1f;
    /**
     * The last whole second shown, or -1 when no countdown runs, so the first positive time always
     * triggers the fade.
     */
    public long lastSecondsLeft = -1;

    /**
     * Optional colors for the outer body gradient; null selects the default brown-gold trio.
     */
    public int[] goldColors;

    /**
     * Construtor padrão usado ao inflar a view a partir do XML. Carrega a logo padrão "app_logo", se existir.
     */
    public Mega5DHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        // getIdentifier returns 0 when no drawable named app_logo exists, so the logo stays null;
        // any lookup failure is ignored with the same result.
        try {
            int logoId = getContext().getResources().getIdentifier("app_logo", "drawable", getContext().getPackageName());
            if (logoId != 0) logo = getContext().getDrawable(logoId);
        } catch (Exception ignored) {}
    }

    /**
     * Desenha cada camada da view manualmente com Canvas: fundo, borda, título, indicadores e overlays animados.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        // Scale from the 870-unit design grid to pixels: on a 1080 px wide view sw is about 1.241,
        // so a 16-unit corner radius becomes about 19.9 px.
        float sw = w / 870f;

        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setShader(backgroundShader);
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

        panelPaint.setStyle(Paint.Style.FILL);
        panelPaint.setColor(Color.BLACK);

        // A black copy of the panel shifted 2 units right and 4 down is drawn first, so the body
        // covers all but its lower-right edge and leaves a drop shadow.
        RectF shadowRect = new RectF(headerRect.left + 2*sw, headerRect.top + 4*sw, headerRect.right + 2*sw, headerRect.bottom + 4*sw);
        canvas.drawRoundRect(shadowRect, 16*sw, 16*sw, panelPaint);

        // Body and inner gradients stack: innerRect sits 2.5 units inside headerRect, which leaves
        // a thin band of the body color as an outer rim.
        panelPaint.setShader(bodyGradient);
        canvas.drawRoundRect(headerRect, 16*sw, 16*sw, panelPaint);

        panelPaint.setShader(innerGradient);
        canvas.drawRoundRect(innerRect, 14*sw, 14*sw, panelPaint);
        panelPaint.setShader(null);

        panelPaint.setStyle(Paint.Style.STROKE);
        panelPaint.setStrokeWidth(1.2f * sw);
        panelPaint.setColor(0xFFFFF6B3);
        canvas.drawRoundRect(borderRect, 16 * sw, 16 * sw, panelPaint);

        // The dark ring sits 6 units inside the header and covers almost the whole panel, so only
        // the gold bands between headerRect and ringRect stay visible around it.
        ringPaint.setStyle(Paint.Style.FILL);
        ringPaint.setShader(ringGradient);
        canvas.drawRoundRect(ringRect, 12*sw, 12*sw, ringPaint);
        ringPaint.setShader(null);

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(1*sw);
        ringPaint.setColor(0xFF242635);
        canvas.drawRoundRect(ringRect, 12*sw, 12*sw, ringPaint);

        // sweepProgress maps the band's center across the header width; at 0.5 on a 1080 px view
        // it sits at about 18.6 + 1042.8 × 0.5 ≈ 540 px. The band is 160 units wide and is drawn
        // as a 2-unit stroke over borderRect, so it lights only the border.
        float sweepX = headerRect.left + headerRect.width() * sweepProgress;
        float sweepWidth = 80f * sw;
        LinearGradient sweep = new LinearGradient(sweepX - sweepWidth, headerRect.top, sweepX + sweepWidth, headerRect.top,
                new int[]{0x00FFFFFF, 0xAAFFFFFF, 0x00FFFFFF}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);

        panelPaint.setStyle(Paint.Style.STROKE);
        panelPaint.setStrokeWidth(2*sw);
        panelPaint.setShader(sweep);
        canvas.drawRoundRect(borderRect, 16*sw, 16*sw, panelPaint);
        panelPaint.setShader(null);

        // Repeats the constructor's app_logo lookup on every frame for as long as logo is null.
        if (logo == null) {
            try {
                int logoId = getContext().getResources().getIdentifier("app_logo", "drawable", getContext().getPackageName());
                if (logoId != 0) logo = getContext().getDrawable(logoId);
            } catch (Exception ignored) {}
        }

        float cx = logoRect.centerX();
        float cy = logoRect.centerY();

        if (logo != null) {
            int iw = logo.getIntrinsicWidth(), ih = logo.getIntrinsicHeight();
            float maxW = logoRect.width(), maxH = logoRect.height();
            float dw, dh;
            // Fits the drawable inside logoRect while keeping its aspect ratio. logoRect is 116 by
            // 101 units, so a 512 × 512 drawable scales by min(116/512, 101/512) and draws 101
            // units square. A drawable with no intrinsic size (zero or less) gets a square of the
            // shorter side.
            if (iw > 0 && ih > 0) {
                float scale = Math.min(maxW / iw, maxH / ih);
                dw = iw * scale; dh = ih * scale;
            } else { dw = Math.min(maxW, maxH); dh = dw; }

            RectF logoBounds = new RectF(cx - dw/2f, cy - dh/2f, cx + dw/2f, cy + dh/2f);
            // Clips to a rounded rectangle whose corner radius is 22% of the shorter side; save
            // and restore keep the clip from affecting later layers.
            canvas.save();
            Path roundPath = new Path();
            float cornerRadius = Math.min(dw, dh) * 0.22f;
            roundPath.addRoundRect(logoBounds, cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.clipPath(roundPath);
            logo.setBounds((int)(cx - dw/2f), (int)(cy - dh/2f), (int)(cx + dw/2f), (int)(cy + dh/2f));
            logo.draw(canvas);
            canvas.restore();
        }

        boolean preview = (headerMode == HeaderMode.PREVIEW);

        // The image title is used only when the mode is IMAGE and an image is set; otherwise the
        // text branch runs, so a null image falls back to text.
        if (headerTitleMode == TitleMode.IMAGE && titleImage != null) {
            float centerX = (logoRect.right + buttonRect.left) / 2f;
            float centerY = headerRect.centerY();
            int iw = titleImage.getIntrinsicWidth(), ih = titleImage.getIntrinsicHeight();
            // The available width is the gap between the logo and the button minus 20 units, and
            // the height is capped at 90 units. The same fit-inside scaling as the logo then
            // applies, centered in that gap.
            float maxW = buttonRect.left - logoRect.right - 20*sw;
            float maxH = 90*sw;
            float dw, dh;
            if (iw > 0 && ih > 0) {
                float scale = Math.min(maxW / iw, maxH / ih);
                dw = iw * scale; dh = ih * scale;
            } else { dw = Math.min(maxW, maxH); dh = dw; }
            titleImage.setBounds((int)(centerX - dw/2f), (int)(centerY - dh/2f), (int)(centerX + dw/2f), (int)(centerY + dh/2f));
            titleImage.draw(canvas);
        } else {
            textPaint.setTypeface(titleTypeface);
            float baseTitleSize = titleTextSize > 0 ? titleTextSize : 48f;
            textPaint.setTextSize(baseTitleSize * sw);
            textPaint.setFakeBoldText(true);
            textPaint.setTextSkewX(-0.04f);
            textPaint.setTextAlign(Paint.Align.CENTER);

            float textCenterX = (logoRect.right + buttonRect.left) / 2f;
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Centers the text vertically: ascent is negative and descent positive, so subtracting
            // their mean moves the baseline down. With an ascent of -44 and a descent of 12, the
            // baseline lands 16 px below the header's center.
            float textY = headerRect.centerY() - (fm.ascent + fm.descent) / 2f;

            String displayTitle = (headerTitle != null) ? headerTitle : "MEGA 5D";

            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setShader(null);
            textPaint.setColor(0xCC000000);
            // A dark copy offset 1.5 units right and 2.5 down is drawn before the gradient text so
            // it reads as a shadow.
            canvas.drawText(displayTitle, textCenterX + 1.5f*sw, textY + 2.5f*sw, textPaint);

            // The title gradient set by setTitleGradient, else the default gold.
            LinearGradient gold = titleGradientColors != null
                    ? new LinearGradient(0, textY - 20*sw, 0, textY + 10*sw, titleGradientColors, null, Shader.TileMode.CLAMP)
                    : new LinearGradient(0, textY - 20*sw, 0, textY + 10*sw,
                    new int[]{0xFFFFF8D0, 0xFFFFDF00, 0xFFFFA000, 0xFFFFE082},
                    new float[]{0f, 0.4f, 0.8f, 1f}, Shader.TileMode.CLAMP);

            // The highlight's center moves shimmerPosition × 200 units from the title's center.
            // Across the animator's -1.5 to 3.5 range it travels from 300 units left to 700 units
            // right, so for part of each cycle it sits beyond the text.
            float sx = textCenterX + (shimmerPosition * 200f) * sw;
            float sr = 40f * sw;
            LinearGradient hl = new LinearGradient(sx - sr, 0, sx + sr, 0,
                    new int[]{0x00FFFFFF, 0xCCFFFFFF, 0x00FFFFFF},
                    new float[]{0.1f, 0.5f, 0.9f}, Shader.TileMode.CLAMP);

            // ADD sums the white band onto the gold, which brightens the letters only where the
            // band passes.
            ComposeShader composed = new ComposeShader(gold, hl, PorterDuff.Mode.ADD);

            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setShader(composed);
            canvas.drawText(displayTitle, textCenterX, textY, textPaint);

            // A 1-unit dark outline is drawn over the fill. Style and skew are reset afterwards
            // because the same textPaint draws the countdown and status text.
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(1*sw);
            textPaint.setShader(null);
            textPaint.setColor(0xFF5C3800);
            canvas.drawText(displayTitle, textCenterX, textY, textPaint);

            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSkewX(0f);
        }

        if (countdownTime > 0) {
            // Ceiling division: 4200 becomes 5, 1000 becomes 1 and 1 becomes 1.
            long seconds = (countdownTime + 999) / 1000;
            // The panel spans 160 to 260 units, below the header's bottom at 145. The 0.31 height
            // ratio in onMeasure gives about 270 units of height, while the 0.20 ratio gives 174,
            // which would cut the panel off.
            RectF countdownRect = new RectF(270*sw, 160*sw, 600*sw, 260*sw);
            Paint cp = new Paint(Paint.ANTI_ALIAS_FLAG);
            cp.setStyle(Paint.Style.FILL);
            cp.setColor(0xFF030D22);
            canvas.drawRoundRect(countdownRect, 14*sw, 14*sw, cp);

            cp.setStyle(Paint.Style.STROKE);
            cp.setStrokeWidth(5*sw);
            cp.setColor(0x22FFD700);
            canvas.drawRoundRect(countdownRect, 14*sw, 14*sw, cp);

            cp.setStrokeWidth(2*sw);
            // The third pass strokes the 2-unit border with the inner gold gradient, whose
            // coordinates come from innerRect rather than from this panel.
            cp.setShader(innerGradient);
            canvas.drawRoundRect(countdownRect, 14*sw, 14*sw, cp);
            cp.setShader(null);

            textPaint.setTypeface(titleTypeface);
            textPaint.setTextSkewX(-0.1f);
            textPaint.setTextSize(16*sw);
            textPaint.setColor(0xFFCF9C02);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setStyle(Paint.Style.FILL);
            canvas.drawText("NEXT SPIN", countdownRect.centerX(), countdownRect.top + 32*sw, textPaint);

            // The number grows from 85% to 100% of 46 units and fades in as countdownAlpha goes
            // from 0 to 1 over the 300 ms after each second change.
            float numberSize = 46*sw * (0.85f + 0.15f * countdownAlpha);
            textPaint.setTextSize(numberSize);
            textPaint.setColor(0xFFFFD53D);
            textPaint.setAlpha((int)(countdownAlpha * 255));
            textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            canvas.drawText(String.valueOf(seconds), countdownRect.centerX(), countdownRect.top + 80*sw, textPaint);
            textPaint.setAlpha(255);

            textPaint.setTextSkewX(0f);
        }

        String status = preview ? "PREVIEW" : liveText;
        buttonPaint.setStyle(Paint.Style.FILL);

        // PREVIEW draws a faint, fixed grey halo. LIVE draws a red halo whose alpha runs from
        // about 20 to 58 of 255 and which spreads up to 6 units sideways and 4 vertically as
        // buttonPulse goes from 0 to 1.
        if (preview) {
            buttonPaint.setColor(0xFF94A3B8);
            buttonPaint.setAlpha(15);
            canvas.drawRoundRect(new RectF(buttonRect.left - 4*sw, buttonRect.top - 3*sw, buttonRect.right + 4*sw, buttonRect.bottom + 3*sw), 16*sw, 16*sw, buttonPaint);
        } else {
            buttonPaint.setColor(0xFFFF1A1A);
            buttonPaint.setAlpha((int)((0.08f + buttonPulse * 0.15f) * 255));
            canvas.drawRoundRect(new RectF(buttonRect.left - 6*sw*buttonPulse, buttonRect.top - 4*sw*buttonPulse, buttonRect.right + 6*sw*buttonPulse, buttonRect.bottom + 4*sw*buttonPulse), 16*sw, 16*sw, buttonPaint);
        }
        buttonPaint.setAlpha(255);

        // The button is drawn in layers: a 2-unit drop shadow, the mode's gradient, a glossy
        // top-half shine fading to transparent, then a light outline.
        buttonPaint.setColor(0x4D000000);
        canvas.drawRoundRect(new RectF(buttonRect.left, buttonRect.top + 2*sw, buttonRect.right, buttonRect.bottom + 2*sw), 12*sw, 12*sw, buttonPaint);

        buttonPaint.setShader(preview ? previewButtonGradient : liveButtonGradient);
        canvas.drawRoundRect(buttonRect, 12*sw, 12*sw, buttonPaint);
        buttonPaint.setShader(null);

        RectF shine = new RectF(buttonRect.left + 1*sw, buttonRect.top + 1*sw, buttonRect.right - 1*sw, buttonRect.centerY());
        buttonPaint.setShader(new LinearGradient(0, shine.top, 0, shine.bottom, new int[]{0x77FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(shine, 10*sw, 10*sw, buttonPaint);
        buttonPaint.setShader(null);

        buttonPaint.setStyle(Paint.Style.STROKE);
        buttonPaint.setStrokeWidth(1.2f * sw);
        buttonPaint.setColor(preview ? 0x66FFFFFF : 0x99FFFFFF);
        canvas.drawRoundRect(buttonRect, 12*sw, 12*sw, buttonPaint);

        // The status dot sits 35 units from the button's left edge; in LIVE mode its radius pulses
        // between 85% and 100% of 5 units.
        float dotX = buttonRect.left + 35*sw;
        float dotY = buttonRect.centerY();
        float dotRadius = 5*sw;

        if (!preview) dotRadius *= 0.85f + 0.15f * buttonPulse;

        buttonPaint.setStyle(Paint.Style.FILL);

        // Each branch draws a wider translucent glow (1.8 or 2.2 times the radius) and then a
        // radial core with a white center; the live glow's alpha follows buttonPulse from 40% up
        // to full.
        if (preview) {
            buttonPaint.setColor(0xFF94A3B8);
            buttonPaint.setAlpha(80);
            canvas.drawCircle(dotX, dotY, dotRadius * 1.8f, buttonPaint);

            RadialGradient previewGlow = new RadialGradient(dotX, dotY, dotRadius, new int[]{0xFFFFFFFF, 0xFF94A3B8}, null, Shader.TileMode.CLAMP);

            buttonPaint.setShader(previewGlow);
            buttonPaint.setAlpha(255);
            canvas.drawCircle(dotX, dotY, dotRadius, buttonPaint);
            buttonPaint.setShader(null);
        } else {
            buttonPaint.setColor(0xFFFF3333);
            buttonPaint.setAlpha((int)((0.4f + buttonPulse * 0.6f) * 255));
            canvas.drawCircle(dotX, dotY, dotRadius * 2.2f, buttonPaint);

            RadialGradient liveGlow = new RadialGradient(dotX, dotY, dotRadius, new int[]{0xFFFFFFFF, 0xFFFF6666}, null, Shader.TileMode.CLAMP);

            buttonPaint.setShader(liveGlow);
            buttonPaint.setAlpha(255);
            canvas.drawCircle(dotX, dotY, dotRadius, buttonPaint);
            buttonPaint.setShader(null);
        }

        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        textPaint.setTextSize(24*sw);

        // Shrinks the text to fit. If PREVIEW measures 120 units at size 24 against its 110-unit
        // limit, the size becomes 24 × 110 / 120 = 22 units. The LIVE text has an 80-unit limit
        // because its button is narrower.
        float textWidth = textPaint.measureText(status);
        float maxWidth = preview ? 110*sw : 80*sw;

        if (textWidth > maxWidth) textPaint.setTextSize(24*sw * (maxWidth / textWidth));

        textPaint.setColor(preview ? 0xFFE2E8F0 : 0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float statusY = buttonRect.centerY() - (fm.ascent + fm.descent) / 2f;
        // The text is centered right of the button's center to leave room for the dot on the left.
        float statusX = buttonRect.centerX() + (preview ? 12*sw : 15*sw);
        canvas.drawText(status, statusX, statusY, textPaint);

        // Decoradores de cantos (apenas se animação ativa)
        if (animationEnabled) {
            // Sparkles go at the top-left and top-right corners of the panel. Their glow alpha (0
            // to 50) and size (60% to 100% of 3 units) follow dotProgress.
            float cornerL = headerRect.left + 1*sw;
            float cornerT = headerRect.top + 1*sw;
            float cornerR = headerRect.right - 1*sw;

            float[][] corners = {{cornerL, cornerT}, {cornerR, cornerT}};

                dotPaint.setStyle(Paint.Style.FILL);
            dotPaint.setColor(0xFFFFD95A);

            float dotRadius2 = 3*sw;
            dotRadius2 *= 0.6f + 0.4f * dotProgress;

            for (float[] c : corners) {
                float x = c[0], y = c[1];
                dotPaint.setAlpha((int)(dotProgress * 50));
                canvas.drawCircle(x, y, dotRadius2 * 4, dotPaint);
                dotPaint.setAlpha(255);
                // Each sparkle is a faint glow circle, a cross of two 1-unit bars with arms three
                // radii long, and a white center; the color is reset to gold for the next corner.
                float arm = dotRadius2 * 3;
                canvas.drawRect(x - arm, y - 0.5f*sw, x + arm, y + 0.5f*sw, dotPaint);
                canvas.drawRect(x - 0.5f*sw, y - arm, x + 0.5f*sw, y + arm, dotPaint);
                dotPaint.setColor(0xFFFFFFFF);
                canvas.drawCircle(x, y, dotRadius2 * 0.5f, dotPaint);
                dotPaint.setColor(0xFFFFD95A);
            }
        }
    }

    /**
     * Mede a view com altura proporcional à largura original e ao modo atual (normal ou countdown).
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height ignores the parent's height spec and is forced from the width: 20% without a
        // countdown and 31% with one. For example, 1080 px wide gives 216 px or 335 px.
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        float ratio = 0.31f;
        if (countdownTime <= 0) ratio = 0.20f;
        int desiredHeight = Math.round(desiredWidth * ratio);
        int finalHeightSpec = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, finalHeightSpec);
    }

    /**
     * Recalcula geometrias e gradientes da view quando o tamanho é definido ou alterado.
     */
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size would make sw zero and collapse every rectangle and gradient, so setup waits
        // until the view has real dimensions.
        if (w <= 0 || h <= 0) return;
        float sw = w / 870f;

        headerRect.set(15*sw, 8*sw, 855f*sw, 145f*sw);
        innerRect.set(headerRect.left + 2.5f*sw, headerRect.top + 2.5f*sw, headerRect.right - 2.5f*sw, headerRect.bottom - 2.5f*sw);

        borderRect.set(headerRect.left + 4.2f*sw, headerRect.top + 4.2f*sw, headerRect.right - 4.2f*sw, headerRect.bottom - 4.2f*sw);

        ringRect.set(headerRect.left + 6*sw, headerRect.top + 6*sw, headerRect.right - 6*sw, headerRect.bottom - 6*sw);

        // The logo box spans 32 to 148 units across and 26 to 127 down, matching the button's
        // vertical extent.
        logoRect.set(32*sw, 26*sw, 148f*sw, 127f*sw);

        // The LIVE button spans 655 to 830 units (175 wide); PREVIEW starts at 620 (210 wide) to
        // fit the longer word. setHeaderMode recomputes only this rectangle.
        float buttonLeft = 655*sw;
        if (headerMode == HeaderMode.PREVIEW) buttonLeft = 620f*sw;
        buttonRect.set(buttonLeft, 26*sw, 830f*sw, 127f*sw);

        // The radial background is centered above the top edge, so it is lightest at the top
        // middle and darkens to black within 70% of the width.
        backgroundShader = new RadialGradient(w / 2f, -100*sw, w * 0.7f, new int[]{0xFF051026, 0xFF020612, 0xFF000000}, new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP);

        ringGradient = new LinearGradient(ringRect.left, ringRect.top, ringRect.left, ringRect.bottom, new int[]{0xFF030303, 0xFF0F1013, 0xFF030303}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);

        int[] bodyColors = (goldColors != null) ? goldColors : new int[]{0xFF5C3800, 0xFF8A5A00, 0xFF5C3800};
        bodyGradient = new LinearGradient(headerRect.left, headerRect.top, headerRect.right, headerRect.bottom, bodyColors, null, Shader.TileMode.CLAMP);

        innerGradient = new LinearGradient(innerRect.left, innerRect.top, innerRect.right, innerRect.bottom, new int[]{0xFFB38600, 0xFFFFD700, 0xFFFFF1A8, 0xFFD49A00, 0xFF9E6B00}, new float[]{0f, 0.25f, 0.5f, 0.75f, 1f}, Shader.TileMode.CLAMP);

        int[] liveColors = new int[]{0xFFFF5555, 0xFFFF1E1E, 0xFF990000, 0xFF4A0000};
        // The button gradients are vertical and depend only on the button's top and bottom, which
        // are the same in both modes, so moving the left edge keeps them valid.
        liveButtonGradient = new LinearGradient(0f, buttonRect.top, 0f, buttonRect.bottom, liveColors, new float[]{0f, 0.2f, 0.8f, 1f}, Shader.TileMode.CLAMP);

        int[] previewColors = new int[]{0xFF475569, 0xFF334155, 0xFF1E293B, 0xFF0F172A};
        previewButtonGradient = new LinearGradient(0f, buttonRect.top, 0f, buttonRect.bottom, previewColors, new float[]{0f, 0.2f, 0.8f, 1f}, Shader.TileMode.CLAMP);

        // Each size change restarts the looping animations; startAnimations stops the existing
        // ones first, so they never run twice.
        if (animationEnabled) startAnimations();
    }

    /**
     * Cria e inicia as ValueAnimators de shimmer, pulso, varredura de brilho e pontos dos cantos.
     */
    public final void startAnimations() {
        // Stopping first lets this run repeatedly, from attach, size changes and speed changes. It
        // also cancels any countdown fade in progress.
        stopAnimations();

        shimmerAnimator = ValueAnimator.ofFloat(-1.5f, 3.5f);
        // Speed 1 gives 5000 ms and speed 2 gives 2500 ms; durations are truncated to whole
        // milliseconds.
        shimmerAnimator.setDuration((long)(5000 / animationSpeed));
        shimmerAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        shimmerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        shimmerAnimator.addUpdateListener(animation -> { shimmerPosition = (float)animation.getAnimatedValue(); invalidate(); });

        pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
        pulseAnimator.setDuration((long)(1400 / animationSpeed));
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // The pulse and dot animators reverse on each repeat, so their values ramp from 0 to 1 and
        // back; shimmer and sweep jump back to their start value instead.
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.addUpdateListener(animation -> { buttonPulse = (float)animation.getAnimatedValue(); invalidate(); });

        sweepAnimator = ValueAnimator.ofFloat(0f, 1f);
        sweepAnimator.setDuration((long)(6000 / animationSpeed));
        sweepAnimator.setInterpolator(new LinearInterpolator());
        sweepAnimator.setRepeatCount(ValueAnimator.INFINITE);
        sweepAnimator.addUpdateListener(animation -> { sweepProgress = (float)animation.getAnimatedValue(); invalidate(); });

        dotAnimator = ValueAnimator.ofFloat(0f, 1f);
        dotAnimator.setDuration((long)(2500 / animationSpeed));
        dotAnimator.setRepeatCount(ValueAnimator.INFINITE);
        dotAnimator.setRepeatMode(ValueAnimator.REVERSE);
        dotAnimator.addUpdateListener(animation -> { dotProgress = (float)animation.getAnimatedValue(); invalidate(); });

        shimmerAnimator.start();
        pulseAnimator.start();
        sweepAnimator.start();
        dotAnimator.start();
    }

    /**
     * Cancels and drops all five animators, including the countdown fade. Their last written
     * values remain, so later frames draw the frozen state.
     */
    public final void stopAnimations() {
        if (shimmerAnimator != null) { shimmerAnimator.cancel(); shimmerAnimator = null; }
        if (pulseAnimator != null) { pulseAnimator.cancel(); pulseAnimator = null; }
        if (sweepAnimator != null) { sweepAnimator.cancel(); sweepAnimator = null; }
        if (dotAnimator != null) { dotAnimator.cancel(); dotAnimator = null; }
        if (countdownAnimator != null) { countdownAnimator.cancel(); countdownAnimator = null; }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the animations when the view returns to a window, since detaching stopped them.
        if (animationEnabled) startAnimations();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Stopping before detaching keeps animators from invalidating a view that is no longer in
        // a window.
        stopAnimations();
        super.onDetachedFromWindow();
    }

    public void setLogo(Bitmap bitmap) {
        // Wraps the bitmap with this view's resources; onDraw then scales it into logoRect like
        // any other drawable.
        logo = new BitmapDrawable(getResources(), bitmap);
        invalidate();
    }

    public void setLogo(Drawable drawable) {
        logo = drawable;
        invalidate();
    }

    public void setHeaderTitle(String title) {
        // Null or empty titles are ignored; a valid title also switches the display back to text
        // mode.
        if (title == null || title.isEmpty()) return;
        this.headerTitle = title;
        this.headerTitleMode = TitleMode.TEXT;
        invalidate();
        requestLayout();
    }

    public void setTitle(String title) { setHeaderTitle(title); }
    
    public TitleMode getHeaderTitleMode() { return headerTitleMode; }
    public HeaderMode getHeaderMode() { return headerMode; }

    public void setHeaderTitleImage(Drawable image) {
        titleImage = image;
        // A null image clears titleImage without changing the mode; onDraw then draws text because
        // its image check fails.
        if (image != null) headerTitleMode = TitleMode.IMAGE;
        invalidate();
        requestLayout();
    }

    public void setHeaderTitleMode(TitleMode mode) {
        if (mode == null) return;
        headerTitleMode = mode;
        invalidate();
        requestLayout();
    }

    public void setHeaderMode(HeaderMode mode) {
        this.headerMode = mode;
        // Before the view has a size, only the field changes; onSizeChanged later builds the
        // button rectangle for the stored mode.
        int w = getWidth(), h = getHeight();
        // Reposiciona o botão sem recalcular os gradientes
        if (w > 0 && h > 0) {
            float sw = w / 870f;
            float buttonLeft = 655f * sw;
            if (headerMode == HeaderMode.PREVIEW) buttonLeft = 620f * sw;
            // The same rectangle as onSizeChanged builds for this mode.
            buttonRect.set(buttonLeft, 26f * sw, 830f * sw, 127f * sw);
        }
        invalidate();
    }

    public void setCountdownTime(long time) {
        // The height depends on whether a countdown shows, so turning it on or off re-measures.
        if ((time > 0) != (countdownTime > 0)) requestLayout();
        // The check above reads the old countdownTime, so it must run before the field is
        // overwritten.
        this.countdownTime = time;
        // For the sequence 4200, 3900, 3000 the displayed seconds are 5, 4 and 3, so the fade runs
        // on each call; 4200 followed by 4100 shows 5 both times and skips it.
        long secondsLeft = (999 + time) / 1000;
        if (time > 0) {
            // Anima o número apenas quando o segundo exibido muda
            if (secondsLeft != lastSecondsLeft) {
                lastSecondsLeft = secondsLeft;
                // Cancelling the previous fade restarts countdownAlpha from 0 so that two fades
                // never write the value at once.
                if (countdownAnimator != null) countdownAnimator.cancel();
                countdownAnimator = ValueAnimator.ofFloat(0f, 1f);
                countdownAnimator.setDuration(300);
                countdownAnimator.addUpdateListener(animation -> { countdownAlpha = (float)animation.getAnimatedValue(); invalidate(); });
                countdownAnimator.start();
            }
        } else {
            // Resetting to -1 makes the next positive time animate even if it shows the same
            // second as before.
            lastSecondsLeft = -1;
        }
        invalidate();
    }

    public void setHeaderTitleTextSize(float sizePx) { setTitleTextSize(sizePx); }
    public void setTitleTextSize(float sizePx) { titleTextSize = sizePx; invalidate(); }
    public void setHeaderLiveText(String text) { setLiveText(text); }
    /**
     * Null or empty text is ignored; longer text is shrunk at draw time to the button's width
     * limit.
     */
    public void setLiveText(String text) { if (text != null && !text.isEmpty()) { this.liveText = text; invalidate(); requestLayout(); } }

    public void setHeaderLogo(Drawable drawable) { this.logo = drawable; invalidate(); requestLayout(); }
    /**
     * If the resource cannot be loaded the logo is cleared, and onDraw then falls back to the
     * app_logo drawable when one exists.
     */
    public void setHeaderLogo(int resId) { try { setHeaderLogo(getContext().getDrawable(resId)); } catch (Exception e) { logo = null; invalidate(); requestLayout(); } }
    /**
     * On failure the title image is dropped and the display returns to text mode.
     */
    public void setHeaderTitleImage(int resId) { try { setHeaderTitleImage(getContext().getDrawable(resId)); } catch (Exception e) { titleImage = null; headerTitleMode = TitleMode.TEXT; invalidate(); requestLayout(); } }

    public void setTitleTypeface(Typeface tf) { if (tf != null) { titleTypeface = tf; invalidate(); } }

    public void setGoldColors(int[] colors) {
        // Fewer than two colors are rejected, since the gradient needs at least two. Once the view
        // is laid out, onSizeChanged reruns at the current size to rebuild bodyGradient, which
        // also restarts the looping animations if they are enabled.
        if (colors == null || colors.length < 2) return;
        goldColors = colors;
        int w = getWidth(), h = getHeight();
        if (w > 0 && h > 0) onSizeChanged(w, h, w, h);
        invalidate();
    }

    public void setTitleGradient(int[] colors) {
        // onDraw reads these colors when it builds the title gradient on each frame, spacing them
        // evenly because no positions are given. Like setGoldColors, this rejects fewer than two
        // colors and reruns onSizeChanged once laid out.
        if (colors == null || colors.length < 2) return;
        titleGradientColors = colors;
        int w = getWidth(), h = getHeight();
        if (w > 0 && h > 0) onSizeChanged(w, h, w, h);
        invalidate();
    }

    public void setAnimationEnabled(boolean enabled) {
        // Disabling also hides the corner sparkles, which onDraw draws only while animation is
        // enabled.
        this.animationEnabled = enabled;
        if (enabled) startAnimations(); else stopAnimations();
        invalidate();
    }

    /**
     * Only positive speeds are accepted, which keeps every duration finite and non-negative;
     * running animations restart at the new speed.
     */
    public void setAnimationSpeed(float speed) { if (speed > 0) { this.animationSpeed = speed; if (animationEnabled) startAnimations(); } }

    /**
     * Optional title gradient colors; null keeps the default four-stop gold.
     */
    public int[] titleGradientColors;

}
