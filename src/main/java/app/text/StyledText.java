/*
 * Holder whose four untyped fields play different roles for different methods. buildSpannable
 * reads them as text parts: text, span list, url and language. toArray, getEntry and release use
 * url as an ArrayMapStorage. getLibraryFile reads spans as loader settings, and logFormatted reads
 * url as log settings. Each method casts the field it needs, so an instance only works with
 * methods that match how it was filled. equalSets is a standalone static comparison of two sets.
 */
package app.text;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;

import collection.ArrayMapStorage;

import enums.EnumOrdinals;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.view.LocaleStringAttribute;
import io.flutter.view.StringAttribute;

import logging.LogSettings;

import java.io.File;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class StyledText {

    public Object url;
    public Object text;
    public Object spans;
    public Object language;

    public StyledText(ArrayMapStorage storage) {
        this.url = storage;
    }

    /**
     * The same reference is equal. Otherwise, equal sizes plus containsAll mean equal. A set that
     * throws on null or foreign elements during containsAll counts as unequal.
     */
    public static boolean equalSets(Set set, Object obj) {
        if (set == obj) {
            return true;
        }
        if (obj instanceof Set) {
            Set set2 = (Set) obj;
            try {
                if (set.size() == set2.size() && set.containsAll(set2)) {
                    return true;
                }
            } catch (NullPointerException | ClassCastException unused) {
            }
        }
        return false;
    }

    public SpannableString buildSpannable() {
        if (this.text == null) {
            return null;
        }
        SpannableString spannableString = new SpannableString((String) this.text);
        if (this.spans != null) {
            Iterator it = ((List) this.spans).iterator();
            while (it.hasNext()) {
                StringAttribute span = (StringAttribute) it.next();
                // An ordinalOf result of 0 adds a verbatim text-to-speech span. A result of 1 adds
                // a locale span built from the attribute's language tag. Any other result adds
                // nothing.
                int ordinal = EnumOrdinals.ordinalOf(span.type);
                if (ordinal != 0) {
                    if (ordinal == 1) {
                        spannableString.setSpan(new LocaleSpan(Locale.forLanguageTag(((LocaleStringAttribute) span).locale)), span.start, span.end, 0);
                    }
                } else {
                    spannableString.setSpan(new TtsSpan.Builder("android.type.verbatim").build(), span.start, span.end, 0);
                }
            }
        }
        String url = (String) this.url;
        // The URL and language spans cover the whole text, from 0 to its length, and are added
        // after the ranged spans. Null or empty values are skipped.
        if (url != null && !url.isEmpty()) {
            spannableString.setSpan(new URLSpan(url), 0, ((String) this.text).length(), 0);
        }
        String language = (String) this.language;
        if (language != null && !language.isEmpty()) {
            spannableString.setSpan(new LocaleSpan(Locale.forLanguageTag(language)), 0, ((String) this.text).length(), 0);
        }
        return spannableString;
    }

    /**
     * Copies size entries read at the given offset, and reallocates with the same component type
     * when the array is too short. When there is room, it writes null just after the last entry;
     * for example, size 2 into length 5 leaves index 2 null.
     */
    public Object[] toArray(Object[] array, int offset) {
        int size = ((ArrayMapStorage) this.url).size;
        if (array.length < size) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
        }
        for (int i = 0; i < size; i++) {
            array[i] = getEntry(i, offset);
        }
        if (array.length > size) {
            array[size] = null;
        }
        return array;
    }

    // Keys and values are stored interleaved, two slots per entry.
    public Object getEntry(int index, int offset) {
        // With offset 0, entry i is read from slot 2i; with offset 1, from slot 2i+1. For example,
        // index 3 with offset 1 reads slot 7.
        return ((ArrayMapStorage) this.url).array[(index << 1) + offset];
    }

    public void release(int index) {
        ((ArrayMapStorage) this.url).removeAt(index);
    }

    public File getLibraryFile(Context context) {
        ((LoaderSettings) this.spans).getClass();
        return new File(context.getDir("lib", Context.MODE_PRIVATE), System.mapLibraryName("flutter"));
    }

    public void logFormatted(String format, Object... args) {
        // Formatting uses Locale.US, so numbers don't depend on the device locale. The message is
        // logged only when url is non-null; otherwise it is discarded.
        String message = String.format(Locale.US, format, args);
        if (((LogSettings) this.url) != null) {
            FlutterJNI.log(message);
        }
    }

    /**
     * The no-argument constructor leaves all four fields null, in which case buildSpannable
     * returns null.
     */
    public StyledText() {
    }
}
