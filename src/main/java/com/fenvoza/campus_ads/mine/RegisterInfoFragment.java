/*
 * Collects the second registration step (nickname, password typed twice, sex and an optional head
 * photo) and posts it as a multipart form together with the phone number passed in as the fragment
 * argument. onCreate first writes the default head image to the fixed userHeadPhoto.jpg path, so
 * the upload has a file even if no photo is picked. Choosing a photo goes from camera or gallery
 * to the crop activity, and onActivityResult then overwrites that same file with the scaled crop.
 * Submit validates the fields, checks the network and runs MyAsyncTask. Its background step sends
 * the request, and its UI-thread step treats an 11-character reply as the new user ID, stores the
 * login state in shared preferences and finishes the activity.
 */
package com.fenvoza.campus_ads.mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenvoza.campus_ads.MainActivity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.ShowBigImageActivity;
import com.fenvoza.campus_ads.YSImageHandler;
import com.fenvoza.campus_ads.YSMacros;
import com.fenvoza.campus_ads.others.SegmentedGroup;
import com.fenvoza.campus_ads.ysclasses.UpdateUserInfo;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;
import com.fenvoza.campus_ads.ysclasses.YSGlobal;
import com.fenvoza.campus_ads.ysclasses.YSNumber;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Implements the radio group listener so the sex segmented control reports straight to
 * onCheckedChanged.
 */
public class RegisterInfoFragment extends Fragment implements android.widget.RadioGroup.OnCheckedChangeListener {

	private SharedPreferences sharedPreferences;

	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on these three values,
	 * so they must stay distinct.
	 */
	public final static int PHOTO_REQUEST_TAKEPHOTO = 8001;// 拍照
	public final static int PHOTO_REQUEST_GALLERY = 8002;// 从相册中选择
	public final static int PHOTO_REQUEST_CUT = 8003;// 图片裁切

	/**
	 * Camera output target. It is assigned only when the camera item is chosen and is read in the
	 * PHOTO_REQUEST_TAKEPHOTO branch, so it is null before that.
	 */
	private File tempFile = null;
	/**
	 * Crop output file, null until a crop has been started; the head image click handler treats
	 * null as "no photo chosen yet".
	 */
	private File fileCut = null;

	private ImageView imgHead = null;
	private EditText txtNickname = null;
	private EditText txtPwd = null;
	private EditText txtPwd2 = null;
	private Button btnChoosePhoto = null;
	/**
	 * Value sent as the "sex" part; it starts as "男" and changes only in onCheckedChanged.
	 */
	String strSex = "男";
	/**
	 * Filled in onCreate from the fragment arguments and sent as the "phone" part and saved as the
	 * phone and login ID.
	 */
	String strPhone = "";

	/**
	 * Loading overlay shown when submit starts and hidden in uploadRegisterInfoResult.
	 */
	LinearLayout linearLayoutLoad = null;
	TextView labLoadText = null;

	public RegisterInfoFragment() {
	}

	/**
	 * onAttach assigns the same two fields again, so an instance built with the no-argument
	 * constructor still has them before onCreate runs.
	 */
	public RegisterInfoFragment(Activity activity) {
		sActivity = activity;
		fragmentManager = sActivity.getFragmentManager();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		sActivity = activity;
		fragmentManager = activity.getFragmentManager();
	}

	private Activity sActivity;

	private FragmentManager fragmentManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取手机号码
		strPhone = getArguments().getString(RegisterFragment.Key_Phone);

		// Resets the head photo file to the default drawable each time the fragment is created, so
		// the upload always has a file and a photo from an earlier attempt is not reused.
		YSFunctions.saveBitmap(
				BitmapFactory.decodeResource(sActivity.getResources(),
						R.drawable.default_head),
				"/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register_info,
				container, false);
		// This reference is kept, but the values written after a successful registration go
		// through YSFunctions.setSharedPreferences.
		sharedPreferences = sActivity.getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		// Fills the three dialog options before handlerPhoto can show them.
		setListData();
		linearLayoutLoad = (LinearLayout) view
				.findViewById(R.id.register_info_load);
		labLoadText = (TextView) view.findViewById(R.id.register_info_load_text);

		ImageView back = (ImageView) view
				.findViewById(R.id.fragment_register_info_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the keyboard for each of the three fields, since any one of them may hold
				// focus, before returning to the previous fragment.
				YSFunctions.hideKeyboard(sActivity, txtNickname);
				YSFunctions.hideKeyboard(sActivity, txtPwd);
				YSFunctions.hideKeyboard(sActivity, txtPwd2);

				fragmentManager.popBackStack();
			}
		});

		imgHead = (ImageView) view.findViewById(R.id.register_info_photo);

		// Shows the default avatar as a circle sized to the view's layout height, with a border
		// width of 5 in a translucent dark gray (alpha 200).
		Bitmap bmpHead = BitmapFactory.decodeResource(sActivity.getResources(),
				R.drawable.default_head);
		bmpHead = YSImageHandler.toCircleBitmapWithBorder(bmpHead,
				imgHead.getLayoutParams().height, 5,
				Color.argb(200, 50, 50, 50));
		imgHead.setImageBitmap(bmpHead);

		imgHead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 尚未选择头像时没有可显示的大图
				if (fileCut == null) {
					return;
				}
				Intent intent = new Intent(sActivity,
						ShowBigImageActivity.class);
				intent.putExtra("PHOTO",
						"/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg");
				startActivity(intent);
			}
		});

		btnChoosePhoto = (Button) view
				.findViewById(R.id.register_info_choosePhoto);
		btnChoosePhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handlerPhoto();
			}
		});

		txtNickname = (EditText) view.findViewById(R.id.register_info_nickname);
		txtPwd = (EditText) view.findViewById(R.id.register_info_pwd);
		txtPwd2 = (EditText) view.findViewById(R.id.register_info_pwd2);

		SegmentedGroup segmentedGroup = (SegmentedGroup) view
				.findViewById(R.id.register_info_sex);
		segmentedGroup.setTintColor(-14975768);
		segmentedGroup.setOnCheckedChangeListener(this);

		Button btnSubmit = (Button) view.findViewById(R.id.register_info_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in this order: any empty field, then mismatched passwords, then
				// length below YSNumber.Num_Pwd_Min. Only a minimum length is enforced here.
				if (txtNickname.getText().toString().isEmpty()
						|| txtPwd.getText().toString().isEmpty()
						|| txtPwd2.getText().toString().isEmpty()) {
					YSFunctions.popWarnView(sActivity, "请将信息填写完整!");
				} else if (txtPwd.getText().toString()
						.equals(txtPwd2.getText().toString()) == false) {
					YSFunctions.popWarnView(sActivity, "两次密码不一致!");
				} else if (txtPwd.getText().length() < YSNumber.Num_Pwd_Min) {
					YSFunctions.popWarnView(sActivity, "请输入6-15位的密码!");
				} else {
					// The request starts only if MainActivity.sNetOk is true after this check;
					// otherwise nothing is shown and the overlay stays hidden.
					YSFunctions.checkNetWork(sActivity);
					if (MainActivity.sNetOk == true) {
						linearLayoutLoad.setVisibility(View.VISIBLE);
						labLoadText.setText("注册中...");
						new MyAsyncTask().execute();
					}
				}

			}
		});
		return view;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any other checked id leaves strSex unchanged.
		switch (checkedId) {
		case R.id.register_info_boy:
			strSex = "男";
			break;

		case R.id.register_info_girl:
			strSex = "女";
			break;

		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No resultCode check is made. The camera branch decodes tempFile (bounded to 1000 by
		// 1000) only to confirm that a picture was written, and it starts the crop only if
		// decoding succeeds. The gallery branch needs the returned URI.
		switch (requestCode) {
		case PHOTO_REQUEST_TAKEPHOTO:
			Bitmap bmp = YSImageHandler.getBitmapFromFile(
					new File(tempFile.getPath()), 1000, 1000);
			if (bmp != null) {
				startPhotoZoom(Uri.fromFile(tempFile));
			}
			break;

		case PHOTO_REQUEST_GALLERY:
			if (data != null && data.getData() != null) {
				startPhotoZoom(data.getData());
			}
			break;

		case PHOTO_REQUEST_CUT:
			// The crop result is read from fileCut rather than from the intent, because the crop
			// is started with "return-data" false and an "output" file.
			sentPicToNext(data);
			break;

		default:
			break;
		}
	}

	private void setListData() {
		// Clears first so that repeated onCreateView calls do not duplicate entries. The last item
		// is drawn red by MyArrayAdapter, and no click branch handles it, so it only closes the
		// dialog.
		listPhoto.clear();
		listPhoto.add("拍照");
		listPhoto.add("从手机相册选择");
		listPhoto.add("取消");
	}

	/**
	 * 读取剪裁后的图片，保存为头像并显示
	 * 
	 * @param picdata
	 */
	private void sentPicToNext(Intent picdata) {
		// The picdata argument is not read. A null result from decoding (for example, an empty
		// crop file) leaves the current head image in place.
		Bitmap photo = YSImageHandler.getBitmapFromFile(new File(
				fileCut.getPath()), 1000, 1000);

		if (photo != null) {
			// 裁剪图片的后宽度在此作出调整
			photo = YSImageHandler.transImage(photo,
					YSNumber.Image_Head_Max_WH, YSNumber.Image_Head_Max_WH, 100);
			YSFunctions.saveBitmap(photo,
					"/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg");
			// The temporary crop file is deleted once its content is saved to the fixed head path;
			// fileCut still points to it, so the head click handler keeps opening the saved image.
			if (fileCut.exists()) {
				fileCut.delete();
			}
			// The circular version is only for display; the saved file keeps the square scaled
			// image.
			photo = YSImageHandler
					.toCircleBitmapWithBorder(photo,
							imgHead.getLayoutParams().height, 5,
							Color.argb(200, 50, 50, 50));
			imgHead.setImageBitmap(photo);
			imgHead.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
	}

	/**
	 * 剪裁图片的方法
	 * 
	 * @param uri
	 */

	private void startPhotoZoom(Uri uri) {
		// Requests a square 1:1 crop of 800 by 800, written as JPEG to a new file named by
		// YSImageHandler.getFileName instead of being returned in the intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例，这里设置正方形
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 800);
		intent.putExtra("outputY", 800);
		// 裁剪后是否保留图像的比例
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		// 输出文件的格式
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		fileCut = new File(YSImageHandler.getFileName());

		intent.putExtra("output", Uri.fromFile(fileCut));
		// Started from the activity with PHOTO_REQUEST_CUT, so the result is handled in the
		// PHOTO_REQUEST_CUT branch of onActivityResult.
		sActivity.startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	private List<String> listPhoto = new ArrayList<String>();
	private MyArrayAdapter adapterPhoto = null;

	private void handlerPhoto() {
		AlertDialog dialog = new AlertDialog.Builder(sActivity).create();

		// Reuses the listview_sex layout and only replaces its title text.
		LinearLayout layout = (LinearLayout) LayoutInflater.from(sActivity)
				.inflate(R.layout.listview_sex, null);
		((TextView) layout.findViewById(R.id.listview_sex_title)).setText("请选择更换头像方式");
		ListView listview = (ListView) layout
				.findViewById(R.id.listview_sex_listview1);
		adapterPhoto = new MyArrayAdapter(sActivity, 1, listPhoto);
		listview.setAdapter(adapterPhoto);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 opens the camera writing into a new tempFile, and position 1 opens a
				// chooser for image content. Every position, including 2 ("取消"), then closes the
				// dialog.
				if (position == 0) {
					Intent cameraintent = new Intent(
							"android.media.action.IMAGE_CAPTURE");
					// 文件保存的路径和文件名
					tempFile = new File(YSImageHandler.getFileName());
					// 将文件转换成uri
					cameraintent.putExtra("output",
							Uri.fromFile(tempFile));
					// 开启照相机
					sActivity
							.startActivityForResult(cameraintent,
									PHOTO_REQUEST_TAKEPHOTO);

				} else if (position == 1) {
					Intent intent = new Intent(
							"android.intent.action.GET_CONTENT");
					intent.addCategory(Intent.CATEGORY_OPENABLE);// intent.CATEGORY_OPENABLE：表示选择打开的文件。
					intent.setType("image/*");// 选择图片
					// 根据上面设置的参数，打开图库，选择文件
					sActivity.startActivityForResult(Intent.createChooser(
							intent, "选择图片"), PHOTO_REQUEST_GALLERY);
				}
				dialog.cancel();
			}
		});
		dialog.setView(layout);
		dialog.show();
	}

	/**
	 * getView inflates a fresh row on every call without reusing convertView; the resource id 1
	 * passed to the superclass is never used for inflation because getView is overridden.
	 */
	private class MyArrayAdapter extends ArrayAdapter<String> {

		public MyArrayAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(sActivity).inflate(
					R.layout.list_item_textview_middle, null);
			TextView textView = (TextView) view
					.findViewById(R.id.list_item_textview_middle_textview1);
			textView.setText(getItem(position));

			if (position == getCount() - 1) {
				textView.setTextColor(Color.RED);
			}
			return view;
		}
	}

	/**
	 * doInBackground runs the upload off the UI thread, and onPostExecute hands its string to
	 * uploadRegisterInfoResult on the UI thread. The Integer parameters are not used.
	 */
	public class MyAsyncTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... params) {
			String jsonString = uploadRegisterInfo();
			return jsonString;
		}

		@Override
		protected void onPostExecute(String result) {
			uploadRegisterInfoResult(result);
			super.onPostExecute(result);
		}

		/*** 提交注册信息 **/
		private String uploadRegisterInfo() {
			// Stays "" for a non-200 status or any caught exception, so the method never returns
			// null and failures reach the handler as a zero-length string.
			String jsonString = "";

			File file = new File("/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg");

			HttpClient client = new DefaultHttpClient();
			// Allows 3000 ms each for connecting, for reading and for getting a pooled connection.
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 3000); // 设置连接超时
			HttpConnectionParams.setSoTimeout(client.getParams(), 3000); // 设置读取超时
			ConnManagerParams.setTimeout(client.getParams(), 3000);// 设置从连接池获取连接的时间

			String strURL = "http://www.ads-server.example:9999/PhoneRegister.ashx";

			HttpPost post = new HttpPost(strURL);

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			// Nickname and sex are sent as explicit UTF-8 text/plain bodies so that Chinese text
			// is encoded as UTF-8. Phone, pwd and osType use addTextBody with its default content
			// type.
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			ContentType contentType = ContentType.create("text/plain", "UTF-8");

			builder.addTextBody("phone", strPhone);
			StringBody name = new StringBody(txtNickname.getText().toString(),
					contentType);
			builder.addPart("nickname", name);
			builder.addTextBody("pwd", txtPwd.getText().toString());
			StringBody sex = new StringBody(strSex, contentType);
			builder.addPart("sex", sex);
			builder.addTextBody("osType", "ysANDROID");
			// 头像文件
			builder.addBinaryBody("file", file,
					ContentType.DEFAULT_BINARY, "file");

			HttpEntity httpImageEntity = builder.build();
			post.setEntity(httpImageEntity);
			try {
				HttpResponse response = client.execute(post);
				int code = response.getStatusLine().getStatusCode();
				if (code == 200) {
					jsonString = "";
					try {
						jsonString = EntityUtils.toString(response.getEntity(),
								"UTF-8");
						return jsonString;
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return jsonString;
		}

		/** 处理提交信息结果 **/
		private void uploadRegisterInfoResult(String result) {
			// Hides the overlay first, whatever the outcome.
			linearLayoutLoad.setVisibility(View.INVISIBLE);

			// 服务器返回11位的用户ID即为注册成功
			if (result.length() == 11) {
				// 注册成功
				/**
				 * 由头像生成虚化的用户背景图
				 ***/
				Bitmap bitmap = BitmapFactory
						.decodeFile("/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg");
				// Builds the blurred user background from the head photo that was just uploaded.
				YSImageHandler.xuHuaUserBg(bitmap);

				// UpdateUserInfo is given the activity before its two init methods run.
				UpdateUserInfo.sActivity = sActivity;
				UpdateUserInfo.initUserInfo();
				UpdateUserInfo.initUserInfoOther();

				String strUserID = result;

				YSFunctions.setSharedPreferences(sActivity, "ysUserID", strUserID);
				// Stores "0" as the string for ysUserType here; it is written again further down
				// with YSGlobal.nLoginType.
				YSFunctions.setSharedPreferences(sActivity, "ysUserType",
						"0");
				YSFunctions.setSharedPreferences(sActivity, "ysUserPhone",
						strPhone);
				YSFunctions.setSharedPreferences(sActivity, "ysLoginID", strPhone);
				YSFunctions.setSharedPreferences(sActivity, "ysUserNickname",
						txtNickname.getText().toString());
				YSFunctions.setSharedPreferences(sActivity, "ysUserID",
						strUserID);
				YSFunctions.setSharedPreferences(sActivity, "ysUserSex",
						strSex);

				// The password is stored as typed, under ysUserPwd.
				String strPwd = txtPwd.getText().toString();
				YSFunctions.setSharedPreferences(sActivity, "ysUserPwd",
						strPwd);

				// 设置为已登录状态
				YSGlobal.bLogin = YSMacros.User_Login_OK;
				YSGlobal.nLoginType = 0;

				YSFunctions.setSharedPreferences(sActivity, "user_login",
						YSMacros.User_Login_OK);
				YSFunctions.setSharedPreferences(sActivity, "ysUserType",
						YSGlobal.nLoginType);

				// Writes the background2 drawable to userHeadPhotoBg.jpg.
				YSFunctions.saveBitmap(BitmapFactory.decodeResource(
						sActivity.getResources(), R.drawable.background2),
						"/data/data/com.fenvoza.campus_ads/files/userHeadPhotoBg.jpg");

				// Closes the hosting activity, then overrides its exit animation and shows the
				// success popup with that same activity as context.
				sActivity.finish();

				sActivity.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);

				YSFunctions.popView(sActivity, "注册成功!");
			} else {
				// 注册失败
				YSFunctions.popWarnView(sActivity, "注册失败，请重试");
			}
		}

		public String getJsonString(Context context) {
			String string = "";

			return string;
		}
	}
}
