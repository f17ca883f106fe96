/*
 * Renders a subset of Markdown as a vertical stack of views, one per block. The constructor walks
 * the lines once and, at each position, picks a fenced code block, a pipe table, a blank spacer or
 * a text line (heading, bullet, quote or paragraph). Each branch advances the index by itself.
 * Text goes through label, which calls inline and appendStyles to apply links, bold and code spans
 * and then makes bare http(s) URLs tappable; a code block then gets its text back literally.
 */
package ru.veldalio.crm;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AiMarkdownView extends LinearLayout {
    AiMarkdownView(Context context, String markdown) {
        super(context); setOrientation(VERTICAL);
        // CRLF becomes LF; limit -1 keeps trailing empty strings, so trailing blank lines still
        // become spacers.
        String[] lines = (markdown == null ? "" : markdown).replace("\r\n", "\n").split("\n", -1);
        for (int index = 0; index < lines.length;) {
            String line = lines[index];
            if (line.trim().startsWith("```")) {
                // Collects lines up to the closing fence, dropping any text on the opening fence
                // line; an unclosed fence takes the rest of the text.
                StringBuilder code = new StringBuilder(); for (index++; index < lines.length && !lines[index].trim().startsWith("```"); index++) { if (code.length() > 0) code.append('\n'); code.append(lines[index]); }
                // Skips the closing fence only if there is one.
                if (index < lines.length) index++;
                TextView text = label(code.toString(), 14); text.setText(code.toString()); text.setTypeface(Typeface.MONOSPACE); text.setHorizontallyScrolling(true); text.setBackgroundColor(Color.rgb(241, 242, 244));
                HorizontalScrollView scroll = new HorizontalScrollView(context); scroll.addView(text, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); continue;
            }
            // A table starts only when a line containing a pipe is followed by a separator row
            // such as "|---|:--:|"; index += 2 consumes the header and the separator together.
            if (index + 1 < lines.length && line.contains("|") && separator(lines[index + 1])) {
                List<String[]> rows = new ArrayList<>(); rows.add(cells(line)); index += 2;
                while (index < lines.length && lines[index].contains("|") && !lines[index].trim().isEmpty()) rows.add(cells(lines[index++]));
                // Body rows ran while lines contained a pipe and were not blank; each row gets
                // exactly its own cells, so row lengths may differ.
                TableLayout table = new TableLayout(context);
                // Row 0 is the header: darker background and bold cells.
                for (int r = 0; r < rows.size(); r++) { TableRow row = new TableRow(context); row.setBackgroundColor(r == 0 ? Color.rgb(232, 234, 236) : Color.rgb(247, 248, 249));
                    for (String cell : rows.get(r)) { TextView text = label(cell.trim(), 15); text.setMinWidth(dp(105)); text.setMaxWidth(dp(230)); if (r == 0) text.setTypeface(null, Typeface.BOLD); row.addView(text); }
                    table.addView(row); }
                HorizontalScrollView scroll = new HorizontalScrollView(context); scroll.addView(table); addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); continue;
            }
            // Each blank line becomes its own 6dp spacer, so consecutive blank lines stack.
            if (line.trim().isEmpty()) { addView(new View(context), new LayoutParams(1, dp(6))); index++; continue; }
            // A heading needs 1 to 6 '#' characters followed by a space: "## Pins" gives heading=2
            // and "Pins" at 18sp, while "#tag" stays plain text.
            int heading = 0; while (heading < line.length() && line.charAt(heading) == '#') heading++; boolean isHeading = heading > 0 && heading <= 6 && line.length() > heading && line.charAt(heading) == ' ';
            // Bullets are detected on the trimmed line, so indented items also become "• "; the ">
            // " prefix is stripped only at column 0.
            if (isHeading) line = line.substring(heading + 1); if (line.trim().startsWith("- ") || line.trim().startsWith("* ")) line = "• " + line.trim().substring(2); if (line.startsWith("> ")) line = line.substring(2);
            TextView text = label(line, isHeading ? 18 : 16); if (isHeading) text.setTypeface(null, Typeface.BOLD); addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); index++;
        }
    }

    /**
     * Needs at least two columns of three or more dashes, with optional colons, so a lone "---"
     * rule never starts a table.
     */
    private static boolean separator(String line) { return line.trim().matches("\\|?\\s*:?-{3,}:?\\s*(\\|\\s*:?-{3,}:?\\s*)+\\|?"); }
    /**
     * Strips one outer pipe on each side, then splits with -1 to keep empty cells: "| a || b |"
     * gives " a ", "", " b ".
     */
    private static String[] cells(String line) { String value = line.trim(); if (value.startsWith("|")) value = value.substring(1); if (value.endsWith("|")) value = value.substring(0, value.length() - 1); return value.split("\\|", -1); }
    /**
     * Labels are selectable and use LinkMovementMethod so that URLSpans respond to taps.
     */
    private TextView label(String text, int size) { TextView view = new TextView(getContext()); view.setTextSize(size); view.setTextColor(Color.rgb(35, 35, 35)); view.setLinkTextColor(Color.rgb(30, 100, 165)); view.setPadding(dp(4), dp(5), dp(4), dp(5)); view.setLineSpacing(dp(2), 1.10f); view.setTextIsSelectable(true); view.setText(inline(text)); view.setMovementMethod(LinkMovementMethod.getInstance()); return view; }

    private CharSequence inline(String text) {
        // Each [text](http...) link is replaced by its text carrying a URLSpan; the text between
        // links goes through appendStyles.
        SpannableStringBuilder result = new SpannableStringBuilder(); Matcher link = Pattern.compile("\\[([^\\]]+)\\]\\((https?://[^\\s)]+)\\)").matcher(text); int last = 0;
        while (link.find()) { appendStyles(result, text.substring(last, link.start())); int start = result.length(); result.append(link.group(1)); result.setSpan(new URLSpan(link.group(2)), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); last = link.end(); }
        appendStyles(result, text.substring(last)); Matcher url = Patterns.WEB_URL.matcher(result); while (url.find()) { String value = url.group(); if ((value.startsWith("https://") || value.startsWith("http://")) && result.getSpans(url.start(), url.end(), URLSpan.class).length == 0) result.setSpan(new URLSpan(value), url.start(), url.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); } return result;
    }

    private void appendStyles(SpannableStringBuilder result, String text) {
        int index = 0; while (index < text.length()) {
            // The marker is "**" or a backtick, and the search for its closing pair starts after
            // the opening marker.
            String marker = text.startsWith("**", index) ? "**" : text.charAt(index) == '`' ? "`" : ""; int end = marker.isEmpty() ? -1 : text.indexOf(marker, index + marker.length());
            // A span is added only if at least one character lies between the markers; otherwise,
            // as in "****" or an unmatched "**", characters are copied literally. For example, "a
            // **b** c" gives "a b c" with b in bold.
            if (end > index + marker.length()) { int start = result.length(); result.append(text.substring(index + marker.length(), end)); result.setSpan(marker.equals("**") ? new StyleSpan(Typeface.BOLD) : new TypefaceSpan("monospace"), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); index = end + marker.length(); }
            else result.append(text.charAt(index++));
        }
    }
    /**
     * Converts dp to pixels and rounds; at density 2.75, 105dp gives 288.75 and so 289px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
