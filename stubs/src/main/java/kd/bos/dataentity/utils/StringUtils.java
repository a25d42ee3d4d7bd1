// Stand-in for the platform's kd.bos.dataentity.utils.StringUtils, handed on to commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
