/*
 * Holds one static, mutable video path shared across the whole process.
 */
package selvorio.slowmotion.TokanData;

public class Glob {
    public static String videopath;
}
