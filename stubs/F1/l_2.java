/* Kotlin stdlib under a renamed name: kotlin.sequences.SequencesKt. */
package F1;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class l_2 {
    private l_2() {
    }

    public static <T, R> Sequence<R> o(Sequence<? extends T> sequence, Function1<? super T, ? extends R> transform) {
        return SequencesKt.map(sequence, transform);
    }

    public static <T> Sequence<T> q(Sequence<? extends T> sequence, int n) {
        return SequencesKt.take(sequence, n);
    }

    public static <T> Sequence<T> g(Sequence<? extends T> sequence) {
        return SequencesKt.distinct(sequence);
    }

    public static <T> Sequence<T> j(Sequence<? extends T> sequence, Function1<? super T, Boolean> predicate) {
        return SequencesKt.filter(sequence, predicate);
    }
}
