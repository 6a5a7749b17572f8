/*
 * Runs the phone-check step that comes before registering or resetting a password. The user types
 * an 11-character phone number and asks SMSSDK to send a code, with country code 86. The user then
 * submits the code, and SMSSDK checks it. When the check passes, the phone goes as the Key_Phone
 * argument to RegisterInfoFragment (register) or FindPwdFragment (reset). The type is kept both in
 * nType and in the arguments, so onAttach can restore it when the system rebuilds the fragment
 * through the empty constructor.
 */
package com.fenvoza.campus_ads.mine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.desarrollodroide.libraryfragmenttransactionextended.FragmentTransactionExtended;
import com.fenvoza.campus_ads.Mine2Activity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;

import cn.smssdk.SMSSDK;

/**
 * 手机号验证：8001 注册，8002 忘记密码（重置密码）。
 * 验证通过后把手机号放进参数 Key_Phone，进入 RegisterInfoFragment 或 FindPwdFragment。
 */
@SuppressLint("ValidFragment")
public class RegisterFragment extends Fragment {

	/**
	 * Argument key under which the verified phone number reaches the next fragment.
	 */
	public static final String Key_Phone = "Key_Phone";

	/**
	 * Values of nType. Any value other than Type_FindPwd counts as registration, both in the title
	 * and in createFragment.
	 */
	public static final int Type_Register = 8001;	// 注册
	public static final int Type_FindPwd = 8002;	// 忘记密码

	// 国家代码
	private static final String Country_Code = "86";

	private Activity sActivity;
	private FragmentManager fragmentManager;
	/**
	 * Starts as registration. The two-argument constructor and onAttach overwrite it from the type
	 * argument.
	 */
	private int nType = Type_Register;

	/**
	 * Set in onCreateView and read by the click listeners, so they are null until the view exists.
	 */
	private EditText txtPhone = null;
	private EditText txtSecurity = null;
	private TextView labPrompt = null;

	/**
	 * Used when the system recreates the fragment. nType is then read back from the saved
	 * arguments in onAttach.
	 */
	public RegisterFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
		// Reads the type back from the arguments so a recreated fragment keeps its register or
		// reset mode. A missing key gives 0, which counts as registration.
		nType = getArguments().getInt(Mine2Activity.TAG_TYPE);
	}

	/**
	 * Puts the type into the arguments as well as nType, so the mode survives recreation through
	 * the empty constructor.
	 */
	public RegisterFragment(Activity activity, int type) {
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
		nType = type;
		Bundle args = new Bundle();
		args.putInt(Mine2Activity.TAG_TYPE, type);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register, container,
				false);

		// 标题
		TextView labTitle = (TextView) view
				.findViewById(R.id.fragment_register_title);
		if (nType == Type_FindPwd) {
			labTitle.setText("重置密码");
		} else {
			labTitle.setText("注册");
		}

		txtPhone = (EditText) view.findViewById(R.id.fragment_register_phone);
		txtSecurity = (EditText) view
				.findViewById(R.id.fragment_register_security);
		labPrompt = (TextView) view.findViewById(R.id.fragment_register_prompt1);

		// Each handler wires one button, and all of them share the edit fields found above.
		handlerBack(view);
		handlerGetSecurityCode(view);
		handlerNext(view);

		return view;
	}

	// 返回
	private void handlerBack(View view) {
		Button back = (Button) view.findViewById(R.id.fragment_register_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YSFunctions.hideKeyboard(sActivity, txtPhone);
				YSFunctions.hideKeyboard(sActivity, txtSecurity);
				// An empty back stack means this fragment is the activity's first screen, so back
				// closes the activity with a slide. Otherwise back returns to the previous
				// fragment.
				if (fragmentManager.getBackStackEntryCount() == 0) {
					// 由MineActivity直接打开
					sActivity.finish();
					sActivity.overridePendingTransition(R.anim.push_right_in,
							R.anim.push_right_out);
				} else {
					fragmentManager.popBackStack();
				}
			}
		});
	}

	// 获取验证码
	private void handlerGetSecurityCode(View view) {
		Button btn = (Button) view
				.findViewById(R.id.fragment_register_getSecorityCode);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the length is checked, and it must be exactly 11 characters. For example, a
				// 10-character entry sends nothing and shows the format warning.
				if (txtPhone.length() != 11) {
					YSFunctions.popWarnView(sActivity, "手机号格式不正确!");
				} else {
					String strPhone = txtPhone.getText().toString();
					// The prompt and the toast follow this call directly. The handler does not
					// wait for a result from SMSSDK before showing them.
					SMSSDK.getVerificationCode(Country_Code, strPhone);
					labPrompt.setText("验证码已发送至手机：" + strPhone);
					YSFunctions.popView(sActivity, "验证码已发送");
				}
			}
		});
	}

	// 下一步
	private void handlerNext(View view) {
		Button btn = (Button) view.findViewById(R.id.fragment_register_next);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strPhone = txtPhone.getText().toString();
				String strCode = txtSecurity.getText().toString();
				// The checks run in order: phone length, then a non-empty code, then the code
				// against SMSSDK. The first failure shows its warning and stops. For example, a
				// 10-digit phone with an empty code reports only the phone format.
				if (strPhone.length() != 11) {
					YSFunctions.popWarnView(sActivity, "手机号格式不正确!");
				} else if (strCode.isEmpty()) {
					YSFunctions.popWarnView(sActivity, "请输入验证码!");
				} else if (SMSSDK.submitVerificationCode(Country_Code, strPhone,
						strCode) == false) {
					YSFunctions.popWarnView(sActivity, "验证码错误!");
				} else {
					// The keyboard is hidden before the switch, because the next fragment takes
					// the place of these fields.
					YSFunctions.hideKeyboard(sActivity, txtPhone);
					YSFunctions.hideKeyboard(sActivity, txtSecurity);
					createFragment(strPhone);
				}
			}
		});
	}

	// 进入填写信息（注册）或设置新密码（忘记密码）
	private void createFragment(String strPhone) {
		// The fragment now in the mine container. It is null only if nothing has been added there
		// yet.
		Fragment fragment = fragmentManager
				.findFragmentById(R.id.fragment_container_mine);
		Fragment newFragment = null;
		if (nType == Type_FindPwd) {
			newFragment = new FindPwdFragment(sActivity);
		} else {
			newFragment = new RegisterInfoFragment(sActivity);
		}
		Bundle bundle = new Bundle();
		// The next fragment reads the verified phone from its arguments under Key_Phone.
		bundle.putString(Key_Phone, strPhone);
		newFragment.setArguments(bundle);

		// With no current fragment, the new one is simply added. Otherwise
		// FragmentTransactionExtended animates from the old fragment to the new one, using
		// transition 7.
		if (fragment == null) {
			fragmentManager.beginTransaction()
					.add(R.id.fragment_container_mine, newFragment).commit();
		} else {
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			FragmentTransactionExtended fragmentTransactionExtended = new FragmentTransactionExtended(
					sActivity, fragmentTransaction, fragment, newFragment,
					R.id.fragment_container_mine);
			fragmentTransactionExtended.addTransition(7);
			fragmentTransactionExtended.commit();
		}
	}
}
