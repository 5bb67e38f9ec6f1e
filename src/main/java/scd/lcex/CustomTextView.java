/*
 * Draws text stretched to fill the content width, either by widening the gaps between words or by
 * widening the gap after every character, and paints registered link texts over it in a highlight
 * color. onDraw calls justifyText, which walks each layout line and picks a scaled or plain
 * drawing routine. It then calls highlightLink, which finds each link's line and repeats the same
 * position maths so the highlight lands on the text. Links must be added with addLink before
 * setTextWithLink, which attaches the click spans and switches highlighting on. With justification
 * off, TextView draws as usual.
 */
package scd.lcex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.Gravity;

import android.support.v7.widget.AppCompatTextView;
import android.support.v4.util.Pair;

import java.util.ArrayList;

public class CustomTextView extends AppCompatTextView {

    // Settings.
    private boolean mJustify = true;
    /**
     * Passed by onDraw to choose word-gap stretching (true) or per-character stretching (false).
     */
    private boolean mJustifyScaleSpaceOnly = true;
    /**
     * Compared by exact value in the draw switches, so only LEFT, CENTER and RIGHT are told apart;
     * combined values such as TOP|LEFT fall to the default and draw left.
     */
    private int mGravity = Gravity.LEFT;
    /**
     * Subtracted from every computed gap width, in pixels per gap.
     */
    private int mAdjustX = 0;
    private float mSkewX = 0.0f;

    // Link texts with their click spans.
    private ArrayList<Pair<String, ClickableSpan>> mLink = null;
    /**
     * Set by setTextWithLink; until then highlightLink draws nothing.
     */
    private boolean mLinkPrepared = false;

    // Colors.
    private TextPaint mHighlightPaint = null;


    /**
     * No gravity attribute is read here or in the two-argument constructor, so mGravity stays
     * Gravity.LEFT.
     */
    public CustomTextView(Context context) {
        super(context, null);
        // A copy of the main paint taken now, so later changes to the main paint, such as
        // setTextSkewX, do not reach the highlight paint; only its color is set apart.
        mHighlightPaint = new TextPaint(getPaint());
        mHighlightPaint.setColor(0xff41A6FF);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHighlightPaint = new TextPaint(getPaint());
        mHighlightPaint.setColor(0xff41A6FF);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mHighlightPaint = new TextPaint(getPaint());
        mHighlightPaint.setColor(0xff41A6FF);

        // Reads android:gravity, defaulting to TOP|LEFT, which the draw switches treat as left.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.gravity });
        mGravity = a.getInteger(0, Gravity.TOP | Gravity.LEFT);
        a.recycle();
    }


    /**
     * invalidate makes the mode change show on the next frame.
     */
    public void setTextJustification(boolean enabled) {
        mJustify = enabled;
        invalidate();
    }

    public void setTextSkewX(float skewX) {
        mSkewX = skewX;
        // Applied to the main paint only; mHighlightPaint keeps the skew it had when it was
        // copied.
        getPaint().setTextSkewX(mSkewX);
    }

    /**
     * Takes effect on the next redraw, since no invalidate is issued here.
     */
    public void setTextAdjustX(int adjustX) {
        mAdjustX = adjustX;
    }

    @Override
    public void setGravity(int gravity) {
        // Stored for the custom drawing, and passed on for TextView's own when justification is off.
        mGravity = gravity;
        super.setGravity(gravity);
    }

    /**
     * Must be called before setTextWithLink; duplicates are kept and each is applied in turn.
     */
    public void addLink(String link, ClickableSpan span) {
        if (mLink == null) mLink = new ArrayList<>();
        mLink.add(new Pair<>(link, span));
    }

    /**
     * Without any addLink call the text is set plainly and highlighting stays off. Each link gets
     * its span at its first occurrence only; links not found in the text are skipped here but stay
     * in mLink.
     */
    public void setTextWithLink(String text) {
        if (mLink == null) {
            setText(text);
            return;
        }
        mLinkPrepared = true;

        SpannableStringBuilder ssb = SpannableStringBuilder.valueOf(text);

        for (Pair<String, ClickableSpan> pair : mLink) {
            String link = pair.first;
            ClickableSpan span = pair.second;

            int linkStart = text.indexOf(link);
            if (linkStart < 0) continue;

            int linkEnd = linkStart + link.length();

            ssb.setSpan(span, linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // LinkMovementMethod routes touches on the ClickableSpans to their onClick.
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(ssb);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Justified mode skips super.onDraw entirely, so anything TextView would draw itself is
        // not drawn. It draws inside the padding.
        if (mJustify) {
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop());
            justifyText(canvas, mJustifyScaleSpaceOnly);
            highlightLink(canvas, mJustifyScaleSpaceOnly);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }


    }

    /**
     * Color and drawable state are copied into the paint by hand because super.onDraw, which would
     * do that, is skipped. The first baseline is placed one text size below the top and each line
     * adds getLineHeight, so textSize 40 and line height 48 give baselines 40, 88, 136.
     */
    private void justifyText(Canvas canvas, boolean scaleSpaceOnly) {

        TextPaint textPaintObj = getPaint();

        textPaintObj.setColor(getCurrentTextColor());
        textPaintObj.drawableState = getDrawableState();
        Layout tvLayout = getLayout();

        int viewWidth = this.getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        String textHere = getText().toString();
        float yStart = getTextSize();
        int lineNum = getLineCount();

        if (scaleSpaceOnly) {

            for (int i = 0; i < lineNum; i++) {

                int startLine = tvLayout.getLineStart(i);
                int endLine = tvLayout.getLineEnd(i);
                // Layout lines keep their trailing space or newline, which needScale inspects; the
                // last line and lines ending a paragraph are drawn unscaled, all others are
                // stretched to the full width.
                String lineString = textHere.substring(startLine, endLine);

                // Check whether to use sides alignment or default alignment.
                if (needScale(lineString) && i < lineNum - 1) drawScaledSpacesText(lineString, yStart, viewWidth, canvas);
                else drawNonScaledText(lineString, yStart, viewWidth, canvas);
                yStart += this.getLineHeight();

            }

        } else {

            for (int i = 0; i < lineNum; i++) {

                int startLine = tvLayout.getLineStart(i);
                int endLine = tvLayout.getLineEnd(i);
                String lineString = textHere.substring(startLine, endLine);

                // Check whether to use sides alignment or default alignment.
                if (needScale(lineString) && i < lineNum - 1) drawScaledAllText(lineString, startLine, endLine, yStart, textHere, viewWidth, canvas);
                else drawNonScaledText(lineString, yStart, viewWidth, canvas);
                yStart += this.getLineHeight();

            }

        }

    }



    /**
     * Gaps are counted as the spaces inside the trimmed line, while every space's width is
     * removed: for "ab cd ef" in width 100, with the six letters measuring 60, there are 2 gaps of
     * (100-60)/2 = 20 pixels each, minus mAdjustX.
     */
    private void drawScaledSpacesText(String line, float yAxis, int viewWidth, Canvas canvas) {
        // Side to side scaling on Canvas.

        TextPaint paint = getPaint();

        String lineClean = line.replaceAll(" ", "");
        line = line.trim();
        float gapSize = (line.length() - lineClean.length());
        float gapWidth = ((viewWidth - paint.measureText(lineClean)) / gapSize) - mAdjustX;

        int indexAtWords = 0;

        // indexAtWords is an int, so each += truncates the float advance to whole pixels; the loop
        // also stops once x reaches the view width.
        while (indexAtWords < viewWidth) {

            // Find whitespace.
            int index = line.indexOf(" ");

            if (index < 0) {

                // Last word, print it and quit.
                canvas.drawText(line, indexAtWords, yAxis, paint);
                break;

            } else {

                // Print word until next whitespace.
                String word = line.substring(0, index);

                // Print word.
                canvas.drawText(word, indexAtWords, yAxis, paint);
                indexAtWords += (paint.measureText(word) + gapWidth);
                // Drops the word and the single space after it; a run of spaces yields empty words
                // that still take a gap.
                line = line.substring(index + 1);
            }
        }
    }

    /**
     * Spreads the leftover width over every character of the trimmed line: width 100, a line
     * measuring 80 and 10 characters give 2 pixels after each character, minus mAdjustX.
     */
    private void drawScaledAllText(String line, int startLine, int endLine, float yAxis, String textHere, int viewWidth, Canvas canvas) {
        // Side to side scaling on Canvas.

        TextPaint paint = getPaint();

        String lineTrimmed = line.trim();
        float gapWidth = (viewWidth - StaticLayout.getDesiredWidth(textHere, startLine, endLine, paint)) / lineTrimmed.length() - mAdjustX;

        float indexAtWords = 0;

        for (int i = 0; i < lineTrimmed.length(); i++) {

            String word = String.valueOf(lineTrimmed.charAt(i));

            canvas.drawText(word, indexAtWords, yAxis, paint);
            // Each character advances by its own measured width plus the gap, building positions
            // left to right from 0.
            indexAtWords += StaticLayout.getDesiredWidth(word, paint) + gapWidth;

        }
    }

    /**
     * Positions are measured against the content width, which sits inside the padding the canvas
     * was translated by.
     */
    private void drawNonScaledText(String line, float yAxis, int viewWidth, Canvas canvas) {
        // Default on Canvas.

        TextPaint paint = getPaint();

        switch (mGravity) {
            case Gravity.LEFT:      canvas.drawText(line, 0, yAxis, paint);     break;
            case Gravity.CENTER:    canvas.drawText(line, (viewWidth / 2f) - paint.measureText(line)/2, yAxis, paint);  break;
            case Gravity.RIGHT:     canvas.drawText(line, viewWidth - paint.measureText(line), yAxis, paint);   break;
            default:                canvas.drawText(line, 0, yAxis, paint);     break; // Left if invalid value.
        }

    }



    /**
     * Finds each link by its first occurrence, rebuilds its baseline the same way justifyText
     * does, then reruns that line's drawing maths to overdraw the link in mHighlightPaint.
     */
    private void highlightLink(Canvas canvas, boolean scaleSpaceOnly) {

        if (!mLinkPrepared) return;

        Layout tvLayout = getLayout();

        int viewWidth = this.getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        String fullText = getText().toString();

        for (Pair<String, ClickableSpan> pair : mLink) {

            String linkText = pair.first;

            int strLinkStart = fullText.indexOf(linkText);
            if (strLinkStart < 0) continue;

            int linkLine = tvLayout.getLineForOffset(strLinkStart);
            float yAxis = getLineHeight() * linkLine + getTextSize();
            int startLine = tvLayout.getLineStart(linkLine);
            int endLine = tvLayout.getLineEnd(linkLine);
            String lineString = fullText.substring(startLine, endLine);

            // Check whether to use sides alignment or default alignment.
            if (needScale(lineString) && linkLine < getLineCount() - 1) {
                // Must pick the same routine justifyText used for this line, or the highlight
                // lands at other positions than the text beneath it.
                if (scaleSpaceOnly) highlightScaledSpacesText(linkText, lineString, yAxis, viewWidth, canvas);
                else highlightScaledAllText(linkText, lineString, startLine, endLine, yAxis, fullText, viewWidth, canvas);
            } else {
                highlightNonScaledText(linkText, lineString, yAxis, viewWidth, canvas);
            }

        }

    }

    /**
     * Replays drawScaledSpacesText's walk so each word gets the same x; when the remaining line
     * starts with the link, the link's word count is loaded and that many words are redrawn in the
     * highlight paint.
     */
    private void highlightScaledSpacesText(String linkText, String line, float yAxis, int viewWidth, Canvas canvas) {
        TextPaint paint = getPaint();

        String lineClean = line.replaceAll(" ", "");
        line = line.trim();
        float gapSize = (line.length() - lineClean.length());
        float gapWidth = ((viewWidth - paint.measureText(lineClean)) / gapSize) - mAdjustX;

        int countHighlightWords = 0;
        int indexAtWords = 0;

        while (indexAtWords < viewWidth) {

            // A link "read more" sets the count to 2, so the current word and the next one are
            // highlighted.
            if (line.startsWith(linkText)) countHighlightWords = linkText.split(" ").length;

            // Find whitespace.
            int index = line.indexOf(" ");
            if (index < 0) {
                if (countHighlightWords > 0) canvas.drawText(line, indexAtWords, yAxis, mHighlightPaint);
                break;
            }

            // Print word until next whitespace.
            String word = line.substring(0, index);

            // Print word.
            if (countHighlightWords > 0) {
                countHighlightWords--;
                canvas.drawText(word, indexAtWords, yAxis, mHighlightPaint);
            }

            // Kept identical to drawScaledSpacesText, including the int truncation, so the
            // highlight stays aligned.
            indexAtWords += (paint.measureText(word) + gapWidth);
            line = line.substring(index + 1);
        }
    }

    /**
     * Replays drawScaledAllText's per-character positions and redraws only the characters that
     * fall inside the link's first occurrence in the trimmed line.
     */
    private void highlightScaledAllText(String linkText, String line, int startLine, int endLine, float yAxis, String textHere, int viewWidth, Canvas canvas) {
        TextPaint paint = getPaint();

        String lineTrimmed = line.trim();
        float gapWidth = (viewWidth - StaticLayout.getDesiredWidth(textHere, startLine, endLine, paint)) / lineTrimmed.length() - mAdjustX;

        float indexAtWords = 0;

        // Searched in the trimmed line so the index matches the loop's character positions.
        int indexLink = lineTrimmed.indexOf(linkText);

        for (int i = 0; i < lineTrimmed.length(); i++) {

            String word = String.valueOf(lineTrimmed.charAt(i));

            if (indexLink >= 0 && i >= indexLink && i < indexLink + linkText.length()) {
                canvas.drawText(word, indexAtWords, yAxis, mHighlightPaint);
            }

            indexAtWords += StaticLayout.getDesiredWidth(word, paint) + gapWidth;

        }
    }

    /**
     * The link's x offset is the measured width of the text before it, added to the line's start x
     * for the current gravity as drawNonScaledText computes it.
     */
    private void highlightNonScaledText(String linkText, String line, float yAxis, int viewWidth, Canvas canvas) {
        int indexHighlightWords = line.indexOf(linkText);
        if (indexHighlightWords < 0) return;
        TextPaint paint = getPaint();

        float indexAtWords = paint.measureText(line.substring(0, indexHighlightWords));

        switch (mGravity) {
            case Gravity.LEFT:      canvas.drawText(linkText, indexAtWords, yAxis, mHighlightPaint); break;
            case Gravity.CENTER:    canvas.drawText(linkText, (viewWidth / 2f) - paint.measureText(line)/2 + indexAtWords, yAxis, mHighlightPaint);  break;
            case Gravity.RIGHT:     canvas.drawText(linkText, viewWidth - paint.measureText(line) + indexAtWords, yAxis, mHighlightPaint);   break;
            default:                canvas.drawText(linkText, indexAtWords, yAxis, mHighlightPaint); break; // Left by default.
        }
    }



    /**
     * Empty lines and lines ending in a newline stay unscaled; callers also exclude the last line.
     */
    private boolean needScale(final String line) {

        if (line.length() == 0) return false;
        return (line.charAt(line.length() - 1) != '\n');

    }


}
