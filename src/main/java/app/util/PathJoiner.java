package app.util;

public class PathJoiner {

    /**
     * Joins two path or URL parts with exactly one "/" between them. An empty first part gives
     * the second unchanged.
     */
    public static String join(String a, String b) {
        if (a == null || a.isEmpty())
            return b;
        boolean slashA = a.endsWith("/");
        boolean slashB = b.startsWith("/");
        if (slashA && slashB)
            return a + b.substring(1);
        if (slashA || slashB)
            return a + b;
        return a + "/" + b;
    }
}
