/*
 * Checks StyledText, whose public fields are assigned directly and which serves several roles.
 * With text, ranged attributes, a URL and a language, it builds a SpannableString. Built around an
 * ArrayMapStorage, it reads keys or values out of the interleaved array and removes entries. It
 * also compares sets, names the engine library file and writes formatted log lines. Some tests put
 * objects of other types into the spans and url fields, because getLibraryFile and logFormatted
 * read their settings from those slots.
 */
package app.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;

import collection.ArrayMapStorage;

import io.flutter.view.LocaleStringAttribute;
import io.flutter.view.StringAttribute;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import logging.LogSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StyledTextTest {
    /**
     * Sets a StringAttribute's kind and range and returns the same object, so a
     * LocaleStringAttribute keeps its own type and can be cast back.
     */
    private static StringAttribute span(StringAttribute span, StringAttribute.Kind kind, int start, int end) {
        span.type = kind;
        span.start = start;
        span.end = end;
        return span;
    }

    @Test
    public void buildSpannableSpansTheListedRangesThenTheWholeText() {
        StyledText styled = new StyledText();
        // With no text set yet, buildSpannable returns null.
        assertNull(styled.buildSpannable());
        // A locale range over "world", characters 6 to 11 of "hello world".
        LocaleStringAttribute french = (LocaleStringAttribute) span(new LocaleStringAttribute(), StringAttribute.Kind.LOCALE, 6, 11);
        french.locale = "fr";
        styled.text = "hello world";
        // A SPELL_OUT range over "hello" (0 to 5), then the French range. The listed ranges are
        // spanned before the whole-text language span, which is why the French LocaleSpan comes
        // first below.
        styled.spans = List.of(span(new StringAttribute(), StringAttribute.Kind.SPELL_OUT, 0, 5), french);
        styled.url = "https://example.org";
        styled.language = "de";
        SpannableString spannable = styled.buildSpannable();

        TtsSpan[] tts = spannable.getSpans(0, 11, TtsSpan.class);
        assertEquals(1, tts.length);
        // A SPELL_OUT attribute becomes a TtsSpan of TYPE_VERBATIM that ends where the attribute
        // ends, at 5.
        assertEquals(TtsSpan.TYPE_VERBATIM, tts[0].getType());
        assertEquals(5, spannable.getSpanEnd(tts[0]));
        LocaleSpan[] locales = spannable.getSpans(0, 11, LocaleSpan.class);
        assertEquals("fr", locales[0].getLocale().getLanguage());
        assertEquals(6, spannable.getSpanStart(locales[0]));
        // The language field adds a second LocaleSpan starting at 0. The URL span below runs to
        // the end of the text, 11.
        assertEquals("de", locales[1].getLocale().getLanguage());
        assertEquals(0, spannable.getSpanStart(locales[1]));
        URLSpan[] urls = spannable.getSpans(0, 11, URLSpan.class);
        assertEquals("https://example.org", urls[0].getURL());
        assertEquals(11, spannable.getSpanEnd(urls[0]));

        // With no spans and an empty url and language, no span of any type is added.
        styled.spans = null;
        styled.url = "";
        styled.language = "";
        assertEquals(0, styled.buildSpannable().getSpans(0, 11, Object.class).length);
    }

    @Test
    public void arrayMapViewReadsKeysAndValuesAndRemoves() {
        ArrayMapStorage storage = new ArrayMapStorage();
        // Three entries stored as pairs: key i sits at index 2i and its value at 2i+1, so "v2" is
        // at index 5.
        storage.array = new Object[] {"k0", "v0", "k1", "v1", "k2", "v2"};
        storage.size = 3;
        StyledText view = new StyledText(storage);
        // Offset 0 picks the keys.
        assertArrayEquals(new String[] {"k0", "k1", "k2"}, view.toArray(new String[0], 0));
        Object[] values = {"x", "x", "x", "x", "x"};
        // Offset 1 picks the values. The passed array has 5 slots for 3 values, so slot 3 is set
        // to null and slot 4 keeps its "x", as with Collection.toArray.
        assertArrayEquals(new Object[] {"v0", "v1", "v2", null, "x"}, view.toArray(values, 1));
        // getEntry(2, 1) reads array[2 * 2 + 1], the value of entry 2.
        assertEquals("v2", view.getEntry(2, 1));
        // release(1) goes through removeAt: the later pairs shift down two slots and the freed
        // tail is set to null, leaving size 2 with v0 and v2.
        view.release(1);
        assertArrayEquals(new Object[] {"v0", "v2"}, view.toArray(new Object[0], 1));
    }

    @Test
    public void equalSetsComparesContentsAndSwallowsNullErrors() {
        Set<String> set = new HashSet<>(Arrays.asList("a", "b"));
        // The same instance, and two different set types with equal contents, both count as equal.
        assertTrue(StyledText.equalSets(set, set));
        assertTrue(StyledText.equalSets(set, new TreeSet<>(set)));
        assertFalse(StyledText.equalSets(set, new HashSet<>(Arrays.asList("a"))));
        // A List with the same elements is not equal, because only sets compare.
        assertFalse(StyledText.equalSets(set, Arrays.asList("a", "b")));
        // The sizes match but one side holds null, which the TreeSet cannot look up. The call must
        // return false rather than throw.
        assertFalse(StyledText.equalSets(new TreeSet<>(set), new HashSet<>(Arrays.asList("a", null))));
    }

    @Test
    public void libraryFileAndFormattedLog() {
        Context context = RuntimeEnvironment.getApplication();
        StyledText styled = new StyledText();
        // getLibraryFile takes the loader settings from the spans field, so a LoaderSettings
        // object is put there.
        styled.spans = new LoaderSettings();
        // The expected path is libflutter.so inside the app's private "lib" directory.
        assertEquals(new File(context.getDir("lib", 0), "libflutter.so"), styled.getLibraryFile(context));

        // logFormatted takes its log settings from the url field.
        styled.url = new LogSettings();
        styled.logFormatted("%d devices", 2);
        // ShadowLog keeps every line logged in the test, and the last one must hold the formatted
        // text.
        assertEquals("2 devices", ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1).msg);
        // A mismatched argument, "two" for %d, makes the formatting throw, and logFormatted does
        // not catch it.
        assertThrows(IllegalFormatException.class, () -> new StyledText().logFormatted("%d", "two"));
    }
}
