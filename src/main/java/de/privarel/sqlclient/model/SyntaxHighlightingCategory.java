package de.privarel.sqlclient.model;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import de.privarel.sqlclient.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Categories of SQL syntax, each with its pattern and colour. Later categories are applied over
 * earlier ones, so a keyword inside a string or comment takes the colour of the string or comment.
 */
public enum SyntaxHighlightingCategory {
    KEYWORD("(?i)\\b(select|from|where|and|or|not|in|is|null|like|between|exists|as|on|join|inner|"
            + "left|right|outer|full|cross|group|by|order|asc|desc|having|union|all|distinct|top|"
            + "limit|offset|insert|into|values|update|set|delete|create|alter|drop|table|view|index|"
            + "primary|key|foreign|references|default|case|when|then|else|end|begin|commit|rollback|"
            + "declare|exec|execute|with|count|sum|avg|min|max)\\b", R.color.syntax_keyword),
    NUMBER("\\b\\d+(\\.\\d+)?\\b", R.color.syntax_number),
    STRING("'([^']|'')*'?|\"[^\"]*\"?", R.color.syntax_string),
    COMMENT("--[^\\n]*|/\\*(.|\\n)*?(\\*/|$)", R.color.syntax_comment);

    private final Pattern pattern;
    private final int colorResourceId;
    private int color;

    SyntaxHighlightingCategory(String regex, int colorResourceId) {
        this.pattern = Pattern.compile(regex);
        this.colorResourceId = colorResourceId;
    }

    /**
     * Read the colours of the categories
     * @param context android context
     */
    public static void initialize(Context context) {
        for (SyntaxHighlightingCategory category : values()) {
            category.color = context.getResources().getColor(category.colorResourceId);
        }
    }

    /**
     * Colour the SQL in the text, replacing the colours of the previous pass
     * @param text editable text of the editor
     */
    public static void highlight(Editable text) {
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            text.removeSpan(span);
        }
        for (SyntaxHighlightingCategory category : values()) {
            Matcher matcher = category.pattern.matcher(text);
            while (matcher.find()) {
                text.setSpan(new ForegroundColorSpan(category.color), matcher.start(), matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
