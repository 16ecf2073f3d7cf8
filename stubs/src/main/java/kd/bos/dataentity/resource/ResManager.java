// Stand-in for the kd.bos platform: resources in the default language, which is the given text.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project) {
        // Always returns the given text and ignores resourceId and project; the platform looks the
        // resource up for the current language.
        return text;
    }
}
