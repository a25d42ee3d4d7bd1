// Stand-in for the platform's kd.bos.dataentity.resource.ResManager: the stand-in has one language,
// so a resource's text is the given text.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
