/*
 * Shows the settings screen: feature switches saved to the app's shared preferences, info dialogs,
 * a country-code and phone-number form for registering the device, and a link to a Bluetooth
 * screen. onCreateView asks for the Bluetooth headset proxy and calls init, which finds the views,
 * fills the switches from preferences, attaches listeners and starts AsyncPhoneInitTask to load
 * the country spinner. Switch changes go through onCheckedChanged, which writes preferences and
 * starts or stops background services. verifyDevice posts the number to the server and saves the
 * reply before restarting MainActivity. Bluetooth on/off broadcasts, registered in onStart and
 * removed in onStop, lock or unlock the remote trigger switch.
 */
package com.dratetix.fragments;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dratetix.R;
import com.dratetix.SosApplication;
import com.dratetix.common.Utils;
import com.dratetix.phonewithcountrycode.Country;
import com.dratetix.phonewithcountrycode.CountryAdapter;
import com.dratetix.retrofit.RestClient;
import com.dratetix.retrofit.RestError;
import com.dratetix.retrofit.RetrofitCallback;
import com.dratetix.services.AudioHeadSetService;
import com.dratetix.services.BluetoothConnectService;
import com.dratetix.services.PowerButtonLongPressService;
import com.dratetix.views.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import retrofit.client.Response;

public class SettingFragment extends Fragment implements OnClickListener, OnCheckedChangeListener {

	private View view;
	private Button btnVarify;
	/**
	 * etCountryCode holds the code part of the number; it is filled from the spinner selection and
	 * stored as PREF_COUNTRYCODE after verification.
	 */
	private EditText etMobile, etCountryCode;

	private SwitchCompat scAutocallSync, scCheckInSync, scTimerSync, scRemoteTrigger, scDisableLock, scEnableVoiceRecognization ,scEnablePowerButton;
	private ImageView imgAutocallSync, imgCheckInSync, imgTimerSync, imgRemoteTriger, imgBluetooth, imgVoiceRecognization, imgDisableLock,imgPowerButton;
	private ImageButton imgSettingBluetooth;
	private ProgressDialog progressDialog;
	private TextView tvChangeVoiceText;
	protected CountryAdapter mAdapter;
	/**
	 * Read by the spinner listener to decide whether to overwrite the country code field; in this
	 * class it is only ever set to null.
	 */
	protected String mLastEnteredPhone;
	protected Spinner mSpinner;
	/**
	 * Countries grouped by getCountryCode(), filled by AsyncPhoneInitTask; several countries can
	 * share one key.
	 */
	protected SparseArray<ArrayList<Country>> mCountriesMap = new SparseArray<ArrayList<Country>>();
	/**
	 * Maps each country's getCountryISO() value to its index in countryList, so a saved country
	 * code can be turned back into a spinner position.
	 */
	HashMap<String, Integer> countryPosition = new HashMap<String, Integer>();
	/**
	 * Countries in file order; rebuilt on every AsyncPhoneInitTask run.
	 */
	ArrayList<Country> countryList = new ArrayList<Country>();
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Headset proxy from the profile listener; null until the service connects and again after it
	 * disconnects.
	 */
	private BluetoothHeadset mBluetoothHeadset;
	/**
	 * Profile id passed back to closeProfileProxy in onDestroyView; set only by the listener
	 * callbacks.
	 */
	private int mProfile;
	/**
	 * Request code for the overlay-permission settings screen; onActivityResult matches on it.
	 */
	public static final int REQUEST_CODE = 10101;
	boolean mServiceBound = false;

	/**
	 * Receives the headset proxy requested in onCreateView; only HEADSET events change state.
	 */
	private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {

		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			if (profile == BluetoothProfile.HEADSET) {
				mBluetoothHeadset = (BluetoothHeadset) proxy;
				mProfile = profile;
			}
		}

		public void onServiceDisconnected(int profile) {
			if (profile == BluetoothProfile.HEADSET) {
				mBluetoothHeadset = null;
				mProfile = profile;
			}
		}
	};

	protected OnItemSelectedListener mOnItemSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// The item comes from the spinner's adapter, which AsyncPhoneInitTask fills with
			// Country objects.
			Country c = (Country) mSpinner.getItemAtPosition(position);

			// The field is rewritten unless the last entered number already starts with this
			// country's ISO value; with mLastEnteredPhone null, every selection replaces it.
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

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// init reads child views from this field, so it must be set before init runs.
		view = inflater.inflate(R.layout.fragment_setting, null);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Devices without Bluetooth return a null adapter; the proxy request and the later
		// closeProfileProxy are both skipped then.
		if (mBluetoothAdapter != null)
			mBluetoothAdapter.getProfileProxy(getActivity(), mProfileListener,
					BluetoothProfile.HEADSET);
		init();
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Re-reads the stored flag each time the fragment starts; the attached listener fires only
		// if the stored value differs from the switch's current state.
		if (scRemoteTrigger != null)
			scRemoteTrigger.setChecked(SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SETTING_REMOTE_TRIGGER_SYNC", false));
		IntentFilter intentFilter_ON = new IntentFilter("BLUTOOTH_ON");
		IntentFilter intentFilter_OFF = new IntentFilter("BLUTOOTH_OFF");
		// One receiver is registered for both actions; the single unregister in onStop removes it
		// for both.
		getActivity().registerReceiver(broadcastReceiver, intentFilter_ON);
		getActivity().registerReceiver(broadcastReceiver, intentFilter_OFF);
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Binds the views, loads saved state and attaches listeners; it depends on the inflated view
	 * in the view field and on the host being a MainActivity.
	 */
	private void init() {
		((MainActivity)getActivity()).setToolbarText(getString(R.string.page_setting));
		((MainActivity)getActivity()).isBackEnable(false);
		// Shared by verifyDevice and its callbacks, which all show or dismiss this same dialog.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setTitle(getString(R.string.app_name));
		progressDialog.setMessage(getString(R.string.please_wait));

		etMobile = (EditText) view.findViewById(R.id.fragment_setting_etnumber);
		btnVarify = (Button) view.findViewById(R.id.fragment_setting_btnVerify);

		scAutocallSync = (SwitchCompat) view.findViewById(R.id.fragment_setting_scautocallSync);
		scTimerSync = (SwitchCompat) view.findViewById(R.id.fragment_setting_sctimerSync);
		scCheckInSync = (SwitchCompat) view.findViewById(R.id.fragment_setting_sccheckInSync);
		scRemoteTrigger = (SwitchCompat) view.findViewById(R.id.fragment_setting_scRemoteTrigger);
		scDisableLock = (SwitchCompat) view.findViewById(R.id.fragment_setting_scdisablelock);
		scEnableVoiceRecognization = (SwitchCompat) view.findViewById(R.id.fragment_setting_sc_voicerecognization);
		scEnablePowerButton = (SwitchCompat) view.findViewById(R.id.fragment_setting_scPowerButton);

		imgAutocallSync = (ImageView) view.findViewById(R.id.fragment_setting_ivautocallSync);
		imgCheckInSync = (ImageView) view.findViewById(R.id.fragment_setting_ivcheckInSync);
		imgTimerSync = (ImageView) view.findViewById(R.id.fragment_setting_ivtimerSync);
		imgRemoteTriger = (ImageView) view.findViewById(R.id.fragment_setting_ivRemoteTrigger);
		imgBluetooth = (ImageView) view.findViewById(R.id.fragment_setting_ivbluetooth);
		imgVoiceRecognization = (ImageView) view.findViewById(R.id.fragment_setting_ivvoicerecogization);
		imgDisableLock = (ImageView) view.findViewById(R.id.fragment_setting_ivdisablelock);
		imgSettingBluetooth = (ImageButton) view.findViewById(R.id.fragment_setting_img_bluetooth);
		imgPowerButton = (ImageView) view.findViewById(R.id.fragment_setting_ivPowerButton);

		tvChangeVoiceText =(TextView)view.findViewById(R.id.fragment_setting_tv_change_voice_text);
		// The switches get their saved values before any listener is attached, so these setChecked
		// calls do not reach onCheckedChanged and start or stop no services.
		scAutocallSync.setChecked(SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SETTING_AUTOCALL_SYNC", false));
		scTimerSync.setChecked(SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SETTING_TIMER_SYNC", false));
		scCheckInSync.setChecked(SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SETTING_CHECKIN_SYNC", false));
		scRemoteTrigger.setChecked(SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SETTING_REMOTE_TRIGGER_SYNC", false));
		scDisableLock.setChecked(SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SETTING_DISABLE_LOCK_SYNC", false));
		scEnableVoiceRecognization.setChecked(SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SETTING_VOICE_RECOGNIZATION", false));
		scEnablePowerButton.setChecked(SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SETTING_POWER_BUTTON", false));

		scCheckInSync.setOnCheckedChangeListener(this);
		scAutocallSync.setOnCheckedChangeListener(this);
		scTimerSync.setOnCheckedChangeListener(this);
		scRemoteTrigger.setOnCheckedChangeListener(this);
		scDisableLock.setOnCheckedChangeListener(this);
		scEnableVoiceRecognization.setOnCheckedChangeListener(this);
		scEnablePowerButton.setOnCheckedChangeListener(this);

		imgAutocallSync.setOnClickListener(this);
		imgTimerSync.setOnClickListener(this);
		imgCheckInSync.setOnClickListener(this);
		imgRemoteTriger.setOnClickListener(this);
		imgBluetooth.setOnClickListener(this);
		imgVoiceRecognization.setOnClickListener(this);
		imgDisableLock.setOnClickListener(this);
		imgPowerButton.setOnClickListener(this);
		imgSettingBluetooth.setOnClickListener(this);
		btnVarify.setOnClickListener(this);
		tvChangeVoiceText.setOnClickListener(this);


		// A phone number saved by an earlier verifyDevice call is shown again; an empty stored
		// value leaves the field as the layout defines it.
		if (!TextUtils.isEmpty(SosApplication.getInstance().getSharedPreferences().getString("PREF_CONTACT", ""))) {
			etMobile.setText(SosApplication.getInstance().getSharedPreferences().getString("PREF_CONTACT", ""));

		}

		mSpinner = (Spinner)view.findViewById(R.id.fragment_setting_spinner);
		mSpinner.setOnItemSelectedListener(mOnItemSelectedListener);
		mAdapter = new CountryAdapter(getActivity());
		mSpinner.setAdapter(mAdapter);
		etCountryCode = (EditText) view.findViewById(R.id.fragment_setting_phone);

		// Accepts any character typed at the start of the field, but anything inserted at a later
		// position must be all digits. For example typing "+" into an empty field is kept, while
		// pasting "1a" after "+" returns "" and drops the whole paste; returning null keeps the
		// input unchanged.
		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					char c = source.charAt(i);

					if (dstart > 0 && !Character.isDigit(c)) {
						return "";
					}
				}
				return null;
			}
		};

		etCountryCode.setFilters(new InputFilter[] { filter });
		// The field's text at this moment is passed in; when it is empty, the task restores the
		// stored country code's spinner position.
		new AsyncPhoneInitTask(getActivity()).execute(new String[] { etCountryCode.getText().toString() });

		// While Bluetooth is already on, the remote trigger switch is locked; the broadcast
		// receiver changes this later.
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
			scRemoteTrigger.setEnabled(false);
	}

	/**
	 * Clicks are matched by view identity; the info icons each open the notice dialog with their
	 * own title and text.
	 */
	@Override
	public void onClick(View v) {
		if (v == btnVarify)
			verifyDevice();
		else if (v == imgAutocallSync)
			displayNoticDialog(getString(R.string.autocallsync), getString(R.string.dialog_autocall_desc));
		else if (v == imgCheckInSync)
			displayNoticDialog(getString(R.string.checkinsync), getString(R.string.dialog_checkin_desc));
		else if (v == imgTimerSync)
			displayNoticDialog(getString(R.string.timersync), getString(R.string.dialog_remotetimer_desc));
		else if (v == imgRemoteTriger)
			displayNoticDialog(getString(R.string.checkremotetrigger), getString(R.string.dialog_remote_trigger_desc));
		else if (v == imgDisableLock)
			displayNoticDialog(getString(R.string.disablelock), getString(R.string.dialog_disable_lock_desc));
		else if (v == imgPowerButton)
			displayNoticDialog(getString(R.string.check_power_button), getString(R.string.dialog_power_button_desc));
		else if (v == imgVoiceRecognization)
			displayNoticDialog(getString(R.string.enable_voice_recognization), getString(R.string.dialog_voice_recognization_desc));
		else if (v == imgBluetooth)
			displayNoticDialog(getString(R.string.enable_bluetooth), getString(R.string.dialog_bluetooth_desc));
		else if (v == imgSettingBluetooth) {
			((MainActivity)getActivity()).getImgInfo().setVisibility(View.GONE);
			((MainActivity)getActivity()).getImgRefrsh().setVisibility(View.VISIBLE);
			// The Bluetooth screen is added over this one and this fragment is hidden, not
			// removed; the back stack entry brings it back, which triggers onHiddenChanged(false)
			// to restore the toolbar.
			BluetoothFragment bluetoothFragment = new BluetoothFragment();
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.activity_main_container, bluetoothFragment, BluetoothFragment.class.getSimpleName());
			transaction.addToBackStack(SettingFragment.class.getSimpleName());
			transaction.hide(this);
			transaction.commit();
		}else if(v == tvChangeVoiceText){
			displayVoiceTextDialog();
		}
	}

	/**
	 * Registers the entered number with the server, saves the returned settings and restarts
	 * MainActivity; without network it shows an error dialog at once.
	 */
	private void verifyDevice() {

		if (progressDialog != null) {
			if (!progressDialog.isShowing())
				progressDialog.show();
		}
		// The progress dialog is shown before the network check, so the else branch dismisses it
		// again.
		if (Utils.isInternetAvail(getActivity())) {

			final String CountyCode = etCountryCode.getText().toString();
			// The server number joins code and number with "@"; for example code "+91" and number
			// "9876543210" give "+91@9876543210", which is also saved as
			// PREF_CONTACTWITHCOUNTRYCODE.
			final String Phone = CountyCode + "@" + etMobile.getText().toString();
			String s = SosApplication.getInstance().getAndroid_id() + "&devicetoken=" + SosApplication.getInstance().getSharedPreferences().getString("PREF_GCM_REG_ID", "") + "&type=Android" + "&number=" + Phone;
			// Sends the stored push token, the device id, the literal "android" and the combined
			// number; the callback runs after the request completes.
			RestClient.getInstance().getApiService().verify(SosApplication.getInstance().getSharedPreferences().getString("PREF_GCM_REG_ID", ""), SosApplication.getInstance().getAndroid_id(), "android", Phone, new RetrofitCallback<Response>() {
				@Override
				public void success(Response response, RestError restError) {
					final String res = Utils.getStringFromResponse(response);
					// The progress dialog is dismissed before parsing; a parse error is reported
					// as failure() does.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					try {
						// The reply must contain a "settings" object with a boolean "success"; a
						// missing key throws and is handled in the catch below.
						JSONObject json = new JSONObject(res);
						JSONObject jsonSetting = json.getJSONObject("settings");

						final SharedPreferences.Editor editor = SosApplication.getInstance().getSharedPreferences().edit();
						// On success the fields are saved and the device marked registered only
						// when phone_no is present; a success without phone_no commits no changes
						// but still restarts the activity.
						if (jsonSetting.getBoolean("success")) {
							if (jsonSetting.has("phone_no")) {
								editor.putString("PREF_ACTION", jsonSetting.getString("action"));
								editor.putString("PREF_EMERGANCY_CONTACT", jsonSetting.getString("phone_no"));
								editor.putString("PREF_SECONDARYCONTACT", jsonSetting.getString("call_number"));
								editor.putString("PREF_ACCOUNT_ID", jsonSetting.getString("account_id"));
								editor.putString("PREF_CONTACT", etMobile.getText().toString());
								editor.putString("PREF_COUNTRYCODE", etCountryCode.getText().toString());
								editor.putString("PREF_CONTACTWITHCOUNTRYCODE", Phone);
								editor.putBoolean("PREF_ISREGISTER", true);
								// Adds the returned call_number to the phone's contacts under a
								// fixed name unless a contact with that number already exists.
								if (!Utils.contactExists(getActivity(), jsonSetting.getString("call_number"))) {
									Utils.addContact("My SOS Family", jsonSetting.getString("call_number"), getActivity());
								}
							}
						} else {
							editor.putString("PREF_CONTACT", etMobile.getText().toString());
							editor.putString("PREF_COUNTRYCODE", etCountryCode.getText().toString());
							editor.putString("PREF_CONTACTWITHCOUNTRYCODE", Phone);
							editor.putBoolean("PREF_ISREGISTER", false);
							editor.putString("PREF_ACTION", jsonSetting.getString("action"));
							editor.putString("PREF_EMERGANCY_CONTACT", jsonSetting.getString("phone_no"));
							editor.putString("PREF_SECONDARYCONTACT", jsonSetting.getString("call_number"));
							editor.putString("PREF_ACCOUNT_ID", jsonSetting.getString("account_id"));
							editor.putString("PREF_PARAM", jsonSetting.getString("params"));
						}
						// All edits are committed together before the activity restarts, so the
						// new MainActivity reads the updated values.
						editor.commit();
						// Starting a fresh MainActivity and finishing the current one reloads the
						// app with the saved registration state.
						startActivity(new Intent(getActivity(), MainActivity.class));
						getActivity().finish();
						getActivity().overridePendingTransition(R.anim.anim_right_in, R.anim.anim_left_out);
					} catch (Exception e) {
						e.printStackTrace();
						// Reuses the failure path so a malformed reply shows the same
						// registration-failed dialog as a request error.
						failure((RestError) null);
					}

				}

				@Override
				public void failure(RestError restError) {
					if (progressDialog != null && progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.alert_fail_register), getActivity());
				}
			});

		} else {
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.some_error_occurred), getActivity());
		}
	}

	/**
	 * One editor collects the change for whichever switch fired and is committed once at the end;
	 * switches other than those listed change nothing.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences.Editor editor = SosApplication.getInstance().getSharedPreferences().edit();
		if (buttonView == scAutocallSync) {
			if (isChecked)
				displayNoticDialog(getString(R.string.dialog_autocall_title), getString(R.string.dialog_autocall_desc));
			editor.putBoolean("PREF_SETTING_AUTOCALL_SYNC", isChecked);
		}
		else if (buttonView == scCheckInSync)
			editor.putBoolean("PREF_SETTING_CHECKIN_SYNC", isChecked);
		else if (buttonView == scTimerSync)
			editor.putBoolean("PREF_SETTING_TIMER_SYNC", isChecked);
		else if (buttonView == scRemoteTrigger) {
			editor.putBoolean("PREF_SETTING_REMOTE_TRIGGER_SYNC", isChecked);
			// The remote trigger runs two services together: both start when switched on and both
			// stop when switched off, after which the widget is refreshed to match.
			Intent intent = new Intent(getActivity(), BluetoothConnectService.class);
			Intent intent_audioservice = new Intent(getActivity(), AudioHeadSetService.class);
			if (isChecked) {
				getActivity().startService(intent);
				getActivity().startService(intent_audioservice);
			} else {
				getActivity().stopService(intent);
				getActivity().stopService(intent_audioservice);
			}
			Utils.updateAppWidgetRemoteTrigger(getActivity());
		} else if (buttonView == scDisableLock)
			editor.putBoolean("PREF_SETTING_DISABLE_LOCK_SYNC", isChecked);
		else if (buttonView == scEnableVoiceRecognization)
			editor.putBoolean("PREF_SETTING_VOICE_RECOGNIZATION", isChecked);
		else if (buttonView == scEnablePowerButton) {
			// The preference is stored as true even when overlay permission is still missing; if
			// the user then denies it, onActivityResult unchecks the switch, which re-enters this
			// method with false, saves false and stops the service.
			editor.putBoolean("PREF_SETTING_POWER_BUTTON", isChecked);
			if (isChecked) {
				if (checkDrawOverlayPermission()) {
					getActivity().startService(new Intent(getActivity(), PowerButtonLongPressService.class));
				}
			} else {
				getActivity().stopService(new Intent(getActivity(), PowerButtonLongPressService.class));
			}
		}
		editor.commit();

	}

	/**
	 * Builds a full-width dialog with a transparent background from dialog_settings; the view with
	 * id dialog_setting_btnBack closes it.
	 */
	private void displayNoticDialog(String title, String message) {

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_settings);
		LayoutParams params = dialog.getWindow().getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(params);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		TextView tvheader = (TextView) dialog.findViewById(R.id.dialog_setting_btnBack);
		TextView tvtitle = (TextView) dialog.findViewById(R.id.dialog_setting_tvtile);
		TextView tvdesc = (TextView) dialog.findViewById(R.id.dialog_setting_tvmessage);
		// The font is loaded from assets each time a dialog opens and is applied only to the
		// message text.
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/montserrat_light.ttf");

		tvtitle.setText(title);
		tvdesc.setText(message);
		tvdesc.setTypeface(face);

		tvheader.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Lets the user edit the stored voice phrase, defaulting to "help me sos" when none is saved.
	 */
	private void displayVoiceTextDialog(){
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_change_voicetext);
		LayoutParams params = dialog.getWindow().getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(params);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		final EditText etTitle = (EditText)dialog.findViewById(R.id.dialog_change_voice_text_et_text);
		TextView tvSave = (TextView)dialog.findViewById(R.id.dialog_change_voice_text_btnSave);

		etTitle.setText(SosApplication.getInstance().getSharedPreferences().getString("PREF_PREDEFINE_VOICE_TEXT","help me sos"));
		tvSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty text is not saved; the dialog stays open and an alert is shown instead.
				if(!TextUtils.isEmpty(etTitle.getText().toString())) {
					SharedPreferences.Editor editor = SosApplication.getInstance().getSharedPreferences().edit();
					editor.putString("PREF_PREDEFINE_VOICE_TEXT",etTitle.getText().toString());
					editor.commit();
					dialog.dismiss();
				}else {
					Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.alert_enter_valid_text), getActivity());
				}
			}
		});
		dialog.show();
	}

	/**
	 * Loads the country list off the UI thread and hands it to the spinner adapter; it also fills
	 * the shared lookup fields used to restore a saved selection.
	 */
	protected class AsyncPhoneInitTask extends AsyncTask<String, Void, ArrayList<Country>> {
		private Context mContext;
		/**
		 * -1 means no saved position was found.
		 */
		private int mSpinnerPosition=-1;

		public AsyncPhoneInitTask(Context context) {
			mContext=context;
		}

		@Override
		protected ArrayList<Country> doInBackground(String... params) {
			ArrayList<Country> data = new ArrayList<Country>(233);
			BufferedReader reader=null;
			try {
				// countries.dat is read as UTF-8 with one country per line; each line's index
				// becomes that Country's position argument.
				reader = new BufferedReader(
						new InputStreamReader(mContext.getApplicationContext().getAssets().open("countries.dat"), "UTF-8"));

				// read the country list line by line until end of file
				String line;
				int i = 0;
				// Clearing first keeps countryList indexes matching the lines of this run, so
				// countryPosition values equal the spinner positions.
				countryList.clear();
				while ((line = reader.readLine()) != null) {
					Country c = new Country(mContext, line, i);
					data.add(c);

					ArrayList<Country> list = mCountriesMap.get(c.getCountryCode());
					if (list == null) {
						list = new ArrayList<Country>();
						mCountriesMap.put(c.getCountryCode(), list);
					}
					list.add(c);
					i++;
					countryList.add(c);
					// A later line with the same ISO value overwrites the earlier position.
					countryPosition.put(c.getCountryISO(), countryList.indexOf(c));
				}
			} catch (IOException e) {
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}
			// Only when the country code field was empty is the stored PREF_COUNTRYCODE looked up.
			// Because the spinner listener fills the field with getCountryISO() values, a code
			// saved by verifyDevice matches a key in countryPosition.
			if (TextUtils.isEmpty(params[0])) {
				String countryCode = SosApplication.getInstance().getSharedPreferences().getString("PREF_COUNTRYCODE", "");
				Integer position = countryPosition.get(countryCode);
				if (position != null) {
					mSpinnerPosition = position;
				}
			}
			return data;
		}

		@Override
		protected void onPostExecute(ArrayList<Country> data) {
			mAdapter.addAll(data);

			// Only positions above 0 are applied; with -1 the spinner keeps its default first
			// item.
			if (mSpinnerPosition > 0) {
				mSpinner.setSelection(mSpinnerPosition);
			}
		}
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the headset proxy requested in onCreateView.
		if (mBluetoothAdapter != null)
			mBluetoothAdapter.closeProfileProxy(mProfile, mBluetoothHeadset);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Runs when the Bluetooth screen is popped and this fragment shows again.
		if (!hidden) {
			if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SETTING_REMOTE_TRIGGER_SYNC", false)) {
				// The listener is detached while re-syncing the switch, so setting it does not run
				// onCheckedChanged and restart or stop the remote trigger services.
				scRemoteTrigger.setOnCheckedChangeListener(null);
				scRemoteTrigger.setChecked(SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SETTING_REMOTE_TRIGGER_SYNC", false));
				scRemoteTrigger.setOnCheckedChangeListener(this);
			}
			// The toolbar is put back to this screen's state, undoing the changes made before
			// opening the Bluetooth screen.
			if (getActivity() != null) {
				((MainActivity)getActivity()).getImgRefrsh().setVisibility(View.GONE);
				((MainActivity)getActivity()).isBackEnable(false);
				((MainActivity)getActivity()).setToolbarText(getString(R.string.page_setting));
				((MainActivity)getActivity()).getImgInfo().setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Returns true when the app may draw over other apps: always below Android M, otherwise per
	 * Settings.canDrawOverlays. When it returns false it has already opened the system
	 * overlay-permission screen, whose result arrives in onActivityResult.
	 */
	public boolean checkDrawOverlayPermission() {
		boolean isPermissionAllowed = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			// check if we already  have permission to draw over other apps
			if (!Settings.canDrawOverlays(getActivity())) {
				// if not construct intent to request permission
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getActivity().getPackageName()));
				// request permission via start activity for result
				startActivityForResult(intent, REQUEST_CODE);
				isPermissionAllowed = false;
			}
		}
		return isPermissionAllowed;
	}
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Permission is checked again on return because the result code of the settings screen is
		// not used.
		if (requestCode == REQUEST_CODE) {
			if(Settings.canDrawOverlays(getActivity())) {
				// permission was granted
				getActivity().startService(new Intent(getActivity(), PowerButtonLongPressService      .class));
			}else {
				// Unchecking fires onCheckedChanged, which saves false for the power button and
				// stops its service.
				scEnablePowerButton.setChecked(false);
			}
		}
	}

	/**
	 * Reacts to the app's custom "BLUTOOTH_ON" and "BLUTOOTH_OFF" actions, matched ignoring case;
	 * the remote trigger switch is disabled while Bluetooth is on and enabled when it goes off.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("BLUTOOTH_ON")) {
				scRemoteTrigger.setEnabled(false);
			} else if (intent.getAction().equalsIgnoreCase("BLUTOOTH_OFF")) {
				scRemoteTrigger.setEnabled(true);
			}
		}
	};
}
