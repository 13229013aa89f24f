package bt.TulipMSG;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

public class TulipMobileMSGBOX{
    public static void MsgBox(String message,Context context){
        AlertDialog dialog=new AlertDialog(context,R.style.full_screen_dialog){
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }



        };
        dialog.setTitle("Messaggio");
        dialog.setMessage(message);
        dialog.setButton("OK",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface,int which){
                dialogInterface.cancel();
            }
        });
        dialog.show();


    }

    public static void printLog(boolean pIfPrint,String tag, String text) {

        if(pIfPrint)
         Log.d(tag, text);
    }
}
