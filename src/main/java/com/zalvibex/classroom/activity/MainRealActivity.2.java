package com.zalvibex.classroom.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.classroom.adapter.CustomAutoCompleteAdapter;
import com.zalvibex.classroom.adapter.MyViewPagerAdapter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainRealActivity extends AbsCustomActivity {

	private static final String TAG = MainRealActivity.class.getSimpleName();
	private TextView welcomeTextView;
	private List<View> viewList;
	private ViewPager mViewPager;

	ArrayList<String> country_arrayList;
	ArrayList<String> counties_arrayList;
	ArrayList<String> district_arrayList;
	ArrayList<String> inschool_year_ArrayList;
	ArrayList<String> inschool_month_ArrayList;
	private String[] school_array = new String[0];
	private ArrayList<String> school_list = new ArrayList<String>();
	private String[] inschool_year_List;
	private String[] inschool_month_List;
	private Boolean initUpdateCheck = true;

	private String[] countryList;
	private String[] countiesList;
	private String[] districtList;
	private int mYear;
	private int mMonth;
	private int mDay;
	private int spinner_pos;
	private String[] genderList;
	private ArrayAdapter<String> adapter;
	private ArrayAdapter<String> adapter_country;
	private ArrayAdapter<String> adapter_counties;
	private ArrayAdapter<String> adapter_district;
	private ArrayAdapter<String> adapter_school;
	private ArrayAdapter<String> adapter_inschool_year;
	private ArrayAdapter<String> adapter_inschool_month;
	private int year_position;
	private int month_position;
	private int counties_position;
	private int district_position;
	private int country_position;

	private String date_year;
	private String start_year;
	private String start_month;
	private String firstname;
	private String lastname;
	private String gender;
	private String birth;
	private String femail;
	private String fullname;
	private String identity;
	private String country;
	private String counties;
	private String district;
	private String user_school;
	private String student_id;
	private String class_name;
	private String class_no;
	private RadioGroup radioGroup;

    /**
     * Shows a non-cancellable two-page dialog filled from GET_USER_DATA. Page one holds the name,
     * gender, birth date, email and password; page two holds the identity, region and school
     * details. Each confirm button validates the password and posts every field to SET_USER_DATA.
     * This must run on the UI thread, because it creates views, a Handler and dialogs, and it
     * blocks that thread during each request.
     */
    public void setPersonalData(){
    	getLayoutInflater();
    	LayoutInflater mInflater = LayoutInflater.from(this);
		// Inflate all UI
		final View alert_view = mInflater.inflate(R.layout.viewpager, null);
		View v1 = mInflater.inflate(R.layout.set_confirm_dialog, null);
		View v2 = mInflater.inflate(R.layout.set_confirm_page2_dialog, null);
		radioGroup = (RadioGroup) alert_view.findViewById(R.id.radioGroup);
		radioGroup.bringToFront();

		viewList = new ArrayList<View>();
		viewList.add(v1);
		viewList.add(v2);

		mViewPager = (ViewPager) alert_view.findViewById(R.id.viewpager);
		mViewPager.setAdapter(new MyViewPagerAdapter(viewList));
		radioGroup.check(R.id.radioBtnOne);
		mViewPager.setCurrentItem(0);

		// Build alert dialog
		final AlertDialog alertDialog = new AlertDialog.Builder(MainRealActivity.this)
				.create();
				alertDialog.setView(alert_view,0,0,0,0);
				// A non-cancellable dialog can close only through the confirm and cancel buttons,
				// so the first-close course fetch is always reached.
				alertDialog.setCancelable(false);
		// for first page layout
		final EditText setlastname = (EditText) v1
				.findViewById(R.id.set_lastname);
		final View set_lastname_underline = v1
				.findViewById(R.id.set_lastname_underline);
		final EditText setfirstname = (EditText) v1
				.findViewById(R.id.set_firstname);
		final View set_firstname_underline = v1.findViewById(R.id.set_firstname_underline);
		final Spinner gender_spinner = (Spinner) v1
				.findViewById(R.id.gender_spin);
		final View set_gender_underline = v1.findViewById(R.id.set_gender_underline);
		final TextView setbirth = (TextView) v1.findViewById(R.id.set_birth);
		final View set_birth_underline = v1.findViewById(R.id.set_birth_underline);
		final TextView setfemail = (TextView) v1.findViewById(R.id.set_femail);
		final View set_femail_underline = v1.findViewById(R.id.set_femail_underline);
		final EditText set_semail = (EditText) v1
				.findViewById(R.id.set_semail);
		final View set_semail_underline = v1.findViewById(R.id.set_semail_underline);
		final EditText setpwd = (EditText) v1.findViewById(R.id.set_pwd);
		final View set_pwd_underline = v1.findViewById(R.id.set_pwd_underline);
		final TextView set_pwd_Hint2 = (TextView) v1.findViewById(R.id.set_pwd_Hint2);
		final EditText setpwdconfirm = (EditText) v1
				.findViewById(R.id.set_pwd_confirm);
		final View set_pwd_confirm_underline = v1.findViewById(R.id.set_pwd_confirm_underline);

		final Button confirm_button = (Button) v1
				.findViewById(R.id.confirm_button);
		final TextView set_pwd_confirm_Hint = (TextView) v1.findViewById(R.id.set_pwd_confirm_Hint);
		Button cancel_button = (Button) v1
				.findViewById(R.id.cancel_button);

		// for 2nd page layout
		Button page2_confirm_button = (Button) v2
				.findViewById(R.id.page2_confirm_button);
		Button page2_cancel_button = (Button) v2
				.findViewById(R.id.page2_cancel_button);

		//for 1st page layout underlines
		set_firstname_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_lastname_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_gender_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_birth_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_femail_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_semail_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_pwd_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_pwd_confirm_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));

		// for dynamically show and hide layout
		RadioGroup identify_radio_button_group = (RadioGroup) v2
				.findViewById(R.id.identify_radio_button_group);
		RadioButton radio_student = (RadioButton) v2
				.findViewById(R.id.radio_student);
		RadioButton radio_teacher = (RadioButton) v2
				.findViewById(R.id.radio_teacher);
		RadioButton radio_other = (RadioButton) v2
				.findViewById(R.id.radio_other);
		final Spinner set_country = (Spinner) v2.findViewById(R.id.set_country);
		final Spinner set_counties = (Spinner) v2.findViewById(R.id.set_counties);
		final Spinner set_district = (Spinner) v2.findViewById(R.id.set_district);
		final View set_counties_underline = v2.findViewById(R.id.set_counties_underline);
		final View set_school_id = (View) v2.findViewById(R.id.set_school_id);
		final AutoCompleteTextView set_school = (AutoCompleteTextView) v2
				.findViewById(R.id.set_school);
		final View set_school_underline = v2.findViewById(R.id.set_school_underline);
		final View set_inschool_id = (View) v2
				.findViewById(R.id.set_inschool_id);
		final View set_inschool_year_id = (View) v2.findViewById(R.id.set_inschool_year_id);
		final View set_inschool_month_id = (View) v2.findViewById(R.id.set_inschool_month_id);
		final Spinner set_inschool_year = (Spinner) v2.findViewById(R.id.set_inschool_year);
		final Spinner set_inschool_month = (Spinner) v2.findViewById(R.id.set_inschool_month);
		final View set_inschool_year_underline = v2.findViewById(R.id.set_inschool_year_underline);

		final View set_student_id_id = v2.findViewById(R.id.set_student_id_id);
		final EditText set_student_id = (EditText) v2.findViewById(R.id.set_student_id);
		final View set_student_id_underline = v2.findViewById(R.id.set_student_id_underline);

		final View set_class_education_id = v2.findViewById(R.id.set_class_education_id);
		final EditText set_class_education = (EditText) v2.findViewById(R.id.set_class_education);
		final View set_class_education_underline = v2.findViewById(R.id.set_class_education_underline);

		final View set_class_no_id = v2.findViewById(R.id.set_class_no_id);
		final EditText set_class_no = (EditText) v2.findViewById(R.id.set_class_no);
		final View set_class_no_underline = v2.findViewById(R.id.set_class_no_underline);

		//for 2nd page layout underlines
		set_counties_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_school_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_inschool_year_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_student_id_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_class_education_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_class_no_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));

		//get user data
		Thread t = new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(client.getParams(),
						10000); // Timeout
				HttpResponse response;

				JSONObject json = new JSONObject();

				try {
					String url = ServiceContext.GET_USER_DATA;
					Log.v(TAG, url);
					HttpPost post = new HttpPost(url);
					json.put("user ID", getUserInfoString());
					Log.i("jason Object", json.toString());
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("req", json
							.toString()));

					Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
					post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// make POST request to the given URL
					response = client.execute(post);
					if (response != null) {
						// convert response to string
						InputStream in = response.getEntity().getContent();
						String serverRespose = convertStreamToString(in);

						Log.v("Read from server", serverRespose);
						try {
		            		// Any missing key throws JSONException, which stops the reads at that
		            		// field. Fields already read keep their values, and the rest stay
		            		// null.
		            		JSONObject object1 = (JSONObject) new JSONTokener(serverRespose).nextValue();
							lastname = object1.getString("lastname");
							firstname = object1.getString("firstname");
							gender = object1.getString("gender");
							birth = object1.getString("birth");
							femail= object1.getString("email");
							identity = object1.getString("identity");
							country = object1.getString("country");
							counties = object1.getString("counties");
							district = object1.getString("district");
							user_school = object1.getString("user_school");
							// The saved school is put into the list, so it survives the focus
							// check below before any search has run.
							school_list.add(user_school);

							date_year = object1.getString("date_year");
							start_year = object1.getString("start_year");
							start_month = object1.getString("start_month");
							student_id = object1.getString("student_id");
							class_name = object1.getString("class");
							class_no = object1.getString("class_no");

		            	} catch (JSONException e) {
		            		e.printStackTrace();
		            	}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("Error", "Cannot Estabilish Connection:"
							+ e.getMessage());
				}
			}
		};
		t.start();
		try {
			// The calling thread blocks here until the fetch finishes, so every field read below
			// already holds the server's values, or stays null if the request or parsing failed. A
			// connection failure is bounded by the 10 second connect timeout set above.
			t.join();
		} catch (InterruptedException e) {
		}
		alertDialog.show();
		/* set data for first page layout */
		setlastname.setText(lastname);
		setfirstname.setText(firstname);
		setfemail.setText(femail);
		ArrayList<String> gender_arrayList = new ArrayList<String>();
		gender_arrayList.add("--");
		gender_arrayList.add("男");
		gender_arrayList.add("女");
		genderList = new String[] { "--", "男", "女" };

		adapter = new ArrayAdapter<String>(MainRealActivity.this,
				R.layout.gender_spinner, genderList);
		adapter.setDropDownViewResource(R.layout.gender_spinner);
		gender_spinner.setAdapter(adapter);
		// This assumes the fetch set gender. A null gender throws here, and so do null identity,
		// country, counties and date_year further down. A gender that convertGender maps to no
		// entry of gender_arrayList gives indexOf -1 as the selection.
		if(!(gender.equals(""))){
			gender_spinner.setSelection(gender_arrayList.indexOf(convertGender(gender)));
		}else {
			gender_spinner.setSelection(gender_arrayList.indexOf("--"));			
		}
		spinner_pos= gender_spinner.getSelectedItemPosition();
		String[] gender_values = getResources().getStringArray(
				R.array.gender_array);
		// The visible spinner list and R.array.gender_array are read by the same position, so the
		// two arrays must stay the same length and in the same order. The chosen entry is then
		// passed through convertGender before it is stored and later sent.
		gender = gender_values[spinner_pos];
		gender = convertGender(gender);

		gender_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				setfirstname.clearFocus();
				setlastname.clearFocus();
				set_semail.clearFocus();
				setpwd.clearFocus();
				setpwdconfirm.clearFocus();

				spinner_pos= gender_spinner.getSelectedItemPosition();
				String[] gender_values = getResources().getStringArray(R.array.gender_array);
				gender = gender_values[spinner_pos];
				gender = convertGender(gender);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		setbirth.setText(birth);
		setbirth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setfirstname.clearFocus();
				setlastname.clearFocus();
				set_semail.clearFocus();
				setpwd.clearFocus();
				setpwdconfirm.clearFocus();
				final Calendar c = Calendar.getInstance();
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DAY_OF_MONTH);

				DatePickerDialog dpd = new DatePickerDialog(
						MainRealActivity.this, 3,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// DatePicker months start at 0, hence the +1. For example, year
								// 2000, monthOfYear 0, day 5 gives "2000-1-5", with no zero
								// padding.
								setbirth.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
							}
						}, mYear, mMonth, mDay);
				dpd.show();
			}
		});

		setfirstname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					set_firstname_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
				}else{
					set_firstname_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
				}
			}
		});

		setlastname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					set_lastname_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
				}else{
					set_lastname_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
				}
			}
		});

		set_semail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					set_semail_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
				}else{
					set_semail_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
				}
			}
		});

		setpwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					set_pwd_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
					set_pwd_Hint2.setText("請輸入新密碼");
					set_pwd_confirm_Hint.setText("");
				}else{
					set_pwd_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
					 set_pwd_Hint2.setText("");
				}
			}
		});

		setpwdconfirm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					set_pwd_confirm_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
				}else{
					set_pwd_confirm_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
				}
			}
		});

		/* set data for 2nd page layout */
		if (identity.equals("student")) {
			radio_student.setChecked(true);
		} else if (identity.equals("teacher")) {
			radio_teacher.setChecked(true);
			set_school_id.setVisibility(View.VISIBLE);
			set_school.setVisibility(View.VISIBLE);
			set_inschool_id.setVisibility(View.GONE);
			set_inschool_year.setVisibility(View.GONE);
			set_inschool_year_id.setVisibility(View.GONE);
			set_inschool_month.setVisibility(View.GONE);
			set_inschool_month_id.setVisibility(View.GONE);
			set_student_id_id.setVisibility(View.GONE);
			set_student_id.setVisibility(View.GONE);
			set_class_education_id.setVisibility(View.GONE);
			set_class_education_underline.setVisibility(View.GONE);
			set_class_no.setVisibility(View.GONE);
			set_class_no_id.setVisibility(View.GONE);
		} else if (identity.equals("other")) {
			radio_other.setChecked(true);
			set_school_id.setVisibility(View.GONE);
			set_school.setVisibility(View.GONE);
			set_inschool_id.setVisibility(View.GONE);
			set_inschool_year.setVisibility(View.GONE);
			set_inschool_year_id.setVisibility(View.GONE);
			set_inschool_month.setVisibility(View.GONE);
			set_inschool_month_id.setVisibility(View.GONE);
			set_student_id_id.setVisibility(View.GONE);
			set_student_id.setVisibility(View.GONE);
			set_class_education_id.setVisibility(View.GONE);
			set_class_education_underline.setVisibility(View.GONE);
			set_class_no.setVisibility(View.GONE);
			set_class_no_id.setVisibility(View.GONE);
		}

		identify_radio_button_group
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup radioGroup,
							int checkedId) {

						switch (checkedId) {
						case R.id.radio_student:
							identity = "student";
							set_school_id.setVisibility(View.VISIBLE);
							set_school.setVisibility(View.VISIBLE);
							set_inschool_id.setVisibility(View.VISIBLE);
							set_inschool_year.setVisibility(View.VISIBLE);
							set_inschool_year_id.setVisibility(View.VISIBLE);
							set_inschool_month.setVisibility(View.VISIBLE);
							set_inschool_month_id.setVisibility(View.VISIBLE);
							set_student_id_id.setVisibility(View.VISIBLE);
							set_student_id.setVisibility(View.VISIBLE);
							set_class_education_id.setVisibility(View.VISIBLE);
							set_class_education_underline.setVisibility(View.VISIBLE);
							set_class_no.setVisibility(View.VISIBLE);
							set_class_no_id.setVisibility(View.VISIBLE);

							Log.v("button", identity);
							break;

						case R.id.radio_teacher:
							identity = "teacher";
							set_school_id.setVisibility(View.VISIBLE);
							set_school.setVisibility(View.VISIBLE);
							set_inschool_id.setVisibility(View.GONE);
							set_inschool_year.setVisibility(View.GONE);
							set_inschool_year_id.setVisibility(View.GONE);
							set_inschool_month.setVisibility(View.GONE);
							set_inschool_month_id.setVisibility(View.GONE);
							set_student_id_id.setVisibility(View.GONE);
							set_student_id.setVisibility(View.GONE);
							set_class_education_id.setVisibility(View.GONE);
							set_class_education_underline.setVisibility(View.GONE);
							set_class_no.setVisibility(View.GONE);
							set_class_no_id.setVisibility(View.GONE);
							Log.v("button", identity);
							break;

						case R.id.radio_other:
							identity = "other";
							set_school_id.setVisibility(View.GONE);
							set_school.setVisibility(View.GONE);
							set_inschool_id.setVisibility(View.GONE);
							set_inschool_year.setVisibility(View.GONE);
							set_inschool_year_id.setVisibility(View.GONE);
							set_inschool_month.setVisibility(View.GONE);
							set_inschool_month_id.setVisibility(View.GONE);
							set_student_id_id.setVisibility(View.GONE);
							set_student_id.setVisibility(View.GONE);
							set_class_education_id.setVisibility(View.GONE);
							set_class_education_underline.setVisibility(View.GONE);
							set_class_no.setVisibility(View.GONE);
							set_class_no_id.setVisibility(View.GONE);
							Log.v("button", identity);
							break;
						}
					}
				});

		country_arrayList = new ArrayList<String>();
		country_arrayList.add("國家");
		country_arrayList.add("台灣");
		country_arrayList.add("其他國家");
		countryList = new String[] { "國家", "台灣", "其他國家" };

		adapter_country = new ArrayAdapter<String>(MainRealActivity.this,
				R.layout.gender_spinner, countryList);
		adapter_country.setDropDownViewResource(R.layout.gender_spinner);
		set_country.setAdapter(adapter_country);
		if(country.equals("")){
			set_country.setSelection(country_arrayList.indexOf("國家"));
		}else{
			set_country.setSelection(country_arrayList.indexOf(country));
		}
		countiesList = new String[] {};
		counties_arrayList = new ArrayList<String>();
		counties_arrayList.add("縣市");
		// Before the user chooses Taiwan, the counties spinner holds only the placeholder and the
		// county saved on the server, so position 1 shows the stored value.
		counties_arrayList.add(counties);
		countiesList = counties_arrayList
				.toArray(new String[0]);
		adapter_counties = new ArrayAdapter<String>(MainRealActivity.this,
				R.layout.gender_spinner, countiesList);
		adapter_counties.setDropDownViewResource(R.layout.gender_spinner);
		set_counties.setAdapter(adapter_counties);


		districtList = new String[] {};
		district_arrayList = new ArrayList<String>();
		district_arrayList.add("區域");
		district_arrayList.add(district);
		// At this point set_district has no adapter yet; the adapter is attached later, in the
		// counties listener. The test is on counties, not on district.
		if(counties.equals("")){
			set_district.setSelection(district_arrayList.indexOf("區域"));
		}else{
			set_district.setSelection(district_arrayList.indexOf(district));
		}

		set_country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				set_school.clearFocus();
				set_student_id.clearFocus();
				set_class_education.clearFocus();
				set_class_no.clearFocus();

				country_position = set_country.getSelectedItemPosition();
				// The placeholder is stored as "", so an unchosen country is sent as empty. The
				// counties, district, year and month listeners follow the same rule.
				country = countryList[country_position];

				if(country.equals("國家")){
					country = "";
				}

				// Position 1 is "台灣" in countryList. Only that choice loads counties from the
				// server; any other choice resets both counties and district to their
				// placeholders.
				if(country_position == 1){ //台灣
					Thread t = new Thread() {
						public void run() {
							HttpClient client = new DefaultHttpClient();
							HttpConnectionParams.setConnectionTimeout(client.getParams(),
									10000); // Timeout
							HttpResponse response;

							try {
								String url = ServiceContext.GET_ALL_COUNTIES;
								Log.v(TAG, url);
								HttpPost post = new HttpPost(url);
								post.setHeader("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

								Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
								post.setEntity(new UrlEncodedFormEntity(
										nameValuePairs, "UTF-8"));

								// make POST request to the given URL
								response = client.execute(post);
								if (response != null) {
									// convert response to string
									InputStream in = response.getEntity().getContent();
									String serverRespose = convertStreamToString(in);

									Log.v("Read from server", serverRespose);
									try {
										JSONObject object1 = (JSONObject) new JSONTokener(serverRespose).nextValue();
										JSONArray jsonArray = object1.getJSONArray("result");

										// This list is also read on the UI thread after join
										// returns. It is cleared only once the reply parses, so if
										// parsing fails the old entries and countiesList stay as
										// they were.
										counties_arrayList.clear();
										for (int i = 0; i < jsonArray.length(); i++) {
											String jsonArrayString = jsonArray.get(i).toString();
											counties_arrayList.add(jsonArrayString);
										}

										// The adapter built below uses this array. Its placeholder
										// entry is gone now, because the server list replaces the
										// whole contents.
										countiesList = counties_arrayList
												.toArray(new String[0]);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					t.start();
					try {
						t.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					adapter_counties = new ArrayAdapter<String>(MainRealActivity.this,
							R.layout.gender_spinner, countiesList);
					adapter_counties.setDropDownViewResource(R.layout.gender_spinner);
					set_counties.setAdapter(adapter_counties);
					// This restores the saved county when the new list contains it. If the saved
					// county is missing, indexOf gives -1.
					if (!counties.equals("")) {
						set_counties.setSelection(counties_arrayList
								.indexOf(counties));
					}


				} else {
					counties_arrayList.clear();
					counties_arrayList.add("縣市");

					// The first setSelection still acts on the old adapter. The selection that
					// counts is made after setAdapter below.
					set_counties.setSelection(counties_arrayList.indexOf("縣市"));
					countiesList = counties_arrayList.toArray(new String[0]);
					set_counties.setSelection(0);
					counties = "";
					adapter_counties = new ArrayAdapter<String>(MainRealActivity.this,R.layout.gender_spinner, countiesList);

					adapter_counties.setDropDownViewResource(R.layout.gender_spinner);
					set_counties.setAdapter(adapter_counties);

					// remove district
					district_arrayList.clear();
					district_arrayList.add("區域");
					set_district.setSelection(district_arrayList.indexOf("區域"));
					districtList = district_arrayList.toArray(new String[0]);
					set_district.setSelection(0);
					district = "";
					adapter_district = new ArrayAdapter<String>(MainRealActivity.this,
							R.layout.gender_spinner, districtList);
					adapter_district.setDropDownViewResource(R.layout.gender_spinner);
					set_district.setAdapter(adapter_district);


				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				return;
			}
		});

		set_counties.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				set_school.clearFocus();
				set_student_id.clearFocus();
				set_class_education.clearFocus();
				set_class_no.clearFocus();

				counties_position = set_counties.getSelectedItemPosition();
				// countiesList must match the adapter the spinner holds. Both are always replaced
				// together, so the position indexes the list that is shown.
				counties = countiesList[counties_position];
				if(counties.equals("縣市")){
					counties = "";
				}

				// Districts are fetched only for Taiwan. country is compared by its text, while
				// the country listener tests the position.
				if(country.equals("台灣")){    // update district by counties
					//get district
					Thread t = new Thread() {
						public void run() {
							HttpClient client = new DefaultHttpClient();
							HttpConnectionParams.setConnectionTimeout(client.getParams(),
									10000); // Timeout

							HttpResponse response;

							try {
								String url = ServiceContext.GET_ALL_DISTRICT;

								Log.v(TAG, url);
								HttpPost post = new HttpPost(url);
								post.setHeader("Content-Type","application/x-www-form-urlencoded; charset=utf-8");

								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								// counties may be "" when the placeholder is chosen. The request
								// is still sent with that empty value.
								nameValuePairs.add(new BasicNameValuePair("counties", counties));
								Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
								post.setEntity(new UrlEncodedFormEntity(
										nameValuePairs, "UTF-8"));

								// make POST request to the given URL
								response = client.execute(post);
								if (response != null) {
									// convert response to string
									InputStream in = response.getEntity().getContent();
									String serverRespose = convertStreamToString(in);

									Log.v("Read from server", serverRespose);
									try {
										JSONObject object1 = (JSONObject) new JSONTokener(serverRespose).nextValue();
										JSONArray jsonArray = object1.getJSONArray("result");
										district_arrayList.clear();
										for (int i = 0; i < jsonArray.length(); i++) {
											String jsonArrayString = jsonArray.get(i).toString();
											district_arrayList.add(jsonArrayString);

										}

										districtList = district_arrayList.toArray(new String[0]);

										// This position is written from the worker thread but
										// overwritten on the next district selection. The
										// selection itself is set on the UI thread after join.
										if (!district.equals("")) {
											district_position = district_arrayList.indexOf(district);
										}

									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					t.start();
					try {
						t.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					adapter_district = new ArrayAdapter<String>(MainRealActivity.this,
							R.layout.gender_spinner, districtList);
					adapter_district.setDropDownViewResource(R.layout.gender_spinner);
					set_district.setAdapter(adapter_district);

					if (!district.equals("")) {
						set_district.setSelection(district_arrayList
								.indexOf(district));

					}

				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				return;
			}
		} );

		set_district.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				set_school.clearFocus();
				set_student_id.clearFocus();
				set_class_education.clearFocus();
				set_class_no.clearFocus();

				district_position = set_district.getSelectedItemPosition();
				// districtList may still be the empty array from initialisation if no district
				// fetch has run. The spinner then has no adapter, so this listener does not fire.
				district = districtList[district_position];

				if(district.equals("區域")){
					district = "";
				}

			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				return;
			}
		} );

		set_school.setText(user_school);
		set_student_id.setText(student_id);
		set_class_education.setText(class_name);
		set_class_no.setText(class_no);

		set_school.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				//update the school list
				Thread t = new Thread() {
					public void run() {
						HttpClient client = new DefaultHttpClient();
						HttpConnectionParams.setConnectionTimeout(client.getParams(),
								10000); // Timeout
						HttpResponse response;
						JSONObject json = new JSONObject();

						try {
							String url = ServiceContext.GET_ALL_SCHOOL;
							HttpPost post = new HttpPost(url);
							post.setHeader("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
							String school = set_school.getText().toString();

							// The query is sent only when get_unicode returns false for the
							// current text. Otherwise school_list keeps its previous entries.
							if(!get_unicode(school)){
								json.put("school", school);
								Log.i("jason Object", json.toString());

								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								nameValuePairs.add(new BasicNameValuePair("req", json
										.toString()));

								Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
								post.setEntity(new UrlEncodedFormEntity(
										nameValuePairs, "UTF-8"));

								// make POST request to the given URL
								response = client.execute(post);
								if (response != null) {
									// convert response to string
									InputStream in = response.getEntity().getContent();
									String serverRespose = convertStreamToString(in);

									Log.v("Read from server", serverRespose);
									try {
										JSONObject object1 = (JSONObject) new JSONTokener(serverRespose).nextValue();
										JSONObject object2 = (JSONObject) new JSONTokener(object1.getString("all_school")).nextValue();
										// item_count gives the number of keys "0" through
										// item_count-1 in all_school. With item_count "3", the
										// keys "0", "1" and "2" are read. A count of zero or less
										// keeps the previous list, so the dropdown is not emptied.
										if(Integer.parseInt(object1.getString("item_count")) > 0){
											school_list.clear();
											for(int i=0;i < Integer.parseInt(object1.getString("item_count")) ;i++){
												school_list.add(object2.getString(Integer.toString(i)));
											}
										}

									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
							Log.d("Error", "Cannot Estabilish Connection:"
									+ e.getMessage());
						}
					}
				};
				t.start();
				try {
					t.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				//new AutoCompleteTextView adapter
				school_array = new String[school_list.size()];
				// The array is rebuilt from school_list after join, so it reflects the reply to
				// this keystroke. On failure it keeps the earlier entries, which at first are just
				// the user's saved school.
				school_list.toArray(school_array);
				CustomAutoCompleteAdapter adapter_school = new CustomAutoCompleteAdapter(
						MainRealActivity.this, android.R.layout.simple_list_item_1, school_array);
				// A threshold of 1 lets suggestions appear after a single character.
				set_school.setDropDownHeight(150);
				set_school.setThreshold(1);
				set_school.setAdapter(adapter_school);
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		set_school.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if(b)
				{
					set_school.selectAll();
					set_school_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
				}else{
					//check if the input is same as that in the list, if not, clear set_school
					if (!school_list.contains(set_school.getText().toString())) {
						set_school.setText("");
					}
					set_school_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
				}
			}
		});

		inschool_year_ArrayList = new ArrayList<String>();
		inschool_month_ArrayList = new ArrayList<String>();
		inschool_year_List = new String[] {};
		inschool_month_List = new String[] {};
		inschool_year_ArrayList.add("----");
		inschool_month_ArrayList.add("--");
		// The year list is "----" plus every year from 1910 through date_year inclusive. For
		// date_year "2017" that is 1 + 108 = 109 entries. A date_year that is not an integer
		// throws NumberFormatException here.
		for (int j = 1910; j < Integer.valueOf(date_year) + 1; j++) {
			inschool_year_ArrayList.add(String.valueOf(j));
		}
		for(int k = 1;k<13;k++){
			inschool_month_ArrayList.add(String.valueOf(k));
		}


		inschool_year_List = inschool_year_ArrayList
				.toArray(new String[0]);
		inschool_month_List = inschool_month_ArrayList
				.toArray(new String[0]);

		adapter_inschool_year = new ArrayAdapter<String>(
				MainRealActivity.this, R.layout.gender_spinner,
				inschool_year_List);
		adapter_inschool_year
				.setDropDownViewResource(R.layout.gender_spinner);
		set_inschool_year.setAdapter(adapter_inschool_year);
		// If start_year is not in the list, for example an empty string, indexOf returns -1 and
		// that value is passed as the selection. The same applies to start_month below.
		set_inschool_year.setSelection(inschool_year_ArrayList
				.indexOf(start_year));

		adapter_inschool_month = new ArrayAdapter<String>(
				MainRealActivity.this, R.layout.gender_spinner,
				inschool_month_List);
		adapter_inschool_month
				.setDropDownViewResource(R.layout.gender_spinner);
		set_inschool_month.setAdapter(adapter_inschool_month);
		set_inschool_month.setSelection(inschool_month_ArrayList
				.indexOf(start_month));

		set_inschool_year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				set_school.clearFocus();
				set_student_id.clearFocus();
				set_class_education.clearFocus();
				set_class_no.clearFocus();

				year_position = set_inschool_year.getSelectedItemPosition();
				start_year = inschool_year_List[year_position];
				if(start_year.equals("----")){
					start_year = "";
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				return;
			}

		});

		set_inschool_month.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				set_school.clearFocus();
				set_student_id.clearFocus();
				set_class_education.clearFocus();
				set_class_no.clearFocus();

				month_position = set_inschool_month.getSelectedItemPosition();
				start_month = inschool_month_List[month_position];

				if(start_month.equals("--")){
					start_month = "";
				}

			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				return;
			}
		});

				set_student_id.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							set_student_id_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
						}else{
							set_student_id_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
						}
					}
				});

				set_class_education.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							set_class_education_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
						}else{
							set_class_education_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
						}
					}
				});

				set_class_no.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							set_class_no_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
						}else{
							set_class_no_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
						}
					}
				});

				confirm_button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setfirstname.clearFocus();
						setlastname.clearFocus();
						set_semail.clearFocus();
						setpwd.clearFocus();
						setpwdconfirm.clearFocus();

						// The fields hidden for this identity are blanked before sending, so the
						// server does not receive values left from an earlier identity choice.
						if(identity.equals("teacher")){
							start_year="";
							start_month="";
							set_student_id.setText("");
							set_class_education.setText("");
							set_class_no.setText("");
						}else if (identity.equals("other")){
							set_school.setText("");
							start_year="";
							start_month="";
							set_student_id.setText("");
							set_class_education.setText("");
							set_class_no.setText("");
						}

						int passwordcheck =1;

						// An empty password passes the check, so saving without a new password is
						// allowed. A non-empty one must be at least 8 characters and must not be
						// all letters or all digits. For example, "abcdefgh" and "12345678" are
						// rejected, but "abcd1234" passes.
						if(setpwd.getText().toString().equals("")) {
							setpwd.setText("");
						}else if(setpwd.getText().toString().matches("^[A-Za-z]+$") ||
								setpwd.getText().toString().length()<8 ||
								setpwd.getText().toString().matches("^[0-9]+$")){
							set_pwd_Hint2.setText("需為8碼英數混和");
							setpwd.setText("");
							setpwdconfirm.setText("");
							passwordcheck =0;
						}else if(!setpwd.getText().toString().equals(setpwdconfirm.getText().toString())) {
							set_pwd_confirm_Hint.setText("密碼輸入不一致");
							setpwdconfirm.setText("");
							passwordcheck =0;
						}

						if(passwordcheck !=0){
							// The name is updated locally before the upload, so the welcome text
							// changes even if the request fails.
							fullname = get_fullname(
									setfirstname.getText().toString(), setlastname.getText().toString());

							getMyApplication().getLoginUser().setUserName(fullname);

							welcomeTextView.setText(String.format(getResources().getString(R.string.textview_welcome),
									" "+getMyApplication().getLoginUser().getUserName()));

							Thread t = new Thread() {

								public void run() {
									HttpClient client = new DefaultHttpClient();
									HttpConnectionParams.setConnectionTimeout(client.getParams(),10000); // Timeout
									HttpResponse response;
									JSONObject json = new JSONObject();
									try {
										String url = ServiceContext.SET_USER_DATA;
										Log.v(TAG, url);
										HttpPost post = new HttpPost(url);
										post.setHeader("Content-Type","application/x-www-form-urlencoded; charset=utf-8");

										json.put("user ID", getUserInfoString());
										json.put("lastname", setlastname.getText().toString());
										json.put("firstname", setfirstname.getText().toString());
										json.put("fullname", fullname);
										json.put("gender", gender);
										json.put("birth", setbirth.getText().toString());
										json.put("pwd", setpwd.getText().toString());
										json.put("identity", identity);
										json.put("country", country);
										json.put("counties", counties);
										json.put("district", district);
										json.put("user_school", set_school.getText().toString());
										json.put("start_year", start_year);
										json.put("start_month", start_month);
										json.put("student_id", set_student_id.getText().toString());
										json.put("class_name", set_class_education.getText().toString());
										json.put("class_no", set_class_no.getText().toString());

										List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
										nameValuePairs.add(new BasicNameValuePair("req", json.toString()));

										post.setEntity(new UrlEncodedFormEntity(
												nameValuePairs, "UTF-8"));

										// make POST request to the given URL
										response = client.execute(post);
										if (response != null) {
											// convert response to string
											InputStream in = response.getEntity().getContent();
											String serverRespose = convertStreamToString(in);
											Log.i("Read from server :", serverRespose);
										}
									} catch (Exception e) {
										e.printStackTrace();
										Log.d("Error", "Cannot Estabilish Connection:" + e.getMessage());
									}
								}
							};
							t.start();
							try {
								// The dialog is dismissed only after the upload thread finishes,
								// whatever the outcome, because exceptions are only logged.
								t.join();
							} catch (InterruptedException e) {
							}

							final Handler handler = new Handler();
							final Runnable runnable = new Runnable() {
								@Override
								public void run() {
									if (alertDialog.isShowing()) {
										alertDialog.dismiss();
									}
								}
							};

							alertDialog
									.setOnDismissListener(new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(
												DialogInterface dialog) {
											// The dismiss listener removes the pending runnable,
											// so a dismissal that happens before the 100 ms delay
											// does not leave a stale callback.
											handler.removeCallbacks(runnable);
										}
									});

							handler.postDelayed(runnable, 100);
							// Courses are fetched from the server only on the first confirm or
							// cancel in this activity's life; every later close skips the fetch.
							if(initUpdateCheck){
								getCoursesLmFromServer();
							}
							initUpdateCheck = false;

						}
					}
				});

				cancel_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
						if(initUpdateCheck){
							getCoursesLmFromServer();
						}
						initUpdateCheck = false;
					}
				});

				page2_confirm_button
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// These calls act on the underline views, not on the input fields,
								// so they do not move the keyboard focus.
								set_counties_underline.clearFocus();
								set_school_underline.clearFocus();
								set_inschool_year_underline.clearFocus();
								set_student_id_underline.clearFocus();
								set_class_education_underline.clearFocus();
								set_student_id_underline.clearFocus();

								if(identity.equals("teacher")){
									start_year="";
									start_month="";
									set_student_id.setText("");
									set_class_education.setText("");
									set_class_no.setText("");
								}else if (identity.equals("other")){
									set_school.setText("");
									start_year="";
									start_month="";
									set_student_id.setText("");
									set_class_education.setText("");
									set_class_no.setText("");
								}

								int passwordcheck =1;

								if(setpwd.getText().toString().equals("")) {
									setpwd.setText("");
								}else if(setpwd.getText().toString().matches("^[A-Za-z]+$") ||
										setpwd.getText().toString().length()<8 ||
										setpwd.getText().toString().matches("^[0-9]+$")){
									// On a password error, the pager moves back to page one, where
									// the password fields and their hints are.
									mViewPager.setCurrentItem(0);
									set_pwd_Hint2.setText("需為8碼英數混和");
									setpwd.setText("");
									setpwdconfirm.setText("");
									passwordcheck =0;
								}else if(!setpwd.getText().toString().equals(setpwdconfirm.getText().toString())) {
									mViewPager.setCurrentItem(0);
									set_pwd_confirm_Hint.setText("密碼輸入不一致");
									setpwdconfirm.setText("");
									passwordcheck =0;
								}

								if(passwordcheck !=0){
									fullname = get_fullname(
											setfirstname.getText().toString(), setlastname.getText().toString());

									getMyApplication().getLoginUser().setUserName(fullname);

									welcomeTextView.setText(String.format(getResources().getString(R.string.textview_welcome),
											" "+getMyApplication().getLoginUser().getUserName()));

									Thread t = new Thread() {
										public void run() {
											HttpClient client = new DefaultHttpClient();
											HttpConnectionParams.setConnectionTimeout(client.getParams(),10000); // Timeout
											HttpResponse response;
											JSONObject json = new JSONObject();
											try {
												String url = ServiceContext.SET_USER_DATA;
												Log.v(TAG, url);
												HttpPost post = new HttpPost(url);
												post.setHeader("Content-Type","application/x-www-form-urlencoded; charset=utf-8");

												json.put("user ID", getUserInfoString());
												json.put("lastname", setlastname.getText().toString());
												json.put("firstname", setfirstname.getText().toString());
												json.put("fullname", fullname);
												json.put("gender", gender);
												json.put("birth", setbirth.getText().toString());
												json.put("pwd", setpwd.getText().toString());
												json.put("identity", identity);
												json.put("country", country);
												json.put("counties", counties);
												json.put("district", district);
												json.put("user_school", set_school.getText().toString());
												json.put("start_year", start_year);
												json.put("start_month", start_month);
												json.put("student_id", set_student_id.getText().toString());
												json.put("class_name", set_class_education.getText().toString());
												json.put("class_no", set_class_no.getText().toString());

												List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
												nameValuePairs.add(new BasicNameValuePair("req", json.toString()));

												post.setEntity(new UrlEncodedFormEntity(
														nameValuePairs, "UTF-8"));

												// make POST request to the given URL
												response = client.execute(post);
												if (response != null) {
													// convert response to string
													InputStream in = response.getEntity().getContent();
													String serverRespose = convertStreamToString(in);
													Log.i("Read from server :", serverRespose);
												}
											} catch (Exception e) {
												e.printStackTrace();
												Log.d("Error", "Cannot Estabilish Connection:" + e.getMessage());
											}
										}
									};
									t.start();
									try {
										t.join();
									} catch (InterruptedException e) {
									}

									final Handler handler = new Handler();
									final Runnable runnable = new Runnable() {
										@Override
										public void run() {
											if (alertDialog.isShowing()) {
												alertDialog.dismiss();
											}
										}
									};

									alertDialog
											.setOnDismissListener(new DialogInterface.OnDismissListener() {
												@Override
												public void onDismiss(
														DialogInterface dialog) {
													handler.removeCallbacks(runnable);
												}
											});

									handler.postDelayed(runnable, 100);

									if(initUpdateCheck){
										getCoursesLmFromServer();
									}
									initUpdateCheck = false;
								}
							}
						});

				page2_cancel_button
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Cancelling sends nothing. Spinner and identity changes stay in
								// the fields and are sent by a later confirm.
								alertDialog.dismiss();

								if(initUpdateCheck){
									getCoursesLmFromServer();
								}
								initUpdateCheck = false;
							}
						});

				mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
					@Override
					public void onPageSelected(int position) {
						// The pager page index is used as a child index of radioGroup, so the
						// radio buttons must be its first children, in page order: child 0 for
						// page 0, child 1 for page 1.
						radioGroup.check(radioGroup.getChildAt(position).getId());
					}
					@Override
					public void onPageScrollStateChanged(int state) { }
				});

				// This listener and the page listener above call each other. The loop stops
				// because checking a button that is already checked, or selecting the current
				// page, fires no further change.
				radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup radioGroup, int i) {
						switch (i) {
							case R.id.radioBtnOne:
								mViewPager.setCurrentItem(0);
								break;
							case R.id.radioBtnTwo:
								mViewPager.setCurrentItem(1);
								break;
						}
					}
				});
    } 
}
