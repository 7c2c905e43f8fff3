/*
 * Turns note lines into styled Android text. render first calls renderBlocks, which joins the
 * lines and strips list, quote and fence markers while adding block spans. renderBlocks then hides
 * inline markers with NoDisplaySpan rather than deleting them. From that point the characters are
 * never edited, only spanned, so every later regex match range is a valid setSpan range on the
 * same builder. render then adds, in order, heading color, hashtag links, search highlights, goto
 * links (which undo hiding and emphasis inside them) and keyword links. styleLine and
 * styleTypeSpan style single list rows on their own. FileLinkSpan opens a readable file, or
 * otherwise starts a search.
 */
package app.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.qualefen.noname.howmm.HowmmResults;

import kotlin.sequences.Sequence;
import kotlin.text.MatchGroupCollection;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;

/** リストやコード等、Markdownに準拠した表示やリンクの文字列装飾を行う。 */
public final class MarkdownRenderer {
    /** 唯一のインスタンス。 */
    public static final MarkdownRenderer INSTANCE = new MarkdownRenderer();

    private MarkdownRenderer() {}

    /** リマインダーの種類ごとの文字色。 */
    private static final EnumMap<Reminder.ReminderType, Integer> typeColors = new EnumMap<>(Reminder.ReminderType.class);
    static {
        // styleTypeSpan reads this map; a type with no entry gets no spans at all.
        typeColors.put(Reminder.ReminderType.APPT,     Color.BLACK);
        typeColors.put(Reminder.ReminderType.DEADLINE, 0xFF960000);
        typeColors.put(Reminder.ReminderType.NOTE,     Color.BLUE);
        typeColors.put(Reminder.ReminderType.SOMEDAY,  0xFF007800);
    }

    /**
     * Markdown中の箇条書きの行にマッチさせる正規表現。
     * "-"、"+"、"*" のいずれかで始まる行に対応する。グループ1は先頭の空白、グループ2は本文。
     * @see #renderBlocks(List, Context)
     */
    private static final Regex BULLET_PATTERN = new Regex("^( *)[-+*] (.*)$");

    /**
     * Markdown中の番号付きリストの行にマッチさせる正規表現。
     * グループ1は先頭の空白、グループ2は番号、グループ3は本文。
     * @see #BULLET_PATTERN
     * @see #renderBlocks(List, Context)
     */
    private static final Regex NUMBERED_PATTERN = new Regex("^( *)([0-9]+\\.) (.*)$");

    /**
     * Markdown中の引用の行にマッチさせる正規表現。
     * @see #renderBlocks(List, Context)
     */
    private static final Regex QUOTE_PATTERN = new Regex("^> (.*)$");

    /**
     * Markdown中の斜体の範囲にマッチさせる正規表現。
     * 記号の連続と区別するため、前後に記号以外の文字があることを条件にしている。
     * 改行にまたがる指定やエスケープには未対応。
     * @see #renderBlocks(List, Context)
     */
    private static final Regex EMPHASIS_PATTERN = new Regex("[^*_]([*_])([^*_]+?)(\\1)[^*_]");

    /**
     * Markdown中の太字の範囲にマッチさせる正規表現。
     * @see #EMPHASIS_PATTERN
     * @see #renderBlocks(List, Context)
     */
    private static final Regex STRONG_PATTERN = new Regex("[^*_](\\*\\*|__)([^*_]+?)(\\1)[^*_]");

    /**
     * Markdown中のインラインコードにマッチさせる正規表現。
     * @see #renderBlocks(List, Context)
     */
    private static final Regex CODE_PATTERN = new Regex("(`)([^`]+)(`)");

    /**
     * Markdown中の画像参照にマッチさせる正規表現。グループ1は画像のパスまたはcontent URI。
     * @see #renderBlocks(List, Context)
     */
    private static final Regex IMAGE_PATTERN = new Regex("!\\[.+]\\((.+)\\)");

    /**
     * メモ本文を装飾する。Markdownのブロックとインライン要素を装飾したうえで、
     * 見出し行の色付け、ハッシュタグ・goto・キーワードのリンク化、検索語のハイライトを行う。
     *
     * @param text 装飾前の各行
     * @param highlight ハイライトする検索語の正規表現。nullならハイライトしない
     * @param context コンテキスト
     * @return 内容に従い装飾された文字列
     */
    public SpannableStringBuilder render(List<String> text, Regex highlight,
                                         Context context) {
        // The text returned here is final; every step below only adds or removes spans, so match
        // offsets need no adjustment.
        SpannableStringBuilder ssb = renderBlocks(text, context);

        /* "=" で始まる行を色付けする。 */
        Iterator it = new Regex("^\\s*=.*", RegexOption.MULTILINE).findAll(ssb, 0).iterator();
        while (it.hasNext()) {
            MatchResult matchResult = (MatchResult) it.next();
            // getLast() is an inclusive last index, so +1 turns it into the exclusive end that
            // setSpan expects. Every match range below follows this rule.
            ssb.setSpan(new ForegroundColorSpan(0xFF000096),
                        matchResult.getRange().getFirst(),
                        matchResult.getRange().getLast() + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        it = SearchKt.getHashtagRegex().findAll(ssb, 0).iterator();
        while (it.hasNext()) {
            MatchResult matchResult = (MatchResult) it.next();
            List groupValues = matchResult.getGroupValues();
            // The last group value is the link target; when the pattern has no groups, this is the
            // whole match.
            ssb.setSpan(new FileLinkSpan((String) groupValues.get(groupValues.size() - 1)),
                        matchResult.getRange().getFirst(),
                        matchResult.getRange().getLast() + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (highlight != null) {
            // Matches are searched in the rendered text, so markers removed by renderBlocks can't
            // be highlighted, while hidden ones still can.
            Sequence<MatchResult> res = highlight.findAll(ssb, 0);
            if (res != null) {
                it = res.iterator();
                while (it.hasNext()) {
                    MatchResult matchResult = (MatchResult) it.next();
                    ssb.setSpan(new BackgroundColorSpan(0xFF00FFFF),
                                matchResult.getRange().getFirst(),
                                matchResult.getRange().getLast() + 1,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        /* gotoリンクの範囲ではMarkdownの記号を隠したり強調したりしない。 */
        it = SearchKt.getGoToRegex().findAll(ssb, 0).iterator();
        // This pass must follow renderBlocks, because it removes the spans that renderBlocks
        // added.
        while (it.hasNext()) {
            MatchResult m = (MatchResult) it.next();
            List groupValues = m.getGroupValues();
            ssb.setSpan(new FileLinkSpan((String) groupValues.get(groupValues.size() - 1)),
                        m.getRange().getFirst(),
                        m.getRange().getLast() + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // getSpans returns any span that overlaps the link range, so backticks or asterisks
            // that are even partly inside a goto stay visible and the link text shows as written.
            NoDisplaySpan[] spans = ssb.getSpans(
                    m.getRange().getFirst(), m.getRange().getLast() + 1, NoDisplaySpan.class);
            for (NoDisplaySpan span : spans) {
                ssb.removeSpan(span);
            }

            // Emphasis is dropped the same way, so a goto target never renders bold or italic.
            BoldItalicSpan[] italicSpans = ssb.getSpans(
                    m.getRange().getFirst(), m.getRange().getLast() + 1, BoldItalicSpan.class);
            for (BoldItalicSpan span : italicSpans) {
                ssb.removeSpan(span);
            }
        }

        /* 登録されたキーワードをリンクにする。 */
        for (String word : DatabaseHolder.getDatabase().getComeFromWords()) {
            // Each stored keyword is matched literally: it is note text, and its link searches it
            // as plain words.
            Iterator wit = new Regex(Regex.Companion.escape(word)).findAll(ssb, 0).iterator();
            while (wit.hasNext()) {
                MatchResult m = (MatchResult) wit.next();
                ssb.setSpan(new FileLinkSpan(word),
                            m.getRange().getFirst(),
                            m.getRange().getLast() + 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return ssb;

    }

    /**
     * 一覧表示用に1行を装飾する。見出し行とcome-fromの色付け、検索語のハイライトを行う。
     * @see #render(List, Regex, Context)
     */
    public SpannableString styleLine(String text, Regex highlight) {
        SpannableString s = new SpannableString(text);

        // Without MULTILINE, ^ matches only at the start of the string. For example, "  = Title"
        // gets the whole-string color, while "a = b" does not.
        if (new Regex("^\\s*=.*").containsMatchIn(text)) {
            s.setSpan(new ForegroundColorSpan(0xFF000096),
                    0,
                    s.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // find returns only the first come-from match, so later ones on the same line stay
        // uncolored.
        MatchResult firstMatch = SearchKt.getComeFromRegex().find(text, 0);
        if (firstMatch != null) s.setSpan(
                new ForegroundColorSpan(0xFF009600),
                firstMatch.getRange().getFirst(),
                firstMatch.getRange().getLast() + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (highlight != null) {
            // Ranges come from the plain input text, which here is the same as the
            // SpannableString's characters.
            Sequence<MatchResult> mRes = highlight.findAll(text, 0);
            if (mRes != null) {
                Iterator it = mRes.iterator();
                while (it.hasNext()) {
                    MatchResult m = (MatchResult) it.next();
                    s.setSpan(new BackgroundColorSpan(0xFF00FFFF),
                            m.getRange().getFirst(),
                            m.getRange().getLast() + 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        return s;
    }

    /**
     * リマインダーの種類に応じた文字色を付ける。
     * nowが0なら黄色、負なら桃色の背景を付け、正なら背景は付けない。
     * @see #styleLine(String, Regex)
     */
    public SpannableString styleTypeSpan(CharSequence text, Reminder.ReminderType type, int now) {
        SpannableString spannableString = new SpannableString(text);
        // An unmapped type returns the copy with no foreground and no background span.
        Integer it = typeColors.get(type);
        if (it == null) {
            return spannableString;
        }
        int color = it;
        spannableString.setSpan(new ForegroundColorSpan(color),
                0,
                spannableString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        BackgroundColorSpan background;
        if (now == 0) {
            background = new BackgroundColorSpan(0xFFFFD500);
        } else {
            if (now >= 0) {
                return spannableString;
            }
            background = new BackgroundColorSpan(0xFFFF7DF0);
        }
        // The background covers the whole text, the same range as the foreground color.
        spannableString.setSpan(background,
                0,
                spannableString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * 各行を連結し、コードブロック・箇条書き・番号付きリスト・引用のブロック要素と、
     * インラインコード・斜体・太字・画像のインライン要素を装飾する。
     * @see #render(List, Regex, Context)
     */
    private SpannableStringBuilder renderBlocks(List<String> lines, Context context) {
        // Every indent below is a count scaled by density into pixels.
        float density = context.getResources().getDisplayMetrics().density;
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        /* ``` で囲まれたコードブロックの中かどうか。 */
        boolean inCode = false;
        Iterator<String> iterator = lines.iterator();
        while (iterator.hasNext()) {
            String line = iterator.next();

            // pref is where this line's output starts; the block span set later runs from pref to
            // the end, including the appended newline.
            int pref = ssb.length();
            // Fence lines, including ones like "```java", are not appended, so they vanish from
            // the output. An unclosed fence makes every remaining line code.
            if (line.startsWith("```")) {
                inCode = !inCode;
                continue;
            }
            Object span;
            if (inCode) {
                ssb.append(line + '\n');
                // An empty code line adds only its newline and gets no span.
                if (line.length() <= 0) {
                    continue;
                }
                ssb.setSpan(new TypefaceSpan("monospace"),
                        pref,
                        ssb.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // This size span is applied by the shared setSpan after the branches, alongside
                // the monospace span set just above.
                span = new RelativeSizeSpan(0.8F);
            } else {
                /* 字下げの基準となる幅 */
                int refer = DatabaseHolder.getDatabase().getFontSize();
                // The bullet pattern is tested before the numbered one, and the numbered before
                // the quote. A line such as "- 1. x" is therefore a bullet with body "1. x". The
                // marker and leading spaces are dropped; gap counts those spaces.
                MatchResult res = BULLET_PATTERN.find(line, 0);
                if (res != null) {
                    String body = (String) res.getGroupValues().get(2);
                    int gap = ((String) res.getGroupValues().get(1)).length();
                    ssb.append(body + '\n');
                    // Integer division happens before scaling. With refer 16, gap 2 and density 2,
                    // the first argument is (4 + 16) * 2 = 40.0 and the second is 32 / 6 ≈ 5.33.
                    // With refer 18 and gap 1, the first is 13 * density.
                    span = new CircleBulletSpan((refer / 4 + gap * refer / 2) * density,
                            refer * density / 6);
                } else {
                    res = NUMBERED_PATTERN.find(line, 0);
                    if (res != null) {
                        String body = (String) res.getGroupValues().get(3);
                        int gap = ((String) res.getGroupValues().get(1)).length();
                        ssb.append(body + '\n');
                        // Group 2 keeps its dot; "  3. item" passes "3." with gap 2 and body
                        // "item".
                        span = new NumberedSpan((String) res.getGroupValues().get(2),
                                (refer / 4 + gap * refer / 2) * density,
                                refer * density / 6);
                    } else {
                        res = QUOTE_PATTERN.find(line, 0);
                        // A line matching no pattern is appended unchanged with no block span.
                        if (res == null) {
                            ssb.append(line + '\n');
                            continue;
                        }
                        // Only the leading "> " is removed. The margin is refer * density
                        // truncated to int; for example, 16 * 2.5 gives 40.
                        ssb.append((String) res.getGroupValues().get(1) + '\n');
                        ssb.setSpan(new LeadingMarginSpan.Standard((int) (refer * density)),
                                pref,
                                ssb.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        span = new QuoteSpan();
                    }
                }
            }
            ssb.setSpan(span,
                    pref,
                    ssb.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Inline code must come before the emphasis and strong passes: they skip any range that
        // holds a TypefaceSpan, which this pass and code blocks create. Backticks are hidden, not
        // removed, so offsets stay put.
        Iterator it = CODE_PATTERN.findAll(ssb, 0).iterator();
        while (it.hasNext()) {
            MatchResult m = (MatchResult) it.next();
            MatchGroupCollection groups = m.getGroups();

            ssb.setSpan(new TypefaceSpan("monospace"),
                    groups.get(2).getRange().getFirst(), groups.get(2).getRange().getLast() + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new RelativeSizeSpan(0.8f),
                    groups.get(2).getRange().getFirst(), groups.get(2).getRange().getLast() + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new NoDisplaySpan(),
                    groups.get(1).getRange().getFirst(), groups.get(1).getRange().getLast() + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new NoDisplaySpan(),
                    groups.get(3).getRange().getFirst(), groups.get(3).getRange().getLast() + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /* コードや引用の中は斜体にしない。 */
        it = EMPHASIS_PATTERN.findAll(ssb, 0).iterator();
        // The pattern consumes one non-marker character on each side. So "a *b* c" matches with
        // group 2 "b", while "**b**" does not, because group 2 can't start with "*". A marker at
        // the very start or end of the text has no such neighbour and is not matched.
        while (it.hasNext()) {
            MatchResult m = (MatchResult) it.next();
            MatchGroupCollection groups = m.getGroups();

            // getSpans finds spans that overlap the content range. A TypefaceSpan marks code and a
            // QuoteSpan marks a quote line; either one skips the match.
            TypefaceSpan[] spans1 = ssb.getSpans(
                    groups.get(2).getRange().getFirst(), groups.get(2).getRange().getLast() + 1, TypefaceSpan.class);
            QuoteSpan[] spans2 = ssb.getSpans(
                    groups.get(2).getRange().getFirst(), groups.get(2).getRange().getLast() + 1, QuoteSpan.class);

            if (spans1.length == 0 && spans2.length == 0) {
                ssb.setSpan(new BoldItalicSpan(2),
                        groups.get(2).getRange().getFirst(), groups.get(2).getRange().getLast() + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new NoDisplaySpan(),
                        groups.get(1).getRange().getFirst(), groups.get(1).getRange().getLast() + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new NoDisplaySpan(),
                        groups.get(3).getRange().getFirst(), groups.get(3).getRange().getLast() + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        /* コードや引用の中は太字にしない。 */
        it = STRONG_PATTERN.findAll(ssb, 0).iterator();
        // The backreference makes the closing marker equal the opening one. So "x**b**y" matches
        // with group 2 "b", while "x**b__y" does not.
        while (it.hasNext()) {
            MatchResult m = (MatchResult) it.next();
            MatchGroupCollection groups = m.getGroups();

            TypefaceSpan[] spans1 = ssb.getSpans(
                    groups.get(2).getRange().getFirst(), groups.get(2).getRange().getLast() + 1, TypefaceSpan.class);
            QuoteSpan[] spans2 = ssb.getSpans(
                    groups.get(2).getRange().getFirst(), groups.get(2).getRange().getLast() + 1, QuoteSpan.class);

            if (spans1.length == 0 && spans2.length == 0) {
                ssb.setSpan(new BoldItalicSpan(1),
                        groups.get(2).getRange().getFirst(), groups.get(2).getRange().getLast() + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new NoDisplaySpan(),
                        groups.get(1).getRange().getFirst(), groups.get(1).getRange().getLast() + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new NoDisplaySpan(),
                        groups.get(3).getRange().getFirst(), groups.get(3).getRange().getLast() + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        it = IMAGE_PATTERN.findAll(ssb, 0).iterator();
        while (it.hasNext()) {
            MatchResult m = (MatchResult) it.next();
            List groupValues = m.getGroupValues();

            String pathStr = (String) groupValues.get(1);
            // A "content:" value is treated as a content URI; anything else is treated as a file
            // path.
            if (pathStr.startsWith("content:")) {
                ImageSpan span = new ImageSpan(context, Uri.parse((String) groupValues.get(1)));
                // The span is kept only when its drawable loaded. Otherwise the raw "![...](...)"
                // text stays visible.
                if (span.getDrawable() != null) {
                    ssb.setSpan(span,
                            m.getRange().getFirst(),
                            m.getRange().getLast() + 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                // decodeFile returns null for a missing or undecodable file, and the text is then
                // left as is.
                Bitmap bitmap = BitmapFactory.decodeFile(pathStr);
                if (bitmap != null) {
                    // The image span covers the whole match, including the alt text and path.
                    ssb.setSpan(new ImageSpan(context, bitmap),
                            m.getRange().getFirst(), m.getRange().getLast() + 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        return ssb;
    }

    /**
     * タップされたときに、読めるファイルならそのファイルを開き、そうでなければ文字列で検索するリンク。
     * @see #render(List, Regex, Context)
     */
    public static final class FileLinkSpan extends ClickableSpan {
        public FileLinkSpan(String mString) {
            super();
            this.mString = mString;
        }

        /**
         * This string serves both as a file path and as a search query, depending on whether the
         * file can be read.
         */
        private final String mString;

        @Override
        public void onClick(View v) {
            Context context = v.getContext();

            Intent intent;
            File file = new File(mString);
            // Readability alone picks the branch, so an unreadable path, or any non-path word,
            // becomes a search.
            if (file.canRead()) {
                String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
                String mime = "*/*";
                if (extension != null) {
                    Locale locale = Locale.US;
                    mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(locale));
                    if (mime == null) mime = "*/*";
                }

                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), mime);
                // The same file URI is sent both as the data and as EXTRA_STREAM.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            } else {
                intent = new Intent(context, HowmmResults.class);
                // The search query is the link string. CLEAR_TOP reuses an existing instance of
                // the results activity in the task, along with the activities above it.
                intent.setAction(Intent.ACTION_SEARCH);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(SearchManager.QUERY, mString);
            }

            context.startActivity(intent);
        }
    }

}
