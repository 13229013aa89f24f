/*
 * Keeps the app's local SQLite store of punch records (TIMBRATURA) and its lookup tables, settings
 * and labels, and moves data between that store and HTTP services. Construction opens the database
 * file and then lets a nested SQLiteOpenHelper bring the schema forward one version step at a
 * time. Punches are written with the se_attivo flag set to 'Y'. The flag turns to 'N' once the
 * server answers OK- to an upload or once a caller marks the punch as sent. Lookup tables are
 * refreshed by a delete call followed by one insert per row. Parameters fetched as XML are kept in
 * an in-memory map and read back through getParameter.
 */
package bt.TulipMSG;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BTAdminDB {
 
	/**
	 * Holds only a default until the constructor replaces it with the path it was given, which is
	 * also the name passed to the helper.
	 */
	private String DB_NAME = "tulipAPP.db";
	private static final String LOG_DEBUG_CLASS = "BTAdminDB";
	/**
	 * Must match the highest step handled in updateDB. Raising it without adding a matching branch
	 * runs nothing for the new step, and lowering it below the stored version does not roll
	 * anything back.
	 */
	private static final int DB_VERSION = 17;
		
	/**
	 * Pairs a code with its description. toString returns only the description, so anything that
	 * shows the object as text displays the description while getKey still gives the code.
	 */
	static public class CausaleDATA {
        private String sKey;
        private String sValue;

        public CausaleDATA(String sKey, String sValue) {
            this.sKey = sKey; 
            this.sValue = sValue; 
          }
        
        public String getKey() { 
          return this.sKey;
        }
        
        public String getValue() { 
          return this.sValue;
        }
         
        public String toString() { 
          return sValue;
        } 
	}
	
	/**
	 * Same code-and-description shape as CausaleDATA. toString gives the description.
	 */
	static public class CommessaDATA {
        private String sKey;
        private String sValue;

        public CommessaDATA(String sKey, String sValue) {
            this.sKey = sKey; 
            this.sValue = sValue; 
          }
        
        public String getKey() { 
          return this.sKey;
        }
        
        public String getValue() { 
          return this.sValue;
        }
         
        public String toString() { 
          return sValue;
        } 
	}
	
	/**
	 * Same code-and-description shape as CausaleDATA. toString gives the description.
	 */
	static public class CantiereDATA {
        private String sKey;
        private String sValue;

        public CantiereDATA(String sKey, String sValue) {
            this.sKey = sKey; 
            this.sValue = sValue; 
          }
        
        public String getKey() { 
          return this.sKey;
        }
        
        public String getValue() { 
          return this.sValue;
        }
         
        public String toString() { 
          return sValue;
        } 
	}
	
	/**
	 * Code and description like the other holders, plus the PIN column that upgrade step 7 adds to
	 * DIPENDENTE. toString still gives only the description.
	 */
	static public class DipendenteDATA {
        private String sKey;
        private String sValue;
        private String sPin;
        
        public DipendenteDATA(String sKey, String sValue, String sPin) {
            this.sKey = sKey; 
            this.sValue = sValue; 
            this.sPin = sPin;
          }
        
        public String getKey() { 
          return this.sKey;
        }
        
        public String getValue() { 
          return this.sValue;
        }
        
        public String getPin() { 
            return this.sPin;
        }        
         
        public String toString() { 
          return sValue;
        } 
	}
	
	/**
	 * Unlike the other holders its key is an int, matching the INT id_nota_fissa column created in
	 * upgrade step 8.
	 */
	static public class NotaFissaDATA {
        private int iKey;
        private String sValue;

        public NotaFissaDATA(int iKey, String sValue) {
            this.iKey = iKey; 
            this.sValue = sValue; 
          }
        
        public int getKey() { 
          return this.iKey;
        }
        
        public String getValue() { 
          return this.sValue;
        }
         
        public String toString() { 
          return sValue;
        } 
	}

		
	/**
	 * The open helper exists only to run the version steps. The constructor forces a fresh file
	 * from version 0 to 1, so the empty onCreate is skipped and every step from 2 up is applied
	 * through onUpgrade instead.
	 */
	private static class DBHelper extends SQLiteOpenHelper {
	    DBHelper(Context context, String DB_NAME) {
	      super(context, DB_NAME, null, DB_VERSION);
	    }
	 
	    @Override
	    public void onCreate(SQLiteDatabase db) {
	    	
	    }
	    
	    /**
	     * Duplicates the outer readSetting but works on the handle passed in during an upgrade,
	     * since this static class cannot reach the outer db field. It returns null when no row
	     * exists or when the query fails, for example if the table is absent.
	     */
	    private String readSetting(SQLiteDatabase db,String sName) {
			String strSetting = null;
			try {
				String[] params = {sName};
				Cursor cursor = db.query("settings", new String[] {"value"}, "name = ?", params, null, null, null, null);		
				cursor.moveToFirst();
				if (cursor.getCount()!=0)
					strSetting = cursor.getString(cursor.getColumnIndex("value"));
				cursor.close();
			} catch(Exception e) {
				strSetting = null;
			}
			return strSetting;
		}

	    /**
	     * Applies the schema and data changes for exactly one version number. Steps 2 to 4 and
	     * step 6 run their statements without a transaction. From step 5 on, other steps wrap
	     * theirs so a failing statement rolls back the whole step. ALTER TABLE ADD COLUMN fails if
	     * the column already exists, so each step is expected to run once per database.
	     */
	    private void updateDB(SQLiteDatabase db,int iVersion) {
	    	//aggiungo colonna cod_dipendente alle timbrature e tabella DIPENDENTE
				if (iVersion==2) {
					// Only this step checks for existing rows before inserting its flags, because
					// a settings row with that name may already be present.
					String strFlag = readSetting(db,"INVIOFOTO");
					if (strFlag==null) {
						db.execSQL("INSERT INTO SETTINGS (name,value) VALUES ('INVIOFOTO','N');");													
					}
					strFlag = readSetting(db,"SCEGLIDIPENDENTE");
					if (strFlag==null) {
						db.execSQL("INSERT INTO SETTINGS (name,value) VALUES ('SCEGLIDIPENDENTE','N');");
					}
					
					db.execSQL("CREATE TABLE IF NOT EXISTS DIPENDENTE (cod_dipendente VARCHAR(15),cognome VARCHAR(30),nome VARCHAR(30));");
					db.execSQL("ALTER TABLE TIMBRATURA ADD COLUMN cod_dipendente VARCHAR(15);");
				}
	    	
				//aggiungo colonna nfc_content alla tabella timbrature
				else if (iVersion==3) {
					db.execSQL("ALTER TABLE TIMBRATURA ADD COLUMN nfc_content VARCHAR(300);");
				}
				
				//aggiungo colonna modalita_invio alla tabella timbrature
				else if (iVersion==4) {
					db.execSQL("ALTER TABLE TIMBRATURA ADD COLUMN modalita_invio VARCHAR(1);");
				}
				
				//aggiungo colonna immagine alla tabella timbrature
				else if (iVersion==5) {
					 db.beginTransaction();
				       try {
						 // Plain INSERTs into settings, where name is the primary key, so the step
						 // fails and rolls back if either name already exists.
						 db.execSQL("INSERT INTO SETTINGS (name,value) VALUES ('OBBLIGO_GPS','N');");
						 db.execSQL("INSERT INTO SETTINGS (name,value) VALUES ('ABILITADIPENDENTI','Y');");					 					 
					     db.execSQL("ALTER TABLE TIMBRATURA ADD COLUMN immagine BLOB;");
					     db.setTransactionSuccessful();					    
				       } finally {
				    	   db.endTransaction();
				       }
				} 
				else if (iVersion==6) {
					 db.execSQL("INSERT INTO SETTINGS (name,value) VALUES ('SE_PREVIEW_FOTO','Y');");					 					 
					 // LABEL gets the Italian texts as both value and vdefault. updateLabels later
					 // falls back to vdefault when a blank value arrives.
					 db.execSQL("CREATE TABLE IF NOT EXISTS LABEL (name VARCHAR(20),value VARCHAR(20),language VARCHAR(5),vdefault VARCHAR(20));");
					 db.execSQL("INSERT INTO LABEL (name,value,language,vdefault) VALUES ('label_in','Ingresso','it','Ingresso');");
					 db.execSQL("INSERT INTO LABEL (name,value,language,vdefault) VALUES ('label_out','Uscita','it','Uscita');");
					 db.execSQL("INSERT INTO LABEL (name,value,language,vdefault) VALUES ('label_dipendente','Dipendente','it','Dipendente');");
					 db.execSQL("INSERT INTO LABEL (name,value,language,vdefault) VALUES ('label_causale','Attivit\u00e0','it','Attivit\u00e0');");
					 
				}
				//aggiungo impostazioni verso alternato e pin dipendente
				else if (iVersion==7) {
					db.beginTransaction();
					try {
						db.execSQL("INSERT INTO SETTINGS (name,value) VALUES ('SE_VERSO_ALTERNATO','N');");
						db.execSQL("INSERT INTO SETTINGS (name,value) VALUES ('SE_DIPENDENTE_PIN','N');");
						db.execSQL("ALTER TABLE DIPENDENTE ADD COLUMN pin VARCHAR(20);");						
						db.setTransactionSuccessful();					    
					} finally {
			    	  db.endTransaction();
					}
				} else if (iVersion==8) {
					db.beginTransaction();
					try {
						db.execSQL("CREATE TABLE IF NOT EXISTS NOTA_FISSA (id_nota_fissa INT,descr_nota_fissa VARCHAR(50));");						
						db.execSQL("INSERT INTO SETTINGS (name,value) VALUES ('SE_NOTA_FISSA','N');");
						db.execSQL("ALTER TABLE TIMBRATURA ADD COLUMN nota_fissa VARCHAR(50);");						
						db.setTransactionSuccessful();					    
					} finally {
			    	  db.endTransaction();
					}					
				} else if (iVersion==9) {
					db.beginTransaction();
					try {
						db.execSQL("ALTER TABLE DIPENDENTE ADD COLUMN se_selezionato VARCHAR(1);");						
						db.execSQL("ALTER TABLE TIMBRATURA ADD COLUMN app_version VARCHAR(20);");
						db.execSQL("ALTER TABLE TIMBRATURA ADD COLUMN tipo_invio VARCHAR(1);");						
						db.execSQL("UPDATE DIPENDENTE SET se_selezionato = 'N';");
						db.execSQL("INSERT INTO SETTINGS (name,value) VALUES ('SE_MULTI_DIPENDENTE','N');");
						db.execSQL("INSERT INTO SETTINGS (name,value) VALUES ('SE_OBBLIGO_CAUSALE','N');");
						db.execSQL("INSERT INTO SETTINGS (name,value) VALUES ('TIPO_LAYOUT','P');");						
						db.setTransactionSuccessful();					    
					} finally {
			    	  db.endTransaction();
					}
				} else if (iVersion==10) {
					db.beginTransaction();
					try {
						db.execSQL("INSERT INTO SETTINGS (name,value) VALUES ('HIDE_SYSTEMBAR','N');");
						db.execSQL("INSERT INTO SETTINGS (name,value) VALUES ('PWD_LOCK','');");
						db.execSQL("INSERT INTO SETTINGS (name,value) VALUES ('PWD_UNLOCK','');");
						db.setTransactionSuccessful();					    
					} finally {
			    	  db.endTransaction();
					}					
				}
				else if (iVersion==11) {
					db.beginTransaction();
					try {
						db.execSQL("CREATE TABLE IF NOT EXISTS PARAMETERS (id_parameter VARCHAR(20),image BLOB);");
						// Seeds the single fotopreview row with a NULL image.
						// insertImageOnParameters later replaces it.
						db.execSQL("INSERT INTO PARAMETERS (id_parameter,image) VALUES ('fotopreview',NULL);");						
						db.execSQL("INSERT INTO SETTINGS (name,value) VALUES ('FOTOCAMERAPREDEFINITA','F');");
						db.setTransactionSuccessful();					    
					} finally {
				      db.endTransaction();
					}					
				} else if (iVersion==12) {
					db.beginTransaction();
					try {
						db.execSQL("INSERT INTO SETTINGS (name,value) VALUES ('minuti_timer_tabelle','0');");						
						db.execSQL("INSERT INTO SETTINGS (name,value) VALUES ('minuti_timer_timbrature','0');");						
						db.setTransactionSuccessful();					    
					} finally {
				      db.endTransaction();
					}					
				} else if (iVersion==13) {
					db.beginTransaction();
					try {
						db.execSQL("CREATE TABLE IF NOT EXISTS COMMESSA (cod_commessa VARCHAR(20),descr_commessa VARCHAR(60));");
						db.execSQL("INSERT INTO SETTINGS (name,value) VALUES ('se_invio_foto_opzionale','N');");
						db.execSQL("INSERT INTO SETTINGS (name,value) VALUES ('se_obbligo_commessa','N');");
						db.execSQL("INSERT INTO LABEL (name,value,language,vdefault) VALUES ('label_commessa','Commessa','it','Commessa');");
						db.execSQL("ALTER TABLE TIMBRATURA ADD COLUMN cod_commessa VARCHAR(20);");
						db.setTransactionSuccessful();					    
					} finally {
				      db.endTransaction();
					}					
				} else if (iVersion==14) {
					db.beginTransaction();
					try {
						db.execSQL("CREATE TABLE IF NOT EXISTS CANTIERE (cod_cantiere VARCHAR(6),descr_cantiere VARCHAR(60));");
						db.execSQL("INSERT INTO SETTINGS (name,value) VALUES ('se_obbligo_cantiere','N');");
						db.execSQL("INSERT INTO LABEL (name,value,language,vdefault) VALUES ('label_cantiere','Cantiere','it','Cantiere');");
						db.execSQL("ALTER TABLE TIMBRATURA ADD COLUMN cod_cantiere VARCHAR(6);");
						db.setTransactionSuccessful();					    
					} finally {
				      db.endTransaction();
					}										
				} else if (iVersion==15) {
					db.beginTransaction();
					try {
						db.execSQL("ALTER TABLE TIMBRATURA ADD COLUMN se_simok VARCHAR(1);");
						db.execSQL("ALTER TABLE TIMBRATURA ADD COLUMN origine_timbratura VARCHAR(1);");
						db.setTransactionSuccessful();					    
					} finally {
				      db.endTransaction();
					}					
				} else if (iVersion==16) {
					db.beginTransaction();
					try {
						db.execSQL("INSERT INTO SETTINGS (name,value) VALUES ('se_mostra_ultime_timb','Y');");
						db.setTransactionSuccessful();					    
					} finally {
				      db.endTransaction();
					}
									
				} else if (iVersion==17) {
						db.beginTransaction();
						try {
							db.execSQL("INSERT INTO SETTINGS (name,value) VALUES ('se_blacklist','N');");
							// Both bounds are stored as four-digit text.
							db.execSQL("INSERT INTO SETTINGS (name,value) VALUES ('attivo_dalle_ore','0000');");
							db.execSQL("INSERT INTO SETTINGS (name,value) VALUES ('attivo_alle_ore','2359');");
							db.setTransactionSuccessful();					    
						} finally {
					      db.endTransaction();
						}							
				}		
	    	
		}
			
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion,  int newVersion) {
	      // Runs every step after the stored version up to the target in order. For example,
	      // stored 14 and target 17 run steps 15, 16 and 17. Steps cannot be skipped because later
	      // ALTERs rely on tables and columns created earlier.
	      int iVersion = oldVersion+1;
	      while (iVersion<=newVersion) {
	    		updateDB(db,iVersion);
	    		iVersion = iVersion+1;
	    	}
	    }
	        
	  }
	
	/**
	 * The handle every public method uses. It is opened once in the constructor and never closed
	 * here.
	 */
	private SQLiteDatabase db = null;
	private DBHelper mDBHelper = null;
	/**
	 * Language code used by readLabel. It is public so callers can switch the language before
	 * reading labels.
	 */
	public String mLanguage = "it";
	private Context cnx = null;
	/**
	 * Filled by parseXMLParams and never cleared, so keys from earlier fetches stay until the same
	 * key arrives again.
	 */
	private Map<String, String> Params;
	  	
	  public BTAdminDB(Context context,String sDB) {
		// Opens an existing file read-write at the given path. A missing file makes this call
		// throw, because no create flag is passed.
		db = SQLiteDatabase.openDatabase(sDB, null, SQLiteDatabase.OPEN_READWRITE);
		// A version of 0 would make the helper call the empty onCreate. Setting 1 makes it run
		// onUpgrade from step 2 instead.
		if (db.getVersion()==0) {
			db.setVersion(1);		
		}
		DB_NAME = sDB;		
		mDBHelper = new DBHelper(context,DB_NAME);
		cnx = context;		
		// Getting a writable handle is what makes SQLiteOpenHelper compare the stored version with
		// DB_VERSION and run onUpgrade. The handle is closed at once because later work goes
		// through db.
		SQLiteDatabase mdb = mDBHelper.getWritableDatabase();		
		mdb.close();		
		Params = new HashMap<String, String>();
	}
	  
	public SQLiteDatabase getDB() {
		return db;
	}
	
	/**
	 * Returns the value stored by parseXMLParams, or null in two cases. A missing key makes
	 * equalsIgnoreCase throw on null and the catch returns null. An empty value also returns null.
	 */
	public String getParameter(String sName) {
		String strParam = null;
		try {
			String sParam = Params.get(sName);
			if (!sParam.equalsIgnoreCase(""))
				strParam = sParam;
		} catch (Exception e) {
			strParam = null;			
		}
		return strParam; 
	}
  
	public void Initialize() {
	  createTableSettings();	
	}
	
	/**
	 * Makes name the primary key, so insertSettings for a name already present fails and returns
	 * false.
	 */
	private Boolean createTableSettings() {
		boolean bReturn = false;
		try {
			String strSql = "CREATE TABLE IF NOT EXISTS settings (" +
			   		"name VARCHAR(30) NOT NULL, " +
			   		"value VARCHAR(200), " +
			   		"PRIMARY KEY (name));";
			db.execSQL(strSql);
			bReturn = true;
		} catch(Exception e) {
			bReturn = false;
		}
		return bReturn;
	}
	
	/**
	 * HTTP_SEND is answered from a fixed string without touching the table. Any other name returns
	 * the stored value, or null when no row exists or the query throws.
	 */
	public String readSetting(String sName) {
		String strSetting = null;
		if (sName == "HTTP_SEND") {
			strSetting = "http://demo.stamp-server.example/index.php?";
		} else {
			try {
				String[] params = {sName};
				Cursor cursor = db.query("settings", new String[] {"value"}, "name = ?", params, null, null, null, null);		
				cursor.moveToFirst();
				if (cursor.getCount()!=0)
					strSetting = cursor.getString(cursor.getColumnIndex("value"));
				cursor.close();
			} catch(Exception e) {
				strSetting = null;
			}
		}
		return strSetting;
	}
	
	/**
	 * Looks the label up by name and the current mLanguage. It returns null if that pair has no
	 * row.
	 */
	public String readLabel(String sName) {
		String strSetting = null;
		try {
			String[] params = {sName,mLanguage};
			Cursor cursor = db.query("label", new String[] {"value"}, "name = ? AND language = ?", params, null, null, null, null);		
			cursor.moveToFirst();
			if (cursor.getCount()!=0)
				strSetting = cursor.getString(cursor.getColumnIndex("value"));
			cursor.close();
		} catch(Exception e) {
			strSetting = null;
		}
		return strSetting;
	}

	/**
	 * Reads the named counter from the sequence table, adds one and writes it back. A stored
	 * last_id of 41 returns 42 and leaves 42 stored. A row for the name must already exist,
	 * because getInt is called right after moveToFirst without checking the count.
	 */
	public Integer getNextID(String sSequenza) {
		Integer nReturn = 0;
		String[] params = {sSequenza};
		Cursor cursor = db.rawQuery("SELECT last_id FROM sequence WHERE seq_name = ?", params);		
		cursor.moveToFirst();
		String[] whereArgs = {sSequenza};
		nReturn = cursor.getInt(cursor.getColumnIndex("last_id"));
		nReturn = nReturn + 1;	 
		ContentValues values = new ContentValues();
	    values.put("last_id", nReturn);		
		try {
			db.update("sequence", values, "seq_name = ?", whereArgs);
		} catch (Exception e) {
			// A failed write returns 0, which callers such as setTimbraturaSMS pass on as the id.
			nReturn = 0; 
		}
		cursor.close();
		return nReturn;
	}
		
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getQueryResult(String sQuery) {						
		return db.rawQuery(sQuery, null);
	}
		
	public void executeQuery(String sSql) {
		db.execSQL(sSql);
	}
	
	 /**
	  * Counts punches still flagged 'Y', which is the same set sendTimbratureToWeb tries to
	  * upload.
	  */
	 public int getSospese() {
	    Cursor cursor = db.rawQuery("SELECT COUNT(*) AS sospese FROM TIMBRATURA WHERE se_attivo = 'Y'", null);
	    cursor.moveToFirst();
	    int nSospese = cursor.getInt(cursor.getColumnIndex("sospese"));
	    cursor.close();
		return nSospese;
	 }
	 
	 /**
	  * Stores a minimal pending punch stamped with the local time to the minute. The sequence
	  * number is taken before the insert, so a failed insert still uses up an id.
	  */
	 public Boolean setTimbratura(String sCausale,String sImei,String sTipo,String sDevice,String sNota) {
		Boolean bReturn = true;
		ContentValues initialValues = new ContentValues();		
		initialValues.put("id_timbratura", getNextID("timbratura_seq"));
		initialValues.put("imei", sImei);
		initialValues.put("cod_causale", sCausale);
		initialValues.put("se_attivo", "Y");
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String sInizio = formatter .format(new java.util.Date());
		initialValues.put("inizio", sInizio);
		initialValues.put("tipo", sTipo);
		initialValues.put("id_dispositivo", sDevice);
		initialValues.put("nota", sNota);
		long l = db.insert("timbratura", null, initialValues);
		if (l == -1)
			bReturn = false;
		return bReturn;
	  }
	 
	  /**
	   * Builds a full pending punch and returns its id, or 0 if the insert fails. The id is the
	   * key that updateImage, updateStatoTimbratura, updateOrigineTimbratura and
	   * updateNotaTimbratura use later.
	   */
	  public Integer setTimbraturaSMS(String sCausale,String sImei,String sTipo,String sDevice,
			   String latitude,String longitude,String cellNumber,String cid,String lac,String sDate,String sDataDa,
			   String sNota,String sCodDipendente,String sNfcContent,String sModalitaInvio,String sNotaFissa,String sAppVersion,String sTipoInvio,String sCodCommessa,String sCodCantiere,String sSimOk) {
		  Integer nTimbratura = 0;						
	      ContentValues initialValues = new ContentValues();		
		  nTimbratura = getNextID("timbratura_seq");
		  initialValues.put("id_timbratura", nTimbratura);		
		  initialValues.put("imei", sImei);
		  initialValues.put("cod_causale", sCausale);
		  initialValues.put("se_attivo", "Y");
		  // sDate must match this pattern, where the trailing :00 is literal text. A value such as
		  // yyyy.MM.dd 08:30:00 gives ora 08:30, and data in day/month/year form.
		  SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:00");
		  SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
		  SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
		  java.util.Date dtCheck = null;
		  try {
			  dtCheck = formatter.parse(sDate);
		  } catch(Exception e) {}
		  
		  // inizio holds the instant as GMT text, while data and ora keep the local-time fields
		  // formatted from the same Date.
		  String sTimbratura = dtCheck.toGMTString();
		  String sData = sdfDate.format(dtCheck);
		  String sOra = sdfTime.format(dtCheck);
		  // The data column's dd/MM/yyyy layout is what deleteTimbratureAllaData relies on when it
		  // rebuilds a sortable yyyyMMdd key with substr.
		  initialValues.put("inizio", sTimbratura);
		  initialValues.put("data", sData);
		  initialValues.put("ora", sOra);
		  initialValues.put("data_da", sDataDa);
		  initialValues.put("tipo", sTipo);
		  initialValues.put("id_dispositivo", sDevice);
		  initialValues.put("latitudine",latitude);
		  initialValues.put("longitudine",longitude);
		  initialValues.put("cid",cid);
		  initialValues.put("Lac", lac);		  
		  initialValues.put("nro_cell",cellNumber);
		  initialValues.put("nota", sNota);
		  initialValues.put("cod_dipendente", sCodDipendente);
		  initialValues.put("nfc_content",sNfcContent);
		  initialValues.put("modalita_invio", sModalitaInvio);
		  initialValues.put("nota_fissa", sNotaFissa);
		  initialValues.put("app_version", sAppVersion);
		  initialValues.put("tipo_invio", sTipoInvio);
		  initialValues.put("cod_commessa", sCodCommessa);
		  initialValues.put("cod_cantiere", sCodCantiere);
		  initialValues.put("se_simok", sSimOk);
		  // New rows always start with origin E. updateOrigineTimbratura is the only method here
		  // that changes it.
		  initialValues.put("origine_timbratura","E");
		
		  long l = db.insert("timbratura", null, initialValues);
		
		  if (l == -1)
			nTimbratura = 0;
		  return nTimbratura;		  
	}
	  
	 /**
	  * Marks a punch as no longer pending, so getSospese and sendTimbratureToWeb skip it. Errors
	  * are swallowed, and an unknown id changes nothing.
	  */
	 public void updateStatoTimbratura(Integer nTimbratura) {
		String[] whereArgs = {nTimbratura.toString()};
		ContentValues values = new ContentValues();
	    values.put("se_attivo", "N");		
		try {
			db.update("timbratura", values, "id_timbratura = ?", whereArgs);
		} catch (Exception e) {} 	  
	 }
	 
	 public void updateOrigineTimbratura(Integer nTimbratura,String sOrigine) {
		String[] whereArgs = {nTimbratura.toString()};
		ContentValues values = new ContentValues();
	    values.put("origine_timbratura", sOrigine);		
		try {
			db.update("timbratura", values, "id_timbratura = ?", whereArgs);
		} catch (Exception e) {} 	  
	 }
	 
	 /**
	  * Writes the photo bytes into the BLOB column added in upgrade step 5.
	  */
	 public void updateImage(Integer nTimbratura,byte[] image) {
		String[] whereArgs = {nTimbratura.toString()};
		ContentValues values = new ContentValues();
		values.put("immagine", image);		
		try {
			db.update("timbratura", values, "id_timbratura = ?", whereArgs);
		} catch (Exception e) {} 	  
	 }
	 
	 /**
	  * PARAMETERS has no key constraint, so the row is deleted first to keep one row per id. If
	  * the insert then fails, the old row is already gone.
	  */
	 public void insertImageOnParameters(String sParametro,byte[] image) {
		String[] whereArgs = {sParametro};
		ContentValues values = new ContentValues();
		try {
			db.delete("PARAMETERS", "id_parameter = ?", whereArgs);
		} catch (Exception e) {} 	  
		
		values.put("id_parameter",sParametro);
		values.put("image", image);
		try {
			db.insert("PARAMETERS",null,values);
		} catch (Exception e) {} 			
	 }
	
	 /**
	  * Returns false when insert reports -1, for example when the name already exists under the
	  * primary key from createTableSettings.
	  */
	 public boolean insertSettings(String sName,String sValue) {
		ContentValues values = new ContentValues();
		values.put("name", sName);
		values.put("value", sValue);
		boolean bRecord = true;
		if (db.insert("settings", null, values)==-1) bRecord = false;
		return bRecord;		  
	 }
	
	 /**
	  * Returns true even when no row has that name, because the updated-row count is ignored. Only
	  * an exception gives false.
	  */
	 public boolean updateSettings(String sName,String sValue) {
		String[] whereArgs = {sName};
		ContentValues values = new ContentValues();
		values.put("value", sValue);
		try {
			db.update("settings", values, "name = ?", whereArgs);
		} catch (Exception e) {
			return false;
		} 
		return true;		  
	 }
	 
	 /**
	  * Removes every punch, sent or pending. It returns the deleted row count, or -1 on error.
	  */
	 public int deleteTimbrature() {
		int nReturn = -1;
	    try {
	   	  nReturn = db.delete("timbratura",null,null);
	    } catch (Exception e) {
	   	  nReturn = -1;
	    }				
		return nReturn;	
	 }
	 
	 public void updateNotaTimbratura(Integer nTimbratura,String sNota) {
			String[] whereArgs = {nTimbratura.toString()};
			ContentValues values = new ContentValues();
		    values.put("nota", sNota);		
			try {
				db.update("timbratura", values, "id_timbratura = ?", whereArgs);
			} catch (Exception e) {} 	  
	 }
	 
	 /**
	  * Each delete here returns the row count, or -1 if the table is missing. Callers refresh a
	  * table by calling the delete and then one insert per row.
	  */
	 public int deleteCausali() {
	    int nReturn = -1;
		try {
	   	  nReturn = db.delete("causale",null,null);
	    } catch (Exception e) {}
	    return nReturn;
	 }	 
	 
	 public int deleteCommesse() {
		int nReturn = -1;
		try {
	   	 nReturn = db.delete("COMMESSA",null,null);
	    } catch (Exception e) {}
	    return nReturn;
	 }
	 
	 public int deleteCantieri() {
		int nReturn = -1;
		try {
	   	 nReturn = db.delete("CANTIERE",null,null);
	    } catch (Exception e) {}
	    return nReturn;
	 }

	 /**
	  * Expects the code at index 0 and the description at index 1. A shorter array throws out of
	  * this method.
	  */
	 public void insertCausali(String[] sCausali) {
		 ContentValues values = new ContentValues();
		 values.put("cod_causale", sCausali[0]);
		 values.put("descr_causale", sCausali[1]);
		 db.insert("causale", null, values);
	 }
	 
	 public void insertCommesse(String[] sCommesse) {
		 ContentValues values = new ContentValues();
		 values.put("cod_commessa", sCommesse[0]);
		 values.put("descr_commessa", sCommesse[1]);
		 db.insert("COMMESSA", null, values);
	 }
	 
	 public void insertCantieri(String[] sCantieri) {
		 ContentValues values = new ContentValues();
		 values.put("cod_cantiere", sCantieri[0]);
		 values.put("descr_cantiere", sCantieri[1]);
		 db.insert("CANTIERE", null, values);
	 }
	 
	 public int deleteDipendenti() {
	    int nReturn = -1;
    	try {
      	   nReturn = db.delete("dipendente",null,null);
        } catch (Exception e) {}
        return nReturn;
	 }
	 
	 public void updateMultiDipendenti() {
	 }
	 
	 public void insertNoteFisse(String[] sNoteFisse) {
		 ContentValues values = new ContentValues();
		 // The id arrives as text. The INT column's integer affinity makes SQLite store numeric
		 // text as an integer.
		 values.put("id_nota_fissa", String.valueOf(sNoteFisse[0]));
		 values.put("descr_nota_fissa", sNoteFisse[1]);
		 db.insert("NOTA_FISSA", null, values);
	 }
	 
	 public int deleteNoteFisse() {
		   int nReturn = -1;
	    	try {
	      	   nReturn = db.delete("NOTA_FISSA",null,null);
	        } catch (Exception e) {}
	        return nReturn;
	 }
	 
	 /**
	  * Only the code is required. Missing trailing entries make the index throw, and each catch
	  * stores an empty string instead. For example, a two-element array gives empty nome and pin.
	  * An empty array still throws at index 0.
	  */
	 public void insertDipendenti(String[] sDipendenti) {
		 ContentValues values = new ContentValues();
		 values.put("cod_dipendente", sDipendenti[0]);
		 try {
			 values.put("cognome", sDipendenti[1]);
		 } catch (Exception e) {
			 values.put("cognome", ""); 
		 }
		 try {
			 values.put("nome", sDipendenti[2]);
		 } catch (Exception e) {
			 values.put("nome", "");
		 }
		 
		 try {
			 values.put("pin", sDipendenti[3]);
		 } catch (Exception e) {
			 values.put("pin", "");
		 }
		 
		 db.insert("dipendente", null, values);
	 }
	 
	 /**
	  * Array layout is name, value, language, default. A new name-and-language pair is inserted
	  * with all four entries. An existing pair is updated instead.
	  */
	 public void updateLabels(String[] sLabels) {
		 int nCount = 0;
		 String sDefault = "";
		 try {
			  String[] params = {sLabels[0],sLabels[2]};
			  Cursor cursor = db.query("label", new String[] {"vdefault"}, "name = ? AND language = ?", params, null, null, null, null);		
			  cursor.moveToFirst();
		      // Reads the stored vdefault so the update branch can reuse it.
		      if (cursor.getCount()!=0) {
		    	  nCount = cursor.getCount();
		    	  sDefault = cursor.getString(cursor.getColumnIndex("vdefault"));		    	  
		      }
		      cursor.close();
		 } catch (Exception e) {
			 nCount = 0;
		 }
		 boolean bNew = false;
		 if (nCount==0) {
			 bNew = true;			 
		 }
		 if (bNew==true) {
			 ContentValues values = new ContentValues();
		     values.put("name", sLabels[0]);
		     values.put("value", sLabels[1]);
		     values.put("language", sLabels[2]);
		     values.put("vdefault", sLabels[3]);		    		 
		     db.insert("label", null, values);
		 } else {
		     // The update keeps the stored default and ignores sLabels[3], so a default can only
		     // be set by the first insert.
		     String[] params = {sLabels[0],sLabels[2]};
		     String sLabel = sLabels[1].trim();
			 ContentValues values = new ContentValues();
		     // A blank incoming value restores the default. For example, label_in/it with value "
		     // " becomes Ingresso again.
		     if (sLabel != null && sLabel.equalsIgnoreCase("")==false) 
		    	 values.put("value", sLabel);
		     else
		    	 values.put("value", sDefault);
		     values.put("vdefault", sDefault);			     		 
		     try {
		    	 db.update("label", values, "name = ? AND language = ?", params);
		     } catch (Exception e) {} 
		 }
	 }
	 
	 /**
	  * Deletes sent punches dated on or before the last day of the month two months back, keeping
	  * the current and previous months.
	  */
	 public int deleteTimbratureAllaData() {
		int nReturn = -1;
	    try {
	      String[] sParametri = new String[1];
		  java.util.Calendar cal = java.util.Calendar.getInstance();
		  // Run on any day of month M, the date moves to day 1 of M, then to day 1 of M-1, then
		  // back one day to the last day of M-2. In January the month becomes -1, and the lenient
		  // Calendar rolls it into December of the previous year, so the cutoff is the end of
		  // November.
		  cal.set(Calendar.DATE, 1);
		  cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 1);
		  cal.add(Calendar.DATE, -1);
		  java.util.Date dtUltimo = cal.getTime();
		  SimpleDateFormat sdfCheck = new SimpleDateFormat("yyyyMMdd");
		  String sCheck = sdfCheck.format(dtUltimo);
		  sParametri[0] = sCheck;
	      // data is dd/MM/yyyy, so substr from 7, then 4 for two characters, then 1 for two
	      // characters rebuilds yyyyMMdd. That string compares correctly as text against the
	      // cutoff.
	      nReturn = db.delete("timbratura","substr(data,7)||substr(data,4,2)||substr(data,1,2) <= ? AND se_attivo = 'N'",sParametri);
	    } catch (Exception e) {
	      nReturn = -1;
	    }				
		return nReturn;	 
	 }
	 
	 /**
	  * Drops every punch still pending, whether it was uploaded or not. It returns the count, or
	  * -1 on error.
	  */
	 public int deleteTimbratureSospese() {
		int nReturn = -1;
	    try {
	      nReturn = db.delete("timbratura","se_attivo = 'Y'",null);
	    } catch (Exception e) {
	      nReturn = -1;
	    }				
		return nReturn;	 
	 }
	
	 /**
	  * Uploads each pending punch with its own GET request and marks it sent only when the server
	  * replies with status 200 and a body of OK-. A failure on one row is swallowed and the loop
	  * goes on to the next row.
	  */
	 public void sendTimbratureToWeb() {
        HttpGet method = null;
        HttpResponse methodResponse = null;		
		Cursor cursor = db.rawQuery("SELECT * FROM timbratura WHERE se_attivo = 'Y'", null);
		String sUrl = readSetting("HTTP_SEND");
		// With no base address the cursor is closed and nothing is sent.
		if (sUrl!=null && sUrl!="") {
			boolean bExit = cursor.moveToFirst();
			while (bExit==true) {
				try {
					HttpClient client = new DefaultHttpClient();
					// The fields are key=value pairs joined by the character with code point 167.
					// The llc field is always sent with only a semicolon.
					String sPost = "mode=MIN"+Character.toChars(167)[0]+"op=timbra_bat"+Character.toChars(167)[0]+"sim="+cursor.getString(cursor.getColumnIndex("imei"))+Character.toChars(167)[0]+"llc=;"+Character.toChars(167)[0]+"tmb="+cursor.getString(cursor.getColumnIndex("inizio"))+Character.toChars(167)[0]+"idt="+cursor.getString(cursor.getColumnIndex("id_timbratura"))+Character.toChars(167)[0]+"cau="+cursor.getString(cursor.getColumnIndex("cod_causale"));
					TulipWEBClass tulipClass = new TulipWEBClass();
					// The joined payload is encoded by TulipWEBClass and sent as the single sop
					// query parameter appended to the base address.
					sPost = "sop=" + tulipClass.BTUrlEncode(sPost);
					method = new HttpGet(sUrl + sPost);
					methodResponse = client.execute(method);	
					if (methodResponse.getStatusLine().getStatusCode() == 200) {
						String returnString = EntityUtils.toString(methodResponse.getEntity());			
						// Only an exact OK- (case ignored) flips the row to N. Any other body
						// leaves it pending for the next run.
						if (returnString.equalsIgnoreCase("OK-")==true) {
						  String[] whereArgs = {cursor.getString(cursor.getColumnIndex("id_timbratura"))};
						  ContentValues values = new ContentValues();
					      values.put("se_attivo", "N");
					      db.update("timbratura", values, "id_timbratura = ?", whereArgs);
						}	
					}
				} catch (Exception e1) {
		   		}
		   		bExit = cursor.moveToNext();
			}		
		}
		cursor.close();
		
	 }
	 
	 /**
	  * Returns null when there is no active connection, the status is not 200, or reading fails. A
	  * 200 response with an empty body returns the initial "N".
	  */
	 public String readParamFromTulipMobile(String sParam,String sAndroidID) {
		 boolean bConnection = false;
		 String sLine; 
		 String strReturn = "N";
		 try {
			ConnectivityManager connMgr = (ConnectivityManager) cnx.getSystemService(Context.CONNECTIVITY_SERVICE);
	  	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	  	    if (networkInfo != null) {
	  	      bConnection = networkInfo.isConnected();
	  	    } else {
	  	      bConnection = false;      
	  	    }
	  	    // The active network only needs to report connected. No request is made otherwise.
	  	    if (bConnection==true) {
	  	    	HttpClient client = new DefaultHttpClient();
	  	    	String sUrl = "http://gw.param-gateway.example/index.php?android="+ sAndroidID + "&op=" + sParam;
	  	    	HttpGet method = new HttpGet(sUrl);
	  	    	HttpResponse methodResponse = client.execute(method);	
		        if (methodResponse.getStatusLine().getStatusCode() == 200) { 
		        	BufferedReader rd = new BufferedReader(new InputStreamReader(methodResponse.getEntity().getContent()));
		        	// the last line of the response is the value
					while ((sLine = rd.readLine()) != null) {
					   strReturn = sLine.trim();
					}
		        } else {
		        	strReturn = null;
		        }
	  	    } else {
	  	    	strReturn = null;
	  	    }
	  	         
				
		 } catch (IOException e) {
		    strReturn = null;
		 }	
		 return strReturn;		 
	 }	 
	
	 /**
	  * Fetches the same kind of URL as readParamFromTulipMobile but keeps the whole body and hands
	  * it to parseXMLParams, which fills Params.
	  */
	 public void readAllParam(String sParam,String sAndroidID) {
		 boolean bConnection = false;
		 String sLine; 
		 String strReturn = "";
		 try {
			ConnectivityManager connMgr = (ConnectivityManager) cnx.getSystemService(Context.CONNECTIVITY_SERVICE);
	  	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	  	    if (networkInfo != null) {
	  	      bConnection = networkInfo.isConnected();
	  	    } else {
	  	      bConnection = false;      
	  	    }
	  	    if (bConnection==true) {
	  	    	HttpClient client = new DefaultHttpClient();
	  	    	String sUrl = "http://gw.param-gateway.example/index.php?android="+ sAndroidID + "&op=" + sParam;
	  	    	HttpGet method = new HttpGet(sUrl);
	  	    	HttpResponse methodResponse = client.execute(method);	
		        if (methodResponse.getStatusLine().getStatusCode() == 200) { 
		        	BufferedReader rd = new BufferedReader(new InputStreamReader(methodResponse.getEntity().getContent()));
		            strReturn = "";
					while ((sLine = rd.readLine()) != null) {
					   // Each line is trimmed and joined without a separator, which strips
					   // indentation between tags written on separate lines.
					   strReturn = strReturn + sLine.trim();
					}
		        } else {
		        	strReturn = null;
		        }
	  	    } else {
	  	    	strReturn = null;
	  	    }
	  	         
				
		 } catch (IOException e) {
			 strReturn = null;
		 }	
		 // A null body also reaches the parser. StringReader throws on null, and the catch in
		 // parseXMLParams leaves Params unchanged.
		 parseXMLParams(strReturn);
	 }
	 
	  /**
	   * Returns the value of the first child of the first matching descendant, or null if no
	   * element has that tag. A matching element with no child makes getFirstChild return null, so
	   * the call throws and the caller's catch ends parsing.
	   */
	  private String getTextValue(Element ele, String tagName) {
	    	String textVal = null;
	    	NodeList nl = ele.getElementsByTagName(tagName);
	    	if(nl != null && nl.getLength() > 0) {
	    		Element el = (Element)nl.item(0);    		
	    		textVal = el.getFirstChild().getNodeValue();    		
	    	}
	    	return textVal;
	  }
	  
	  /**
	   * Puts the labels text under the key labels, then stores each direct child of the first
	   * params element by node name. Any failure stops parsing silently, and entries already put
	   * stay in Params.
	   */
	  private void parseXMLParams(String strReturn) {
		  try
	        {
	            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	            // no DOCTYPE / external entities where the parser supports it
	            try {
	            	// Not every parser supports this feature, so setting it may throw. The failure
	            	// is ignored and parsing goes on with the parser's defaults.
	            	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	            } catch (Exception eFeature) {}
	            dbf.setExpandEntityReferences(false);
	            DocumentBuilder db;
	            db = dbf.newDocumentBuilder();
	            InputSource is = new InputSource();
	            is.setCharacterStream(new StringReader(strReturn));
	 
	            Document doc = db.parse(is);
	            Element element = doc.getDocumentElement();
	             	            
	            String sLabelsFromWeb = getTextValue(element,"labels");
	            Params.put("labels", sLabelsFromWeb);
				
	            // If no params element exists, item(0) is null and the next call throws. At that
	            // point labels has already been stored.
	            Element inEl = (Element)element.getElementsByTagName("params").item(0);
	            Node first = inEl.getFirstChild();
	    		Node currParam = first;
	    		while (currParam != null) {
	    			String key = currParam.getNodeName();
	    			// Every child node is stored, not only elements. A node without a child,
	    			// including a text node, is stored with an empty value, which getParameter
	    			// then reports as null.
	    			if (currParam.getFirstChild() != null) {
	    				String val  =  currParam.getFirstChild().getNodeValue();
	    				Params.put(key, val);
	    			} else {
	    				Params.put(key, "");
	    			}
	    			currParam = currParam.getNextSibling();
	    		}
	            
	        } catch (Exception e) {
	         
		    }	         		   
	  }
	 
}
