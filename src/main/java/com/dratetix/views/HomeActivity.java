/*
 * First-run registration screen. Unless a stored flag shows this screen was already passed, it
 * collects a country code and phone number, requires the terms box, and sends them to the verify
 * call along with a stored push registration id and the device's Android id. When a connection
 * exists at start, it launches two background tasks. One obtains a GCM registration id and stores
 * it in shared preferences; the other loads the country list into the spinner and may preselect a
 * default. Choosing a country writes that country's getCountryISO() value into the country code
 * field. A parsed verify reply is saved to shared preferences, the first-run flag is cleared and
 * the main screen opens; request or parse failures show an alert instead.
 */
package com.dratetix.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.dratetix.R;
import com.dratetix.SosApplication;
import com.dratetix.common.Utils;
import com.dratetix.common.WriteLog;
import com.dratetix.phonewithcountrycode.Country;
import com.dratetix.phonewithcountrycode.CountryAdapter;
import com.dratetix.phonewithcountrycode.PhoneUtils;
import com.dratetix.retrofit.RestClient;
import com.dratetix.retrofit.RestError;
import com.dratetix.retrofit.RetrofitCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONObject;

import retrofit.client.Response;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText edtNumber;
    private Button btnVerify;
    private TextView tvtermsNcondition;
    private Typeface typeface;
    private EditText etCountryCode;
    private CheckBox chkTerms;
    private ProgressDialog progressDialog;
    /**
     * Created lazily on the task's background thread and reused if the task runs again.
     */
    private GoogleCloudMessaging gcm;
    private AsyncRegisterToken asyncRegisterToken;
    /**
     * Set by AsyncRegisterToken on a background thread and keeps its value when registration
     * throws. verifyDevice only logs it, reading the id from preferences instead.
     */
    private String regid = "";
    protected Spinner mSpinner;
    /**
     * Compared in the selection listener; while null, every selection overwrites the country code
     * field.
     */
    protected String mLastEnteredPhone;
    /**
     * Countries grouped by getCountryCode(), filled by AsyncPhoneInitTask. Several countries can
     * share one code, so each key holds a list.
     */
    protected SparseArray<ArrayList<Country>> mCountriesMap = new SparseArray<>();
    protected TextView mBtnLink;
    protected PhoneNumberUtil mPhoneNumberUtil = PhoneNumberUtil.getInstance();
    protected CountryAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a verify, start goes straight to the main screen.
        if (!SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISFIRSTTIME", true)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            // Returning here skips setContentView and init, so a finishing activity sets up no
            // views or tasks.
            return;
        }
        setContentView(R.layout.activity_home);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/montserrat_light.ttf");
        init();
    }

    private void init() {
        progressDialog = new ProgressDialog(this);
        // Back cancels the dialog, but touches outside it do not.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(getString(R.string.app_name));
        progressDialog.setMessage(getString(R.string.please_wait));
        btnVerify = (Button) findViewById(R.id.activity_home_btnVerify);
        edtNumber = (EditText) findViewById(R.id.activity_home_etnumber);
        chkTerms = (CheckBox) findViewById(R.id.activity_login_chkterms);
        tvtermsNcondition = (TextView) findViewById(R.id.activity_login_tv_terms);
        etCountryCode = (EditText) findViewById(R.id.activity_home_phone);
        SpannableString string = new SpannableString(getString(R.string.terms_condition));
        string.setSpan(new UnderlineSpan(), 0, string.length(), 0);
        tvtermsNcondition.setText(string);
        edtNumber.setTypeface(typeface);
        etCountryCode.setTypeface(typeface);
        btnVerify.setTypeface(typeface);
        btnVerify.setOnClickListener(this);
        tvtermsNcondition.setOnClickListener(this);
        mSpinner = (Spinner) findViewById(R.id.activity_home_spinner);
        mSpinner.setOnItemSelectedListener(mOnItemSelectedListener);

        mAdapter = new CountryAdapter(this);
        mSpinner.setAdapter(mAdapter);

        // Only the first character may be a non-digit (e.g. the leading '+')
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    // dstart is where the text goes in the field, not the character's index. Text
                    // inserted at position 0 passes whole, e.g. setText from the spinner. Any
                    // non-digit inserted later, such as 'a' after '+1', makes the empty return
                    // drop that whole insertion.
                    if (dstart > 0 && !Character.isDigit(c)) {
                        return "";
                    }
                }
                // Returning null keeps the source text as typed.
                return null;
            }
        };

        tvtermsNcondition.setPaintFlags(tvtermsNcondition.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        etCountryCode.setFilters(new InputFilter[]{filter});
        // Without a connection neither task runs, so the spinner stays empty and no id is fetched
        // until the activity is created again.
        if (Utils.isInternetAvail(this)) {
            // The token is fetched only while no id is stored; the country list loads each time.
            if (TextUtils.isEmpty(SosApplication.getInstance().getSharedPreferences().getString("PREF_GCM_REG_ID", ""))) {
                asyncRegisterToken = new AsyncRegisterToken();
                asyncRegisterToken.execute();
            }
            // Passes the field's current text; the task picks a default country only when it is
            // empty.
            new AsyncPhoneInitTask(this).execute(etCountryCode.getText().toString());
        } else {
            Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.some_error_occurred),HomeActivity.this);
        }

    }


    @Override
    public void onClick(View v) {
        // Checks run in order: an empty number is reported before an unticked terms box, and only
        // when both pass is verifyDevice reached.
        if (v == btnVerify) {
            if (!TextUtils.isEmpty(edtNumber.getText().toString())) {
                if (chkTerms.isChecked()) {
                    verifyDevice();
                } else {
                    Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.alert_terms_condition), this);
                }
            } else {
                Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.empty_mobile_number), this);
            }
        } else if (v == tvtermsNcondition) {
            startActivity(new Intent(this, TermsConditionActivity.class));
            overridePendingTransition(R.anim.anim_right_in, R.anim.anim_left_out);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Registers with GCM off the main thread, because register is a blocking network call, and
     * stores the id once back on the main thread.
     */
    private class AsyncRegisterToken extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(HomeActivity.this);
                }
                // On IOException regid keeps its earlier value, normally empty, which
                // onPostExecute reports as an alert.
                regid = gcm.register("YOUR_GCM_SENDER_ID");
                WriteLog.E(HomeActivity.class.getSimpleName(), regid);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return regid;
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);
            // The id is stored only when the task was not cancelled. The stored id stops init from
            // registering again on later launches.
            if (!isCancelled()) {
                try {
                    if (!TextUtils.isEmpty(regid)) {
                        SharedPreferences.Editor editor = SosApplication.getInstance().getSharedPreferences().edit();
                        editor.putString("PREF_GCM_REG_ID", regid);
                        editor.commit();
                    } else {
                        Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.lbl_alert_empty_gcm),  HomeActivity.this);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the progress dialog, builds the phone key and sends the verify request. Success,
     * failure and no connection each dismiss the dialog again.
     */
    private void verifyDevice() {
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
        final String CountyCode = etCountryCode.getText().toString();
        // Code and number are joined with '@', e.g. '+1' and '5550100' give '+1@5550100'. This
        // string is both sent and stored as PREF_CONTACTWITHCOUNTRYCODE.
        final String Phone = CountyCode + "@" + edtNumber.getText().toString();
        if (Utils.isInternetAvail(this)) {
        	
        	
         // The url is only logged; the request passes the same four parts as separate arguments.
         String url = SosApplication.getInstance().getSharedPreferences().getString("PREF_GCM_REG_ID", "")
                + "/" + SosApplication.getInstance().getAndroid_id() + "/android/" + Phone;
        WriteLog.E("regid", regid);
            WriteLog.E(HomeActivity.class.getSimpleName(), url);
            // If registration has not finished or produced no id, the empty default from
            // preferences is sent as the id.
            RestClient.getInstance().getApiService().verify(SosApplication.getInstance().getSharedPreferences().getString("PREF_GCM_REG_ID", ""), SosApplication.getInstance().getAndroid_id(), "android", Phone, new RetrofitCallback<Response>() {

                @Override
                public void success(Response response, RestError restError) {
                	String res = Utils.getStringFromResponse(response);
                	// Dismissed before parsing, so the dialog also closes when parsing throws. The
                	// catch below then reports the failure as failure() does.
                	if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    try {
                    	JSONObject jParent = new JSONObject(res);
                        JSONObject jsonSetting = jParent.getJSONObject("settings");
                        SharedPreferences.Editor editor = SosApplication.getInstance().getSharedPreferences().edit();
                        // When success is true, values are stored only if phone_no is present;
                        // otherwise only the first-run flag below changes before moving on.
                        if (jsonSetting.getBoolean("success")) {
                            if (jsonSetting.has("phone_no")) {
                                editor.putString("PREF_ACTION", jsonSetting.getString("action"));
                                editor.putString("PREF_EMERGANCY_CONTACT", jsonSetting.getString("phone_no"));
                                editor.putString("PREF_SECONDARYCONTACT", jsonSetting.getString("call_number"));
                                editor.putString("PREF_ACCOUNT_ID", jsonSetting.getString("account_id"));
                                editor.putBoolean("PREF_ISREGISTER", true);
                                editor.putString("PREF_CONTACT", edtNumber.getText().toString());
                                editor.putString("PREF_COUNTRYCODE", etCountryCode.getText().toString());
                                editor.putString("PREF_CONTACTWITHCOUNTRYCODE", Phone);

                                // The call_number is added to the device contacts under a fixed
                                // name, only when no contact already has it.
                                if (!Utils.contactExists(HomeActivity.this, jsonSetting.getString("call_number"))) {
                                    Utils.addContact("My SOS Family", jsonSetting.getString("call_number"), HomeActivity.this);
                                }
                            }

                        } else {
                            // Each value here is read with getString, so a missing key throws into
                            // the catch. Nothing is then committed, the first-run flag stays set,
                            // and the failure alert is shown.
                            editor.putBoolean("PREF_ISREGISTER", false);
                            editor.putString("PREF_CONTACT", edtNumber.getText().toString());
                            editor.putString("PREF_COUNTRYCODE", etCountryCode.getText().toString());
                            editor.putString("PREF_CONTACTWITHCOUNTRYCODE", Phone);
                            editor.putString("PREF_ACTION", jsonSetting.getString("action"));
                            editor.putString("PREF_EMERGANCY_CONTACT", jsonSetting.getString("phone_no"));
                            editor.putString("PREF_SECONDARYCONTACT", jsonSetting.getString("call_number"));
                            editor.putString("PREF_ACCOUNT_ID", jsonSetting.getString("account_id"));
                            editor.putString("PREF_PARAM", jsonSetting.getString("params"));
                            Toast.makeText(getApplicationContext(), jsonSetting.getString("message"), Toast.LENGTH_LONG).show();
                        }
                        // Clearing this flag makes onCreate skip this screen on later launches; it
                        // is cleared for both a true and a false success value.
                        editor.putBoolean("PREF_ISFIRSTTIME", false);
                        editor.commit();
                        startActivity(new Intent(HomeActivity.this, MainActivity.class));
                        // finish removes this screen from the back stack, so Back from the main
                        // screen does not return here.
                        finish();
                        overridePendingTransition(R.anim.anim_right_in, R.anim.anim_left_out);
					} catch (Exception e) {
						e.printStackTrace();
						failure((RestError) null);
					}
				}

				@Override
				public void failure(RestError restError) {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
						Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.alert_fail_register), HomeActivity.this);	
				}
			}); 
					

        } else {
            // The dialog was shown at the top of this method, so it is dismissed before the
            // no-connection alert.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.some_error_occurred), HomeActivity.this);
        }
    }



    /**
     * Builds the country list off the main thread, filling mCountriesMap as it goes, and hands the
     * list to the adapter on the main thread.
     */
    protected class AsyncPhoneInitTask extends AsyncTask<String, Void, ArrayList<Country>> {
        private Context mContext;
        /**
         * -1 means no default was found; onPostExecute then leaves the spinner's selection alone.
         */
        private int mSpinnerPosition = -1;

        public AsyncPhoneInitTask(Context context) {
            mContext = context;
        }


        @Override
        protected ArrayList<Country> doInBackground(String... params) {
            ArrayList<Country> data = new ArrayList<>(233);
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(
                        new InputStreamReader(mContext.getApplicationContext().getAssets().open("countries.dat"), "UTF-8"));

                // read one country per line until end of file
                String mLine;
                int pos = 0;
                // Each line becomes one Country with pos as its index, so list order matches
                // adapter positions.
                while ((mLine = reader.readLine()) != null) {
                    Country c = new Country(mContext, mLine, pos);
                    data.add(c);

                    // Grouping by code lets a later lookup reach every country that shares it.
                    ArrayList<Country> list = mCountriesMap.get(c.getCountryCode());
                    if (list == null) {
                        list = new ArrayList<>();
                        mCountriesMap.put(c.getCountryCode(), list);
                    }
                    list.add(c);

                    pos++;
                }
            } catch (IOException e) {
            } finally {
                // A read error is swallowed, so the task returns whatever lines were read before
                // it, possibly none.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }


            // A default country is picked only when the field was empty when the task started.
            if (TextUtils.isEmpty(params[0])) {
                String countryRegion = PhoneUtils.getCountryRegionFromPhone(mContext);
                int code = mPhoneNumberUtil.getCountryCodeForRegion(countryRegion);
                code = 44;
                ArrayList<Country> list = mCountriesMap.get(code);
                if (list != null) {
                    for (Country c : list) {
                        // Among countries sharing the code, the one with priority 0 is chosen, and
                        // its getNum value becomes the spinner position.
                        if (c.getPriority() == 0) {
                            mSpinnerPosition = c.getNum();
                            break;
                        }
                    }
                }
            }


            return data;
        }

        @Override
        protected void onPostExecute(ArrayList<Country> countries) {
            // The adapter is filled here, on the main thread, rather than in doInBackground.
            mAdapter.addAll(countries);
            // Position 0 is skipped as well as -1. setSelection fires the item listener, which
            // fills the country code field.
            if (mSpinnerPosition > 0) {
                mSpinner.setSelection(mSpinnerPosition);
            }
        }
    }

    /**
     * Runs on every selection, including ones made by code.
     */
    protected AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Country c = (Country) mSpinner.getItemAtPosition(position);
            // The field is overwritten with getCountryISO() unless mLastEnteredPhone already
            // starts with it. Resetting mLastEnteredPhone to null afterwards makes the next
            // selection overwrite again.
            if (mLastEnteredPhone == null || !mLastEnteredPhone.startsWith(c.getCountryISO())) {
                etCountryCode.getText().clear();
                etCountryCode.setText(c.getCountryISO());
                mLastEnteredPhone = null;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    


}
