/*
 * Shows saved photos from the app's folder on external storage as a full-screen swipeable pager,
 * with share and delete buttons and an optional banner ad. onCreate reads the start position and a
 * path array from the launching Intent, lists the folder into the static files array, and hands a
 * PhotoPagerAdapter to the ViewPager. The page count and the "n/total" label come from files,
 * while each page's image is loaded from filePaths. Deleting removes the MediaStore row, the file,
 * and the same index from both arrays, then rebuilds the pages.
 */
package sollelin.cut.paste.photo.editor.activity;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sollelin.cut.paste.photo.editor.R;
import sollelin.cut.paste.photo.editor.utils.AppConstants;

public class CreationViewActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * The static arrays and viewPager are shared between the activity and its inner adapter, which
	 * reads and replaces them directly.
	 */
	String[] titles;
	String pageKey = "pageno";
	int savedPage;
	int size;
	static String[] filePaths;
	String[] labels;
	private static int currentPosition = 0;
	static ViewPager viewPager;
	TextView countLabel;
	PhotoPagerAdapter pagerAdapter;
	private Toast toast;
	static File[] files;
	ImageView deleteButton, shareButton, backButton;
	File directory;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_creationview);

		bindViews();

		Intent intent = getIntent();
		if (intent != null) {
			// The position selects both the first page shown and, below, the entry in the folder
			// listing.
			currentPosition = intent.getExtras().getInt("position");
			filePaths = intent.getStringArrayExtra("filepath");
			size = intent.getIntExtra("size", 0);
		}
		//adMobView
		if (getResources().getBoolean(R.bool.isAdVisible)) {
			try {
				adView = (AdView) findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.setVisibility(View.VISIBLE);
				adView.loadAd(adRequest);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Toast.makeText(this, "No SDCARD Found!", Toast.LENGTH_LONG).show();
			} else {
				directory = new File(Environment.getExternalStorageDirectory() + File.separator + AppConstants.APP_FOLDER);
			}
			boolean isMade = true;
			// The folder is created if absent; isMade then gates the listing, so a failed mkdirs
			// leaves files unset.
			if (!directory.exists()) {
				isMade = directory.mkdirs();
			}
			if (isMade) {
				if (directory.isDirectory()) {
					files = directory.listFiles();
					// titles and labels are sized to match the listing but not filled in.
					titles = new String[files.length];
					labels = new String[files.length];
					directory = files[currentPosition].getAbsoluteFile();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// The adapter must be attached before setCurrentItem, and updateCounter reads
			// getCurrentItem, so this order gives the right starting label.
			pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
			viewPager.setAdapter(pagerAdapter);
			viewPager.setCurrentItem(currentPosition);
			updateCounter();
		} catch (Exception e) {
			e.printStackTrace();
		}
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				try {
					// Refreshes the label on every swipe, but only while at least one file
					// remains.
					if (files.length > 0) {
						updateCounter();
					}
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		});
	}

	private void bindViews() {
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		countLabel = (TextView) findViewById(R.id.lbl_count);
		backButton = (ImageView) findViewById(R.id.img_backfullgallery);
		shareButton = (ImageView) findViewById(R.id.btn_sharefullgallery);
		deleteButton = (ImageView) findViewById(R.id.btn_deletefullgallery);
		backButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (viewPager != null) {
			outState.putInt(pageKey, viewPager.getCurrentItem());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Falls back to page 0 when the key is missing.
			savedPage = savedInstanceState.getInt(pageKey, 0);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_backfullgallery:
				finish();
				break;
			case R.id.btn_sharefullgallery:
				shareCurrentPhoto();
				break;
			case R.id.btn_deletefullgallery:
				// Once the user ticks "Do not show again", this preference is true and deletion
				// skips the confirmation dialog.
				boolean val = CreationActivity.getBooleanPref(getApplicationContext(), "delete_image_alert", false);
				if (val) {
					deleteCurrentPhoto();
				} else {
					showDeleteConfirm();
				}
				break;
		}
	}

	private void shareCurrentPhoto() {
		try {
			// The file comes from the folder listing at the visible page index, not from
			// filePaths.
			File file = files[viewPager.getCurrentItem()].getAbsoluteFile();
			if (file.exists()) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("image/*");
				share.putExtra(Intent.EXTRA_TEXT, AppConstants.SHARE_TEXT);
				share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file));
				try {
					startActivity(Intent.createChooser(share, "Share photo"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// A file that vanished since listing gets an error toast and closes the viewer.
				Toast.makeText(getApplicationContext(), getString(R.string.error_img_not_found), Toast.LENGTH_SHORT).show();
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the MediaStore row whose DATA column matches the file's canonical path. If no row
	 * matches, it retries with the absolute path, but only when that differs, for example when the
	 * path runs through a symbolic link. An IOException from getCanonicalPath is printed and
	 * nothing is deleted.
	 */
	public void removeFromMediaStore(ContentResolver resolver, File mediaFile) {
		try {
			String base = mediaFile.getCanonicalPath();
			final Uri targetUri = MediaStore.Files.getContentUri("external");
			int result = resolver.delete(targetUri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{base});
			if (result == 0) {
				String absolutePath = mediaFile.getAbsolutePath();
				if (!absolutePath.equals(base)) {
					resolver.delete(targetUri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{absolutePath});
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void deleteCurrentPhoto() {
		try {
			File file = files[viewPager.getCurrentItem()].getAbsoluteFile();

			if (file.exists()) {
				ContentResolver contentResolver = getContentResolver();
				// The MediaStore row is removed before the file itself, while the path still
				// resolves for getCanonicalPath.
				removeFromMediaStore(contentResolver, file);
				file.delete();

				// The index is read before removeItem, which rebuilds the arrays and pages.
				int currentIndex = viewPager.getCurrentItem();
				pagerAdapter.removeItem(currentIndex);

				// Cancelling the previous toast stops repeated deletes from queueing a line of
				// messages.
				if (toast != null) {
					toast.cancel();
				}
				toast = Toast.makeText(getApplicationContext(), "Delete photo successfully", Toast.LENGTH_SHORT);
				toast.show();

				// With pages left, the label is refreshed (e.g. deleting page 3 of 5 gives "3/4"
				// as the next photo slides in); with none, the viewer closes.
				if (pagerAdapter.getCount() != 0) {
					updateCounter();
				} else {
					finish();
				}
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.error_img_not_found), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateCounter() {
		// getCurrentItem is zero-based, so item 2 of 5 files shows "3/5".
		String counter = ((viewPager.getCurrentItem() + 1) + "/" + files.length);
		countLabel.setText(counter);
	}

	private void showDeleteConfirm() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Delete this photo?");
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		// The checkbox is read only when DELETE is pressed, so ticking it and then cancelling
		// saves nothing.
		final CheckBox doNotShowCheck = new CheckBox(this);
		doNotShowCheck.setText("Do not show again");
		doNotShowCheck.setPadding(10, 10, 10, 10);
		doNotShowCheck.setGravity(Gravity.START);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		layoutParams.leftMargin = 35;
		layoutParams.topMargin = 10;
		linearLayout.addView(doNotShowCheck, layoutParams);
		builder.setView(linearLayout);

		builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Saves the skip preference before deleting, so later delete taps go straight to
				// deleteCurrentPhoto.
				if (doNotShowCheck.isChecked()) {
					CreationActivity.setBooleanPref(getApplicationContext(), "delete_image_alert", true);
				}
				deleteCurrentPhoto();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	@Override
	public void onPause() {
		// The ad is paused before super.onPause and resumed after super.onResume, so it only runs
		// while the activity is in the foreground.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}


	/**
	 * Serves one fragment per entry in files and rebuilds every page after a deletion.
	 */
	public class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return files.length;
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager destroy and recreate every page on
			// notifyDataSetChanged, so pages after a deleted index are rebuilt with the shifted
			// paths instead of keeping stale images.
			return POSITION_NONE;
		}

		/**
		 * Copies every entry except the given index into new lists, keeping files and filePaths
		 * the same length. For example, removing index 1 from [a,b,c] gives [a,c] in both arrays.
		 * It then tells the pager the data changed.
		 */
		public void removeItem(int position) {
			try {
				List<File> listImg = new ArrayList<File>();
				List<String> listFilePath = new ArrayList<String>();
				for (int i = 0; i < files.length; i++) {
					if (position != i) {
						listImg.add(files[i]);
						listFilePath.add(filePaths[i]);
					}
				}
				files = listImg.toArray(new File[listImg.size()]);
				filePaths = listFilePath.toArray(new String[listFilePath.size()]);
				notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public Fragment getItem(int index) {
			// Each fragment receives the whole current path array plus its own index, and picks
			// its entry in onCreate.
			return Fragment_comman.newInstance(index, filePaths);
		}
	}

	/**
	 * A single page that loads one image from the path array it was created with, using Glide.
	 */
	public static class Fragment_comman extends Fragment {
		public static final String argPageKey = "ARG_PAGE";
		public static final String argFilePathKey = "FILE_PATH";
		private int page;
		ImageView preview;
		String[] filePaths;


		/**
		 * The index and path array travel in the arguments Bundle, which the fragment reads back
		 * in onCreate.
		 */
		public static Fragment_comman newInstance(int pageNumber, String[] filePaths) {
			Bundle args = new Bundle();
			args.putInt(argPageKey, pageNumber);
			args.putStringArray(argFilePathKey, filePaths);
			Fragment_comman fragment = new Fragment_comman();
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			page = getArguments().getInt(argPageKey);
			this.filePaths = getArguments().getStringArray(argFilePathKey);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.creationview_fragment, container, false);
			ImageView imageView = (ImageView) view.findViewById(R.id.imgRow);
			preview = (ImageView) view.findViewById(R.id.imgPreview);
			try {
				// With no path array the page stays blank and no load starts.
				if (filePaths != null) {
					Glide.with(getActivity())
							.load(filePaths[page])
							.listener(new RequestListener<String, GlideDrawable>() {
								@Override
								public boolean onResourceReady(GlideDrawable glideDrawable, String model, Target<GlideDrawable> glideDrawableTarget, boolean isFromMemoryCache, boolean isFirstResource) {
									// When the image is ready, the separate preview view is
									// cleared. Returning false lets Glide still place the drawable
									// into imageView.
									preview.setImageBitmap(null);
									return false;
								}

								@Override
								public boolean onException(Exception e, String model, Target<GlideDrawable> glideDrawableTarget, boolean isFirstResource) {
									// Returning false leaves failure handling to Glide's default
									// behaviour.
									return false;
								}
							})
							.into(imageView);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}
}
