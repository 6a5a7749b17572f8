/*
 * Lets the user edit a nickname of at most 12 counted characters. The field is filled from the
 * "ysUserNickname" entry of the "userInfo" preferences, and a live counter shows how many
 * characters remain. Save first runs YSFunctions.checkNetWork and proceeds only if
 * MainActivity.sNetOk is then true; it hands the text to UpdateUserInfo.updateField and waits for
 * a Boolean in a Handler message. On true the same preference entry is overwritten and the screen
 * closes with a slide-right animation; on false only a failure toast is shown.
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

public class ModifyUserNicknameFragment extends Fragment{

    private Activity sActivity;
    private FragmentManager fragmentManager;
    private SharedPreferences sharedPreferences;
    /**
     * Static, so every instance shares one field; the save Handler and handlerBack both read the
     * current text through it.
     */
    private static EditText editNickname;

    public ModifyUserNicknameFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sActivity = activity;
        fragmentManager = sActivity.getFragmentManager();
    }

    /**
     * Sets sActivity before onAttach runs, so the host is known from construction; the lint check
     * that fragments have only a no-argument constructor is suppressed.
     */
    @SuppressLint("ValidFragment")
    public ModifyUserNicknameFragment(Activity activity){
        sActivity = activity;
        fragmentManager = sActivity.getFragmentManager();
    }
    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_modify_nickname, container, false);
        // Same file and key that the save Handler writes, so reopening the screen shows the last
        // nickname the server accepted.
        sharedPreferences = sActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        //实现返回
        ImageView back=(ImageView)view.findViewById(R.id.modify_nickname_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlerBack();
            }
        });

        //实现保存
        Button btnSave=(Button)view.findViewById(R.id.modify_nickname_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read right after this call, so the request is sent only when the
                // check has left sNetOk true.
                YSFunctions.checkNetWork(sActivity);
                if(MainActivity.sNetOk){
                    handlerUpdateNickname();
                }
            }
        });

        //加载原始的Nickname
        editNickname = (EditText)view.findViewById(R.id.modify_nickname_textValue);
        // An empty string when nothing is stored, giving an empty field and a starting counter of
        // 12.
        String strValue = sharedPreferences.getString("ysUserNickname",""); ;
        editNickname.setText(strValue);
        editNickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Remaining characters out of 12, never below 0: e.g. 5 typed characters show 7,
                // and 15 show 0.
                Integer remainNum = 12 - s.length();
                if(remainNum<0){
                    remainNum=0;
                }
                if(remainNum>200){
                    remainNum=200;
                }
                TextView labRemainNum = (TextView) view.findViewById(R.id.modify_nickname_remainNum);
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
        TextView labRemainNum = (TextView) view.findViewById(R.id.modify_nickname_remainNum);
        // Set once here because the watcher only fires on later edits; e.g. a stored "Tom" shows
        // 9.
        Integer nRemain = 12 - strValue.length();
        labRemainNum.setText(nRemain.toString());
        return view;
    }

    //返回
    private void handlerBack() {
        YSFunctions.hideKeyboard(sActivity,editNickname);
        sActivity.finish();
        // Placed after finish() so the slide-right pair replaces the default closing animation.
        sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    //保存Nickname
    private void handlerUpdateNickname() {
        // A new UpdateUserInfo is built for each save, and its activity and Handler are set before
        // updateField so the result can come back here.
        UpdateUserInfo updateUserInfo = new UpdateUserInfo();
        updateUserInfo.sActivity = sActivity;
        updateUserInfo.ysHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                // msg.obj must hold a Boolean: another type throws ClassCastException and null
                // throws on unboxing.
                boolean b = ((Boolean) msg.obj);
                if (b) {
                    // Local storage changes only after the server reports success, so a failed
                    // save keeps the old nickname in preferences.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("ysUserNickname", editNickname.getText().toString());
                    // commit() writes synchronously, so the new value is stored before handlerBack
                    // finishes the activity.
                    editor.commit();
                    Toast.makeText(sActivity, "修改昵称成功", Toast.LENGTH_SHORT).show();
                    //3.成功：修改成功提示，自动返回
                    handlerBack();
                } else {
                    Toast.makeText(sActivity, "修改昵称失败", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Returns at once; the outcome arrives later through ysHandler.
        updateUserInfo.updateField("ysUserNickname", editNickname.getText().toString(),"http://www.adboard.example:9999/UpdateUserInfo.ashx");

    }

}
