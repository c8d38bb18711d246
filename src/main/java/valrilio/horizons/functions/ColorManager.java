/*
 * Maps a category id to a color, or to one of several drawable resource ids, and maps a mark to a
 * hex color string. Every category method recognizes exactly the ids 2, 3, 4, 5, 6 and 9, and
 * returns 0 for any other id instead of throwing. getResultColor works separately, picking a color
 * string by the range the mark falls in.
 */
package valrilio.horizons.functions;

import android.graphics.Color;

import valrilio.horizons.R;

public class ColorManager {

	/**
	 * Color.parseColor on a six-digit hex string gives a fully opaque ARGB int; for an unknown id
	 * the returned 0 is fully transparent black.
	 */
	public static int getColorDrawable(int catId){
		int colorValue = 0;
		switch(catId){
		case 2: colorValue = Color.parseColor("#E1362C"); break;
		case 3: colorValue = Color.parseColor("#9600FF"); break;
		case 4: colorValue = Color.parseColor("#28BB44"); break;
		case 5: colorValue = Color.parseColor("#FFBA00"); break;
		case 6: colorValue = Color.parseColor("#1594F5"); break;
		case 9: colorValue = Color.parseColor("#72532F"); break;
		}
		
		return colorValue;
	}
	
	/**
	 * For an unknown id this returns 0, which is never a valid Android resource id, so a caller
	 * has to treat 0 as no icon.
	 */
	public static int getModuleAudioIconColorDrawableId(int catId){
		int maicDrwableId = 0;
		switch(catId){
		case 2: maicDrwableId = R.drawable.aud_btn_2; break;
		case 3: maicDrwableId = R.drawable.aud_btn_3; break;
		case 4: maicDrwableId = R.drawable.aud_btn_4; break;
		case 5: maicDrwableId = R.drawable.aud_btn_5; break;
		case 6: maicDrwableId = R.drawable.aud_btn_6; break;
		case 9: maicDrwableId = R.drawable.aud_btn_9; break;
			
		}
		
		return maicDrwableId;
	}
	
	/**
	 * Same id-to-drawable pattern as the audio icon lookup, with 0 for unknown ids.
	 */
	public static int getModuleExamIconColorDrawableId(int catId){
		
		int examHiconDrawableId = 0;
		
		switch(catId){
		case 2: examHiconDrawableId = R.drawable.exam_btn_2; break;
		case 3: examHiconDrawableId = R.drawable.exam_btn_3; break;
		case 4: examHiconDrawableId = R.drawable.exam_btn_4; break;
		case 5: examHiconDrawableId = R.drawable.exam_btn_5; break;
		case 6: examHiconDrawableId = R.drawable.exam_btn_6; break;
		case 9: examHiconDrawableId = R.drawable.exam_btn_9; break;
		}
		
		return examHiconDrawableId;
		
	}
	
	/**
	 * Same pattern for the video play button drawables.
	 */
	public static int getModulePlayButtonColorDrawableId(int catId){
		int playButtonId = 0;
		switch(catId){
		case 2: playButtonId = R.drawable.video_btn_2; break;
		case 3: playButtonId = R.drawable.video_btn_3; break;
		case 4: playButtonId = R.drawable.video_btn_4; break;
		case 5: playButtonId = R.drawable.video_btn_5; break;
		case 6: playButtonId = R.drawable.video_btn_6; break;
		case 9: playButtonId = R.drawable.video_btn_9; break;
			
		}
		
		return playButtonId;
	}
	
	/**
	 * Same pattern for course icons; m_ and c_ drawables come from separate methods, so a caller
	 * must choose the matching one.
	 */
	public static int getCourseIconColorDrawableId(int catId){
		
		int catColorDrwableId = 0;
		
		switch(catId){
		case 2: catColorDrwableId = R.drawable.m_2; break;
		case 3: catColorDrwableId = R.drawable.m_3; break;
		case 4: catColorDrwableId = R.drawable.m_4; break;
		case 5:	catColorDrwableId = R.drawable.m_5; break;
		case 6: catColorDrwableId = R.drawable.m_6; break;
		case 9: catColorDrwableId = R.drawable.m_9; break;
		}
		
		return catColorDrwableId;
		
	}
	
	public static int getFavIconColorDrawableId(int catId){
		
		int catFavDrwableId = 0;
		
		switch(catId){
		case 2: catFavDrwableId = R.drawable.f_2; break;
		case 3: catFavDrwableId = R.drawable.f_3; break;
		case 4: catFavDrwableId = R.drawable.f_4; break;
		case 5:	catFavDrwableId = R.drawable.f_5; break;
		case 6: catFavDrwableId = R.drawable.f_6; break;
		case 9: catFavDrwableId = R.drawable.f_9; break;
		}
		
		return catFavDrwableId;	
	}
	
	public static int getModuleIconColorDrawableId(int catId){
		int catModuleDrwableId = 0;
		
		switch(catId){
		case 2: catModuleDrwableId = R.drawable.c_2; break;
		case 3: catModuleDrwableId = R.drawable.c_3; break;
		case 4: catModuleDrwableId = R.drawable.c_4; break;
		case 5:	catModuleDrwableId = R.drawable.c_5; break;
		case 6: catModuleDrwableId = R.drawable.c_6; break;
		case 9: catModuleDrwableId = R.drawable.c_9; break;
		}
		
		return catModuleDrwableId;
	}
	
	
	/**
	 * Navigation background per category, 0 for an unknown id.
	 */
	public static int getNavBGDrawableId(int catId){
		int navBgDrawableId = 0 ;
		switch(catId){
		case 2: navBgDrawableId = R.drawable.nb_2; break;
		case 3: navBgDrawableId = R.drawable.nb_3; break;
		case 4: navBgDrawableId = R.drawable.nb_4; break;
		case 5: navBgDrawableId = R.drawable.nb_5; break;
		case 6: navBgDrawableId = R.drawable.nb_6; break;
		case 9: navBgDrawableId = R.drawable.nb_9; break;
			
		}
		
		return navBgDrawableId;
	}
	
	public static int getLikeFaceBGDrawableId(int catId){
		int likeFaceBgDrawableId = 0;
		
		switch(catId){
		case 2: likeFaceBgDrawableId = R.drawable.face_2; break;
		case 3: likeFaceBgDrawableId = R.drawable.face_3; break;
		case 4: likeFaceBgDrawableId = R.drawable.face_4; break;
		case 5: likeFaceBgDrawableId = R.drawable.face_5; break;
		case 6: likeFaceBgDrawableId = R.drawable.face_6; break;
		case 9: likeFaceBgDrawableId = R.drawable.face_9; break;
			
		}
		
		return likeFaceBgDrawableId;
	}
	
	/**
	 * Bookmark icon per category; ids outside the six listed give 0.
	 */
	public static int getBookmarkBGDrawableId(int catId){
		int bkIconDrawableId = 0;
		
		switch(catId){
		case 2: bkIconDrawableId = R.drawable.bkicon_2; break;
		case 3: bkIconDrawableId = R.drawable.bkicon_3; break;
		case 4: bkIconDrawableId = R.drawable.bkicon_4; break;
		case 5: bkIconDrawableId = R.drawable.bkicon_5; break;
		case 6: bkIconDrawableId = R.drawable.bkicon_6; break;
		case 9: bkIconDrawableId = R.drawable.bkicon_9; break;	
		}
		

		return bkIconDrawableId;
	}	
	
	/**
	 * Ranges are half-open: below 0, [0,3), [3,4), [4,5), then 5 and above except exactly 6, which
	 * gets its own color. For example 3.5 gives "#7DCBD7", 6.0 gives "#008000" and 6.5 gives
	 * "#4079B7".
	 */
	public static String getResultColor(Double mark){
		String resultColorCode = "";
		// A null mark throws NullPointerException when it is unboxed, and NaN fails every test, so
		// it returns the empty string.
		if(mark < 0){
			resultColorCode = "#D8D5CE";
		}else if((mark >=0 )&&(mark<3)){
			resultColorCode = "#E94D4E";
		}else if(mark>=3&&mark<4){
			resultColorCode = "#7DCBD7";
		}else if(mark>=4&&mark<5){
			resultColorCode = "#10A3D9";
		}else if((mark>=5)&&(mark!=6)){
			resultColorCode = "#4079B7";
		}else if(mark == 6){
			resultColorCode = "#008000";
		}
		
		return resultColorCode;
	}
	
}
