package bt.TulipMSG;

import android.util.Base64;

import java.net.URLDecoder;

public class TulipWEBClass {

    public String BTUrlEncode(String stringa){
        Base64Encode base64Encode = new Base64Encode();
        URLEncoder uRLEncoder=new URLEncoder();

        return uRLEncoder.encodeUTF8(base64Encode.encode(ENCRYPT_DECRYPT(stringa)));

    }

    public  String BTUrlDecode(String stringa){
        byte[] bytesEncoded = Base64.decode(URLDecoder.decode(stringa), Base64.DEFAULT);
        String decodificata="";
        try {
             decodificata=new String(bytesEncoded, "ISO-8859-1");
        }catch (Exception e){

        }

        return ENCRYPT_DECRYPT(decodificata);
    }


    public  String ENCRYPT_DECRYPT(String msg){
        try {
            int mod=255;
            int pwd_index=0;
            int msg_index=0;
            int msg_len=msg.length();
            int pwd_offset=1;

            String encrypted_msg="";
            while(msg_index < msg_len){
                int msgOffset=(pwd_index+msg_len+pwd_offset+mod)% mod;
                encrypted_msg=encrypted_msg + Character.toString((char)(msg.substring(msg_index, msg_index + 1).charAt(0) ^ msgOffset));
                msg_index++;
                pwd_index++;
            }
            return  encrypted_msg;
        }catch (Exception e){
            return "errore";
        }

    }
}
