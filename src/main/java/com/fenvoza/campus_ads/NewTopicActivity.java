/*
 * Composes a post and publishes it to one of four boards chosen by the intent's board key. A post
 * has at most 200 characters of text with inline emotion codes, up to PublicWay.num pictures, a
 * category and, on board 1002 only, a school. Publishing runs in two stages: MyAsyncTask posts the
 * form fields and gets back the new post's number, then, only if there are pictures, YSFileUpload
 * sends the saved JPEG files and reports through ysUploadHandler. Every outcome hides the loading
 * overlay, and success also bumps the stored post counters, asks the board's fragments to reload
 * and closes the screen. The pickers set nTopicTypeIndex and nSchoolIndex, and getTopicType and
 * getTopicSubType read them, so the publish checks must pass before those getters run.
 */
package com.fenvoza.campus_ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvoza.campus_ads.find.CityHuiFragment;
import com.fenvoza.campus_ads.find.CityHuiFragment3;
import com.fenvoza.campus_ads.find.CityMeiFragment;
import com.fenvoza.campus_ads.find.CityYuFragment;
import com.fenvoza.campus_ads.find.FriendsQuanFragment;
import com.fenvoza.campus_ads.photo.util.PublicWay;
import com.fenvoza.campus_ads.tables.tb_userTopics_Macro;
import com.fenvoza.campus_ads.ysclasses.YSFunctions;
import com.fenvoza.campus_ads.ysclasses.YSNumber;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发表新帖。"tag_index_fragment" 决定发到哪个版块：
 * 1000 朋友圈(A)，1001 同城之美(B)，1002 同城之惠(类别+学校)，1003 同城之娱(D)。
 * 先把帖子文字提交到 NewTopic.ashx（返回新帖编号；2001 失败，5001 被禁言），
 * 再用 YSFileUpload 把图片传到 NewTopicImage.ashx（method 为新帖编号）。
 */
public class NewTopicActivity extends Activity {

	/**
	 * Intent extra key that names the target board as one of the four KEY_* values below.
	 */
	public static final String TAG_INDEX_FRAGMENT = "tag_index_fragment";
	public final static int KEY_FRIENDS_QUAN = 1000;	// 朋友圈
	public final static int KEY_CITY_MEI = 1001;		// 同城之美
	public final static int KEY_CITY_HUI = 1002;		// 同城之惠
	public final static int KEY_CITY_YU = 1003;		// 同城之娱

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	public static final int PHOTO_REQUEST_TAKEPHOTO = 8001;	// 拍照
	public static final int PHOTO_REQUEST_GALLERY = 8002;	// 从相册中选择

	// 帖子最大字数（与评论相同）
	private static final int Num_Text_Max = 200;

	/**
	 * The first endpoint receives the form fields, and the second receives the pictures keyed by
	 * the post number that the first one returns.
	 */
	private static final String Url_New_Topic = "http://www.appserver.example:9999/NewTopic.ashx";
	private static final String Url_New_Topic_Image = "http://www.appserver.example:9999/NewTopicImage.ashx";

	/**
	 * Board key from the intent. A missing extra leaves it at -1.
	 */
	private int nTypeIndex = -1;

	private EditText txtText = null;
	private TextView labRemain = null;
	private Button btnTopicType = null;
	private Button btnSchool = null;
	private Button btnPublish = null;
	private GridView gridView = null;
	private TextView labLocation = null;
	private LinearLayout linearLayoutLoad = null;
	private TextView labLoadText = null;

	private MyGridAdapter adapter = null;
	private List<Bitmap> listBitmap = new ArrayList<Bitmap>();
	/**
	 * Camera output file. It is set when the camera is launched and read back in onActivityResult,
	 * so it must still point at that file when the result arrives.
	 */
	private File tempFile = null;

	// 类别（1001、1003为固定子类别，1002为服务器的帖子类别）
	private List<String> listTopicID = new ArrayList<String>();
	/**
	 * Parallel lists: entry i of listTopicType is the label shown in the picker and entry i of
	 * listTopicID is the value sent. nTopicTypeIndex stays -1 until the user picks, which blocks
	 * publishing on every board but 1000.
	 */
	private List<String> listTopicType = new ArrayList<String>();
	private int nTopicTypeIndex = -1;

	// 学校（仅1002）
	private List<String> listSchoolID = new ArrayList<String>();
	/**
	 * Same parallel layout for schools. Entry 0 is always the all-schools item with id "0", which
	 * is also the default when no saved school matches.
	 */
	private List<String> listSchoolName = new ArrayList<String>();
	private int nSchoolIndex = 0;

	/**
	 * Place name shown on screen and sent with the post. It stays empty when none has been stored.
	 */
	private String strPlace = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_topic);

		// Must be read before the handler* calls below, because the category, school and publish
		// logic all branch on it.
		nTypeIndex = getIntent().getIntExtra(TAG_INDEX_FRAGMENT, -1);

		linearLayoutLoad = (LinearLayout) findViewById(R.id.new_topic_load);
		labLoadText = (TextView) findViewById(R.id.new_topic_load_text);
		linearLayoutLoad.setVisibility(View.GONE);

		handlerBack();
		handlerText();
		handlerEmotion();
		handlerTopicType();
		handlerSchool();
		handlerImages();
		handlerLocation();
		handlerPublish();
	}

	/**
	 * The AnimCommon ids are cleared after use, so a stored transition is applied only once.
	 */
	protected void onPause() {
		if (AnimCommon.in != 0 && AnimCommon.out != 0) {
			super.overridePendingTransition(AnimCommon.in, AnimCommon.out);
			AnimCommon.clear();
		}
		super.onPause();
	}

	// 返回
	private void handlerBack() {
		Button back = (Button) findViewById(R.id.topic_new_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YSFunctions.hideKeyboard(NewTopicActivity.this, txtText);
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
	}

	// 帖子文字及剩余字数
	private void handlerText() {
		txtText = (EditText) findViewById(R.id.new_topic_text);
		labRemain = (TextView) findViewById(R.id.new_topic_remain_text);
		// The length filter caps input at 200 characters, and the clamp below only keeps the
		// counter label from going negative.
		txtText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				Num_Text_Max) });
		labRemain.setText(String.valueOf(Num_Text_Max));
		txtText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Example: 193 characters typed leaves 7, which is exactly room for one more
				// emotion code.
				Integer remainNum = Num_Text_Max - s.length();
				if (remainNum < 0) {
					remainNum = 0;
				}
				labRemain.setText(remainNum.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	// 表情：五类表情按钮，下方分页显示，每页20个加一个删除键（与评论的表情面板相同）
	private void handlerEmotion() {
		// The three arrays are parallel: button ids[n] opens kind kinds[n], which has nums[n]
		// images named by the kind plus a three-digit index counted from 000.
		final String[] kinds = { "smi", "blu", "emo", "man", "boy" };
		final int[] nums = { 27, 80, 100, 46, 35 };
		final int[] ids = { R.id.new_topic_emotion1, R.id.new_topic_emotion2,
				R.id.new_topic_emotion3, R.id.new_topic_emotion4, R.id.new_topic_emotion5 };
		final LinearLayout linearBottom = (LinearLayout) findViewById(R.id.new_topic_emotion_bottom);
		final ViewPager pager = (ViewPager) findViewById(R.id.new_topic_emotion_viewpager);
		for (int n = 0; n < ids.length; n++) {
			final String kind = kinds[n];
			final int num = nums[n];
			findViewById(ids[n]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A button tags itself with its kind when it opens the panel, so while the
					// panel is visible a tap on an already tagged button hides the panel instead
					// of rebuilding the pages.
					if (linearBottom.getVisibility() == View.VISIBLE && kind.equals(v.getTag())) {
						linearBottom.setVisibility(View.GONE);
						return;
					}
					v.setTag(kind);
					final List<View> pages = new ArrayList<View>();
					// Each page holds up to 20 codes. For the 27 "smi" codes the loop makes pages
					// for codes 0–19 and 20–26, which show 21 and 8 cells once the delete cell is
					// added.
					for (int first = 0; first < num; first += 20) {
						View page = LayoutInflater.from(NewTopicActivity.this).inflate(R.layout.fragment_emotion, null);
						GridView grid = (GridView) page.findViewById(R.id.emotion_gridview);
						grid.setAdapter(new EmotionAdapter(kind, first, Math.min(first + 20, num)));
						pages.add(page);
					}
					// All pages are inflated up front and kept in the list, so instantiateItem
					// only attaches the stored view and destroyItem only detaches it.
					pager.setAdapter(new PagerAdapter() {
						@Override
						public int getCount() {
							return pages.size();
						}

						@Override
						public boolean isViewFromObject(View view, Object object) {
							return view == object;
						}

						@Override
						public Object instantiateItem(ViewGroup container, int position) {
							container.addView(pages.get(position));
							return pages.get(position);
						}

						@Override
						public void destroyItem(ViewGroup container, int position, Object object) {
							container.removeView((View) object);
						}
					});
					YSFunctions.hideKeyboard(NewTopicActivity.this, txtText);
					linearBottom.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	// 一页表情：first..end-1 的表情码，最后一格为删除键
	private class EmotionAdapter extends BaseAdapter {
		/**
		 * first is inclusive and end is exclusive, and getCount adds one cell for the delete key,
		 * so the last position always maps to null.
		 */
		private final String kind;
		private final int first, end;

		EmotionAdapter(String kind, int first, int end) {
			this.kind = kind;
			this.first = first;
			this.end = end;
		}

		@Override
		public int getCount() {
			return end - first + 1;
		}

		@Override
		public Object getItem(int position) {
			// Position end - first is the delete cell and gives null; any other position gives a
			// six-character code, for example kind "blu", first 20 and position 5 give "blu025".
			return position == end - first ? null : String.format("%s%03d", kind, first + position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh cell and ignores convertView, so no cell keeps a listener
			// from an earlier position.
			View view = LayoutInflater.from(NewTopicActivity.this).inflate(R.layout.list_item_image_emotion, parent, false);
			ImageView image = (ImageView) view.findViewById(R.id.list_item_image_emotion_image);
			final String code = (String) getItem(position);
			// The image is looked up by the code's name at run time, and the delete cell uses its
			// own fixed drawable.
			image.setImageResource(code == null ? R.drawable.emo_del : getResources().getIdentifier(code, "drawable", getPackageName()));
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String text = txtText.getText().toString();
					if (code == null) {
						// 删除键：删去末尾的一个表情码
						if (text.length() >= 7 && getResources().getIdentifier(text.substring(text.length() - 6), "drawable", getPackageName()) != 0) {
							// A code is inserted as "/" plus six characters, so the check looks up
							// the last six characters as a drawable and then deletes seven. Text
							// ending in anything else is left alone. Example: "hi/smi003" has
							// length 9, so indexes 2 to 8 are removed, leaving "hi".
							txtText.getEditableText().delete(text.length() - 7, text.length());
						}
					} else if (text.length() + 7 <= Num_Text_Max) {
						// An emotion is added only when all seven characters fit under the 200
						// limit. The text carries the code and the ImageSpan draws the image over
						// it, scaled to 25dp square.
						Bitmap bitmap = YSFunctions.zoomImage(BitmapFactory.decodeResource(getResources(),
								getResources().getIdentifier(code, "drawable", getPackageName())),
								YSFunctions.dip2px(NewTopicActivity.this, 25), YSFunctions.dip2px(NewTopicActivity.this, 25));
						SpannableString span = new SpannableString("/" + code);
						span.setSpan(new ImageSpan(NewTopicActivity.this, bitmap), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						txtText.append(span);
					}
				}
			});
			return view;
		}
	}

	// 帖子类别
	private void handlerTopicType() {
		btnTopicType = (Button) findViewById(R.id.new_topic_topic_type);
		listTopicID.clear();
		listTopicType.clear();
		// Boards 1001 and 1003 use fixed categories, 1002 loads its categories from stored JSON,
		// and any other key hides the button and sets no category.
		if (nTypeIndex == KEY_CITY_MEI) {
			String[] items = { "美食", "美装", "美玩" };
			for (int i = 0; i < items.length; i++) {
				// Ids are the position plus one, so the first label is sent as "1".
				listTopicID.add(String.valueOf(i + 1));
				listTopicType.add(items[i]);
			}
		} else if (nTypeIndex == KEY_CITY_YU) {
			String[] items = { "交友", "趣事", "其他" };
			for (int i = 0; i < items.length; i++) {
				listTopicID.add(String.valueOf(i + 1));
				listTopicType.add(items[i]);
			}
		} else if (nTypeIndex == KEY_CITY_HUI) {
			String strTemp = YSFunctions.getSharedPreferences(this,
					"Key_TopicTypeList");
			try {
				// Malformed JSON is caught below and leaves the lists partly or fully empty. With
				// no entries nothing can be picked, and publishing stays blocked by the category
				// check.
				JSONArray arr = new JSONArray(strTemp);
				for (int i = 0; i < arr.length(); i++) {
					JSONObject jsonObject = arr.getJSONObject(i);
					listTopicID.add(jsonObject.getString("topicID"));
					listTopicType.add(jsonObject.getString("topicType"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// 朋友圈没有类别
			btnTopicType.setVisibility(View.GONE);
			return;
		}

		btnTopicType.setText("选择类别");
		btnTopicType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is rebuilt from the current list on every tap, and the chosen row
				// index becomes nTopicTypeIndex, which later indexes listTopicID.
				String[] items = listTopicType.toArray(new String[0]);
				new AlertDialog.Builder(NewTopicActivity.this)
						.setTitle("帖子类别")
						.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								nTopicTypeIndex = which;
								btnTopicType.setText(listTopicType.get(which));
							}
						}).setNegativeButton("取消", null).show();
			}
		});
	}

	// 学校（仅同城之惠）
	private void handlerSchool() {
		btnSchool = (Button) findViewById(R.id.new_topic_school_kind);
		// Only board 1002 has schools. The other boards take their sub-type from the category or
		// send "0".
		if (nTypeIndex != KEY_CITY_HUI) {
			btnSchool.setVisibility(View.GONE);
			return;
		}

		listSchoolName.clear();
		// The all-schools item goes in before the stored list, so there is always at least one
		// entry and index 0 is a valid default.
		listSchoolName.add("同城校园");
		listSchoolID.clear();
		listSchoolID.add("0");
		String strResult = YSFunctions.getSharedPreferences(this,
				"Key_City_SchoolList");
		try {
			JSONArray arrSchool = new JSONArray(strResult);
			for (int i = 0; i < arrSchool.length(); i++) {
				JSONObject jsonObject = arrSchool.getJSONObject(i);
				listSchoolName.add(jsonObject.getString("ysSchool"));
				listSchoolID.add(jsonObject.getString("ysSchoolID"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 默认学校
		String strSchoolID = YSFunctions.getSharedPreferences(this,
				"Key_SchoolID");
		// The loop does not stop at a match, so the last entry with the saved id wins; with no
		// match nSchoolIndex stays 0.
		for (int i = 0; i < listSchoolID.size(); i++) {
			if (listSchoolID.get(i).equals(strSchoolID)) {
				nSchoolIndex = i;
			}
		}
		btnSchool.setText(listSchoolName.get(nSchoolIndex));

		btnSchool.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] items = listSchoolName.toArray(new String[0]);
				new AlertDialog.Builder(NewTopicActivity.this)
						.setTitle("选择学校")
						.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								nSchoolIndex = which;
								btnSchool.setText(listSchoolName.get(which));
							}
						}).setNegativeButton("取消", null).show();
			}
		});
	}

	// 配图
	private void handlerImages() {
		gridView = (GridView) findViewById(R.id.new_topic_scrollgridview);
		adapter = new MyGridAdapter(this);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				YSFunctions.hideKeyboard(NewTopicActivity.this, txtText);
				// The cell after the last picture is the add button, present only while fewer than
				// PublicWay.num pictures are chosen, and any earlier cell offers deletion.
				// Example: with 2 pictures, position 2 adds a picture and positions 0 and 1 delete
				// one.
				if (position == listBitmap.size()) {
					handlerPhoto();
				} else {
					handlerDeletePhoto(position);
				}
			}
		});
	}

	// 选择拍照还是相册
	private void handlerPhoto() {
		String[] items = { "拍照", "从手机相册选择" };
		new AlertDialog.Builder(this).setTitle("添加图片")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							// The camera writes its output into this file rather than into the
							// result intent, so onActivityResult reads the picture back from
							// tempFile.
							tempFile = new File(YSImageHandler.getFileName());
							Intent cameraintent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							cameraintent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(tempFile));
							startActivityForResult(cameraintent,
									PHOTO_REQUEST_TAKEPHOTO);
						} else {
							Intent intent = new Intent(Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(intent,
									PHOTO_REQUEST_GALLERY);
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	// 删除一张已选的图片
	private void handlerDeletePhoto(final int position) {
		new AlertDialog.Builder(this).setTitle("提醒")
				.setMessage("确定要删除这张图片？")
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// position was captured when the dialog opened. Removing it shifts later
						// pictures down one place, and the refresh redraws the grid with the add
						// cell available again.
						listBitmap.remove(position);
						adapter.notifyDataSetChanged();
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled photo or pick adds nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		Bitmap bmp = null;
		switch (requestCode) {
		case PHOTO_REQUEST_TAKEPHOTO:
			bmp = YSImageHandler.getBitmapFromFile(tempFile,
					YSNumber.Image_Topic_Max_Width,
					YSNumber.Image_Topic_Max_Height);
			break;
		case PHOTO_REQUEST_GALLERY:
			// A gallery result carries a content Uri. The stream is decoded at full size and only
			// scaled down afterwards by limteMaxSize.
			if (data != null && data.getData() != null) {
				try {
					InputStream inputStream = getContentResolver()
							.openInputStream(data.getData());
					bmp = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}

		// Pictures beyond PublicWay.num are dropped. Each kept picture is limited to the topic
		// width and height before it is shown and later saved for upload.
		if (bmp != null && listBitmap.size() < PublicWay.num) {
			bmp = YSImageHandler.limteMaxSize(bmp,
					YSNumber.Image_Topic_Max_Width,
					YSNumber.Image_Topic_Max_Height);
			listBitmap.add(bmp);
			adapter.notifyDataSetChanged();
		}
	}

	// 位置
	private void handlerLocation() {
		labLocation = (TextView) findViewById(R.id.new_topic_location_text);
		strPlace = YSFunctions.getSharedPreferences(this, "key_local_place");
		// An empty stored place shows the default location text, but strPlace itself stays empty
		// and is sent that way.
		if (strPlace.isEmpty()) {
			labLocation.setText(YSStrings.YS_LocationPlace);
		} else {
			labLocation.setText(strPlace);
		}
	}

	// 发表
	private void handlerPublish() {
		btnPublish = (Button) findViewById(R.id.new_topic_publish);
		btnPublish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YSFunctions.hideKeyboard(NewTopicActivity.this, txtText);
				String strUserID = YSFunctions.getSharedPreferences(
						NewTopicActivity.this, "ysUserID");
				// The checks run in order: login, then content (text or at least one picture),
				// then a category on every board but 1000, then the network. Only when all of them
				// pass is the button disabled and the task started, so a second submit cannot
				// begin while one is running.
				if (strUserID.isEmpty()) {
					YSFunctions.popWarnView(NewTopicActivity.this, "请先登录!");
					YSFunctions.login(NewTopicActivity.this);
				} else if (txtText.getText().toString().trim().isEmpty()
						&& listBitmap.size() == 0) {
					YSFunctions.popWarnView(NewTopicActivity.this, "请输入帖子内容!");
				} else if (nTypeIndex != KEY_FRIENDS_QUAN
						&& nTopicTypeIndex < 0) {
					YSFunctions.popWarnView(NewTopicActivity.this, "请选择帖子类别!");
				} else {
					// The task starts only if MainActivity.sNetOk is true after the network check.
					YSFunctions.checkNetWork(NewTopicActivity.this);
					if (MainActivity.sNetOk) {
						btnPublish.setEnabled(false);
						linearLayoutLoad.setVisibility(View.VISIBLE);
						labLoadText.setText("发表中...");
						new MyAsyncTask().execute();
					}
				}
			}
		});
	}

	// 帖子类型：A朋友圈，B美，D娱，同城之惠为所选类别编号
	private String getTopicType() {
		// For 1002 the type is the chosen category's server id. These getters run only after the
		// publish check has ensured nTopicTypeIndex >= 0 on every board but 1000.
		if (nTypeIndex == KEY_CITY_MEI) {
			return YSStrings.String_B;
		} else if (nTypeIndex == KEY_CITY_HUI) {
			return listTopicID.get(nTopicTypeIndex);
		} else if (nTypeIndex == KEY_CITY_YU) {
			return YSStrings.String_D;
		}
		return YSStrings.String_A;
	}

	// 帖子子类型：同城之惠为学校编号，美和娱为子类别1-3，朋友圈为0
	private String getTopicSubType() {
		// Example: on 1001 with the third category chosen, the type is String_B and the sub-type
		// is "3". On 1002 the sub-type is the school id, and "0" for the all-schools item.
		if (nTypeIndex == KEY_CITY_HUI) {
			return listSchoolID.get(nSchoolIndex);
		} else if (nTypeIndex == KEY_CITY_MEI || nTypeIndex == KEY_CITY_YU) {
			return listTopicID.get(nTopicTypeIndex);
		}
		return "0";
	}

	// 发表失败
	private void publishFail() {
		// The button is re-enabled so the user can retry with the same content, which is still in
		// the form.
		linearLayoutLoad.setVisibility(View.GONE);
		btnPublish.setEnabled(true);
		YSFunctions.popWarnView(this, YSStrings.YS_Topic_Publish_Fail);
	}

	// 发表成功：更新本地帖子数，通知版块刷新，关闭页面
	private void publishOK() {
		linearLayoutLoad.setVisibility(View.GONE);
		YSFunctions.popView(this, YSStrings.YS_Topic_Publish_OK);

		// The board key picks which counter to bump, starting from the 1000 board's key. Each
		// success adds one to that board's counter and one to the total, for example ysTopicCount4
		// going from 0 to 1 after a first post on 1003.
		String strKey = "ysTopicCount1";
		if (nTypeIndex == KEY_FRIENDS_QUAN) {
			FriendsQuanFragment.reloadData();
		} else if (nTypeIndex == KEY_CITY_MEI) {
			strKey = "ysTopicCount2";
			CityMeiFragment.reloadData();
		} else if (nTypeIndex == KEY_CITY_HUI) {
			strKey = "ysTopicCount3";
			CityHuiFragment.reloadData();
			CityHuiFragment3.reloadData();
		} else if (nTypeIndex == KEY_CITY_YU) {
			strKey = "ysTopicCount4";
			CityYuFragment.reloadData();
		}
		YSFunctions.setSharedPreferences(this, strKey,
				YSFunctions.getSharedPreferencesInt(this, strKey) + 1);
		YSFunctions.setSharedPreferences(this, "ysTopicCount",
				YSFunctions.getSharedPreferencesInt(this, "ysTopicCount") + 1);

		// The button is left disabled because the screen closes right after.
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	// 上传图片的结果
	private Handler ysUploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == YSFileUpload.UPLOAD_SUCCESS) {
				publishOK();
			} else if (msg.what == YSFileUpload.UPLOAD_FAIL) {
				publishFail();
			}
		}
	};

	// 提交帖子文字，返回新帖编号
	public class MyAsyncTask extends AsyncTask<Integer, Integer, String> {

		/**
		 * These fields are filled when the task is constructed on the UI thread. listImages is a
		 * separate list, so changes to listBitmap after this point do not change what is sent.
		 */
		String strUserID = YSFunctions.getSharedPreferences(
				NewTopicActivity.this, "ysUserID");
		String strCity = YSFunctions.getSharedPreferences(
				NewTopicActivity.this, "key_local_city");
		String strContent = txtText.getText().toString();
		String strTopicType = getTopicType();
		String strTopicSubType = getTopicSubType();
		List<Bitmap> listImages = new ArrayList<Bitmap>(listBitmap);
		ArrayList<File> listFiles = new ArrayList<File>();

		@Override
		protected String doInBackground(Integer... params) {

			// 图片保存为jpg，准备上传
			for (int i = 0; i < listImages.size(); i++) {
				// Files are named by index, for example newTopic0.jpg and newTopic1.jpg for two
				// pictures, so each publish writes over the files of the previous one.
				String strPath = YSMacros.Dir_App_Files + "newTopic" + i
						+ ".jpg";
				YSFunctions.saveBitmap(listImages.get(i), strPath);
				listFiles.add(new File(strPath));
			}

			HttpClient httpClient = new DefaultHttpClient();
			// The connect, read and connection-manager timeouts are each 3000 ms, so an
			// unreachable server ends quickly in the empty-string failure path.
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					3000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
			ConnManagerParams.setTimeout(httpClient.getParams(), 3000);

			HttpPost httpPost = new HttpPost(Url_New_Topic);
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			myParams.add(new BasicNameValuePair("userId", strUserID));
			myParams.add(new BasicNameValuePair("city", strCity));
			myParams.add(new BasicNameValuePair(
					tb_userTopics_Macro.YSTopicType, strTopicType));
			myParams.add(new BasicNameValuePair(
					tb_userTopics_Macro.YSTopicSubType, strTopicSubType));
			myParams.add(new BasicNameValuePair(
					tb_userTopics_Macro.YSTopicContent, strContent));
			myParams.add(new BasicNameValuePair(
					tb_userTopics_Macro.YSPhoneType, YSStrings.YS_PhoneName));
			myParams.add(new BasicNameValuePair(
					tb_userTopics_Macro.YSTopicPlace, strPlace));
			myParams.add(new BasicNameValuePair(
					tb_userTopics_Macro.YSTopicLongitude, String
							.valueOf(MainActivity.longitude)));
			myParams.add(new BasicNameValuePair(
					tb_userTopics_Macro.YSTopicLatitude, String
							.valueOf(MainActivity.latitude)));
			myParams.add(new BasicNameValuePair("osType", "ysANDROID"));

			try {
				HttpEntity entity = new UrlEncodedFormEntity(myParams, "UTF-8");
				httpPost.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				// Only a 200 response body is returned. Any other status or an exception falls
				// through to the empty string, which onPostExecute treats as a failure.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					return EntityUtils.toString(httpResponse.getEntity(),
							"UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// Any body other than 5001, 2001 or empty is used as the post number. A text-only post
			// therefore succeeds at once, while a post with pictures finishes only when the upload
			// reports back.
			if (result.equals("5001")) {
				linearLayoutLoad.setVisibility(View.GONE);
				btnPublish.setEnabled(true);
				YSFunctions.popWarnView(NewTopicActivity.this, "您已被管理员限制发帖，请联系客服");
			} else if (result.isEmpty() || result.equals("2001")) {
				publishFail();
			} else if (listFiles.size() == 0) {
				publishOK();
			} else {
				// 上传图片，method为新帖编号
				Map<String, String> map = new HashMap<String, String>();
				// The post number ties the uploaded files to the post just created. The overlay
				// stays up until ysUploadHandler receives the result.
				map.put("method", result);
				map.put("fileTypes", "jpg");
				new YSFileUpload(ysUploadHandler).uploadFileToServer(
						Url_New_Topic_Image, map, listFiles);
			}
			super.onPostExecute(result);
		}
	}

	// 已选图片，最后一格为添加按钮（未满PublicWay.num张时）
	private class MyGridAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public MyGridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// With fewer pictures than the limit, one extra cell serves as the add button. At the
			// limit there is no such cell, so no position equals listBitmap.size() and every cell
			// is a picture.
			if (listBitmap.size() < PublicWay.num) {
				return listBitmap.size() + 1;
			}
			return listBitmap.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Cells are reused through convertView, so both the image and the scale type are set
			// on every call, replacing whatever the previous position left.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_published_grida,
						parent, false);
			}
			ImageView image = (ImageView) convertView
					.findViewById(R.id.item_grida_image);
			if (position == listBitmap.size()) {
				image.setImageResource(android.R.drawable.ic_input_add);
				image.setScaleType(ImageView.ScaleType.CENTER);
			} else {
				image.setImageBitmap(listBitmap.get(position));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			return convertView;
		}
	}
}
