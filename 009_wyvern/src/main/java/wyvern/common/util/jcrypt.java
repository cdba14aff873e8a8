package wyvern.common.util;

import org.apache.commons.codec.digest.UnixCrypt;

/**
 * Unix crypt(3) of a password, as the server stores it. The salt comes first.
 */
public class jcrypt {
    public static String crypt(String salt, String password) {
        return UnixCrypt.crypt(password, salt);
    }
}
