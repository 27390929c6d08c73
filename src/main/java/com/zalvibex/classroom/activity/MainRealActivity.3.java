package com.zalvibex.classroom.activity;
import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.classroom.adapter.CustomAutoCompleteAdapter;
import com.zalvibex.classroom.adapter.MyViewPagerAdapter;
import java.io.InputStream;
import java.util.ArrayList;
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

    
    private Boolean initUpdateCheck = true;

    private TextView welcomeTextView;

    //******** SetUserDataDialog ********
    // 存放每個 page View 的 List
    private List<View> viewList;
    private RadioGroup radioGroup;
    private ViewPager mViewPager;

    //>>>>> CountriesSpinner <<<<<
    private int country_position;           //country的spinner位置
    private int counties_position;          //counties的spinner位置
    private int district_position;          //district的spinner位置
    //spinner ArrayList (先清空再放)
    ArrayList<String> country_arrayList;
    ArrayList<String> counties_arrayList;
    ArrayList<String> district_arrayList;
    //spinner adpater
    private ArrayAdapter<String> adapter_country;
    private ArrayAdapter<String> adapter_counties;
    private ArrayAdapter<String> adapter_district;
    //spinner arraylist 轉出來的 陣列
    private String [] countryList;          //country清單
    private String [] countiesList;         //counties清單
    private String [] districtList;         //district清單


    //>>>>> 從後台取 user data <<<<<
    private String lastname;
    private String firstname;
    private String fullname;
    private String identity;
    private String country;
    private String counties;
    private String district;
    private String user_school;
    private String [] school_array=new String[0];   //學校array
    private ArrayAdapter<String> adapter_school;


    //>>>>> 入學時間 <<<<<
    private String date_year;               //入學年清單的最後一年
    ArrayList<String> inschool_year_ArrayList;      //入學年清單
    ArrayList<String> inschool_month_ArrayList;      //入學月清單
    private ArrayAdapter<String> adapter_inschool_year;
    private ArrayAdapter<String> adapter_inschool_month;
    private String [] inschool_year_List;
    private String [] inschool_month_List;
    private int year_position;
    private int month_position;
    private String start_year;              //學生入學年
    private String start_month;             //學生入學月
    //>>>>> 學號、班級、座號 <<<<<
    private String student_id;              //學號
    private String class_name;              //班級
    private String class_no;                //座號


    //<<<<< SetUserDataDialog ########

    private ArrayList<String> school_list = new ArrayList<String>();

    /*
    * 依照使用者是否從後台撈回資訊
    * （1）輸入資訊顯示在輸入框（後台有資訊）
    * （2）輸入框為空白（後台沒有資訊）
    */

   
    public void GuestsetPersonalData() {
        // Only the last assignment is used; the inflater comes from this activity's context.
        LayoutInflater  mInflater = null;
        mInflater = getLayoutInflater();
        mInflater = LayoutInflater.from(this);

        //******** inflate viewpager ********
        View alert_view = mInflater.inflate(R.layout.viewpager, null);// 綁定layout裡的Item view
        View v1 = mInflater.inflate(R.layout.guest_set_confirm_dialog, null);
        View v2 = mInflater.inflate(R.layout.guest_set_confirm_page2_dialog, null);


        radioGroup = (RadioGroup) alert_view.findViewById(R.id.radioGroup);
        // Raising the page indicator keeps it drawn above the pager, which is inflated into the
        // same layout and would otherwise cover it.
        radioGroup.bringToFront();

        viewList = new ArrayList<View>();// 將要分頁顯示的View裝入陣列中
        viewList.add(v1);
        viewList.add(v2);

        mViewPager = (ViewPager) alert_view.findViewById(R.id.viewpager);
        // The page order here decides which radio button matches which page: page 0 is the name
        // page and page 1 is the identity, region and school page.
        mViewPager.setAdapter(new MyViewPagerAdapter(viewList));// 每個頁面的Controller
        // The indicator and the pager both start on the first page, so the two stay in step before
        // any listener is attached.
        radioGroup.check(R.id.radioBtnOne);
        mViewPager.setCurrentItem(0);
        //<<<<< inflate viewpager ##############

        // 建立Dialog
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        // Zero spacing on every side lets the inflated pager layout fill the dialog edge to edge.
        alertDialog.setView(alert_view, 0, 0, 0, 0);
        // The dialog cannot be closed with back or an outside tap. It only closes through the four
        // buttons, and each of them runs the one-time course fetch.
        alertDialog.setCancelable(false);

        //******** viewPager 1 ********
        EditText setlastname = (EditText)v1.findViewById(R.id.set_lastname);
        final View set_lastname_underline =(View)v1.findViewById(R.id.set_lastname_underline);
        EditText setfirstname = (EditText)v1.findViewById(R.id.set_firstname);
        final View set_firstname_underline =(View)v1.findViewById(R.id.set_firstname_underline);
        TextView view1 = (TextView)v1.findViewById(R.id.set_femail);
        final View set_femail_underline =(View) v1.findViewById(R.id.set_femail_underline);
        Button confirm_button = (Button) v1.findViewById(R.id.confirm_button);
        Button cancel_button = (Button) v1.findViewById(R.id.cancel_button);
        //<<<<< viewPager 1 #############

        //******** viewPager 2 ********
        Button page2_confirm_button = (Button) v2.findViewById(R.id.page2_confirm_button);
        Button page2_cancel_button = (Button) v2.findViewById(R.id.page2_cancel_button);

        // Grey is the resting underline colour. The focus listeners below switch it to blue while
        // a field has focus and back to grey when focus leaves.
        set_firstname_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
        set_lastname_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
        set_femail_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));

        //>>>> Choose identity <<<<
        final RadioGroup identify_radio_button_group = (RadioGroup) v2.findViewById(R.id.identify_radio_button_group);
        final RadioButton radio_student = (RadioButton) v2.findViewById(R.id.radio_student);
        final RadioButton radio_teacher = (RadioButton) v2.findViewById(R.id.radio_teacher);
        final RadioButton radio_other = (RadioButton) v2.findViewById(R.id.radio_other);
        //<<<<< Choose identity #################

        //>>>>> Country Spinner <<<<<
        final Spinner set_country = (Spinner) v2.findViewById(R.id.set_country);
        final Spinner set_counties = (Spinner) v2.findViewById(R.id.set_counties);
        final Spinner set_district = (Spinner) v2.findViewById(R.id.set_district);
        final View set_counties_underline =v2.findViewById(R.id.set_counties_underline);
        //<<<<< Country Spinner #################
        //>>>>> School auto complete <<<<<
        final View set_school_id =v2.findViewById(R.id.set_school_id);
        final AutoCompleteTextView set_school=(AutoCompleteTextView)v2.findViewById(R.id.set_school);
        final View set_school_underline =v2.findViewById(R.id.set_school_underline);
        //<<<<< School auto complete #################
        //>>>>> inschool <<<<<
        final View set_inschool_id =v2.findViewById(R.id.set_inschool_id);
        final View set_inschool_year_id=v2.findViewById(R.id.set_inschool_year_id);
        final View set_inschool_month_id=v2.findViewById(R.id.set_inschool_month_id);
        final Spinner set_inschool_year=(Spinner)v2.findViewById(R.id.set_inschool_year);
        final Spinner set_inschool_month=(Spinner)v2.findViewById(R.id.set_inschool_month);
        final View set_inschool_year_underline=v2.findViewById(R.id.set_inschool_year_underline);
        //<<<<< inschool #################
        //>>>>> student_id <<<<<
        final View set_student_id_id=v2.findViewById(R.id.set_student_id_id);
        final EditText set_student_id=(EditText)v2.findViewById(R.id.set_student_id);
        final View set_student_id_underline = v2.findViewById(R.id.set_student_id_underline);
        //<<<<< student_id #################
        //>>>>> class_education <<<<<
        final View set_class_education_id = v2.findViewById(R.id.set_class_education_id);
        final EditText set_class_education = (EditText)v2.findViewById(R.id.set_class_education);
        final View set_class_education_underline = v2.findViewById(R.id.set_class_education_underline);
        //<<<<< class_education #################
        //>>>>> class_no <<<<<
        final View set_class_no_id= v2.findViewById(R.id.set_class_no_id);
        final EditText set_class_no = (EditText)v2.findViewById(R.id.set_class_no);
        final View set_class_no_underline = v2.findViewById(R.id.set_class_no_underline);
        //<<<<< class_no #################

        //******** Page 2 UnderLine ********
        set_counties_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
        set_school_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
        set_inschool_year_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
        set_student_id_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
        set_class_education_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
        set_class_no_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
        //<<<<< Page 2 UnderLine ##############


        Thread t = new Thread() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                // Only the connection timeout is set, at 10000 ms, which is ten seconds. Reading
                // the response has no limit set here.
                HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
                HttpResponse response;
                JSONObject json = new JSONObject();

                try {
                    String url = ServiceContext.GET_USER_DATA;
                    Log.v(TAG, url);
                    HttpPost post = new HttpPost(url);
                    post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

                    // The key contains a space, "user ID". The profile, save and lookup requests
                    // all send the user under this exact key.
                    json.put("user ID", getUserInfoString());
                    Log.i("jason Object", json.toString());

                    List<NameValuePair> nameValuePairs =
                            new ArrayList<NameValuePair>();
                    // The JSON is not sent as the body itself. It is sent as the single form field
                    // "req", URL-encoded.
                    nameValuePairs.add(new BasicNameValuePair("req",
                            json.toString()));
                    Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
                    post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    response = client.execute(post);

                    if (response != null) {
                        InputStream in = response.getEntity().getContent(); //Get the data in the entity
                        String serverRespose = convertStreamToString(in);
                        Log.v("Read from server", serverRespose);
                        //>>>>> 解析 JSON Object <<<<<
                        try {
                            // Every key is read with getString, so one missing key throws. The
                            // fields after it then keep their earlier values, which may still be
                            // null.
                            JSONObject object1 = (JSONObject) new JSONTokener(serverRespose).nextValue();
                            lastname =object1.getString("lastname");
                            firstname =object1.getString("firstname");
                            identity = object1.getString("identity");
                            country = object1.getString("country");
                            counties = object1.getString("counties");
                            district = object1.getString("district");
                            user_school = object1.getString("user_school");
                            // The stored school is added to the suggestion list so that it passes
                            // the focus-loss check further down and is not wiped when the dialog
                            // opens.
                            school_list.add(user_school);
                            // date_year is the last year offered in the enrolment year list. It
                            // must be a numeric string, because it is parsed with Integer.valueOf
                            // below.
                            date_year =object1.getString("date_year");
                            start_year=object1.getString("start_year");
                            start_month=object1.getString("start_month");
                            student_id=object1.getString("student_id");
                            class_name=object1.getString("class");
                            class_no=object1.getString("class_no");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("Error", "Cannot Estabilish Connection:" + e.getMessage());
                }
            }
        };
        t.start();
        try {
            // The UI thread blocks here until the profile request ends, which can take up to the
            // connection timeout. The code below reads lastname, identity, country and the other
            // fields directly, so it must not run before the thread has filled them.
            t.join();
        } catch (InterruptedException e) {
        }

        // The dialog is shown before the fields are filled. The views already exist, so setting
        // text afterwards still shows up.
        alertDialog.show();

        setlastname.setText(lastname);
        setfirstname.setText(firstname);

        setfirstname.setOnFocusChangeListener(
                new View.OnFocusChangeListener(){
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            set_firstname_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
                        }else{
                            set_firstname_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
                        }
                    }
                }
        );

        setlastname.setOnFocusChangeListener(
                new View.OnFocusChangeListener(){
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            set_lastname_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
                        }else{
                            set_lastname_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
                        }
                    }
                }
        );

        //******** Choose identify <<<<<
        radio_student.setChecked(true);

        // An empty identity from the server is treated as "student", which shows every school and
        // class field.
        if(identity.equals("")){
            identity = "student";
        }
        // Student shows school, enrolment time, student number, class and seat number. Teacher
        // keeps only school. Other hides all of them. The radio listener below repeats this same
        // mapping and must be kept in step with it.
        if (identity.equals("student")) {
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
            // For the class field only the label and underline are toggled, not the input itself.
            set_class_education_underline.setVisibility(View.VISIBLE);

            set_class_no.setVisibility(View.VISIBLE);
            set_class_no_id.setVisibility(View.VISIBLE);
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
        }else if(identity.equals("other")){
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

        // Each change updates identity right away. The confirm buttons read this value to decide
        // which fields to blank before saving.
        identify_radio_button_group.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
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

                                Log.v("button",identity);
                                break;
                        }
                    }
                });
        //<<<<< Choose identify #######

        //******** Initialize Spinner <<<<<
        // ****>>>> category(Spinner)
        country_arrayList = new ArrayList<String>();
        // The list and the array below must hold the same entries in the same order. The selection
        // uses the list, while the listener reads the array by position.
        country_arrayList.add("國家");
        country_arrayList.add("台灣");
        country_arrayList.add("其他國家");
        // Position 0 is the placeholder "國家". Position 1, "台灣", is the only country that loads
        // counties from the server.
        countryList = new String[]{"國家", "台灣", "其他國家"};
        adapter_country = new ArrayAdapter<String>(MainRealActivity.this, R.layout.gender_spinner, countryList);
        adapter_country.setDropDownViewResource(R.layout.gender_spinner);
        set_country.setAdapter(adapter_country);
        // 依據後台的使用者資料設定國家、縣市、區域的Spinner selection

        if(country.equals("")){
            // An empty stored country selects the placeholder at index 0. A stored value missing
            // from the list makes indexOf return -1.
            set_country.setSelection(country_arrayList.indexOf("國家"));
        }else{
            set_country.setSelection(country_arrayList.indexOf(country));
        }
        //<<<<< 國家選擇 #################

        //>>>>> 縣市選擇 <<<<<
        countiesList=new String[]{};
        counties_arrayList = new ArrayList<String>();
        counties_arrayList.add("縣市");
        counties_arrayList.add(counties);
        countiesList = counties_arrayList.toArray(new String[]{});

        adapter_counties = new ArrayAdapter<String>(this, R.layout.gender_spinner, countiesList);
        adapter_counties.setDropDownViewResource(R.layout.gender_spinner);
        set_counties.setAdapter(adapter_counties);
        //<<<<< 縣市選擇 #################

        //>>>>> 區域選擇 <<<<<
        districtList=new String[]{};
        //spinner的arrayList
        district_arrayList = new ArrayList<String>();
        // The district list starts with the placeholder and the stored district, but no adapter is
        // set on the district spinner here. Its adapter is set only after the country or county
        // listener runs.
        district_arrayList.add("區域");
        district_arrayList.add(district);

        // The choice between the placeholder and the stored district is based on whether counties
        // is empty, not on district.
        if(counties.equals("")){
            set_district.setSelection(district_arrayList.indexOf("區域"));
        }else{
            set_district.setSelection(district_arrayList.indexOf(district));
        }
        //<<<<< 區域選擇 #################
        //<<<<< Initialize Spinner ###########################

        //******** Selet a Spinner   <<<<<
        //>>>> countries
        set_country.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    // Selecting a country clears focus from the text fields first, so their
                    // focus-loss handlers run, for example the school check, before the spinners
                    // rebuild.
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        set_school.clearFocus();
                        set_student_id.clearFocus();
                        set_class_education.clearFocus();
                        set_class_no.clearFocus();
                        //>>>>> spinner selection
                        country_position = set_country.getSelectedItemPosition();
                        // The placeholder is stored as an empty string, so an unchosen country is
                        // saved as "".
                        country = countryList[country_position];
                        if(country.equals("國家")){
                            country="";
                        }

                        // Position 1 is "台灣". This test depends on the order of countryList.
                        if(country_position==1) {
                            // Fetches every county. The request carries an empty form, so the
                            // answer does not depend on the user.
                            Thread t = new Thread() {
                                @Override
                                public void run() {
                                    HttpClient client = new DefaultHttpClient();
                                    HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
                                    HttpResponse response;

                                    try {
                                        String url = ServiceContext.GET_ALL_COUNTIES;
                                        Log.v(TAG, url);
                                        HttpPost post = new HttpPost(url);
                                        post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

                                        List<NameValuePair> nameValuePairs =
                                                new ArrayList<NameValuePair>();
                                        Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
                                        post.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                                                "UTF-8"));
                                        response = client.execute(post);

                                        if (response != null) {
                                            InputStream in = response.getEntity().getContent(); //Get the data in the entity
                                            String serverRespose = convertStreamToString(in);
                                            Log.v("Read from server", serverRespose);

                                            //>>>>> 解析 JSON Object <<<<<
                                            try {
                                                JSONObject object1 = (JSONObject) new JSONTokener(serverRespose).nextValue();
                                                JSONArray jsonArray = object1.getJSONArray("result");

                                                // The list is replaced by the server's "result"
                                                // array and the "縣市" placeholder is not added back,
                                                // so index 0 becomes the first real county. If
                                                // parsing fails after this clear, the list stays
                                                // empty while countiesList keeps its previous array.
                                                counties_arrayList.clear();
                                                for (int i=0;i<jsonArray.length();i++){
                                                    counties_arrayList.add(jsonArray.get(i).toString());
                                                }
                                                // A new array is assigned, so the adapter built
                                                // earlier still points at the old one. That is why a
                                                // new adapter is created after the join.
                                                countiesList = counties_arrayList.toArray(new String[]{});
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
                                // The UI thread waits for the county list, because the adapter
                                // below is built from countiesList.
                                t.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            adapter_counties = new ArrayAdapter<String>(MainRealActivity.this, R.layout.gender_spinner, countiesList);
                            adapter_counties.setDropDownViewResource(R.layout.gender_spinner);
                            set_counties.setAdapter(adapter_counties);
                            // The stored county is reselected only if it is non-empty. A county
                            // that is not in the server list gives index -1.
                            if(!counties.equals("")) {
                                set_counties.setSelection(counties_arrayList.indexOf(counties));
                            }
                        }else{
                            counties_arrayList.clear();
                            counties_arrayList.add("縣市");
                            set_counties.setSelection(counties_arrayList.indexOf("縣市"));
                            countiesList = counties_arrayList.toArray(new String[]{});
                            // After the list is reduced to one item, position 0 is the only valid
                            // selection.
                            set_counties.setSelection(0);
                            counties ="";

                            adapter_counties = new ArrayAdapter<String>(MainRealActivity.this, R.layout.gender_spinner, countiesList);
                            adapter_counties.setDropDownViewResource(R.layout.gender_spinner);
                            set_counties.setAdapter(adapter_counties);


                            district_arrayList.clear();
                            district_arrayList.add("區域");
                            set_district.setSelection(district_arrayList.indexOf("區域"));
                            districtList = district_arrayList.toArray(new String[]{});
                            set_district.setSelection(0);
                            district ="";

                            adapter_district = new ArrayAdapter<String>(MainRealActivity.this, R.layout.gender_spinner, districtList);
                            adapter_district.setDropDownViewResource(R.layout.gender_spinner);
                            set_district.setAdapter(adapter_district);

                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
        //>>>> countries #############
        //>>>> counties
        set_counties.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    // The county listener also runs when the adapter is replaced above, so
                    // changing the country can trigger a district fetch.
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        set_school.clearFocus();
                        set_student_id.clearFocus();
                        set_class_education.clearFocus();
                        set_class_no.clearFocus();
                        //>>>>> spinner selection
                        counties_position = set_counties.getSelectedItemPosition();
                        // The spinner position is read from countiesList, so that array must be
                        // the one backing the current adapter. Otherwise the position would point
                        // into a list with different contents.
                        counties = countiesList[counties_position];

                        if(counties.equals("縣市")){
                            counties="";
                        }

                        // The district lookup is gated on the country string, not the spinner
                        // position. If country is anything but "台灣", the district list is left as
                        // it is.
                        if(country.equals("台灣")){
                            Thread t = new Thread() {
                                @Override
                                public void run() {
                                    HttpClient client = new DefaultHttpClient();
                                    HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
                                    HttpResponse response;

                                    try {
                                        String url = ServiceContext.GET_ALL_DISTRICT;
                                        Log.v(TAG, url);
                                        HttpPost post = new HttpPost(url);
                                        post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

                                        List<NameValuePair> nameValuePairs =
                                                new ArrayList<NameValuePair>();
                                        // The selected county is sent as a plain form field, not
                                        // wrapped in "req" JSON. After the placeholder has been
                                        // turned into "", an empty value is sent.
                                        nameValuePairs.add(new BasicNameValuePair("counties", counties));
                                        Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
                                        post.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                                                "UTF-8"));
                                        response = client.execute(post);

                                        if (response != null) {
                                            InputStream in = response.getEntity().getContent(); //Get the data in the entity
                                            String serverRespose = convertStreamToString(in);
                                            Log.v("Read from server", serverRespose);

                                            //>>>>> 解析 JSON Object <<<<<
                                            try {
                                                JSONObject object1 = (JSONObject) new JSONTokener(serverRespose).nextValue();
                                                JSONArray jsonArray = object1.getJSONArray("result");

                                                // As with counties, the server result replaces the
                                                // whole district list with no placeholder, so index
                                                // 0 is the first district.
                                                district_arrayList.clear();
                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                    district_arrayList.add(jsonArray.get(i).toString());
                                                }
                                                districtList = district_arrayList.toArray(new String[]{});
                                                // district_position is written from the worker
                                                // thread. It is read only after the join, and the UI
                                                // line below recomputes the index anyway.
                                                if(!district.equals("")) {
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


                            // A new adapter is needed because districtList now refers to a new
                            // array.
                            adapter_district = new ArrayAdapter<String>(MainRealActivity.this, R.layout.gender_spinner, districtList);
                            adapter_district.setDropDownViewResource(R.layout.gender_spinner);
                            set_district.setAdapter(adapter_district);
                            if(!district.equals("")) {
                                set_district.setSelection(district_arrayList.indexOf(district));
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
        //>>>> counties #############
        //>>>> district
        set_district.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        set_school.clearFocus();
                        set_student_id.clearFocus();
                        set_class_education.clearFocus();
                        set_class_no.clearFocus();

                        //>>>>> spinner selection
                        district_position = set_district.getSelectedItemPosition();
                        // districtList must match the adapter currently set on the spinner for
                        // this position lookup to be correct.
                        district = districtList[district_position];

                        // Placeholders are never saved. The region fields hold either a real name
                        // or "".
                        if(district.equals("區域")){
                            district="";
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
        //>>>> district #############
        //<<<<< Select a Spinner #########################################

        //******* autocomplete textview <<<<<
        // AutoCompleteTextView 自動填充內容，並透過adapter與伺服器回傳的array做連繫
        set_school.setText(user_school);
        set_student_id.setText(student_id);
        set_class_education.setText(class_name);
        set_class_no.setText(class_no);

        //監看學校輸入框裡是否有更改文字，進而從伺服器取得相符的學校
        set_school.addTextChangedListener(
                new TextWatcher(){
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    // Every keystroke starts a school lookup and blocks the UI thread until it
                    // returns.
                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                HttpClient client = new DefaultHttpClient();
                                HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
                                HttpResponse response;
                                JSONObject json = new JSONObject();

                                try {
                                    String url = ServiceContext.GET_ALL_SCHOOL;
                                    HttpPost post = new HttpPost(url);
                                    post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

                                    String school=set_school.getText().toString();
                                    // A request is sent only when get_unicode returns false for
                                    // the typed text. Otherwise school_list and the dropdown keep
                                    // their previous contents.
                                    if(!get_unicode(school)){
                                        json.put("school", school);
                                        Log.i("jason Object", json.toString());

                                        List<NameValuePair> nameValuePairs =
                                                new ArrayList<NameValuePair>();
                                        nameValuePairs.add(new BasicNameValuePair("req",
                                                json.toString()));
                                        Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
                                        post.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                                                "UTF-8"));
                                        response = client.execute(post);

                                        if (response != null) {
                                            InputStream in = response.getEntity().getContent(); //Get the data in the entity
                                            String serverRespose = convertStreamToString(in);
                                            Log.v("Read from server", serverRespose);

                                            //>>>>> 解析 JSON Object <<<<<
                                            try {
                                                JSONObject object1 = (JSONObject) new JSONTokener(serverRespose).nextValue();
                                                // "all_school" is a JSON object encoded as a string,
                                                // keyed "0", "1" and so on. item_count says how many
                                                // of those keys to read. For example, item_count "2"
                                                // reads the keys "0" and "1".
                                                JSONObject object2 = (JSONObject) new JSONTokener(object1.getString("all_school")).nextValue();
                                                int item_count = Integer.parseInt(object1.getString("item_count"));

                                                // A zero count keeps the previous suggestions rather
                                                // than clearing them, so the focus check still
                                                // accepts names from the last non-empty result.
                                                if (item_count > 0) {
                                                    // 先把arraylist給清空,去放下一輪要存的資料
                                                    school_list.clear();
                                                    // A key missing below item_count throws
                                                    // JSONException and leaves the list half filled,
                                                    // because it was already cleared.
                                                    for (int i = 0; i < Integer.parseInt(object1.getString("item_count")); i++) {
                                                        school_list.add(object2.getString(Integer.toString(i)));
                                                    }
                                                }
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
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
                            e.printStackTrace();
                        }

                        //把school list轉成陣列
                        school_array = new String[school_list.size()];
                        school_list.toArray (school_array);
                        CustomAutoCompleteAdapter adapter_school = new CustomAutoCompleteAdapter(MainRealActivity.this, android.R.layout.simple_list_item_1, school_array);
                        // The dropdown is 150 pixels tall and opens after one typed character.
                        set_school.setDropDownHeight(150);
                        set_school.setThreshold(1);
                        set_school.setAdapter(adapter_school);
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                }
        );

        //監看學校輸入框的readonly
        set_school.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        // Gaining focus selects the whole text so that typing replaces it.
                        if(b) {
                            set_school.selectAll();
                            set_school_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
                        }else{
                            // Only a name that appears in the current suggestion list, or the
                            // stored school added earlier, can remain after focus leaves. Any
                            // other text is cleared, which stops free-typed schools from being
                            // saved.
                            if(!school_list.contains(set_school.getText().toString())){
                                set_school.setText("");
                            }
                            set_school_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
                        }
                    }

                }
        );
        //<<<<< autocomplete textview

        //******* 入學時間 <<<<<
        inschool_year_ArrayList = new ArrayList<String>();
        inschool_month_ArrayList = new ArrayList<String>();
        inschool_year_List = new String[]{};
        inschool_month_List = new String[]{};
        inschool_year_ArrayList.add("----");
        inschool_month_ArrayList.add("--");
        //將date_year轉換成Integer再+1，接著迴圈把 1910 ~ date_year 的年份加入spinner的ArrayList
        for(int i=1910 ;i<Integer.valueOf(date_year)+1 ;i++){
            inschool_year_ArrayList.add(String.valueOf(i));
        }
        //月份從1-12
        for(int i=1 ;i<13 ;i++){
            inschool_month_ArrayList.add(String.valueOf(i));
        }
        //將arraylist轉換成String的陣列
        inschool_year_List = inschool_year_ArrayList.toArray(new String[]{});
        inschool_month_List = inschool_month_ArrayList.toArray(new String[]{});

        // adapter
        adapter_inschool_year = new ArrayAdapter<String>(this, R.layout.gender_spinner, inschool_year_List) ;
        adapter_inschool_year.setDropDownViewResource(R.layout.gender_spinner);
        set_inschool_year.setAdapter(adapter_inschool_year);
        // A start_year that is not in the list, such as an empty string, makes indexOf return -1.
        set_inschool_year.setSelection(inschool_year_ArrayList.indexOf(start_year));

        adapter_inschool_month = new ArrayAdapter<String>(this, R.layout.gender_spinner, inschool_month_List) ;
        adapter_inschool_month.setDropDownViewResource(R.layout.gender_spinner);
        set_inschool_month.setAdapter(adapter_inschool_month);
        set_inschool_month.setSelection(inschool_month_ArrayList.indexOf(start_month));
        // set selection
        set_inschool_year.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        set_school.clearFocus();
                        set_student_id.clearFocus();
                        set_class_education.clearFocus();
                        set_class_no.clearFocus();
                        //>>>>> spinner selection
                        year_position = set_inschool_year.getSelectedItemPosition();
                        start_year = inschool_year_List[year_position];
                        // The year and month placeholders are saved as "", like the region
                        // placeholders.
                        if (start_year.equals("----")) {
                            start_year = "";
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                }
        );

        set_inschool_month.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        set_school.clearFocus();
                        set_student_id.clearFocus();
                        set_class_education.clearFocus();
                        set_class_no.clearFocus();
                        //>>>>> spinner selection
                        month_position = set_inschool_month.getSelectedItemPosition();
                        start_month = inschool_month_List[month_position];

                        if (start_month .equals("--")) {
                            start_month  = "";
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                }
        );
        //<<<<< 入學時間 ###############

        //******* student_id *******
        set_student_id.setOnFocusChangeListener(
                new View.OnFocusChangeListener(){
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            set_student_id_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
                        }else{
                            set_student_id_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
                        }
                    }
                }
        );
        //<<<<< student_id #############

        //******* class_education *******
        set_class_education.setOnFocusChangeListener(
                new View.OnFocusChangeListener(){
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            set_class_education_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
                        }else{
                            set_class_education_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
                        }
                    }
                }
        );
        //<<<<< class_education #############

        //******* class_no *******
        set_class_no.setOnFocusChangeListener(
            new View.OnFocusChangeListener(){
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        set_class_no_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
                    }else{
                        set_class_no_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
                    }
                }
            }
        );
        //<<<<< class_no #############

        confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing focus from the name fields lets their focus handlers run before the
                // values are read.
                setfirstname.clearFocus();
                setlastname.clearFocus();
                // Fields that do not apply to the chosen identity are blanked, so values typed
                // under another identity are not saved. Teacher keeps school only, and other keeps
                // none of them.
                if (identity.equals("teacher")) {
                    start_year = "";
                    start_month = "";
                    set_student_id.setText("");
                    set_class_education.setText("");
                    set_class_no.setText("");
                }else if(identity.equals("other")){
                    set_school.setText("");
                    start_year="";
                    start_month="";
                    set_student_id.setText("");
                    set_class_education.setText("");
                    set_class_no.setText("");
                }

                // The full name is built from the field texts, not from the fetched lastname and
                // firstname, so edits made in the dialog are used.
                fullname=get_fullname(setfirstname.getText().toString(),setlastname.getText().toString());

                getMyApplication();
                // The logged-in user's name and the welcome text are updated before the save
                // request, and no matter how it turns out.
                MainApplication.getLoginUser().setUserName(fullname);
                getMyApplication();
                welcomeTextView.setText(String.format(getResources().getString(R.string.textview_welcome), " " + MainApplication.getLoginUser().getUserName()));

                Thread t = new Thread() {
                    @Override
                    public void run() {
                        HttpClient client = new DefaultHttpClient();
                        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
                        HttpResponse response;
                        JSONObject json = new JSONObject();

                        try {
                            String url = ServiceContext.SET_GUESTUSER_DATA;
                            Log.v(TAG, url);
                            HttpPost post = new HttpPost(url);
                            post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                            // POST的資料內容
                            json.put("user ID", getUserInfoString());
                            json.put("lastname", setlastname.getText().toString());
                            json.put("firstname", setfirstname.getText().toString());
                            json.put("fullname", fullname);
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
                            Log.i("jason Object", json.toString());

                            List<NameValuePair> nameValuePairs =
                                    new ArrayList<NameValuePair>();
                            nameValuePairs.add(new BasicNameValuePair("req",
                                    json.toString()));
                            Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
                            post.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                                    "UTF-8"));
                            response = client.execute(post);

                            if (response != null) {
                                InputStream in = response.getEntity().getContent(); //Get the data in the entity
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
                    // The UI thread waits for the save request before scheduling the dismiss.
                    t.join();

                } catch (InterruptedException e) {
                }

                // The dismiss runs 100 ms later through the main-thread handler. The dismiss
                // listener removes the pending runnable in case the dialog was closed some other
                // way first.
                final Handler handler  = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if(alertDialog.isShowing())
                            alertDialog.dismiss();
                    }
                };

                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        handler.removeCallbacks(runnable);
                    }
                });

                handler.postDelayed(runnable, 100);
                // The course list is fetched only the first time any of the four buttons closes
                // the dialog. After that the flag stays false.
                if(initUpdateCheck) {
                    getCoursesLmFromServer();
                }
                initUpdateCheck = false;
            }
        });

        //取消按鈕，關閉本視窗
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                if(initUpdateCheck) {
                    getCoursesLmFromServer();
                }
                initUpdateCheck = false;
            }
        });

        page2_confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Focus is cleared on the underline views here, not on the input fields, so no
                // field focus handler runs on this path.
                set_counties_underline.clearFocus();
                set_school_underline.clearFocus();
                set_inschool_year_underline.clearFocus();
                set_student_id_underline.clearFocus();
                set_class_education_underline.clearFocus();
                set_student_id_underline.clearFocus();
                // This page-2 confirm repeats the page-1 confirm step for step, and the two must
                // stay identical. Either button saves the whole form from both pages.
                if (identity.equals("teacher")) {
                    start_year = "";
                    start_month = "";
                    set_student_id.setText("");
                    set_class_education.setText("");
                    set_class_no.setText("");
                }else if(identity.equals("other")){
                    set_school.setText("");
                    start_year="";
                    start_month="";
                    set_student_id.setText("");
                    set_class_education.setText("");
                    set_class_no.setText("");
                }

                fullname=get_fullname(setfirstname.getText().toString(),setlastname.getText().toString());

                getMyApplication();
                MainApplication.getLoginUser().setUserName(fullname);

                getMyApplication();
                welcomeTextView.setText(String.format(getResources().getString(R.string.textview_welcome), " " + MainApplication.getLoginUser().getUserName()));

                Thread t = new Thread() {
                    @Override
                    public void run() {
                        HttpClient client = new DefaultHttpClient();
                        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
                        HttpResponse response;
                        JSONObject json = new JSONObject();

                        try {
                            String url = ServiceContext.SET_GUESTUSER_DATA;
                            Log.v(TAG, url);
                            HttpPost post = new HttpPost(url);
                            post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                            // POST的資料內容
                            json.put("user ID", getUserInfoString());
                            json.put("lastname", setlastname.getText().toString());
                            json.put("firstname", setfirstname.getText().toString());
                            json.put("fullname", fullname);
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
                            Log.i("jason Object", json.toString());

                            List<NameValuePair> nameValuePairs =
                                    new ArrayList<NameValuePair>();
                            nameValuePairs.add(new BasicNameValuePair("req",
                                    json.toString()));
                            Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
                            post.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                                    "UTF-8"));
                            response = client.execute(post);

                            if (response != null) {
                                InputStream in = response.getEntity().getContent(); //Get the data in the entity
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
                final Handler handler  = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if(alertDialog.isShowing())
                            alertDialog.dismiss();
                    }
                };

                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        handler.removeCallbacks(runnable);
                    }
                });

                handler.postDelayed(runnable, 100);
                if(initUpdateCheck) {
                    getCoursesLmFromServer();
                }
                initUpdateCheck = false;
            }
        });

        page2_cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                if(initUpdateCheck) {
                    getCoursesLmFromServer();
                }
                initUpdateCheck = false;
            }
        });

        //<<<<<<<<<<<<<<< conform data

        // ViewPager中對應RadioButton的改變事件
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The radio button is found by its child index, so the radio group's children must
                // be in the same order as the pages, with no other child views before them.
                radioGroup.check(radioGroup.getChildAt(position).getId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // radioText點擊事件跳轉到制定頁面
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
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
