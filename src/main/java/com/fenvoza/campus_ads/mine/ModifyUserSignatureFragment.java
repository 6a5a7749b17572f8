/*
 * Lets the user edit a one-line signature of up to 100 counted characters. The text is loaded from
 * the "ysUserSignature" entry of the "userInfo" preferences. A watcher keeps a
 * remaining-characters label current, and Enter key events are swallowed. Save checks the network
 * through MainActivity.sNetOk and passes the text to UpdateUserInfo.updateField. The Boolean
 * result returned through a Handler message decides whether the preference is rewritten and the
 * activity closed, or a failure toast is shown and the user stays on the screen.
 */
package com.fenvoza.campus_ads.mine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.ysclasses.UpdateUserInfo;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;

public class ModifyUserSignatureFragment extends Fragment{

    /**
     * Host activity, set by the one-argument constructor or by onAttach; used for preferences,
     * toasts, keyboard hiding and closing the screen.
     */
    private Activity sActivity;
    private FragmentManager fragmentManager;
    private SharedPreferences sharedPreferences;
    /**
     * Static, so one field is shared across all instances and read by both the save Handler and
     * handlerBack.
     */
    private static EditText editSignature;

    public ModifyUserSignatureFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sActivity = activity;
        fragmentManager = sActivity.getFragmentManager();
    }

    /**
     * Lets the caller give the host activity at construction; the lint rule against non-default
     * fragment constructors is suppressed.
     */
    @SuppressLint("ValidFragment")
    public ModifyUserSignatureFragment(Activity activity){
        sActivity = activity;
        fragmentManager = sActivity.getFragmentManager();
    }
    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_modify_signature, container, false);
        sharedPreferences = sActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        //实现返回
        ImageView back=(ImageView)view.findViewById(R.id.modify_signature_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlerBack();
            }
        });

        //实现保存
        Button btnSave=(Button)view.findViewById(R.id.modify_signature_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkNetWork is expected to refresh sNetOk; if the flag is false afterwards, the
                // click does nothing.
                YSFunctions.checkNetWork(sActivity);
                if(MainActivity.sNetOk){
                    handlerUpdateSignature();
                }
            }
        });

        //加载原始的Signature
        editSignature = (EditText)view.findViewById(R.id.modify_signature_textValue);
        // Defaults to an empty string, so a user without a stored signature starts with an empty
        // field and a counter of 100.
        String strValue = sharedPreferences.getString("ysUserSignature","") ;
        editSignature.setText(strValue);
        //去掉回车键
        editSignature.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // Consuming the Enter key event keeps the signature on one line; keyEvent may be
                // null, so it is checked first, and returning false leaves other actions to
                // default handling.
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }});
        //加载实时监控的剩余字数
        editSignature.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Limit of 100, clamped at 0: e.g. 30 characters show 70 and 120 show 0.
                Integer remainNum = 100 - s.length();
                if(remainNum<0){
                    remainNum=0;
                }
                if(remainNum>200){
                    remainNum=200;
                }
                TextView labRemainNum = (TextView) view.findViewById(R.id.modify_signature_remainNum);
                labRemainNum.setText(remainNum.toString());
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        //加载初始的剩余字数
        TextView labRemainNum = (TextView) view.findViewById(R.id.modify_signature_remainNum);
        // Needed because the watcher does not fire for the setText call made before it was added;
        // e.g. a stored 40-character signature shows 60.
        Integer nRemain = 100 - strValue.length();
        labRemainNum.setText(nRemain.toString());

        return view;
    }

    //返回
    private void handlerBack() {
        // The keyboard is hidden through the static field before the activity closes.
        YSFunctions.hideKeyboard(sActivity,editSignature);
        sActivity.finish();
        // Must follow finish() to swap in the slide-right exit animation.
        sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    //保存Signature
    private void handlerUpdateSignature() {
        // The activity and Handler must be assigned before updateField, which reports back only
        // through ysHandler.
        UpdateUserInfo updateUserInfo = new UpdateUserInfo();
        updateUserInfo.sActivity = sActivity;
        updateUserInfo.ysHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                // A non-Boolean msg.obj throws ClassCastException, and null throws
                // NullPointerException on unboxing.
                boolean b = ((Boolean) msg.obj);
                if (b) {
                    // The preference is rewritten only on success and from the field's current
                    // text, then committed synchronously before the screen closes.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("ysUserSignature", editSignature.getText().toString());
                    editor.commit();
                    Toast.makeText(sActivity, "修改签名成功", Toast.LENGTH_SHORT).show();
                    //3.成功：修改成功提示，自动返回
                    handlerBack();
                } else {
                    Toast.makeText(sActivity, "修改签名失败", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Asynchronous: the call returns immediately and the result is handled in the Handler
        // above.
        updateUserInfo.updateField("ysUserSignature", editSignature.getText().toString(),"http://www.adboard.example:9999/UpdateUserInfo.ashx");
    }
}
