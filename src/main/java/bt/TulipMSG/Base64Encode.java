package bt.TulipMSG;

import android.util.Base64;

import java.nio.charset.Charset;

public class Base64Encode {

    // Base64 of the string's ISO-8859-1 bytes: TulipWEBClass.BTUrlDecode reads them back the same way
    public String encode(String stringa){
        return Base64.encodeToString(stringa.getBytes(Charset.forName("ISO-8859-1")), Base64.NO_WRAP);
    }
}
