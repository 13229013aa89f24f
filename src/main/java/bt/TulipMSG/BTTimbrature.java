/*
 * Activity that lists every stored punch from the local database, newest first, each row showing
 * its state as sent or pending. Its send button finishes with RESULT_OK so the caller sends the
 * pending punches. Leaving any other way keeps the default RESULT_CANCELED result.
 */
package bt.TulipMSG;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;

public class BTTimbrature extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.f_timbrature);

		// newest first: date, time, direction (I / O) and state
		ArrayAdapter<String> objAdpTimbrature = new ArrayAdapter<String>(this, R.layout.spinner_item_text);
		BTAdminDB bTAdminDB = new BTAdminDB(getApplicationContext(), getExternalFilesDir(null) + File.separator + "tulipAPP.db");
		Cursor c = bTAdminDB.getQueryResult("SELECT data, ora, tipo, se_attivo FROM timbratura ORDER BY id_timbratura DESC");
		for (boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
			// Only "Y", in any case, marks a punch as still pending; any other value, null
			// included, shows it as sent.
			String sStato = "Y".equalsIgnoreCase(c.getString(c.getColumnIndex("se_attivo"))) ? "sospesa" : "inviata";
			objAdpTimbrature.add(c.getString(c.getColumnIndex("data")) + " " + c.getString(c.getColumnIndex("ora")) + " "
					+ c.getString(c.getColumnIndex("tipo")) + " " + sStato);
		}
		// The rows are already copied into the adapter as strings, so the cursor and the database
		// can be closed before the list is shown.
		c.close();
		bTAdminDB.getDB().close();
		((ListView) findViewById(R.id.lstTimbrature)).setAdapter(objAdpTimbrature);

		// send the pending punches: TulipMSG.onActivityResult does it on RESULT_OK
		((Button) findViewById(R.id.cmdInviaSospese)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
