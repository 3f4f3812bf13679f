package kotlin.jvm.internal;

/** ActionDispatcher hands the target array of kinds other than 0 and 1 here; it comes back as it is. */
public final class z_2 {
    public static Object c(Object[] a) {
        return a;
    }
}
