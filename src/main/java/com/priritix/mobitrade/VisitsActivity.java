/*
 * Shows one day's sales visits for the current territory and lets the user create, copy, delete,
 * unsend or extend the orders behind them. journalFilter holds the chosen day as a midnight
 * timestamp in seconds. updateFilter is the single refresh path: getVizits builds the visit list,
 * then updateCalendar and fill rebuild the month grid with per-day document counts, then the
 * button labels are rewritten. Order actions pick a menu from selectedStat, act on the document
 * whose _id is in tecVizit and finish with updateFilter. Exchange tasks are handed to RunExchange.
 * GPS fixes are written into static MainActivity fields that new orders read.
 */
package com.priritix.mobitrade;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

public class VisitsActivity extends Activity {
	SharedPreferences mSettings;

	/**
	 * Receivers are created and registered in onResume and unregistered in onPause, so each pair
	 * must stay balanced.
	 */
	private BroadcastReceiver rec;
	private BroadcastReceiver rec2;
	private BroadcastReceiver toastReceiver;

	/**
	 * Rows behind catAdapter; getVizits clears and refills this list in place, so the adapter
	 * keeps the same instance.
	 */
	public ArrayList<VisitsData> aList;
	public VisitsCatalogAdapter catAdapter;
	public String selectedItem ="";
	public String selectedSumm ="";
	/**
	 * Document status that decides which action menu dialog 1 builds; values 1 and 5 also send
	 * deletion through the exchange queue.
	 */
	public int selectedStat = 0;
	public String selectedNomerzakaza ="";
	public int kolZakazov=0;
	public int sumZakazov=0;
	/**
	 * When true, getVizits limits visits to the day in journalFilter; when false, it shows every
	 * visit of the territory.
	 */
	public boolean flFindMode = true;
	public Cursor c;
	public ZakazyListData selectedRow;

	public long workDate;
	public String flDateOfWork;
	public String flDateOfDelivery;
	/**
	 * Seconds since the epoch; multiplied by 1000 wherever it is handed to Calendar.
	 */
	public long journalFilter; // время 00:00:00
	/**
	 * One entry per day of the shown month, rebuilt by updateCalendar and counted up by fill.
	 */
	public ArrayList<ZakazyFilterData> fList;
	public ZakazyFilterAdapter catAdapterFl;

	/**
	 * Read once in onCreate from preferences; several queries use MainActivity.terCode instead of
	 * this field.
	 */
	public String terCode; // код территории
	/**
	 * Time of the last Back press, compared in onBackPressed to require a second press.
	 */
	public long backKeyTime = 0;
	/**
	 * Parallel lists filled by updAkcList: position i in nameOfAK is shown in dialog 5, and
	 * codeOfAK.get(i) is stored as the promo code.
	 */
	public ArrayList<String> nameOfAK;
	public ArrayList<String> codeOfAK;
	/**
	 * Number of location fixes received; showLocation stops updates once it passes 1.
	 */
	public int gpsCounter=0;

	public Button selYear;
	public Button butFilterFlip;
	public Button butLoadArchive;
	public ListView clList;
	public ListView flList;
	public TextView tvKolZakazov;
	public TextView tvSumZakazov;
	/**
	 * Day of week of journalFilter, shown under the date on butFilterFlip.
	 */
	public int dayNumber;
	public boolean actualDate;
	/**
	 * _id of the document the menus act on; every documents/ and doccontents/ URI here is built
	 * from it.
	 */
	public int tecVizit;
	public Context cont;

	private LocationManager locationManager;

	Handler h;

	/**
	 * Broadcast action that makes the open activity rerun updateFilter.
	 */
	public static final String DOCSTATUS_UPDATE = "com.priritix.mobitrade.DOCSTATUS_UPDATE";

	/**
	 * Flips between the visit list and the month filter window; the four animations give the two
	 * directions.
	 */
	ViewFlipper flipper;
	Animation animFlipInForward;
	Animation animFlipOutForward;
	Animation animFlipInBackward;
	Animation animFlipOutBackward;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.visits_list);

		// Portrait is fixed, so rotation does not recreate the activity and its dialogs.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		butFilterFlip	= (Button) findViewById(R.id.butFilterFlp);
		nameOfAK		= new ArrayList<String>();
		codeOfAK		= new ArrayList<String>();
		aList			= new ArrayList<VisitsData>();
		clList			= (ListView) findViewById(R.id.zakazyList);

		fList			= new ArrayList<ZakazyFilterData>();
		flList			= (ListView) findViewById(R.id.lvFilterList);

		tvKolZakazov	= (TextView) findViewById(R.id.tvZakazListKZakazov);
		tvSumZakazov	= (TextView) findViewById(R.id.tvZakazListSZakazov);
		selYear			= (Button) findViewById(R.id.butSelYear);
		butLoadArchive	= (Button) findViewById(R.id.butLoadArchive);

		cont = this;

		// The location manager exists only for posEnable 0 or 2; onPause and showLocation use it
		// under the same condition.
		if (MainActivity.posEnable == 0 || MainActivity.posEnable == 2) {
			locationManager = ((LocationManager) getSystemService(LOCATION_SERVICE));
		}

		flipper			= (ViewFlipper) findViewById(R.id.vizitListFlipper);
		animFlipInForward = AnimationUtils.loadAnimation(cont, R.anim.vizits_flipin);
		animFlipOutForward = AnimationUtils.loadAnimation(cont, R.anim.vizits_flipout);
		animFlipInBackward = AnimationUtils.loadAnimation(cont, R.anim.vizits_flipin_reverse);
		animFlipOutBackward = AnimationUtils.loadAnimation(cont, R.anim.vizits_flipout_reverse);

		terCode			= (new MyPreferences()).getString(cont, "territory");

		//Удаление документов старше определенной даты
		removeOldOrder();

		DateBuilder db = new DateBuilder();
		long zakazyJournalDateToday = (new MyPreferences().getLong(cont, "zakazyjournaldatetoday", 0));

		// When the stored "today" is missing (0) or differs from the current date, both journal
		// date keys are reset to today.
		if(zakazyJournalDateToday!=0) {
			if (zakazyJournalDateToday!=db.getDate(cont)){
				createNewFilter();
			}
		}
		else{
			createNewFilter();
		}

		// The journal always opens on the start of the current day, whatever date was saved.
		journalFilter	= db.getBeginOfDay(db.getNow());
		dayNumber		= new DateBuilder().dayOfWeek(journalFilter);
		actualDate		= true;

		// Index creation runs once; the flag is cleared afterwards, and IF NOT EXISTS makes a
		// repeat run harmless.
		boolean needIndexing =  new MyPreferences().getBoolean(cont, "dbneedreindex", true);

		if (needIndexing){

			Toast.makeText(cont, getString(R.string.obnovleniyeindexa), Toast.LENGTH_SHORT).show();

			// Raw SQL goes through the provider's raw-query URI; each cursor is closed at once
			// because only the side effect matters.
			getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS retailsid ON retails (sid)", null, null).close();
			getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS nomenclaturesid ON nomenclature (sid)", null, null).close();
			getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS zakazzc ON zakaz (zakazcode)", null, null).close();
			getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS spcn ON spcons (retail,territory)", null, null).close();
			getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS ostind ON ostatki (good,store)", null, null).close();
			getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS prsind ON price (good,price)", null, null).close();
			getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS rsvind ON reserv (good,store,zakazcode)", null, null).close();
			getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS ngrind ON nomgroup (sid,code)", null, null).close();
			getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS rtmind ON retailmar (retail,territory)", null, null).close();

			new MyPreferences().setBoolean(cont, "dbneedreindex", false);

			Toast.makeText(cont, getString(R.string.indexyobnovleny), Toast.LENGTH_SHORT).show();

		}

		catAdapterFl = new ZakazyFilterAdapter(this, fList);
		flList.setAdapter(catAdapterFl);

		// A tap on a day keeps the year and month of journalFilter and replaces only the day, then
		// saves it, refreshes and flips back to the list.
		flList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				ZakazyFilterData bead = fList.get(position);

				Calendar cal = Calendar.getInstance(TimeZone.getDefault());
				// Example: with journalFilter on the 10th and a tap on the cell with day 3, the
				// result is midnight of the 3rd of the same month, since Calendar carries the time
				// of day over.
				cal.setTimeInMillis(journalFilter*1000);
				cal.set(Calendar.DAY_OF_MONTH, bead.day);
				journalFilter = cal.getTimeInMillis()/1000;

				(new MyPreferences()).setLong(cont, "zakazyjournaldate", journalFilter);

				dayNumber = new DateBuilder().dayOfWeek(journalFilter);

				updateFilter();
				SwipeRight();

			}
		});

		// Single taps and long taps on visits do nothing yet; the long-tap handler returns false,
		// so the event is not consumed.
		catAdapter = new VisitsCatalogAdapter(this, aList);
		clList.setAdapter(catAdapter);

		clList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

			}
		});

		clList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {

				return false;
			}
		});

	}

	/**
	 * Deletes visits dated before a cutoff taken from the "zakazolddeep" setting, together with
	 * their order lines.
	 */
	private void removeOldOrder() {

		// [1] Получаем настройку из настроечных параметров
		String strOld = (new MyPreferences()).getString(cont, "zakazolddeep", "0");

		// [2] Вычисляем срок, старше которого удаляем документы
		Calendar ca = Calendar.getInstance(TimeZone.getDefault());
		// The cutoff is counted from local midnight of today, so the age boundary falls on day
		// boundaries.
		ca.set(Calendar.HOUR_OF_DAY, 0);
		ca.set(Calendar.MINUTE, 0);
		ca.set(Calendar.SECOND, 0);
		ca.set(Calendar.MILLISECOND, 0);

		// Codes 1 to 3 step back that many weeks and 4 to 7 step back 1, 2, 3 or 6 months; for
		// example "4" keeps only visits from one month ago onward. A code outside 0..7 leaves the
		// cutoff at today's midnight.
		switch (Integer.parseInt(strOld)) {
			case 0:
				return; // Не удалять ничего, выходим из метода
			case 1:
				ca.add(Calendar.WEEK_OF_YEAR, -1);
				break;
			case 2:
				ca.add(Calendar.WEEK_OF_YEAR, -2);
				break;
			case 3:
				ca.add(Calendar.WEEK_OF_YEAR, -3);
				break;
			case 4:
				ca.add(Calendar.MONTH, -1);
				break;
			case 5:
				ca.add(Calendar.MONTH, -2);
				break;
			case 6:
				ca.add(Calendar.MONTH, -3);
				break;
			case 7:
				ca.add(Calendar.MONTH, -6);
				break;
		}

		// Определяем удаляемые документы
		String sql = "Select _id FROM vizits WHERE datazakaza < " + ca.getTimeInMillis() / 1000;

		// Collects the _id of each old visit first, because the same id is the zakazcode of its
		// lines in zakaz.
		Cursor cursor = (cont).getContentResolver().query(MainActivity.URIrawquery, null, sql, null, null);
		if(cursor.moveToFirst()){

			int idIndex = cursor.getColumnIndex("_id");

			do{
				// Lines are deleted before their visit row, for each id in turn.
				sql = "DELETE FROM zakaz WHERE zakazcode = " + cursor.getInt(idIndex);
				cont.getContentResolver().query(MainActivity.URIrawquery, null, sql, null, null).close();

				sql = "DELETE FROM vizits WHERE _id = " + cursor.getInt(idIndex);
				cont.getContentResolver().query(MainActivity.URIrawquery, null, sql, null, null).close();

			}while(cursor.moveToNext());

		}
		cursor.close();

	}

	
	@Override
	public void onBackPressed() {
		// The first press only stores the time; a second press that comes no more than 1 unit of
		// getNow later really closes the activity.
		long currentTime = (new DateBuilder()).getNow();
		if (currentTime - backKeyTime > 1) {
			backKeyTime = currentTime;
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Central refresh: the visit list is rebuilt first, then the month grid and the two date
	 * labels, all from journalFilter.
	 */
	public void updateFilter() {

		getVizits();
		catAdapter.notifyDataSetChanged();

		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTimeInMillis(journalFilter*1000);

		selYear.setText(String.valueOf(new DateBuilder().getReadable(journalFilter)));
		updateCalendar();
		// The filter button shows the readable date and, on a second line, the weekday name from
		// dayNumber.
		String s = new DateBuilder().getReadable(journalFilter) + '\n' + new DateBuilder().dayOfWeekIntToString(dayNumber);
		butFilterFlip.setText(s);

	}

	/**
	 * Queues a "LoadArchive" exchange task for the journal date, then onReceive2 starts processing
	 * the queue.
	 */
	public void butLoadArchive_Click(View v) {

		String sDate = new DateBuilder().longToString(journalFilter);

		new RunExchange().addQuenie(cont, "", "LoadArchive", MainActivity.terCode, 0, 0, 0, sDate, "");

		new RunExchange().onReceive2(cont);

	}

	public void SelectYear(View v) {

		// removeDialog drops the cached dialog, so onCreateDialog builds it again with the current
		// journalFilter.
		removeDialog(3);
		showDialog(3);

	}

	/**
	 * Rebuilds fList with one entry per day of journalFilter's month, each holding that day's
	 * midnight in seconds.
	 */
	public void updateCalendar() {

		fList.clear();

		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTimeInMillis(journalFilter*1000);

		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

		// The month is passed 1-based, since 1 was added to Calendar.MONTH above.
		int daysInMonth = new DateBuilder().dayInMonth(year, month);
		int state=0;

		// Days alternate between state 0 and 1, and the selected day gets 2. The counter keeps
		// running across the selected day: with the 5th selected, days 1 to 6 get 0,1,0,1,2,1.
		for (int i = 1; i <= daysInMonth; i++) {
			cal.set(year, month-1, i, 0, 0, 0);

			int dayState;
			if (i==dayOfMonth) {
				dayState=2;
			}
			else{
				dayState=state;
			}

			// All document counters start at 0; fill adds to them afterwards.
			fList.add(new ZakazyFilterData(i, cal.getTimeInMillis()/1000, dayState, 0, 0, 0, 0, 0, 0, 0, 0));

			state++;
			if (state > 1) {
				state = 0;
			}

		}

		fill();

		catAdapterFl.notifyDataSetChanged();

	}

	/**
	 * Adds per-day document counts from vizits into fList. It relies on fList being ordered by
	 * date, so the first and last entries bound the query.
	 */
	public void fill() {

		long iDateBegin = fList.get(0).date;
		long iDateEnd = fList.get(fList.size() - 1).date;

		// Grouping by date and the three status columns returns one row per combination, with its
		// document count in doctotal.
		String sql = "SELECT datazakaza,status,targstatus,delivstatus, COUNT(*) as doctotal FROM vizits WHERE " +
				" territory = ? " +
				" AND datazakaza >= " + iDateBegin +
				" AND datazakaza <= " + iDateEnd +
				" GROUP BY datazakaza,status,targstatus,delivstatus";

		Cursor c = this.getContentResolver().query(MainActivity.URIrawquery, null, sql, new String[]{MainActivity.terCode}, null);

		if (c.moveToFirst()) {

			int iDateZakazaIndex = c.getColumnIndex("datazakaza");

			int iTotalIndex = c.getColumnIndex("doctotal");
			int iStatusIndex = c.getColumnIndex("status");
			int iTStatusIndex = c.getColumnIndex("targstatus");
			int iRetStatusIndex = c.getColumnIndex("delivstatus");

			do {
				// Each group row is matched to the entry whose midnight timestamp equals
				// datazakaza exactly, so a document dated at any other time of day is counted on
				// no day.
				for (int i = 0; i < fList.size(); i++) {

					if (fList.get(i).date == c.getInt(iDateZakazaIndex)) {

						ZakazyFilterData bead = fList.get(i);

						// Example: a row with status 2, delivstatus 1 and doctotal 3 adds 3 to
						// doctotal, docaccepted, doctodeliv and docdelived.
						bead.doctotal += c.getInt(iTotalIndex);

						int status = c.getInt(iStatusIndex);
						int retstatus = c.getInt(iRetStatusIndex);

						// Status 0 is split by targstatus into draft (0) and to-send (any other
						// value); statuses 1 to 3 all count as accepted, and 2 and 3 also count as
						// to-deliver and deleted.
						switch (status){
							case 0:
								if (c.getInt(iTStatusIndex) == 0) {
									bead.docdraft += c.getInt(iTotalIndex);
								} else {
									bead.doctosend += c.getInt(iTotalIndex);
								}
								break;
							case 1:
								bead.docaccepted += c.getInt(iTotalIndex);
								break;
							case 2:
								bead.docaccepted += c.getInt(iTotalIndex);
								bead.doctodeliv += c.getInt(iTotalIndex);
								break;
							case 3:
								bead.docaccepted += c.getInt(iTotalIndex);
								bead.docdeleted += c.getInt(iTotalIndex);
								break;
						}
						// Delivery status is counted independently of status: 1 adds delivered
						// documents, 2 adds returns, and any other value adds nothing.
						switch (retstatus){
							case 1:
								bead.docdelived += c.getInt(iTotalIndex);
								break;
							case 2:
								bead.docreturn += c.getInt(iTotalIndex);
								break;
						}
						// bead is the same object taken from the list, so this set leaves the list
						// unchanged.
						fList.set(i, bead);
					}

				}
			} while (c.moveToNext());

		}

		c.close();

	}

	public void butStartExchange_Click(View v) {

		// A standard exchange is queued only when none is running; otherwise the user is told it
		// is already active.
		if (!(new RunExchange().exchangeIsActive(cont))) {
			(new RunExchange()).addQuenie(cont, "", "StandardExchange", terCode, 0, 0, 0, "", "");
			(new RunExchange()).onReceive2(cont);
		}
		else{
			Toast.makeText(this, getString(R.string.mainactivity_exalreadyrun), Toast.LENGTH_LONG).show();
		}
	}

	public void butStartExchangeColor_Click(View v) {

	}

	/**
	 * Moves the active date string (yyyyMMddHHmm) back one day and sets its time part to 0000.
	 */
	public void butDecDate_Click(View v) {

		String dateStr;
		
		if (flFindMode){
			dateStr = new DateBuilder().longToString(journalFilter);
		}
		else{
			dateStr = new DateBuilder().longToString(journalFilter);
		}
		
		// The string must hold at least 12 digits; a shorter or non-numeric value throws here.
		int year = Integer.parseInt(dateStr.substring(0, 4));
		int month = Integer.parseInt(dateStr.substring(4, 6)) - 1;
		int day = Integer.parseInt(dateStr.substring(6, 8));
		int hour = Integer.parseInt(dateStr.substring(8, 10));
		int min = Integer.parseInt(dateStr.substring(10, 12));

		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day, hour, min);
		
		// Calendar handles month and year rollover, so going back from the 1st gives the last day
		// of the previous month.
		cal.add(Calendar.DAY_OF_MONTH, -1);

		// The new string is rebuilt with zero-padded month and day to keep the fixed-width layout
		// that the parser above expects.
		String s = "" + cal.get(Calendar.YEAR);
		int i = cal.get(Calendar.MONTH) + 1;

		String sml;
		if (i < 10) {
			sml = "0" + Integer.toString(i);
		} else {
			sml = Integer.toString(i);
		}
		s = s + sml;

		i = cal.get(Calendar.DAY_OF_MONTH);
		if (i < 10) {
			sml = "0" + Integer.toString(i);
		} else {
			sml = Integer.toString(i);
		}
		s = s + sml +"0000";

		// The result is stored only while flFindMode is true.
		if (flFindMode){
			journalFilter = new DateBuilder().stringToLong(s);
			dayNumber = new DateBuilder().dayOfWeek(journalFilter);
		}
		
		updateFilter();
	}

	public void butFilter_Click(View v) {

		SwipeLeft();

	}

	public void butFilterClose_Click(View v) {

		SwipeRight();

	}

	public void butExit_Click(View v) {
		finish();
	}

	/**
	 * Mirror of butDecDate_Click that moves the date one day forward.
	 */
	public void butIncDate_Click(View v) {

		String dateStr;
		
		if (flFindMode){
			dateStr = new DateBuilder().longToString(journalFilter);
		}
		else{
			dateStr = new DateBuilder().longToString(journalFilter);
		}
		
		int year = Integer.parseInt(dateStr.substring(0, 4));
		int month = Integer.parseInt(dateStr.substring(4, 6)) - 1;
		int day = Integer.parseInt(dateStr.substring(6, 8));
		int hour = Integer.parseInt(dateStr.substring(8, 10));
		int min = Integer.parseInt(dateStr.substring(10, 12));

		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day, hour, min);
		
		cal.add(Calendar.DAY_OF_MONTH, 1);

		String s = "" + cal.get(Calendar.YEAR);
		int i = cal.get(Calendar.MONTH) + 1;

		String sml;
		if (i < 10) {
			sml = "0" + Integer.toString(i);
		} else {
			sml = Integer.toString(i);
		}
		s = s + sml;

		i = cal.get(Calendar.DAY_OF_MONTH);
		if (i < 10) {
			sml = "0" + Integer.toString(i);
		} else {
			sml = Integer.toString(i);
		}
		s = s + sml + "0000";

		if (flFindMode){
			journalFilter = new DateBuilder().stringToLong(s);
			dayNumber = new DateBuilder().dayOfWeek(journalFilter);
		}
		
		updateFilter();
	}

	public void butOtbor_Click(View v) {
		// Switches getVizits between the one-day filter and all visits of the territory.
		flFindMode = !flFindMode;
		updateFilter();
	}

	/**
	 * Builds the managed dialogs by id: 1 action menu, 2 delete confirmation, 3 journal date
	 * picker, 4 work date picker, 5 promotion choice, 6 delivery date choice.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		AlertDialog.Builder adb = new AlertDialog.Builder(this);

		switch (id) {
			case 1:

				// Each branch offers a different item list with its own listener, because the
				// listener reads the chosen item by position.
				if (selectedStat==1){

					final String items[] = {getString(R.string.prosmotr), getString(R.string.dobavitakciyu), getString(R.string.udalitzakaz), getString(R.string.sozdatkopiyu)};

					adb.setTitle(R.string.deystviyecdokumentom);
					adb.setItems(items, myClickListener00);

				}
				else if(selectedStat==2){

					final String items[] = {getString(R.string.prosmotr), getString(R.string.sozdatkopiyu)};

					adb.setTitle(R.string.deystviyecdokumentom);
					adb.setItems(items, myClickListener01);

				}
				else if(selectedStat==3){

					final String items[] = {getString(R.string.prosmotr), getString(R.string.sozdatkopiyu)};

					adb.setTitle(R.string.deystviyecdokumentom);
					adb.setItems(items, myClickListener02);

				}
				else if(selectedStat==0 && selectedRow.tszakaza==0){

					final String items[] = {getString(R.string.izmenitzakaz), getString(R.string.dobavitakciyu),getString(R.string.udalitzakaz), getString(R.string.sozdatkopiyu)};

					adb.setTitle(R.string.deystviyecdokumentom);
					adb.setItems(items, myClickListener03);
				}
				else if(selectedStat==0 && selectedRow.tszakaza==1){

					final String items[] = {getString(R.string.prosmotr), getString(R.string.dobavitakciyu),getString(R.string.udalitzakaz), getString(R.string.sozdatkopiyu), getString(R.string.otmenitotpravku)};

					adb.setTitle(R.string.deystviyecdokumentom);
					adb.setItems(items, myClickListener04);

				}
				else{

					// Any other combination falls back to view and copy only.
					final String items[] = {getString(R.string.prosmotr), getString(R.string.sozdatkopiyu)};

					adb.setTitle(R.string.deystviyecdokumentom);
					adb.setItems(items, myClickListener02);

				}

				break;

			case 2:
				String str;
				str = getString(R.string.udaleniyezakaza);

				adb.setTitle(str);

				str = getString(R.string.vykhotiteudalitzakazkliyenta) + selectedItem
						+ getString(R.string.nasummu) + selectedSumm + "?";

				adb.setMessage(str);
				adb.setCancelable(false);
				adb.setIcon(android.R.drawable.ic_dialog_info);

				adb.setPositiveButton(getString(R.string.textYes), myClickListenerVp);
				adb.setNegativeButton(getString(R.string.textNo), myClickListenerVp);

				// Returns here, because its buttons and cancel rule are set on the builder
				// directly.
				return adb.create();

			case 3: // выбор даты журнала

				// The picker opens on the journal date; myCallBackDeliv stores the chosen day.
				Calendar cal = Calendar.getInstance(TimeZone.getDefault());
				cal.setTimeInMillis(journalFilter*1000);

				int yearA = cal.get(Calendar.YEAR);
				int monthA = cal.get(Calendar.MONTH);
				int dayA = cal.get(Calendar.DAY_OF_MONTH);

				return new DatePickerDialog(this, myCallBackDeliv , yearA, monthA, dayA);

			case 4: // диалог ввода даты
				// Expects flDateOfWork in yyyyMMdd... form; the picker month is 0-based, hence the
				// minus 1.
				int year = Integer.parseInt(flDateOfWork.substring(0, 4));
				int month = Integer.parseInt(flDateOfWork.substring(4, 6)) - 1;
				int day = Integer.parseInt(flDateOfWork.substring(6, 8));

				return new DatePickerDialog(this, myCallBack, year, month, day);

			case 5:

				adb.setTitle(R.string.vyborakcii);

				// The list shows nameOfAK, so updAkcList must have run first; addAkc makes sure of
				// that.
				adb.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, nameOfAK),
						myClickListenerAK);

				break;

			case 6: // диалог выбора даты
				
				ArrayList<String> menuItems = new ArrayList<String>();
				ArrayList<Long> listDates;
				String strDateR;
				
				// The readable dates are built from getDateList; myClickListenerDd calls it again
				// and maps the tapped position to the same index.
				listDates = new DateBuilder().getDateList(cont);

				for (int i = 0; i < listDates.size(); i++) {
					strDateR = new DateBuilder().getReadable(listDates.get(i));
					menuItems.add(strDateR);
				}

				adb.setTitle(R.string.datadostavki2);
						
				adb.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, menuItems),
						myClickListenerDd);

				break;
				
			default:
				break;
		}

		// Cases that only configure the builder (1, 5, 6 and unknown ids) end here.
		return adb.create();
	};

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			default:
			break;
		}
	};

	/**
	 * Menu for selectedStat 1: view, add promotion, delete (after confirmation), copy.
	 */
	DialogInterface.OnClickListener myClickListener00 = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {

			switch (which) {
				case 0:
					viewOnly();
					break;

				case 1:
					addAkc();
					break;

				case 2:
					// Dialog 2 is dropped and rebuilt, so its message shows the current
					// selectedItem and selectedSumm.
					removeDialog(2);
					showDialog(2);
					break;

				case 3:
					createCopy();
					break;
			}
		}
	};

	/**
	 * Menu for selectedStat 2: view and copy.
	 */
	DialogInterface.OnClickListener myClickListener01 = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {

			switch (which) {
				case 0:
					viewOnly();
					break;

				case 1:
					createCopy();
					break;
			}
		}
	};

	/**
	 * Menu for selectedStat 3 and for any combination dialog 1 does not match otherwise: view and
	 * copy.
	 */
	DialogInterface.OnClickListener myClickListener02 = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {

			switch (which) {
				case 0:
					viewOnly();
					break;

				case 1:
					createCopy();
					break;
			}
		}
	};

	/**
	 * Menu for an unsent draft: edit, add promotion, delete, copy.
	 */
	DialogInterface.OnClickListener myClickListener03 = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {

			switch (which) {
				case 0:
					// The edit path uses selectedRow.idzakaza, while the other actions work on
					// tecVizit.
					openOldZakaz(selectedRow.idzakaza);
					break;

				case 1:
					addAkc();
					break;

				case 2:
					removeDialog(2);
					showDialog(2);
					break;

				case 3:
					createCopy();
					break;
			}
		}
	};

	/**
	 * Menu for a draft marked to send: the same as myClickListener03 but view-only, plus cancel-send as item 4.
	 */
	DialogInterface.OnClickListener myClickListener04 = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {

			switch (which) {
				case 0:
					viewOnly();
					break;

				case 1:
					addAkc();
					break;

				case 2:
					removeDialog(2);
					showDialog(2);
					break;

				case 3:
					createCopy();
					break;

				case 4:
					otmenitOtpravku();
					break;
			}
		}
	};

	/**
	 * Delete confirmation: Yes removes the visit, then clears reservations of documents that are
	 * no longer drafts; No just closes.
	 */
	DialogInterface.OnClickListener myClickListenerVp = new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
			
			switch (which) {

			case Dialog.BUTTON_POSITIVE:
				udalitVizit();
				updateReserv();
				break;

			case Dialog.BUTTON_NEGATIVE:
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Sets the journal date to the date tapped in dialog 6 and, if the license check passes, opens
	 * client selection with that date for a new order.
	 */
	DialogInterface.OnClickListener myClickListenerDd = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			
			ArrayList<Long> listDates;
			listDates = new DateBuilder().getDateList(cont);
			
			// The index is valid only as long as getDateList returns the same list as when the
			// dialog was built.
			journalFilter = listDates.get(which);
			
			if (new LicControl().checkLicense(cont)){
				
				Intent intent = new Intent(cont, ClientsActivity.class);
				intent.putExtra("datazakaza", journalFilter);
				startActivityForResult(intent, 1);
				
			}
			else{
				Toast.makeText(cont, R.string.licenziyaneobnaruzhena, Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Stores the picked day as the new journal date, saves it, refreshes and flips back to the
	 * list.
	 */
	DatePickerDialog.OnDateSetListener myCallBackDeliv  = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int month,	int dayOfMonth) {

			Calendar cal = Calendar.getInstance(TimeZone.getDefault());
			cal.set(year, month, dayOfMonth,0,0,0);
			// Dividing by 1000 drops the milliseconds that Calendar kept from the current time, so
			// the value is exactly local midnight in seconds.
			journalFilter = (cal.getTimeInMillis()) /1000 ;

			(new MyPreferences()).setLong(cont, "zakazyjournaldate", journalFilter);

			updateFilter();
			SwipeRight();
		}
	};

	/**
	 * Writes the picked day into flDateOfWork as yyyyMMdd0000 and saves it under "dateofwork".
	 */
	DatePickerDialog.OnDateSetListener myCallBack  = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int month,	int dayOfMonth) {

			Calendar cal = Calendar.getInstance();
			cal.set(year, month, dayOfMonth,0,0);

			String s = "" + cal.get(Calendar.YEAR);

			int i = cal.get(Calendar.MONTH) + 1;

			String sml;
			if (i < 10) {
				sml = "0" + Integer.toString(i);
			} else {
				sml = Integer.toString(i);
			}
			s = s + sml;

			i = cal.get(Calendar.DAY_OF_MONTH);
			if (i < 10) {
				sml = "0" + Integer.toString(i);
			} else {
				sml = Integer.toString(i);
			}
			s = s + sml;

			s += "0000";

			flDateOfWork = s;
				
			(new MyPreferences()).setString(cont, "dateofwork", flDateOfWork);
						
			updateFilter();
		}
	};

	/**
	 * Creates a promotion order attached to the current document: its client, date, invoice flag
	 * and docid are copied, and the chosen promotion code is set.
	 */
	DialogInterface.OnClickListener myClickListenerAK = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {

			// If the base document is not found, retail, docid and date stay null and go into the
			// new row as null.
			Uri docuri = Uri.parse("content://com.provider.mobitrade/documents/"+ tecVizit);
			Cursor cur = getContentResolver().query(docuri, null, null, null,	null);

			ContentValues values = new ContentValues();

			String retail = null,osnkod = null,datazakaza = null;
			int cons = 0;
			int schetTov = 0;


			if (cur.moveToFirst()) {

				retail = cur.getString(cur.getColumnIndex("retail"));
				osnkod = cur.getString(cur.getColumnIndex("docid"));

				datazakaza = cur.getString(cur.getColumnIndex("datazakaza"));

				cons = cur.getInt(cur.getColumnIndex("cons"));
				schetTov = cur.getInt(cur.getColumnIndex("schetfactura"));
			}

			cur.close();

			// A fresh UUID is the only handle used to find the new row again after the insert,
			// which returns no id.
			String osnkodNew = UUID.randomUUID().toString();

			values.put("retail", retail);
			values.put("territory", terCode);
			values.put("docid", osnkodNew);

			values.put("datazakaza", datazakaza);

			values.put("price", "00000000-0000-0000-0000-000000000000");

			values.put("datein", new DateBuilder().getNow());
			values.put("dateout", new DateBuilder().getNow());
			values.put("dayofweek", Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
			// The tapped position indexes codeOfAK, which lines up with the names shown in dialog
			// 5.
			values.put("promo", codeOfAK.get(which));
			values.put("summazakaza",0);
			// Consignment is copied from the base order only while the client still has a usable
			// consignment list on this territory; otherwise it is 0.
			values.put("cons", (dostupnostConsignacii(retail,terCode))?cons:0);
			values.put("schetfactura", schetTov);

			// promozakaz points to the base document's _id and osnzakaz to its docid, which links
			// the two orders.
			values.put("promozakaz", tecVizit);
			values.put("osnzakaz", osnkod);

			values.put("status", 0);

			Uri uri = Uri.parse("content://com.provider.mobitrade/documents");
			getContentResolver().insert(uri, values);

			// Открываем созданный заказ
			int newZakazId = 0;

			// Looks the new row up by docid to get its _id and open it in the order editor.
			Cursor c = getContentResolver().query(uri, null, "docid = ?", new String[]{osnkodNew}, null);

			if (c.moveToFirst()) {
				newZakazId = c.getInt(c.getColumnIndex("_id"));
				openOldZakaz(newZakazId);
			}

			c.close();
			updateFilter();

		}
	};

	/**
	 * Same as SelectYear: reopens the journal date picker with a fresh dialog.
	 */
	public void butDateDeliverySelect(View v) {
		removeDialog(3);
		showDialog(3);
	}

	// Удаление визита и всех документов по нему
	public void udalitVizit() {
		// Drafts (status 0) are deleted locally and the list and totals are redrawn; statuses 1
		// and 5 are instead queued as a "DeleteOrder" exchange task keyed by the order code. Other
		// statuses do nothing.
		if (selectedStat == 0) {

			new DocUtils().delVizitOnID(tecVizit, this);

			getVizits();
			catAdapter.notifyDataSetChanged();
			tvKolZakazov.setText("" + kolZakazov);
			tvSumZakazov.setText("" + sumZakazov);
		} else if (selectedStat == 1 || selectedStat == 5) {
			new RunExchange().addQuenie(cont, "", "DeleteOrder", MainActivity.terCode, 0, 0, 0, selectedRow.kodzakaza, "");
			new RunExchange().onReceive2(cont);
		}
	}

	public void putTable(String str) {
	}

	/**
	 * Rebuilds aList in two passes: first actual visits, marked planned (1) or unplanned (2); then
	 * planned clients with no visit yet (3).
	 */
	public void getVizits() {
		aList.clear();

		String sqlForR = "";
		String sqlForRWhere = "";
		String sqlTerritRtl = "";
		Cursor c = null;
		String[] parm;
		ArrayList<String> al = new ArrayList<String>();

		// In filter mode the range runs from the start to the end of journalFilter's day on
		// datein; otherwise every visit of the territory is returned.
		if (flFindMode) {//true - фильтр включен / false - фильтр выключен
			sqlForRWhere = " vcln.territory = ? AND vcln.datein >= "
					+ new DateBuilder().getBeginOfDay(journalFilter)
					+ " AND vcln.datein <= "
					+ new DateBuilder().getEndOfDay(journalFilter);

			parm = new String[]{terCode};

		} else {
			parm = new String[]{terCode};
			sqlForRWhere = " vcln.territory = ? ";
		}

		//определяем день недели
		int dayOfWeek = new DateBuilder().dayOfWeek(journalFilter);

		// rplanned is non-null only when the client has a route entry for this weekday on the
		// visit's territory, which is how planned and unplanned visits are told apart.
		sqlForR = "SELECT rtl.name AS retailname, vcln.*, rtlmar.retail AS rplanned FROM vcln " +
				"left outer join retails as rtl ON vcln.retail=rtl.sid ";

		// dayOfWeek must be 1 to 7; it picks the matching dayN column of retailmar.
		switch (dayOfWeek) {
			case 1:
				sqlForR = sqlForR + "left outer join (SELECT * FROM retailmar WHERE retailmar.day1 > 0) as rtlmar ";
				break;
			case 2:
				sqlForR = sqlForR + "left outer join (SELECT * FROM retailmar WHERE retailmar.day2 > 0) as rtlmar ";
				break;
			case 3:
				sqlForR = sqlForR + "left outer join (SELECT * FROM retailmar WHERE retailmar.day3 > 0) as rtlmar ";
				break;
			case 4:
				sqlForR = sqlForR + "left outer join (SELECT * FROM retailmar WHERE retailmar.day4 > 0) as rtlmar ";
				break;
			case 5:
				sqlForR = sqlForR + "left outer join (SELECT * FROM retailmar WHERE retailmar.day5 > 0) as rtlmar ";
				break;
			case 6:
				sqlForR = sqlForR + "left outer join (SELECT * FROM retailmar WHERE retailmar.day6 > 0) as rtlmar ";
				break;
			case 7:
				sqlForR = sqlForR + "left outer join (SELECT * FROM retailmar WHERE retailmar.day7 > 0) as rtlmar ";
				break;
		}

		// The ON clause is appended after the weekday join, so the join subquery and the condition
		// stay in this order.
		sqlTerritRtl = sqlForR + "ON vcln.retail=rtlmar.retail AND vcln.territory=rtlmar.territory WHERE " + sqlForRWhere;

		c = this.getContentResolver().query(MainActivity.URIrawquery, null, sqlTerritRtl, parm, null);

		int iRetailNameIndex = c.getColumnIndex("retailname");
		int iRetailIndex = c.getColumnIndex("retail");
		int iRetailIndexPlannedIndex = c.getColumnIndex("rplanned");

		int iRetailIndexAll = c.getColumnIndex("retail");
		int iDateInIndex = c.getColumnIndex("datein");
		int iDateOutIndex = c.getColumnIndex("dateout");

		if (c.moveToFirst()) {
			do {
				int plan = 1;

				// A visit whose client is not routed for the weekday gets plan 2.
				if (c.getString(iRetailIndexPlannedIndex) == null) {plan = 2;}

				aList.add(new VisitsData(
						c.getString(iRetailNameIndex),
						c.getString(iRetailIndexAll),
						plan,
						false,
						0,
						c.getInt(iDateInIndex),
						c.getInt(iDateOutIndex)
				));
				// Collects client sids of existing visits so the second pass skips clients already
				// visited.
				al.add(c.getString(iRetailIndex));
			}

			while (c.moveToNext());
		}

		c.close();

		// Second pass: clients routed for the weekday, sorted by their route order in dayN and
		// then by lower-case name.
		String sqlForR2 = "SELECT rtl.name AS retailname, retailmar.* FROM retailmar " +
				"left outer join retails as rtl ON retailmar.retail=rtl.sid " +
				"WHERE retailmar.territory = ? AND ";

		String sqlTerritRtl2 = sqlForR2;

		switch (dayOfWeek) {
			case 1:
				sqlTerritRtl2 = sqlForR2 + "day1 > 0 ORDER By day1,rtl.namelc";
				break;
			case 2:
				sqlTerritRtl2 = sqlForR2 + "day2 > 0 ORDER By day2,rtl.namelc";
				break;
			case 3:
				sqlTerritRtl2 = sqlForR2 + "day3 > 0 ORDER By day3,rtl.namelc";
				break;
			case 4:
				sqlTerritRtl2 = sqlForR2 + "day4 > 0 ORDER By day4,rtl.namelc";
				break;
			case 5:
				sqlTerritRtl2 = sqlForR2 + "day5 > 0 ORDER By day5,rtl.namelc";
				break;
			case 6:
				sqlTerritRtl2 = sqlForR2 + "day6 > 0 ORDER By day6,rtl.namelc";
				break;
			case 7:
				sqlTerritRtl2 = sqlForR2 + "day7 > 0 ORDER By day7,rtl.namelc";
				break;
		}

		parm = new String[]{terCode};
		c = this.getContentResolver().query(MainActivity.URIrawquery, null, sqlTerritRtl2, parm, null);

		VisitsData bead;
		int iTetailNameIndex = c.getColumnIndex("retailname");
		int iTetailIndex = c.getColumnIndex("retail");
		int iRouteRetailIndex = c.getColumnIndex("retail");

		if (c.moveToFirst()) {
			do {

				// Only clients without a visit are added, with plan 3 and zero visit times.
				if (!al.contains(c.getString(iRouteRetailIndex))) {

					bead = new VisitsData(
							c.getString(iTetailNameIndex),
							c.getString(iTetailIndex),
							3,
							false,
							0,
							0L,
							0L
					);

					aList.add(bead);
				}
			} while (c.moveToNext());
		}

		c.close();

	}

	public void butCloseZakaz_Click(View v) {
		finish();
	}

	/**
	 * For today's date client selection opens directly; for any other journal date dialog 6 is
	 * shown first so a delivery date can be picked.
	 */
	public void butAddZakaz_Click(View v) {

		long now = new DateBuilder().getDate(cont);

		if (journalFilter==now){

			if (new LicControl().checkLicense(cont)){
				Intent intent = new Intent(this, ClientsActivity.class);
				intent.putExtra("datazakaza", journalFilter);
				startActivityForResult(intent, 1);
			}

			else {
				Toast.makeText(cont, getString(R.string.licenziyaneobnaruzhena), Toast.LENGTH_LONG).show();
			}
		}
		else{
			removeDialog(6);
			showDialog(6);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,	Intent data) {

		// A cancelled client selection returns no Intent and creates nothing.
		if (data == null) {
			return;
		}

		switch (requestCode) {
		case 1:

			// The chosen client's sid comes back from ClientsActivity.
			String strKlient = data.getStringExtra("sid");

			// Создаем новый заказ с установкой его описателя
			String docID = UUID.randomUUID().toString();

			// Creates a new draft order for that client dated journalFilter, with the client's
			// default price list and discounts allowed.
			ContentValues values = new ContentValues();

			values.put("retail", strKlient);
			values.put("territory", terCode);
			values.put("docid", docID);

			values.put("datazakaza", journalFilter);

			Pricing p = new Pricing();
			// getDefPrice returns an array; only its first element, the price id, is stored.
			values.put("price", p.getDefPrice(cont, strKlient, terCode)[0]);

			values.put("datein", new DateBuilder().getNow());
			values.put("dateout", new DateBuilder().getNow());
			values.put("dayofweek", Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
			values.put("summazakaza",0);
			values.put("allowdiscount", 1);

			// Coordinates are attached only if both are positive and the last fix is no older than
			// MainActivity.maxDef; otherwise "0.0,0.0" is stored.
			long rz = new DateBuilder().getNow() - MainActivity.posActual;
			if (MainActivity.posLatitude>0 &&
					MainActivity.posLongitude>0 &&
					rz <= MainActivity.maxDef)
			{
				values.put("geogps", String.valueOf(MainActivity.posLatitude) + ","+ String.valueOf(MainActivity.posLongitude));
			}
			else{
				values.put("geogps", "0.0,0.0");
			}

			// Consignment is switched on exactly when the client has a usable consignment list on
			// this territory.
			values.put("cons", (dostupnostConsignacii(strKlient, terCode))?1:0);
			values.put("schetfactura", 0);

			values.put("status", 0);

			Uri uri = Uri.parse("content://com.provider.mobitrade/documents");
			getContentResolver().insert(uri, values);

			// Открываем созданный заказ
			Cursor c = getContentResolver().query(uri, null, "docid = ?", new String[]{docID}, null);

			// The new row is found by its docid and opened for editing right away.
			if (c.moveToFirst()) {
				openOldZakaz(c.getInt(c.getColumnIndex("_id")));
			}

			c.close();

			updateFilter();
			break;
		}
	}

	/**
	 * Opens the date picker and refreshes at once; the refresh does not wait for a date to be
	 * picked.
	 */
	public void fl_Click(View v) {
		showDialog(3);
		updateFilter();

	}

	/**
	 * Offers promotions for the current document, but only with a valid license and if at least
	 * one promotion applies.
	 */
	public void addAkc() {
		//  Запрещаем, если не пройдена проверка на лицензию
		if (new LicControl().checkLicense(cont) == false) {
			Toast.makeText(cont, getString(R.string.licenziyaneobnaruzhena), Toast.LENGTH_LONG).show();
			return;
		}

		updAkcList();

		// updAkcList leaves the lists empty when the document is already a promotion order or no
		// promotion is active on its date.
		if(codeOfAK.size()==0 ){
			Toast.makeText(this, R.string.netdostupnykhakciy, Toast.LENGTH_LONG).show();
		}
		else {
			removeDialog(5);
			showDialog(5);
		}
	}

	/**
	 * Opens the order editor for the given document _id in editable mode.
	 */
	public void openOldZakaz(int zakaz) {

		Intent intent = new Intent(this, ZakazActivity.class);
		intent.putExtra("mode", 0);
		intent.putExtra("idzakaza", zakaz);
		intent.putExtra("datafrom", 0);
		intent.putExtra("viewonly", false);
		this.startActivity(intent);

	}

	/**
	 * Opens the selected row's order read-only.
	 */
	public void viewOnly() {

		Intent intent = new Intent(this, ZakazActivity.class);
		intent.putExtra("mode", 0);
		intent.putExtra("idzakaza", selectedRow.idzakaza);
		intent.putExtra("datafrom", 0);
		intent.putExtra("viewonly", true);
		this.startActivity(intent);

	}

	@Override
	protected void onResume() {

		// Document status changes refresh the list.
		registerReceiver(rec = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				updateFilter();

			}
		}, new IntentFilter(new IntentFilter(DOCSTATUS_UPDATE)));

		// Exchange status changes also refresh, so counts follow data that arrived or was sent.
		registerReceiver(rec2 = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				new RunExchange().exchangeIsActive(cont);

				updateFilter();

			}
		}, new IntentFilter(new IntentFilter("com.priritix.mobitrade.EXSTATUS_CHANGED")));

		// Обработчик BroadCast с текстом сообщения приема-передачи
		registerReceiver(toastReceiver = new BroadcastReceiver() {

			// Shows any exchange message sent with the "message" extra.
			@Override
			public void onReceive(Context context, Intent intent) {

				String s = intent.getStringExtra("message");
				Toast.makeText(cont, s, Toast.LENGTH_LONG).show();

			}
		}, new IntentFilter(new IntentFilter("com.priritix.mobitrade.TOAST_UPDATED")));

		super.onResume();

		if ((MainActivity.posEnable == 0 || MainActivity.posEnable == 2) && Build.VERSION.SDK_INT >= 23 &&
				ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION);
		}

		// Refreshes on every return to the screen, which also picks up orders saved in
		// ZakazActivity.
		updateFilter();
		butVisible();
	}

	private void butVisible() {
		new RunExchange().exchangeIsActive(cont);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Must match the three registerReceiver calls in onResume.
		unregisterReceiver(rec);
		unregisterReceiver(rec2);
		unregisterReceiver(toastReceiver);

		// Location updates are removed only when the manager exists (posEnable 0 or 2) and at
		// least one location permission is granted.
		if (MainActivity.posEnable == 0 || MainActivity.posEnable == 2) {
			if (Build.VERSION.SDK_INT >= 23 &&
					ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			} else {
				locationManager.removeUpdates(locationListener);
			}
		}
	}

	// ***
	// *** Cоздать на в (1-ый раз)/при(2-ой и > раз) открытие дней визитов
	// *** только сегодняшнюю дату

	private void createNewFilter(){
		// Sets both the selected journal date and the stored "today" to the current date, which
		// onCreate later compares with.
		DateBuilder db = new DateBuilder();

		(new MyPreferences()).setLong(cont, "zakazyjournaldate", db.getDate(cont));
		(new MyPreferences()).setLong(cont, "zakazyjournaldatetoday", db.getDate(cont));
	}

	private void otmenitOtpravku(){

		// Cancels sending by resetting targstatus to 0, which turns the document back into a draft
		// in the fill counts.
		Uri docUri = Uri.parse("content://com.provider.mobitrade/documents/" + tecVizit);

		ContentValues values = new ContentValues();
		values.put("targstatus", 0);

		cont.getContentResolver().update(docUri, values, null, null);

		updateFilter();

	}

	/**
	 * Copies the current order into a new one dated today: its header is copied, then each line
	 * with its discount set to 0, then the header total is recomputed. Promotion orders are
	 * refused.
	 */
	private void createCopy() {

		if (new LicControl().checkLicense(cont)) {

			String shop;
			String territoryFrom;
			String idpriceFrom;

			Cursor c, newDocCursor, linesCursor;

			// [1] Берем описатель оригинального заказа
			Uri docuri = Uri.parse("content://com.provider.mobitrade/documents/"
					+ tecVizit);

			c = getContentResolver().query(docuri, null, null, null, null);

			// If the source document is not found, nothing is created.
			if (c.moveToFirst()) {

				double summ = 0;

				// Акционный заказ не копируется
				if (c.getInt(c.getColumnIndex("promo")) != 0) {
					Toast.makeText(this,
							R.string.nelzyasozdavatkopiyuakciy,
							Toast.LENGTH_LONG).show();
					return;
				}

				// Создаем идентификатор нового заказа
				String docid = UUID.randomUUID().toString();

				shop = c.getString(c.getColumnIndexOrThrow("retail"));
				idpriceFrom = c.getString(c.getColumnIndexOrThrow("price"));
				territoryFrom = c.getString(c.getColumnIndexOrThrow("territory"));

				ContentValues cv = new ContentValues();
				cv.put("retail", shop);
				cv.put("territory", territoryFrom);
				cv.put("docid", docid);
				// The copy is always dated today, not with the source order's date.
				cv.put("datazakaza", (new DateBuilder().getDate(this)));
				cv.put("price", idpriceFrom);
				cv.put("datein", new DateBuilder().getNow());
				cv.put("dateout", new DateBuilder().getNow());
				// promozakaz 0 means the copy is not linked to any base order.
				cv.put("promozakaz", 0);
				cv.put("summazakaza",c.getDouble(c.getColumnIndex("summazakaza")));
				// Consignment stays only if the client still has a usable list on the source
				// territory.
				cv.put("cons", (dostupnostConsignacii
						(c.getString(c.getColumnIndex("retail")), c.getString(c.getColumnIndex("territory"))))?
						c.getInt(c.getColumnIndex("cons")):0);
				cv.put("schetfactura", c.getInt(c.getColumnIndex("schetfactura")));

				// значение по умолчанию считаем 0
				cv.put("status", 0);

				// Coordinates are added only for a fix no older than 60 units of getNow; otherwise
				// geogps is left out.
				long rz = new DateBuilder().getNow() - MainActivity.posActual;
				if (MainActivity.posLatitude>0 &&
						MainActivity.posLongitude>0 &&
						rz <= 60)
				{
					cv.put("geogps", String.valueOf(MainActivity.posLatitude) + ","+ String.valueOf(MainActivity.posLongitude));
				}

				Uri uri = Uri.parse("content://com.provider.mobitrade/documents");
				this.getContentResolver().insert(uri, cv);

				// Находим ID только что созданного документа

				int newZakazId = 0;

				// The new _id is looked up by docid; it stays 0 if the row is not found.
				newDocCursor = this.getContentResolver().query(uri, null, "docid = ?", new String[]{docid}, null);

				if (newDocCursor.moveToFirst()) {
					newZakazId = newDocCursor.getInt(newDocCursor.getColumnIndex("_id"));
				}

				newDocCursor.close();

				// [2] Копирование позиций оригинального заказа
				Uri doccont = Uri.parse("content://com.provider.mobitrade/doccontents/" + tecVizit);
				Uri zakuri = Uri.parse("content://com.provider.mobitrade/doccontents");

				// Reads the lines of the source order through its doccontents URI.
				linesCursor = this.getContentResolver().query(doccont, null, null, null,	null);

				cv = new ContentValues();
				if (linesCursor.moveToFirst()) {

					int icode = linesCursor.getColumnIndex("good");
					int iterritory = linesCursor.getColumnIndex("territory");
					int ikolvo = linesCursor.getColumnIndex("zakaz");
					int ipricenomencl = linesCursor.getColumnIndex("price");

					do {
						cv.clear();
						cv.put("zakazcode", newZakazId);
						cv.put("good", linesCursor.getString(icode));
						cv.put("territory", linesCursor.getString(iterritory));
						cv.put("zakaz", linesCursor.getDouble(ikolvo));
						cv.put("price", linesCursor.getDouble(ipricenomencl));
						cv.put("discount", 0.0);

						summ = summ + (linesCursor.getDouble(ipricenomencl) * linesCursor.getDouble(ikolvo));

						this.getContentResolver().insert(zakuri, cv);
					} while (linesCursor.moveToNext());
				}
				linesCursor.close();

				Uri uriLastPosition = Uri.parse("content://com.provider.mobitrade/documents/" + newZakazId);

				cv.clear();
				// Overwrites the total copied from the header with the sum of the copied lines.
				cv.put("summazakaza", summ);

				this.getContentResolver().update(uriLastPosition, cv,null, null);

				updateFilter();

				// The editor is opened only if the new document was found.
				if (newZakazId > 0) {
					openOldZakaz(newZakazId);
				}

			}
			c.close();
		} else {
			Toast.makeText(cont, getString(R.string.licenziyaneobnaruzhena),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Deletes every reservation whose zakazcode is not the _id of a draft (status 0) visit, so
	 * only drafts keep reserved stock.
	 */
	public void updateReserv() {

		Uri reserv = Uri.parse("content://com.provider.mobitrade/reserv");

		getContentResolver().delete(reserv, "not zakazcode in (SELECT _id FROM vizits WHERE vizits.status = 0)", null);

	}

	// Есть ли у клиента на территории действующий список консигнации
	private Boolean dostupnostConsignacii(String retail, String territory) {

		// True when the spiskons table has at least one row for this client and territory with
		// positive day and docum.
		Uri spiskonsUri = Uri.parse("content://com.provider.mobitrade/spiskons");

		Cursor c = getContentResolver().query(spiskonsUri, null, "retail = ? AND territory = ? AND day > 0 AND docum > 0", new String[]{retail, territory}, null);

		boolean available = c.getCount() > 0;
		c.close();

		return available;
	}

	/**
	 * Fills the parallel promotion lists for the current document from promotions of this
	 * territory that are active on its order date.
	 */
	private void updAkcList() {

		Uri docuri = Uri.parse("content://com.provider.mobitrade/documents/" + tecVizit);
		String strDateZ = "";
		int kodAkc = 0;

		Cursor c = getContentResolver().query(docuri, null, null, null, null);

		if (c.moveToFirst()) {

			// Получить данные заказа
			strDateZ = c.getString(c.getColumnIndex("datazakaza"));
			kodAkc = c.getInt(c.getColumnIndex("promozakaz"));
		}
		c.close();

		Uri promoUri = Uri.parse("content://com.provider.mobitrade/promoakcii");

		// The bounds are compared with the date as text from the selection arguments, so the
		// stored formats must sort the same way.
		c = getContentResolver().query(promoUri, null, "territory = ? and datestart <= ? and datestop >= ?", new String[]{terCode, strDateZ, strDateZ}, null);

		int iNameIndex = c.getColumnIndex("name");
		int iCodeIndex = c.getColumnIndex("sid");

		// Both lists are cleared together so their positions stay aligned.
		nameOfAK.clear();
		codeOfAK.clear();


		// A document that is already a promotion order (promozakaz not 0) gets no promotions to
		// choose from.
		if (kodAkc== 0)
		{
				if (c.moveToFirst()) {
					do {
						nameOfAK.add(c.getString(iNameIndex));
						codeOfAK.add(c.getString(iCodeIndex));
					} while (c.moveToNext());
				}
		}

		c.close();

	}

	public void butFilterClose_click(View v)
	{
		SwipeRight();
	}

	/**
	 * Shows the previous flipper child with the reverse animations; SwipeRight shows the next one
	 * with the forward animations.
	 */
	private void SwipeLeft()
	{
		flipper.setInAnimation(animFlipInBackward);
		flipper.setOutAnimation(animFlipOutBackward);
        flipper.showPrevious();
	}
	private void SwipeRight()
	{
		flipper.setInAnimation(animFlipInForward);
		flipper.setOutAnimation(animFlipOutForward);
        flipper.showNext();
	}
	
	/**
	 * A horizontal fling of more than 80 pixels moves the flipper, but only while the filter
	 * window is shown.
	 */
	GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener()
	{
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    	if (e1.getX() - e2.getX() > 80 && flipper.getCurrentView() == findViewById(R.id.vizitListFilterWindow))
	        {
	    		VisitsActivity.this.SwipeLeft();
	        } 
	        else 
	        if (e2.getX() - e1.getX() > 80 && flipper.getCurrentView() == findViewById(R.id.vizitListFilterWindow))
	        {
	            VisitsActivity.this.SwipeRight();
	        }
	        // Every fling is reported as handled, even when it moves nothing.
	        return true;
	    }
	};
	/**
	 * All touch events of the activity go through this detector in onTouchEvent.
	 */
	GestureDetector gestureDetector = new GestureDetector(getBaseContext(), simpleOnGestureListener);
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    return gestureDetector.onTouchEvent(event);
	}
	
	/**
	 * Location callbacks feed showLocation; they only update shared state in MainActivity.
	 */
	private LocationListener locationListener = new LocationListener() {
    @Override
    public void onLocationChanged(Location location) {
    	showLocation(location);
    }
    @Override
    public void onProviderDisabled(String provider) {
    }
    @Override
    public void onProviderEnabled(String s) {
    	
    	// Before API 23 permissions are granted at install, so the last known location is read
    	// directly.
    	boolean isGranted = false;
    	
    	if (Build.VERSION.SDK_INT >= 23) {
    		if (ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
    			isGranted = true;
    		} else if (ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
    			isGranted = true;
    		}
    	} else {
    		isGranted = true;
    	}
    	
    	if (isGranted) {
    		showLocation(locationManager.getLastKnownLocation(s));
    	}
    }
    // The provider status of GPS or network is kept so showLocation can pass it to the NMEA
    // formatter.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
        	MainActivity.posStatus = status;
        } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
        	MainActivity.posStatus = status;
        }
    }
  };

	/**
	 * Copies a GPS or network fix into the MainActivity position fields and stamps posActual with
	 * the current time; a null location changes nothing.
	 */
	private void showLocation(Location location) {

		if (location == null)
			return;

		if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
			MainActivity.posType = "S";
			MainActivity.posLatitude = location.getLatitude();
			MainActivity.posLongitude = location.getLongitude();
			MainActivity.posSpeed = location.getSpeed();
			MainActivity.posTime = location.getTime();
			// The fix is also stored as NMEA 0183 text together with the last provider status.
			MainActivity.position = (new ConvertNumber()).dataToNMEA0183(location, MainActivity.posStatus);
			// posActual is the time the freshness checks in onActivityResult and createCopy
			// measure against.
			MainActivity.posActual = (new DateBuilder().getNow());

		} else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
			MainActivity.posType = "S";
			MainActivity.posLatitude = location.getLatitude();
			MainActivity.posLongitude = location.getLongitude();
			MainActivity.posSpeed = location.getSpeed();
			MainActivity.posTime = location.getTime();
			MainActivity.position = (new ConvertNumber()).dataToNMEA0183(location, MainActivity.posStatus);
			MainActivity.posActual = (new DateBuilder().getNow());
		}

		// Counts every non-null fix, including those from other providers.
		gpsCounter++;

		// After the second fix updates are removed, provided a location permission is granted.
		if (gpsCounter > 1){

			if (Build.VERSION.SDK_INT >= 23 &&
					ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			} else {
				locationManager.removeUpdates(locationListener);
			}
		}

	}

}
