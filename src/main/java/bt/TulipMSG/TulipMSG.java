/*
 * Runs an Android clock-in screen. The user picks entry or exit and, where settings allow, an
 * employee, reason, job and site; the activity stores a record in the local database through
 * BTAdminDB and sends it either as an HTTP multipart post or as an SMS. A send starts at the send
 * button or at an NFC tag in onNewIntent. It then passes through verifyExecute, the camera
 * activity when a photo is wanted, executeSend and a BTGeoLocation fix; SMSonClick writes the
 * records and internalSendFromDB routes each one. Records still flagged se_attivo = 'Y' are resent
 * from the menu, from the history screen or by a periodic STimer, and two more timers refresh the
 * lookup tables and the GPS status. mSelectedView tracks the current screen, and formTimbrature
 * copies settings into fields, so formSettings must store a registration number before the main
 * form can work.
 */
package bt.TulipMSG;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
public class TulipMSG extends Activity {
	
	//////////////////////////////////////////////////////////////
	
	boolean mIfDebug = true;
	
	// The letters match the MODALITATIMBRATURA setting values and the TM_MODALITA constants below.
	// A is plain app clocking, and N and T are the two NFC modes. Modalita.valueOf throws
	// IllegalArgumentException on any other stored string.
	private enum Modalita { A, N, T };
	// Y/N settings are parsed with valueOf, so a stored value other than exactly Y or N throws
	// IllegalArgumentException. Callers that can meet a null value substitute N before parsing.
	private enum YesNo { Y, N };	
	private enum AudioRec {arSTART, arSTOP};
	// Tells cmdInviaSMSExecute what verifyExecute found. It is either a text message to show,
	// where null text means go ahead, or a request to hide or show the system bar, triggered by
	// the lock and unlock passwords.
	private enum TypeMessage {tmTextMessage, tmHideSystemBar, tmShowSystemBar};
	
	// Reads this app's own network traffic from the per-uid TrafficStats counters, taking a
	// baseline in the constructor. printTrafficData logs the figures in kilobytes, that is bytes
	// divided by 1024.0.
	private class TrafficData {
		
		private double temp_download;
		private double temp_upload;	
		private ApplicationInfo pInfo = null;
		public TrafficData(Activity mActivity) {
			try {
				pInfo = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
			// The receive and transmit counters for this app's uid are read once here, as the
			// starting point for printTrafficData.
			temp_download = TrafficStats.getUidRxBytes(pInfo.uid);
			temp_upload = TrafficStats.getUidTxBytes(pInfo.uid);						
		}
		public void printTrafficData() {
			double upload = TrafficStats.getUidTxBytes(pInfo.uid);
			upload -= temp_upload;
			temp_upload = upload;						
			double download = TrafficStats.getUidRxBytes(pInfo.uid);
			download -= temp_download;
			temp_download = download;						
			// Negative differences are clamped to zero before logging.
			if (temp_upload <= 0) temp_upload = 0;
			if (temp_download <= 0) temp_download = 0;
			TulipMobileMSGBOX.printLog(true, "Traffic Bytes", String.format("Send: %f Received: %f", temp_upload / 1024.0, temp_download / 1024.0));						
		}
	}
		
	// Pair returned by verifyExecute: the kind of outcome plus its text. A tmTextMessage carrying
	// null text means every check passed.
	private class VerifyClassMessage {
		private TypeMessage typeMSG;
		private String MessageText = "";
		public VerifyClassMessage(TypeMessage type, String Message) {
			typeMSG = type;
			MessageText = Message;
		}
		public TypeMessage getTypeMessage() {
			return typeMSG;
		}
		public String getMessageText() {
			return MessageText;
		}
	}
	
	private final String LOG_DEBUG_CLASS = "TulipMSG";

	final String DB_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator + "tulip";
	final String DB_NAME = "tulipAPP.db"; // il nome che volete dare al db da copiare
	final String DB_DESTINATION = DB_PATH + File.separator + "tulipAPP.db";
	
	// These are the stored values of MODALITATIMBRATURA, written by the settings form and compared
	// in setDynamicLayout.
	final String TM_MODALITA_STANDARD = "A";
	final String TM_MODALITA_NFC_DIPENDENTE = "N";
	final String TM_MODALITA_NFC_TERMINALE = "T";	
	////////////////////////////////////////////////////////////////
	private String MESSAGGIO_NO_INVIO_TIMBRATURA = "Impossibile inviare adesso. La timbratura è stata memorizzata come sospesa";
	private String MESSAGGIO_INVIO_TIMBRATURA = "Timbratura OK";
	private String MESSAGGIO_INVIO_TIMBRATURE = "Invio timbrature squadra OK";
	private String MESSAGGIO_NESSUNA_SELEZIONE_MULTI_DIPENDENTE = "Indicare almeno un addetto";
	private String MESSAGGIO_TIMBRATURA_INGRESSO = "Timbratura in esecuzione...";
	private String MESSAGGIO_TIMBRATURA_USCITA = "Timbratura in esecuzione...";
	private String MESSAGGIO_DATA_ORA_FUSO_OBBLIGATORIO = "Obbligatorio impostare data, ora e fuso orario automatici in impostazioni generali del dispositivo";
	private String MESSAGGIO_TIMBRATURA_NON_INVIATA_EXCEPTION = "Impossibile inviare adesso. La timbratura è stata memorizzata come sospesa";
	private String MESSAGGIO_TIMBRATURA_BLACKLIST = "Applicazione in modalità DEMO";
	// SMSonClick appends the allowed window to this text as HH:MM-HH:MM, for example 08:00-18:00.
	private String MESSAGGIO_TIMBRATURA_RANGE = "TIMBRATURA NON INVIATA.\nTimbrature consentite solo nell'intervallo ";
	////////////////////////////////////////////////////////////////	
	final int TM_VIEW_SETTINGS = 1;
	// These view markers are stored in mSelectedView. TM_TAKE_PHOTO and TM_VIEW_TIMBRATURE also
	// serve as request codes for startActivityForResult, and onActivityResult matches them again.
	final int TM_VIEW_RILEV = 2;
	final int TM_VIEW_WNFC = 3;
	final int TM_VIEW_INFO = 4;
	final int TM_VIEW_TIMBRATURE = 5;
	final int TM_VIEW_CAMERA = 6;
	final int TM_TAKE_PHOTO = 7;
	final int TM_VIEW_TIMBR_SOSPESE = 8;
	////////////////////////////////////////////////////////////////
	TulipMSG meObject = this;
	// Destination number for SMS sends, read from the SMS_RECEIVER setting in formTimbrature.
	String MANAGER_PHONE_NUMBER = "";	
	
	Camera.PictureCallback jpegCallback;
	Camera.PictureCallback rawCallback;
	Camera.ShutterCallback shutterCallback;
	PreviewCamera previewCM;
	
	// NFC foreground-dispatch state is held here: the adapter, the pending intent that redelivers
	// tags to this instance, and the intent filters. formTimbrature sets them up, and onResume and
	// onPause use them.
	NfcAdapter mAdapter;
	PendingIntent mPendingIntent;
	IntentFilter[] mFilters;
	String[][] mTechLists;

	BTGeoLocation btGeo = null;
	BTAdminDB AppDB = null;

	// SMS-sent receiver, unregistered in onStop. unregBroadcastSMS sets it back to null.
	BroadcastReceiver MainBRS = null;
	
	ImageButton cmdInvia = null;
	ImageButton cmdIngresso = null;
	ImageButton cmdUscita = null;
	TableLayout tblCausali = null;
	Spinner spCausale = null;
	Spinner spDipendente = null;
	EditText txtDipendente = null;
	TableRow trDipendente = null;
	TextView txtCausale = null;
	TableRow trNotaFissa = null;
	CheckBox chkInvioFoto = null;
		
	Spinner spNotaFissa = null;
	Spinner spCommessa = null;
	Spinner spCantiere = null;
	EditText txtNota = null;
	Handler mHandler = null;
	ImageButton btnMultiDipendente = null;
	ImageButton btnMenu = null;
	
	Runnable mTextViewUpdate = null;
	// Runnables posted on mHandler from location and satellite callbacks. Each reads its input
	// from the shared mMessageHandler bundle, so the bundle must be filled before the post.
	Runnable mAlertViewTimbratura = null;
	Runnable mAlertViewLocalizzazione = null;
	Runnable mAlertViewLocalizzazioneStop = null;
	Runnable mSatelliteInfo = null;
	// Shared message whose bundle carries data to the next posted runnable. Every later post
	// overwrites it.
	Message mMessageHandler = null;
	// Progress dialog shown during a clock-in. formTimbrature creates it, and SMSonClick or the
	// location dialogs dismiss it.
	ProgressDialog mProgressElab = null;
	
	// Set to false by SMSonClick during a multi-employee batch, so per-record success boxes are
	// suppressed and one summary message is shown instead. SMSonClick sets it back to true when it
	// ends.
	boolean SeMsgBoxSingolaTimbratura = true;
	boolean WaitSMSProcess = true;
	
	// String copies of settings loaded by formTimbrature. Most are Y or N. For reason, job and
	// site, V also shows the spinner, but only Y triggers the check in verifyExecute.
	String mMainStarInfo = "";
	String mInvioFoto = "";
	String mScegliDipendente = "";
	String mSeCausale = "";
	String mSeObbligoCausale = "";
	String mMultiDipendente = "";
	String mLocalizationType = "";
	String mSeChiudiDopoTimbratura = "";
	String mSeNascondiSystemBar = "";
	String mSeSpinnerNota = "";
	String mSeCommessa = "";
	String mSeCantiere = "";
	String mSeBlackList = "N";
	// Allowed clock-in window as HHMM integers, for example 800 for 08:00. The defaults 0 and 2359
	// cover the whole day; formTimbrature replaces them from attivo_dalle_ore and attivo_alle_ore.
	int mAttivoDalleOre = 0;
	int mAttivoAlleOre = 2359;
	String mSeInvioFotoOpzionale = "";
	String mSeMostraUltimeTimb = "";
	// P forces portrait and L forces landscape in formTimbrature; A leaves the orientation
	// unchanged.
	String mTipoLayout = "";
	// Lock and unlock passwords, decoded in formTimbrature. Typing one of them into the PIN field
	// hides or shows the system bar instead of clocking in.
	String mPwdLock = "";
	String mPwdUnLock = "";
	String mTypeCamera = "";
	
	// Only set to true, when formTimbrature finds a default NFC adapter.
	boolean NFCAvailable = false;
	// Text read from the last tag. SMSonClick may cut it down to the part after @, and stores it
	// with the record.
	String mNFCContent = null;
	boolean mNFCFisso = false;
	// MODALITATIMBRATURA value: A, N or T.
	String mModalita = null;
		
	String mNroCellulare = null;
	// Current screen, one of the TM_VIEW values. The NFC and lifecycle handlers act only when it
	// is TM_VIEW_RILEV.
	int mSelectedView = 0;	
	// Timer periods in milliseconds once TimersMaintenance(true) has run. Before that,
	// formTimbrature stores the raw minute values read from settings.
	int mMinutiTimerTabelle = 0;
	int mMinutiTimerTimbrature = 0;
	int mMinutiTimerStatoGPS = 0;
	
	// Number of SMS sends still outstanding in a pending batch. sendTimbratureSospese sets it,
	// each SendSMS receiver counts it down, and a success box appears only when it is zero.
	int mMultipleSendsCount = 0;
	// Whether a GPS fix is taken before clocking in, from the LOCALIZZAZIONE setting.
	boolean mRilevaGPS = true;
	// False when GPS is required but the provider is disabled. formTimbrature then skips wiring
	// the buttons, and onResume does not enable NFC dispatch.
	boolean bOkLocalizzazione = true;
	boolean bGPSAttivo = false;
	TextView cmdGPSAttivo = null;
	// INVIODATI is SMS, WEB or AUTO. onCreate and the settings form both write WEB.
	String mModalitaInvioDati = null;
	// Y hides the entry/exit buttons table.
	String mSeVersoAlternato = null;
	// Y replaces the employee spinner with a numeric, password-style PIN field.
	String mSeDipendentePIN = null;
	Tag readTag = null;	
	
	boolean mPhotoPreview = false;
	
	private MediaRecorder mRecorder = null;
	
	TableLayout tbIngressoUscita = null;
	
	// Periodic timers started by TimersMaintenance(true): table refresh, resend of pending
	// records, and GPS status.
	STimer tSTimerTabelle = null;
	STimer tSTimerTimbrature = null;
	STimer tSTimerStatoGPS = null;
	
	STimer.OnAlarmListener mTimerTabelleListener = null;
	STimer.OnAlarmListener mTimerTimbratureListener = null;
	STimer.OnAlarmListener mTimerStatoGPSListener = null;
	
	// Request codes passed to requestPermissions and matched again in onRequestPermissionsResult.
	private final int REQUEST_CODE_ASK_PERMISSIONS_ACCESS_LOCATION = 123;
	private final int REQUEST_CODE_ASK_PERMISSIONS_SEND_SMS = 124;	
	private final int REQUEST_CODE_ASK_PERMISSIONS_CAMERA = 125;	
	////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fullscreen flag is applied again on any touch of the window. Returning false lets
		// the touch go on to normal handling.
		getWindow().getDecorView().setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
				return false;
			}									
		});
		super.onCreate(savedInstanceState);
		// StrictMode is relaxed on API levels above 9, so the HTTP requests this class makes on
		// the main thread do not raise NetworkOnMainThreadException.
		if ( Build.VERSION.SDK_INT > 9 ) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}		
        try {
			// On first run the database is copied from the assets into the app's external files
			// directory, and it is then opened from that location.
			if (copyFileDBExtPrivate()) {
				AppDB = new BTAdminDB(getApplicationContext(), this.getExternalFilesDir(null) + File.separator +"tulipAPP.db");
				// deleteTimbratureAllaData is called on every start, before any setting is read.
				AppDB.deleteTimbratureAllaData();
				mNroCellulare = AppDB.readSetting("NROCELLULARE");					
				// A missing registration number means first run, so the settings form opens in
				// insert mode. Otherwise the send mode is forced to WEB before the main form is
				// built.
				if ( mNroCellulare == null) {
						formSettings(true);
					}
				else {				
					String sTest = AppDB.readSetting("INVIODATI");
					if (!sTest.equalsIgnoreCase("WEB")) {
						AppDB.updateSettings( "INVIODATI", "WEB");
					}
					formTimbrature();
				}
			}
		} 
        catch (IOException e) {
		}        
	}
	////////////////////////////////////////////////////////////////
	@SuppressLint("NewApi")
	private void setDynamicLayout() {
		// Decides which of the send button and the NFC image sits in the visible trInvia row. In
		// mode A, or without NFC, it is the button; in an NFC mode with an adapter present, it is
		// the image. mModalita and NFCAvailable must already be set, as formTimbrature does before
		// calling this.
		ImageView imageView1 = (ImageView) findViewById(R.id.imageView1);
		ImageButton imgInvia = (ImageButton) findViewById(R.id.imgInvia);
		TableRow trNFC = (TableRow) findViewById(R.id.trNFC);
		TableRow trInvia = (TableRow) findViewById(R.id.trInvia);		
		trNFC.setVisibility(TableRow.INVISIBLE);
		
		imageView1.setVisibility(TableRow.INVISIBLE);
		if (mModalita.equalsIgnoreCase(TM_MODALITA_STANDARD)) {
			imgInvia.setVisibility(TableRow.VISIBLE);
			imageView1.setVisibility(TableRow.INVISIBLE);
		}
		else {				
			if (NFCAvailable == true) {
				imgInvia.setVisibility(TableRow.INVISIBLE);
				imageView1.setVisibility(TableRow.VISIBLE);
			}
			else {
				imgInvia.setVisibility(TableRow.VISIBLE);
				imageView1.setVisibility(TableRow.INVISIBLE);
			}			
		}
		// The visibility just set picks which way the two views are swapped. Both views are
		// removed from the rows and then re-added, and any exception raised while moving them is
		// ignored.
		int tstValue = imageView1.getVisibility();
		try {
			if (tstValue == TableRow.INVISIBLE) {
				trInvia.removeView(imageView1);
				trNFC.removeView(imgInvia);					
				trInvia.addView(imgInvia);
				trNFC.addView(imageView1);						
			} else {
				trNFC.removeView(imageView1);
				trInvia.removeView(imgInvia);					
				trInvia.addView(imageView1);
				trNFC.addView(imgInvia);					
			}			
		}
		catch (Exception ex) {
			
		}			
	}
	
	////////////////////////////////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}
	////////////////////////////////////////////////////////////////
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        // Menu actions: settings in edit mode, history (only when se_mostra_ultime_timb is Y),
	        // info, audio start and stop, resend of pending records, and deletion of pending
	        // records with the deleted count shown.
	        case R.id.menu_impostazioni:
	        	formSettings(false);
	            return true;
	        case R.id.menu_timbrature:
	        	if (mSeMostraUltimeTimb.equalsIgnoreCase("Y")) {
	        		StartTimbrature();
	        	}	        	
	            return true;
	        // Consumed without any action.
	        case R.id.menu_wtagnfc:
	            return true;
	        case R.id.menu_info:
	        	formINFO();	        	
	            return true;
	        case R.id.menu_audio_start:
	        	AudioRecording(AudioRec.arSTART);
	            return true;
	        case R.id.menu_audio_stop:
	        	AudioRecording(AudioRec.arSTOP);
	            return true;	              
	        case R.id.menu_invio_sospese:
	        	sendTimbratureSospese(true);
	            return true;	            
	        case R.id.menu_del_sospese:
	        	TulipMobileMSGBOX.MsgBox("Eliminate " + Integer.toString(AppDB.deleteTimbratureSospese()) + " timbrature sospese", meObject);  	
	            return true;	  
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	////////////////////////////////////////////////////////////////
	private void AudioRecording(AudioRec currAudioRec)
	{
		// Starts or stops a microphone recording into a 3GP file on external storage.
		// MediaRecorder needs its calls in this order: source, output format, file and encoder,
		// then prepare and start. If prepare fails, the recorder is released and mRecorder is left
		// null.
		switch (currAudioRec) {
		case arSTART:
			String mPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/timbra_audio.3gp";
			mRecorder = new MediaRecorder();
	        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
	        mRecorder.setOutputFile(mPath);
	        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

	        try {
	        	mRecorder.prepare();
	        } catch (IOException e) {
	        	TulipMobileMSGBOX.printLog(mIfDebug, "AudioRecording", "prepare() failed");
	        	mRecorder.release();
	        	mRecorder = null;
	        	return;
	        }
	        mRecorder.start();
		break;
		case arSTOP:
			// Stopping when no recording is active does nothing.
			if (mRecorder == null) break;
			mRecorder.stop();
	        mRecorder.release();
	        mRecorder = null;
		break;
		}
	}
	////////////////////////////////////////////////////////////////
	@Override
	protected void onRestart() {
		TulipMobileMSGBOX.printLog(mIfDebug, "onRestart", "Restart APP");
		super.onRestart();
	}
	////////////////////////////////////////////////////////////////
	@Override
	protected void onStart() {
		TulipMobileMSGBOX.printLog(mIfDebug, "onStart", "Start APP");
	    if (mSelectedView == TM_VIEW_RILEV) {
	    	if (MainBRS != null)  {
	    	}
	    }	
		super.onStart();
	}
	////////////////////////////////////////////////////////////////
	@Override
	protected void onResume() {
		TulipMobileMSGBOX.printLog(mIfDebug, "onResume", "Resume APP");
		// NFC foreground dispatch is enabled only on the main form, and only when localization
		// passed. The adapter is fetched again if mAdapter is null.
		if (mSelectedView == TM_VIEW_RILEV) {
			if (NFCAvailable) {
					TulipMobileMSGBOX.printLog(mIfDebug, "NFCAvailable", "TM_VIEW_RILEV");	
					if (mAdapter == null) {
						nfcAvailable();
					}
					if (bOkLocalizzazione) {
						mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, null);
					}
			}
	    }
		super.onResume();
	}
	////////////////////////////////////////////////////////////////
	@Override
	protected void onPause() {
		super.onPause();  // Always call the superclass method first		
		TulipMobileMSGBOX.printLog(mIfDebug, "onPause", "Pausa APP");
		// Foreground dispatch enabled in onResume is disabled again when the activity pauses. A
		// recording in progress is also released here.
		if (NFCAvailable) {
			if (mAdapter == null) {
				nfcAvailable();
			}
			mAdapter.disableForegroundDispatch(this);
		}
    	if (mRecorder != null) {
    		mRecorder.release();
            mRecorder = null;
    	}		
	}	
	////////////////////////////////////////////////////////////////
	private void TimersMaintenance(boolean bStart) {		
		// Starts or stops the three periodic STimers. Starting reads two minute settings and
		// converts them to milliseconds: 5 minutes gives 5 * 60 * 1000 = 300000 ms. A value of 0
		// leaves that timer off, while the GPS status timer is given 10000 ms. Integer.parseInt
		// throws on a missing or non-numeric setting.
		TulipMobileMSGBOX.printLog(true, "TimersMaintenance", "passo");
		if (bStart) {
			mMinutiTimerTabelle = Integer.parseInt(AppDB.readSetting("minuti_timer_tabelle")) * 60 * 1000;
			mMinutiTimerTimbrature = Integer.parseInt(AppDB.readSetting("minuti_timer_timbrature")) * 60 * 1000;		
			mMinutiTimerStatoGPS = 10000;
			TulipMobileMSGBOX.printLog(mIfDebug, "TimersMaintenance", String.format("TimersMaintenance %d %d", mMinutiTimerTabelle, mMinutiTimerTimbrature));
			if (mMinutiTimerTabelle != 0) {
				// Each listener stops its own timer, runs its work when the alarm fires, and then
				// starts the timer again. The table refresh reloads all five lookup tables
				// together with their spinners.
				mTimerTabelleListener = new STimer.OnAlarmListener() {
			        public void OnAlarm(STimer t) {
			        	t.stop();
			        	TulipMobileMSGBOX.printLog(mIfDebug, "mTimerTabelleListener", "-->OK");
			        	getCausaliFromTulipMobile(false);
			        	getDipendentiFromTulipMobile(false);
			        	getNoteFisseFromTulipMobile(false);
			        	getCommesseFromTulipMobile(false);
			        	getCantieriFromTulipMobile(false);
			        	// restart the timer for the next period
			        	t.start();
			        }
			    };
				tSTimerTabelle = new STimer();			
				tSTimerTabelle.setOnAlarmListener( mTimerTabelleListener );
				tSTimerTabelle.setPeriod( mMinutiTimerTabelle );	
				tSTimerTabelle.start();
			}
			if (mMinutiTimerTimbrature != 0) {
				mTimerTimbratureListener = new STimer.OnAlarmListener() {
			        public void OnAlarm(STimer t) {
			        	t.stop();
			        	TulipMobileMSGBOX.printLog(mIfDebug, "mTimerTimbratureListener", "==>OK");
			        	sendTimbratureSospese(false);
			        	// restart the timer for the next period
			        	t.start();
			        }
			    };
				tSTimerTimbrature = new STimer();
				tSTimerTimbrature.setOnAlarmListener( mTimerTimbratureListener );	
				tSTimerTimbrature.setPeriod( mMinutiTimerTimbrature );	
				tSTimerTimbrature.start();
			}
			if (mMinutiTimerStatoGPS != 0) {
				mTimerStatoGPSListener = new STimer.OnAlarmListener() {
			        public void OnAlarm(STimer t) {
			        	t.stop();
			        	TulipMobileMSGBOX.printLog(mIfDebug, "mTimerStatoGPSListener", "==>OK");
			        	// The GPS provider is rechecked only when GPS is used for clocking in.
			        	if (mRilevaGPS) statoGPS(0);	
			        	// restart the timer for the next period
			        	t.start();
			        }
			    };
				tSTimerStatoGPS = new STimer();
				tSTimerStatoGPS.setOnAlarmListener( mTimerStatoGPSListener );	
				tSTimerStatoGPS.setPeriod( mMinutiTimerStatoGPS );	
				tSTimerStatoGPS.start();
			}		
		}
		else {
			// Stopping also drops the timer references, so the next start builds fresh timers. The
			// null checks let this branch run even when no timer was started.
			if (tSTimerTabelle != null) {
				tSTimerTabelle.stop();
				tSTimerTabelle = null;
			}
			if (tSTimerTimbrature != null) {
				tSTimerTimbrature.stop();
				tSTimerTimbrature = null;
			}
			if (tSTimerStatoGPS != null) {
				tSTimerStatoGPS.stop();
				tSTimerStatoGPS = null;
			}
		}
	}
	////////////////////////////////////////////////////////////////
	@Override
	public void onNewIntent(Intent intent) {
		// Tags are handled only on the main form and only with NFC present. An NDEF, tech or tag
		// discovery stores the tag content in mNFCContent and then runs the same verification and
		// send path as the send button.
		if (mSelectedView== TM_VIEW_RILEV) {
			if (NFCAvailable) {
				if (mSelectedView ==TM_VIEW_WNFC) {
					TulipMobileMSGBOX.printLog(mIfDebug, "onNewIntent", "Tag NFC trovato e memorizzato");
					readTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				}
				else {
					String inAction = intent.getAction();
					if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(inAction)
					  || NfcAdapter.ACTION_TECH_DISCOVERED.equals(inAction)
					  || NfcAdapter.ACTION_TAG_DISCOVERED.equals(inAction)) {
						TulipMobileMSGBOX.printLog(mIfDebug, "BTTulipMSG", "Discovered tag with intent: " + intent);
						mNFCContent = getNdefMessagesAll(intent);
						cmdInviaSMSExecute();
					} 
				}				
			}
		}
		super.onNewIntent(intent);
	}
	////////////////////////////////////////////////////////////////
	@Override
  protected void onStop() {
	  // Whenever the activity stops, the SMS receiver is unregistered and location updates are
	  // stopped.
	  TulipMobileMSGBOX.printLog(mIfDebug, "onStop", "Stop APP");
	  if (MainBRS != null) {
		    unregBroadcastSMS(MainBRS);	   
	  }
	  if (btGeo != null) {
		  btGeo.StopLocations();
	  }
    super.onStop();
  }
  	////////////////////////////////////////////////////////////////
  	@Override
  	protected void onDestroy() {
  		// Timers are stopped on every destroy. The database and location updates are released only
  		// when the main form is the current view.
  		TimersMaintenance(false);
  		if (mSelectedView == TM_VIEW_RILEV) {
  			if (AppDB != null) {
  				AppDB.getDB().close();
  			}
  			if (btGeo != null) {
  				btGeo.StopLocations();
  			}
	  }
	  TulipMobileMSGBOX.printLog(mIfDebug, "onDestroy", "Distruzione APP");
	  super.onDestroy();
  	}	
	////////////////////////////////////////////////////////////////
	@Override
	public void onBackPressed() {	
		TulipMobileMSGBOX.printLog(mIfDebug, "onBackPressed", "onBackPressed");
		// From settings, info or any other view, Back returns to the main form instead of closing
		// the activity.
		if (mSelectedView != TM_VIEW_RILEV) {
		    formTimbrature();
	        return;			
		}
		super.onBackPressed();
	}
	////////////////////////////////////////////////////////////////
	public String getNdefMessages(Intent intent) {
		// Collects the NDEF messages of an NDEF or tag discovery intent. When the intent carries
		// none, it substitutes one empty record of unknown type. It returns the array's toString,
		// or "No Tag discovered!" for any other action.
		TulipMobileMSGBOX.printLog(mIfDebug, "NFC", "getNdefMessages");
	    // Parse the intent
	    String action = intent.getAction();
	    NdefMessage[] msgs = null;
	    if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
	            || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
	        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
	        if (rawMsgs != null) {
	        	TulipMobileMSGBOX.printLog(mIfDebug, "NFC", "rawMsgs not null");
	            msgs = new NdefMessage[rawMsgs.length];
	            for (int i = 0; i < rawMsgs.length; i++) {
	                msgs[i] = (NdefMessage) rawMsgs[i];
	            }
	        } else {
	        	TulipMobileMSGBOX.printLog(mIfDebug, "NFC", "rawMsgs NULL");
	            // Unknown tag type
	            byte[] empty = new byte[0];
	            NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty);
	            NdefMessage msg = new NdefMessage(new NdefRecord[] {
	                record
	            });
	            msgs = new NdefMessage[] {
	                msg
	            };	            
	        }
	    }
	    String ret = null;
	    if (null != msgs) ret = msgs.toString();
	    else ret = "No Tag discovered!";
	    return ret;
	}		
  	////////////////////////////////////////////////////////////////
  	private void formSettings(boolean bInsert) {
  		// Builds the settings form. In insert mode (first run) only the registration number can be
  		// edited and the table reload button is disabled. Otherwise the number is shown read-only
  		// and the controls are filled from stored settings. Timers are stopped and mSelectedView
  		// is switched to settings.
  		TimersMaintenance(false);
  		mSelectedView = TM_VIEW_SETTINGS;
  		
		setContentView(R.layout.f_initsettings);
		String nrocellulare = AppDB.readSetting("NROCELLULARE");
		Button btnSave = (Button) findViewById(R.id.cmdSaveSettings);
		Button btnRicTabelle = (Button) findViewById(R.id.cmdRicaricaTabelle);
		EditText txtNroCell = (EditText) findViewById(R.id.txtNroCell);
		
		btnRicTabelle.setEnabled(!bInsert);
		txtNroCell.setEnabled(bInsert);	
		
		if (!bInsert) {
			txtNroCell.setText(nrocellulare);
			//GPS
			String sTest = AppDB.readSetting("OBBLIGO_GPS");
			// Mandatory GPS hides the on/off choice, because saving then forces LOCALIZZAZIONE to
			// Y.
			if (sTest.equalsIgnoreCase("Y")) {
				TableRow tRgTable = ((TableRow)findViewById(R.id.tabHeaderGPS));
				tRgTable.setVisibility(TableRow.INVISIBLE);
				tRgTable = ((TableRow)findViewById(R.id.tabGPS));
				tRgTable.setVisibility(TableRow.INVISIBLE);	
			}
			else {
				TableRow tRgTable = ((TableRow)findViewById(R.id.tabHeaderGPS));
				tRgTable.setVisibility(TableRow.VISIBLE);
				tRgTable = ((TableRow)findViewById(R.id.tabGPS));
				tRgTable.setVisibility(TableRow.VISIBLE);
				YesNo ynMyYesNo = YesNo.valueOf(AppDB.readSetting("LOCALIZZAZIONE"));
				switch (ynMyYesNo) {
				case Y:
					((RadioButton)findViewById(R.id.radioGPSOn)).setChecked(true);
				break;					
				case N:
					((RadioButton)findViewById(R.id.radioGPSOff)).setChecked(true);
				break;
				}				
			}
			//Modalita invio timbrature Web
			sTest = AppDB.readSetting("INVIODATI");			
			if (sTest.equalsIgnoreCase("WEB")) {
				((RadioButton)findViewById(R.id.radioInvioWEBOn)).setChecked(true);
			}			
			// Without NFC only mode A can be selected, and A is written back at once, so a stored
			// NFC mode does not survive on a device without an adapter.
			Modalita ynModalita = Modalita.valueOf(AppDB.readSetting("MODALITATIMBRATURA"));						
			if (nfcAvailable()) {
				switch (ynModalita) {
				case A:
					((RadioButton)findViewById(R.id.radioTimbraApp)).setChecked(true);
				break;
			case N:
				((RadioButton)findViewById(R.id.radioTimbraNFCDip)).setChecked(true);
			break;
			case T:
				((RadioButton)findViewById(R.id.radioTimbraNFCTer)).setChecked(true);
			break;
			}
			}
			else
			{
				((RadioButton)findViewById(R.id.radioTimbraApp)).setChecked(true);
				((RadioButton)findViewById(R.id.radioTimbraNFCDip)).setChecked(false);
				((RadioButton)findViewById(R.id.radioTimbraNFCDip)).setEnabled(false);
				((RadioButton)findViewById(R.id.radioTimbraNFCTer)).setChecked(false);
				((RadioButton)findViewById(R.id.radioTimbraNFCTer)).setEnabled(false);
				AppDB.updateSettings("MODALITATIMBRATURA", "A");
			}
			//Invio foto
			String sSettingBuffer = AppDB.readSetting("INVIOFOTO");						
			// A missing INVIOFOTO setting is read as N, so valueOf always receives a valid
			// constant.
			if (sSettingBuffer == null) sSettingBuffer = "N";
			YesNo ynSeFoto = YesNo.valueOf(sSettingBuffer);
			switch (ynSeFoto) {
			case Y:
				((CheckBox)findViewById(R.id.chkSeFoto)).setChecked(true);
				break;					
			case N:
				((CheckBox)findViewById(R.id.chkSeFoto)).setChecked(false);
				break;
			}
			//Selezione dipendente
			sTest = AppDB.readSetting("ABILITADIPENDENTI");
			// The employee selection controls are hidden when ABILITADIPENDENTI is N.
			if (sTest.equalsIgnoreCase("N")) {
				TableRow tRgTable = ((TableRow)findViewById(R.id.tabHeaderDipendenti));
				tRgTable.setVisibility(TableRow.INVISIBLE);
				tRgTable = ((TableRow)findViewById(R.id.tabDipendenti));
				tRgTable.setVisibility(TableRow.INVISIBLE);		
			}
			else {
				TableRow tRgTable = ((TableRow)findViewById(R.id.tabHeaderDipendenti));
				tRgTable.setVisibility(TableRow.VISIBLE);
				tRgTable = ((TableRow)findViewById(R.id.tabDipendenti));
				tRgTable.setVisibility(TableRow.VISIBLE);
				YesNo ynSceltaDipendente = YesNo.valueOf(AppDB.readSetting("SCEGLIDIPENDENTE"));
				switch (ynSceltaDipendente) {
				case Y:
					((CheckBox)findViewById(R.id.chkSceltaDipendente)).setChecked(true);
					break;					
				case N:
					((CheckBox)findViewById(R.id.chkSceltaDipendente)).setChecked(false);
					break;
				}				
			}
			//Chiudi applicazione dopo timbratura
			sSettingBuffer = AppDB.readSetting("CHIUDIDOPOTIMBRATURA");						
			if (sSettingBuffer == null) sSettingBuffer = "N";
			YesNo ynChiudiDopoTimbratura = YesNo.valueOf(sSettingBuffer);
			switch (ynChiudiDopoTimbratura) {
			case Y:
				((CheckBox)findViewById(R.id.chkChiudiDopoTimbratura)).setChecked(true);
				break;					
			case N:
				((CheckBox)findViewById(R.id.chkChiudiDopoTimbratura)).setChecked(false);
				break;
			}			
		}
		else {
			TulipMobileMSGBOX.printLog(mIfDebug, "formSettings", "Primo inserimento numero");			
		}
		
		btnSave.setOnClickListener(new OnClickListener() {
			@Override
		    public void onClick(View v) {
		    	// Whitespace is stripped, so "12 34" is stored as "1234". An empty result stops
		    	// the save with a message.
		    	String txtNroCell = ((EditText)findViewById(R.id.txtNroCell)).getText().toString().replaceAll("\\s+","");
		    	if (txtNroCell == null || txtNroCell == "" || txtNroCell.length() == 0) {
		    		TulipMobileMSGBOX.MsgBox("Impostare un numero di registrazione", meObject);
		    		return;
		    	}
		    	// Only the first save inserts the number. readAllParam then loads the parameter
		    	// set for that number. Each getParameter result below is copied into local
		    	// settings only when present, so an absent parameter keeps its previous value.
		    	if (bInsert) AppDB.insertSettings("NROCELLULARE", txtNroCell);
		    	AppDB.readAllParam("get_parameters", txtNroCell);
		    	//*****************************************************
		    	String sRes = AppDB.getParameter("se_obbligo_cantiere");
		    	if (sRes != null) {
		    		AppDB.updateSettings( "se_obbligo_cantiere", sRes);
		    	}
		    	//*****************************************************
		    	sRes = AppDB.getParameter("se_blacklist");
		    	if (sRes != null) {
		    		AppDB.updateSettings( "se_blacklist", sRes);
		    	}		    	
		    	//*****************************************************
		    	sRes = AppDB.getParameter("attivo_dalle_ore");
		    	if (sRes != null) {
		    		AppDB.updateSettings( "attivo_dalle_ore", sRes);
		    	}	
		    	//*****************************************************
		    	sRes = AppDB.getParameter("attivo_alle_ore");
		    	if (sRes != null) {
		    		AppDB.updateSettings( "attivo_alle_ore", sRes);
		    	}	    	
		    	//*****************************************************
		    	sRes = AppDB.getParameter("se_obbligo_commessa");
		    	if (sRes != null) {
		    		AppDB.updateSettings( "se_obbligo_commessa", sRes);
		    	}
		    	//	*****************************************************
		    	sRes = AppDB.getParameter("se_invio_foto_opzionale");
		    	if (sRes != null) {
		    		AppDB.updateSettings( "se_invio_foto_opzionale", sRes);
		    	}	
		    	//*****************************************************
		    	sRes = AppDB.getParameter("minuti_timer_tabelle");
		    	if (sRes != null) {
		    		AppDB.updateSettings( "minuti_timer_tabelle", sRes);
		    	}			    	
		    	//*****************************************************
		    	sRes = AppDB.getParameter("minuti_timer_timbrature");
		    	if (sRes != null) {
		    		AppDB.updateSettings( "minuti_timer_timbrature", sRes);
		    	}			    	
		    	//*****************************************************
		    	sRes = AppDB.getParameter("fotocamera_predefinita");
		    	if (sRes != null) {
		    		AppDB.updateSettings( "FOTOCAMERAPREDEFINITA", sRes);
		    	}	
		    	//*****************************************************
		    	sRes = AppDB.getParameter("pwd_lock");
		    	// The passwords are the exception: an absent pwd_lock or pwd_unlock clears the
		    	// stored value.
		    	if (sRes != null) {
		    		AppDB.updateSettings( "PWD_LOCK", sRes);
		    	}
		    	else {
		    		AppDB.updateSettings( "PWD_LOCK", "");
		    	}	
		    	//*****************************************************
		    	sRes = AppDB.getParameter("pwd_unlock");
		    	if (sRes != null) {
		    		AppDB.updateSettings( "PWD_UNLOCK", sRes);
		    	}
		    	else {
		    		AppDB.updateSettings( "PWD_UNLOCK", "");
		    	}	 
		    	//*****************************************************
		    	sRes = AppDB.getParameter("sms_receiver");
		    	if (sRes != null) {
		    		AppDB.updateSettings( "SMS_RECEIVER", sRes);
		    	}	
		    	//*****************************************************
		    	sRes = AppDB.getParameter("se_obbligo_causale");
		    	if (sRes != null) {
		    		AppDB.updateSettings( "SE_OBBLIGO_CAUSALE", sRes);
		    	}
		    	//*****************************************************
		    	sRes = AppDB.getParameter("se_verso_alternato");
		    	if (sRes != null) {
		    		AppDB.updateSettings( "SE_VERSO_ALTERNATO", sRes);
		    	}
		    	//*****************************************************
		    	sRes = AppDB.getParameter("tipo_layout");
		    	if (sRes != null) {
		    		AppDB.updateSettings( "TIPO_LAYOUT", sRes);
		    	}		    	
		    	//*****************************************************
		    	sRes = AppDB.getParameter("se_mostra_nota_fissa");
		    	if (sRes != null) {
		    		AppDB.updateSettings( "SE_NOTA_FISSA", sRes);
		    	}
		    	//*****************************************************
		    	sRes = AppDB.getParameter("se_mostra_ultime_timb");
		    	if (sRes != null) {
		    		AppDB.updateSettings( "se_mostra_ultime_timb", sRes);
		    	}
		    	//*****************************************************
		    	sRes = AppDB.getParameter("se_obbligo_gps");
		    	// Mandatory GPS overrides the radio choice. Otherwise the radio decides,
		    	// defaulting to Y when nothing is checked. With no se_obbligo_gps parameter at
		    	// all, LOCALIZZAZIONE is left unchanged.
		    	if (sRes != null) {
		    		AppDB.updateSettings( "OBBLIGO_GPS", sRes);
		    		if (sRes.equalsIgnoreCase("Y")) {
		    			AppDB.updateSettings( "LOCALIZZAZIONE", "Y");
		    		}
		    		else {
			    		switch (((RadioGroup)findViewById(R.id.rgLocalizzazione)).getCheckedRadioButtonId()){
						case R.id.radioGPSOn:
							AppDB.updateSettings( "LOCALIZZAZIONE", "Y");
							break;
						case R.id.radioGPSOff:
							AppDB.updateSettings("LOCALIZZAZIONE", "N");
							break;
						default:
							AppDB.updateSettings("LOCALIZZAZIONE", "Y");
							break;
						}	
		    		}
		    	}	    	
		    	//*****************************************************		    	
				switch (((RadioGroup)findViewById(R.id.rgModInvioDati)).getCheckedRadioButtonId()) {
				// Only the WEB choice is written; any other state leaves INVIODATI as it is.
				case R.id.radioInvioWEBOn:
					AppDB.updateSettings( "INVIODATI", "WEB");
				break;				
				}		    	
		    	//*****************************************************
		    	switch (((RadioGroup)findViewById(R.id.rgModalitaTimbratura)).getCheckedRadioButtonId()){
				case R.id.radioTimbraApp:
					AppDB.updateSettings( "MODALITATIMBRATURA", TM_MODALITA_STANDARD);
					break;	
				case R.id.radioTimbraNFCDip:
					AppDB.updateSettings( "MODALITATIMBRATURA", TM_MODALITA_NFC_DIPENDENTE);
					break;	
				case R.id.radioTimbraNFCTer:
					AppDB.updateSettings( "MODALITATIMBRATURA", TM_MODALITA_NFC_TERMINALE);
					break;						
				}
				
				//Invio foto
		    	String sSettingBuffer = AppDB.readSetting("INVIOFOTO");										
				// INVIOFOTO follows the checkbox. It is inserted when missing and updated
				// otherwise.
				if (((CheckBox)findViewById(R.id.chkSeFoto)).isChecked()) {
		    		if (sSettingBuffer == null) {
		    			AppDB.insertSettings("INVIOFOTO", "Y");
		    		}
		    		else {
		    			AppDB.updateSettings("INVIOFOTO", "Y");
		    		}
		    	}
		    	else {
		    		if (sSettingBuffer == null) {
		    			AppDB.insertSettings("INVIOFOTO", "N");
		    		}
		    		else {
		    			AppDB.updateSettings("INVIOFOTO", "N");
		    		}
		    	}	

				//*****************************************************
		    	sRes = AppDB.getParameter("se_abilita_dipendenti");
		    	// When the server disables employees, single-employee selection is forced off.
		    	// Otherwise the checkbox decides, with the same insert-or-update rule as
		    	// INVIOFOTO.
		    	if (sRes != null) {
		    		AppDB.updateSettings( "ABILITADIPENDENTI", sRes);
		    		if (sRes.equalsIgnoreCase("N")) {
		    			AppDB.updateSettings( "SCEGLIDIPENDENTE", "N");
		    		}
		    		else {
		    			sSettingBuffer = AppDB.readSetting("SCEGLIDIPENDENTE");										
		    			if (((CheckBox)findViewById(R.id.chkSceltaDipendente)).isChecked()) {
		    	    		if (sSettingBuffer == null) {
		    	    			AppDB.insertSettings("SCEGLIDIPENDENTE", "Y");
		    	    		}
		    	    		else {
		    	    			AppDB.updateSettings("SCEGLIDIPENDENTE", "Y");
		    	    		}
		    	    	}
		    	    	else {
		    	    		if (sSettingBuffer == null) {
		    	    			AppDB.insertSettings("SCEGLIDIPENDENTE", "N");
		    	    		}
		    	    		else {
		    	    			AppDB.updateSettings("SCEGLIDIPENDENTE", "N");
		    	    		}
		    	    	}			    					    			
		    		}
		    	}
		    	//*****************************************************
		    	sRes = AppDB.getParameter("se_dipendente_pin");
		    	if (sRes != null) {
		    		AppDB.updateSettings( "SE_DIPENDENTE_PIN", sRes);
				}			
		    	//*****************************************************
		    	sRes = AppDB.getParameter("se_multi_dipendente");
		    	// Multi-employee mode is processed after the block above and turns off single
		    	// selection, PIN entry and employee enabling, so it takes precedence over them.
		    	if (sRes != null) {
		    		AppDB.updateSettings( "SE_MULTI_DIPENDENTE", sRes);	
		    		if (sRes.equalsIgnoreCase("Y")) {
		    			AppDB.updateSettings( "SCEGLIDIPENDENTE", "N");
		    			AppDB.updateSettings( "SE_DIPENDENTE_PIN", "N");
		    			AppDB.updateSettings( "ABILITADIPENDENTI", "N");
		    		}
				}						
		    	//*****************************************************		    	
		    	sRes = AppDB.getParameter("se_chiudi_app_auto");
		    	// Auto-close after a clock-in defaults to N when the server sends no value.
		    	if (sRes == null) sRes = "N";				
		    	sSettingBuffer = AppDB.readSetting("CHIUDIDOPOTIMBRATURA");
	    		if (sSettingBuffer == null) {
	    			AppDB.insertSettings("CHIUDIDOPOTIMBRATURA", sRes);
	    		}
	    		else {
	    			AppDB.updateSettings("CHIUDIDOPOTIMBRATURA", sRes);
	    		}
				
				sRes = AppDB.getParameter("se_abilita_preview");
		    	if (sRes != null) {		    		
	    			AppDB.updateSettings( "SE_PREVIEW_FOTO", sRes);
		    	}
		    	//*****************************************************

		    	getLabelsFromTulipMobile(false);		    	
		    	// Labels are refreshed from the parameters just loaded, and then the main form is
		    	// rebuilt with the new settings.
		    	formTimbrature();
		    }
		});
		
		btnRicTabelle.setOnClickListener(new OnClickListener() {
			@Override
		    public void onClick(View v) {		    	
		    	// The reason table is fetched first and also serves as the connectivity check. A
		    	// false result means no active network, and it stops the reload before the other
		    	// four tables.
		    	if (!getCausaliFromTulipMobile(false)) {
		    		TulipMobileMSGBOX.MsgBox("Caricamento tabelle fallito. Verifica la connessione internet.", meObject);		    		
		    		return;
		    	}
	    		getDipendentiFromTulipMobile(false);
	    		getNoteFisseFromTulipMobile(false);
	    		getCommesseFromTulipMobile(false);
	    		getCantieriFromTulipMobile(false);
		    	
	    		TulipMobileMSGBOX.MsgBox("Caricamento tabelle completato.", meObject);
		    }
		});
  	}
  
	////////////////////////////////////////////////////////////////
	private boolean nfcAvailable( ) {
		// Reports whether the device has a default NFC adapter, storing it in mAdapter as a side
		// effect. Below GINGERBREAD_MR1 it returns false and leaves mAdapter untouched. An
		// exception during the lookup counts as no adapter.
		boolean bLocNFCAvailable = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			try {
				mAdapter = NfcAdapter.getDefaultAdapter(this);
			}
			catch (Exception ex){
				mAdapter = null;
			}
	        if (mAdapter == null) {
	        	bLocNFCAvailable = false;
	        } 
	        else {
	        	bLocNFCAvailable = true;
	        }
		}
		return bLocNFCAvailable;
	}
	////////////////////////////////////////////////////////////////
  	private void formTimbrature() {
		// Builds the main clock-in form and loads every setting it depends on into fields. Without
		// a registration number the activity finishes. A failed automatic date and time check only
		// shows a warning here; verifyExecute refuses the send later.
		mSelectedView = TM_VIEW_RILEV;	
		setContentView(R.layout.f_main);
		mNroCellulare = AppDB.readSetting("NROCELLULARE");
		if (mNroCellulare == null) {
			finish();
			return;
		}
		if (!verifyAutoDateTimeSettings()) {
			TulipMobileMSGBOX.MsgBox(MESSAGGIO_DATA_ORA_FUSO_OBBLIGATORIO, meObject);
		}
		
		tbIngressoUscita = (TableLayout) findViewById(R.id.tbIngressoUscita);
		cmdInvia = (ImageButton) findViewById(R.id.imgInvia);
		cmdIngresso = (ImageButton) findViewById(R.id.imgIngresso);
		cmdUscita = (ImageButton) findViewById(R.id.imgUscita);
		tblCausali = (TableLayout) findViewById(R.id.tableSpinners);
		txtNota = (EditText) findViewById(R.id.txtNota);
		btnMultiDipendente = (ImageButton) findViewById(R.id.cmdMultiDipendenti);
		
		((TextView)findViewById(R.id.label_in)).setText(AppDB.readLabel("label_in"));
		((TextView)findViewById(R.id.label_out)).setText(AppDB.readLabel("label_out"));
		
		mRilevaGPS = AppDB.readSetting("LOCALIZZAZIONE").equalsIgnoreCase("Y");
		mModalita =	AppDB.readSetting("MODALITATIMBRATURA");
		mModalitaInvioDati = AppDB.readSetting("INVIODATI");
		TulipMobileMSGBOX.printLog(mIfDebug, "formTimbrature: mModalitaInvioDati", mModalitaInvioDati);
		mInvioFoto = AppDB.readSetting("INVIOFOTO");
		mScegliDipendente = AppDB.readSetting("SCEGLIDIPENDENTE");
		mPhotoPreview = AppDB.readSetting("SE_PREVIEW_FOTO").equalsIgnoreCase("Y");
		mSeSpinnerNota = AppDB.readSetting("SE_NOTA_FISSA");
		mTipoLayout = AppDB.readSetting("TIPO_LAYOUT");
		mMultiDipendente = AppDB.readSetting("SE_MULTI_DIPENDENTE");
		mSeObbligoCausale = AppDB.readSetting("SE_OBBLIGO_CAUSALE");
		mSeCausale = AppDB.readSetting("SE_CAUSALE");
		// Reason visibility and checks follow SE_OBBLIGO_CAUSALE, which replaces the value just
		// read for SE_CAUSALE.
		mSeCausale = mSeObbligoCausale;	
		mSeNascondiSystemBar = AppDB.readSetting("HIDE_SYSTEMBAR");
		mTypeCamera = AppDB.readSetting("FOTOCAMERAPREDEFINITA");
		mSeCommessa = AppDB.readSetting("se_obbligo_commessa");
		mSeCantiere = AppDB.readSetting("se_obbligo_cantiere");
		mSeBlackList = AppDB.readSetting("se_blacklist");
		// parseInt throws if these HHMM settings are missing or not numeric.
		mAttivoDalleOre = Integer.parseInt(AppDB.readSetting("attivo_dalle_ore"));
		mAttivoAlleOre = Integer.parseInt(AppDB.readSetting("attivo_alle_ore"));
		mSeMostraUltimeTimb = AppDB.readSetting("se_mostra_ultime_timb");
		mSeInvioFotoOpzionale = AppDB.readSetting("se_invio_foto_opzionale");
		mMinutiTimerTimbrature = Integer.parseInt(AppDB.readSetting("minuti_timer_timbrature"));
		mMinutiTimerTabelle = Integer.parseInt(AppDB.readSetting("minuti_timer_tabelle"));
		
		btnMenu = (ImageButton) findViewById(R.id.cmdMenu);
		chkInvioFoto = (CheckBox) findViewById(R.id.chInvioFotoOpzionale);
		
		TulipWEBClass twebc = new TulipWEBClass();
		
		// the stored passwords carry extra fields separated by the section sign
		mPwdLock = AppDB.readSetting("PWD_LOCK");
		// After URL-decoding, only the text before the first char 167 is kept. For example, a
		// decoded 1234§x gives 1234.
		if (!mPwdLock.equalsIgnoreCase("")) mPwdLock = twebc.BTUrlDecode(mPwdLock).split(String.valueOf(Character.toChars(167)))[0];
		// The log shows only *** or an empty string, so the password itself is never logged.
		TulipMobileMSGBOX.printLog(mIfDebug, "mPwdLock", mPwdLock.equalsIgnoreCase("") ? "" : "***");
		
		mPwdUnLock = AppDB.readSetting("PWD_UNLOCK");
		if (!mPwdUnLock.equalsIgnoreCase("")) mPwdUnLock = twebc.BTUrlDecode(mPwdUnLock).split(String.valueOf(Character.toChars(167)))[0];
		TulipMobileMSGBOX.printLog(mIfDebug, "mPwdUnLock", mPwdUnLock.equalsIgnoreCase("") ? "" : "***");
		
		if (mInvioFoto == null) mInvioFoto = "N";
		mSeChiudiDopoTimbratura = AppDB.readSetting("CHIUDIDOPOTIMBRATURA");
		if (mSeChiudiDopoTimbratura == null) mSeChiudiDopoTimbratura = "N";
		mSeVersoAlternato = AppDB.readSetting("SE_VERSO_ALTERNATO");
		TulipMobileMSGBOX.printLog(mIfDebug, "SE_VERSO_ALTERNATO", mSeVersoAlternato);
		mSeDipendentePIN = AppDB.readSetting("SE_DIPENDENTE_PIN");
		TulipMobileMSGBOX.printLog(mIfDebug, "SE_DIPENDENTE_PIN", mSeDipendentePIN);
		// Alternating direction hides the entry/exit table and sets its height to zero so it takes
		// no space.
		if (mSeVersoAlternato.equalsIgnoreCase("Y")) {
			tbIngressoUscita.setVisibility(TableLayout.INVISIBLE);
			tbIngressoUscita.getLayoutParams().height = 0;
		}
		
		// NFCAvailable is set to true only here, so a later failed lookup does not clear it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {		
			try {
				mAdapter = NfcAdapter.getDefaultAdapter(this);
			}
	        catch (Exception ex){
				mAdapter = null;
			}
	        if (mAdapter == null) {
	        	TulipMobileMSGBOX.printLog(mIfDebug, "BTTulipMSG", "NFC NON disponibile");
	        } else {

				TulipMobileMSGBOX.printLog(mIfDebug, "BTTulipMSG", "NFC DISPONIBILE");
				NFCAvailable = true;							
			}
		}
		
		trDipendente = (TableRow) findViewById(R.id.trSpinnerDipendente);
		spCausale = (Spinner) findViewById(R.id.spinner1);
		spDipendente = (Spinner) findViewById(R.id.spinner2);
		txtDipendente = (EditText) findViewById(R.id.txtDipendente);
		txtDipendente.setInputType(InputType.TYPE_CLASS_NUMBER);
		txtDipendente.setTransformationMethod(PasswordTransformationMethod.getInstance());
		trNotaFissa = (TableRow) findViewById(R.id.trNotaFissa);
		spNotaFissa = (Spinner) findViewById(R.id.Spinner01);		
		spCommessa = (Spinner) findViewById(R.id.spCommessa);
		spCantiere = (Spinner) findViewById(R.id.spCantiere);		
		setDynamicLayout();
        mHandler = new Handler();        
		// Reads the satellite message posted by satInfo, then clears every pending callback on
		// mHandler.
		mSatelliteInfo =  new Runnable() {
	            @Override
	            public void run() {
	                mMessageHandler.getData().getString("SatMessage");	                
	    			mHandler.removeCallbacksAndMessages(null);
	            }
        };
        
		bOkLocalizzazione = true;
		cmdGPSAttivo = (TextView) findViewById(R.id.label_localizzazione);
		cmdGPSAttivo.setText("GPS ON");
		// The GPS label starts hidden and is shown once the provider is confirmed enabled.
		statoGPS(-1);
		
		if (mRilevaGPS) {						
			TulipMobileMSGBOX.printLog(mIfDebug, "onCreate", "GPS ON");
			// When GPS is used but the provider is disabled, bOkLocalizzazione becomes false. The
			// form then shows only a dialog that opens location settings and finishes, and none of
			// the buttons below are wired.
			btGeo = new BTGeoLocation(getApplicationContext(), satInfo, 30000, true);
			bOkLocalizzazione = btGeo.getProviderGPSEnabled(getApplicationContext());
			if (bOkLocalizzazione) {
				statoGPS(1);
			}
		}
		if (!bOkLocalizzazione) {
			MsgBoxEnableGPS("Abilitare la localizzazione GPS prima di utilizzare l'applicazione");			
		}
		else {
			cmdInvia.setOnClickListener(cmdInviaSMS());
			
			cmdIngresso.setOnClickListener(cmdChangeImage(true));
			cmdUscita.setOnClickListener(cmdChangeImage(false));
			cmdIngresso.setSelected(true);
			cmdUscita.setSelected(false);
			
			mProgressElab = new ProgressDialog(this);		
			mProgressElab.setCancelable(false);
			mProgressElab.setProgressStyle(ProgressDialog.STYLE_SPINNER);			
			
			if (mRilevaGPS) {
				btGeo.startLocalization(getApplicationContext(), null);
			}
			
			// Each runnable clears all pending callbacks on mHandler before it acts, so posts left
			// over from earlier results do not run afterwards.
			mTextViewUpdate = new Runnable() {
		            @Override
		            public void run() {
		    			mHandler.removeCallbacksAndMessages(null);
		            }
			};
			// Shows the GPS failure dialog for the direction that ExecuteAfterLocation stored
			// under Tipo.
			mAlertViewTimbratura = new Runnable() {
		            @Override
		            public void run() {
		                String txt = mMessageHandler.getData().getString("Tipo");	                
		    			mHandler.removeCallbacksAndMessages(null);
		    			AlertDialogTimbratura(txt);
		            }
	        };
	        mAlertViewLocalizzazione = new Runnable() {
	            @Override
	            public void run() {
	    			mHandler.removeCallbacksAndMessages(null);
	    			AlertDialogLocalizzazione(false);	    			
	            }
		    };
		    mAlertViewLocalizzazioneStop = new Runnable() {
		            @Override
		            public void run() {
		                mMessageHandler.getData().getString("Device");
		    			mHandler.removeCallbacksAndMessages(null);
		    			mProgressElab.dismiss();
		            }
			  };
		    
	        // There are three employee layouts: a spinner; a PIN field in place of the spinner; or
	        // nothing, in multi-employee mode or when selection is off. Hidden tables are also
	        // given zero height, because INVISIBLE alone keeps their space.
	        if (mScegliDipendente.equalsIgnoreCase("Y")) { 
	        	if (mMultiDipendente.equalsIgnoreCase("N")) { 
	        		LoadSpinnerDipendenti();
	        		txtDipendente.setVisibility(TableRow.INVISIBLE);
	        		if (mSeDipendentePIN.equalsIgnoreCase("Y")) {
	        			spDipendente.setVisibility(TableRow.INVISIBLE);	
	        			TableLayout l = (TableLayout) findViewById(R.id.tbSpinnerDipendente);
	        			l.setVisibility(TableLayout.INVISIBLE);
	        			l.getLayoutParams().height = 0;
	        			txtDipendente.setVisibility(TableRow.VISIBLE);
	        		}
		        }
	        	else {	        		
	        		spDipendente.setVisibility(TableRow.INVISIBLE);	
	        		txtDipendente.setVisibility(TableRow.INVISIBLE);
	        		TableLayout l = (TableLayout) findViewById(R.id.tbSpinnerDipendente);
        			l.setVisibility(TableLayout.INVISIBLE);
        			l.getLayoutParams().height = 0;
        			TableLayout t = (TableLayout) findViewById(R.id.tbTXTDipendente);
        			t.setVisibility(TableLayout.INVISIBLE);
        			t.getLayoutParams().height = 0;
	        	}
	        }
	        else {
	        	spDipendente.setVisibility(TableRow.INVISIBLE);	
        		txtDipendente.setVisibility(TableRow.INVISIBLE);
	        	TableLayout l = (TableLayout) findViewById(R.id.tbSpinnerDipendente);
    			l.setVisibility(TableLayout.INVISIBLE);
    			l.getLayoutParams().height = 0;
    			TableLayout t = (TableLayout) findViewById(R.id.tbTXTDipendente);
    			t.setVisibility(TableLayout.INVISIBLE);
    			t.getLayoutParams().height = 0;
	        }
	        // Multi-employee mode shows the button that opens the employee checklist dialog.
	        if (mMultiDipendente.equalsIgnoreCase("Y")) {
	        	((TableLayout) findViewById(R.id.tbMultiDipendente)).setVisibility(TableLayout.VISIBLE);
	        	((TableRow) findViewById(R.id.trMultiDipendente)).setVisibility(TableRow.VISIBLE);	        			        	
	        	btnMultiDipendente.setVisibility(TableRow.VISIBLE);
	        	btnMultiDipendente.setOnClickListener(cmdMultiDipendente());
	        }
	        else {
	        	((TableLayout) findViewById(R.id.tbMultiDipendente)).setVisibility(TableLayout.INVISIBLE);
	        	((TableRow) findViewById(R.id.trMultiDipendente)).setVisibility(TableRow.INVISIBLE);
	        	btnMultiDipendente.setVisibility(TableRow.INVISIBLE);
	        	((TableLayout) findViewById(R.id.tbMultiDipendente)).getLayoutParams().height = 0;
	        }
	        if (mSeSpinnerNota.equalsIgnoreCase("Y")) {
	        	LoadSpinnerNotaFissa("NOTA FISSA");
	        	trNotaFissa.setVisibility(TableRow.VISIBLE);	
	        	spNotaFissa.setVisibility(TableRow.VISIBLE);	
	        }
	        else {	        	
	        	trNotaFissa.setVisibility(TableRow.INVISIBLE);	
	        	spNotaFissa.setVisibility(TableRow.INVISIBLE);	     
	        	TableLayout tl = (TableLayout) findViewById(R.id.tbNotaFissa);
	        	tl.setVisibility(TableLayout.INVISIBLE);
	        	tl.getLayoutParams().height = 0;
	        }
	        // The optional-photo checkbox is shown only when photos are on and marked optional.
	        // Otherwise its table is collapsed to zero height.
	        if (mInvioFoto.equalsIgnoreCase("Y") && mSeInvioFotoOpzionale.equalsIgnoreCase("Y")) {
	        	TableLayout tl = (TableLayout) findViewById(R.id.tbInvioFotoOpzionale);
	        	tl.setVisibility(TableLayout.VISIBLE);	        	
	        }
	        else {	        	
	        	TableLayout tl = (TableLayout) findViewById(R.id.tbInvioFotoOpzionale);	        	
	        	tl.setVisibility(TableLayout.VISIBLE);	 
	        	tl.getLayoutParams().height = 0;
	        }	        
	        
	        // Y and V both fill and show the spinner; only Y triggers the check in verifyExecute.
	        if (mSeCausale.equalsIgnoreCase("Y") || mSeCausale.equalsIgnoreCase("V")) {
	        	LoadSpinnerCausali();	        	
	        	spCausale.setVisibility(TableRow.VISIBLE);
	        }
	        else {
	        	spCausale.setVisibility(TableRow.INVISIBLE);
	        	TableLayout tl = (TableLayout) findViewById(R.id.tbSpinnerCausali);
	        	tl.setVisibility(TableLayout.INVISIBLE);
	        	tl.getLayoutParams().height = 0;
	        }
	        
	        if (mSeCommessa.equalsIgnoreCase("Y") || mSeCommessa.equalsIgnoreCase("V")) {
	        	LoadSpinnerCommesse();
	        	spCommessa.setVisibility(TableRow.VISIBLE);	 
	        	TableLayout tl = (TableLayout) findViewById(R.id.tbCommessa);
	        	tl.setVisibility(TableLayout.VISIBLE);
	        }
	        else {
	        	spCommessa.setVisibility(TableRow.INVISIBLE);
	        	TableLayout tl = (TableLayout) findViewById(R.id.tbCommessa);
	        	tl.setVisibility(TableLayout.INVISIBLE);
	        	tl.getLayoutParams().height = 0;
	        }
	        
	        if (mSeCantiere.equalsIgnoreCase("Y") || mSeCantiere.equalsIgnoreCase("V")) {
	        	LoadSpinnerCantiere();
	        	spCantiere.setVisibility(TableRow.VISIBLE);	 
	        	TableLayout tl = (TableLayout) findViewById(R.id.tbCantiere);
	        	tl.setVisibility(TableLayout.VISIBLE);
	        }
	        else {
	        	spCantiere.setVisibility(TableRow.INVISIBLE);
	        	TableLayout tl = (TableLayout) findViewById(R.id.tbCantiere);
	        	tl.setVisibility(TableLayout.INVISIBLE);
	        	tl.getLayoutParams().height = 0;
	        }
	        
		    MANAGER_PHONE_NUMBER = AppDB.readSetting("SMS_RECEIVER");	
	        TulipMobileMSGBOX.printLog(mIfDebug, "MANAGER_PHONE_NUMBER", MANAGER_PHONE_NUMBER);
	        
	        if (NFCAvailable) {
	        	TulipMobileMSGBOX.printLog(mIfDebug, "NFCAvailable", "NFCAvailable");
	        	// SINGLE_TOP together with CLEAR_TOP delivers tag intents to this running instance
	        	// through onNewIntent instead of starting a new one. The filters accept plain-text
	        	// NDEF tags and any tag discovery.
	        	mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
	        	IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		        try {
		            ndef.addDataType("text/plain");
		        } catch (IntentFilter.MalformedMimeTypeException e) {
		            // A malformed MIME type here can only come from the literal above, so it is
		            // rethrown unchecked.
		            throw new RuntimeException("fail", e);
		        }
		        mFilters = new IntentFilter[] {
		            ndef,
		            new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
		        };
	        }
	        
	        // Orientation is requested only when it differs from the current request, since
	        // changing it can recreate the activity.
	        if (mTipoLayout.equalsIgnoreCase("P") && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);					
			}
			else if (mTipoLayout.equalsIgnoreCase("L") && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {		
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else if (mTipoLayout.equalsIgnoreCase("A")) {
			}
	        
	        ((ScrollView) findViewById(R.id.scrollMain)).smoothScrollTo(0, 0);
	        
	        // With the system bar hidden, the menu button is hidden too and given zero width.
	        // Otherwise the button opens the options menu.
	        if (mSeNascondiSystemBar.equalsIgnoreCase("Y")) {
	        	hideSystemBar();
	        	((ImageButton) findViewById(R.id.cmdMenu)).setVisibility(TableRow.INVISIBLE);
				ViewGroup.LayoutParams param = ((ImageButton) findViewById(R.id.cmdMenu)).getLayoutParams();
				param.width = 0;
				((ImageButton) findViewById(R.id.cmdMenu)).setLayoutParams(param);
	        }
	        else {
	        	btnMenu.setOnClickListener(cmdMenu());
	        }
	        
	        // If pending records exist when the form opens, the user is offered the history
	        // screen.
	        if (AppDB.getSospese() > 0) {
	        	MsgBoxSospese("Ci sono delle timbrature sospese");	        	
	        }
	        
	        // Timers start last, once every view and setting they use is in place.
	        TimersMaintenance(true);
		}
  	}
    ////////////////////////////////////////////////////////////////
  	private OnClickListener cmdMenu() {
		// Opens the same options menu that onOptionsItemSelected handles.
		return new OnClickListener() {
		    @Override
		    public void onClick(View v) {		    	
		    	openOptionsMenu();
		    }
		};
    }
  	////////////////////////////////////////////////////////////////
  	private OnClickListener cmdMultiDipendente() {
		// Opens the multi-employee checklist built by dialogMultiDipendente.
		return new OnClickListener() {
		    @Override
		    public void onClick(View v) {		    	
		    	dialogMultiDipendente();
		    }
		};
    }
  	////////////////////////////////////////////////////////////////
  	@SuppressLint("DefaultLocale")
	private void formINFO() {
		// Shows the info screen with the package version name; a failed lookup leaves the text
		// empty. String.valueOf on R.string.app_version logs the resource id number, not its text.
		// OK returns to the main form.
		TulipMobileMSGBOX.printLog(mIfDebug, "INFO", String.valueOf(R.string.app_version));
  		TimersMaintenance(false);
  		mSelectedView = TM_VIEW_INFO;
  		
		setContentView(R.layout.f_info);
		String sOSVer = String.valueOf(Build.VERSION.SDK_INT);
		
		TextView ctxtVersion = (TextView) findViewById(R.id.txtVersion);
		String vnameforinfo = "";
		try{
			vnameforinfo = "Versione " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		  }
		  catch(Exception e) {
		  }
        ctxtVersion.setText(vnameforinfo);

		TextView ctxtCopyright = (TextView) findViewById(R.id.txtCopyright);
		ctxtCopyright.setText("© 2019 Example snc");
		Button btnOK = (Button) findViewById(R.id.cmdInfoOK);
		btnOK.setOnClickListener(new OnClickListener() {
			@Override
		    public void onClick(View v) {
				formTimbrature();
		    }
		});		
  	}
	////////////////////////////////////////////////////////////////
	NdefRecord createRecord(String text) {
        // Builds an NDEF well-known Text record. The payload is one status byte holding the
        // language code length, then the language code, then the UTF-8 text. For English the
        // language is "en", so payload[0] is 2, bytes 1 and 2 hold "en", and the text starts at
        // byte 3. Bit 7 of the status byte stays clear, which marks UTF-8 for getTextData.
        String lang = Locale.ENGLISH.getLanguage();
        byte[] textBytes = text.getBytes(Charset.forName("UTF-8"));
        byte[] langBytes = lang.getBytes(Charset.forName("US-ASCII"));
        int langLength = langBytes.length;
        int textLength = textBytes.length;
         byte[] payload = new byte[1 + langLength + textLength];
        // set status byte (see NDEF spec for actual bits)
        payload[0] = (byte) langLength;

        // copy langbytes and textbytes into payload
        System.arraycopy(langBytes, 0, payload, 1, langLength);
        System.arraycopy(textBytes, 0, payload, 1 + langLength, textLength);

    	// The record id is left empty.
    	NdefRecord recordNFC = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);

        return recordNFC;
	}
	////////////////////////////////////////////////////////////////
	NdefMessage createMessage(NdefRecord record) {
	    // Wraps exactly one record into a message.
	    NdefRecord[] records = new NdefRecord[1];
	    records[0] = record;

	    NdefMessage msg = new NdefMessage(records);

	    return msg;
	}
	////////////////////////////////////////////////////////////////
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private String getTextData(byte[] payload) {
		// Decodes an NDEF Text payload back to its text. Bit 7 of the status byte (mask 0200
		// octal) selects UTF-16 over UTF-8. The low six bits (mask 0077) give the language code
		// length to skip, so a status byte of 2 makes the text start at index 3. A null payload
		// returns null, and a decoding error is printed and also yields null.
		String utf8 = "UTF-8";
		String utf16 = "UTF-16";
		
		if (payload == null) return null;
		
	    String untouchedText = null;
	    
	    try {
	    	// Check if message is encoded in UTF-8 or UTF-16
	    	String textEncoding = ((payload[0] & 0200) == 0) ? utf8 : utf16;
	    	// Get the Language Code
	    	int languageCodeLength = payload[0] & 0077;
	    	
	        // Get the Text
	        untouchedText = new String(payload, languageCodeLength + 1,
	                payload.length - languageCodeLength - 1, textEncoding);
	        
	    } catch (Exception e) {
	        // should never happen unless we get a malformed tag.
	        e.printStackTrace();
	    } 		
	    return untouchedText;
	}
	////////////////////////////////////////////////////////////////
	private void NFCWrite(String text, Tag tag) throws IOException, FormatException {
		// Writes a single Text record to the tag, connecting before the write and closing after
		// it. Ndef.get returns null for a tag without NDEF support, so the tag must support NDEF.
		// I/O and format errors propagate to the caller.
		NdefMessage message = new NdefMessage(
                new NdefRecord[] { createRecord(text) });
		Ndef ndef = Ndef.get(tag);	    
	    ndef.connect();
	    ndef.writeNdefMessage(message);
	    ndef.close();		    		    
	}	
	////////////////////////////////////////////////////////////////
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public String getNdefMessagesAll(Intent intent) {
		 // Turns a tag intent into one string. NDEF or tech discovery yields the text of the first
		 // record of each message, and the last message wins. An NDEF intent without messages
		 // yields the toString of a placeholder message array. Plain tag discovery yields the tag
		 // id in hex, so id bytes 0x04 0xA1 give "04A1". Any other action gives "No Tag
		 // discovered!". Each message must hold at least one record, since records[0] is read.
		 String action = intent.getAction();
		 TulipMobileMSGBOX.printLog(mIfDebug, "getNdefMessagesAll", action.toString());
		 String ret = null;
		 if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			 	TulipMobileMSGBOX.printLog(mIfDebug, "NFC", "TAG riconosciuto");
		        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		        NdefMessage[] msgs;
		        if (rawMsgs != null) {			        
		        	msgs = new NdefMessage[rawMsgs.length];
		        	for (int i = 0; i < rawMsgs.length; i++) {
		        		msgs[i] = (NdefMessage) rawMsgs[i];
		        		NdefRecord[] records = msgs[i].getRecords();
			        	// Get the first record from the NDEF message 
			        	NdefRecord record = records[0];
			        	// These getters are called and their results are discarded.
			        	record.getId();
			        	record.getTnf();
			        	record.getType();
			        	// Get the text of the record payload 
			        	String sPayload = getTextData(record.getPayload());
			        	ret = sPayload;
		        	}
		        } else {
		        	TulipMobileMSGBOX.printLog(mIfDebug, "NFC", "NON TAG riconosciuto");
		            // Unknown tag type
		            byte[] empty = new byte[0];
		            NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty);
		            NdefMessage msg = new NdefMessage(new NdefRecord[] {
		                record
		            });
		            msgs = new NdefMessage[] {
		                msg
		            };           
		            ret = msgs.toString();
		        }
		 } 
		 else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			 ret = bytesToHexString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));
			 TulipMobileMSGBOX.printLog(mIfDebug, "NFC", "ACTION_TAG_DISCOVERED-Extra: " + ret);
		 }
		
	    if (null == ret) ret = "No Tag discovered!";
	    return ret;
	 }		
	////////////////////////////////////////////////////////////////
	private String ByteArrayToHexReverseString (byte[] b) {
		  // Hex-encodes the bytes from last to first, two uppercase digits each, so {0x01, 0xAB}
		  // becomes "AB01".
		  char [] Hex = new char[]{'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		  
		  String sReturn = "";
		  for (int i = b.length - 1; i >= 0 ; i--){
		     byte v  = b[i];
		     int  iValue = v & 0xFF;
		     // Masking with 0xFF first turns a negative byte such as -85 into 171 (0xAB) before
		     // the two nibbles are taken.
		     sReturn = sReturn + Hex [(iValue >> 4) & 0x0F];
		     sReturn = sReturn + Hex [(iValue >> 0) & 0x0F];
		  }
		  return sReturn;
		}
	////////////////////////////////////////////////////////////////
	private String bytesToHexString(byte[] bytes) {
        // Hex-encodes the bytes in order, two uppercase digits each, so {0x01, 0xAB} becomes
        // "01AB". The unsigned shift of the masked value gives the high nibble.
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
	////////////////////////////////////////////////////////////////
	private String resolveMiFareIntent(Intent intent) {
        // Connects to a MIFARE Classic tag and tries each sector with the default key A. For an
        // authenticated sector it reads block sectorToBlock(j) and logs it as hex. The result is
        // whatever the last sector left: its hex block, an empty string if its authentication
        // failed, or "MiFare: IO Exception" on an I/O error.
        intent.getAction();
        String sPayload = null;
        MifareClassic mfc = MifareClassic.get((Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
        
		    try {
		    	mfc.connect();
		        boolean auth = false;
		        int secCount = mfc.getSectorCount();
		        int blockCount = 0;
		        int bIndex = 0;
		        for (int j = 0; j < secCount; j++){
		        	auth = mfc.authenticateSectorWithKeyA(j, MifareClassic.KEY_DEFAULT);	    	        
			        if (auth) {
			            // read the block
			            blockCount = mfc.getBlockCountInSector(j);
			            bIndex = 0;			            
			            for (int i = 0; i < blockCount; i++) {
			                bIndex = mfc.sectorToBlock(j);
			                sPayload = bytesToHexString(mfc.readBlock(bIndex));
			                TulipMobileMSGBOX.printLog(mIfDebug, "MiFare", sPayload);
			            }			        
			        } 
			        else { // Authentication failed - Handle it 
			        	sPayload = "";
			        }
		        }
		    } catch (IOException e) {
		    	TulipMobileMSGBOX.printLog(mIfDebug, "MiFare", e.getLocalizedMessage());		      
		    	sPayload = "MiFare: IO Exception";
		    }
		    return sPayload;	   
	}
	////////////////////////////////////////////////////////////////
	private String convertHexToString(String hex){
		  
		  // Reads hex digit pairs as character codes, so "4142" becomes "AB" and the decimals
		  // "6566" are printed. The loop stops at length - 1, so a trailing unpaired digit is
		  // ignored.
		  StringBuilder sb = new StringBuilder();
		  StringBuilder temp = new StringBuilder();
	 
		  //49204c6f7665204a617661 split into two characters 49, 20, 4c...
		  for( int i=0; i<hex.length()-1; i+=2 ){
	 
		      //grab the hex in pairs
		      String output = hex.substring(i, (i + 2));
		      //convert hex to decimal
		      int decimal = Integer.parseInt(output, 16);
		      //convert the decimal to character
		      sb.append((char)decimal);
	 
		      temp.append(decimal);
		  }
		  System.out.println("Decimal : " + temp.toString());
	 
		  return sb.toString();
	}
	////////////////////////////////////////////////////////////////
	private boolean verifyAutoDateTimeSettings() {
		// Returns true when the device takes its time from the network, and above API 17 its time
		// zone as well. A setting that cannot be read leaves the result true, so a missing setting
		// does not block clocking in.
		boolean bResult = true;
		
		try {
			if (Build.VERSION.SDK_INT > 17) {
				if (!systemSettings("auto_time") || !systemSettings("auto_time_zone")) {
					bResult = false;
				}	
			}
			else {
				bResult = systemSettings("auto_time");
			}			
		} catch (Exception ex) {}
		return bResult;
	}
	////////////////////////////////////////////////////////////////
	private boolean checkSIMCard() {
		// Only SIM_STATE_READY counts as a usable SIM. Every other state, listed or not, returns
		// false.
		boolean bResult = false;
		TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		int simState = telMgr.getSimState();
		switch(simState) {
			case TelephonyManager.SIM_STATE_READY:
				bResult = true;
			break;
			case TelephonyManager.SIM_STATE_UNKNOWN:
			case TelephonyManager.SIM_STATE_ABSENT:
			case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				bResult = false;
			break;
		}
		return bResult;		
	}
	////////////////////////////////////////////////////////////////
	private boolean systemSettings(String sAction) throws Settings.SettingNotFoundException {
		// True only when the named Settings.System integer equals 1. A missing setting throws
		// SettingNotFoundException to the caller.
		boolean bReturn = false;
		if (Settings.System.getInt(getContentResolver(), sAction) == 1) {
			bReturn = true;
		}
		return bReturn;
	}
	////////////////////////////////////////////////////////////////
	private boolean copyFileDBExtPrivate() throws IOException {		
		// When no copy exists yet, copies the bundled tulipAPP.db asset into the external files
		// directory in 1024-byte chunks, so an existing database is not overwritten on later runs.
		// Returns true unless an IOException is thrown.
		boolean bReturn = true;
		Resources resources = this.getResources();
		File database = new File(this.getExternalFilesDir(null), "tulipAPP.db");
		// copy the bundled database only on first run
		if (!database.exists()) {
		    InputStream ins = resources.getAssets().open("tulipAPP.db");
		    OutputStream os = new FileOutputStream(database);
		    byte[] buffer = new byte[1024];
		    int length;
		    while( (length = ins.read(buffer)) > 0){
		        os.write(buffer, 0, length);
		    }
		    os.flush();
		    os.close();
		    ins.close();
		    bReturn = true;
		}
		
		return bReturn;		
	}
	////////////////////////////////////////////////////////////////
	private String getDateTimeWeb() {
		// Asks the server address stored in HTTP_SEND for its date and time, using one sop query
		// parameter built from char-167-separated fields passed through BTUrlEncode. Returns the
		// response body on HTTP 200. It returns an empty string when no address is set, on any
		// other status, or on a protocol or I/O error.
		HttpClient client = null;
        String buffer = "";
		try {
			TulipWEBClass twebc = new TulipWEBClass();	
			client = new DefaultHttpClient();
			String data = "mode=MIN" + String.valueOf(Character.toChars(167)) + "op=datetime_bat" ;
    		String utf8Format = twebc.BTUrlEncode(data);
	    	String sURLServer = AppDB.readSetting("HTTP_SEND");
			if (sURLServer == null || sURLServer == "") {				
				return "";
			} else {
	    		String sGetRequest = "sop=" + utf8Format;
	    		HttpGet get = new HttpGet(sURLServer + sGetRequest);
				HttpResponse respone = client.execute(get);
		    	if (respone.getStatusLine().getStatusCode()==200) {
		    		buffer = EntityUtils.toString(respone.getEntity());
	    		}
			}			
		} catch (ClientProtocolException e1) {

		} catch (IOException e) {

		} 
		return buffer;
	}
	////////////////////////////////////////////////////////////////
	private void LoadSpinnerCausali() {
		// Fills the reason spinner from the causale table. The first entry is a placeholder keyed
		// -1 whose text is the label in angle brackets, for example <Causale> if label_causale
		// reads Causale. The adapter is detached first, and the cursor is closed at the end.
		Cursor cCausali = AppDB.getQueryResult("SELECT cod_causale, descr_causale FROM causale");
		// Create an ArrayAdapter with the spinner item layout
		ArrayAdapter<BTAdminDB.CausaleDATA> objAdpCausali = new ArrayAdapter<BTAdminDB.CausaleDATA>(this, R.layout.spinner_item_text);
		String sTestoArray = "<" + AppDB.readLabel("label_causale") + ">";
		objAdpCausali.add(new BTAdminDB.CausaleDATA("-1", sTestoArray));
		//*****************************************************************
	    for(boolean hasItem = cCausali.moveToFirst(); hasItem; hasItem = cCausali.moveToNext()) {        
	    	BTAdminDB.CausaleDATA itm = new BTAdminDB.CausaleDATA(cCausali.getString(cCausali.getColumnIndex("cod_causale")), cCausali.getString(cCausali.getColumnIndex("descr_causale")));     
	    	objAdpCausali.add(itm); 
	    }			    
	    spCausale.setAdapter(null);
	    spCausale.setAdapter(objAdpCausali); 
		cCausali.close();
	}
	////////////////////////////////////////////////////////////////
	private void LoadSpinnerCommesse() {
		// Same pattern as LoadSpinnerCausali, for the COMMESSA table and label_commessa.
		Cursor cCommesse = AppDB.getQueryResult("SELECT cod_commessa, descr_commessa FROM COMMESSA");
		// Create an ArrayAdapter with the spinner item layout
		ArrayAdapter<BTAdminDB.CommessaDATA> objAdpCommesse = new ArrayAdapter<BTAdminDB.CommessaDATA>(this, R.layout.spinner_item_text);
		String sTestoArray = "<" + AppDB.readLabel("label_commessa") + ">";
		objAdpCommesse.add(new BTAdminDB.CommessaDATA("-1", sTestoArray));
		//*****************************************************************
	    for(boolean hasItem = cCommesse.moveToFirst(); hasItem; hasItem = cCommesse.moveToNext()) {           
			objAdpCommesse.add(new BTAdminDB.CommessaDATA(cCommesse.getString(cCommesse.getColumnIndex("cod_commessa")), cCommesse.getString(cCommesse.getColumnIndex("descr_commessa")))); 
	    }		
	    spCommessa.setAdapter(null);
	    spCommessa.setAdapter(objAdpCommesse);
		cCommesse.close();
	}
	
	private void LoadSpinnerCantiere() {
		// Same pattern, for the CANTIERE table and label_cantiere.
		Cursor cCantieri = AppDB.getQueryResult("SELECT cod_cantiere, descr_cantiere FROM CANTIERE");
		// Create an ArrayAdapter with the spinner item layout
		ArrayAdapter<BTAdminDB.CantiereDATA> objAdpCantieri = new ArrayAdapter<BTAdminDB.CantiereDATA>(this, R.layout.spinner_item_text);
		String sTestoArray = "<" + AppDB.readLabel("label_cantiere") + ">";
		objAdpCantieri.add(new BTAdminDB.CantiereDATA("-1", sTestoArray));
		//*****************************************************************
	    for(boolean hasItem = cCantieri.moveToFirst(); hasItem; hasItem = cCantieri.moveToNext()) {	    	
	    	objAdpCantieri.add(new BTAdminDB.CantiereDATA(cCantieri.getString(cCantieri.getColumnIndex("cod_cantiere")), cCantieri.getString(cCantieri.getColumnIndex("descr_cantiere")))); 
	    }		
	    //*****************************************************************
	    spCantiere.setAdapter(null);
	    spCantiere.setAdapter(objAdpCantieri);
		cCantieri.close();
	}
	
	////////////////////////////////////////////////////////////////
	private void LoadSpinnerDipendenti() {		
		// Same pattern, for employees. Each entry shows surname and name joined by a space and
		// keeps its pin for the PIN lookup in verifyExecute. The placeholder text is also used as
		// the PIN field hint.
		Cursor cDipendenti = AppDB.getQueryResult("SELECT cod_dipendente, cognome||' '||nome AS dipendente, pin FROM dipendente");
		// Create an ArrayAdapter with the spinner item layout
		ArrayAdapter<BTAdminDB.DipendenteDATA> objAdpDipendenti = new ArrayAdapter<BTAdminDB.DipendenteDATA>(this, R.layout.spinner_item_text);
		String sTestoArray = "<" + AppDB.readLabel("label_dipendente") + ">";
		objAdpDipendenti.add(new BTAdminDB.DipendenteDATA("-1", sTestoArray, null));
		txtDipendente.setHint(sTestoArray);
		
		for(boolean hasItem = cDipendenti.moveToFirst(); hasItem; hasItem = cDipendenti.moveToNext()) {        
			objAdpDipendenti.add(new BTAdminDB.DipendenteDATA(cDipendenti.getString(cDipendenti.getColumnIndex("cod_dipendente")),
					cDipendenti.getString(cDipendenti.getColumnIndex("dipendente")),
					cDipendenti.getString(cDipendenti.getColumnIndex("pin"))));		     	   	    
	    }
		spDipendente.setAdapter(null);
		spDipendente.setAdapter(objAdpDipendenti);
		cDipendenti.close();		 
	}
	////////////////////////////////////////////////////////////////
	private void LoadSpinnerNotaFissa(String sLabel) {
		// Same pattern, for NOTA_FISSA, with integer key -1 for the placeholder and the caller's
		// text as its label.
		Cursor cDipendenti = AppDB.getQueryResult("SELECT id_nota_fissa, descr_nota_fissa FROM NOTA_FISSA");
		// Create an ArrayAdapter with the spinner item layout
		ArrayAdapter<BTAdminDB.NotaFissaDATA> objAdpNotaFissa = new ArrayAdapter<BTAdminDB.NotaFissaDATA>(this,  R.layout.spinner_item_text);
		String sTestoArray = "<" + sLabel + ">";
		objAdpNotaFissa.add(new BTAdminDB.NotaFissaDATA(-1, sTestoArray));
		//*****************************************************************
		for(boolean hasItem = cDipendenti.moveToFirst(); hasItem; hasItem = cDipendenti.moveToNext()) {        
		    objAdpNotaFissa.add(new BTAdminDB.NotaFissaDATA(cDipendenti.getInt(cDipendenti.getColumnIndex("id_nota_fissa")), 
		    			cDipendenti.getString(cDipendenti.getColumnIndex("descr_nota_fissa")))); 
		}		
	    spNotaFissa.setAdapter(null);
	    spNotaFissa.setAdapter(objAdpNotaFissa); 
		cDipendenti.close();		    
	}	
	////////////////////////////////////////////////////////////////
	private BroadcastReceiver regBroadcastSendSMS(final String SENT) {
		// Registers a receiver for the SENT action that reads the record id from the intent's
		// bundle. On RESULT_OK with a non-zero id, it marks the record as sent and reads the
		// record's time and coordinates. It then shows the success box or finishes the activity,
		// following CHIUDIDOPOTIMBRATURA, and clears the form. Any other result shows the not-sent
		// message. The receiver stays registered until unregBroadcastSMS is called.
		TulipMobileMSGBOX.printLog(mIfDebug, "regBroadcastSendSMS", "AVVIATO");	
		BroadcastReceiver receiver = new BroadcastReceiver(){
		    @Override
		    public void onReceive(Context arg0, Intent arg1) {
		    	int tstResultCode = getResultCode();
		    	Bundle bundle = arg1.getBundleExtra("bundle");
		    	Integer codTimb = bundle.getInt("idTimbratura");
		        WaitSMSProcess = false;
		    	switch (tstResultCode) {
		            case Activity.RESULT_OK:
		            	if (codTimb != 0) {
							AppDB.updateStatoTimbratura(codTimb);	
							Cursor cTemp = AppDB.getQueryResult("SELECT substr(inizio, 12, 5) AS ora_timb, latitudine, longitudine FROM timbratura WHERE id_timbratura = " + codTimb.toString());
							cTemp.moveToFirst();
							String sTempTime = cTemp.getString(cTemp.getColumnIndex("ora_timb"));
							String sTempLat = cTemp.getString(cTemp.getColumnIndex("latitudine"));
							String sTempLng = cTemp.getString(cTemp.getColumnIndex("longitudine"));				
							cTemp.close();
							
							TulipMobileMSGBOX.printLog(mIfDebug, "TulipMSG", "Invio OK: " + codTimb.toString());
						    Log.d(LOG_DEBUG_CLASS, "Invio OK: " + codTimb.toString());			    		
						    if (mSeChiudiDopoTimbratura.equalsIgnoreCase("N")) {
					    		if (SeMsgBoxSingolaTimbratura){
					    			Log.d(LOG_DEBUG_CLASS, "SMS messaggio");
					    			TulipMobileMSGBOX.MsgBox(MESSAGGIO_INVIO_TIMBRATURA, meObject);				
					    		}
				    		} else {
				    			finish();
				    		}
						    FinishTimbraturaOK();
						}
		            	else {		            		
		            		TulipMobileMSGBOX.MsgBox(MESSAGGIO_NO_INVIO_TIMBRATURA, meObject);				
		            	}
		            	break;
		            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
		            	TulipMobileMSGBOX.MsgBox(MESSAGGIO_NO_INVIO_TIMBRATURA, meObject);				
		                break;
		            case SmsManager.RESULT_ERROR_NO_SERVICE:
		            	TulipMobileMSGBOX.MsgBox(MESSAGGIO_NO_INVIO_TIMBRATURA, meObject);				
		                break;
		            case SmsManager.RESULT_ERROR_NULL_PDU:
		            	TulipMobileMSGBOX.MsgBox(MESSAGGIO_NO_INVIO_TIMBRATURA, meObject);				
		                break;
		            case SmsManager.RESULT_ERROR_RADIO_OFF:
		            	TulipMobileMSGBOX.MsgBox(MESSAGGIO_NO_INVIO_TIMBRATURA, meObject);				
		                break;
		            default:
		            	TulipMobileMSGBOX.MsgBox(MESSAGGIO_NO_INVIO_TIMBRATURA, meObject);				
		                break;		        
		    	}
		    }
		};  
		registerReceiver(receiver, new IntentFilter(SENT));
		return receiver;
	}
	////////////////////////////////////////////////////////////////
	private void unregBroadcastSMS( BroadcastReceiver brs){
		// Unregisters the given receiver when it is not null, and sets MainBRS to null in both
		// cases.
		TulipMobileMSGBOX.printLog(mIfDebug, "unregBroadcastSMS", "INTERROTTO");	
		if (brs != null) unregisterReceiver(brs);
		MainBRS = null;
	}
	////////////////////////////////////////////////////////////////
	private void SendSMS(String strDest, String message, Integer codTimb, boolean bAutomatic) {
		// Without SEND_SMS permission this requests it and returns, and the record is not marked
		// as sent here. The SENT action includes the record id, for example SMS_SENT_42, so each
		// send gets its own PendingIntent and its own receiver.
		if (!sendSmsPermissions()) {
			return;
		} 
		String SENT = "SMS_SENT_" + Integer.toString(codTimb);
		Intent sentIntent = new Intent(SENT);
	    Bundle bundle = new Bundle();
	    bundle.putInt("idTimbratura", codTimb);
	    sentIntent.putExtra("bundle", bundle);       
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, sentIntent, 0);
		
		// Handles the sent result for this one record and then unregisters itself, so each
		// receiver fires once. On success the record is marked sent, and the success box appears
		// only for a single send, when mMultipleSendsCount is zero. The batch counter drops by one
		// whatever the result.
		BroadcastReceiver myBC = new BroadcastReceiver(){
		    @Override
		    public void onReceive(Context arg0, Intent arg1) {
		    	int tstResultCode = getResultCode();
		    	Bundle bundle = arg1.getBundleExtra("bundle");
		    	Integer codTimb = bundle.getInt("idTimbratura");
		    	switch (tstResultCode) {
		            case Activity.RESULT_OK:
		            	if (codTimb != 0) {
							AppDB.updateStatoTimbratura(codTimb);										
							TulipMobileMSGBOX.printLog(mIfDebug, "TulipMSG", "Invio OK: " + codTimb.toString());
						    if (mSeChiudiDopoTimbratura.equalsIgnoreCase("N")) {
					    		if (SeMsgBoxSingolaTimbratura && mMultipleSendsCount == 0){
					    			TulipMobileMSGBOX.MsgBox(MESSAGGIO_INVIO_TIMBRATURA, meObject);								    			
					    		}
				    		} else {
				    			finish();
				    		}
						    FinishTimbraturaOK();
						}
		            	else {		            		
		            		TulipMobileMSGBOX.MsgBox(MESSAGGIO_NO_INVIO_TIMBRATURA, meObject);				
		            	}
		            	break;
		            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
		            	TulipMobileMSGBOX.MsgBox(MESSAGGIO_NO_INVIO_TIMBRATURA, meObject);				
		                break;
		            case SmsManager.RESULT_ERROR_NO_SERVICE:
		            	TulipMobileMSGBOX.MsgBox(MESSAGGIO_NO_INVIO_TIMBRATURA, meObject);				
		                break;
		            case SmsManager.RESULT_ERROR_NULL_PDU:
		            	TulipMobileMSGBOX.MsgBox(MESSAGGIO_NO_INVIO_TIMBRATURA, meObject);				
		                break;
		            case SmsManager.RESULT_ERROR_RADIO_OFF:
		            	TulipMobileMSGBOX.MsgBox(MESSAGGIO_NO_INVIO_TIMBRATURA, meObject);				
		                break;
		            default:
		            	TulipMobileMSGBOX.MsgBox(MESSAGGIO_NO_INVIO_TIMBRATURA, meObject);				
		                break;		        
		    	}
		    	if (mMultipleSendsCount > 0) mMultipleSendsCount--;
		    	arg0.unregisterReceiver(this);
		    }
		};  
		registerReceiver(myBC, new IntentFilter(SENT));
		
		SmsManager sms = SmsManager.getDefault();
		TulipMobileMSGBOX.printLog(mIfDebug, "BTTulipMSG", "Invio SMS effettivo: " + codTimb.toString());
	}	
	//////////////////////////////////////////////////////////////
	public void composeSmsMessage(String strText, String strTo) {
	    // Hands the text to an installed SMS app for the user to send. The resolveActivity check
	    // avoids ActivityNotFoundException when no such app exists.
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setData(Uri.parse("smsto:" + strTo));
	    intent.putExtra("sms_body", strText);
	    if (intent.resolveActivity(getPackageManager()) != null) {
	        startActivity(intent);
	    }
	}
	//////////////////////////////////////////////////////////////
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// A photo taken successfully continues the clock-in through executeSend, and an OK from
		// the history screen resends pending records. A cancelled camera sends nothing. In every
		// case the main form is marked as current afterwards.
		TulipMobileMSGBOX.printLog(mIfDebug, "onActivityResult", Integer.toString(mSelectedView));
		if (requestCode == TM_TAKE_PHOTO && resultCode == RESULT_OK) {
			executeSend();				
		}
		else if (requestCode == TM_VIEW_TIMBRATURE && resultCode == RESULT_OK) {
			sendTimbratureSospese(true);
		}
		mSelectedView = TM_VIEW_RILEV;
	}
	////////////////////////////////////////////////////////////////
  	private void FinishTimbraturaOK() {
  		// After a successful send, resets the PIN field, the employee spinner (to the placeholder
  		// at index 0), the optional-photo checkbox and the note.
  		txtDipendente.setText("");
  		spDipendente.setSelection(0);
  		chkInvioFoto.setChecked(false);
  		txtNota.setText("");
	}
  	////////////////////////////////////////////////////////////////
  	private void SendToTulipMobileNEW(Cursor cTimbrature, Integer codTimb, boolean bInvioFoto, byte[] imgData, boolean bMessaggi) {
  		
 		// Posts the cursor's current row to the server as a multipart form: field sop holds the
 		// row as XML passed through BTUrlEncode, and field userfile holds the JPEG when a photo is
 		// sent. On HTTP 200 the record is marked sent and the form reset. On any other status, or
 		// on a protocol or I/O error, the record is left unchanged, and a message appears only
 		// when bMessaggi is true.
 		HttpClient client = null;	
 		
 		//*********************************************************
  		try {
 			if (bInvioFoto) {
 				// When photos are on but no image was passed in, the image is read from the
 				// photopreview row of PARAMETERS.
 				if (imgData == null) {
 					Cursor c = AppDB.getQueryResult("SELECT image FROM PARAMETERS WHERE id_parameter = 'photopreview'");
 					c.moveToFirst();
 					imgData = c.getBlob(c.getColumnIndex("image"));
 					c.close();
 				} else {
 					TulipMobileMSGBOX.printLog(mIfDebug, "SendToTulipMobileJPGNEW", "immagine da DB");
 				}
 			} else {
 				imgData = null;
 			}
 			//*********************************************************	
 			client = new DefaultHttpClient();
 			HttpPost post = new HttpPost("http://gw.clockin.example/index.php?op=postandroid");
 			
 	    	String sURLServer = "http://gw.clockin.example/index.php?op=postandroid";
 	    	if (sURLServer == null || sURLServer == "") {
 	    		if (bMessaggi) {
 	    			TulipMobileMSGBOX.MsgBox("Il messaggio e stato archiviato ma NON inviato", meObject); 
 	    		}
 	    		return;
 	    	} 
 			
 			// one XML tag per column of the current row
 			String sResultWeb = "";
 			for (int i = 0; i < cTimbrature.getColumnCount(); i++) {
 				String sTemp = cTimbrature.getString(i);
 				if (sTemp == null) sTemp = "";
 				sResultWeb += "<" + cTimbrature.getColumnName(i) + ">" + TextUtils.htmlEncode(sTemp) + "</" + cTimbrature.getColumnName(i) + ">";
 			}
 			try {
 				// nota_gps is 0 for a network-provider fix and 1 otherwise, including when the
 				// call throws.
 				if (mLocalizationType.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) sResultWeb += "<nota_gps>0</nota_gps>";
 				else sResultWeb += "<nota_gps>1</nota_gps>";
 			} catch(Exception ex) {
 				sResultWeb += "<nota_gps>1</nota_gps>";
 			}
 			sResultWeb = "<rows><row>" + sResultWeb + "</row></rows>";
 	    	TulipWEBClass twebc = new TulipWEBClass();
 	        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
 	        StringBody sb = new StringBody(twebc.BTUrlEncode(sResultWeb));
	        reqEntity.addPart("sop", sb);
 			if (bInvioFoto) {
 	 			if (imgData != null) {
 	 		        ByteArrayBody bab = new ByteArrayBody(imgData, "timbra_photo.jpg");	    		        	        
 	 		        reqEntity.addPart("userfile", bab);
 	 			}
 			}
 			//*********************************************************	         
 	        post.setEntity(reqEntity); 
 	        HttpResponse response = client.execute(post);
		
	    	if (response.getStatusLine().getStatusCode()==200) {
	    		AppDB.updateStatoTimbratura(codTimb);									
				TulipMobileMSGBOX.printLog(mIfDebug, "Web", "Invio OK: " + codTimb.toString());
				TulipMobileMSGBOX.printLog(mIfDebug, "Web", "RISPOSTA: " + response.getStatusLine().getReasonPhrase());
			    // When CHIUDIDOPOTIMBRATURA is anything other than N, the activity finishes after
			    // a successful send instead of showing the box.
			    if (mSeChiudiDopoTimbratura.equalsIgnoreCase("N")) {
		    		if (SeMsgBoxSingolaTimbratura && bMessaggi){
		    			TulipMobileMSGBOX.MsgBox(MESSAGGIO_INVIO_TIMBRATURA, meObject);								    			
		    		}
	    		} else {
	    			finish();
	    		}
			    FinishTimbraturaOK();		
	    	}
	    	else {
	    		if (bMessaggi) {
	    			TulipMobileMSGBOX.MsgBox(MESSAGGIO_NO_INVIO_TIMBRATURA, meObject);
	    		}
	    		TulipMobileMSGBOX.printLog(mIfDebug, "Web", "Invio KO: " + codTimb.toString() + " " + response.getStatusLine().getReasonPhrase());
	    	}
			
		} catch (ClientProtocolException e1) {
			if (bMessaggi) {
				TulipMobileMSGBOX.MsgBox(MESSAGGIO_TIMBRATURA_NON_INVIATA_EXCEPTION, meObject);
			}
		} catch (IOException e) {
			if (bMessaggi) {
				TulipMobileMSGBOX.MsgBox(MESSAGGIO_TIMBRATURA_NON_INVIATA_EXCEPTION, meObject);
			}
		} 
	}
	////////////////////////////////////////////////////////////////
	private boolean getCommesseFromTulipMobile(boolean bMsg) {
		// Replaces the local job table with the server's list when a network is active. The body's
		// lines are joined without separators, split into rows on [ROW] and into columns on [COL],
		// and any "ERRNO DATA" row is skipped. For example, "A[COL]Alpha[ROW]B[COL]Beta" inserts
		// {A, Alpha} and {B, Beta}. Rows are inserted only if deleteCommesse does not return -1.
		// The spinner is reloaded after every attempt, and the result reports connectivity, not
		// whether the download worked.
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean isConnected = false;
        if (netInfo != null) {
        	isConnected = netInfo.isConnected();
        }
        if (isConnected) {
		HttpClient client = null;
		InputStream ips = null;			
		try {
			client = new DefaultHttpClient();
	    	String sURLServer = "http://gw.clockin.example/index.php?android=" + mNroCellulare + "&";
    		String sGetRequest = "op=get_commesse";
    		HttpGet get = new HttpGet(sURLServer + sGetRequest);
			HttpResponse respone = client.execute(get);
	    	if (respone.getStatusLine().getStatusCode()==200) {
	    		ips = respone.getEntity().getContent();	            
	            BufferedReader reader = new BufferedReader(new InputStreamReader(ips));
	            StringBuilder sb = new StringBuilder();
	            String line = null;	            
	            while ((line = reader.readLine()) != null) {
	                sb.append(line);
	            }
	            String[] sRows =  sb.toString().split("\\[ROW\\]");
	            if (sRows.length > 0 && AppDB.deleteCommesse() != -1) {
            		for (int i = 0; i < sRows.length;i++) {
            			if (!sRows[i].equalsIgnoreCase("ERRNO DATA")) {
            				String[] sCols =  sRows[i].split("\\[COL\\]");
	    					AppDB.insertCommesse(sCols);
	            		}
            		}		            		
            		if (bMsg) {
            			TulipMobileMSGBOX.MsgBox("Commesse OK", meObject);		
            		}		            		
	            }	            
    		}
		} catch (ClientProtocolException e1) {
			if (bMsg){
				TulipMobileMSGBOX.MsgBox("Errore: " + e1.getMessage(), meObject);	
			}			
		} catch (IOException e) {
			if (bMsg){
				TulipMobileMSGBOX.MsgBox("Errore: " + e.getMessage(), meObject);	
			}			
		}  
		LoadSpinnerCommesse();
        }
		return isConnected;
	}
	////////////////////////////////////////////////////////////////
	private boolean getCantieriFromTulipMobile(boolean bMsg) {
		// Same download-and-replace flow as getCommesseFromTulipMobile, for op=get_cantieri, the
		// cantiere table and its spinner.
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean isConnected = false;
        if (netInfo != null) {
        	isConnected = netInfo.isConnected();
        }
        if (isConnected) {
			HttpClient client = null;
			InputStream ips = null;			
			try {
				client = new DefaultHttpClient();
		    	String sURLServer = "http://gw.clockin.example/index.php?android=" + mNroCellulare + "&";
	    		String sGetRequest = "op=get_cantieri";
	    		HttpGet get = new HttpGet(sURLServer + sGetRequest);
				HttpResponse respone = client.execute(get);
		    	if (respone.getStatusLine().getStatusCode()==200) {
		    		ips = respone.getEntity().getContent();	            
		            BufferedReader reader = new BufferedReader(new InputStreamReader(ips));
		            StringBuilder sb = new StringBuilder();
		            String line = null;	            
		            while ((line = reader.readLine()) != null) {
		                sb.append(line);
		            }
		            String[] sRows =  sb.toString().split("\\[ROW\\]");
		            if (sRows.length > 0 && AppDB.deleteCantieri() != -1) {
	            		for (int i = 0; i < sRows.length;i++) {
	            			if (!sRows[i].equalsIgnoreCase("ERRNO DATA")) {
	            				String[] sCols =  sRows[i].split("\\[COL\\]");
		    					AppDB.insertCantieri(sCols);
		            		}
	            		}		            		
	            		if (bMsg) {
	            			TulipMobileMSGBOX.MsgBox("Cantieri OK", meObject);		
	            		}		            		
		            }	            
	    		}
			} catch (ClientProtocolException e1) {
				if (bMsg){
					TulipMobileMSGBOX.MsgBox("Errore: " + e1.getMessage(), meObject);	
				}			
			} catch (IOException e) {
				if (bMsg){
					TulipMobileMSGBOX.MsgBox("Errore: " + e.getMessage(), meObject);	
				}			
			}  
			LoadSpinnerCantiere();
        }
		return isConnected;
	}
	////////////////////////////////////////////////////////////////
	private boolean getCausaliFromTulipMobile(boolean bMsg) {
		// Same flow, for op=get_causali. formSettings uses its return value as the connectivity
		// check.
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean isConnected = false;
        if (netInfo != null) {
        	isConnected = netInfo.isConnected();
        }
        if (isConnected) {
		HttpClient client = null;
		InputStream ips = null;			
		try {
			client = new DefaultHttpClient();
	    	String sURLServer = "http://gw.clockin.example/index.php?android=" + mNroCellulare + "&";
    		String sGetRequest = "op=get_causali";
    		HttpGet get = new HttpGet(sURLServer + sGetRequest);
			HttpResponse respone = client.execute(get);
	    	if (respone.getStatusLine().getStatusCode()==200) {
	    		ips = respone.getEntity().getContent();	            
	            BufferedReader reader = new BufferedReader(new InputStreamReader(ips));
	            StringBuilder sb = new StringBuilder();
	            String line = null;	            
	            while ((line = reader.readLine()) != null) {
	                sb.append(line);
	            }
	            String[] sRows =  sb.toString().split("\\[ROW\\]");
	            if (sRows.length > 0 && AppDB.deleteCausali() != -1) {
            		for (int i = 0; i < sRows.length;i++) {
            			if (!sRows[i].equalsIgnoreCase("ERRNO DATA")) {
            				String[] sCols =  sRows[i].split("\\[COL\\]");
	    					AppDB.insertCausali(sCols);
	            		}
            		}		            		
            		if (bMsg) {
            			TulipMobileMSGBOX.MsgBox("Causali OK", meObject);		
            		}		            		
	            }	            
    		}
		} catch (ClientProtocolException e1) {
			if (bMsg){
				TulipMobileMSGBOX.MsgBox("Errore: " + e1.getMessage(), meObject);	
			}			
		} catch (IOException e) {
			if (bMsg){
				TulipMobileMSGBOX.MsgBox("Errore: " + e.getMessage(), meObject);	
			}			
		}  
		LoadSpinnerCausali();
        }
		return isConnected;
	}	
	////////////////////////////////////////////////////////////////
	private boolean getDipendentiFromTulipMobile(boolean bMsg) {
		// Same flow, for op=get_dipendenti. After the inserts, every employee's se_selezionato is
		// reset to N, so the multi-employee checklist starts with nothing ticked.
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean isConnected = false;
        if (netInfo != null) {
        	isConnected = netInfo.isConnected();
        }
        if (isConnected) {
		HttpClient client = null;
		InputStream ips = null;			
		try {
			client = new DefaultHttpClient();
	    	String sURLServer = "http://gw.clockin.example/index.php?android=" + mNroCellulare + "&";
    		String sGetRequest = "op=get_dipendenti";
    		HttpGet get = new HttpGet(sURLServer + sGetRequest);
			HttpResponse respone = client.execute(get);
	    	if (respone.getStatusLine().getStatusCode()==200) {
	    		ips = respone.getEntity().getContent();	            
	            BufferedReader reader = new BufferedReader(new InputStreamReader(ips));
	            StringBuilder sb = new StringBuilder();
	            String line = null;	            
	            while ((line = reader.readLine()) != null) {
	                sb.append(line);
	            }
	            String[] sRows =  sb.toString().split("\\[ROW\\]");
	            if (sRows.length > 0 && AppDB.deleteDipendenti() != -1) {
            		for (int i = 0; i < sRows.length;i++) {
            			if (!sRows[i].equalsIgnoreCase("ERRNO DATA")) {
            				String[] sCols =  sRows[i].split("\\[COL\\]");
	    					AppDB.insertDipendenti(sCols);
	            		}
            		}		            		
            		AppDB.getDB().execSQL("UPDATE DIPENDENTE SET se_selezionato = 'N';");
            		if (bMsg) {
            			TulipMobileMSGBOX.MsgBox("Dipendenti OK", meObject);		
            		}		            		
	            }	            
    		}
		} catch (ClientProtocolException e1) {
			if (bMsg){
				TulipMobileMSGBOX.MsgBox("Errore: " + e1.getMessage(), meObject);	
			}			
		} catch (IOException e) {
			if (bMsg){
				TulipMobileMSGBOX.MsgBox("Errore: " + e.getMessage(), meObject);	
			}			
		}  
		LoadSpinnerDipendenti();
        }
		return isConnected;
	}	
	////////////////////////////////////////////////////////////////
	private void dialogMultiDipendente(){
		// Shows a checklist of every employee with the stored selection ticked, and saves the
		// final choice to se_selezionato, which SMSonClick reads to clock in each ticked employee.
		// Ticks are first collected in a map from employee code to 1 or 0, so Annulla discards
		// them. The cursor stays open while the dialog is up and is closed by either button.
		String sSQLQuery = "SELECT cod_dipendente as _id, cognome||' '||nome AS dipendente, CASE WHEN (se_selezionato = 'Y') THEN 1 ELSE 0 END AS se_sel FROM dipendente";
		final Cursor cDipendenti = AppDB.getQueryResult(sSQLQuery);
		final Map<String, Integer> selectedDip = new HashMap<String, Integer>();
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		final CharSequence[] tItems = new CharSequence[cDipendenti.getCount()];  
		final boolean[] tBool = new boolean[tItems.length];  
		int i = 0;
		for(boolean hasItem = cDipendenti.moveToFirst(); hasItem; hasItem = cDipendenti.moveToNext()) {        
			selectedDip.put(cDipendenti.getString(cDipendenti.getColumnIndex("_id")), cDipendenti.getInt(cDipendenti.getColumnIndex("se_sel")));
			tItems[i] = cDipendenti.getString(cDipendenti.getColumnIndex("dipendente"));
			tBool[i] = (cDipendenti.getInt(cDipendenti.getColumnIndex("se_sel")) == 1);	        	
			i++;
		}        
		cDipendenti.moveToFirst();
		
		adb.setMultiChoiceItems(tItems, tBool, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            	TulipMobileMSGBOX.printLog(mIfDebug, "OnMultiChoiceClickListener", Integer.toString(which));
            	// Checklist positions follow the cursor order, so moving to position which finds
            	// the employee just toggled.
            	cDipendenti.moveToPosition(which);
            	TulipMobileMSGBOX.printLog(mIfDebug, "OnMultiChoiceClickListener", cDipendenti.getString(cDipendenti.getColumnIndex("dipendente")));
            	if (isChecked) {
            		selectedDip.put(cDipendenti.getString(cDipendenti.getColumnIndex("_id")), 1);
            	} else { 
            		selectedDip.put(cDipendenti.getString(cDipendenti.getColumnIndex("_id")), 0);
            	}
            }
        });
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {         	
            public void onClick(DialogInterface dialog, int which) {
            	cDipendenti.close();
            	Iterator it = selectedDip.entrySet().iterator();
            	// Inside one transaction, every row is reset to N and then each mapped code is set
            	// to Y or N. endTransaction in finally commits only if setTransactionSuccessful
            	// was reached.
            	AppDB.getDB().beginTransaction();
            	try {            		
            		AppDB.getDB().execSQL("UPDATE DIPENDENTE SET se_selezionato = 'N'");
	            	while (it.hasNext()) {
	            		Map.Entry pairs = (Map.Entry) it.next();
	            		String sTempSel = "N";
	            		if ((Integer) pairs.getValue() ==1) {
	            			sTempSel = "Y";
	            		}
	            		AppDB.getDB().execSQL("UPDATE DIPENDENTE SET se_selezionato = ? WHERE cod_dipendente = ?", new String[]{sTempSel, (String) pairs.getKey()});
	                    System.out.println(pairs.getKey() + " : " + pairs.getValue());
	            	}
            		AppDB.getDB().setTransactionSuccessful();
            	} finally {
            		AppDB.getDB().endTransaction();
            	}
            	dialog.cancel();            	
            }
        });
        adb.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	cDipendenti.close();
            	dialog.cancel();
            }
        });		
        adb.show();
	}
	////////////////////////////////////////////////////////////////
	private boolean getNoteFisseFromTulipMobile(boolean bMsg) {
		// Same flow, for op=get_notefisse, reloading the spinner with the label NOTE FISSE.
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean isConnected = false;
        if (netInfo != null) {
        	isConnected = netInfo.isConnected();
        }
        if (isConnected) {
		HttpClient client = null;
		InputStream ips = null;			
		try {
			client = new DefaultHttpClient();
	    	String sURLServer = "http://gw.clockin.example/index.php?android=" + mNroCellulare + "&";
    		String sGetRequest = "op=get_notefisse";
    		HttpGet get = new HttpGet(sURLServer + sGetRequest);
			HttpResponse respone = client.execute(get);
	    	if (respone.getStatusLine().getStatusCode()==200) {
	    		ips = respone.getEntity().getContent();	            
	            BufferedReader reader = new BufferedReader(new InputStreamReader(ips));
	            StringBuilder sb = new StringBuilder();
	            String line = null;	            
	            while ((line = reader.readLine()) != null) {
	                sb.append(line);
	            }
	            String[] sRows =  sb.toString().split("\\[ROW\\]");
	            if (sRows.length > 0 && AppDB.deleteNoteFisse() != -1) {
            		for (int i = 0; i < sRows.length;i++) {
            			if (!sRows[i].equalsIgnoreCase("ERRNO DATA")) {
            				String[] sCols =  sRows[i].split("\\[COL\\]");
	    					AppDB.insertNoteFisse(sCols);
	            		}
            		}		            		
            		if (bMsg) {
            			TulipMobileMSGBOX.MsgBox("Note fisse OK", meObject);		
            		}		            		
	            }	            
    		}
		} catch (ClientProtocolException e1) {
			if (bMsg){
				TulipMobileMSGBOX.MsgBox("Errore: " + e1.getMessage(), meObject);	
			}			
		} catch (IOException e) {
			if (bMsg){
				TulipMobileMSGBOX.MsgBox("Errore: " + e.getMessage(), meObject);	
			}			
		}  
		LoadSpinnerNotaFissa("NOTE FISSE");
        }
		return isConnected;
	}
	
	////////////////////////////////////////////////////////////////
	private void getLabelsFromTulipMobile(boolean bMsg) {
		// With an active network, applies the labels parameter loaded by readAllParam through
		// updateLabels. It is split into rows and columns as in the table downloads, and "ERRNO
		// DATA" rows are skipped.
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean isConnected = false;
        if (netInfo != null) {
        	isConnected = netInfo.isConnected();
        }
        if (isConnected) {
			String sRes = AppDB.getParameter("labels");
			if (sRes != null) {
				String[] sRows =  sRes.toString().split("\\[ROW\\]");
	            if (sRows.length > 0) {
	            	for (int i = 0; i < sRows.length;i++) {
	        			if (!sRows[i].equalsIgnoreCase("ERRNO DATA")) {
	        				String[] sCols =  sRows[i].split("\\[COL\\]");
	        				AppDB.updateLabels(sCols);
	                	}
	        		}
	            }
			}
        }
	}
	
	//////////////////////////////////////////////////////////////
	private void ExecuteAfterLocation(String strTipo, Location loc) {
		
		// Goes on to SMSonClick when the fix matches the GPS setting. No location with GPS off
		// sends coordinates 0,0, and a location with GPS on sends its latitude and longitude. Any
		// other combination, such as a missing fix with GPS on, posts the GPS failure dialog
		// through mHandler with the direction in the message bundle.
		if ((loc==null && !mRilevaGPS) || (loc!=null && mRilevaGPS)) {
			if (loc == null)
				SMSonClick(strTipo, "0", "0", null, true);
			else {
				String sLocLatitude = Double.valueOf(loc.getLatitude()).toString();
				String sLocLongitude = Double.valueOf(loc.getLongitude()).toString();
				
				SMSonClick(strTipo, sLocLatitude, sLocLongitude, null, true);
			}
		} else {
			TulipMobileMSGBOX.printLog(mIfDebug, "ExecuteAfterLocation()", "Alert");	
			// The bundle is filled before the post, because the runnable reads mMessageHandler
			// only when it runs.
			mMessageHandler = mHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString("Tipo", strTipo);
			mMessageHandler.setData(bundle);		            	
			mHandler.post(mAlertViewTimbratura);			
		}
	}
	////////////////////////////////////////////////////////////////
	boolean isWithinRange(int myTime)
	{
		// Checks an HHMM time against the allowed window, with both bounds included. For a window
		// of 800-1800, 1200 passes and 759 fails.
		if (mAttivoAlleOre >= mAttivoDalleOre) {
			if (myTime < mAttivoDalleOre || myTime > mAttivoAlleOre) 
			{ 
				return false; 
			}
			else {
				return true;
			}
			
		} else {
			// the allowed range crosses midnight: times after midnight count as the next day
			if (myTime < mAttivoDalleOre) myTime = myTime + 10000;
			// For a window of 2200-0600: 130 becomes 10130, which lies between 2200 and 10600, so
			// it passes. 2300 is not shifted and passes. 1200 becomes 11200 and fails.
			if (myTime < mAttivoDalleOre || myTime > (mAttivoAlleOre + 10000)) 
			{ 
				return false; 
			}
			else
			{
				return true;
			} 		
		}
	}
	////////////////////////////////////////////////////////////////
	private void SMSonClick(String strTipo, String sLocLatitude, String sLocLongitude, final String nu, boolean isAutomatic) {
		// Creates and sends the clock-in record or records. It gathers the device id, coordinates,
		// time, NFC content, note, employee, fixed note, reason, job, site, send mode and SIM
		// state, then refuses in demo mode or outside the allowed window. Otherwise it stores one
		// record through setTimbraturaSMS, or one per selected employee in multi-employee mode,
		// and sends each stored row through internalSendFromDB. The progress dialog is dismissed
		// at the end whatever the outcome.
		WifiManager wifiMan = (WifiManager) meObject.getSystemService(Context.WIFI_SERVICE);
        String androidIMEI = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // A device id longer than 15 characters is cut to its first 14.
        if (androidIMEI.length() > 15) androidIMEI = androidIMEI.substring(0, 14);
        
		ConnectivityManager conn = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = conn.getActiveNetworkInfo();
	    boolean isConnected = false;
	    if (netInfo != null) {
	    	isConnected = netInfo.isConnected();
	    }
		TimeZone tz = TimeZone.getDefault();				
		String stestLat = null;
		String stestLng = null;
		// Coordinates are cut to nine characters, so 45.123456789 becomes 45.123456. A value that
		// is null or shorter than nine characters is replaced by 0.
		if (sLocLatitude != null) {
			if (sLocLatitude.length() >= 9) {
				stestLat = sLocLatitude.substring(0, 9);
			}
        }
		if (sLocLongitude != null) {
			if (sLocLongitude.length() >= 9) {
				stestLng = sLocLongitude.substring(0, 9);
			}
		}
		if (stestLat == null) stestLat = "0";
		if (stestLng == null) stestLng = "0";
	    // The record time keeps hours and minutes with seconds fixed at 00. The HHmm form read as
	    // an integer (0930 gives 930) is what isWithinRange checks.
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:00");	    
	    SimpleDateFormat local_sdf = new SimpleDateFormat("HHmm");
	    Date dtDataOre_locale = new Date();    
	    String sTempo = sdf.format(dtDataOre_locale);
	    //**************************
	    int myTime = Integer.parseInt(local_sdf.format(dtDataOre_locale));
	    // The window bounds are shown as HH:MM: 800 is padded to 0800 and then split into 08:00.
	    String sOrarioDalle = String.valueOf(String.format("%04d", mAttivoDalleOre));
	    sOrarioDalle = sOrarioDalle.substring(0,sOrarioDalle.length() - 2) + ":" + sOrarioDalle.substring(sOrarioDalle.length() - 2,sOrarioDalle.length());
	    String sOrarioAlle = String.valueOf(String.format("%04d", mAttivoAlleOre));
	    sOrarioAlle = sOrarioAlle.substring(0,sOrarioAlle.length() - 2) + ":" + sOrarioAlle.substring(sOrarioAlle.length() - 2,sOrarioAlle.length());
	    String sMyTime = String.valueOf(String.format("%04d", myTime));
	    sMyTime = sMyTime.substring(0,sMyTime.length() - 2) + ":" + sMyTime.substring(sMyTime.length() - 2,sMyTime.length());
		//***************************************************************************
	    // an NFC content of the form "ingresso@code" or "uscita@code" sets the direction
	    String sNFCTipo = strTipo;
	    if (NFCAvailable) {
	    	if (mNFCContent != null) {
	    		// For ingresso@X the direction becomes I, for uscita@X it becomes O, and in both
	    		// cases mNFCContent keeps only X. Other prefixes only strip the part before @.
	    		// Content without @ is left as read.
	    		String[] Coppia = mNFCContent.split("@");
	    		if (Coppia.length > 1) {
	    			if (Coppia[0].equalsIgnoreCase("ingresso")) sNFCTipo = "I";
	    			else {
	    				if (Coppia[0].equalsIgnoreCase("uscita")) sNFCTipo = "O";
	    			}
	    			mNFCContent = Coppia[1];
	    		}
	    	}
	    }
	    String sPostNota = txtNota.getText().toString();	    
	    if (sPostNota == null) sPostNota = "";
	    
	    String sCodDipendente = "";
	    if (mScegliDipendente.equalsIgnoreCase("Y")) {
	    	sCodDipendente = ((BTAdminDB.DipendenteDATA) spDipendente.getSelectedItem()).getKey();
	    	if (sCodDipendente.trim() == "-1") sCodDipendente = "";
	    } 	    
	    String sNotaFissa = "";
	    if (mSeSpinnerNota.equalsIgnoreCase("Y")) {
	    	BTAdminDB.NotaFissaDATA objNota = (BTAdminDB.NotaFissaDATA) spNotaFissa.getSelectedItem();
	    	if (objNota.getKey() != -1) {
	    		sNotaFissa = objNota.getValue();
	    	}	    		
	    } 
	    String sCodCausale = "";
	    // Reason, job and site are taken from their spinners when the setting, read again from the
	    // database here, is Y or V.
	    String sSeCausale = AppDB.readSetting("SE_OBBLIGO_CAUSALE");
	    if (sSeCausale.equalsIgnoreCase("Y") || sSeCausale.equalsIgnoreCase("V")) {
	    	BTAdminDB.CausaleDATA objCausale =  (BTAdminDB.CausaleDATA) spCausale.getSelectedItem();
	    	if (objCausale != null) {
	    		sCodCausale = objCausale.getKey();
	    		if (sCodCausale.trim() == "-1") sCodCausale = "";
	    	}
	    }
	    String sCodCommessa = "";
	    String sSeCommessa = AppDB.readSetting("se_obbligo_commessa");
	    if (sSeCommessa.equalsIgnoreCase("Y") || sSeCommessa.equalsIgnoreCase("V")) {
	    	BTAdminDB.CommessaDATA objCommessa =  (BTAdminDB.CommessaDATA) spCommessa.getSelectedItem();
	    	if (objCommessa != null) {
	    		sCodCommessa = objCommessa.getKey();
		    	if (sCodCommessa.trim() == "-1") sCodCommessa = "";
	    	}
	    }
	    String sCodCantiere = "";
	    String sSeCantiere = AppDB.readSetting("se_obbligo_cantiere");
	    if (sSeCantiere.equalsIgnoreCase("Y") || sSeCantiere.equalsIgnoreCase("V")) {
	    	BTAdminDB.CantiereDATA objCantiere =  (BTAdminDB.CantiereDATA) spCantiere.getSelectedItem();
	    	if (objCantiere != null) {
		    	sCodCantiere = objCantiere.getKey();	    	
		    	if (sCodCantiere.trim() == "-1") sCodCantiere = "";
	    	}
	    }
	    // Spaces in both notes are replaced with char 167 before the record is stored.
	    if (sPostNota.length() > 0) sPostNota = sPostNota.replace(" ", String.valueOf(Character.toChars(167)));
	    if (sNotaFissa.length() > 0) {
	    	sNotaFissa = sNotaFissa.replace(" ", String.valueOf(Character.toChars(167)));
	    	TulipMobileMSGBOX.printLog(mIfDebug, "sNotaFissa", sNotaFissa);
	    }
	    String sVers = "";
	    try{
	    	sVers = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
	    }
	    catch(Exception e) {
	    }
	    //**************************
	    String sTestModalita = "";
	    // Send mode letter stored with the record: S for SMS, W for WEB, and for AUTO W with an
	    // active network or S without one.
	    if (mModalitaInvioDati.equalsIgnoreCase("SMS")) {
	    	sTestModalita = "S";
		} else if (mModalitaInvioDati.equalsIgnoreCase("WEB")) {
			sTestModalita = "W";
		} else if (mModalitaInvioDati.equalsIgnoreCase("AUTO")) {
			if (isConnected) {		
				sTestModalita = "W";
			} else {
				sTestModalita = "S";
			}
		}
	    //**************************
	    String sAutoSIM = "Y";
	    boolean bCheckSIM = checkSIMCard();
	    if (!bCheckSIM) { 
	    	sAutoSIM = "N";
	    }
	    
	    // Demo mode blocks every clock-in. Otherwise the current HHMM time must lie inside the
	    // allowed window.
	    if (mSeBlackList.equalsIgnoreCase("Y")) {
	    	TulipMobileMSGBOX.MsgBox(MESSAGGIO_TIMBRATURA_BLACKLIST, meObject);
	    } else if (!isWithinRange(myTime)){
	    	TulipMobileMSGBOX.MsgBox(MESSAGGIO_TIMBRATURA_RANGE + sOrarioDalle + "-" + sOrarioAlle, meObject);
	    }
	    else {				
	    	String sIdTimbrature = "";
	    	Integer codLastTimb = 0;	    	
	    			if (mMultiDipendente.equalsIgnoreCase("N")) {
	    				codLastTimb = AppDB.setTimbraturaSMS(sCodCausale, androidIMEI, sNFCTipo, "", stestLat, stestLng, mNroCellulare, "", "", sTempo, "C", sPostNota, sCodDipendente,
		    						mNFCContent, mModalita, sNotaFissa, sVers, sTestModalita, sCodCommessa, sCodCantiere, sAutoSIM); 
	    				sIdTimbrature = Integer.toString(codLastTimb);
	    			} else {
	    				// A multi-employee batch suppresses the per-record success boxes, and one
	    				// summary message follows the loop.
	    				SeMsgBoxSingolaTimbratura = false;
	    				Cursor cDip = AppDB.getQueryResult("SELECT cod_dipendente FROM DIPENDENTE WHERE se_selezionato = 'Y'");
	    				cDip.moveToFirst();	
	    				while (!cDip.isAfterLast()) {
	    					sCodDipendente = cDip.getString(cDip.getColumnIndex("cod_dipendente"));
	    					codLastTimb = AppDB.setTimbraturaSMS(sCodCausale, androidIMEI, sNFCTipo, "", stestLat, stestLng, mNroCellulare, "", "", sTempo, "C", sPostNota, sCodDipendente,
		    							mNFCContent, mModalita, sNotaFissa, sVers, sTestModalita, sCodCommessa, sCodCantiere, sAutoSIM); 
		    				sIdTimbrature = sIdTimbrature + "," + Integer.toString(codLastTimb);
	    					cDip.moveToNext();
	    				}
	    				cDip.close();
	    				// The ids are joined with a leading comma, so ",12,13" becomes "12,13" for
	    				// the IN clause. If no employee is selected the list stays empty and the
	    				// select-at-least-one message is shown.
	    				if (!sIdTimbrature.equalsIgnoreCase("")) {
	    					sIdTimbrature = sIdTimbrature.substring(1);
	    				}	    				
	    			}
	    			if (!sIdTimbrature.equalsIgnoreCase("")) {
	    				// The stored rows are read back so that internalSendFromDB gets every
	    				// column, including those filled in by setTimbraturaSMS.
	    				Cursor c = AppDB.getQueryResult("SELECT * FROM TIMBRATURA WHERE id_timbratura IN (" + sIdTimbrature + ")");
	    				c.moveToFirst();	
	    				while (!c.isAfterLast()) {
	    					TulipMobileMSGBOX.printLog(mIfDebug, "Send Timbrature", c.getString(c.getColumnIndex("id_timbratura")));
	    					internalSendFromDB(c, isAutomatic);	    					
	    					c.moveToNext();
	    				}
	    				c.close();
	    				if (mMultiDipendente.equalsIgnoreCase("Y")) {
	    					TulipMobileMSGBOX.MsgBox(MESSAGGIO_INVIO_TIMBRATURE, meObject);
	    				}
	    			} else {
	    				if (mMultiDipendente.equalsIgnoreCase("Y")) {
	    					TulipMobileMSGBOX.MsgBox(MESSAGGIO_NESSUNA_SELEZIONE_MULTI_DIPENDENTE, meObject);
	    				}
	    			}
	    }
	    // SeMsgBoxSingolaTimbratura is restored for the next single send.
	    mProgressElab.dismiss();
	    SeMsgBoxSingolaTimbratura = true;
	}
	//////////////////////////////////////////////////////////////
	public void internalSendFromDB(Cursor cCurrent, boolean isAutomatic) {
		// Sends one stored record, given a cursor positioned on its row. It rebuilds the text
		// message from the row's columns and decides whether a photo goes along. It then routes
		// the record to SendSMS or SendToTulipMobileNEW according to the send mode; AUTO chooses
		// the web only with an active network. A row whose id is 0 is not sent.
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiManager.getConnectionInfo();
		
		String androidIMEI = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidIMEI.length() > 15) androidIMEI = androidIMEI.substring(0, 14);

		String sTipo = cCurrent.getString(cCurrent.getColumnIndex("tipo"));
		String sLatitudine = cCurrent.getString(cCurrent.getColumnIndex("latitudine"));
		String sLongitudine = cCurrent.getString(cCurrent.getColumnIndex("longitudine"));
		Integer codTimb = cCurrent.getInt(cCurrent.getColumnIndex("id_timbratura"));
		ConnectivityManager conn = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = conn.getActiveNetworkInfo();
	    boolean isConnected = false;
	    if (netInfo != null) {
	    	isConnected = netInfo.isConnected();
	    }
		
		String sCodice_LAC = cCurrent.getString(cCurrent.getColumnIndex("lac"));
		String sCodice_CID = cCurrent.getString(cCurrent.getColumnIndex("cid"));
		// The stored date is day/month/year and is rewritten as year.month.day, then joined with
		// the stored HH:MM and :00 seconds.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
  		SimpleDateFormat sdf_ok = new SimpleDateFormat("yyyy.MM.dd");
		String stestData = "";
		Date currentData = null;
  		try {
  			   currentData = sdf.parse((cCurrent.getString(cCurrent.getColumnIndex("data"))));
  		} catch ( Exception ex ){
  		      
  		}
		stestData = sdf_ok.format(currentData);
		String stestOra = cCurrent.getString(cCurrent.getColumnIndex("ora"));

		String sData = stestData + " " + stestOra + ":00";
		
		String sNota = cCurrent.getString(cCurrent.getColumnIndex("nota"));
		if (sNota == null || sNota == "") sNota = "";
		
		String sCodCausale = cCurrent.getString(cCurrent.getColumnIndex("cod_causale"));
		String sCodDipendente = cCurrent.getString(cCurrent.getColumnIndex("cod_dipendente"));		
		String sNotaFissa = cCurrent.getString(cCurrent.getColumnIndex("nota_fissa"));
		cCurrent.getString(cCurrent.getColumnIndex("cod_commessa"));
		String sCodCantiere = cCurrent.getString(cCurrent.getColumnIndex("cod_cantiere"));
		String sSeSimOk = cCurrent.getString(cCurrent.getColumnIndex("se_simok"));
		String sOrigine = cCurrent.getString(cCurrent.getColumnIndex("origine_timbratura"));
						
		String sSMSTest = "";
		mMessageHandler = mHandler.obtainMessage();
		
		if (sNota.length() > 0) sNota = sNota.replace(" ", String.valueOf(Character.toChars(167)));
		
		String sModelloDispositivo = mModalita;
	    
	    String sResult = "";	    
	    String sNFCContent = cCurrent.getString(cCurrent.getColumnIndex("nfc_content"));
	    String sTestModalita = cCurrent.getString(cCurrent.getColumnIndex("modalita_invio"));
	    byte[] photodata = cCurrent.getBlob(cCurrent.getColumnIndex("immagine"));
	    //*******************************************************************************
	    if (sNFCContent != "" || sNFCContent != null) {
	    	if (sTestModalita.equalsIgnoreCase("N")) {
	    		sResult = " " + mNFCContent + " " + mNFCContent;	
	    	} else if (mModalita.equalsIgnoreCase("T")){
	    		sResult = " " + mNroCellulare + " " + mNFCContent;
	    	}
	    }
	    //*******************************************************************************
        String sLoc = "0";
        // Location flag in the message: 0 for a network fix, 1 otherwise.
        try {
        	if (mLocalizationType.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) sLoc = "0";
        	else sLoc = "1";
        } catch(Exception ex) {
        	sLoc = "1";
        } 
	    sSMSTest = sModelloDispositivo + " " + sLoc + " " + sNota + " " + sCodCausale + sResult;
	    
	    if (codTimb != 0) {
		    // Message layout, separated by spaces: BTSMS, direction, device id, date and time,
		    // latitude,longitude, mode, location flag, note, and reason with any NFC part. After
		    // that come S or W, employee, fixed note, registration number, site, SIM flag and
		    // origin.
		    sSMSTest = "BTSMS " + sTipo + " " + androidIMEI + " " + sData + " " + sLatitudine + "," + sLongitudine + " " + sSMSTest;
		    if (mModalitaInvioDati.equalsIgnoreCase("SMS")) {
		    	sSMSTest = sSMSTest + " S"; 
			} else if (mModalitaInvioDati.equalsIgnoreCase("WEB")) {	
				sSMSTest = sSMSTest + " W";
			} else if (mModalitaInvioDati.equalsIgnoreCase("AUTO")) {
				if (isConnected) {
					sSMSTest = sSMSTest + " W";
				} else {
					sSMSTest = sSMSTest + " S";			
				}
				
			}
		    //****************************************************************
		    boolean bInvioFoto = false;
		    // A photo goes along when INVIOFOTO is Y, unless the photo is optional and its
		    // checkbox is unticked. Without a photo the stored image is dropped.
		    bInvioFoto = mInvioFoto.equalsIgnoreCase("Y");
		    if (mSeInvioFotoOpzionale.equalsIgnoreCase("Y") && !chkInvioFoto.isChecked()) bInvioFoto = false;	    
		    if (!bInvioFoto) photodata = null;
		    sSMSTest = sSMSTest + " " + sCodDipendente;
		    sSMSTest = sSMSTest + " " + sNotaFissa;
		    sSMSTest = sSMSTest + " " + mNroCellulare;
		    sSMSTest = sSMSTest + " " + sCodCantiere;
		    sSMSTest = sSMSTest + " " + sSeSimOk;
		    sSMSTest = sSMSTest + " " + sOrigine;
		    String sParametri = "sender=" + mNroCellulare + "&text=" + java.net.URLEncoder.encode(sSMSTest);
		    // Routing follows the same rule as the S or W letter above. SMS sends go to
		    // MANAGER_PHONE_NUMBER.
		    if (mModalitaInvioDati.equalsIgnoreCase("SMS")) {
		    	SendSMS(MANAGER_PHONE_NUMBER, sSMSTest, codTimb, true);
		    } else if (mModalitaInvioDati.equalsIgnoreCase("WEB")) {	
				SendToTulipMobileNEW(cCurrent, codTimb, bInvioFoto, photodata, isAutomatic);
			} else if (mModalitaInvioDati.equalsIgnoreCase("AUTO")) {
				if (isConnected) {
					SendToTulipMobileNEW(cCurrent, codTimb, bInvioFoto, photodata, isAutomatic);
				} else {
					SendSMS(MANAGER_PHONE_NUMBER, sSMSTest, codTimb, true);			
				}
				
			}
		    //****************************************************************
	    }
	}	
	////////////////////////////////////////////////////////////////
	private boolean sendTimbratureSospese(boolean bMessages) {		
		// Resends every record still marked se_attivo = 'Y' and reports whether there were any,
		// not whether the sends worked. Each row's origin is set to S first and the row is read
		// again, so the sent data carries the new origin. mMultipleSendsCount is set to the batch
		// size so SMS success boxes stay quiet during the batch.
		Cursor cCurrent = AppDB.getQueryResult("SELECT * FROM TIMBRATURA WHERE se_attivo = 'Y'");
		cCurrent.moveToFirst();
		mMultipleSendsCount = cCurrent.getCount();
		while (!cCurrent.isAfterLast()) {
	    	TulipMobileMSGBOX.printLog(mIfDebug, "sendTimbratureSospese", cCurrent.getString(cCurrent.getColumnIndex("id_timbratura")));
	    	AppDB.executeQuery("UPDATE TIMBRATURA SET origine_timbratura = 'S' WHERE id_timbratura = " + cCurrent.getString(cCurrent.getColumnIndex("id_timbratura")));
	    	Cursor c = AppDB.getQueryResult("SELECT * FROM TIMBRATURA WHERE id_timbratura = " + cCurrent.getString(cCurrent.getColumnIndex("id_timbratura")));
	    	c.moveToFirst();
	    	internalSendFromDB(c, bMessages);
	    	c.close();
	    	cCurrent.moveToNext();
        }
		boolean bSospese = cCurrent.getCount() > 0;
		cCurrent.close();
		return bSospese;
	}
	//////////////////////////////////////////////////////////////
	public void statoGPS(int iStato) {
		// -1 hides the GPS label and 1 shows it. 0 rechecks the provider with a new BTGeoLocation
		// and shows the label only when GPS is enabled. Other values do nothing. The 10-second
		// timer calls this with 0.
		switch (iStato){
		case -1:
			cmdGPSAttivo.setVisibility(TextView.INVISIBLE);
			break;
		case 0:
			btGeo = new BTGeoLocation(getApplicationContext(), satInfo, 30000, true);
			bGPSAttivo = btGeo.getProviderGPSEnabled(getApplicationContext());
			if (!bGPSAttivo) {
				cmdGPSAttivo.setVisibility(TextView.INVISIBLE);
			}
			else {
				cmdGPSAttivo.setVisibility(TextView.VISIBLE);
			}
			break;
		case 1:
			cmdGPSAttivo.setVisibility(TextView.VISIBLE);
			break;
		}
	}
	//////////////////////////////////////////////////////////////
	private OnClickListener cmdChangeImage(boolean isIngresso) {
		// Highlights one of the two direction buttons and marks it as selected. executeSend reads
		// that selected state to choose entry or exit.
		return new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	TulipMobileMSGBOX.printLog(mIfDebug, "cmdChangeImage", Boolean.toString(isIngresso));
		    	if (isIngresso) {
		    		cmdIngresso.setImageResource(R.drawable.ingresso_hot);
		    		cmdUscita.setImageResource(R.drawable.uscita_dis);
		    		cmdIngresso.setSelected(true);
		    		cmdUscita.setSelected(false);
		    	}
		    	else {
		    		cmdIngresso.setImageResource(R.drawable.ingresso_dis);
		    		cmdUscita.setImageResource(R.drawable.uscita_hot);
		    		cmdIngresso.setSelected(false);
		    		cmdUscita.setSelected(true);
		    	}
		    }
		};
    }	
	//////////////////////////////////////////////////////////////
	public void StartTulipCamera()
	{
		// Without CAMERA permission it only requests it. Otherwise it opens TulipCamera with the
		// preview, orientation and camera settings, and a RESULT_OK under TM_TAKE_PHOTO resumes
		// the send in onActivityResult.
		if (!cameraPermissions()) {
			return;
		}
		TulipMobileMSGBOX.printLog(mIfDebug, "StartTulipCamera", "AVVIO camera");
		mSelectedView = TM_VIEW_CAMERA;
		Intent intent = new Intent(this, TulipCamera.class);
		intent.putExtra("ifpreview", mPhotoPreview);
		intent.putExtra("orientation", mTipoLayout);
		intent.putExtra("typecamera", mTypeCamera);
		startActivityForResult(intent, TM_TAKE_PHOTO);
	}
	//////////////////////////////////////////////////////////////
	public void StartTimbrature()
	{
		// Opens the history screen. Returning with RESULT_OK resends pending records.
		mSelectedView = TM_VIEW_TIMBRATURE;
		Intent intent = new Intent(this, BTTimbrature.class);
		startActivityForResult(intent, TM_VIEW_TIMBRATURE);
	}
	//////////////////////////////////////////////////////////////
	private void cmdInviaSMSExecute(){
		// Entry point for a clock-in from the button or an NFC tag. The batch counter is zeroed so
		// that SMS success boxes can appear. Then verifyExecute decides what happens. With no
		// message the send goes on, through the camera when a photo is wanted and the mode is not
		// SMS, or straight to executeSend. A text result is shown to the user. The lock and unlock
		// results toggle the system bar and store HIDE_SYSTEMBAR.
		mMultipleSendsCount = 0;
		boolean bInvioFoto = false;		
		bInvioFoto = mInvioFoto.equalsIgnoreCase("Y");
		if (mSeInvioFotoOpzionale.equalsIgnoreCase("Y") && !chkInvioFoto.isChecked()) bInvioFoto = false;
		
		VerifyClassMessage vrMessage = verifyExecute();
		if (vrMessage.getTypeMessage() == TypeMessage.tmTextMessage) {
			if (vrMessage.getMessageText() == null) {
				if (!mModalitaInvioDati.equalsIgnoreCase("SMS") && bInvioFoto) {
					StartTulipCamera();
				}
				else {
					executeSend();
				}
			}
			else {
				TulipMobileMSGBOX.MsgBox(vrMessage.getMessageText(), meObject);
			}
		} else if (vrMessage.getTypeMessage() == TypeMessage.tmHideSystemBar) {
			hideSystemBar();
			AppDB.updateSettings("HIDE_SYSTEMBAR", "Y");
		} else if (vrMessage.getTypeMessage() == TypeMessage.tmShowSystemBar) {
			showSystemBar();
			AppDB.updateSettings("HIDE_SYSTEMBAR", "N");
		}
	}
	private void hideSystemBar() {
		// Hides the system bar with a root shell command. Without root nothing happens, and any
		// exception is ignored.
		try {
			// the transaction code of the activity service differs before and after Android 4.0.3
			int iTransactionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? 42 : 79;
		    String sCommand ="service call activity " + iTransactionCode + " s16 com.android.systemui";
		    TulipMobileMSGBOX.printLog(mIfDebug, "hideSystemBar", Integer.toString(iTransactionCode));
		    RootTools.debugMode = false;
		    if (RootTools.isRootAvailable()){
			    CommandCapture command = new CommandCapture(0,sCommand);
			    RootTools.getShell(true).add(command);        
		    }
		}
		catch (Exception ex){
			
		}
	}
	private void showSystemBar() {
	       // Restarts the SystemUI service through a root shell to bring the bar back. Without
	       // root nothing happens.
	       try 
	       {
	           RootTools.debugMode = false;
	           if (RootTools.isRootAvailable()){

	           CommandCapture command = new CommandCapture(0, "am startservice -n com.android.systemui/.SystemUIService");
	           RootTools.getShell(true).add(command);
	           }

	       } catch (Exception ex) {
	       }
	}
	private OnClickListener cmdInviaSMS() {
		return new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// The periodic timers are stopped during the send and rebuilt afterwards, so each
		    	// period starts again from this point.
		    	TimersMaintenance(false);
		    	cmdInviaSMSExecute();
		    	TimersMaintenance(true);
		    }
		};
    }	
	////////////////////////////////////////////////////////////////
	private VerifyClassMessage verifyExecute() {
		// Runs the pre-send checks in order. The checks cover automatic date and time; mandatory
		// reason, job and site (only for setting Y); multi-employee mode, which requires WEB; and
		// finally employee choice. In PIN mode, a typed lock or unlock password returns a system
		// bar request instead. Any other typed text selects the employee whose pin matches it,
		// ignoring case.
		boolean bVerifyOK = true;
		boolean bCheckSpinner = true;
		TypeMessage tmResult = TypeMessage.tmTextMessage;
		String sMessage = null;
		TulipMobileMSGBOX.printLog(mIfDebug, "verifyExecute", "");
		
		bVerifyOK = verifyAutoDateTimeSettings();
		if (!bVerifyOK) sMessage = MESSAGGIO_DATA_ORA_FUSO_OBBLIGATORIO;
		
		if (bVerifyOK && mSeCausale.equalsIgnoreCase("Y")) {
			BTAdminDB.CausaleDATA objCausale =  (BTAdminDB.CausaleDATA) spCausale.getSelectedItem();
	    	if (objCausale.getKey().trim() == "-1") {
	    		bVerifyOK = false;
	    		sMessage = "E' necessario indicare una causale.";
	    	}
		}
		
		if (bVerifyOK && mSeCommessa.equalsIgnoreCase("Y")) {
			BTAdminDB.CommessaDATA objCommessa =  (BTAdminDB.CommessaDATA) spCommessa.getSelectedItem();
	    	if (objCommessa.getKey().trim() == "-1") {
	    		bVerifyOK = false;
	    		sMessage = "E' necessario indicare una commessa.";
	    	}
		}
		
		if (bVerifyOK && mSeCantiere.equalsIgnoreCase("Y")) {
			BTAdminDB.CantiereDATA objCantiere =  (BTAdminDB.CantiereDATA) spCantiere.getSelectedItem();
	    	if (objCantiere.getKey().trim() == "-1") {
	    		bVerifyOK = false;
	    		sMessage = "E' necessario indicare un cantiere.";
	    	}
		}
		
		if (bVerifyOK && mMultiDipendente.equals("Y") && !mModalitaInvioDati.equalsIgnoreCase("WEB")) {
        	bVerifyOK = false;
    		sMessage = "La modalit\ufffd multidipendente \ufffd abilitata solo in modalit\ufffd Invio WEB.";
		}
		
		if (bVerifyOK && mScegliDipendente.equalsIgnoreCase("Y")) {
	    	if (mSeDipendentePIN.equals("Y")) {
	    		String sTo = txtDipendente.getText().toString();
	    		if (sTo.length() > 0) {
	    			// the lock and unlock passwords toggle the system bar instead of selecting an employee
		    		if (!mPwdLock.equalsIgnoreCase("") && sTo.equalsIgnoreCase(mPwdLock)) {
						txtDipendente.setText("");
						tmResult = TypeMessage.tmHideSystemBar;
						sMessage = "system_bar_setting";
						bCheckSpinner = false;
	    			} else if (!mPwdUnLock.equalsIgnoreCase("") && sTo.equalsIgnoreCase(mPwdUnLock)) {
						txtDipendente.setText("");
	    				tmResult = TypeMessage.tmShowSystemBar;
						sMessage = "system_bar_setting";
						bCheckSpinner = false;
	    			} else {
	    				// The adapter list includes the placeholder, whose pin is null and is
	    				// skipped. The first match wins.
	    				ArrayAdapter<BTAdminDB.DipendenteDATA> adapter = ((ArrayAdapter<BTAdminDB.DipendenteDATA>) spDipendente.getAdapter());
	    				for (int i = 0; i < adapter.getCount();i++) {
	    					final BTAdminDB.DipendenteDATA objDipendente =  (BTAdminDB.DipendenteDATA) adapter.getItem(i);  
	    					if (objDipendente.getPin() != null && objDipendente.getPin().equalsIgnoreCase(sTo)) {
	    						spDipendente.setSelection(i);
	    						TulipMobileMSGBOX.printLog(mIfDebug, "Dipendente selezionato da testo", objDipendente.getKey());
	    						break;
	    					}
	    				}	    				
	    			}
	    		}
	    	} 	
	    	
	    	////////////////////////////
	    	if (bCheckSpinner) {
	    		final BTAdminDB.DipendenteDATA objDipendente =  (BTAdminDB.DipendenteDATA) spDipendente.getSelectedItem();  
	    		String buffSelCar = objDipendente.getKey();
	    		TulipMobileMSGBOX.printLog(mIfDebug, "Dipendente selezionato da spinner", buffSelCar);

	    		if (buffSelCar.trim() == "-1") {
	    			sMessage = "Indicare un dipendente valido";
	    			txtDipendente.setText("");
	    			spDipendente.setSelection(0);
	    		}
	    	}	    	
	    	////////////////////////////
    	}
		return new VerifyClassMessage(tmResult, sMessage);
	}
	public void AlertDialogSecurity(String mtext) {
	    // Shows a message dialog in the full-screen style; its OK button only closes it.
	    AlertDialog dlgAlert  = new AlertDialog(this, R.style.full_screen_dialog) {
		    @Override
		    protected void onCreate(Bundle savedInstanceState) {
		    	super.onCreate(savedInstanceState);
		    }		      	    
		};	    
	    dlgAlert.setTitle( "Messaggio" );
	    dlgAlert.setMessage(mtext);
	    dlgAlert.setButton(AlertDialog.BUTTON_POSITIVE , "OK", new DialogInterface.OnClickListener() {
	         
	          @Override
	          public void onClick(DialogInterface dialog, int which) {
	              dialog.cancel();         
	          }
	      });
	    dlgAlert.show();
	 }	
	//////////////////////////////////////////////////////////////	
	private boolean accessLocationPermissions() {
		// On API 23 and above, a missing permission is requested and false is returned, so the
		// caller abandons the current attempt. The answer arrives later in
		// onRequestPermissionsResult. Older versions return true.
		boolean bRet = true;
	    if (Build.VERSION.SDK_INT >= 23) {
	        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
	                != PackageManager.PERMISSION_GRANTED) {

	            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS_ACCESS_LOCATION);
	            bRet = false;
	        }
	    }
	    return bRet;
	}
	private boolean sendSmsPermissions() {
		// Same rule, for SEND_SMS.
		boolean bRet = true;
	    if (Build.VERSION.SDK_INT >= 23) {
	        if (checkSelfPermission(Manifest.permission.SEND_SMS)
	                != PackageManager.PERMISSION_GRANTED) {

	            requestPermissions(new String[]{Manifest.permission.SEND_SMS}, REQUEST_CODE_ASK_PERMISSIONS_SEND_SMS);
	            bRet = false;
	        }
	    }
	    return bRet;
	}
	private boolean cameraPermissions() {
		// Same rule, for CAMERA.
		boolean bRet = true;
	    if (Build.VERSION.SDK_INT >= 23) {
	        if (checkSelfPermission(Manifest.permission.CAMERA)
	                != PackageManager.PERMISSION_GRANTED) {

	            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_ASK_PERMISSIONS_CAMERA);
	            bRet = false;
	        }
	    }
	    return bRet;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // Each answer only shows a message and nothing is resumed, so the user has to repeat the
	    // clock-in.
	    switch (requestCode) {
	    	case REQUEST_CODE_ASK_PERMISSIONS_ACCESS_LOCATION: {
	        // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	AlertDialogSecurity("Permesso consentito alla localizzazione GPS. Rieseguire la timbratura.");
		        } else {
		        	AlertDialogSecurity("Permesso negato alla localizzazione GPS.");
		        }
		        break;
		    }
	    	case REQUEST_CODE_ASK_PERMISSIONS_SEND_SMS: {
		        // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	AlertDialogSecurity("Permesso consentito all'invio di SMS. Rieseguire la timbratura.");
		        } else {
		        	AlertDialogSecurity("Permesso negato all'invio di SMS.");
		        }
		        break;
		    }
	    	case REQUEST_CODE_ASK_PERMISSIONS_CAMERA: {
		        // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	AlertDialogSecurity("Permesso consentito all'uso della fotocamera. Rieseguire la timbratura.");
		        } else {
		        	AlertDialogSecurity("Permesso negato all'uso della fotocamera.");
		        }
		        break;
		    }
	    	default:
		        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);

	    }
	}
	//////////////////////////////////////////////////////////////
	private void executeSend() {
		// Shows the progress dialog. With GPS on, it asks BTGeoLocation for a fix whose callback
		// continues as entry or exit; without GPS it continues at once with no location. Missing
		// location permission dismisses the dialog and stops here.
		TulipMobileMSGBOX.printLog(mIfDebug, "executeSend()", MANAGER_PHONE_NUMBER);
		if (cmdIngresso.isSelected()) {
			mProgressElab.setMessage(MESSAGGIO_TIMBRATURA_INGRESSO);
			mProgressElab.show();
			if (mRilevaGPS) {
				if (accessLocationPermissions()) {
					btGeo.getLocation(getApplicationContext(), locResIngresso);
				} else {
					mProgressElab.dismiss();
				}
			}
			else ExecuteAfterLocation("I", null);
		}
		else {
			mProgressElab.setMessage(MESSAGGIO_TIMBRATURA_USCITA);
			mProgressElab.show();				
			if (mRilevaGPS) {
				if (accessLocationPermissions()) {
					btGeo.getLocation(getApplicationContext(), locResUscita);
				} else {
					mProgressElab.dismiss();
				}
			}
			else ExecuteAfterLocation("O", null);
		}
	}
  	public void AlertDialogTimbratura(String Tipo) {	    
  		// GPS failure dialog. Continua sends without coordinates, which are stored as 0. Riprova
  		// shows the progress dialog again and requests a new fix for the same direction.
  		mProgressElab.dismiss();
	    AlertDialog dlgAlert  = new AlertDialog(this, R.style.full_screen_dialog) {
		    @Override
		    protected void onCreate(Bundle savedInstanceState) {
		    	super.onCreate(savedInstanceState);
		    }		      	    
		};	    
	    dlgAlert.setTitle( "Messaggio" );
	    dlgAlert.setMessage("Localizzazione GPS fallita.");
		dlgAlert.setButton( "Continua", new DialogInterface.OnClickListener() {
			@Override
	         public void onClick(DialogInterface dialog, int which) {
			 	dialog.cancel();
			 	SMSonClick(Tipo, null, null, null, true);		           
			 }
		});
		dlgAlert.setButton2("Riprova", new DialogInterface.OnClickListener() {
		         @Override
		         public void onClick(DialogInterface dialog, int which) {
		         	dialog.cancel();
		         	if ("I".equals(Tipo)) {
		         		mProgressElab.setMessage(MESSAGGIO_TIMBRATURA_INGRESSO);
		         		mProgressElab.setCancelable(false);
		         		mProgressElab.show();
		         		if (accessLocationPermissions()) {
							btGeo.getLocation(getApplicationContext(), locResIngresso);
						}
		         	}
		         	else if ("O".equals(Tipo)){
			         	mProgressElab.setMessage(MESSAGGIO_TIMBRATURA_USCITA);
			         	mProgressElab.setCancelable(false);
			         	mProgressElab.show();				
			         	if (accessLocationPermissions()) {
			         		btGeo.getLocation(getApplicationContext(), locResUscita);
			         	}
		         	}		         	
		         }
	    });
		dlgAlert.show();
  	}
  	public void AlertDialogLocalizzazione(boolean bSatellite) {	    
  		// With bSatellite false, it asks first: Continua starts satellite localization with
  		// locSatellite, and Annulla stops location updates. With true, localization starts at
  		// once. The progress text includes btGeo.getTimeOfTimer().
  		mProgressElab.dismiss();
  		if (!bSatellite) {
  			AlertDialog dlgAlert  = new AlertDialog(this, R.style.full_screen_dialog) {
  				@Override
  			    protected void onCreate(Bundle savedInstanceState) {
  			    	super.onCreate(savedInstanceState);
  			    }		      	    
  			};	    
  			dlgAlert.setTitle( "Messaggio" );
  			dlgAlert.setMessage("Localizzazione GPS fallita. Desideri continuare o annullare l'operazione?");
  			dlgAlert.setButton( "Continua", new DialogInterface.OnClickListener() {
	  			@Override
	  			public void onClick(DialogInterface dialog, int which) {
	  			 	dialog.cancel();
		  		 	btGeo.startLocalization(getApplicationContext(), locSatellite);
		  		 	mProgressElab.setMessage("Localizzazione satellite in corso per altri " + btGeo.getTimeOfTimer() + "...");
		  		 	mProgressElab.setCancelable(false);
		  		 	mProgressElab.show();	
	  			}
  			});
  			dlgAlert.setButton2("Annulla", new DialogInterface.OnClickListener() {
  				@Override
  				public void onClick(DialogInterface dialog, int which) {
  					btGeo.StopLocations();
  					dialog.cancel();
  				}
  			});
  			dlgAlert.show();
  		}
  		else {
	 		btGeo.startLocalization(getApplicationContext(), locSatellite);
	 		mProgressElab.setMessage("Localizzazione satellite in corso per " + btGeo.getTimeOfTimer() + "...");
	 		mProgressElab.setCancelable(false);
	 		mProgressElab.show();	
  		}
  	}
  	public void MsgBoxEnableGPS(String msg) {	    
  		// OK opens the system location settings and finishes this activity, so the form is built
  		// again on the next launch.
  		AlertDialog dlgAlert  = new AlertDialog(this, R.style.full_screen_dialog) {
  			@Override
  		    protected void onCreate(Bundle savedInstanceState) {
  		    	super.onCreate(savedInstanceState);
  		    }		      	    
  		};	    
  		dlgAlert.setTitle( "Messaggio" );
  		dlgAlert.setMessage(msg);
  		dlgAlert.setButton( "OK", new DialogInterface.OnClickListener() {
  			@Override
  			public void onClick(DialogInterface dialog, int which) {
  					dialog.cancel();
 					startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),0);
 					finish();
  			}
  		});
  		dlgAlert.show();
  	}  	
  	public void MsgBoxSospese(String msg) {	    
  		// Ignora closes the dialog; Mostra opens the history screen.
  		AlertDialog dlgAlert  = new AlertDialog(this, R.style.full_screen_dialog) {
  			@Override
  		    protected void onCreate(Bundle savedInstanceState) {
  		    	super.onCreate(savedInstanceState);
  		    }		      	    
  		};	    
  		dlgAlert.setTitle( "Messaggio" );
  		dlgAlert.setMessage(msg);
  		dlgAlert.setButton( "Ignora", new DialogInterface.OnClickListener() {
  			@Override
  			public void onClick(DialogInterface dialog, int which) {
  					dialog.cancel();
  			}
  		});
  		dlgAlert.setButton2("Mostra", new DialogInterface.OnClickListener() {
	  			@Override
	  			public void onClick(DialogInterface dialog, int which) {
	  				StartTimbrature();
	  			}
  		});	  		
  		dlgAlert.show();
  	}
  	//////////////////////////////////////////////////////////////  	
    public BTGeoLocation.LocationResult locResIngresso = new BTGeoLocation.LocationResult(){	  	
	    @Override
	       public void gotLocation(Location location, String Type){
	    	// Stores the provider type, which sets the location flag in the sent data, and
	    	// continues as an entry.
	    	mLocalizationType = Type;
	    	ExecuteAfterLocation("I", location);
	        }
	    };
    //////////////////////////////////////////////////////////////
    public BTGeoLocation.LocationResult locResUscita = new BTGeoLocation.LocationResult(){	    
	    @Override
	     public void gotLocation(Location location, String Type){
	    	// Same as locResIngresso, but continues as an exit.
	    	mLocalizationType = Type;
	    	ExecuteAfterLocation("O", location);
	    }
	};
	public BTGeoLocation.LocationResult locSatellite = new BTGeoLocation.LocationResult() {
		@Override
		public void gotLocation(Location location, String Device) {
			// No fix reopens the failure dialog. A fix passes the device name through
			// mMessageHandler to the runnable that dismisses the progress dialog.
			if (location == null) {
				mHandler.post(mAlertViewLocalizzazione);						
			} else {
				mMessageHandler = mHandler.obtainMessage();
				Bundle bundle = new Bundle();							            		
				bundle.putString("Device", Device);
				mMessageHandler.setData(bundle);		            	
				mHandler.post(mAlertViewLocalizzazioneStop);
			}
		}
	};
	public BTGeoLocation.LocationResult locSatelliteOnStart = new BTGeoLocation.LocationResult() {
		@Override
		public void gotLocation(Location location, String Device) {
			// Same handling as locSatellite.
			if (location == null) {
				mHandler.post(mAlertViewLocalizzazione);						
			} else {
				mMessageHandler = mHandler.obtainMessage();
				Bundle bundle = new Bundle();							            		
				bundle.putString("Device", Device);
				mMessageHandler.setData(bundle);		            	
				mHandler.post(mAlertViewLocalizzazioneStop);
			}
		}
	};
 	public BTGeoLocation.SatelliteInfo satInfo = new BTGeoLocation.SatelliteInfo(){
 		@Override
 		public void gotSatelliteInfo(String SatMessage){
	    	// Forwards the satellite status text to mSatelliteInfo on mHandler through the shared
	    	// message bundle.
	    	mMessageHandler = mHandler.obtainMessage();
			Bundle bundleSat = new Bundle();
			bundleSat.putString("SatMessage", SatMessage);
			mMessageHandler.setData(bundleSat);		         
			mHandler.post(mSatelliteInfo);
 		}
 	};
  	//////////////////////////////////////////////////////////////
}
