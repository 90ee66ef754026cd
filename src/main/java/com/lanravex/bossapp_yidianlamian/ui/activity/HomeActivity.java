/*
 * Hosts the web front end in an embedded DCloud webview, with a loading screen (GIF and progress
 * bar) until the page reports it has loaded, or an error panel with a reload button. onCreate
 * builds a container and starts the SDK through EntryProxy. The inner listener creates the webview
 * once the core has finished initializing and routes its load callbacks to the loading UI.
 * Lifecycle, key, menu and unclaimed activity-result events go on to EntryProxy. File inputs in
 * the page open a camera/gallery/file dialog, and the page's pending callback is held in one of
 * two fields until a result or a cancel answers it.
 */
package com.lanravex.bossapp_yidianlamian.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.cunoraz.gifview.library.GifView;
import com.lanravex.bossapp_yidianlamian.R;
import com.lanravex.bossapp_yidianlamian.config.Constants;
import com.lanravex.bossapp_yidianlamian.util.FileUtils;
import com.tbruyelle.rxpermissions.RxPermissions;

import io.dcloud.EntryProxy;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.feature.internal.sdk.SDK;

import java.io.File;
import java.util.Date;

public class HomeActivity extends Activity  {
	EntryProxy mEntryProxy = null;
	IWebview mWebView = null;
	LinearLayout mLoadingLayout = null;
	GifView mGifView = null;	
	ProgressBar mProgressBar = null;
	LinearLayout mLoadingErrorLayout = null;
	Button mReloadBtn = null;
	/**
	 * Cleared by the load-error callback and set again by startWebPageLoading; the load-finished
	 * callback only hides the loading screen while it is true, so an error panel stays up until
	 * reload.
	 */
	boolean isLoadSucc = false;
	@Override
	protected void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);			
		setContentView(R.layout.activity_home);
		if (mEntryProxy == null) {
			FrameLayout container = new FrameLayout(this);
			container.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
			// The listener has to exist before EntryProxy.init because the SDK reports core
			// readiness and init end to it; the webview itself is only created later, in
			// onCoreInitEnd.
			wm = new WebviewModeListener(this, container);
			mEntryProxy = EntryProxy.init(this, wm);
			mEntryProxy.onCreate(this, savedInstanceState, SDK.IntegratedMode.WEBVIEW, null);
			// The SDK container is appended after whatever views the layout's root already holds.
			LinearLayout main = findViewById(R.id.activity_main);		
			main.addView(container);
		}
		// initLoadingUI must run first, because startWebPageLoading dereferences the views it
		// looks up.
		initLoadingUI();//加载页面
		startWebPageLoading();
	}

	/**
	 * Looks up the loading and error views, starts the bar at 0 and hides the error panel; the
	 * reload button resets the loading screen and then reloads the page.
	 */
	public  void  initLoadingUI()
	{
		mLoadingLayout = findViewById(R.id.id_loading_layout);
		
		mGifView = findViewById(R.id.id_home_gifview);
		mGifView.setGifResource(R.drawable.webloading); 
		
		mProgressBar = findViewById(R.id.id_home_progressbar);
		mProgressBar.setProgress(0);	
		
		mLoadingErrorLayout = findViewById(R.id.id_loading_error_layout);
		mLoadingErrorLayout.setVisibility(View.GONE);
		
		mReloadBtn = findViewById(R.id.id_reload_btn);
		mReloadBtn.setOnClickListener(new View.OnClickListener()  
		{
			@Override
			public void onClick(View v)  
			{	
				//start_Webpage_loading
				startWebPageLoading();	 
				//load_Webpage_again
				if (mWebView != null)  
				{
					// mWebView stays null until onCoreInitEnd, so a press before then only resets
					// the loading screen.
					mWebView.loadUrl(url());	
				}
			}
		});	 
	}

	/**
	 * Appends the current millisecond time, so no two loads request the same URL.
	 */
	private String url() {
		return "https://op.bossapp.example/edwebapp2/index.html?" + "timestamp="+ new Date().getTime();
	}

	/**
	 * Resets the screen to 0% with the GIF playing and the error panel hidden; it loads nothing
	 * itself, and the caller starts the load.
	 */
	private void startWebPageLoading()
	{
		mLoadingLayout.setVisibility(View.VISIBLE);
		mLoadingErrorLayout.setVisibility(View.GONE);
		
		mGifView.play();
		mProgressBar.setProgress(0);	
		
		isLoadSucc = true;
	}
	
	private void showWebPageLoadingProgress(int progress)
	{
		mProgressBar.setProgress(progress);
	}
	
	private void hideWebPageLoading()
	{
		mLoadingLayout.setVisibility(View.GONE);
		mGifView.pause();
	}
	
	private void showWebPageLoadError()
	{
		mLoadingErrorLayout.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Boolean ret = (Boolean) mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onCreateOptionMenu, menu);
		return ret;
	}

	@Override
	public void onPause()  {
		super.onPause();
		mEntryProxy.onPause(this);		
	}

	@Override
	public void onResume()  {
		super.onResume();
		mEntryProxy.onResume(this);
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		// The SDK is told to stop when the activity is destroyed, not in onStop.
		mEntryProxy.onStop(this);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		Boolean ret = (Boolean) mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onKeyDown, new Object[] { keyCode, keyEvent } );
		// When the SDK consumes the key, true is returned and the Activity's default key handling
		// never runs.
		return !ret ? super.onKeyDown(keyCode, keyEvent) : ret;
	}

	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		Boolean ret = (Boolean) mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onKeyUp, new Object[] { keyCode, keyEvent } );
		return !ret ? super.onKeyUp(keyCode, keyEvent) : ret;
	}

	public boolean onKeyLongPress(int keyCode, KeyEvent keyEvent) {
		Boolean ret = (Boolean) mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onKeyLongPress, new Object[] { keyCode, keyEvent } );
		return !ret ? super.onKeyLongPress(keyCode, keyEvent) : ret;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// getResources() is called here only for its side effect of resetting a non-default font
		// scale before the new configuration is passed on.
		if (newConfig.fontScale != 1.0F) getResources();
		try
		{
			// Only the orientation reaches the SDK, and it is read from the current resources
			// rather than from newConfig.
			int i = getResources().getConfiguration().orientation;
			if (mEntryProxy != null) {
				mEntryProxy.onConfigurationChanged(this, i);
			}
			super.onConfigurationChanged(newConfig);				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Resources getResources() {
		Resources resources = super.getResources();
		if (resources.getConfiguration().fontScale != 1.0F) {
			Configuration configuration = new Configuration();
			configuration.setToDefaults();
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		}
		return resources;
	}

	WebviewModeListener wm;

	/**
	 * Distinct request codes let onActivityResult tell camera, gallery and file-picker results
	 * apart.
	 */
	private final static int REQUEST_CAMERA = 100001;
	private final static int REQUEST_CHOOSE = 200002;

	private static  final int REQUEST_CODE_FILE_PICKER = 200003;

	/**
	 * Receives SDK core status callbacks; after init ends it creates the single webview, wires its
	 * load states to the loading UI and installs back-key and file-chooser handlers.
	 */
	class WebviewModeListener implements ICore.ICoreStatusListener {

		LinearLayout btns = null;

		Activity activity = null;

		ViewGroup mRootView = null;

		IWebview webview = null;
		ProgressDialog pd = null;

		@Override
		public void onCoreReady(ICore pCore) {
			try {
				SDK.initSDK(pCore);
				SDK.requestAllFeature();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public boolean onCoreStop() {
			return false;
		}

		public WebviewModeListener(Activity activity, ViewGroup rootView) {
			this.activity = activity;
			this.mRootView = rootView;
			this.btns = new LinearLayout(activity);
			mRootView.setBackgroundColor(Color.WHITE);
			// Each global layout of the container is passed to the webview's
			// onRootViewGlobalLayout.
			mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					webview.onRootViewGlobalLayout(mRootView);
				}
			});
		}

		@Override
		public void onCoreInitEnd(ICore coreHandler) {
			IWebviewStateListener stateListener = new IWebviewStateListener() {

				@Override
				public Object onCallBack(int pType, Object pArgs) {
					// Only types 1, 5 and -1 are handled; every other type is ignored, and each
					// call returns null.
					switch (pType) {
					// Type 1 shows 100%, hides the loading screen and reveals the main view, but
					// only if no type 5 has arrived since the last startWebPageLoading.
					case 1: {
						if (isLoadSucc) {
							// 加载显示100%
							showWebPageLoadingProgress(100);
							// 隐藏加载界面
							hideWebPageLoading();
							webview.obtainFrameView().obtainMainView().setVisibility(View.VISIBLE);
						}
					}
						break;
					// Clearing the flag means a later type 1 cannot hide the error panel shown
					// here.
					case 5: {
						isLoadSucc = false;
						hideWebPageLoading();
						showWebPageLoadError();
					}
						break;
					// The webview passed in is attached to the root container while invisible;
					// type 1 later makes the main webview's view visible.
					case -1: {
						IWebview child = (IWebview) pArgs;
						child.obtainFrameView().obtainMainView().setVisibility(View.INVISIBLE);
						SDK.attach(mRootView, child);
					}
						break;
					}
					return null;
				}
			};
			
			// Created here rather than in onCreate because the SDK has to have finished
			// initializing; assigning mWebView is what lets the reload button reload.
			webview = SDK.createWebview(activity, url(), "AppID", stateListener);
			mWebView = webview;
			final WebView webviewInstance = webview.obtainWebview();
			webviewInstance.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Back on key-up steps back in page history while there is any; otherwise
					// false lets the activity's key handlers, and so the SDK, see the key.
					if (keyCode == KeyEvent.KEYCODE_BACK &&
							event.getAction() == KeyEvent.ACTION_UP &&
							webviewInstance.canGoBack()) {
						webviewInstance.goBack();
						return true;
					}
					return false;
				}
			});


			webviewInstance.setWebChromeClient(new WebChromeClient(){
				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
				}

				// Feeds the page's 0–100 load progress into the loading bar.
				public void onProgressChanged(WebView view, int progress) {
					super.onProgressChanged(view, progress);
					showWebPageLoadingProgress(progress);
				}

				// Entry point used by older WebViews; it is not in the public WebChromeClient API,
				// hence no @Override, and the two shorter overloads funnel into it.
				public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
					// A chooser already pending for the old callback wins; the new request is
					// answered with null.
					if (mUploadMessage != null) {
						uploadMsg.onReceiveValue(null);
						return;
					}
					// Held until onActivityResult or ReOnCancelListener answers it.
					mUploadMessage = uploadMsg;
					selectImage();
				}

				public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
					openFileChooser(uploadMsg, acceptType);
				}

				public void openFileChooser(ValueCallback<Uri> uploadMsg) {
					openFileChooser(uploadMsg, "");
				}

				// Used by newer WebViews; returning true promises filePathCallback an answer
				// later, which onActivityResultAboveL or ReOnCancelListener gives, while a request
				// arriving during a pending one gets null at once.
				@Override
				public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
				                                 FileChooserParams fileChooserParams) {
					if (mUploadMessagesAboveL != null) {
						filePathCallback.onReceiveValue(null);
					} else {
						mUploadMessagesAboveL = filePathCallback;
						selectImage();
					}
					return true;
				}

			});
		}

	}

	/**
	 * At most one callback of each kind is pending; each is answered once and then nulled so the
	 * next chooser can open.
	 */
	ValueCallback<Uri> mUploadMessage;
	ValueCallback<Uri[]> mUploadMessagesAboveL;


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A pending array callback is answered first: by the file-picker handler for file picks
		// and by the camera/gallery handler for everything else.
		if (mUploadMessagesAboveL != null) {
			if (requestCode == REQUEST_CODE_FILE_PICKER) {
				onActivityResultAboveL(resultCode, data);
			} else {
				onActivityResultAboveL(requestCode, resultCode, data);
			}
		}
		// With no single-Uri callback pending, the result goes to the SDK; this also happens after
		// the array callback above has been answered.
		if (null == mUploadMessage) {
			mEntryProxy.onActivityExecute(this,
					ISysEventListener.SysEventType.onActivityResult, new Object[] {
							requestCode,
							resultCode, data });
			return;
		}
		// The camera writes to EXTRA_OUTPUT and returns no data, so the Uri chosen in openCamera
		// before launch is the answer.
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {  //拍照
			mUploadMessage.onReceiveValue(mPhotoFileUri);
			mUploadMessage = null;
		}

		if (requestCode == REQUEST_CHOOSE && resultCode == RESULT_OK) {
			// Only png or jpg gallery picks, by file name or content type, are passed on; other
			// types give the page a null answer.
			mUploadMessage.onReceiveValue(afterChosePic(data));
			mUploadMessage = null;
		}

		// A cancelled camera or gallery answers null, and the file picker answers with its Uri.
		if (resultCode != RESULT_OK || requestCode == REQUEST_CODE_FILE_PICKER) {
			mUploadMessage.onReceiveValue(resultCode == RESULT_OK && data != null ? data.getData() : null);
			mUploadMessage = null;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Camera and gallery results for the array callback: the stored photo Uri, or the gallery data
	 * string parsed back into a Uri; cancels and other codes give null. The file-picker path also
	 * calls this with REQUEST_CHOOSE to return the original Uri.
	 */
	private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
		Uri[] results = null;
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
			results = new Uri[]{mPhotoFileUri};
		}
		if (requestCode == REQUEST_CHOOSE && resultCode == RESULT_OK && data != null) {
			String dataString = data.getDataString();
			if (dataString != null) {
				results = new Uri[]{Uri.parse(dataString)};
			}
		}
		mUploadMessagesAboveL.onReceiveValue(results);
		mUploadMessagesAboveL = null;
	}

	/**
	 * File-picker results: a cancel or missing data gives null, a multi-select ClipData gives one
	 * Uri per item, and a single data Uri is resolved through MediaStore to a file Uri.
	 */
	private void onActivityResultAboveL(int resultCode, Intent data) {
		if (resultCode != RESULT_OK || data == null)
		{
			mUploadMessagesAboveL.onReceiveValue(null);
			mUploadMessagesAboveL = null;
			return;
		}

		String filePath = data.getDataString();
		Uri[] results = null;


		if (data.getClipData() != null) {
			final int numSelectedFiles = data.getClipData().getItemCount();
			results = new Uri[numSelectedFiles];
			for (int i = 0; i < data.getClipData().getItemCount(); i++) {
				results[i] = data.getClipData().getItemAt(i).getUri();
			}
		}

		// When both ClipData and a data string are present, the single resolved file replaces the
		// ClipData list.
		if (filePath != null) {
			try {
				filePath = getRealPathFromUri(HomeActivity.this,Uri.parse(filePath));
				if (filePath == null) {
					// no file path resolved, hand back the original uri
					onActivityResultAboveL(REQUEST_CHOOSE, RESULT_OK, data);
					return;
				}
				results = new Uri[]{Uri.fromFile(new File(filePath))};
			} catch (Exception e) {

			}
		}


		mUploadMessagesAboveL.onReceiveValue(results);
		mUploadMessagesAboveL = null;

	}

	/**
	 * Reads the MediaStore DATA column of the first row for the Uri. Any failure (null cursor,
	 * missing column, no row) is swallowed and gives null, which the file-picker path takes as a
	 * cue to keep the original Uri.
	 */
	public static String getRealPathFromUri(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = {MediaStore.Images.Media.DATA};
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} catch (Throwable e) {

		} finally {
			// Closing in finally releases the cursor on both the success and the failure path.
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}



	/**
	 * Set just before the camera launches and read when its result arrives; the capture app writes
	 * the photo to this location.
	 */
	private Uri mPhotoFileUri;

	/**
	 * Offers camera (0), gallery (1) or any file (2); each choice starts an activity whose result
	 * answers the page's pending callback in onActivityResult.
	 */
	public void selectImage() {
		// No storage available means no dialog, so a pending upload callback is answered with null.
		if (!FileUtils.checkSDcard(HomeActivity.this)) {
			new ReOnCancelListener().onCancel(null);

			//如果没有SD卡
			return;
		}
		// 定义选择类型
		final CharSequence[] items = new CharSequence[]{"拍照", "相册","文件"};
		// 选择采取照片的方式
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
				case 0:
					// 拍照
					openCamera();
					break;
				case 1:
					// 相册
					chosePicture();
					break;
				case 2:
					//文件
					choseFile();
					break;
				}
			}
		};
		// Backing out of the dialog runs ReOnCancelListener so the page's callback is never left
		// pending; choosing an item does not count as a cancel.
		new AlertDialog.Builder(this)
				.setOnCancelListener(new ReOnCancelListener())
				.setItems(items, listener)
				.show();
	}

	/**
	 * Answers every pending upload callback with null and clears it; the dialog argument is never
	 * read, so it is also invoked directly with null.
	 */
	class ReOnCancelListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			if (mUploadMessage != null) {
				mUploadMessage.onReceiveValue(null);
				mUploadMessage = null;
			}
			if (mUploadMessagesAboveL != null) {
				mUploadMessagesAboveL.onReceiveValue(null);
				mUploadMessagesAboveL = null;
			}
		}
	}
	public void chosePicture() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, null), REQUEST_CHOOSE);    //选择图片
	}

	public void choseFile() {
		// Any openable content of any type; the result returns under REQUEST_CODE_FILE_PICKER.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		startActivityForResult(Intent.createChooser(intent,
				"file Chooser"),
				REQUEST_CODE_FILE_PICKER);
	}

	/**
	 * The resolver's content type is checked first, then the Uri path's extension; a path ending
	 * .jpeg with no reported type is rejected, and so is .Jpg.
	 */
	public Uri afterChosePic(Intent data) {
		if (data == null) {
			return null;
		}

		String path = data.getData().getPath();
		String type = getContentResolver().getType(data.getData());
		if ("image/png".equals(type) || "image/jpeg".equals(type) || path != null && (path.endsWith(".png") || path.endsWith(".PNG") || path.endsWith(".jpg") || path.endsWith(".JPG"))) {
			return data.getData();
		}
		else {
			return null;
		}
	}

	/**
	 * Asks for camera and storage permission, then creates the photo directory if needed and names
	 * the file after the current millisecond time.
	 */
	public void openCamera() {
		RxPermissions rxPermissions = RxPermissions.getInstance(HomeActivity.this);
		rxPermissions
				.request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				.subscribe(granted -> {
					// If permission is denied nothing is launched and any pending upload callback
					// is answered with null.
					if (granted) {

						String dir = Constants.DD_PHOTO_PATH;

						File fdir = new File(dir);
						if (!fdir.exists()) {
							fdir.mkdirs();
						}

						File file = new File(fdir,  System.currentTimeMillis() + ".jpg");
						final Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// From Android N onward a file Uri cannot be exposed to another app, so a
						// FileProvider content Uri with a read grant is used; the authority string
						// must match the declared provider.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							mPhotoFileUri = FileProvider.getUriForFile(HomeActivity.this, "com.lanravex.bossapp_yidianlamian.fileprovider", file);
							it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							it.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
							it.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoFileUri);
							startActivityForResult(it, REQUEST_CAMERA);

						} else {
							// Older versions take a plain file Uri as the output location.
							mPhotoFileUri = Uri.fromFile(file);
							it.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoFileUri);
							startActivityForResult(it, REQUEST_CAMERA);
						}
					} else {
						new ReOnCancelListener().onCancel(null);
					}
				});


	}
}
