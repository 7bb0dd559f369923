/*
 * Runs at launch: when the sayings table is missing or empty, it unpacks a zipped text asset,
 * parses one saying per line, and inserts them on a background thread while a progress dialog
 * covers the screen. Its button opens ReminderActivity and closes this screen. AuthorSayings is
 * the plain holder that DBAdapter fills from the sayings table.
 */
package com.drarelor.dailyaffirmations;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;

public class FirstActivity extends Activity implements View.OnClickListener
{
	ProgressDialog mDlg;

	static class AuthorSayings {
		int id;
		String authorName;
		String authorSayings;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first);
		
		findViewById(R.id.ibtn_today_sayings).setOnClickListener(this);
		
		// The import runs when the database file is absent or holds no sayings, so a first import
		// that failed or was stopped runs again on the next launch.
		if(!DBAdapter.doesDatabaseExist(this, SqliteHelper.DATABASE_NAME) || !hasSayings()) {
			createDB();
		}
	}
	
	/**
	 * Opens and closes its own connection just to count rows.
	 */
	private boolean hasSayings() {
		DBAdapter db = new DBAdapter(this);
		int iCnt = db.getMaxAuthorCnt();
		db.closeDB();
		return iCnt > 0;
	}
	
	public void createDB() {
		new Thread (new Runnable() {
			public void run() {
				ArrayList<AuthorSayings> authors = ReadFromfile("raw.zip",FirstActivity.this);
				DBAdapter db = new DBAdapter(FirstActivity.this);
				// One transaction: an import stopped half way leaves no rows, and one that starts
				// while another is still writing waits for it and then finds its rows.
				db.beginTransaction();
				if(db.getMaxAuthorCnt() == 0) {
					for(AuthorSayings eachAuthor : authors) {
						db.createAuthorRecords(eachAuthor.authorName, eachAuthor.authorSayings);
					}
				}
				db.endTransaction();
				db.closeDB();
				
				// The dialog is cancelled on the UI thread; because createDB also runs there, this
				// posted task can only run after showProgressDlg below has set mDlg.
				runOnUiThread(new Runnable() {
					public void run() {
						mDlg.cancel();
					}
				});
			}
		}).start();
		
		showProgressDlg();
	}
	/**
	 * Copies the stream to tmp.zip in the files folder 1024 bytes at a time, because the zip
	 * library opens archives from a file; it returns null on a read or write error, which makes
	 * the ZipFile construction in ReadFromfile fail into its catch.
	 */
	private File createFileFromInputStream(InputStream inputStream) {
		
		String strTmpFileName = getFilesDir().getAbsolutePath()+"/tmp.zip";
		File f = null;
		try{
			f = new File(strTmpFileName);
			OutputStream outputStream = new FileOutputStream(f);
			byte buffer[] = new byte[1024];
			int length = 0;

			while((length=inputStream.read(buffer)) > 0) {
				outputStream.write(buffer,0,length);
			}

			outputStream.close();
			inputStream.close();

			return f;
		}catch (IOException e) {
			e.printStackTrace();            
		}

		return null;
	}
	
	public ArrayList<AuthorSayings> ReadFromfile(String fileName,Context context) {
		String strTmpFilePath = getFilesDir().getAbsolutePath();
		String strTmpFileName = strTmpFilePath+"/raw.txt";
		InputStream fIn = null;
		try
		{
			// copy the bundled archive out of the assets and unpack it next to it
			fIn = context.getResources().getAssets().open(fileName);
			ZipFile zip = new ZipFile(createFileFromInputStream(fIn));
			if(zip.isValidZipFile() && zip.isEncrypted()) {
				// Only an encrypted archive needs the password, which comes from a string
				// resource.
				zip.setPassword(getString(R.string.zunlock));
			}
			
			// The archive must hold raw.txt, which the second block reads from the same folder; if
			// unpacking fails, that block reads whatever raw.txt is already there or returns an
			// empty list.
			zip.extractAll(strTmpFilePath);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		InputStreamReader isr = null;
		BufferedReader input = null;
		ArrayList<AuthorSayings> aryAuthors = new ArrayList<AuthorSayings>();
		try
		{
			fIn = new FileInputStream(new File(strTmpFileName));
			isr = new InputStreamReader(fIn);
			input = new BufferedReader(isr);
			String line = null;
			while((line = input.readLine()) != null) {
				AuthorSayings author = new AuthorSayings();

				// each line is "author name, saying"
				int iPos = line.indexOf(",");
				// Splits at the first comma, so "A, B, c" gives author "A" and saying "B, c"; a
				// line without a comma makes substring throw, and the catch ends parsing with the
				// sayings gathered so far.
				String strAuthorName = line.substring(0, iPos).trim();
				String strAuthorSayings = line.substring(iPos +1).trim();
				
				author.authorName = strAuthorName;
				author.authorSayings = strAuthorSayings;

				// Sayings that differ only by letter case count as duplicates, and the first
				// author seen keeps the saying.
				boolean isDup = false;
				for(AuthorSayings eachAuthor : aryAuthors) {
					if(author.authorSayings.equalsIgnoreCase(eachAuthor.authorSayings)) {
						isDup = true;
						break;
					}
				}
				if(!isDup) {
					aryAuthors.add(author);
				}
			}
		} catch (Exception ex) {
			ex.getMessage();
		} finally {
			try {
				if (isr != null) {
					isr.close();
				}
				if (fIn != null) {
					fIn.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (Exception ex) {
				ex.getMessage();
			}
		}

		return aryAuthors;
	}
	
	public void showProgressDlg() {
		mDlg = new ProgressDialog(this);
		mDlg.setTitle(R.string.create_database);
		mDlg.setIcon(R.drawable.ic_launcher);
		mDlg.setMessage(getString(R.string.please_wait));
		mDlg.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Empties the menu so the activity shows no options.
		menu.clear();
		return true;
	}

	@Override
	public void onClick(View v) 
	{
		Intent intent = new Intent(FirstActivity.this, ReminderActivity.class);
		// SINGLE_TOP reuses a ReminderActivity already at the top of the stack, and finish removes
		// this screen from the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
}
