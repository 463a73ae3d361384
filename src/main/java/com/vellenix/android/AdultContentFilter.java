package com.vellenix.android;

import G1.n_2;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import l1.g_2;
import l1.m_2;

public final class AdultContentFilter {
    private static final List ADULT_TERMS;
    public static final AdultContentFilter INSTANCE = new AdultContentFilter();

    static {
        List<String> strList = m_2.n(new String[]{"adulto", "adultos", "adult", "adults", "xxx", "x x x", "+18", "18+", "18 anos", "porn", "porno", "pornô", "pornografia", "sex", "sexo", "sexual", "sexy", "erotic", "erotico", "erótico", "erotica", "erótica", "hentai", "henta", "onlyfans", "redtube", "xvideos", "xnxx", "brazzers", "playboy", "private", "hot", "hotflix", "adult swim", "novinha", "novinhas", "nude", "nudes", "nua", "nuas", "pelada", "peladas"});
        ADULT_TERMS = strList;
    }

    private AdultContentFilter() {
    }

    // Lowercases, strips accents, replaces anything but a-z, 0-9, '+' and space, and collapses whitespace.
    private final String normalizeText(String input) {
        return n_2.G0(new G1.j_2("\\s+").g(new G1.j_2("[^a-z0-9+ ]").g(new G1.j_2("\\p{InCombiningDiacriticalMarks}+").g(Normalizer.normalize(input.toLowerCase(Locale.ROOT), Normalizer.Form.NFD), ""), " "), " ")).toString();
    }

    /**
     * Returns a new list and leaves the input untouched. Every element must be a SeriesItem or the
     * cast throws.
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

    public final boolean isAdultText(String str) {
        return matchesAdultTerm(str);
    }

    public final boolean isAdultItem(MovieItem movie) {
        if (movie == null) {
            // A null movie counts as adult, so the filters drop nulls rather than pass them on.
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
        // All values are joined with spaces, so a multi-word term such as "adult swim" can match
        // across a name ending in "adult" and a category starting with "swim".
        String joinedValues = m_2.O(g_2.z(values), " ", null, null, 0, null, null, 62, null);
        if (n_2.u(joinedValues)) {
            return false;
        }
        String normalizedValues = normalizeText(joinedValues);
        if (n_2.u(normalizedValues)) {
            return false;
        }
        // Padding lets whole-word checks also match at the very start and end. " filme hot "
        // contains " hot ", while "hotel" does not.
        String str = " " + normalizedValues + " ";
        List list = ADULT_TERMS;
        if ((list instanceof Collection) && list.isEmpty()) {
            return false;
        }
        for (Object term : list) {
            // Terms are normalized on every call, so accented entries like "pornô" reduce to the
            // same form as their plain spellings. '+' survives, which keeps "+18" distinct from
            // "18".
            String normalized = INSTANCE.normalizeText((String) term);
            boolean matches;
            if (n_2.u(normalized)) {
                matches = false;
            } else if (z1.k_2.a(normalized, "porn")) {
                // "porn" and "henta" are four or five characters but are forced to substring
                // matching, so "pornografia" and "hentai" hit even where the listed forms do not.
                matches = n_2.A(normalizedValues, "porn", false, 2, null);
            } else if (z1.k_2.a(normalized, "henta")) {
                matches = n_2.A(normalizedValues, "henta", false, 2, null);
            } else if (!n_2.A(normalized, " ", false, 2, null) && !n_2.A(normalized, "+", false, 2, null) && normalized.length() > 4) {
                matches = n_2.A(normalizedValues, normalized, false, 2, null);
            } else {
                // Short terms and terms with spaces or '+' only match as whole words.
                matches = n_2.A(str, " " + normalized + " ", false, 2, null);
            }
            if (matches) {
                return true;
            }
        }
        return false;
    }
}
