/*
 * Lets the user pick photos from the device media store or take one with the camera, and returns
 * the chosen paths and rotation angles to the caller. initList starts loadFolders on a worker
 * thread, which reads one row per bucket, builds the folder lists plus a combined folder at index
 * 0, hands them to the adapters on the UI thread and starts loadAllPictures to fill in dates,
 * rotations and names. Grid taps toggle selection in parallel lists. The done button, the Back
 * key, a single-select tap or a camera result each finish the screen through ActivityStack.
 */
package cn.gartezo.app.common;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import in.srain.cube.util.LocalDisplay;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class SelectPicturesActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Holds the child views of a grid cell and is stored as the cell's tag, so a recycled cell can
	 * skip findViewById.
	 */
	class PictureViewHolder {
		ImageView image;
		LinearLayout selectLayout;
		LinearLayout rootLayout;
	}

	/**
	 * Shows whichever list setPictures last received; the folder click handler and loadFolders
	 * swap in a whole list and reset the adapter, instead of changing the shown list in place.
	 */
	class PictureAdapter extends BaseAdapter {

		// 图像视图容器
		private PictureViewHolder holder = null;
		// 图片列表
		private ArrayList<PictureInfo> pictures = new ArrayList<PictureInfo>();

		/**
		 * Only the reference is stored, so changes loadAllPictures makes to that list from its
		 * worker thread appear after notifyDataSetChanged.
		 */
		public void setPictures(ArrayList<PictureInfo> pictures) {
			this.pictures = pictures;
		}

		@Override
		public int getCount() {
			return pictures.size();
		}

		@Override
		public Object getItem(int position) {
			return pictures.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.select_pictures_from_device_activity_item, null);
				holder = new PictureViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.selectLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout_select);
				holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout_root);
				convertView.setTag(holder);
			} else {
				holder = (PictureViewHolder) convertView.getTag();
			}
			final PictureInfo info = pictures.get(position);

			// In the combined folder, position 0 is the camera tile that loadFolders adds, so no
			// photo is loaded for it and it gets no check mark.
			if (currentFolderIndex == 0 && position == 0) {
				holder.image.setScaleType(ScaleType.CENTER_INSIDE);
				holder.rootLayout.setBackgroundColor(Color.LTGRAY);
				holder.selectLayout.setVisibility(View.GONE);
			} else {
				holder.image.setScaleType(ScaleType.CENTER_CROP);
				holder.rootLayout.setBackgroundColor(Color.TRANSPARENT);
				// Loaded by file URI with displayOptions, so no bitmap is kept in the memory or
				// disk cache.
				imageLoader.displayImage("file://" + info.path, holder.image, displayOptions);
				// The check mark follows info.selected, so it survives scrolling and cell
				// recycling.
				holder.selectLayout.setVisibility(info.selected ? View.VISIBLE : View.GONE);
			}

			return convertView;
		}

	}
	
	

	private LinearLayout headCategoryLayout;
	private RelativeLayout rootLayout;
	private ImageLoader imageLoader;

	GridView pictureGrid = null;

	ImageView arrowImage;

	/**
	 * The list shown at the moment; while loadFolders runs, this field also points at the bucket
	 * list being filled.
	 */
	ArrayList<PictureInfo> pictures = new ArrayList<PictureInfo>();
	ArrayList<FolderInfo> folders = new ArrayList<FolderInfo>();
	/**
	 * Key i holds the pictures of folders.get(i). Key 0 is the combined list of every bucket, with
	 * the camera tile first.
	 */
	HashMap<Integer, ArrayList<PictureInfo>> picturesByFolder = new HashMap<Integer, ArrayList<PictureInfo>>();

	TextView countText;
	TextView titleText;
	TextView subtitleText;
	LayoutInflater inflater;
	FolderAdapter folderAdapter;

	PictureAdapter pictureAdapter = null;

	LinearLayout completeLayout;
	LinearLayout contentLayout;
	FrameLayout folderListContainer;
	ListView folderListView;
	ContentResolver contentResolver;
	Cursor imageCursor;

	/**
	 * Replaced in onCreate by the canSelectPicnums extra when the caller sends one.
	 */
	int maxSelectCount = 9; // 最多能选择的照片张数
	/**
	 * No memory or disk caching, RGB_565 decoding (2 bytes per pixel instead of 4 for ARGB_8888)
	 * and a 200 ms fade-in.
	 */
	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(0).cacheInMemory(false).cacheOnDisk(false)
			.bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(200)).build();
	private int thumbnailSize = 0;
	private int columnWidth = 0;
	static final String[] imageColumns = new String[] { MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE, MediaStore.Images.Media._ID,
			MediaStore.Images.Media.ORIENTATION };

	boolean singleSelect = false;
	/**
	 * selectedPaths and selectedOrientations are added to together, so index i of each describes
	 * the same photo; both are sent back as the pictures and orientation extras.
	 */
	ArrayList<String> selectedPaths = new ArrayList<String>();
	ArrayList<Integer> selectedOrientations = new ArrayList<Integer>();
	ArrayList<PictureInfo> selectedPictureInfos = new ArrayList<PictureInfo>();

	String lastPath = "";
	boolean showCameraItem = true;
	/**
	 * The position in folders of the folder being shown. 0 is the combined folder, whose first
	 * cell is the camera tile.
	 */
	int currentFolderIndex = 0;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Asks for a media scan of the external storage root so the media store picks up files
			// that were created or deleted. On API 14 and later the broadcast is sent straight to
			// the media provider's receiver.
			case 22:
				// 重新扫描一下手机sd卡
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(Uri.parse("file://" + Environment.getExternalStorageDirectory()));
				if (Build.VERSION.SDK_INT >= 14) {
					intent.setClassName("com.android.providers.media", "com.android.providers.media.MediaScannerReceiver");
				}
				sendBroadcast(intent);
				break;
			// Sent by openCamera when there is no folder to save into or no activity can handle
			// the capture intent.
			case 5:
				// 内存不够时
				Toast.makeText(SelectPicturesActivity.this, "内存不够，请删除一些照片", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
	/**
	 * The default is replaced in onCreate by a value based on the screen height.
	 */
	private int listHeight = 480;// 显示图片目录列表的高度

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_local_pictures);
		maxSelectCount = getIntent().getIntExtra("canSelectPicnums", maxSelectCount);// 默认值是9
		singleSelect = getIntent().getBooleanExtra("only", false);// 默认值是false
		contentResolver = getContentResolver();
		inflater = LayoutInflater.from(this);
		imageLoader = ImageLoader.getInstance();
		// The ImageLoader is set up with defaults only if nothing has done so yet, because
		// displayImage needs an initialised loader.
		if (!imageLoader.isInited()) imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		thumbnailSize = LocalDisplay.dp2px(90.0F);
		// For example, on a 1080×1920 screen at density 3, columnWidth is (1080 − 30) / 3 = 350
		// px, listHeight is (1920 − 60) × 2 / 3 = 1240 px and thumbnailSize (90 dp) is 270 px.
		columnWidth = (int) ((LocalDisplay.SCREEN_WIDTH_PIXELS - LocalDisplay.SCREEN_DENSITY * 10.0F) / 3.0F);
		listHeight = (int) ((LocalDisplay.SCREEN_HEIGHT_PIXELS - LocalDisplay.SCREEN_DENSITY * 20.0F) * 2.0F / 3.0F);
		initViews();
	}

	/**
	 * 初始化
	 */
	private void initViews() {
		rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
		countText = (TextView) findViewById(R.id.textView1);
		titleText = (TextView) findViewById(R.id.textView_title);
		completeLayout = (LinearLayout) findViewById(R.id.layout_complete);
		headCategoryLayout = (LinearLayout) findViewById(R.id.layout_head_category);
		headCategoryLayout.setOnClickListener(this);
		arrowImage = (ImageView) findViewById(R.id.iv_arrow);

		folderListView = (ListView) findViewById(R.id.listView1);
		folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passing folderListContainer to onClick runs the toggle branch, which closes the
				// open folder list before the switch.
				onClick(folderListContainer);
				// Set picture selection filter
				FolderInfo folderInfo = folders.get(position);
				currentFolderIndex = position;
				subtitleText.setText(folderInfo.name);
				// Switches the grid to that folder's own list. Clearing the thumbnail references
				// lets those bitmaps be collected.
				pictures = picturesByFolder.get(position);
				for (PictureInfo picture : pictures) {
					picture.thumbnail = null;
				}
				pictureAdapter.setPictures(pictures);
				pictureGrid.setAdapter(pictureAdapter);
				pictureGrid.smoothScrollToPosition(0);
			}
		});

		folderListContainer = (FrameLayout) findViewById(R.id.layout_listview);
		subtitleText = (TextView) findViewById(R.id.textView2);
		pictureGrid = (GridView) findViewById(R.id.gridView1);

		if (selectedPaths.size() != 0) {
			countText.setVisibility(View.VISIBLE);
			countText.setText("(" + selectedPaths.size() + ")");
			titleText.setTextColor(getResources().getColor(R.color.white));
		} else {
			countText.setVisibility(View.GONE);
			titleText.setTextColor(getResources().getColor(R.color.white));
		}
		completeLayout.setOnClickListener(this);
		// The done button stays disabled until the grid handler records a selection.
		completeLayout.setEnabled(false);
		folderListContainer.setVisibility(View.GONE);
		folderListContainer.setFocusable(false);
		folderListContainer.setClickable(false);
		folderListContainer.setOnClickListener(this);

		initList();
	}


	/**
	 * 初始化显示列表
	 */
	private void initList() {
		// The folder list gets the two-thirds-height value computed in onCreate.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listHeight);
		folderListView.setLayoutParams(params);
		pictureGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		pictureGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (currentFolderIndex == 0 && position == 0) {
					// clicked camera
					if (selectedPaths.size() >= maxSelectCount && !singleSelect) {
						Toast.makeText(SelectPicturesActivity.this, "每次最多只能选择" + maxSelectCount + "张照片", Toast.LENGTH_SHORT).show();
						return;
					}
					openCamera();
					return;
				}

				PictureInfo info = (PictureInfo) pictureAdapter.getItem(position);
				// The tapped cell's holder is used to show or hide the check mark right away,
				// without rebinding the grid.
				PictureViewHolder holder = (PictureViewHolder) v.getTag();
				// Single-select drops any earlier choice and returns at once.
				if (singleSelect) {
					selectedPaths.clear();
					selectedOrientations.clear();
					selectedPictureInfos.clear();
					selectedPaths.add(info.path);
					selectedOrientations.add(info.rotation);
					selectedPictureInfos.add(info);
					
					Intent intent = new Intent();
					// Single-select returns one path and one rotation under path and rotation.
					// Multi-select and the camera use the pictures and orientation array extras
					// instead.
					intent.putExtra("path", info.path);
					intent.putExtra("rotation", info.rotation);
					setResult(RESULT_OK, intent);
					ActivityStack.finishActivity(ActivityStack.peek());
				} else {
					if (info.selected) {
						info.selected = false;
						holder.selectLayout.setVisibility(View.GONE);
						selectedPaths.remove(info.path);
						// The Integer cast picks List.remove(Object), which removes the first
						// element equal to that rotation. Without the cast, remove(int) would
						// treat the rotation as an index.
						selectedOrientations.remove((Integer) info.rotation);
						selectedPictureInfos.remove(info);
					} else {
						// The limit is checked only when adding, so a photo can always be
						// unselected.
						if (selectedPaths.size() >= maxSelectCount) {
							Toast.makeText(SelectPicturesActivity.this, "每次最多只能选择" + maxSelectCount + "张照片", Toast.LENGTH_SHORT).show();
							return;
						}
						info.selected = true;
						holder.selectLayout.setVisibility(View.VISIBLE);
						selectedPaths.add(info.path);
						selectedOrientations.add(info.rotation);
						selectedPictureInfos.add(info);
					}
					if (selectedPaths.size() != 0) {
						countText.setText("(" + selectedPaths.size() + ")");
						countText.setVisibility(View.VISIBLE);
					} else {
						countText.setVisibility(View.GONE);
					}

					completeLayout.setEnabled(selectedPaths.size() != 0);
				}
			}
		});
		// reloadDatas
		loadFolders();
	}

	/**
	 * 打开相机
	 */
	final void openCamera() {
		try {
			File file = new File(Paths.image);
			if (!file.exists()) {
				file.mkdirs();
			}
			cameraImagePath = Paths.image + new Date().getTime() + ".jpg";
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// mkdirs can fail. The photo then goes straight under Paths.root, and if that is
			// missing too, the low-storage toast is shown and the camera is not started.
			if (!file.exists()) {
				cameraImagePath = Paths.root + "/" + new Date().getTime() + ".jpg";
				if (!new File(Paths.root).exists()) {
					handler.sendEmptyMessage(5);
					return;
				}
			}
			// EXTRA_OUTPUT makes the camera app write the full-size photo to cameraImagePath.
			// Request code 0 sends the result to the camera branch of onActivityResult.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraImagePath)));
			startActivityForResult(intent, 0);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(5);
		}
	}

	/**
	 * 删除拍照时生成的多余文件
	 */
	private void deleteCapturedFile() {
		// Only a file whose path contains Paths.image is deleted, so a photo written in the
		// Paths.root fallback stays. The media scan is requested in both cases.
		if (cameraImagePath != null && !cameraImagePath.equals("") && cameraImagePath.contains(Paths.image)) {
			File file = new File(cameraImagePath);
			if (file.exists()) {
				file.delete();
			}
		}
		handler.sendEmptyMessage(22);
	}

	/**
	 * Set by openCamera and read by onActivityResult and deleteCapturedFile.
	 */
	private String cameraImagePath = "";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Request code 100 finishes with RESULT_OK and no data.
			if (requestCode == 100) {
				setResult(RESULT_OK);
				ActivityStack.finishActivity(ActivityStack.peek());
			} else if (requestCode == 0) { // if result from camera
				Intent intent = new Intent();
				// A camera photo replaces any grid selection. The result holds that single path
				// and its EXIF rotation, under the same keys the done button uses.
				selectedPaths.clear();
				selectedPaths.add(cameraImagePath);
				selectedOrientations.clear();
				selectedOrientations.add(getImageOrientation(cameraImagePath));
				intent.putStringArrayListExtra("pictures", selectedPaths);
				intent.putIntegerArrayListExtra("orientation", selectedOrientations);
				setResult(RESULT_OK, intent);
				ActivityStack.finishActivity(ActivityStack.peek());
			}

		} else {
			// Any result other than RESULT_OK, for any request code, leads to cleanup of the
			// camera output path and a rescan.
			deleteCapturedFile();
		}
	}

	/**
	 * 判定照片的旋转角度
	 */
	public int getImageOrientation(String photo) {
		// Turns the EXIF orientation tag into degrees, so ORIENTATION_ROTATE_90 gives 90. A
		// missing tag (read as -1), any other tag value or a file that cannot be read gives 0.
		ExifInterface myExif = null;
		try {
			myExif = new ExifInterface(photo);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (myExif != null) {
			switch (myExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1)) {
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} else {
			return 0;
		}

	}

	/**
	 * dateTaken stays 0 until loadAllPictures finds the path in the media store, and that method
	 * uses it to tell new entries from filled ones. rotation comes from the store's ORIENTATION
	 * column.
	 */
	class PictureInfo {
		String displayName = "";
		String path = "";
		long dateTaken;
		Bitmap thumbnail = null;
		int rotation = 0;
		boolean selected = false;
	}

	@Override
	public void onClick(View v) {
		if (v == completeLayout) {
			// With nothing selected the screen finishes without calling setResult, so the caller
			// gets the platform's default canceled result.
			if (selectedPaths.size() > 0) {
				Intent intent = new Intent();
				intent.putStringArrayListExtra("pictures", selectedPaths);
				intent.putIntegerArrayListExtra("orientation", selectedOrientations);
				setResult(RESULT_OK, intent);
				ActivityStack.finishActivity(ActivityStack.peek());
			} else {
				ActivityStack.finishActivity(ActivityStack.peek());
			}
		} else if (v == headCategoryLayout || v == folderListContainer) {
			// The grid is disabled while the folder list is open, so taps on it do not reach the
			// pictures underneath.
			if (folderListContainer.getVisibility() == View.VISIBLE) {
				pictureGrid.setEnabled(true);
				folderListContainer.setVisibility(View.GONE);
				arrowImage.setImageResource(R.drawable.ic_arrow_down);
			} else {
				folderListContainer.setVisibility(View.VISIBLE);
				pictureGrid.setEnabled(false);
				arrowImage.setImageResource(R.drawable.ic_arrow_up);
			}
			// Keeps the current folder in view whenever the list is opened or closed.
			folderListView.setSelection(currentFolderIndex);
		}

	}

	/**
	 * path and imageId come from a bucket's newest image and serve as its cover. count is shown
	 * next to the folder name.
	 */
	class FolderInfo {
		String name = "";
		String path;
		long imageId;
		int count;
		int orientation;
	}

	/**
	 * 加载图片目录, Folders
	 */
	private void loadFolders() {
		// folders is cleared on the calling thread and then filled on the worker thread.
		folders.clear();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] projection = new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };
				// The selection closes the provider's WHERE parenthesis and adds a GROUP BY, so
				// the cursor holds one row per bucket display name, newest first.
				Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, ") GROUP BY (" + MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
				FolderInfo first = new FolderInfo();
				folders.add(first);
				// Each key is the map size before insertion, so keys run 0, 1, 2 in step with
				// folders and a folder list position can index the map directly.
				picturesByFolder.put(picturesByFolder.size(), pictures);
				// index 0 of the combined folder is the camera tile
				if (showCameraItem) pictures.add(new PictureInfo());
				// A null cursor is retried once with the same query; if the retry is also null,
				// only the combined folder exists.
				if (cursor == null)
					cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, ") GROUP BY (" + MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
				if (cursor != null) {
					while (cursor.moveToNext()) {
						// The field is pointed at a fresh list for each bucket before
						// loadFolderDetails fills it, so after the loop it refers to the last
						// bucket's list.
						pictures = new ArrayList<PictureInfo>();
						FolderInfo folder = new FolderInfo();
						folder.name = cursor.getString(1);
						loadFolderDetails(folder);
						folders.add(folder);
						int orientation = folder.orientation == 270 ? 90 : (folder.orientation == 90 ? 270 : (folder.orientation == 180 ? 0 : 180));
						folder.orientation = orientation;
						picturesByFolder.put(picturesByFolder.size(), pictures);
					}
					cursor.close();
				}
				// The combined folder takes its cover from the first bucket, when there is one.
				if (folders.size() > 1) {
					first.imageId = folders.get(1).imageId;
					first.path = showCameraItem ? folders.get(1).path : folders.get(1).path;
				}
				// 获取用于第一个目录封面的图像id与路径
				first.count = pictures.size() + (showCameraItem ? 1 : 0);
				final FolderInfo finalFirst = first;
				// The adapters are made on the UI thread only after every bucket has been read,
				// and the combined folder (key 0) is shown first.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						folderAdapter = new FolderAdapter();
						folderListView.setAdapter(folderAdapter);
						subtitleText.setText(finalFirst.name);
						pictureAdapter = new PictureAdapter();
						pictureAdapter.setPictures(picturesByFolder.get(0));
						pictureGrid.setAdapter(pictureAdapter);
						pictureGrid.smoothScrollToPosition(0);
					}
				});
				// Load all pictures
				loadAllPictures();

			}
		}).start();
	}

	/**
	 * 加载图片目录的自变量
	 */
	private void loadFolderDetails(FolderInfo folder) {
		// Runs on the loadFolders thread. It queries every image whose bucket name equals
		// folder.name, newest DATE_ADDED first, so the first row becomes the folder cover.
		ContentResolver contentResolver = getContentResolver();
		Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION },
				MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "=?", new String[] { folder.name }, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
		if (cursor != null) {
			cursor.moveToFirst();
			folder.path = cursor.getString(0);
			// 图像路径
			folder.imageId = cursor.getLong(1);
			// 图像id
			folder.orientation = cursor.getInt(2);
			// Each picture of the bucket goes into its list (pictures, set for this bucket) and the
			// combined folder's; loadAllPictures then fills in their details.
			do {
				for (ArrayList<PictureInfo> list : Arrays.asList(pictures, picturesByFolder.get(0))) {
					PictureInfo picture = new PictureInfo();
					picture.path = cursor.getString(0);
					// Selection is taken from selectedPaths, so paths chosen earlier show as
					// checked in the fresh entries.
					picture.selected = selectedPaths.contains(picture.path);
					list.add(picture);
				}
			} while (cursor.moveToNext());
			cursor.close();
		}
	}

	class FolderViewHolder {
		TextView nameText;
		TextView countText;
		ImageView coverImage;
	}

	/**
	 * getItem returns null; the folder click handler reads folders by position instead.
	 */
	class FolderAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return folders.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FolderViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.folder_select_item, null);
				holder = new FolderViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
				holder.countText = (TextView) convertView.findViewById(R.id.tv_count);
				holder.coverImage = (ImageView) convertView.findViewById(R.id.imageView1);
				convertView.setTag(holder);
			} else
				holder = (FolderViewHolder) convertView.getTag();

			FolderInfo info = folders.get(position);
			holder.nameText.setText(info.name);

			// The combined folder hides its count; the others show theirs in brackets.
			if (position == 0) {
				holder.countText.setVisibility(View.INVISIBLE);
			} else {
				holder.countText.setVisibility(View.VISIBLE);
				holder.countText.setText("(" + info.count+"张" + ")");
			}

			// The cover is loaded from the file URI of the folder's newest image.
			imageLoader.displayImage("file://" + info.path, holder.coverImage, displayOptions);
			return convertView;
		}
	}

	@Override
	protected void onDestroy() {
		// Recycles thumbnails of the currently shown folder list only. Other lists are just
		// dropped with the map.
		super.onDestroy();
		if (pictures != null) {
			for (PictureInfo picture : pictures) {
				if (picture.thumbnail != null && !picture.thumbnail.isRecycled()) {
					picture.thumbnail.recycle();
					picture.thumbnail = null;
				}
			}
			pictures = null;
		}
		if (picturesByFolder != null)
			picturesByFolder = new HashMap<Integer, ArrayList<PictureInfo>>();
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On key-down, Back first closes an open folder list and otherwise cancels and finishes.
		// Both cases return true, so the system does not handle Back a second time.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			if (folderListContainer.getVisibility() == View.VISIBLE) {
				folderListContainer.setVisibility(View.GONE);
				pictureGrid.setEnabled(true);
			} else {
				setResult(RESULT_CANCELED);
				ActivityStack.finishActivity(ActivityStack.peek());
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Load all pictures
	 */
	final void loadAllPictures() {
		// A second worker pass makes one query for every image, newest first. For each folder list
		// it then scans the cursor and matches rows to entries by path.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] projection = new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DATA,
						MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.LATITUDE,
						MediaStore.Images.ImageColumns.LONGITUDE };
				Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
				if (cursor != null) {
					ArrayList<PictureInfo> back, remove;
					for (ArrayList<PictureInfo> pictures : picturesByFolder.values()) {
						// 每个目录
						back = new ArrayList<PictureInfo>();
						remove = new ArrayList<PictureInfo>();
						for (PictureInfo info : pictures) {
							// Entries that have no dateTaken yet go to back and are filled in
							// place. Entries already dated go to remove and are replaced by a
							// fresh PictureInfo, after which the list is sorted again.
							if (info.dateTaken <= 0) {
								// add info in 'back'
								back.add(info);
							} else {
								// remove info
								remove.add(info);
							}
						}
						// The cursor is rewound so each folder list is matched from the first row.
						cursor.moveToPosition(-1);
						while (cursor.moveToNext()) {
							// loop in cursor find and add all datas;
							if (back.size() == 0 && remove.size() == 0) {
								// 如果两个都是空的就返回
								break;
							} else {
								synchronized (this) {
									for (PictureInfo info : back) {
										if (cursor.getString(2).equals(info.path)) {
											info.rotation = cursor.getInt(1);
											info.dateTaken = cursor.getLong(3);
											info.displayName = cursor.getString(4);
											// The element is removed inside the for-each and break
											// follows at once, so the iterator never moves on
											// after the change.
											back.remove(info);
											break;
										}
									}
									for (PictureInfo info : remove) {
										if (cursor.getString(2).equals(info.path)) {
											pictures.remove(info);
											PictureInfo pInfo = new PictureInfo();
											pInfo.dateTaken = cursor.getLong(3);
											pInfo.rotation = cursor.getInt(1);
											pInfo.path = cursor.getString(2);
											pInfo.displayName = cursor.getString(4);
											pInfo.selected = selectedPaths.contains(pInfo.path);
											pictures.add(pInfo);
											Collections.sort(pictures, new Comparator<PictureInfo>() {
												@Override
												public int compare(PictureInfo lhs, PictureInfo rhs) {
													// Newest first: with lhs at 100 and rhs at 200,
													// result is 100 and compare returns 1, so lhs sorts
													// after rhs. Comparing the sign avoids narrowing the
													// long difference to an int.
													long result = rhs.dateTaken - lhs.dateTaken;
													return result > 0 ? 1 : (result == 0 ? 0 : -1);
												}
											});

											if (back.size() == 0 && remove.size() == 0)
												break;
										}
									}
								}
							}
						}
					}
					cursor.close();
					// load detail end
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Only the grid is refreshed; the folder list keeps the values
							// loadFolders set.
							pictureAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Analytics page and session tracking, paired with the calls in onResume.
		MobclickAgent.onPageEnd("SelectPicturesActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SelectPicturesActivity");
		MobclickAgent.onResume(this);
	}
}
