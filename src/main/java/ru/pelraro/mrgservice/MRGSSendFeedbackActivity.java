/*
 * Builds a full-screen feedback form in code, with an email field, an optional subject field and a
 * body field, and passes the typed text to MRGSSupport.sendWithEMail. An instance is set up
 * through its setters and then open(), which starts a new activity of this class from MRGService's
 * current activity and copies the texts and the subject flag into intent extras. The started
 * instance reads those extras in onCreate, builds a RelativeLayout whose views find each other
 * through fixed ids, and closes itself on Cancel or after a valid Send. onStart and onStop pass
 * the lifecycle on to MRGService.
 */
package ru.pelraro.mrgservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MRGSSendFeedbackActivity extends Activity{
	/**
	 * Returns an instance that holds texts for the setters and open(); the activity the system
	 * starts from open() is a separate instance that gets those texts as extras.
	 */
	public static MRGSSendFeedbackActivity create(){
		return new MRGSSendFeedbackActivity();
	}
	
	/**
	 * Default texts used when no setter or extra replaces them; onCreate passes each one as the
	 * fallback to Bundle.getString.
	 */
	private String _FeedBackSendFeedBackTitle = "Send Feedback";
	private String _FeedBackTitle = "If you have any questions and/or problems, don't hesitate to contact us. Thank you.";
	private String _FeedBackEmailTitle = "Email: your@email.here";
	private String _FeedBackSubjectTitle = "Subj: Write subject of mail here";
	private String _FeedBackBodyTitle = "Body: Text of question and/or problems";
	private String _FeedBackSendButton = "Send";
	private String _FeedBackCancelButton = "Cancel";
	private String _FeedBackEmailNotValid = "Please enter valid e-mail address";
	/**
	 * Decides whether the subject field is built; in the started activity it comes from the
	 * "isShowSubj" extra, not from this initial value.
	 */
	private Boolean _FeedBackSubject = false;
	
	/**
	 * Kept as fields so the Send click handler can read the text after onCreate has returned;
	 * subjEt stays null when no subject field is built.
	 */
	private EditText emailEt;
	private EditText bodyEt;
	private EditText subjEt;
	    
    @SuppressLint("RtlHardcoded") @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// A missing extra gives false, so an activity started without open() shows no subject
    	// field.
    	_FeedBackSubject = getIntent().getBooleanExtra("isShowSubj", false);
    	// The texts set on the instance that called open come as extras; missing ones keep their
    	// defaults.
    	Bundle texts = getIntent().getExtras();
    	if (texts != null) {
    		_FeedBackSendFeedBackTitle = texts.getString("FeedBackSendFeedBackTitle", _FeedBackSendFeedBackTitle);
    		_FeedBackTitle = texts.getString("FeedBackTitle", _FeedBackTitle);
    		_FeedBackEmailTitle = texts.getString("FeedBackEmailTitle", _FeedBackEmailTitle);
    		_FeedBackSubjectTitle = texts.getString("FeedBackSubjectTitle", _FeedBackSubjectTitle);
    		_FeedBackBodyTitle = texts.getString("FeedBackBodyTitle", _FeedBackBodyTitle);
    		_FeedBackSendButton = texts.getString("FeedBackSendButton", _FeedBackSendButton);
    		_FeedBackCancelButton = texts.getString("FeedBackCancelButton", _FeedBackCancelButton);
    		_FeedBackEmailNotValid = texts.getString("FeedBackEmailNotValid", _FeedBackEmailNotValid);
    	}
    	// The window feature must be requested before setContentView at the end of onCreate, or
    	// the platform throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
    	// Converts dp to pixels as dp * density + 0.5, then truncates. At density 2.0, 16dp gives
    	// 32.5, so 32 px, and 4dp gives 8.5, so 8 px. For -5dp the sum is -9.5, and the cast
    	// truncates toward zero to -9.
    	float scale = getResources().getDisplayMetrics().density;
    	int padding_sm = (int) (4.0f * scale + 0.5f);
    	int padding_16dp = (int) (16.0f * scale + 0.5f);
    	// The negative top margin moves the subject and body boxes up so that they slightly
    	// overlap the box above.
    	int margin_m5dp = (int) (-5.0f * scale + 0.5f);
    	
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams lay_params = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT,
        		RelativeLayout.LayoutParams.MATCH_PARENT);
    	layout.setLayoutParams(lay_params);
    	layout.setBackgroundColor(Color.rgb(230, 230, 235));
    	layout.setPadding(padding_16dp, padding_16dp, padding_16dp, padding_16dp);
    	
    	//Buttons
    	Button cancelBtn = new Button(this);
    	// Ids 1 to 5 let later RelativeLayout rules refer to these views through getId(), so each
    	// view needs a distinct id.
    	cancelBtn.setId(1);
    	cancelBtn.setText(_FeedBackCancelButton);
    	RelativeLayout.LayoutParams cancel_param = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT,
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
    	cancel_param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	cancel_param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	cancelBtn.setLayoutParams(cancel_param);
    	layout.addView(cancelBtn);
    	cancelBtn.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
                // Closes the form without sending anything.
                finish();
    		}
		});
    	
    	Button sendBtn = new Button(this);
    	sendBtn.setText(_FeedBackSendButton);
    	sendBtn.setId(2);
    	RelativeLayout.LayoutParams send_param = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT,
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
    	send_param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	send_param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	sendBtn.setLayoutParams(send_param);
    	
		Drawable img;
		// Context.getDrawable(int) exists only from API 21; older devices fall back to
		// Resources.getDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			img = getDrawable(android.R.drawable.ic_dialog_email);
		} else {
			img = getResources().getDrawable(android.R.drawable.ic_dialog_email);
		}
    	sendBtn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
    	// This padding is 10 raw pixels and is not scaled by density like the other sizes.
    	sendBtn.setCompoundDrawablePadding(10);
    	layout.addView(sendBtn);
    	sendBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Only the email address is checked; an empty subject or body is sent as is. If
				// the address fails the check, a long toast shows the invalid-email text and the
				// form stays open.
				if (isValidEmail(emailEt.getText())) {
					String emailText = emailEt.getText() != null ? emailEt.getText().toString() : "";
					String subjText = "";
					// subjEt is null when the subject field was not built, and in that case an
					// empty subject is passed on.
					if (subjEt != null) {
						subjText = subjEt.getText() != null ? subjEt.getText().toString() : "";
					}
					String bodyText = bodyEt.getText() != null ? bodyEt.getText().toString() : "";
					MRGSSupport.sendWithEMail(emailText, subjText, bodyText);
					finish();
				} else {
					Toast toast = Toast.makeText(MRGSSendFeedbackActivity.this, _FeedBackEmailNotValid, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});
    	
    	//Title
    	TextView user_info = new TextView(this, null,android.R.attr.textAppearanceSmall);
    	// This bold intro text sits under the Cancel button at full width, and the email, subject
    	// and body fields take their left and right edges from it.
    	user_info.setText(_FeedBackTitle);
    	user_info.setId(3);
    	RelativeLayout.LayoutParams info_param = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT,
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
    	info_param.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	info_param.addRule(RelativeLayout.BELOW, cancelBtn.getId());
    	user_info.setLayoutParams(info_param);
    	user_info.setTypeface(Typeface.DEFAULT_BOLD);
    	layout.addView(user_info);
    	
    	TextView header = new TextView(this, null,android.R.attr.textAppearanceMedium);
    	header.setText(_FeedBackSendFeedBackTitle);
    	RelativeLayout.LayoutParams header_param = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT,
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
    	// The header is centred in the gap between Cancel and Send, and its top is aligned with
    	// Cancel.
    	header_param.addRule(RelativeLayout.ALIGN_TOP, cancelBtn.getId());
    	header_param.addRule(RelativeLayout.RIGHT_OF, cancelBtn.getId());
    	header_param.addRule(RelativeLayout.LEFT_OF, sendBtn.getId());
    	header_param.addRule(RelativeLayout.ABOVE, user_info.getId());
    	header.setLayoutParams(header_param);
    	header.setGravity(Gravity.CENTER);
    	header.setGravity(Gravity.CENTER);
    	header.setTypeface(Typeface.DEFAULT_BOLD);
    	layout.addView(header);
    	
    	//Email
    	emailEt = new EditText(this);
    	emailEt.setId(4);
    	RelativeLayout.LayoutParams email_param = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT,
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
    	email_param.addRule(RelativeLayout.BELOW, user_info.getId());
    	email_param.addRule(RelativeLayout.ALIGN_LEFT, user_info.getId());
    	email_param.addRule(RelativeLayout.ALIGN_RIGHT, user_info.getId());
    	emailEt.setLayoutParams(email_param);
    	emailEt.setMaxLines(1);
    	emailEt.setBackgroundResource(android.R.drawable.editbox_background);
    	emailEt.setPadding(padding_16dp, padding_sm, padding_16dp, padding_sm);
    	emailEt.setHint(_FeedBackEmailTitle);
    	// The email input variation asks the keyboard for an address layout, and setMaxLines(1)
    	// keeps the box to one line.
    	emailEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
     	emailEt.setEms(10);
    	layout.addView(emailEt);
    	
    	//Subject
    	final int subjId = 5;
    	// Reset explicitly so the Send handler can treat null as "no subject field".
    	subjEt = null;
    	if (_FeedBackSubject) {
    		subjEt = new EditText(this);
    		subjEt.setId(subjId);
    		RelativeLayout.LayoutParams subj_param = new RelativeLayout.LayoutParams(
    				RelativeLayout.LayoutParams.MATCH_PARENT,
    				RelativeLayout.LayoutParams.WRAP_CONTENT);
    		subj_param.addRule(RelativeLayout.BELOW, emailEt.getId());
    		subj_param.addRule(RelativeLayout.ALIGN_LEFT, user_info.getId());
    		subj_param.addRule(RelativeLayout.ALIGN_RIGHT, user_info.getId());
    		subj_param.setMargins(0, margin_m5dp, 0, 0);
    		subjEt.setLayoutParams(subj_param);
    		subjEt.setMaxLines(1);
    		subjEt.setBackgroundResource(android.R.drawable.editbox_background);
    		subjEt.setPadding(padding_16dp, padding_sm, padding_16dp, padding_sm);
    		subjEt.setHint(_FeedBackSubjectTitle);
    		subjEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
    		subjEt.setEms(10);
    		layout.addView(subjEt);
    	}
    	
    	//Body
    	bodyEt = new EditText(this);
    	RelativeLayout.LayoutParams body_param = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT,
        		RelativeLayout.LayoutParams.MATCH_PARENT);
    	// The body goes under the subject field when one is shown and under the email field
    	// otherwise. Its MATCH_PARENT height fills the rest of the layout.
    	if (_FeedBackSubject) {
    		if (subjEt != null) {
    			body_param.addRule(RelativeLayout.BELOW, subjEt.getId());
    		}
    	} else {
    		body_param.addRule(RelativeLayout.BELOW, emailEt.getId());
    	}
    	body_param.addRule(RelativeLayout.ALIGN_LEFT, user_info.getId());
    	body_param.addRule(RelativeLayout.ALIGN_RIGHT, user_info.getId());
    	body_param.setMargins(0, margin_m5dp, 0, 0);
    	bodyEt.setLayoutParams(body_param);
    	bodyEt.setBackgroundResource(android.R.drawable.editbox_background);
    	bodyEt.setPadding(padding_16dp, padding_sm, padding_16dp, padding_sm);
    	bodyEt.setHint(_FeedBackBodyTitle);
    	// The multi-line flag lets Enter insert line breaks, and TOP|LEFT gravity starts the text
    	// at the top-left corner of the tall box.
    	bodyEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    	bodyEt.setEms(10);
    	bodyEt.setVerticalScrollBarEnabled(true);
    	bodyEt.setGravity(Gravity.TOP|Gravity.LEFT);
    	layout.addView(bodyEt);
    	
    	setContentView(layout);
    }
    
    @Override
    protected void onStart() {
     super.onStart();
     // Reports this class's name as the screen name, then hands the start event to MRGService;
     // onStop sends the matching stop event.
     MRGService.instance().sendGAScreen(MRGSSendFeedbackActivity.class.getName());
     MRGService.instance().onStart(this);
    }
   
    @Override
    protected void onStop() {
     super.onStop();
     MRGService.instance().onStop(this);
    }
    
    public void open(){
    	// The no-argument form always shows the subject field.
    	open(true);
    }
    
    public void open(boolean isShowSubj){
    	// If MRGService has no current activity, nothing is started and no error is reported.
    	Activity activity = MRGService.instance().getCurrentActivity();
    	if (null != activity){
    		Intent intent = new Intent(activity, MRGSSendFeedbackActivity.class);
    		intent.putExtra("isShowSubj", isShowSubj);
    		// The texts are copied at the time of this call, so setter calls made afterwards do
    		// not change a form that is already open.
    		intent.putExtra("FeedBackSendFeedBackTitle", _FeedBackSendFeedBackTitle);
    		intent.putExtra("FeedBackTitle", _FeedBackTitle);
    		intent.putExtra("FeedBackEmailTitle", _FeedBackEmailTitle);
    		intent.putExtra("FeedBackSubjectTitle", _FeedBackSubjectTitle);
    		intent.putExtra("FeedBackBodyTitle", _FeedBackBodyTitle);
    		intent.putExtra("FeedBackSendButton", _FeedBackSendButton);
    		intent.putExtra("FeedBackCancelButton", _FeedBackCancelButton);
    		intent.putExtra("FeedBackEmailNotValid", _FeedBackEmailNotValid);
    		// setFlags replaces every flag on the intent with FLAG_ACTIVITY_NEW_TASK rather than
    		// adding to the existing flags.
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		activity.startActivity(intent);
    	}
    }
    
    /**
     * Each setter changes only this instance's field. A null passed here is put into the extras,
     * and Bundle.getString(key, default) then returns the default for a null value, so the started
     * form shows the default text.
     */
    public void setFeedBackSendFeedBackTitle(String mess){_FeedBackSendFeedBackTitle = mess;}
    public void setFeedBackTitle(String mess){_FeedBackTitle = mess;}
    public void setFeedBackEmailTitle(String mess){_FeedBackEmailTitle = mess;}
    public void setFeedBackSubjectTitle(String mess){_FeedBackSubjectTitle = mess;}
    public void setFeedBackBodyTitle(String mess){_FeedBackBodyTitle = mess;}
    public void setFeedBackSendButton(String mess){_FeedBackSendButton = mess;}
    public void setFeedBackCancelButton(String mess){_FeedBackCancelButton = mess;}
    public void setFeedBackEmailNotValid(String mess){_FeedBackEmailNotValid = mess;}
    /**
     * Changes _FeedBackSubject on this instance only; open() does not copy this field, and the
     * started form takes its subject flag from open()'s isShowSubj argument.
     */
    public void setFeedBackSubject(Boolean isShow){_FeedBackSubject = isShow;}
    
	private static boolean isValidEmail(CharSequence target) {
		return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
}
