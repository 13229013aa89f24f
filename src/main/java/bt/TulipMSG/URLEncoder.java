/*
 * Form-encodes a string as UTF-8, for example "a b&c" becomes "a+b%26c"; if the charset is
 * reported unsupported, the input comes back unchanged.
 */
package bt.TulipMSG;

import java.io.UnsupportedEncodingException;

public class URLEncoder {

    public String encodeUTF8(String stringa){
        try {
            return java.net.URLEncoder.encode(stringa, "UTF-8");
        }catch (UnsupportedEncodingException e){
            return stringa;
        }
    }
}
