/*
 * A fragment showing one editable text field for a single user profile attribute, titled and
 * prefilled from its arguments; pressing back copies the entered text into the static
 * BasicUserInfoFragment.ysNewUserInfo object and closes the host activity. The four-argument
 * constructor stores title, value and tag in a Bundle, and onAttach reads them back. The integer
 * tag selects both the length limit and keyboard in onCreateView and the target field in
 * updateInfo, so the two switches must list the same tags.
 */
package com.fenvoza.campus_ads.mine;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvoza.campus_ads.Mine2Activity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;

public class ModifyBasicUserInfoTextFragment extends Fragment {
	private ImageView imgBack;
	private Activity sActivity;
	private FragmentManager fragmentManager;
	private EditText editText;

	private String strTitle;
	private int tag;
	private SharedPreferences sharedPreferences;
	String strValue = ""; 
	public ModifyBasicUserInfoTextFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
		// getArguments() must be non-null here, as it is after the four-argument constructor.
		// Reading the Bundle again lets a fragment that Android recreates through the no-argument
		// constructor get its title, value and tag back.
		strTitle = getArguments().getString(Mine2Activity.TAG_TITLE);
		strValue = getArguments().getString(Mine2Activity.TAG_VALUE);
		tag = getArguments().getInt(Mine2Activity.TAG_POSITION);
	}

	/**
	 * Also stores the values in the argument Bundle, so they are kept when the fragment is
	 * recreated.
	 */
	public ModifyBasicUserInfoTextFragment(Activity activity, String title, int tag, String value) {
		this.sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
		this.strTitle = title;
		this.strValue = value;
		this.tag = tag;
		Bundle args = new Bundle();
		args.putString(Mine2Activity.TAG_TITLE, title);
		args.putString(Mine2Activity.TAG_VALUE, value);
		args.putInt(Mine2Activity.TAG_POSITION, tag);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_modify_userinfo_text,
				container, false);

		sharedPreferences = sActivity.getSharedPreferences("userInfo", Activity.MODE_PRIVATE);

		imgBack = (ImageView) view.findViewById(R.id.modify_userinfo_text_back);
		// Must run after imgBack is found, since it attaches the listener to that view.
		this.handlerBack();
		
		TextView title = (TextView) view.findViewById(R.id.modify_userinfo_text_title);
		title.setText(strTitle);
		editText = (EditText) view.findViewById(R.id.modify_userinfo_text_textvalue);
		editText.setHint(strTitle);
		editText.setText(strValue);		
		
		// Tag sets the maximum length: 1 allows 10 characters, 11 and 12 allow 15, 15 and 16 allow
		// 11, and 17 allows 25. Any other tag leaves the field unlimited with its layout input
		// type.
		switch (this.tag) {
		case 1: 
			editText.setFilters(new InputFilter[]{ 
					new InputFilter.LengthFilter(10)}); 
			break;
		case 11: editText.setFilters(new InputFilter[]{ 
				new InputFilter.LengthFilter(15)}); 
			break;
		case 12: editText.setFilters(new InputFilter[]{ 
				new InputFilter.LengthFilter(15)}); 
			break;
		case 15: editText.setFilters(new InputFilter[]{ 
				new InputFilter.LengthFilter(11)}); 
				editText.setInputType(InputType.TYPE_CLASS_PHONE); //电话键盘
			break;
		case 16: editText.setFilters(new InputFilter[]{ 
				new InputFilter.LengthFilter(11)}); 
				editText.setInputType(InputType.TYPE_CLASS_NUMBER); //数字键盘
			break;
		case 17: editText.setFilters(new InputFilter[]{ 
				new InputFilter.LengthFilter(25)}); 
				editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); //邮箱格式
			break;	
		default:
			break;
		}
		
		
		return view;
	}
	
	private void handlerBack() {
		imgBack.setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {
				// Saves the text before the activity finishes, and sets
				// BasicUserInfoFragment.nType to 1 before closing.
				updateInfo();		
				BasicUserInfoFragment.nType = 1;
				YSFunctions.hideKeyboard(sActivity, editText);
				sActivity.finish();
				sActivity.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});		
	}
		
	
	//将所修改的值赋给匹配的属性
	private void updateInfo(){
		// This local shadows the strValue field and holds the text as edited. An unmatched tag
		// writes nothing.
		String strValue = editText.getText().toString();
		switch (this.tag) {
		case 1: 
			BasicUserInfoFragment.ysNewUserInfo.ysRealName = strValue;
			break;
		case 11: BasicUserInfoFragment.ysNewUserInfo.ysUserJob = strValue;
			break;
		case 12: BasicUserInfoFragment.ysNewUserInfo.ysUserSchool = strValue;
			break;
		case 15: BasicUserInfoFragment.ysNewUserInfo.ysUserPhone = strValue;
			break;
		case 16: BasicUserInfoFragment.ysNewUserInfo.ysUserQQ = strValue;
			break;
		case 17: BasicUserInfoFragment.ysNewUserInfo.ysUserEmail = strValue;
			break;	
		default:
			break;
		}
	}


	
}
