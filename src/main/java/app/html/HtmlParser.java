/*
 * Converts text marked up with bracketed tags into an Android Spanned. A Tokenizer splits the
 * input into words, single spaces and tags, and fromHtml appends the text to a SpanBuilder,
 * pushing a span on each start tag and popping it on the matching end tag. A deque of open tag
 * names checks that tags nest and close in order. Supported tags are b, i, h1 to h6, a with an
 * href attribute, and the empty tag br. Every problem goes through reportError, which only logs
 * unless strictMode is set.
 */
package app.html;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

public class HtmlParser {
    /**
     * Relative text sizes indexed by heading level minus one, so h1 scales by 1.5 and h6 keeps the
     * normal size.
     */
    private static final float[] SIZE_SCALES = {1.5f, 1.4f, 1.3f, 1.2f, 1.1f, 1f};
    private static final Logger LOG = LoggerFactory.getLogger("ResourceText");
    private static final Pattern TAG_ATTR_PATTERN = Pattern.compile(
            "\\s*([a-zA-Z]+)\\s*=\\s*\"((([^\"\\\\])|\\\\\")*?)\"");

    /**
     * Static, so it is shared by all callers; when true, the first reported problem throws an
     * IllegalStateException instead of only logging a warning.
     */
    public static boolean strictMode = false;

    /**
     * Example: "[b]Hi[/b] there" gives "Hi there" with bold over "Hi". Any spans still pending at
     * the end are closed by build and reach to the end of the text.
     */
    public static Spanned fromHtml(String html) {
        SpanBuilder builder = new SpanBuilder();
        Deque<String> openedTags = new ArrayDeque<>();
        Token token;
        Tokenizer tokenizer = new Tokenizer(html);
        while ((token = tokenizer.nextToken()) != null) {
            if (token.isTag()) {
                if (token.type == Token.TokenType.TAG_START) {
                    handleStartTag(html, builder, openedTags, token.value, token.attributes);
                } else if (token.type == Token.TokenType.TAG_END) {
                    handleEndTag(html, builder, openedTags, token.value);
                } else if (token.type == Token.TokenType.TAG_EMPTY) {
                    handleEmptyTag(html, builder, openedTags, token.value, token.attributes);
                }
            } else {
                builder.append(token.value);
            }
        }
        if (!openedTags.isEmpty()) {
            reportError("Tags {} have not been closed in string '{}'", openedTags, html);
        }
        return builder.build();
    }

    private static void handleEmptyTag(String html, SpanBuilder builder, Deque<String> openedTags, String tag, Map<String, String> attributes) {
        if (tag.equals("br")) {
            builder.append('\n');
        } else {
            reportError("Unsupported empty tag '{}' in string '{}'", tag, html);
        }
    }

    /**
     * Pops the most recently opened name and reports a mismatch, but picks the builder action from
     * the end tag's own name, so a known end tag still pops the innermost pending span even when
     * it does not match.
     */
    private static void handleEndTag(String html, SpanBuilder builder, Deque<String> openedTags, String tag) {
        if (openedTags.isEmpty()) {
            reportError("Unexpected end tag '{}' in string '{}'", tag, html);
        } else {
            String expectedTag = openedTags.pop();
            if (!tag.equals(expectedTag)) {
                reportError("Unexpected end tag '{}', expected '{}'", tag, expectedTag);
            }
        }
        if (tag.equals("b")) {
            builder.pop();
        } else if (tag.equals("i")) {
            builder.pop();
        } else if (tag.length() == 2 && tag.startsWith("h") && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
            // Popping before appending keeps the blank line outside the heading's size and bold
            // spans.
            builder.pop();
            builder.append("\n\n");
        } else if (tag.equals("a")) {
            builder.pop();
        } else {
            reportError("Unsupported end tag '{}' in string '{}'", tag, html);
        }
    }

    /**
     * Each supported tag pushes its span. An unsupported tag gets no span, but its name is still
     * pushed so its end tag can be matched.
     */
    private static void handleStartTag(String html, SpanBuilder builder, Deque<String> openedTags, String tag, Map<String, String> attributes) {
        if (tag.equals("b")) {
            builder.pushSpan(new StyleSpan(Typeface.BOLD));
        } else if (tag.equals("i")) {
            builder.pushSpan(new StyleSpan(Typeface.ITALIC));
        } else if (tag.length() == 2 && tag.startsWith("h") && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
            // For example, h3 pushes a 1.3 size span plus bold as one group, so the matching end
            // tag closes both together.
            builder.pushSpans(new RelativeSizeSpan(SIZE_SCALES[tag.charAt(1) - '1']), new StyleSpan(Typeface.BOLD));
        } else if (tag.equals("a")) {
            // When the tag has no attributes the map is empty and this yields null; after the
            // report the link gets an empty URL.
            String s = attributes.get("href");
            if (s == null) {
                reportError("Missing attribute '{}' in tag 'a' in string '{}'", "href", html);
                s = "";
            }
            builder.pushSpan(new URLSpan(s));
        } else {
            reportError("Unsupported tag '{}' in string '{}'", tag, html);
        }
        openedTags.push(tag);
    }

    /**
     * Fills the two slf4j placeholders; in strict mode the same formatted text becomes the
     * exception message.
     */
    private static void reportError(String message, Object arg1, Object arg2) {
        LOG.warn(message, arg1, arg2);
        if (strictMode) {
            throw new IllegalStateException(MessageFormatter.format(message, arg1, arg2).getMessage());
        }
    }

    // Splits the input into words, single spaces and bracketed tags such as [b], [/b] or [br/].
    private static final class Tokenizer {
        private final String input;
        private final int length;
        private int pos = 0;

        public Tokenizer(String input) {
            this.input = input;
            length = input.length();
        }

        private boolean isDigit(char c) {
            return c >= '0' && c <= '9';
        }

        private boolean isLetter(char c) {
            return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
        }

        private boolean isNameChar(char c, boolean isStart) {
            return isStart ? isLetter(c) : (isLetter(c) || isDigit(c));
        }

        /**
         * Matches one name="value" pair starting exactly at pos, using lookingAt on a region. The
         * name is lowercased, each \" becomes a plain quote, and pos moves past the match. A
         * repeated name is reported and the later value wins. Returning false ends the attribute
         * loop in readTag.
         */
        private boolean parseAttribute(Map<String, String> attributes) {
            Matcher matcher = getAttrPattern().matcher(input);
            if (!matcher.region(pos, length).lookingAt()) return false;
            String name = matcher.group(1).toLowerCase(Locale.US);
            String value = matcher.group(2).replaceAll("\\\\\"", "\"");
            if (attributes.containsKey(name)) {
                report("Duplicate attribute at position {} in string '{}'", pos, input);
            }
            attributes.put(name, value);
            pos = matcher.end();
            return true;
        }

        /**
         * Gives up on the tag at start: the rest of the input, brackets included, becomes one word
         * token, and pos at length ends tokenizing.
         */
        private Token invalidTag(int start) {
            report("Invalid tag at position {} in string '{}'", start, input);
            pos = length;
            return Token.word(input.substring(start));
        }

        /**
         * Called with pos on '['. It reads an optional '/', a name and whitespace; a start tag may
         * then have attributes and a '/' marking it empty, and ']' must come last. Example:
         * "[br/]" gives TAG_EMPTY "br", and "[/b ]" gives TAG_END "b", while "[/b x]" fails
         * because an end tag allows nothing before ']'.
         */
        private Token readTag() {
            int start = pos;
            pos++;
            boolean closing = pos < length && input.charAt(pos) == '/';
            if (closing) {
                pos++;
            }
            if (pos == length) return invalidTag(start);
            String name = readName();
            skipWhitespace();
            Map<String, String> attributes = Collections.emptyMap();
            if (closing) {
                if (pos != length && input.charAt(pos) == ']') {
                    pos++;
                    return Token.tag(name, attributes, false, true);
                }
            } else {
                // Attributes are tried only when a letter follows. In "[b x]" the "x" has no
                // value, so the whole tag becomes a word.
                if (pos < length && isLetter(input.charAt(pos))) {
                    attributes = new HashMap<>();
                    while (parseAttribute(attributes)) ;
                    skipWhitespace();
                }
                boolean empty = pos < length && input.charAt(pos) == '/';
                if (empty) {
                    pos++;
                }
                if (pos != length && input.charAt(pos) == ']') {
                    pos++;
                    return Token.tag(name, attributes, empty, false);
                }
            }
            return invalidTag(start);
        }

        /**
         * The first character must be an ASCII letter and the rest letters or digits. The name may
         * be empty: "[]" yields a start tag named "", which is later reported as unsupported.
         */
        private String readName() {
            int start = pos;
            while (pos < length && isNameChar(input.charAt(pos), pos == start)) {
                pos++;
            }
            return input.substring(start, pos);
        }

        /**
         * The current character is always taken, so a stray ']' starts a word; the word then runs
         * until whitespace or '['.
         */
        private Token readWord() {
            int start = pos;
            pos++;
            while (pos < length) {
                char c = input.charAt(pos);
                if (Character.isWhitespace(c) || c == '[') break;
                pos++;
            }
            return Token.word(input.substring(start, pos));
        }

        private void skipWhitespace() {
            while (pos < length && Character.isWhitespace(input.charAt(pos))) {
                pos++;
            }
        }

        /**
         * Leading whitespace is skipped only on the first call. Later whitespace runs collapse
         * into one SPACE token, and a run reaching the end yields null, so trailing spaces are
         * dropped.
         */
        public Token nextToken() {
            if (pos == 0) {
                skipWhitespace();
            }
            if (pos == length) return null;
            char c = input.charAt(pos);
            if (c == '[') return readTag();
            if (Character.isWhitespace(c)) {
                skipWhitespace();
                if (pos == length) return null;
                return Token.space();
            }
            return readWord();
        }
    }

    private static class Token {
        private final TokenType type;
        private final String value;
        private final Map<String, String> attributes;

        private Token(TokenType type, String value, Map<String, String> attributes) {
            this.type = type;
            this.value = value;
            this.attributes = attributes;
        }

        private Token(TokenType type, String value) {
            this.type = type;
            this.value = value;
            this.attributes = null;
        }

        public static Token space() {
            return new Token(TokenType.SPACE, " ");
        }

        public static Token tag(String name, Map<String, String> attributes, boolean empty, boolean closing) {
            // Lowercasing here makes "[B]" and "[b]" match. End tags carry null attributes.
            name = name.toLowerCase(Locale.US);
            if (empty) {
                return new Token(TokenType.TAG_EMPTY, name, attributes);
            } else if (closing) {
                return new Token(TokenType.TAG_END, name);
            } else {
                return new Token(TokenType.TAG_START, name, attributes);
            }
        }

        public static Token word(String value) {
            return new Token(TokenType.WORD, value);
        }

        public boolean isTag() {
            return type == TokenType.TAG_START || type == TokenType.TAG_END || type == TokenType.TAG_EMPTY;
        }

        @Override
        public String toString() {
            return "Token{" +
                    "type=" + type +
                    ", value='" + value + '\'' +
                    ", attributes=" + attributes +
                    '}';
        }

        public enum TokenType {
            SPACE, WORD, TAG_START, TAG_END, TAG_EMPTY
        }
    }

    static Pattern getAttrPattern() {
        return TAG_ATTR_PATTERN;
    }

    static void report(String message, Object arg1, Object arg2) {
        reportError(message, arg1, arg2);
    }
}
