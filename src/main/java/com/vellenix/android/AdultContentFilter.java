/*
 * Decides whether a movie, a series or plain text looks like adult content by matching it against
 * a fixed term list, and filters lists by that decision. The two filter methods and isAdultItem,
 * isAdultEntry and isAdultText all end in matchesAdultTerm. It joins the given strings, runs them
 * through normalizeText and tests each term in list order until one hits. Terms are normalized the
 * same way on every call, so an accented term such as "pornô" matches "porno" in the text.
 */
package com.vellenix.android;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class AdultContentFilter {
    private static final List ADULT_TERMS;
    public static final AdultContentFilter INSTANCE = new AdultContentFilter();

    static {
        List<String> strList = CollectionsKt.listOf(new String[]{"adulto", "adultos", "adult", "adults", "xxx", "x x x", "+18", "18+", "18 anos", "porn", "porno", "pornô", "pornografia", "sex", "sexo", "sexual", "sexy", "erotic", "erotico", "erótico", "erotica", "erótica", "hentai", "henta", "onlyfans", "redtube", "xvideos", "xnxx", "brazzers", "playboy", "private", "hot", "hotflix", "adult swim", "novinha", "novinhas", "nude", "nudes", "nua", "nuas", "pelada", "peladas"});
        ADULT_TERMS = strList;
    }

    private AdultContentFilter() {
    }

    // Lowercases, strips accents, replaces anything but a-z, 0-9, '+' and space, and collapses whitespace.
    private final String normalizeText(String input) {
        // Example: "Pornô Café!" becomes "porno cafe". NFD splits ô and é into a base letter plus
        // a mark, and the marks are dropped. Then "!" becomes a space, and the trailing space is
        // trimmed.
        return StringsKt.trim(new Regex("\\s+").replace(new Regex("[^a-z0-9+ ]").replace(new Regex("\\p{InCombiningDiacriticalMarks}+").replace(Normalizer.normalize(input.toLowerCase(Locale.ROOT), Normalizer.Form.NFD), ""), " "), " ")).toString();
    }

    /**
     * Returns a new list, in input order, holding only the elements for which isAdultEntry is
     * false. Each element must be a SeriesItem or the cast fails.
     */
    public final List filterOutAdultEntries(List items) {
        ArrayList arrayList = new ArrayList();
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            if (!INSTANCE.isAdultEntry((SeriesItem) next)) {
                arrayList.add(next);
            }
        }
        return arrayList;
    }

    /**
     * Same as filterOutAdultEntries, but for MovieItem elements, which are checked by name,
     * category and URL.
     */
    public final List filterOutAdultItems(List items) {
        ArrayList arrayList = new ArrayList();
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            if (!INSTANCE.isAdultItem((MovieItem) next)) {
                arrayList.add(next);
            }
        }
        return arrayList;
    }

    /**
     * A null or blank string gives false, because matchesAdultTerm drops nulls and returns false
     * on blank input.
     */
    public final boolean isAdultText(String str) {
        return matchesAdultTerm(str);
    }

    public final boolean isAdultItem(MovieItem movie) {
        if (movie == null) {
            // A missing movie counts as adult, so both filters drop null elements.
            return true;
        }
        return matchesAdultTerm(movie.getNome(), movie.getCategory(), movie.getUrl());
    }

    public final boolean isAdultEntry(SeriesItem series) {
        if (series == null) {
            return true;
        }
        return matchesAdultTerm(series.getName(), series.getCategory());
    }

    public final boolean matchesAdultTerm(String... values) {
        // Null values are dropped and the rest joined with spaces, so name and category can
        // together match a multi-word term. For example, name "Filme 18" and category "Anos"
        // become "filme 18 anos", which hits "18 anos".
        String joinedValues = CollectionsKt.joinToString(ArraysKt.filterNotNull(values), " ", "", "", -1, "...", null);
        if (StringsKt.isBlank(joinedValues)) {
            return false;
        }
        String normalizedValues = normalizeText(joinedValues);
        if (StringsKt.isBlank(normalizedValues)) {
            return false;
        }
        // The padding lets the whole-word check below find a term at the very start or end of the
        // text.
        String paddedValues = " " + normalizedValues + " ";
        List list = ADULT_TERMS;
        if ((list instanceof Collection) && list.isEmpty()) {
            return false;
        }
        for (Object term : list) {
            String normalized = INSTANCE.normalizeText((String) term);
            boolean matches;
            if (StringsKt.isBlank(normalized)) {
                matches = false;
            } else if (Intrinsics.areEqual(normalized, "porn")) {
                // These two match as substrings regardless of the length rule below, so "porn"
                // (four characters) also hits inside "pornstar".
                matches = StringsKt.contains(normalizedValues, "porn", false);
            } else if (Intrinsics.areEqual(normalized, "henta")) {
                matches = StringsKt.contains(normalizedValues, "henta", false);
            } else if (!StringsKt.contains(normalized, " ", false) && !StringsKt.contains(normalized, "+", false) && normalized.length() > 4) {
                matches = StringsKt.contains(normalizedValues, normalized, false);
            } else {
                // Short terms and terms with spaces or '+' only match as whole words.
                matches = StringsKt.contains(paddedValues, " " + normalized + " ", false);
            }
            if (matches) {
                return true;
            }
        }
        return false;
    }
}
