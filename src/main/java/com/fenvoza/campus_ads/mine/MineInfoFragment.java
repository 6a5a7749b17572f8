/*
 * Shows the user's profile as a grouped list and sends each row to an editor. Nickname, signature
 * and basic info open Mine2Activity, and the password row opens ModifyPwdFragment in the host
 * container. The avatar row starts a camera or gallery pick; the image goes through the system
 * crop activity into a temp file, is shrunk and saved to a fixed head-photo path, and is uploaded
 * by AsyncTaskUpload on a background thread while the list is rebuilt to show it.
 * GroupListAdapter, the click handler and the lists filled by setData all rely on the same nine
 * row positions. Several fields are static and point at the newest instance, which the adapters
 * use to reach the fragment.
 */
package com.fenvoza.campus_ads.mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.desarrollodroide.libraryfragmenttransactionextended.FragmentTransactionExtended;
import com.fenvoza.campus_ads.AnimCommon;
import com.fenvoza.campus_ads.Mine2Activity;
import com.fenvoza.campus_ads.R;
import com.fenvoza.campus_ads.ShowBigImageActivity;
import com.fenvoza.campus_ads.YSImageHandler;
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
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MineInfoFragment extends Fragment {
	private Activity sActivity;
	private FragmentManager fragmentManager;
	/**
	 * Set by both constructors to the newest instance; the head-photo click in GroupListAdapter
	 * starts its activity through it.
	 */
	private static MineInfoFragment oneDistance;
	public static final int PHOTO_REQUEST_TAKEPHOTO = 8001;
	public static final int PHOTO_REQUEST_GALLERY = 8002;
	public static final int PHOTO_REQUEST_CUT = 8003;
	private ImageView imgBack;
	/**
	 * Camera output file, created when the camera is chosen in handlerPhoto and read back by path
	 * when its result arrives.
	 */
	private File tempFile = null;
	/**
	 * Crop output file, created in startPhotoZoom, then decoded and deleted in sentPicToNext.
	 */
	private File fileCut = null;
	private GroupListAdapter adapter = null;
	/**
	 * Row titles in screen order; entries that also appear in listTag act as section separators.
	 */
	private List<String> list = new ArrayList<String>();
	private List<String> listTag = new ArrayList<String>();
	/**
	 * Placeholder values indexed by row position; only indices 0 to 3 are filled, so only rows up
	 * to 3 read it.
	 */
	private static List<String> listValue = new ArrayList<String>();
	private List<String> listPhoto = new ArrayList<String>();
	private MyArrayAdapter adapterPhoto = null;
	private static ListView listView = null;
	private static MineInfoFragment ysThis = null;
	/**
	 * Assigned in onCreateView before the adapter is built, because getView reads the nickname and
	 * signature from it.
	 */
	private static SharedPreferences sharedPreferences;

	/**
	 * This form leaves sActivity unset; onAttach fills it in before onCreateView uses it.
	 */
	public MineInfoFragment() {
		super();
		oneDistance = this;
		ysThis = this;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Replaces any activity stored by the other constructor, so the attached activity is the
		// one used from here on.
		this.sActivity = activity;
		fragmentManager = activity.getFragmentManager();
	}

	public MineInfoFragment(Activity sActivity) {
		super();
		this.sActivity = sActivity;
		fragmentManager = this.sActivity.getFragmentManager();
		oneDistance = this;
		ysThis = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.fragment_mine_info, container, false);
		sharedPreferences = sActivity.getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		// The lists must be filled before the adapter is created, and listView must be assigned
		// before the click handler is set, because that handler reads the static field.
		setData();
		setListData();
		adapter = new GroupListAdapter(sActivity, list, listTag);
		listView = (ListView) view
				.findViewById(R.id.fragment_mine_info_listView1);
		listView.setAdapter(adapter);
		handlerListViewItemClicked();
		imgBack = (ImageView) view.findViewById(R.id.fragment_mine_info_back);
		handlerBack();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Makes getView run again, so the nickname, signature and head photo are reread from
		// preferences and from the saved file after returning from an editor screen.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap bmp = null;
		switch (requestCode) {
		case PHOTO_REQUEST_GALLERY:
			if (data != null) {
				if (data.getData() != null) {
					startPhotoZoom(data.getData());
				}
			}
			break;
		case PHOTO_REQUEST_TAKEPHOTO:
			// Decoding at most 1000 by 1000 only tests that the camera wrote a readable image; the
			// crop then works on the file itself.
			bmp = YSImageHandler.getBitmapFromFile(
					new File(tempFile.getPath()), 1000, 1000);
			if (bmp != null)
				startPhotoZoom(Uri.fromFile(tempFile));
			break;
		case PHOTO_REQUEST_CUT:
			sentPicToNext(data);
			break;
		}
	}

	/**
	 * Runs after cropping. The crop wrote to fileCut, so the Intent is not read. If decoding
	 * fails, nothing is saved or uploaded.
	 */
	private void sentPicToNext(Intent picdata) {
		Bitmap photo = BitmapFactory.decodeFile(fileCut.getPath());
		if (photo != null) {
			photo = YSImageHandler.limteMaxSize(photo,
					YSNumber.Image_Head_Max_WH, YSNumber.Image_Head_Max_WH);
			// ShowBigImageActivity, AsyncTaskUpload and row 1 of GroupListAdapter all read this
			// fixed path, so it has to be written before the upload starts.
			YSFunctions
					.saveBitmap(photo,
							"/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg");
			YSImageHandler.xuHuaUserBg(photo);
			if (fileCut.exists())
				fileCut.delete();
			AsyncTaskUpload myUpload = new AsyncTaskUpload();
			myUpload.execute();
			// A fresh adapter makes row 1 decode the newly saved photo.
			adapter = new GroupListAdapter(sActivity, list, listTag);
			listView.setAdapter(adapter);
		}
	}

	/**
	 * The positions set here define the whole screen: 0 separator, 1 head photo, 2 nickname, 3
	 * signature, 4 separator, 5 basic info, 6 separator, 7 password, and 8 a separator whose row
	 * holds the logout button. Clearing first keeps repeated calls from doubling the rows.
	 */
	public void setData() {
		list.clear();
		listTag.clear();
		listValue.clear();
		list.add("A");
		// Adding the same string to listTag makes isEnabled treat that row as a disabled
		// separator.
		listTag.add("A");
		listValue.add("A");
		list.add("头像");
		listValue.add("A");
		list.add("昵称");
		listValue.add("少年班");
		list.add("签名");
		listValue.add("少年班，一个少年而已.....");
		list.add("B");
		listTag.add("B");
		list.add("基本信息");
		list.add("C");
		listTag.add("C");
		list.add("修改密码");
		list.add("D");
		listTag.add("D");
	}

	/**
	 * Choices shown by handlerPhoto: index 0 is the camera, 1 is the gallery, and MyArrayAdapter
	 * draws the last entry in red.
	 */
	private void setListData() {
		listPhoto.clear();
		listPhoto.add("拍照");
		listPhoto.add("从手机相册选择");
		listPhoto.add("取消");
	}

	/*
	 * 剪切图片
	 */
	private void startPhotoZoom(Uri uri) {
		// Asks for a square 800 by 800 JPEG written to a new file instead of returned in the
		// Intent, so the PHOTO_REQUEST_CUT branch reads fileCut from disk.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 800);
		intent.putExtra("outputY", 800);
		intent.putExtra("scale", true);// 设置按裁剪的比例缩放
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		fileCut = new File(YSImageHandler.getFileName());
		intent.putExtra("output", Uri.fromFile(fileCut));
		sActivity.startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	/**
	 * Called only from GroupListAdapter row 8, whose inflated layout holds the logout button.
	 */
	private void handlerExit(View view) {
		Button btnExit = (Button) view
				.findViewById(R.id.fragment_mine_info_btnExit);
		btnExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final AlertDialog alertDialog = new AlertDialog.Builder(
						sActivity).create();
				alertDialog.setTitle("提醒");
				alertDialog.setMessage("确定要退出登录？");
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								alertDialog.dismiss();
							}
						});
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								alertDialog.dismiss();
								SharedPreferences preferences = sActivity
										.getSharedPreferences("userInfo",
												Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = preferences
										.edit();
								// Logout work runs only when the stored flag says logged in;
								// otherwise confirming just closes the dialog and the screen stays
								// open.
								Boolean bLogin = preferences.getBoolean(
										"user_login", false);
								if (bLogin) {
									// UpdateUserInfo needs its activity set before its init calls
									// run.
									UpdateUserInfo.sActivity = sActivity;
									UpdateUserInfo.initUserInfo();
									UpdateUserInfo.initUserInfoOther();
									YSFunctions.clearImagesTempDir();
									editor.putBoolean("user_login", false);
									// commit writes synchronously, so the flag read back into
									// YSGlobal on the next lines is already false.
									editor.commit();
									YSGlobal.bLogin = YSFunctions
											.getSharedPreferencesBolean(
													sActivity, "user_login");
									YSGlobal.nLoginType = YSFunctions
											.getSharedPreferencesInt(sActivity,
													"user_login_type");
									sActivity.finish();
									sActivity
											.overridePendingTransition(
													R.anim.push_right_in,
													R.anim.push_right_out);
									YSFunctions.showToast(sActivity, "退出成功");
								}
							}
						});
				alertDialog.show();
			}
		});
	}

	private void handlerListViewItemClicked() {
		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The cases follow the row layout in setData. GroupListAdapter disables separator
				// rows 0, 4, 6 and 8, so they never reach this switch.
				switch (position) {
				case 1:
					handlerPhoto();
					break;
				case 2:
					handlerNickname();
					break;
				case 3:
					handlerSignature();
					break;
				case 5:
					handlerBasicInfo();
					break;
				case 7:
					handlerModifyPwd();
					break;
				default:
					break;
				}
			}
		});
	}

	private void handlerBack() {
		imgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sActivity.finish();
				sActivity.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
	}

	/**
	 * Pops a three-choice dialog. Camera or gallery starts the matching request on the host
	 * activity, and every choice, the last one included, cancels the dialog.
	 */
	private void handlerPhoto() {
		final AlertDialog dialog = new AlertDialog.Builder(sActivity).create();
		LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(
				sActivity).inflate(R.layout.listview_sex, null);
		TextView textView = (TextView) linearLayout
				.findViewById(R.id.listview_sex_title);
		textView.setText("请选择更换头像方式");
		ListView listview = (ListView) linearLayout
				.findViewById(R.id.listview_sex_listview1);
		adapterPhoto = new MyArrayAdapter(sActivity, 1, listPhoto);
		listview.setAdapter(adapterPhoto);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (position == 0) {
					Intent cameraintent = new Intent(
							android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes the full image to this file, and onActivityResult later
					// reads it by path.
					tempFile = new File(YSImageHandler.getFileName());
					cameraintent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(tempFile));
					sActivity.startActivityForResult(cameraintent,
							PHOTO_REQUEST_TAKEPHOTO);
				} else if (position == 1) {
					// 调用相册
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					sActivity.startActivityForResult(
							Intent.createChooser(intent, "选择图片"),
							PHOTO_REQUEST_GALLERY);
				}
				dialog.cancel();
			}
		});
		dialog.setView(linearLayout);
		dialog.show();
	}

	private void handlerNickname() {
		// Each of these three handlers opens Mine2Activity with a different fragment key and
		// passes the push-left animation pair to AnimCommon.
		Intent intent = new Intent(sActivity, Mine2Activity.class);
		intent.putExtra(Mine2Activity.TAG_INDEX_FRAGMENT, Mine2Activity.KEY_NICKNAME_FRAGMENT);
		startActivity(intent);
		AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
	}

	private void handlerSignature() {
		Intent intent = new Intent(sActivity, Mine2Activity.class);
		intent.putExtra(Mine2Activity.TAG_INDEX_FRAGMENT, Mine2Activity.KEY_SIGNATURE_FRAGMENT);
		startActivity(intent);
		AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
	}

	private void handlerBasicInfo() {
		Intent intent = new Intent(sActivity, Mine2Activity.class);
		intent.putExtra(Mine2Activity.TAG_INDEX_FRAGMENT, Mine2Activity.KEY_BASEINFO_FRAGMENT);
		startActivity(intent);
		AnimCommon.set(R.anim.push_left_in, R.anim.push_left_out);
	}

	private void handlerModifyPwd() {
		// Password change is offered only when ysUserType is 0; any other stored value shows a
		// warning instead.
		int nLoginType = YSFunctions.getSharedPreferencesInt(sActivity,
				"ysUserType");
		if (nLoginType != 0) {
			YSFunctions.popWarnView(sActivity, "非手机号登录，不可修改密码!");
		} else {
			Fragment oldFragment = fragmentManager
					.findFragmentById(R.id.fragment_container_mine);
			Fragment newFragment = new ModifyPwdFragment(sActivity);
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			// Replaces whatever fragment is in fragment_container_mine with a new
			// ModifyPwdFragment, passing transition code 7 as given.
			FragmentTransactionExtended fragmentTransactionExtended = new FragmentTransactionExtended(
					sActivity, fragmentTransaction, oldFragment, newFragment,
					R.id.fragment_container_mine);
			fragmentTransactionExtended
					.addTransition(7);
			fragmentTransactionExtended.commit();
		}
	}

	/*
	 * 自定义listview Adapter
	 */
	private class GroupListAdapter extends ArrayAdapter<String> {
		/**
		 * Separator titles; any row whose text is in this list is disabled for clicks.
		 */
		private List<String> listTag = null;

		public GroupListAdapter(Context context, List<String> objects,
				List<String> listTag) {
			super(context, 0, objects);
			this.listTag = listTag;
		}

		@Override
		public boolean isEnabled(int position) {
			// Matching is by text, so any row whose title equals a tag string is also disabled.
			if (listTag.contains(getItem(position)))
				return false;
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is never reused. Each call inflates a fresh layout chosen by position,
			// so these cases must match the positions in setData.
			switch (position) {
			case 0:
			case 6:
			case 4:
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.group_list_item_tag, null);
				break;
			case 2:
			case 3:
			case 5:
			case 7:
			case 1:
				// Row 1 builds the head-photo layout and then breaks out of the switch before the
				// shared two-column code below.
				if (position == 1) {
					convertView = LayoutInflater.from(getContext()).inflate(
							R.layout.group_list_item3, null);
					ImageView imgLeft = (ImageView) convertView
							.findViewById(R.id.group_list_item3_imgLeft);
					imgLeft.setImageResource(R.drawable.mine_headphoto);
					ImageView imgHead = (ImageView) convertView
							.findViewById(R.id.group_list_item3_imgHead);
					Bitmap bmpHead = BitmapFactory
							.decodeFile("/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg");
					if (bmpHead == null)// 如果本地头像不存在，就使用默认头像
						bmpHead = BitmapFactory.decodeResource(
								sActivity.getResources(), R.drawable.ic_launcher);
					bmpHead = YSImageHandler.toCircleBitmapWithBorder(bmpHead,
							0, Color.argb(255, 120, 120, 250));
					imgHead.setImageBitmap(bmpHead);
					// Tapping the photo shows the saved file full size, and the activity is
					// started through oneDistance, the newest instance.
					imgHead.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(sActivity,
									ShowBigImageActivity.class);
							intent.putExtra("PHOTO",
									"/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg");
							oneDistance.startActivity(intent);
						}
					});
					TextView textTitle = (TextView) convertView
							.findViewById(R.id.group_list_item3_textTitle);
					textTitle.setText(getItem(position));
					break;
				}
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.group_list_item2, null);
				if (convertView != null) {
					ImageView imgLeft = (ImageView) convertView
							.findViewById(R.id.group_list_item2_imgLeft);
					if (position == 2) {
						imgLeft.setImageResource(R.drawable.mine_nickname);
						TextView textValue = (TextView) convertView
								.findViewById(R.id.group_list_item2_textValue);
						// textValue and labValue look up the same view, so the stored nickname
						// replaces the placeholder from listValue; the signature row works the
						// same way.
						textValue.setText(listValue.get(position));
						TextView labValue = (TextView) convertView
								.findViewById(R.id.group_list_item2_textValue);
						labValue.setText(sharedPreferences.getString(
								"ysUserNickname", ""));
					} else if (position == 3) {
						imgLeft.setImageResource(R.drawable.mine_signature);
						TextView textValue = (TextView) convertView
								.findViewById(R.id.group_list_item2_textValue);
						textValue.setText(listValue.get(position));
						TextView labValue = (TextView) convertView
								.findViewById(R.id.group_list_item2_textValue);
						labValue.setText(sharedPreferences.getString(
								"ysUserSignature", ""));
						ViewGroup.LayoutParams params = labValue.getLayoutParams();
						// Height grows with the line count. For example, one line with a 40 px
						// line height gives (1 + 5) * 40 + 20 = 260 px.
						params.height = (labValue.getLineCount() + 5)
								* labValue.getLineHeight() + 20;
						labValue.setLayoutParams(params);
					} else if (position == 5) {
						imgLeft.setImageResource(R.drawable.mine_baseinfo);
					} else if (position == 7)
						imgLeft.setImageResource(R.drawable.modify_pwd);
				}
				TextView textTitle = (TextView) convertView
						.findViewById(R.id.group_list_item2_textTitle);
				textTitle.setText(getItem(position));
				break;
			case 8:
				// Row 8 is disabled for list clicks, but the logout button in its layout still
				// takes taps through handlerExit.
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.mine_info_exit, null);
				if (convertView != null)
					ysThis.handlerExit(convertView);
			}
			return convertView;
		}
	}

	/**
	 * Adapter for the avatar dialog. Every row inflates the centered text layout, and the last row
	 * is drawn in red.
	 */
	private class MyArrayAdapter extends ArrayAdapter<String> {

		public MyArrayAdapter(Context context, int resource,
				List<String> objects) {
			super(context, resource, objects);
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
	 * Uploads the saved head photo once per execute call; the task takes no parameters.
	 */
	public class AsyncTaskUpload extends AsyncTask<Integer, Integer, String> {// 异步任务类：Integer,Integer,String

		Integer index = 0;

		/**
		 * Sends userId from preferences, a fixed osType and the image file as a multipart form. On
		 * status 200 it returns the response body, or an empty string if reading the body fails.
		 * Any other status, and any exception from the request, also returns an empty string.
		 */
		@Override
		protected String doInBackground(Integer... params) {// 执行的函数
			File file = new File(
					"/data/data/com.fenvoza.campus_ads/files/userHeadPhoto.jpg");
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(
					"http://upload-server.example:9999/UpdateUserPhoto.ashx");

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			String strUserId = YSFunctions.getSharedPreferences(sActivity,
					"ysUserID");
			builder.addTextBody("userId", strUserId);
			builder.addTextBody("osType", "ysANDROID");
			builder.addBinaryBody("file", file, ContentType.DEFAULT_BINARY,
					"file");

			HttpEntity entity = builder.build();
			httpPost.setEntity(entity);

			try {
				HttpResponse httpResponse = httpClient.execute(httpPost);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					String result = "";
					try {
						result = EntityUtils.toString(
								httpResponse.getEntity(), "UTF-8");
						return result;
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return result;
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {// 方法执行之后的动作
			if (result != null) {
				result.equals("4001");
			}
			super.onPostExecute(result);
		}
	}
}
