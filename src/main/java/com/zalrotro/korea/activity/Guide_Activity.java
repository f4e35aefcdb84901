/*
 * Shows a four-page help guide that the user flips with horizontal swipes. The page images follow
 * the device locale: only ko_KR keeps the Korean set, and any other locale gets the English set.
 * Two stacked image views carry each change: the back view slides the old page out while the front
 * view slides the new one in. The page-number image is updated only when the outgoing slide ends.
 * The exit button or the back key closes the guide.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zalrotro.korea.couple.relayia.R;

import java.util.Locale;

public class Guide_Activity extends Activity {
	private ImageView selectImage;
	private ImageView selectImageBack;
	private ImageButton exitButton;
	private ImageView helpNumberView;
	private Animation leftInAnim;
	private Animation leftOutAnim;
	private Animation rightInAnim;
	private Animation rightOutAnim;
	/**
	 * Index of the page on screen. The bounds checks in onTouchEvent keep it between 0 and 3, and
	 * it indexes both koreanImages and pageImages.
	 */
	private int currentIndex = 0;
	/**
	 * After initViews this holds the images of whichever language is shown. Its length must not
	 * exceed englishImages or pageImages, because the same index reads all three.
	 */
	private int[] koreanImages = new int[] {
			R.drawable.img_help_kor0,
			R.drawable.img_help_kor1,
			R.drawable.img_help_kor2,
			R.drawable.img_help_kor3
	};
	
	private int[] englishImages = new int[] {
			R.drawable.img_help_eng0,
			R.drawable.img_help_eng1,
			R.drawable.img_help_eng2,
			R.drawable.img_help_eng3
	};

	private int[] pageImages = new int[] {R.drawable.img_help_page6, 
			R.drawable.img_help_page7, 
			R.drawable.img_help_page8,
			R.drawable.img_help_page9};
	/**
	 * Start point of the current touch, saved on ACTION_DOWN and compared against the point at
	 * ACTION_UP.
	 */
	float touchDownX=0,touchDownY=0;

	private void initViews() {
		// Locale.equals compares language and country, so only ko_KR counts as Korean. Plain "ko"
		// or ko with any other country gets the English pages.
		boolean isLocaleKr = Locale.getDefault().equals(Locale.KOREA);

		if(!isLocaleKr){
			// The Korean array is overwritten in place with the English ids, so the rest of the
			// class reads koreanImages whatever the language.
			for(int i=0; i<koreanImages.length;i++){
				koreanImages[i] = englishImages[i];
			}
		}
		
		helpNumberView = (ImageView) findViewById(R.id.g_ib_help_number);
		helpNumberView.setImageResource(pageImages[0]);
		
		selectImage = (ImageView) findViewById(R.id.select_image);
		selectImage.setImageResource(koreanImages[0]);
		
		selectImageBack = (ImageView) findViewById(R.id.select_image_back);
		selectImageBack.setImageResource(koreanImages[0]);

		exitButton = (ImageButton) findViewById(R.id.g_ib_title_exit);
		exitButton.setOnClickListener(exitListener);
	}

	/**
	 * direction 0 means a rightward swipe to the previous page; any other value uses the leftward
	 * animations. The back view shows the old page sliding out while the front view slides the new
	 * page in.
	 */
	private void showPage(int direction, int newPageIndex) {
		if (direction == 0) {
			selectImageBack.setImageResource(koreanImages[currentIndex]);
			selectImageBack.setVisibility(View.VISIBLE);
			selectImageBack.startAnimation(rightOutAnim);

			// The index changes only after the back view has taken the old page, so the outgoing
			// image is the page being left.
			currentIndex = newPageIndex;

			selectImage.setImageResource(koreanImages[currentIndex]);
			selectImage.startAnimation(rightInAnim);
		}
		else {
			selectImageBack.setImageResource(koreanImages[currentIndex]);
			selectImageBack.setVisibility(View.VISIBLE);
			selectImageBack.startAnimation(leftOutAnim);

			currentIndex = newPageIndex;
			selectImage.setImageResource(koreanImages[currentIndex]);
			selectImage.startAnimation(leftInAnim);
		}
	}
	
	@Override
	public void onBackPressed() {
		// The override gives the guide its own exit slide in place of the default transition.
		finish();
		overridePendingTransition(R.anim.normal_activity, R.anim.translate_disrightm);
		super.onBackPressed();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_MainA);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_activity);
		initViews();

		// The left pair runs for a forward swipe (showPage direction 1), and the right pair for a
		// backward one (direction 0).
		leftInAnim = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.translate_left);
		leftOutAnim = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.translate_disleftm);
		
		rightInAnim = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.translate_right);
		rightOutAnim = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.translate_disrightm);
		
		leftOutAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The indicator catches up with currentIndex only after the old page has slid
				// away. The back view is then hidden until the next swipe.
				selectImageBack.setVisibility(View.INVISIBLE);
				helpNumberView.setImageResource(pageImages[currentIndex]);
			}
		});
		
		
		rightOutAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				selectImageBack.setVisibility(View.INVISIBLE);
				helpNumberView.setImageResource(pageImages[currentIndex]);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	   @Override
		public boolean onTouchEvent(MotionEvent event) {
		   int newPageIndex;
		   if (event.getAction() == MotionEvent.ACTION_DOWN) 
		   {
			   touchDownX = event.getX();
			   touchDownY = event.getY();
			   return false;
		   }
		   
		   if (event.getAction() == MotionEvent.ACTION_UP)
		   {
			   float touchUpX = event.getX();
		       float touchUpY = event.getY();
			   
		       // A swipe counts only when the horizontal distance beats the vertical one. For
		       // example, down at (100,200) and up at (300,230) gives moveX 200 > moveY 30, and
		       // since touchDownX < touchUpX it goes back one page. A plain tap gives 0 and 0,
		       // fails moveX > moveY, and does nothing.
		       float moveX = Math.abs(touchDownX-touchUpX);
		       float moveY = Math.abs(touchDownY-touchUpY);
		       
			   if (moveX >  moveY){
				   if (touchDownX < touchUpX){
					   newPageIndex =currentIndex;
					   // At page 0 a backward swipe does nothing, and at page 3 a forward swipe
					   // does nothing, so no animation runs past either end.
					   if(currentIndex > 0){
						   newPageIndex = currentIndex-1;
						   showPage(0, newPageIndex);
					   }
				   }
				   else{
					   newPageIndex =currentIndex;
					   if(currentIndex < koreanImages.length -1 ){
						   newPageIndex = currentIndex+1;
						   showPage(1, newPageIndex);
					   }

				   }
			   }
			   
		   }
		   return false;
		}
	   
	/**
	 * Closes the guide without overriding the transition, unlike onBackPressed.
	 */
	View.OnClickListener exitListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			finish();
		}
	};
}
