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

/**
 * Holds up to four untyped slots whose meaning depends on which constructor and methods are used;
 * casts in each method fix the type expected there.
 */
public final class StyledText {

    public Object url;
    public Object text;
    public Object spans;
    public Object language;

    /**
     * In this form the first slot holds the map storage that toArray, getEntry and release read.
     */
    public StyledText(ArrayMapStorage hashMap) {
        this.url = hashMap;
    }

    /**
     * Equal when sizes match and one contains all of the other; a set that throws on null or
     * foreign elements counts as unequal instead of propagating.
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

    /**
     * Returns null when there is no text; otherwise applies each listed span, then whole-text URL
     * and locale spans.
     */
    public SpannableString buildSpannable() {
        if (this.text == null) {
            return null;
        }
        SpannableString spannableString = new SpannableString((String) this.text);
        if (this.spans != null) {
            Iterator it = ((List) this.spans).iterator();
            while (it.hasNext()) {
                StringAttribute span = (StringAttribute) it.next();
                // Ordinal 0 marks verbatim speech, 1 a locale range; any other kind is skipped.
                int i = EnumOrdinals.ordinalOf(span.type);
                if (i != 0) {
                    if (i == 1) {
                        Locale forLanguageTag = Locale.forLanguageTag(((LocaleStringAttribute) span).locale);
                        LocaleSpan localeSpan = new LocaleSpan(forLanguageTag);
                        spannableString.setSpan(localeSpan, span.start, span.end, 0);
                    }
                } else {
                    TtsSpan build = new TtsSpan.Builder("android.type.verbatim").build();
                    spannableString.setSpan(build, span.start, span.end, 0);
                }
            }
        }
        String str = (String) this.url;
        // An empty URL or language adds no span, the same as null.
        if (str != null && !str.isEmpty()) {
            spannableString.setSpan(new URLSpan((String) this.url), 0, ((String) this.text).length(), 0);
        }
        String str2 = (String) this.language;
        if (str2 != null && !str2.isEmpty()) {
            spannableString.setSpan(new LocaleSpan(Locale.forLanguageTag((String) this.language)), 0, ((String) this.text).length(), 0);
        }
        return spannableString;
    }

    /**
     * Follows the Collection.toArray contract: grows the array when too small and writes a null
     * terminator just past the last entry when there is room.
     */
    public Object[] toArray(Object[] objArr, int index) {
        int size = ((ArrayMapStorage) this.url).size;
        if (objArr.length < size) {
            objArr = (Object[]) Array.newInstance(objArr.getClass().getComponentType(), size);
        }
        for (int i = 0; i < size; i++) {
            objArr[i] = getEntry(i, index);
        }
        if (objArr.length > size) {
            objArr[size] = null;
        }
        return objArr;
    }

    // Keys and values are stored interleaved, two slots per entry.
    public Object getEntry(int i, int i2) {
        // Entry 3 with offset 1 reads slot 7: (3 << 1) + 1.
        return ((ArrayMapStorage) this.url).array[(i << 1) + i2];
    }

    public void release(int i) {
        ((ArrayMapStorage) this.url).removeAt(i);
    }

    public File getLibraryFile(Context context) {
        ((LoaderSettings) this.spans).getClass();
        return new File(context.getDir("lib", 0), System.mapLibraryName("flutter"));
    }

    public void logFormatted(String str, Object... objArr) {
        String format = String.format(Locale.US, str, objArr);
        // Formatting happens even when no log settings exist, so a bad format string still throws.
        if (((LogSettings) this.url) != null) {
            FlutterJNI.log(format);
        }
    }

    public StyledText() {
    }
}
