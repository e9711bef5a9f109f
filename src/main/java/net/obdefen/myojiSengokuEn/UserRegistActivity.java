/*
 * Drives the new-player registration screen. It collects a surname, nickname, companion name and
 * sex, checks that the three text fields are not empty, and sends them with a freshly generated
 * UUID to the server on a background thread. The activity is itself the Runnable: registListener
 * shows a spinner and starts the thread, run stores the server reply in result and posts an empty
 * message, and handler then dismisses the spinner on the UI thread and branches on that reply.
 * Only the exact reply "success" saves the player to shared preferences and the user database and
 * moves on to GameStartActivity through CompletedListener. The other buttons show the privacy
 * policy or the terms of use, or close the screen, and the lifecycle methods start and stop the
 * background music.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.UUID;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.IneCrypt;

/**
 * Implements Runnable so that new Thread(this) runs the network call in run, keeping the blocking
 * request off the UI thread.
 */
public class UserRegistActivity extends TemplateActivity implements Runnable {

	/**
	 * Created anew on each valid submit in registListener and dismissed only in handler, so
	 * handler must never receive a message before a submit has shown it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Written by the background thread in run and read by handler after the message arrives; null
	 * means the request threw, and any other string is the raw server reply.
	 */
	String result;
	/**
	 * The user input fields are filled on the UI thread just before the thread starts, read by
	 * doRegist on the background thread, and read again by handler when saving; Thread.start makes
	 * the earlier writes visible to the new thread.
	 */
	String uuid = "";
	String myoji = "";
	String nickname = "";
	/**
	 * Defaults to "0"; registListener overwrites it on every submit from the radio group.
	 */
	String sex = "0";
	String spouseName = "";

	/**
	 * Assigned in onCreate; handler uses the data instance to look up the surname and the
	 * user-data instance to record the new resident and village history.
	 */
	MyojiSengokuData myojiSengokuData;
	SQLiteDatabase myojiSengokuDataDb;
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity, the UI
	 * thread, so handleMessage can touch dialogs and views even though run posts from a worker
	 * thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			// The spinner comes down first whatever the reply, so a failed request never leaves
			// the screen blocked.
			progressDialog.dismiss();
			String messageStr = "Could not register. Please retry later.";
			String title = "Information";

			// The null check must come first, or length() would throw when doRegist returned null
			// after an exception; a null, an empty reply and "fail" all get the same retry
			// message.
			if (result == null || result.length() == 0 || result.equals("fail")) {
				new AlertDialog.Builder(new ContextThemeWrapper(UserRegistActivity.this,
						R.style.MyDialogTheme)).setTitle(title).setMessage(messageStr)
						.setNeutralButton("OK", null).show()
						.setCanceledOnTouchOutside(false);
			} else if (result.equals("mailaddress-error")) {
				// This reply is told apart from the others but shows the same retry text held in
				// messageStr.
				title = "Information";
				new AlertDialog.Builder(new ContextThemeWrapper(UserRegistActivity.this,
						R.style.MyDialogTheme)).setTitle(title).setMessage(messageStr)
						.setNeutralButton("OK", null).show()
						.setCanceledOnTouchOutside(false);
			} else if (result.equals("success")) {
				SharedPreferences preferences = getSharedPreferences(getText(
						R.string.prefs_name).toString(), MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				// The UUID saved here is the one sent in this request, since registListener
				// generates a new one on every click.
				editor.putString(getText(R.string.uuid).toString(), uuid);
				editor.putString("sex", sex);
				editor.putString("nickname", nickname);
				editor.putString("myoji", myoji);
				// Stores a starting value of 500 through IneCrypt; this call does not go through
				// the editor above.
				IneCrypt.setInePoints(UserRegistActivity.this, 500L);

				// Records the player in the user database as the first resident; the companion
				// named in spouseName is saved only to preferences below.
				myojiSengokuUserData.insertResident(myoji, 2, "0", "1");

				// A result of 0 from getMyojiByKanji marks a surname not found in the data
				// database.
				int myojiId = myojiSengokuData.getMyojiByKanji(myoji);
				// Worked cases: id 0 keeps "3"; id 250 gives "1"; id 1500 gives "2". Exactly 1000
				// still gives "1", because the test is strictly greater than 1000.
				String spouseKind = "3";
				if (myojiId != 0) { // 苗字IDが0の場合、その他になる
					spouseKind = "1";
					if (myojiId > 1000) {
						spouseKind = "2";
					}
				}

				editor.putString("spouseKind", spouseKind);
				editor.putString("spouseName", spouseName);
				// commit writes synchronously and only here, so the earlier puts and the two below
				// reach storage together.
				editor.commit();

				// 村登場
				myojiSengokuUserData.insertVillageHistory(myoji
						+ " village was built.", "1");

				// The listener is attached to the neutral OK button; touching outside the dialog
				// does not close it, so the user moves on by pressing OK.
				CompletedListener completedListener = new CompletedListener();
				new AlertDialog.Builder(new ContextThemeWrapper(UserRegistActivity.this,
						R.style.MyDialogTheme))
						.setTitle("Information")
						.setMessage("Registration is finished.")
						.setNeutralButton("OK", completedListener).show()
						.setCanceledOnTouchOutside(false);
			} else {
				// Any reply other than the three recognised strings falls through to the same
				// retry dialog, so only an exact "success" saves anything.
				title = "Information";
				new AlertDialog.Builder(new ContextThemeWrapper(UserRegistActivity.this,
						R.style.MyDialogTheme)).setTitle(title).setMessage(messageStr)
						.setNeutralButton("OK", null).show()
						.setCanceledOnTouchOutside(false);
			}

		}
	};

	/**
	 * Reads all inputs on every click, validates them in order surname, nickname, companion name,
	 * and only starts the request when all three are non-empty.
	 */
	View.OnClickListener registListener = new View.OnClickListener() {
		public void onClick(View v) {
			EditText myojiText = (EditText) findViewById(R.id.myojiText);
			myoji = myojiText.getText().toString();
			EditText nicknameText = (EditText) findViewById(R.id.nicknameText);
			nickname = nicknameText.getText().toString();
			EditText spouseNameText = (EditText) findViewById(R.id.spouseNameText);
			spouseName = spouseNameText.getText().toString();

			// 性別
			RadioGroup sexGroup = (RadioGroup) findViewById(R.id.sexRadioGroup);
			// getCheckedRadioButtonId returns -1 when nothing is checked; that case, like any
			// button other than radio0, ends up as "1".
			int id = sexGroup.getCheckedRadioButtonId();
			if (id == R.id.radio0) {
				sex = "0";
			} else {
				sex = "1";
			}

			// A new UUID is made on every click, even when validation then fails, so each request
			// carries its own identifier and a retry after a failure sends a different one.
			uuid = UUID.randomUUID().toString();
			// Only the first empty field is reported; for example, with the surname and nickname
			// both blank the user sees only the surname message.
			if (myoji.length() == 0) {
				String messageStr = "Village name (Surname) is required";
				new AlertDialog.Builder(new ContextThemeWrapper(UserRegistActivity.this,
						R.style.MyDialogTheme)).setTitle("Information").setMessage(messageStr)
						.setNeutralButton("OK", null).show()
						.setCanceledOnTouchOutside(false);
			} else if (nickname.length() == 0) {
				String messageStr = "Nickname is required";
				new AlertDialog.Builder(new ContextThemeWrapper(UserRegistActivity.this,
						R.style.MyDialogTheme)).setTitle("Information").setMessage(messageStr)
						.setNeutralButton("OK", null).show()
						.setCanceledOnTouchOutside(false);
			} else if (spouseName.length() == 0) {
				String messageStr = "Please input Your companion’s name.";
				new AlertDialog.Builder(new ContextThemeWrapper(UserRegistActivity.this,
						R.style.MyDialogTheme)).setTitle("Information").setMessage(messageStr)
						.setNeutralButton("OK", null).show()
						.setCanceledOnTouchOutside(false);
			} else {
				// The dialog is not cancelable, so the user cannot dismiss it with the back key
				// while the thread runs; it stays up until handler dismisses it.
				progressDialog = new ProgressDialog(UserRegistActivity.this);
				progressDialog.setTitle("Connecting");
				progressDialog.setMessage("Please wait...");
				progressDialog.setIndeterminate(false);
				progressDialog.setCancelable(false);
				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
				// Starts the thread on this activity, which runs run and then doRegist off the UI
				// thread.
				new Thread(UserRegistActivity.this).start();
			}
		}
	};
	/**
	 * Shows the fixed privacy policy text in a dialog; it does not change any state of the screen.
	 */
	View.OnClickListener privacyListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Each paragraph is followed by a newline, and each bracketed heading is preceded by a
			// blank line, so the plain dialog message reads as separate sections.
			StringBuilder builder = new StringBuilder()
					.append("【Preamble】").append("\n")
					.append("Example Works Co (herein referred to as the Company, we, us, and our), recognise the importance of protecting personal information. To improve customer satisfaction and our in-house systems, we have implemented the following privacy policy and utilise a personal information protection management system.").append("\n")
					.append("\n").append("【Definition of Personal Information】").append("\n")
					.append("Personal Information is defined as information associated with living individuals that are specified in the relevant regulations. This includes your name, birthday, and other personally identifying information (such as email address, passwords, credit card details, etc.)").append("\n")
					.append("\n").append("【Management of Personal Information】").append("\n")
					.append("To manage your Personal Information, we have implemented a management system compliant with the Japanese Industrial Standard JIS Q 15001:2001. Our systems are periodically reviewed and improved as needed.").append("\n")
					.append("\n").append("【Permitted Purpose of Personal Information】").append("\n")
					.append("We will only use your Personal Information to the extent of its Permitted Purpose. Where the use exceed the Permitted Purpose, we will seek your additional permission prior to use.").append("\n")
					.append("\n").append("【Regulations that pertain to the use of Personal Information】").append("\n")
					.append("We are compliant with, and adhere to, any Laws, Rules, Regulations and guidelines as set by the Government of Japan that pertain to the use of Personal Information.").append("\n")
					.append("\n").append("【Continuous improvement of our Personal Information Management System】").append("\n")
					.append("We will implement appropriate cyber security measures and appropriately supervise our employees in order to prevent any leakage, loss, damage, and tampering of your Personal Information.").append("\n")
					.append("\n").append("【Complaints and consultation】").append("\n")
					.append("We will respond, appropriately and in a timely manner, to any complaints or request for consultation from any affected individual or their authorised representative.").append("\n")
					.append("\n").append("【Continuous improvement】").append("\n")
					.append("In order to maintain and improve this Privacy Policy, we will periodically review our compliance programs.").append("\n")
					.append("\n").append("【Collection of Personal Information】").append("\n")
					.append("If the Permitted Purpose requires us to disclose, in whole or in part, your Personal Information to a third party, we will critically evaluate the recipient and enter into a confidentiality agreement. We will not provide Personal Information to third parties without your prior consent. However, this does not apply to a request for disclosure instigated by the Japanese Government, or its authorised representatives, pursuant to any relevant Law or Regulations.").append("\n")
					.append("\n").append("【Employee training on Personal Information】").append("\n")
					.append("We provide training to all our employees to raise awareness of the importance of protecting Personal Information.").append("\n")
					.append("\n").append("【Enquiries】").append("\n")
					.append("Manager of Personal Information").append("\n")
					.append("Group Manager, Business Development").append("\n")
					.append("Phone - (+81)00-000-0000").append("\n")
					.append("\n").append("4 January 2007 – Original version approved").append("\n")
					.append("25 March 2015 – Modified").append("\n")
					.append("4 January 2017 – Modified").append("\n")
					.append("4 April 2017 – Modified").append("\n")
					.append("Example Works Co.").append("\n")
					.append("CEO　Taro Sample"+"  ").append("\n")
					;

		// The dialog message scrolls, so the long text is shown whole; touching outside does not
		// close it, and OK closes it.
		new AlertDialog.Builder(new ContextThemeWrapper(UserRegistActivity.this,
							R.style.MyDialogTheme)).setTitle("Privacy policy").setMessage(
							builder.toString()).setNeutralButton("OK", null).show()
							.setCanceledOnTouchOutside(false);

		}
	};
	/**
	 * Shows the fixed terms of use in a dialog, built the same way as the privacy text.
	 */
	View.OnClickListener termsListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The numbered sections are each preceded by a blank line, and the lettered items
			// within them stay on single lines.
			StringBuilder builder = new StringBuilder()
					.append("villagesite.example is a website administered by Sample Operations Board (herein referred to as the Company, we, us, our). The Terms of Use (herein referred to as the Agreement) are defined as follows.").append("\n")
					.append("villagesite.example is administered under the terms of the Agreement to provide services to all users (herein referred to as you, your) who seek said service. By using the services, you will be deemed to have agreed to the Agreement.").append("\n")
					.append("1.	Application and variation of these terms").append("\n")
					.append("a.	These terms are applicable to all services provided through crestsite.example").append("\n")
					.append("b.	If we deem necessary, we may vary these terms at any time without notice to you. Any variation to these terms will be effective upon uploading to this webpage. You should refer to this webpage to view the most recent Agreement prior to using any service.").append("\n")
					.append("\n").append("2.	Personal Information").append("\n")
					.append("As per the Personal Information Protection Law, we have defined the following policy.").append("\n")
					.append("a.	We will abide by the Personal Information Protection Law, and any related Regulations.").append("\n")
					.append("b.	Any Personal Information we collect will only be used for the websites, crestsite.example and villagesite.example, and their respective Apps.").append("\n")
					.append("c.	Unless otherwise specified under the applicable Laws or Regulations, we will not disclose your Personal Information to a third party without permission from you.").append("\n")
					.append("\n").append("3.	ID and Password").append("\n")
					.append("a.	Your user ID and Password are your responsibility").append("\n")
					.append("b.	We shall have no liability for any loss or damage arising from your failure to keep your user ID or Password secure, their misuse, or use by a third party.").append("\n")
					.append("c.	If you suspect that your user ID or Password have been used by a third party, you must notify us immediately. You are to follow any instructions given by us.").append("\n")
					.append("d.	If you disclose your user ID and Password to a third party without our consent, and if the third party gains unauthorised access, we will terminate your account and suspend all services to you.").append("\n")
					.append("\n").append("4.	Termination of your account").append("\n")
					.append("We will terminate your account and suspend all services to you under the following.").append("\n")
					.append("a.	We have discovered that you have been terminated in the past; or").append("\n")
					.append("b.	You are found to have been in breach of this Agreement").append("\n")
					.append("\n").append("5.	Provision of equipment").append("\n")
					.append("a.	You will provide yourself with all equipment necessary to use our services through crestsite.example. This will be at your own cost and responsibility.").append("\n")
					.append("\n").append("6.	Prohibited use and abuse").append("\n")
					.append("You agree to not engage in the following.").append("\n")
					.append("a.	Interfere or disrupt any server or network that is associated with providing a service, or breaching the terms of use of said service").append("\n")
					.append("b.	Breach any Law, judicial decision, orders or administrative rules").append("\n")
					.append("c.	Engage in any conduct that is seen to be a public nuisance").append("\n")
					.append("d.	Impersonate us or any third party, or intentionally mislead").append("\n")
					.append("e.	Use our services for purposes other than the intended use. This includes, but is not limited to, use for commercial gain, for dating or for seeking relationships.").append("\n")
					.append("f.	Support, financial or otherwise, any criminal organisation").append("\n")
					.append("g.	Religious activities, or the recruitment for any religious organisation").append("\n")
					.append("h.	Unauthorised collection, display or circulation of Personal Information").append("\n")
					.append("i.	Interfere or disrupt our ability to provide our services, or for other users to access these services. This includes, but is not limited to: unauthorised access, faking IP addresses, sockpuppeting, libelling, or copyright infringing.").append("\n")
					.append("j.	Unauthorised editing or deletion of our content").append("\n")
					.append("k.	Support or encourage any of the activities listed above (a. – j.)").append("\n")
					.append("l.	Any other action deemed unacceptable by us").append("\n")
					.append("\n").append("7.	Use of service").append("\n")
					.append("a.	You understand and agree to bear any risk and responsibility, including any potential losses incurred, associated with using crestsite.example").append("\n")
					.append("b.	We reserve the right to restrict your use of our services.").append("\n")
					.append("c.	We shall have no liability for any of your content that is lost or deleted").append("\n")
					.append("\n").append("8.	Variations to services").append("\n")
					.append("We may vary the services provided from time to time, without notice to you. We shall have no liability arising from any variation to our services.").append("\n")
					.append("\n").append("9.	No liability").append("\n")
					.append("a.	We shall have no liability for any loss or damages arising from your use of our services. This does not absolve us of any obligations under the Consumer Law if our services are deemed to be covered by that law.").append("\n")
					.append("b.	Even in the case specified above, we do not assume any responsibility for damages to you due to any breach or negligence by us (excluding gross negligence). Any compensation for such damages will be limited to the monthly usage fee paid by you when the damages occurred.").append("\n")
					.append("\n").append("10.	Compensation").append("\n")
					.append("a.	You will be held liable for the cost and responsibility of resolving any of the following events, or any associated claims or disputes").append("\n")
					.append("i.	Your breach of the Agreement").append("\n")
					.append("ii.	Any content sent or released by you through our service").append("\n")
					.append("iii.	Your use of our service, and any associated actions").append("\n")
					.append("iv.	Your breach of any third party’s rights").append("\n")
					.append("b.	Any costs incurred by us in resolving any claims or disputes associated with the above will be borne by you. This includes any legal costs.").append("\n")
					.append("c.	If you breach any rights of a third party, including but not limited to defamation, breach of privacy, copyright, etc., you will bear all costs and responsibility. We take no responsibility for any of your actions.").append("\n")
					.append("\n").append("11.	Links").append("\n")
					.append("Third parties may, from time to time, publish links to external websites which may be available on our services. We provide no guarantees on the safety or security of these links. You bear all responsibility for accessing any third party website or resources.").append("\n")
					.append("\n").append("12.	Property Rights").append("\n")
					.append("a.	We retain all rights to all content that is published on our service. This includes any content sent by you.").append("\n")
					.append("b.	All software that is associated with our service is protected by the relevant IP laws").append("\n")
					.append("c.	All content published on our service is protected by copyright, IP, and design laws.").append("\n")
					.append("\n").append("13.	Safety").append("\n")
					.append("We strive to make our website safe and secure. However, we do not guarantee neither safety nor security.").append("\n")
					.append("a.	Spam is strictly prohibited on our website").append("\n")
					.append("b.	You are not permitted to collect other users’ contents or details. The use of automated data collectors (such as scrapers, or other robots), are not permitted without prior authorisation from us.").append("\n")
					.append("c.	You are not permitted to engage in a pyramid scheme or a multi-layer marketing scheme").append("\n")
					.append("d.	You are not permitted to upload any viruses, or other malicious code").append("\n")
					.append("e.	You are not permitted to seek other user’s login credentials, or access their accounts").append("\n")
					.append("f.	Bullying, threatening, and harassment are prohibited").append("\n")
					.append("g.	You are not permitted to upload any content that contains: discrimination, threats, obscenity, inciting violence, nudity, or graphic violence.").append("\n")
					.append("h.	You must consider age restrictions when developing or administering mature content").append("\n")
					.append("i.	You must not use our website for illegal, misleading, malicious or discriminatory conduct.").append("\n")
					.append("j.	You must not support or encourage the breaching of this Agreement or any of our policies.").append("\n")
					.append("\n").append("14.  Jurisdiction").append("\n")
					.append("Unless specified elsewhere, this Agreement is governed by and shall be construed in accordance with the laws of Japan. The parties submit all their disputes arising out of or in connection with this Agreement to the exclusive jurisdiction of the Courts of Tokyo. ").append("\n")
					.append("\n").append("15.	Breach of Agreement").append("\n")
					.append("If you discover that any other user is in breach of this Agreement, please notify us.").append("\n")
					.append("\n").append("\n").append("2015 May 28, Original").append("\n")
					.append("2016 July 26, Varied").append("\n")
					;

			new AlertDialog.Builder(new ContextThemeWrapper(UserRegistActivity.this,
							R.style.MyDialogTheme)).setTitle("Term of use").setMessage(
							builder.toString()).setNeutralButton("OK", null).show()
							.setCanceledOnTouchOutside(false);

		}
	};
	/**
	 * Cancel is the only button that leaves this screen without registering, because onBackPressed
	 * below ignores the back key.
	 */
	View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			// このActivityを終了し、前の画面に戻る
			finish();
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before the findViewById calls below, or they would return null
		// and setOnClickListener would throw.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_regist);

		// All four buttons are wired here, once per creation; the listeners are fields, so each
		// one reads the current field values when clicked.
		Button registButton = (Button) findViewById(R.id.registButton);
		registButton.setOnClickListener(registListener);
		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(cancelListener);
		Button privacyButton = (Button) findViewById(R.id.privacyButton);
		privacyButton.setOnClickListener(privacyListener);
		Button termsButton = (Button) findViewById(R.id.termsButton);
		termsButton.setOnClickListener(termsListener);

		// The game introduction opens as soon as the screen is created, on top of the registration
		// form.
		new AlertDialog.Builder(new ContextThemeWrapper(UserRegistActivity.this, R.style.MyDialogTheme))
				.setTitle("About this game")
				.setMessage(
						"As the leader of a village that bears your name, you will build and progress your village during the Warring-States Period. Grow rice in your rice fields and harvest them to collect Rice Points. "
								+ "The Rice Points can be used to build Castles, Housing and Rice Warehouses. It is your duty to gain more villagers and friends, and to expand the village.\n"
								+ "On the way, you will encounter foreign invaders and warlords who will attack your village. It’s important to purchase weapons and armour from merchants so that you can defend your village."
								+ " Once your village grows large enough, it will become famous and messengers may arrive from the Emperor, Mainland China, or even Europe.\n"
								+ "The first villagers are your companion and yourself. From such humble beginnings, will you be able to survive through the Warring-States Period and unify Japan?\n")
				.setNeutralButton("OK", null).show()
				.setCanceledOnTouchOutside(false);

		// データベースの読み込み
		myojiSengokuData = MyojiSengokuData.getInstance(this, getResources()
				.getAssets());
		// Both data helpers are obtained through getInstance with the asset manager, and their
		// readable databases are opened here, before any submit can reach handler.
		myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
		myojiSengokuUserData = MyojiSengokuUserData.getInstance(
				this, getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData
				.getReadableDatabase();

	}
	/**
	 * Starts this screen's music each time it comes to the foreground, including on first start
	 * after onCreate.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		BgmManager bgmManager = BgmManager.getInstance(this);
		bgmManager.playSound(R.raw.yurari_yurari);

	}

	/**
	 * Only flags a stop request here; the music is actually stopped in onStop, if the flag is
	 * still set.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		BgmManager bgmManager = BgmManager.getInstance(this);
		bgmManager.setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}

	public void onStart() {
		super.onStart();
	}

	/**
	 * Stops the music only when the mode is still STOP_REQUESTED as set in onPause; if anything
	 * changes the mode between onPause and onStop, this call is skipped.
	 */
	@Override
	public void onStop() {
		super.onStop();
		BgmManager bgmManager = BgmManager.getInstance(this);
		if (bgmManager.getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
			BgmManager.getInstance(this)
					.playSound(-1);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Runs on the worker thread started by registListener and performs no UI work itself.
	 */
	@Override
	public void run() {
		// result must be assigned before the message is sent, because handler reads it as soon as
		// the message is handled.
		result = this.doRegist();
		// The message carries no data; handler reads the outcome from the result field.
		handler.sendEmptyMessage(0);
	}

	/**
	 * ユーザー情報をサーバーに登録し、応答を返します
	 */
	public String doRegist() {

		// The base address is the concatenation of two string resources, so the scheme and host
		// can change without code changes.
		String apiUrl = getText(R.string.https).toString()
				+ getText(R.string.serverUrl).toString();
		// The trailing "?" is part of the path passed to doGetHttp together with the parameter
		// list.
		String requestUrl = apiUrl + "/myojiSengokuEnWeb/userRegist.htm?";

		// Any exception from building or sending the request is swallowed, and the method returns
		// null, which handler shows as the retry dialog.
		try {
			// パラメータを設定
			ArrayList<NameValuePair> request_param = new ArrayList<>();
			request_param.add(new BasicNameValuePair("uuid", uuid));
			request_param.add(new BasicNameValuePair("myoji", myoji));
			request_param.add(new BasicNameValuePair("nickname", nickname));
			request_param.add(new BasicNameValuePair("sex", sex));
			request_param.add(new BasicNameValuePair("spouseName", spouseName));

			// Http通信実行
			NetworkUtil netUtil = new NetworkUtil();
			netUtil.doGetHttp(requestUrl, request_param);
			// The reply text from NetworkUtil is returned unchanged, and handler compares it to
			// "fail", "mailaddress-error" and "success".
			String retStr = netUtil.getData();
			return retStr;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Handles the OK button of the registration-finished dialog shown by handler.
	 */
	public class CompletedListener implements DialogInterface.OnClickListener {

		public CompletedListener() {
		}

		public void onClick(DialogInterface dialog, int which) {
			// The finished dialog sets only a neutral button, so only the BUTTON_NEUTRAL case does
			// any work; the other two cases return without action.
			switch (which) {

				case AlertDialog.BUTTON_POSITIVE:
					break;
				case AlertDialog.BUTTON_NEGATIVE:
					break;
				// Opens GameStartActivity, then finishes this activity so the registration screen
				// is gone from the back stack.
				case AlertDialog.BUTTON_NEUTRAL: {
					Intent intent = new Intent(UserRegistActivity.this, GameStartActivity.class);
					startActivity(intent);
					finish();
					break;
				}
			}

		}

	}
	/**
	 * The empty override swallows the back key, so the screen can be left only with the Cancel
	 * button or by completing registration.
	 */
	@Override
	public void onBackPressed() {

	}
}
