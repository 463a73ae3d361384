/* Kotlin stdlib under a renamed name: kotlin.collections.CollectionsKt. Each member hands on to
 * it; joinToString's $default form passes the default values Kotlin would. */
package l1;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.random.Random;
import kotlin.sequences.Sequence;

public final class m_2 {
    private m_2() {
    }

    public static <T> List<T> k() {
        return CollectionsKt.emptyList();
    }

    @SafeVarargs
    public static <T> List<T> n(T... items) {
        return CollectionsKt.listOf(items);
    }

    public static <T> List<T> d(T item) {
        return CollectionsKt.listOf(item);
    }

    public static <T> T I(List<? extends T> list, int index) {
        return CollectionsKt.getOrNull(list, index);
    }

    public static <T> String O(Iterable<? extends T> items, CharSequence separator, CharSequence prefix,
                               CharSequence postfix, int limit, CharSequence truncated,
                               Function1<? super T, ? extends CharSequence> transform, int mask, Object marker) {
        return CollectionsKt.joinToString(items,
                (mask & 1) != 0 ? ", " : separator,
                (mask & 2) != 0 ? "" : prefix,
                (mask & 4) != 0 ? "" : postfix,
                (mask & 8) != 0 ? -1 : limit,
                (mask & 16) != 0 ? "..." : truncated,
                (mask & 32) != 0 ? null : transform);
    }

    public static int v(Iterable<?> items, int defaultSize) {
        return CollectionsKt.collectionSizeOrDefault(items, defaultSize);
    }

    public static <T> List<T> c0(Iterable<? extends T> items, int n) {
        return CollectionsKt.take(items, n);
    }

    public static <T> List<T> ai(Iterable<? extends T> items) {
        return CollectionsKt.distinct(items);
    }

    public static <T> List<T> b0(Iterable<? extends T> items, Comparator<? super T> comparator) {
        return CollectionsKt.sortedWith(items, comparator);
    }

    public static <T> Sequence<T> ag(Iterable<? extends T> items) {
        return CollectionsKt.asSequence(items);
    }

    public static <T extends Comparable<? super T>> T T(Iterable<? extends T> items) {
        return CollectionsKt.minOrNull(items);
    }

    public static <T> List<T> s(Iterable<? extends T> items, Random random) {
        return CollectionsKt.shuffled(items, random);
    }

    public static <T> Set<T> j0(Iterable<? extends T> items) {
        return CollectionsKt.toSet(items);
    }

    public static <T> Set<T> K(Iterable<? extends T> a, Iterable<? extends T> b) {
        return CollectionsKt.intersect(a, b);
    }

    public static <T> Set<T> k0(Iterable<? extends T> a, Iterable<? extends T> b) {
        return CollectionsKt.union(a, b);
    }

    public static <T> List<T> aj(Iterable<? extends T> items, int n) {
        return CollectionsKt.drop(items, n);
    }

    public static <T> T H(List<? extends T> list) {
        return CollectionsKt.firstOrNull(list);
    }

    public static <T> T W(Collection<? extends T> items, Random random) {
        return CollectionsKt.random(items, random);
    }

    public static <T> List<T> f0(Iterable<? extends T> items) {
        return CollectionsKt.toList(items);
    }
}
