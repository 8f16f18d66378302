package kotlin.collections;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.sequences.Sequence;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static entry points for Kotlin array extensions. Each forwards unchanged to ArraysKt___ArraysKt
 * (asList to ArraysKt___ArraysJvmKt), and $receiver is the array the extension is called on.
 */
public abstract class ArraysKt extends ArraysKt___ArraysKt {

    public static final <T> boolean contains(@NotNull T[] $receiver, T element) {
        return ArraysKt___ArraysKt.contains($receiver, element);
    }

    @NotNull
    public static final <T> Iterable<T> asIterable(@NotNull T[] $receiver) {
        return ArraysKt___ArraysKt.asIterable($receiver);
    }

    /**
     * Returns a fixed-size list view that writes through to the array.
     */
    @NotNull
    public static final <T> List<T> asList(@NotNull T[] $receiver) {
        return ArraysKt___ArraysJvmKt.asList($receiver);
    }

    @NotNull
    public static final <T> Sequence<T> asSequence(@NotNull T[] $receiver) {
        return ArraysKt___ArraysKt.asSequence($receiver);
    }

    /**
     * n must not be negative. An n past the end gives an empty list.
     */
    @NotNull
    public static final <T> List<T> drop(@NotNull T[] $receiver, int n) {
        return ArraysKt___ArraysKt.drop($receiver, n);
    }

    /**
     * Throws NoSuchElementException on an empty array, whereas firstOrNull returns null.
     */
    public static final <T> T first(@NotNull T[] $receiver) {
        return ArraysKt___ArraysKt.first($receiver);
    }

    @Nullable
    public static final <T> T firstOrNull(@NotNull T[] $receiver) {
        return ArraysKt___ArraysKt.firstOrNull($receiver);
    }

    /**
     * Equals size - 1, so an empty array gives -1.
     */
    public static final <T> int getLastIndex(@NotNull T[] $receiver) {
        return ArraysKt___ArraysKt.getLastIndex($receiver);
    }

    /**
     * Returns null for an index outside 0..lastIndex instead of throwing.
     */
    @Nullable
    public static final <T> T getOrNull(@NotNull T[] $receiver, int index) {
        return ArraysKt___ArraysKt.getOrNull($receiver, index);
    }

    /**
     * Returns -1 when absent. It compares with equals, so null finds a null slot.
     */
    public static final <T> int indexOf(@NotNull T[] $receiver, @Nullable T element) {
        return ArraysKt___ArraysKt.indexOf($receiver, element);
    }

    /**
     * Throws unless the array holds exactly one element, whereas singleOrNull returns null then.
     */
    public static final char single(@NotNull char[] $receiver) {
        return ArraysKt___ArraysKt.single($receiver);
    }

    @NotNull
    public static final <T> T single(@NotNull T[] $receiver) {
        return ArraysKt___ArraysKt.single($receiver);
    }

    @Nullable
    public static final <T> T singleOrNull(@NotNull T[] $receiver) {
        return ArraysKt___ArraysKt.singleOrNull($receiver);
    }

    @NotNull
    public static final <T> List<T> sortedWith(@NotNull T[] $receiver, @NotNull Comparator<? super T> comparator) {
        return ArraysKt___ArraysKt.sortedWith($receiver, comparator);
    }

    @NotNull
    public static final <T> Set<T> toSet(@NotNull T[] $receiver) {
        return ArraysKt___ArraysKt.toSet($receiver);
    }

    /**
     * Result length is the shorter array's length, and the extra bytes are dropped.
     */
    @NotNull
    public static final List<Pair<Byte, Byte>> zip(@NotNull byte[] $receiver, @NotNull byte[] other) {
        return ArraysKt___ArraysKt.zip($receiver, other);
    }
}
