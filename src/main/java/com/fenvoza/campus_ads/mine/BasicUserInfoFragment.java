/*
 * Shows and edits a user's basic profile as a grouped list of 19 rows: rows 0, 7, 10, 14 and 18
 * are group headers and every other row shows one field of the shared ysNewUserInfo. onCreateView
 * builds the row titles and choice lists, loads the stored profile from the "userInfo"
 * SharedPreferences into ysOldUserInfo, copies it into ysNewUserInfo, and then wires up the back
 * button, the edit/save toggle and row taps. While bEdit is false, tapping a row opens a choice
 * dialog, a date picker, digit spinners or another activity, and each of these writes into
 * ysNewUserInfo and refreshes the list. Save compares every old and new field, sends each changed
 * one through UpdateUserInfo, writes all new values to preferences and reloads the old copy from
 * them.
 */
package com.fenvoza.campus_ads.mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoza.campus_ads.Mine2Activity;
import com.fenvoza.campus_ads.AnimCommon;
import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.ProvinceCTActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.ysclasses.UpdateUserInfo;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基本个人信息页面
 */
public class BasicUserInfoFragment extends Fragment {
    public static final String TAG_STACK = "BasicUserInfoFragment_TAG_STACK";
    /**
     * Set by the two-argument constructor and static, so a fragment built with the no-argument
     * constructor keeps the last value. getUserInfo reloads the stored profile only when it is 0.
     */
    public static int nType = 0;
    private static ListView listView = null;
    /**
     * Snapshot of the profile as last read from preferences by setNewEqualOld. handlerUpdateInfo
     * compares each field against ysNewUserInfo to decide which fields to send.
     */
    public static OldInfo ysOldUserInfo = new OldInfo();
    /**
     * Working copy that the dialogs edit and that GroupListAdapter.getView displays.
     * setNewEqualOld replaces the object with a fresh clone, so code should read the field each
     * time rather than keep a reference to it.
     */
    public static OldInfo ysNewUserInfo = new OldInfo();
    private static JSONObject ysJsonObject = null;
    /**
     * true means view mode and false means edit mode. It is static, so the mode survives
     * re-creation of the fragment; onCreateView sets the button label from it and GroupListAdapter
     * reads it to show or hide the row arrows.
     */
    public static Boolean bEdit = true;
    private SharedPreferences sharedPreferences;
    private GroupListAdapter adapter = null;
    /**
     * One entry per list row, holding row titles and header letters "A" to "E". The positions set
     * up in setData are hard-coded in handlerListView and in GroupListAdapter.getView, so
     * inserting a row means updating all three.
     */
    private List<String> list = new ArrayList<String>();
    /**
     * Header letters only. GroupListAdapter.isEnabled disables any row whose text appears in this
     * list.
     */
    private List<String> listTag = new ArrayList<String>();
    /**
     * Choices for the sex dialog. The last entry is the cancel item, which closes the dialog
     * without changing anything.
     */
    private List<String> listSex = new ArrayList<String>();
    private MyArrayAdapter adapterSex = null;
    private List<String> listLoveState = new ArrayList<String>();
    private MyArrayAdapter adapterLoveState = null;
    private List<String> listEducation = new ArrayList<String>();
    private MyArrayAdapter adapterEducation = null;
    private Calendar calendar = Calendar.getInstance();
    /**
     * Filled by setData in step with the list rows, with the header letter repeated at each header
     * position.
     */
    private static List<String> listValue = new ArrayList<String>();
    private FragmentManager fragmentManager = null;
    private Activity sActivity;
    private Button btnEditSave = null;
    /**
     * Digits picked in the height/weight dialog, combined as nHundred*100 + nTen*10 + nOne. They
     * are static, so they keep the last dialog's values until a spinner selection updates them
     * again.
     */
    private static int nHundred = 0;
    private static int nTen = 0;
    private static int nOne = 0;

    /**
     * Used when the framework re-creates the fragment. In that case sActivity stays null until
     * onCreateView falls back to getActivity(), and fragmentManager stays null.
     */
    public BasicUserInfoFragment() {
    }

    /**
     * type is stored in the static nType. A value of 0 makes onCreateView load the stored profile.
     */
    public BasicUserInfoFragment(Activity activity, int type) {
        sActivity = activity;
        nType = type;
        fragmentManager = sActivity.getFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basic_userinfo, container, false);
        if (sActivity == null) {
            sActivity = getActivity();
        }
        sharedPreferences = sActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // Order matters here: the titles and choice lists must exist, and ysNewUserInfo must be
        // filled, before the adapter built below first renders the rows.
        setData();
        setListData();
        getUserInfo();
        getJsonString();

        handlerBack(view);
        btnEditSave = (Button) view.findViewById(R.id.basic_user_info_edit);
        // The label is taken from the static bEdit, so a re-created fragment keeps the edit or
        // view mode it was in.
        if (bEdit) {
            btnEditSave.setText("编辑");
        } else {
            btnEditSave.setText("保存");
        }
        handlerEditSave();

        adapter = new GroupListAdapter(sActivity, list, listTag);
        listView = (ListView) view.findViewById(R.id.basic_user_info_listView1);
        listView.setAdapter(adapter);
        // Click handling is attached only after the adapter is set, because handlerListView relies
        // on the row positions that setData fixed.
        handlerListView();
        return view;
    }

    /**
     * Redraws the rows on every resume, so they reflect any change to the shared ysNewUserInfo
     * made while the fragment was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    class DataThread extends Thread {
        public void run() {

        }
    }

    /**
     * Closes the host activity with a right-slide animation and resets bEdit to true, so the next
     * opening starts in view mode. Unsaved edits in ysNewUserInfo are not written to preferences
     * here.
     */
    private void handlerBack(View view) {
        // 后退
        ImageView imgBack = (ImageView) view.findViewById(R.id.basic_user_info_back);
        imgBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sActivity.finish();
                sActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                bEdit = true;
            }
        });
    }

    /**
     * 编辑或者保存
     */
    private void handlerEditSave() {
        // The button toggles between edit and save by comparing its current label. A tap has
        // effect only when MainActivity.sNetOk is true after YSFunctions.checkNetWork runs;
        // otherwise the mode and the data stay unchanged.
        btnEditSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                YSFunctions.checkNetWork(sActivity);
                if (MainActivity.sNetOk) {
                    String strText = btnEditSave.getText().toString();
                    // These labels must match the ones set in onCreateView, or neither branch runs
                    // and the mode never changes.
                    if (strText.equals("编辑")) {
                        btnEditSave.setText("保存");
                        bEdit = false;
                    } else if (strText.equals("保存")) {
                        btnEditSave.setText("编辑");
                        bEdit = true;
                        // bEdit is set back to true before the update starts, so the list is
                        // already in view mode when the requests go out.
                        handlerUpdateInfo();
                    }
                    // Redraws the rows so the right-hand arrows appear or disappear with the new
                    // mode.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * 处理ListView触发时
     */
    private void handlerListView() {
        // Taps act only in edit mode. Positions follow the row layout from setData; headers (0, 7,
        // 10, 14, 18) are disabled by the adapter and have no case here.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!bEdit) {
                    switch (position) {
                        case 1: // 真实姓名
                            // Free-text fields open ProvinceCTActivity with the field title, its
                            // current value and the row position.
                            createFragment("真实姓名", position, ysNewUserInfo.ysRealName);
                            break;
                        case 2: // 性别
                            handlerSex();
                            break;
                        case 3: // 出生日期
                            handlerBirthday();
                            break;
                        case 4: // 恋爱状态
                            handlerLoveState();
                            break;
                        case 5: // 身高
                            handlerHeightWeight(0);
                            break;
                        case 6: // 体重
                            handlerHeightWeight(1);
                            break;
                        case 8: // 故乡
                            // Home place uses type 0 and current residence uses type 1. These
                            // match the two place rows, 8 and 9.
                            createFragmentProvince(0);
                            break;
                        case 9: // 现居地
                            createFragmentProvince(1);
                            break;
                        case 11: // 职业
                            createFragment("职业", position, ysNewUserInfo.ysUserJob);
                            break;
                        case 12: // 毕业院校
                            createFragment("毕业院校", position, ysNewUserInfo.ysUserSchool);
                            break;
                        case 13: // 学历
                            handlerEducation();
                            break;
                        case 15: // 手机号
                            createFragment("手机号", position, ysNewUserInfo.ysUserPhone);
                            break;
                        case 16: // QQ
                            createFragment("QQ", position, ysNewUserInfo.ysUserQQ);
                            break;
                        case 17: // 邮箱
                            createFragment("邮箱", position, ysNewUserInfo.ysUserEmail);
                            break;
                    }
                }
            }
        });
    }

    /**
     * 选择性别
     */
    private void handlerSex() {
        // A single-choice dialog for sex. The current value's index in listSex is passed on as the
        // index to mark as checked, and stays -1 when the field is empty.
        final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
        LayoutInflater layoutInflater = LayoutInflater.from(sActivity);
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.listview_sex, null);
        TextView labTitle = (TextView) layout.findViewById(R.id.listview_sex_title);
        labTitle.setText("请选择您的性别");
        ListView listview = (ListView) layout.findViewById(R.id.listview_sex_listview1);

        int nResource = -1;
        String strTemp = ysNewUserInfo.ysUserSex;
        if (strTemp != null && !strTemp.equals("")) {
            nResource = YSFunctions.getIndex(listSex, strTemp);
        }
        adapterSex = new MyArrayAdapter(sActivity, nResource, listSex);
        listview.setAdapter(adapterSex);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 2 is the cancel entry "取消". Other picks are saved under the
                // "ysUserSex_T" preference key and also into ysNewUserInfo, which the save button
                // sends later.
                if (position != 2) {
                    String strValue = listSex.get(position);
                    YSFunctions.setSharedPreferences(sActivity, "ysUserSex_T", strValue);
                    ysNewUserInfo.ysUserSex = strValue;
                    adapter.notifyDataSetChanged();
                }
                dialog.cancel();
            }
        });
        dialog.setView(layout);
        dialog.show();
    }

    /**
     * 生日
     */
    private void handlerBirthday() {
        // The picker opens on today's date unless a birthday is stored. A stored value must have
        // three numeric parts separated by "/". For example, "1991/08/08" gives year 1991, month
        // index 7 (Calendar months start at 0) and day 8.
        String strDate = ysNewUserInfo.ysUserBirthDay;
        int year = calendar.get(Calendar.YEAR);
        int mounth = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (strDate != null && !strDate.isEmpty()) {
            String[] arr = strDate.split("/");
            year = Integer.parseInt(arr[0]);
            mounth = Integer.parseInt(arr[1]) - 1;
            day = Integer.parseInt(arr[2]);
        }
        DatePickerDialog dialog = new DatePickerDialog(sActivity, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The month is shifted back to 1-based and nothing is zero-padded, so picking 8
                // August 1991 stores "1991/8/8". The date then differs from an old "1991/08/08"
                // and would be sent on save.
                ysNewUserInfo.ysUserBirthDay = year + "/" + (monthOfYear + 1) + "/" + dayOfMonth;
                adapter.notifyDataSetChanged();
            }
        }, year, mounth, day);
        dialog.show();
    }

    /**
     * 选择恋爱状态
     */
    private void handlerLoveState() {
        // Works like handlerSex but with listLoveState. Position 4 is the cancel entry, and a real
        // choice is stored under "ysUserLoveState_T" and in ysNewUserInfo.
        final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
        LayoutInflater layoutInflater = LayoutInflater.from(sActivity);
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.listview_sex, null);
        TextView labTitle = (TextView) layout.findViewById(R.id.listview_sex_title);
        labTitle.setText("请选择您的恋爱状态");
        ListView listview = (ListView) layout.findViewById(R.id.listview_sex_listview1);

        int nResource = -1;
        String strTemp = ysNewUserInfo.ysUserLoveState;
        if (strTemp != null && !strTemp.equals("")) {
            nResource = YSFunctions.getIndex(listLoveState, strTemp);
        }
        adapterLoveState = new MyArrayAdapter(sActivity, nResource, listLoveState);
        listview.setAdapter(adapterLoveState);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != 4) {
                    String strValue = listLoveState.get(position);
                    YSFunctions.setSharedPreferences(sActivity, "ysUserLoveState_T", strValue);
                    ysNewUserInfo.ysUserLoveState = strValue;
                    adapter.notifyDataSetChanged();
                }
                dialog.cancel();
            }
        });
        dialog.setView(layout);
        dialog.show();
    }

    /**
     * 选择学历
     */
    private void handlerEducation() {
        // Works like handlerSex but with listEducation. Position 5 is the cancel entry, and a real
        // choice is stored under "ysUserEducation_T" and in ysNewUserInfo.
        final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
        LayoutInflater layoutInflater = LayoutInflater.from(sActivity);
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.listview_sex, null);
        TextView labTitle = (TextView) layout.findViewById(R.id.listview_sex_title);
        labTitle.setText("请选择您的学历");
        ListView listview = (ListView) layout.findViewById(R.id.listview_sex_listview1);

        int nResource = -1;
        String strTemp = ysNewUserInfo.ysUserEducation;
        if (strTemp != null && !strTemp.equals("")) {
            nResource = YSFunctions.getIndex(listEducation, strTemp);
        }
        adapterEducation = new MyArrayAdapter(sActivity, nResource, listEducation);
        listview.setAdapter(adapterEducation);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != 5) {
                    String strValue = listEducation.get(position);
                    YSFunctions.setSharedPreferences(sActivity, "ysUserEducation_T", strValue);
                    ysNewUserInfo.ysUserEducation = strValue;
                    adapter.notifyDataSetChanged();
                }
                dialog.cancel();
            }
        });
        dialog.setView(layout);
        dialog.show();
    }

    /**
     * 设置数据
     */
    public void setData() {
        // The lists are cleared first because onCreateView runs again on each view creation;
        // without clearing, the rows would be duplicated and the hard-coded positions would no
        // longer match.
        list.clear();
        listTag.clear();
        listValue.clear();

        // Each group starts with a letter added to list, listTag and listValue. A at 0, B at 7, C
        // at 10, D at 14 and E at 18 are the header positions that GroupListAdapter.getView
        // checks.
        list.add("A");
        listTag.add("A");
        listValue.add("A");
        list.add("真实姓名");
        listValue.add("示例用户");
        list.add("性        别");
        listValue.add("男");
        list.add("出生日期");
        listValue.add("1991/08/08");
        list.add("恋爱状态");
        listValue.add("保密");
        list.add("身        高");
        listValue.add("178(cm)");
        list.add("体        重");
        listValue.add("65kg");

        list.add("B");
        listTag.add("B");
        listValue.add("B");
        list.add("故        乡");
        listValue.add("河南省 商丘市");
        list.add("现  居  地");
        listValue.add("江苏省 徐州市");

        list.add("C");
        listTag.add("C");
        listValue.add("C");
        list.add("职        业");
        listValue.add("IT工作者");
        list.add("毕业院校");
        listValue.add("河南理工大学");
        list.add("学        历");
        listValue.add("本科");

        list.add("D");
        listTag.add("D");
        listValue.add("D");
        list.add("手        机");
        listValue.add("13800000000");
        list.add("Q          Q");
        listValue.add("10000");
        list.add("邮        箱");
        listValue.add("user@mail.example");

        list.add("E");
        listTag.add("E");
        listValue.add("E");
    }

    /**
     * 设置选择列表
     */
    private void setListData() {
        // The last entry of each list is the cancel item. Its index (2, 4, 5) is the position the
        // dialog handlers ignore, and MyArrayAdapter paints it red.
        listSex.clear();
        listSex.add("男");
        listSex.add("女");
        listSex.add("取消");

        listLoveState.clear();
        listLoveState.add("保密");
        listLoveState.add("单身");
        listLoveState.add("热恋");
        listLoveState.add("已婚");
        listLoveState.add("取消");

        listEducation.clear();
        listEducation.add("研究生/博士");
        listEducation.add("本科/专科");
        listEducation.add("中学");
        listEducation.add("小学");
        listEducation.add("其他");
        listEducation.add("取消");
    }

    /**
     * 获取用户个人信息
     */
    private void getUserInfo() {
        // Only type 0 reloads from preferences. With any other type, the static old and new info
        // objects keep whatever they last held.
        if (nType == 0) {
            setNewEqualOld();
        }
    }

    /**
     * 处理身高&体重
     *
     * @param type 0:身高,1:体重
     */
    private void handlerHeightWeight(int type) {
        // The local nType shadows the static field, so the spinner listeners and the submit button
        // use this dialog's type (0 for height, 1 for weight).
        final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
        int nType = type;
        LayoutInflater layoutInflater = LayoutInflater.from(sActivity);
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.height_weight, null);
        TextView labTitle = (TextView) layout.findViewById(R.id.height_weight_title);
        // The stored value is split into digits to preset the three spinners. For example, a
        // height of 178 gives a hundreds digit of 1, a tens digit of 7 and a ones digit of 8.
        int whValue = 0;
        if (type == 0) {
            labTitle.setText("请选择您的身高");
            whValue = ysNewUserInfo.ysUserHeight;
        } else {
            labTitle.setText("请选择您的体重");
            whValue = ysNewUserInfo.ysUserWeight;
        }

        final TextView labHundred = (TextView) layout.findViewById(R.id.height_weight_hwHundred);
        final TextView labTen = (TextView) layout.findViewById(R.id.height_weight_hwTen);
        final TextView labOne = (TextView) layout.findViewById(R.id.height_weight_hwOne);
        TextView labHWTitle = (TextView) layout.findViewById(R.id.height_weight_hwTitle);
        if (type == 0) {
            labHundred.setText("x100cm");
            labTen.setText("x10cm");
            labOne.setText("x1cm");
            labHWTitle.setText("身高：");
        } else {
            labHundred.setText("x100kg");
            labTen.setText("x10kg");
            labOne.setText("x1kg");
            labHWTitle.setText("体重：");
        }
        TextView labHWValue = (TextView) layout.findViewById(R.id.height_weight_hwValue);
        String strValue;
        if (nType == 0) {
            strValue = whValue + "(cm)";
        } else {
            strValue = whValue + "kg";
        }
        labHWValue.setText(strValue);

        Spinner spinnerHundred = (Spinner) layout.findViewById(R.id.height_weight_spinnerHundred);
        // 178 / 100 = 1 selects the hundreds digit.
        spinnerHundred.setSelection(whValue / 100);
        // Each spinner listener updates its static digit and redraws the preview label through
        // computeValue with this dialog's unit.
        spinnerHundred.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                nHundred = position;
                computeValue(labHWValue, nType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        Spinner spinnerTen = (Spinner) layout.findViewById(R.id.height_weight_spinnerTen);
        // 178 % 100 = 78, and 78 / 10 = 7 selects the tens digit.
        spinnerTen.setSelection(whValue % 100 / 10);
        spinnerTen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                nTen = position;
                computeValue(labHWValue, nType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        Spinner spinnerOne = (Spinner) layout.findViewById(R.id.height_weight_spinnerOne);
        // 178 % 10 = 8 selects the ones digit.
        spinnerOne.setSelection(whValue % 10);
        spinnerOne.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                nOne = position;
                computeValue(labHWValue, nType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Button btnSubmit = (Button) layout.findViewById(R.id.height_weight_btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The submit button combines the digits the same way computeValue does; for
                // example, 1, 7 and 8 give 178. The result goes only into ysNewUserInfo, and
                // nothing is sent until the save button is pressed.
                Integer value = nHundred * 100 + nTen * 10 + nOne;
                if (nType == 0) {
                    ysNewUserInfo.ysUserHeight = value;
                } else {
                    ysNewUserInfo.ysUserWeight = value;
                }
                adapter.notifyDataSetChanged();
                dialog.cancel();
            }
        });
        dialog.setView(layout);
        dialog.show();
    }

    /**
     * 创建Fragment(页面)
     *
     * @param title    标题
     * @param position 位置
     * @param value    传参
     */
    private void createFragment(String title, int position, String value) {
        // Opens ProvinceCTActivity on its modify-info page and passes the title, current value and
        // row position. The position tells that screen which profile field it is editing.
        Intent intent = new Intent(sActivity, ProvinceCTActivity.class);
        intent.putExtra(Mine2Activity.TAG_INDEX_FRAGMENT, Mine2Activity.KEY_MODIFY_INFO_FRAGMENT);
        intent.putExtra(Mine2Activity.TAG_TITLE, title);
        intent.putExtra(Mine2Activity.TAG_VALUE, value);
        intent.putExtra(Mine2Activity.TAG_POSITION, position);
        startActivity(intent);
        // Records the left-slide animation pair through AnimCommon after the activity is started.
        AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * 创建Fragment(省市区拆分)
     */
    private void createFragmentProvince(int type) {
        // Opens ProvinceCTActivity on its province page. type (0 home, 1 residence) selects which
        // place is being edited.
        Intent intent = new Intent(sActivity, ProvinceCTActivity.class);
        intent.putExtra(Mine2Activity.TAG_INDEX_FRAGMENT, Mine2Activity.KEY_PROVINCE_FRAGMENT);
        intent.putExtra(Mine2Activity.TAG_TYPE, type);
        startActivity(intent);
        AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * 计算值
     *
     * @param labHWValue
     * @param nType      0:height,1:weight
     */
    private void computeValue(TextView labHWValue, int nType) {
        // Applies the same digit formula as the submit button, so the preview always matches what
        // submit would store. The unit is "(cm)" for type 0 and "kg" otherwise.
        Integer value = nHundred * 100 + nTen * 10 + nOne;
        String strValue;
        if (nType == 0) {
            strValue = value + "(cm)";
        } else {
            strValue = value + "kg";
        }
        labHWValue.setText(strValue);
    }

    /**
     * 更新UserInfo(新旧数据比较，如果不等就提交到服务器，然后保存到本地)
     */
    private void handlerUpdateInfo() {
        // The handler expects msg.obj to be a Boolean and shows a success or failure toast for
        // each reply. UpdateUserInfo.sActivity is a static field set before any request is made.
        UpdateUserInfo instUpdate = new UpdateUserInfo();
        UpdateUserInfo.sActivity = sActivity;
        instUpdate.ysHandler = new Handler() {
            public void handleMessage(Message msg) {
                boolean b = (Boolean) msg.obj;
                if (b) {
                    Toast.makeText(sActivity, "更新数据成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(sActivity, "更新数据失败", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // 新旧数据比较不一致
        if (!ysOldUserInfo.ysRealName.equals(ysNewUserInfo.ysRealName)) {
            instUpdate.updateField("ysRealName", ysNewUserInfo.ysRealName, "http://www.portal.example:9999/UpdateUserInfoOther.ashx");
        }
        // These equals checks rely on setNewEqualOld having filled every old field with a non-null
        // string, using "" as the default.
        if (!ysOldUserInfo.ysUserSex.equals(ysNewUserInfo.ysUserSex)) {
            instUpdate.updateField("ysUserSex", ysNewUserInfo.ysUserSex, "http://www.portal.example:9999/UpdateUserInfo.ashx");
        }
        if (!ysOldUserInfo.ysUserBirthDay.equals(ysNewUserInfo.ysUserBirthDay)) {
            instUpdate.updateField("ysUserBirthDay", ysNewUserInfo.ysUserBirthDay, "http://www.portal.example:9999/UpdateUserInfo.ashx");
        }
        if (!ysOldUserInfo.ysUserQQ.equals(ysNewUserInfo.ysUserQQ)) {
            instUpdate.updateField("ysUserQQ", ysNewUserInfo.ysUserQQ, "http://www.portal.example:9999/UpdateUserInfoOther.ashx");
        }
        if (!ysOldUserInfo.ysUserPhone.equals(ysNewUserInfo.ysUserPhone)) {
            instUpdate.updateField("ysUserPhone", ysNewUserInfo.ysUserPhone, "http://www.portal.example:9999/UpdateUserInfo.ashx");
        }
        if (!ysOldUserInfo.ysUserEmail.equals(ysNewUserInfo.ysUserEmail)) {
            instUpdate.updateField("ysUserEmail", ysNewUserInfo.ysUserEmail, "http://www.portal.example:9999/UpdateUserInfoOther.ashx");
        }
        if (!ysOldUserInfo.ysUserJob.equals(ysNewUserInfo.ysUserJob)) {
            instUpdate.updateField("ysUserJob", ysNewUserInfo.ysUserJob, "http://www.portal.example:9999/UpdateUserInfoOther.ashx");
        }
        if (!ysOldUserInfo.ysUserSchool.equals(ysNewUserInfo.ysUserSchool)) {
            instUpdate.updateField("ysUserSchool", ysNewUserInfo.ysUserSchool, "http://www.portal.example:9999/UpdateUserInfoOther.ashx");
        }
        if (!ysOldUserInfo.ysUserEducation.equals(ysNewUserInfo.ysUserEducation)) {
            instUpdate.updateField("ysUserEducation", ysNewUserInfo.ysUserEducation, "http://www.portal.example:9999/UpdateUserInfoOther.ashx");
        }
        if (!ysOldUserInfo.ysUserLoveState.equals(ysNewUserInfo.ysUserLoveState)) {
            instUpdate.updateField("ysUserLoveState", ysNewUserInfo.ysUserLoveState, "http://www.portal.example:9999/UpdateUserInfoOther.ashx");
        }
        // Height and weight are ints, so they are compared with != and sent as decimal strings
        // with an extra "1" argument.
        if (ysOldUserInfo.ysUserHeight != ysNewUserInfo.ysUserHeight) {
            String strHeight = String.valueOf(ysNewUserInfo.ysUserHeight);
            instUpdate.updateField("ysUserHeight", strHeight, "http://www.portal.example:9999/UpdateUserInfoOther.ashx", "1");
        }
        if (ysOldUserInfo.ysUserWeight != ysNewUserInfo.ysUserWeight) {
            String strWeight = String.valueOf(ysNewUserInfo.ysUserWeight);
            instUpdate.updateField("ysUserWeight", strWeight, "http://www.portal.example:9999/UpdateUserInfoOther.ashx", "1");
        }
        if (!ysOldUserInfo.ysBirthProvince.equals(ysNewUserInfo.ysBirthProvince)) {
            instUpdate.updateField("ysBirthProvince", ysNewUserInfo.ysBirthProvince, "http://www.portal.example:9999/UpdateUserInfoOther.ashx");
        }
        if (!ysOldUserInfo.ysBirthCity.equals(ysNewUserInfo.ysBirthCity)) {
            instUpdate.updateField("ysBirthCity", ysNewUserInfo.ysBirthCity, "http://www.portal.example:9999/UpdateUserInfoOther.ashx");
        }
        if (!ysOldUserInfo.ysBirthTown.equals(ysNewUserInfo.ysBirthTown)) {
            instUpdate.updateField("ysBirthTown", ysNewUserInfo.ysBirthTown, "http://www.portal.example:9999/UpdateUserInfoOther.ashx");
        }
        if (!ysOldUserInfo.ysLiveProvince.equals(ysNewUserInfo.ysLiveProvince)) {
            instUpdate.updateField("ysLiveProvince", ysNewUserInfo.ysLiveProvince, "http://www.portal.example:9999/UpdateUserInfoOther.ashx");
        }
        if (!ysOldUserInfo.ysLiveCity.equals(ysNewUserInfo.ysLiveCity)) {
            instUpdate.updateField("ysLiveCity", ysNewUserInfo.ysLiveCity, "http://www.portal.example:9999/UpdateUserInfoOther.ashx");
        }
        if (!ysOldUserInfo.ysLiveTown.equals(ysNewUserInfo.ysLiveTown)) {
            instUpdate.updateField("ysLiveTown", ysNewUserInfo.ysLiveTown, "http://www.portal.example:9999/UpdateUserInfoOther.ashx");
        }
        // Local saving starts right after the requests are issued and does not wait for the
        // replies reported through ysHandler.
        updateUserInfo();
    }

    /**
     * 更新用户信息
     */
    private void updateUserInfo() {
        // Writes all 18 fields, whether changed or not, under the same keys that setNewEqualOld
        // reads. The "_T" keys written by the choice dialogs are separate keys.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("ysRealName", ysNewUserInfo.ysRealName);
        editor.putString("ysUserSex", ysNewUserInfo.ysUserSex);
        editor.putString("ysUserBirthDay", ysNewUserInfo.ysUserBirthDay);
        editor.putString("ysUserQQ", ysNewUserInfo.ysUserQQ);
        editor.putString("ysUserPhone", ysNewUserInfo.ysUserPhone);
        editor.putString("ysUserEmail", ysNewUserInfo.ysUserEmail);
        editor.putString("ysUserJob", ysNewUserInfo.ysUserJob);
        editor.putString("ysUserSchool", ysNewUserInfo.ysUserSchool);
        editor.putString("ysUserEducation", ysNewUserInfo.ysUserEducation);
        editor.putString("ysUserLoveState", ysNewUserInfo.ysUserLoveState);
        editor.putInt("ysUserHeight", ysNewUserInfo.ysUserHeight);
        editor.putInt("ysUserWeight", ysNewUserInfo.ysUserWeight);
        editor.putString("ysBirthProvince", ysNewUserInfo.ysBirthProvince);
        editor.putString("ysBirthCity", ysNewUserInfo.ysBirthCity);
        editor.putString("ysBirthTown", ysNewUserInfo.ysBirthTown);
        editor.putString("ysLiveProvince", ysNewUserInfo.ysLiveProvince);
        editor.putString("ysLiveCity", ysNewUserInfo.ysLiveCity);
        editor.putString("ysLiveTown", ysNewUserInfo.ysLiveTown);
        // commit writes synchronously, so the reload in setNewEqualOld reads the values just
        // stored.
        editor.commit();
        // After the reload, old and new are equal again, so the next save sends only edits made
        // after this point.
        setNewEqualOld();
    }

    /**
     * 从本地读取老的用户信息，并复制一份作为新数据
     */
    private void setNewEqualOld() {
        // Missing keys become "" for strings and 0 for height and weight, so a first run shows
        // empty rows with "0(cm)" and "0kg".
        ysOldUserInfo.ysRealName = sharedPreferences.getString("ysRealName", "");
        ysOldUserInfo.ysUserSex = sharedPreferences.getString("ysUserSex", "");
        ysOldUserInfo.ysUserBirthDay = sharedPreferences.getString("ysUserBirthDay", "");
        ysOldUserInfo.ysUserLoveState = sharedPreferences.getString("ysUserLoveState", "");
        int value = sharedPreferences.getInt("ysUserHeight", 0);
        ysOldUserInfo.ysUserHeight = value;
        value = sharedPreferences.getInt("ysUserWeight", 0);
        ysOldUserInfo.ysUserWeight = value;
        ysOldUserInfo.ysBirthProvince = sharedPreferences.getString("ysBirthProvince", "");
        ysOldUserInfo.ysBirthCity = sharedPreferences.getString("ysBirthCity", "");
        ysOldUserInfo.ysBirthTown = sharedPreferences.getString("ysBirthTown", "");
        ysOldUserInfo.ysLiveProvince = sharedPreferences.getString("ysLiveProvince", "");
        ysOldUserInfo.ysLiveCity = sharedPreferences.getString("ysLiveCity", "");
        ysOldUserInfo.ysLiveTown = sharedPreferences.getString("ysLiveTown", "");
        ysOldUserInfo.ysUserJob = sharedPreferences.getString("ysUserJob", "");
        ysOldUserInfo.ysUserSchool = sharedPreferences.getString("ysUserSchool", "");
        ysOldUserInfo.ysUserEducation = sharedPreferences.getString("ysUserEducation", "");
        ysOldUserInfo.ysUserPhone = sharedPreferences.getString("ysUserPhone", "");
        ysOldUserInfo.ysUserQQ = sharedPreferences.getString("ysUserQQ", "");
        ysOldUserInfo.ysUserEmail = sharedPreferences.getString("ysUserEmail", "");
        // The clone is shallow, but every OldInfo field is a String or an int. Dialogs edit by
        // assigning fields, so changes to the new copy never reach ysOldUserInfo.
        try {
            // 浅拷贝
            ysNewUserInfo = (OldInfo) ysOldUserInfo.clone();
        } catch (CloneNotSupportedException e) {
            // If cloning fails, ysNewUserInfo keeps the object it held before.
            e.printStackTrace();
        }
    }

    /**
     * 获取 Json String
     */
    private void getJsonString() {
        // Reads "area.json" through YSFunctions and parses it as an array. If the whole text fails
        // to parse, arrJson stays null and the loop is skipped; an element missing any key is
        // skipped by the inner catch.
        String strJson = YSFunctions.getJson(sActivity, "area.json");
        JSONArray arrJson = null;
        try {
            arrJson = new JSONArray(strJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (arrJson != null && arrJson.length() > 0) {
            int count = arrJson.length();
            for (int i=0; i<count; i++) {
                try {
                    JSONObject object = arrJson.getJSONObject(i);
                    String area = object.getString("area");
                    String city_code = object.getString("city_code");
                    String city_name = object.getString("city_name");
                    String level = object.getString("level");
                    String prefix = object.getString("prefix");
                    String super_city_code = object.getString("super_city_code");
                    JSONArray citys = object.getJSONArray("citys");
                    Log.d("kkkkkkk", "");
                } catch (JSONException e) {

                }
            }
        }
        Log.d("kkkk", strJson);
    }

    /****************************自定义类******************************/

    /**
     * OldInfo
     * OldInfo实现Clone接口，实现克隆操作
     */
    public static class OldInfo implements Cloneable {
        /**
         * All fields are public and are read and assigned directly by the fragment, the adapter
         * and the update code.
         */
        public String ysRealName; // 真实姓名
        public String ysUserSex; // 性别
        public String ysUserBirthDay; // 出生日期
        public String ysUserLoveState; // 恋爱状态
        public int ysUserHeight; // 身高
        public int ysUserWeight; // 体重
        public String ysBirthProvince; // 出生省
        public String ysBirthCity; // 出生市
        public String ysBirthTown; // 出生区县
        public String ysLiveProvince; // 现居省
        public String ysLiveCity; // 现居市
        public String ysLiveTown; // 现居区县
        public String ysUserJob; // 职业
        public String ysUserSchool; // 毕业院校
        public String ysUserEducation; // 学历
        public String ysUserPhone; // 手机号
        public String ysUserQQ; // QQ
        public String ysUserEmail; // 邮箱

        /**
         * 重写 Object 类的 clone() 方法，调用 super.clone() 进行浅拷贝
         * @throws CloneNotSupportedException
         */
        @Override
        protected Object clone() throws CloneNotSupportedException {
            OldInfo userInfo = (OldInfo) super.clone(); // 使用 clone 方法复制对象
            return userInfo;
        }
    }

    /**
     * GroupListAdapter
     * 标签项为分组标题，其余为子项
     */
    public static class GroupListAdapter extends ArrayAdapter<String> {
        /**
         * The header letters. Any row whose text equals one of them is treated as a disabled group
         * title.
         */
        private List<String> listTag = null;

        /**
         * GroupAdapter
         * @param context
         * @param objects
         * @param tags    分组标题
         */
        public GroupListAdapter(Context context, List<String> objects, List<String> tags) {
            // getView inflates its own layouts, so the resource passed to ArrayAdapter is 0.
            super(context, 0, objects);
            listTag = tags;
        }

        @Override
        public boolean isEnabled(int position) {
            // A header row, such as the one whose text is "A", returns false so that taps on it
            // never reach handlerListView.
            if (listTag.contains(getItem(position))) {
                return false;
            }
            return super.isEnabled(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // Header positions are hard-coded and must match where setData inserts the letters.
            if (position == 0 || position == 7 || position == 10 || position == 14 || position == 18) {
                LayoutInflater listContainer = LayoutInflater.from(getContext());
                view = listContainer.inflate(R.layout.group_list_item_tag, null);
            } else {
                LayoutInflater listContainer = LayoutInflater.from(getContext());
                view = listContainer.inflate(R.layout.group_list_item2, null);
                if (view != null) {
                    ImageView imgLeft = (ImageView) view.findViewById(R.id.group_list_item2_imgLeft);
                    ImageView imgRight = (ImageView) view.findViewById(R.id.group_list_item2_imgRight);
                    // In view mode no arrow is shown. In edit mode, rows 2 to 6 and row 13, which
                    // open an in-place dialog, hide the arrow, while rows that open another screen
                    // show it.
                    if (bEdit) {
                        imgRight.setVisibility(View.INVISIBLE);
                    } else {
                        imgRight.setVisibility(View.VISIBLE);
                        if (position >= 2 && position <= 6 || position == 13) {
                            imgRight.setVisibility(View.INVISIBLE);
                        }
                    }
                    TextView textView = (TextView) view.findViewById(R.id.group_list_item2_textTitle);
                    // The title comes from the list, and the value comes from ysNewUserInfo rather
                    // than listValue.
                    textView.setText(getItem(position));

                    TextView textValue = (TextView) view.findViewById(R.id.group_list_item2_textValue);
                    textValue.setSingleLine(true);
                    String strValue = "";
                    if (position == 1) { // 真实姓名
                        imgLeft.setImageResource(R.drawable.basic_user_info_realname);
                        strValue = ysNewUserInfo.ysRealName;
                    } else if (position == 2) { // 性别
                        imgLeft.setImageResource(R.drawable.basic_user_info_sex);
                        strValue = ysNewUserInfo.ysUserSex;
                    } else if (position == 3) { // 出生日期
                        imgLeft.setImageResource(R.drawable.basic_user_info_birthday);
                        strValue = ysNewUserInfo.ysUserBirthDay;
                    } else if (position == 4) { // 恋爱状态
                        imgLeft.setImageResource(R.drawable.basic_user_info_lovestate);
                        strValue = ysNewUserInfo.ysUserLoveState;
                    } else if (position == 5) { // 身高
                        imgLeft.setImageResource(R.drawable.basic_user_info_height);
                        // Numbers get the same units as the height/weight dialog, so a weight of
                        // 65 shows as "65kg".
                        strValue = ysNewUserInfo.ysUserHeight + "(cm)";
                    } else if (position == 6) { // 体重
                        imgLeft.setImageResource(R.drawable.basic_user_info_weight);
                        strValue = ysNewUserInfo.ysUserWeight + "kg";
                    } else if (position == 8) { // 故乡
                        imgLeft.setImageResource(R.drawable.basic_user_info_birthplace);
                        // Province, city and town are joined with single spaces. An empty town
                        // leaves a trailing space, for example "江苏省 徐州市 ".
                        strValue = ysNewUserInfo.ysBirthProvince + " " + ysNewUserInfo.ysBirthCity + " " + ysNewUserInfo.ysBirthTown;
                    } else if (position == 9) { // 现居地
                        imgLeft.setImageResource(R.drawable.basic_user_info_liveplace);
                        strValue = ysNewUserInfo.ysLiveProvince + " " + ysNewUserInfo.ysLiveCity + " " + ysNewUserInfo.ysLiveTown;
                    } else if (position == 11) { // 职业
                        imgLeft.setImageResource(R.drawable.basic_user_info_job);
                        strValue = ysNewUserInfo.ysUserJob;
                    } else if (position == 12) { // 毕业院校
                        imgLeft.setImageResource(R.drawable.basic_user_info_school);
                        strValue = ysNewUserInfo.ysUserSchool;
                    } else if (position == 13) { // 学历
                        imgLeft.setImageResource(R.drawable.basic_user_info_education);
                        strValue = ysNewUserInfo.ysUserEducation;
                    } else if (position == 15) { // 手机号
                        imgLeft.setImageResource(R.drawable.basic_user_info_phone);
                        strValue = ysNewUserInfo.ysUserPhone;
                    } else if (position == 16) { // QQ
                        imgLeft.setImageResource(R.drawable.basic_user_info_qq);
                        strValue = ysNewUserInfo.ysUserQQ;
                    } else if (position == 17) { // 邮箱
                        imgLeft.setImageResource(R.drawable.basic_user_info_email);
                        strValue = ysNewUserInfo.ysUserEmail;
                    }
                    textValue.setText(strValue);
                }
            }
            return view;
        }
    }

    /**
     * MyArrayAdapter
     */
    private class MyArrayAdapter extends ArrayAdapter<String> {
        /**
         * Index of the entry to mark with a check image, or -1 when none is chosen. It is taken
         * from the resource argument of the constructor.
         */
        private int index = -1;

        public MyArrayAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            index = resource;
        }

        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }

        /**
         * Each row shows one choice centred.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater listContainer = LayoutInflater.from(sActivity);
            View view = listContainer.inflate(R.layout.list_item_textview_middle, null);
            TextView textView = (TextView) view.findViewById(R.id.list_item_textview_middle_textview1);
            textView.setText(getItem(position));
            // The last entry is the cancel item and is drawn in red.
            if (position == getCount() - 1) {
                textView.setTextColor(Color.RED);
            }
            // Only the row whose position equals index gets the check1 image, so at most one entry
            // is marked.
            if (position != -1 && position == index) {
                ImageView imgCheck = (ImageView) view.findViewById(R.id.list_item_textview_middle_check);
                imgCheck.setImageResource(R.drawable.check1);
            }
            return view;
        }
    }
}
