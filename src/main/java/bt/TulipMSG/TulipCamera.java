package bt.TulipMSG;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class  TulipCamera extends Activity {
    Camera.ShutterCallback shutterCallback;
    Camera.PictureCallback rawCallback;
    Camera.PictureCallback jpegCallback;
    public  PreviewCamera previewCM;
    String fName = "/sdcard/timbra_photo.jpg";
    boolean mPictureTake=false;
    public  LinearLayout llPreview=null;
    AudioManager mAudioManager=null;
    boolean mIfPreview=true;  //tipo di vista se true deve scattare foto altrimenti no
    String mTipoLayout="P"; //A:Auto P:Portrail L:Landscape
    String mTypeCamera="F"; //B:galleria F:Camera Frontale
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


                mIfPreview   = this.getIntent().getExtras().getBoolean("ifpreview");
                mTipoLayout  = this.getIntent().getExtras().getString("orientation");
                mTypeCamera  = this.getIntent().getExtras().getString("typecamera");

                FrameLayout frame;

                 if(mIfPreview){
                    //part for preview mode ON
                     setContentView(R.layout.f_camera);   //richiedo di settarmi nel currentview il file xml
                     frame = (FrameLayout)this.findViewById(R.id.preview);  //istanze
                     Button   cmdEseguiFoto  = (Button) findViewById(R.id.cmdEseguiFoto);
                     TextView txtLabelFoto    = (TextView)findViewById(R.id.txtLabelFoto);

                     //imposto l'evento click per fare lo screenshot
                    cmdEseguiFoto.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             v.setEnabled(false); // one capture at a time: the picture callback finishes the activity
                             PreviewCamera.camera.takePicture(shutterCallback, rawCallback,jpegCallback);
                         }

                     });
                    // l'orientamento richiesto viene solo controllato, non modificato
                    if(mTipoLayout.equalsIgnoreCase("P")){
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        }
                    }else if(mTipoLayout.equalsIgnoreCase("L")){
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        }
                    }else if(mTipoLayout.equalsIgnoreCase("A")){
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                        }
                    }

                }else{
                    //part for preview mode OFF
                    setContentView(R.layout.f_camera);   //richiedo di settarmi nel currentview il file xml
                     frame = (FrameLayout)this.findViewById(R.id.preview);  //istanze
                    TextView txtLabelFoto    = (TextView)findViewById(R.id.txtLabelFoto);
                    Button   cmdEseguiFoto  = (Button) findViewById(R.id.cmdEseguiFoto);
                    txtLabelFoto.setVisibility(android.view.View.INVISIBLE);
                    cmdEseguiFoto.setVisibility(android.view.View.INVISIBLE);



                    // l'orientamento richiesto viene solo controllato, non modificato
                    if(mTipoLayout.equalsIgnoreCase("P")){
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        }
                    }else if(mTipoLayout.equalsIgnoreCase("L")){
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        }
                    }else if(mTipoLayout.equalsIgnoreCase("A")){
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                        }
                    }

                }
                //inserire nella vista principale l'anteprima della foto
                previewCM = new PreviewCamera(this, getWindowManager(),!mIfPreview,mTypeCamera);
                previewCM.mCameraParent=this; //passo in referimento la vista Camera
                frame.addView(previewCM);

            shutterCallback = new Camera.ShutterCallback() {
                public void onShutter() {
                }
            };
            /** Handles data for raw picture */
            rawCallback = new Camera.PictureCallback() {
                public void onPictureTaken(byte[] data, Camera camera) {
                }
            };

            /** Handles data for jpeg picture */
            jpegCallback = new Camera.PictureCallback() {

                public void onPictureTaken(byte[] data, Camera camera) {

                        // Compress the picture and store it in the database
                        try {
                            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            bm.compress(Bitmap.CompressFormat.JPEG, 15, bos);
                            byte[] bb = bos.toByteArray();

                            BTAdminDB bTAdminDB=new BTAdminDB(TulipCamera.this.getApplicationContext(),TulipCamera.this.getExternalFilesDir(null)+File.separator+"tulipAPP.db");

                            bTAdminDB.insertImageOnParameters("photopreview",bb);
                            bTAdminDB.getDB().close();

                            mPictureTake=true;
                            TulipCamera.this.setResult(Activity.RESULT_OK);
                            previewCM.setVisibility(View.INVISIBLE);
                            TulipCamera.this.finish();

                        } catch (Exception e) {
                            e.printStackTrace();
                            TulipCamera.this.finish(); // no photo: the caller gets RESULT_CANCELED
                        }
                }
            };









    }
    @Override
    protected void onDestroy(){
        super.onDestroy();

        previewCM.surfaceDestroyed(null);



    }
    public  void takeImmediatePicture(){
        PreviewCamera.camera.takePicture(shutterCallback, null, jpegCallback);
    }

    public void playPhotoSound() {
        try {
            MediaPlayer mp = MediaPlayer.create(this, R.raw.sshutter);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        } catch (Exception e) {



        }
    }

}
