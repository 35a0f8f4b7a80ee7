/*
 * Shows an HTML report fetched from a SOAP service in a WebView. The report type comes from the
 * launching intent; it decides the SOAP method and which parameters go into the request, and type
 * 0 sends nothing. GetDataFromServer does the call on a new thread, decodes the Base64 reply as
 * UTF-8 and hands the HTML to a Handler, which loads it on the main thread. The period button
 * opens a list dialog; each choice sets mode and nowDate and fetches again. Some choices open a
 * date picker instead, whose date becomes nowDate before the fetch. mode and nowDate are written
 * on the UI thread and read by the worker.
 */
package com.priritix.mobitrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ViewFlipper;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Reports extends Activity {
	
	/**
	 * Read from the intent in onCreate; values 1 to 6 pick a report, and 0 disables fetching.
	 */
	private int typeReport=0;
	
	/**
	 * mode is sent only for types 3, 4 and 5. Case 1 of onCreateDialog reads the first eight
	 * characters of nowDate as year, month and day digits, so every value stored here must start
	 * that way.
	 */
	private String mode,nowDate;
	/**
	 * Built in onCreate on the UI thread, so messages posted from the worker thread run there,
	 * where the WebView may be touched.
	 */
	Handler handler;
	public Context cont;
	Animation animFlipInForward, animFlipOutForward, animFlipInBackward,
			animFlipOutBackward;
	ViewFlipper flipper;
	public WebView myWebView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reports);
		// Locks the screen to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		cont = this;
		
		Intent mIntent = getIntent();
		// A missing extra gives 0, and GetDataFromServer then returns at once.
		typeReport = mIntent.getIntExtra("typeReport", 0);

		myWebView = (WebView) findViewById(R.id.webViewRep);
		myWebView.getSettings().setBuiltInZoomControls(true);
		myWebView.getSettings().setDefaultTextEncodingName("utf-8");
		
		nowDate = new DateBuilder().getNowDateOnly();
		mode="0";
		
		// Must exist before GetDataFromServer runs, because the worker thread posts its result to
		// it.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only what 0 is handled, which is the code the worker uses in obtainMessage.
				if (msg.what == 0) {
					String html = (String) msg.obj;
					myWebView.getSettings().setDefaultTextEncodingName("utf-8");
					// The decoded HTML is loaded as a string with no base URL.
					myWebView.loadDataWithBaseURL(null,html,"text/html","UTF-8",null);
				}
			}
		};
		// The first fetch uses the current date and mode "0".
		GetDataFromServer();
	}

	public void repClick(View v) {
		if (v.getId() == R.id.butReportReturn)
			finish();
		else if (v.getId() == R.id.butPeriodRep) {
			// Dropping the cached dialog makes showDialog call onCreateDialog again, so a fresh
			// list is built each time.
			removeDialog(0);
			showDialog(0);
		}
	}

	/**
	 * Shows the previous flipper child using the backward animations.
	 */
	private void SwipeLeft() {

		flipper.setInAnimation(animFlipInBackward);
		flipper.setOutAnimation(animFlipOutBackward);
		flipper.showPrevious();
	}

	/**
	 * Shows the next flipper child using the forward animations.
	 */
	private void SwipeRight() {
		flipper.setInAnimation(animFlipInForward);
		flipper.setOutAnimation(animFlipOutForward);
		flipper.showNext();
	}
	
	private void GetDataFromServer() {
		if (typeReport==0)
		{
			return;
		}
		// The network call runs off the UI thread; each fetch starts its own thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String response = "", url = "";
				String METHOD_NAME;
				
				//Получение методов SOAP
				switch (typeReport) {
				case 1:
					METHOD_NAME = "getreportplan";
					break;
				case 2:
					METHOD_NAME = "getreportdbt";
					break;
				case 3:
					METHOD_NAME = "getreportsales";
					break;
				case 4:
					METHOD_NAME = "getdelreport";
					break;
				case 5:
					METHOD_NAME = "getreportcash";
					break;
				case 6:
					METHOD_NAME = "getreportjpaln";
					break;
				default:
					METHOD_NAME = "";
					break;
				}

				// Entry 0 of this array forms the action URL, and entries 3 to 5 are passed to the
				// transport constructor.
				String[] setsExch = new NetInfo().getWSAddress(cont);
				// The SOAP action is the service address followed by "#mobit:" and the method
				// name.
				url = setsExch[0] + "#mobit:" + METHOD_NAME;
				HttpTransportSE androidHttpTransport = new ExService.HttpTransportBasicAuthSE(
						setsExch[3], setsExch[4], setsExch[5]);
				// With debug on, ksoap2 keeps the request and response text in the transport.
				androidHttpTransport.debug = true;

				SoapObject request = new SoapObject("http://soap.example",
						METHOD_NAME);

				// --------------------------------------------------------------Fill the request
				PropertyInfo reReqParam = new PropertyInfo();
				// The device id is sent for every report type, always as the first parameter.
				reReqParam.setName("swid");
				reReqParam.setValue(MainActivity.devID);
				request.addProperty(reReqParam);

				// Parameters are added in the order the service receives them; types 4 and 5 send
				// code, date, mode, and type 6 sends code and date.
				if (typeReport==1)
				{
					reReqParam = new PropertyInfo();
					reReqParam.setName("date");
					reReqParam.setValue(nowDate);
					request.addProperty(reReqParam);

					reReqParam = new PropertyInfo();
					reReqParam.setName("code");
					reReqParam.setValue(MainActivity.terCode);
					request.addProperty(reReqParam);		
				}
				else if (typeReport==2)
				{					
					// only the device id is sent
				}
				else if (typeReport==3)
				{
					reReqParam = new PropertyInfo();
					reReqParam.setName("date");
					reReqParam.setValue(nowDate);
					request.addProperty(reReqParam);	
					
					reReqParam = new PropertyInfo();
					reReqParam.setName("mode");
					reReqParam.setValue(mode);
					request.addProperty(reReqParam);						
				}
				else if (typeReport==4)
				{
					reReqParam = new PropertyInfo();
					reReqParam.setName("code");
					reReqParam.setValue("2758b8b0-9b26-11db-907b-0013d336a895");
					request.addProperty(reReqParam);						
					
					reReqParam = new PropertyInfo();
					reReqParam.setName("date");
					reReqParam.setValue(nowDate);
					request.addProperty(reReqParam);		
					
					reReqParam = new PropertyInfo();
					reReqParam.setName("mode");
					reReqParam.setValue(mode);
					request.addProperty(reReqParam);								
				}
				else if (typeReport==5)
				{
					reReqParam = new PropertyInfo();
					reReqParam.setName("code");
					reReqParam.setValue("");
					request.addProperty(reReqParam);	
					
					reReqParam = new PropertyInfo();
					reReqParam.setName("date");
					reReqParam.setValue(nowDate);
					request.addProperty(reReqParam);	
					
					reReqParam = new PropertyInfo();
					reReqParam.setName("mode");
					reReqParam.setValue(mode);
					request.addProperty(reReqParam);							
				}
				else if (typeReport==6)
				{
					reReqParam = new PropertyInfo();
					reReqParam.setName("code");
					reReqParam.setValue("");
					request.addProperty(reReqParam);
					
					reReqParam = new PropertyInfo();
					reReqParam.setName("date");
					reReqParam.setValue(nowDate);
					request.addProperty(reReqParam);					
				}
				
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				// implicitTypes makes ksoap2 leave out type attributes on the parameter elements.
				envelope.implicitTypes = true;
				envelope.setOutputSoapObject(request);

				try {
					androidHttpTransport.call(url, envelope);
					// On any exception response stays "", which skips the update below.
					response = envelope.getResponse().toString();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// An empty response, whether from a failed call or an empty reply, leaves the
				// current page as it is.
				if (!response.isEmpty()) {

					String html = "";
					// If UTF-8 decoding throws, html stays "" and an empty page is still posted.
					byte[] data = Base64.decode(response, Base64.DEFAULT);
					try {
						html = new String(data, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					Message msg = handler.obtainMessage(0, html);
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.ThemeDialogCustom );

		switch (id) {
		case 0: {
			// The item order here is the "which" index that selPeriodNach switches on, so both
			// must change together.
			String npalmas[] = null;
			switch (typeReport) {
			case 1:
				npalmas = new String[] { getString(R.string.proshlyymesyac),
						getString(R.string.etotmesyac) };
				builder.setTitle(R.string.vyborperiodaotcheta);
				builder.setItems(npalmas, selPeriodNach);
				break;
			case 2:
				npalmas = new String[] { getString(R.string.obnovit)};
				builder.setTitle(R.string.vyborperiodaotcheta);
				builder.setItems(npalmas, selPeriodNach);
				break;
			case 3:
				npalmas = new String[] { getString(R.string.proshlyymesyacpotovaru),
										 getString(R.string.etotmesyacpotovaru),
										 getString(R.string.segodnyapotovaru),
										 getString(R.string.odindenpotovaru),
										 getString(R.string.proshlyymesyacpopokupatelyu),
										 getString(R.string.etotmesyacpopokupatelyu),
										 getString(R.string.segodnyapopokupatelyu),
										 getString(R.string.odindenpopokupatelyu)
									    };
				builder.setTitle(R.string.vyborperiodaotcheta);
				builder.setItems(npalmas, selPeriodNach);
				break;
			case 4:
				npalmas = new String[] { getString(R.string.proshlyymesyac),
										 getString(R.string.etotmesyac),
										 getString(R.string.segodnya),
										 getString(R.string.odinden)
									    };
				builder.setTitle(R.string.vyborperiodanachisleniya);
				builder.setItems(npalmas, selPeriodNach);
				break;
			case 5:
				npalmas = new String[] { getString(R.string.proshlyymesyac),
										 getString(R.string.etotmesyac),
										 getString(R.string.segodnya),
										 getString(R.string.odinden)
									    };
				builder.setTitle(R.string.vyborperiodaotcheta);
				builder.setItems(npalmas, selPeriodNach);
				break;
			case 6:
				npalmas = new String[] { getString(R.string.proshlyymesyac),
										 getString(R.string.etotmesyac)
									    };
				builder.setTitle(R.string.vyborperiodaotcheta);
				builder.setItems(npalmas, selPeriodNach);
				break;
			}
			break;
		}
		case 1: {
			// Month is reduced by one because DatePickerDialog counts months from zero, e.g.
			// characters "07" become 6.
			int year = Integer.parseInt(nowDate.substring(0, 4));
			int month = Integer.parseInt(nowDate.substring(4, 6))-1;
			int day = Integer.parseInt(nowDate.substring(6, 8));

			return new DatePickerDialog(this, R.style.ThemeDP, myCallBackDeliv, year,
					month, day);
		}
		}

		// Ids other than 0 and 1 return a dialog with no title or items.
		return builder.create();
	}

	/**
	 * Turns the picked date back into nowDate and refetches, keeping the mode already set by the
	 * list choice.
	 */
	DatePickerDialog.OnDateSetListener myCallBackDeliv = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Calendar calen = Calendar.getInstance();
			String shFullDateTemp = "";
			 
			// Month and day are padded to two digits, e.g. picker month 0 and day 5 give "01" and
			// "05", so the string starts with eight digits.
			calen.set(year, monthOfYear, dayOfMonth, 0, 0);
			shFullDateTemp = shFullDateTemp +  calen.get(Calendar.YEAR);

			int tempint = calen.get(Calendar.MONTH)+1;
			if (tempint < 10)
				shFullDateTemp = shFullDateTemp + "0" + Integer.toString(tempint);
			else
				shFullDateTemp = shFullDateTemp + Integer.toString(tempint);
			tempint = calen.get(Calendar.DAY_OF_MONTH);
			if (tempint < 10)
				shFullDateTemp = shFullDateTemp + "0" + Integer.toString(tempint);
			else
				shFullDateTemp = shFullDateTemp + Integer.toString(tempint);
			// onCreateDialog reads only the first eight characters, so this suffix does not affect
			// the picker's start date.
			shFullDateTemp=shFullDateTemp+"0000";
			  nowDate = shFullDateTemp;
			  GetDataFromServer();
		}

	};

	/**
	 * Handles the period list; "which" is the index of the tapped item within the array built in
	 * onCreateDialog.
	 */
	DialogInterface.OnClickListener selPeriodNach = new  DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			
			if (typeReport==1)
			{
				switch (which) {
				case 0:		
					mode="0";
					// Items 0 and 1 both use mode "0" and differ only in the date passed to
					// getBeginOfMonth.
					nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getDateMinusMonth(-1));
					GetDataFromServer();
					break;
							
				case 1:
					mode="0";
					nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getNowDateOnly());
					GetDataFromServer();
				break;							
				}				
			}
			else if (typeReport==2)
			{
				// no period selection for this report; its only item refreshes it
				GetDataFromServer();
			}
			else if (typeReport==3)
			{
				// For type 3, items come in pairs by mode: 0–1 use "0", 2–3 use "1", 4–5 use "2",
				// 6–7 use "3". Items 3 and 7 open the date picker.
				switch (which) {
                    case 0:
                        mode=  "0";
                        nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getDateMinusMonth(-1));
                        GetDataFromServer();
                        break;
                    case 1:
                        mode= "0";
                        nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getNowDateOnly());
                        GetDataFromServer();
                        break;
                    case 2:
                        mode= "1";
                        nowDate = new DateBuilder().getNowDateOnly();
                        GetDataFromServer();
                        break;
                    case 3:
                        mode= "1";
                        // The fetch is left to onDateSet, which runs after the user picks a date
                        // and uses the mode set here.
                        removeDialog(1);
                        showDialog(1);
                        break;
                    case 4:
                        mode = "2";
                        nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getDateMinusMonth(-1));
                        GetDataFromServer();
                        break;
                    case 5:
                        mode = "2";
                        nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getNowDateOnly());
                        GetDataFromServer();
                        break;
                    case 6:
                        mode = "3";
                        nowDate = new DateBuilder().getNowDateOnly();
                        GetDataFromServer();
                        break;
                    case 7:
                        mode= "3";
                        removeDialog(1);
                        showDialog(1);
                        break;
                }
			}
			else if (typeReport==4)
			{				
				// Types 4 and 5 map their four items the same way: 0–1 with mode "0", item 2 with
				// mode "1", and item 3 opens the picker.
				switch (which) {
				case 0:		
					mode="0";
					nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getDateMinusMonth(-1));
					GetDataFromServer();
					break;						
				case 1:
					mode="0";
					nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getNowDateOnly());
					GetDataFromServer();
					break;
				case 2:
					mode="1";
					nowDate = new DateBuilder().getNowDateOnly();
					GetDataFromServer();
					break;
				case 3:
					mode="1";
					removeDialog(1);
					showDialog(1);
					break;					
				}		
			}
			else if (typeReport==5)
			{				
				switch (which) {
				case 0:		
					mode="0";
					nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getDateMinusMonth(-1));
					GetDataFromServer();
					break;						
				case 1:
					mode="0";
					nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getNowDateOnly());
					GetDataFromServer();
					break;
				case 2:
					mode="1";
					nowDate = new DateBuilder().getNowDateOnly();
					GetDataFromServer();
					break;
				case 3:
					mode="1";
					removeDialog(1);
					showDialog(1);
					break;					
				}		
			}
			else if (typeReport==6)
			{				
				// Mode is reset here even though type 6 requests send no mode parameter.
				switch (which) {
				case 0:		
					mode="0";
					nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getDateMinusMonth(-1));
					GetDataFromServer();
					break;						
				case 1:
					mode = "0";
					nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getNowDateOnly());
					GetDataFromServer();
					break;
				}		
			}
			
			
		}
	};
	
}
